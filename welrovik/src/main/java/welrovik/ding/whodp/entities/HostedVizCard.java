/*
 * Represents a presence card hosted on this machine, which peers can subscribe to and which the
 * host can assume through a WhoDP service. A static map registers each card under its URL string
 * whenever setWhodpURL runs. One AssumptionSession tracks the assumption status, and an
 * EntitySessionManager holds one PublishingSession per subscriber. The card watches its prezInfo
 * dictionary, and wiseNotice sends each delta to the assumption session when connected and to
 * every publishing session. publishingSessions is created only in
 * makeAvailableForPublishingThrough, which assumeHostingThrough calls before it starts assuming.
 */
package welrovik.ding.whodp.entities;

import welrovik.ding.client.PeerVizCard;
import welrovik.ding.security.Authenticator;
import welrovik.ding.util.RepliDelta;
import welrovik.ding.util.ReplicatedDict;
import welrovik.ding.util.WatchableI;
import welrovik.ding.whodp.EntityManager;
import welrovik.ding.whodp.EntitySessionManager;
import welrovik.ding.whodp.WhoDPAccessPolicy;
import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.datamodel.PersonalPresence;
import welrovik.ding.whodp.messages.DepublishMessage;
import welrovik.ding.whodp.messages.DesubscribeMessage;
import welrovik.ding.whodp.messages.DictDumpData;
import welrovik.ding.whodp.messages.PingMessage;
import welrovik.ding.whodp.messages.RelinquishMessage;
import welrovik.ding.whodp.messages.RepliDeltaData;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.ResumeMessage;
import welrovik.ding.whodp.messages.SubscribeMessage;
import welrovik.ding.whodp.messages.UnsubscribeMessage;
import welrovik.ding.whodp.messages.UpdateMessage;
import welrovik.ding.whodp.messages.VerifyMessage;
import welrovik.ding.whodp.messages.WhoDPData;
import welrovik.ding.whodp.sessions.AssumptionSession;
import welrovik.ding.whodp.sessions.PublishingSession;
import welrovik.ding.whodp.sessions.Session;
import welrovik.util.Debug;

import com.objectspace.jgl.Array;
import com.objectspace.jgl.HashMap;
import com.objectspace.jgl.Pair;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Enumeration;

public class HostedVizCard extends VizCard implements Publishable {

  // Status values
  public static Object NOT_ASSUMED       = AssumptionSession.NOT_ASSUMED;
  /**
   * Status checks here use == and !=, so these fields must be the very objects that
   * AssumptionSession.status() returns.
   */
  public static Object ASSUMED           = AssumptionSession.ASSUMED;
  public static Object ASSUMING          = AssumptionSession.ASSUMING;
  public static Object LOST_ASSUMPTION   = AssumptionSession.LOST_ASSUMPTION;
  public static Object UNABLE_TO_ASSUME  = AssumptionSession.UNABLE_TO_ASSUME;

  // Aspects
  public static final String NEW_SUBSCRIBER_ASPECT = "newSub";
  /**
   * Both aspect names are passed to inform() with the subscriber identity as the value, by
   * noteNewSubscriber and noteLostSubscriber.
   */
  public static final String END_SUBSCRIBER_ASPECT = "endSub";

  // Hosted cards keyed by their WhoDP URL string
  private static HashMap _cardMap     = new HashMap();

  // The systemWide key pair used for all hosts by default
  private static KeyPair _systemKeys  = null;

  /**
   * Null until makeAvailableForPublishingThrough runs. Enumerating it yields Pairs whose second
   * element is the PublishingSession.
   */
  EntitySessionManager  publishingSessions;
  /**
   * When null, status() reports NOT_ASSUMED, errorCode() returns 0 and errorMessage() returns
   * null.
   */
  AssumptionSession     assumptionSession;
  public EntityManager  entityManager;

  /**
   * Set at construction to the shared system-wide pair if one exists, otherwise to a freshly made
   * pair. Its private half is used by every authenticator this card makes.
   */
  private KeyPair     _keys;
  private String      _localURI   = "/";
  private Integer     _localID;

  public WhoDPAccessPolicy accessPolicy;

  /**
   * Set by postAssumption, and cleared by setWhodpURL when the URL changes to a different non-null
   * value.
   */
  private boolean         everAssumed = false;

  public String relocationUrlString;

/**
 * Returns null unless a card was registered under this exact string. Keys come from setWhodpURL,
 * via rememberCard.
 */
public static HostedVizCard cardFor(String name) {
  return (HostedVizCard)_cardMap.get(name);
}

public static HostedVizCard cardFor(URL urlToUse) {
   return cardFor(urlToUse.toString());
}

/**
 * Cards copy the shared pair when they are constructed, so this affects only cards created after
 * the call.
 */
public static void setSystemWideKeyPair(KeyPair set) {
   _systemKeys = set;
}

public String getPriorityNote() {
  if (assumptionSession == null) return null;
  return assumptionSession.getPriorityNote();
  }


  public boolean canPublish() {
    return true;
  }

  /**
   * Builds the authenticator's key pair from the peer's public key and this card's own private
   * key.
   */
  public Authenticator makeAuthenticatorFor(PublicKey akey) throws InvocationTargetException {
    Authenticator auth  = Authenticator.makeAuthenticator();
    KeyPair       keys =  new KeyPair(akey,_keys.getPrivate());
    auth.init(keys);
    return auth;
    }

  /**
   * The "pcp" string is always stored. The peer patch runs only while ASSUMED, and uses the host
   * part of the local publishing URL.
   */
  public void setPeercpURL(URL urlToSet) {
    setStringFor("pcp",urlToSet.toString());
    if (status() != ASSUMED) return;
    try {
      patchPeerCPFrom((new URL(assumptionSession.localPublishingURLString()).getHost()));
      }
    catch(MalformedURLException e)  {
      if (Debug.on) Debug.debugln("@@@ HostedVizCard.setPeercpURL() MalformedURLException");
      }
    }

  /**
   * Prefers "localalias", falls back to "alias", and returns null if neither is set.
   */
  public String getLocalName() {
    String sought;
    sought = stringFor("localalias");
    if (sought == null) sought = stringFor("alias");
    return sought;
 }

  public void subscribeMessage( SubscribeMessage msg ) {
    PublishingSession  aPS =  (PublishingSession)publishingSessions.sessionForMessage(msg);

/* There is already a session for the subscriber*/
    if (aPS != null) {

        // If the generation differs, the old session is killed and control falls through so that a
        // new session is built below.
        if (aPS.clientGeneration() != (msg.getWhodpGeneration() )) {
          if (Debug.on) Debug.debugln("newer generation SUB kills: "+aPS.sessionInfo());
          aPS.communicationObsoleteDeath();
          }
/* If we have the exact same SUB message, try to rebuild the connection */
        else if (aPS.initialMessageConfirmationNumber == msg.getConfirmationNumber().intValue()) {
          // When the confirmation number matches, the existing session handles the repeated SUB
          // and no new session is created.
          aPS.duplicateSubscribeMessage(msg);
          return;
          }
        else aPS.communicationObsoleteDeath();
      }

    // If the subscriber names an incorrect name for the subscribed WhoDP URL, we reject
    if ((msg.getVerifyWhodp() != null)
            &&   !msg.getVerifyWhodp().equals(getWhodpURL().toString())) {
      if (Debug.on) Debug.debugln("SUB misdirect: "+msg.getVerifyWhodp()
                                +"       is not: "+getWhodpURL().toString());
      // Replies not-found without creating a session. The note names the host of this card's own
      // URL.
      ReplyMessage bogus = ReplyMessage.notFoundFor(msg);
       // Suggest the correct host name
      bogus.setNote("improper name; try host "+getWhodpURL().getHost()+" instead");
      msg.service.sendSimple(bogus);
      return;
      }


/* verify originator before we create a new session */
    if (!entityManager.service.verifier.verifyOriginator(msg)) return;

/* Check that the access policy allows the subscription */
    HashMap fields = msg.getSuggestedFields();
    // The policy sees the subscriber and its suggested fields. A denial sends access-denied and
    // returns before any session exists.
    if (!accessPolicy.allowsSubscriptionFor(msg.getWhodpFrom(),fields)) {
      ReplyMessage bogus = ReplyMessage.accessDeniedFor(msg);
      msg.service.sendSimple(bogus);
      return;
      }

    // The steps run in order: the session takes the peer address, is registered, processes the
    // SUB, and then NEW_SUBSCRIBER_ASPECT observers are informed.
    PublishingSession   thePS = new PublishingSession(this);
    thePS.peerAddress = msg.peerAddress;
    publishingSessions.addSession(thePS);
    thePS.subscribeMessage(msg);
    noteNewSubscriber(thePS);

   }


/**
 * Watches the given dictionary so that its deltas reach wiseNotice.
 */
public HostedVizCard(ReplicatedDict viz) {
   prezInfo = viz;
   watch(prezInfo);
   if (_systemKeys != null) {
     _keys = _systemKeys;
     return;
     }
   _keys = Authenticator.makeKeyPair();
   }

/**
 * Watches the prezInfo that VizCard set up, then picks keys the same way the other constructor
 * does.
 */
public HostedVizCard() {
   watch(prezInfo);
   if (_systemKeys != null) {
     _keys = _systemKeys;
     return;
     }
   _keys = Authenticator.makeKeyPair();
    }

/**
 * The old dictionary is unwatched only after super has replaced it, so from then on only the
 * current dictionary's deltas reach wiseNotice.
 */
public void setPrezInfo(ReplicatedDict aDict) {
   ReplicatedDict oldPrez = prezInfo;
   super.setPrezInfo(aDict);
   ignore(oldPrez);
   watch(prezInfo);
   }

/**
 * Merges entries into the watched dictionary instead of replacing it. Keys that are absent from
 * aDict keep their current values.
 */
public void acceptStateDict(ReplicatedDict aDict) {
  for (Enumeration e = aDict.begin(); e.hasMoreElements();) {
    Pair p = (Pair)e.nextElement();
    prezInfo.put(p.first, p.second);
  }
}

public void setEntityManager(EntityManager aManager) {
   entityManager = aManager;
   }

public Integer localID() {
   return _localID;
   }

public void setLocalID(Integer set) {
   _localID = set;
   }



  /*free to request this*/
  public WhoDPData whodpDump() {
    return new DictDumpData(prezInfo);
    }

  /*free to request this*/
  public WhoDPData suggestedDump() {
    return new DictDumpData(PersonalPresence.extractSuggestedFields(this));
    }


public String localURI() {
   return _localURI;
  }

public void setLocalURI(String set) {
   _localURI = set;
   }

/**
 * everAssumed resets only for a non-null URL that differs from the current one. newUrl must be
 * non-null, because toString is called on it for registration.
 */
public void setWhodpURL(URL newUrl) {
  if ((newUrl!= null) && !(newUrl.equals(getWhodpURL()))) everAssumed = false;
  super.setWhodpURL(newUrl);
  if (Debug.on) Debug.println("Adding HostedVizCard "+newUrl.toString());
  rememberCard(newUrl.toString());
}

/**
 * A card already registered under the same key is replaced in the map.
 */
protected void rememberCard(String key) {
  _cardMap.put(key,this);
}


public void setSession(Session sessionToAcquire) {
   assumptionSession = (AssumptionSession)sessionToAcquire;
  }

public Object status() {
  if (assumptionSession == null) return NOT_ASSUMED;
  else return assumptionSession.status();
}

/**
 * Every status except ASSUMED clears "auth". Revocation depends on the current status(), not on
 * the reported value. Observers of "status" then receive the reported value.
 */
public void  noteStatus(Object reported) {
  if (reported != ASSUMED)  setBoolFor("auth",false);
  if (status() == NOT_ASSUMED)  {
    revokeAllSubscriptions(null);
  }
  if (Debug.on) Debug.debugln("STATUS "+this.localURI()+" == "+reported);
  inform("status",reported);
}

// Return true if a subsequent attempt to assume might be expected to possibly succeed
public boolean retryMightHelp() {
  // True only for error codes 903, 904 and 906. With no session, errorCode() is 0, so the result
  // is false.
  if ((errorCode() == 903)
      ||  (errorCode() == 904)
      ||  (errorCode() == 906)
   )  return true;
  return false;
}

public boolean hasEverAssumed() {
   return everAssumed;
   }

public int errorCode() {
  if (assumptionSession == null) return 0;
  return assumptionSession.peerErrorCode;
}


public String errorMessage() {
  if (assumptionSession == null) return null;
  return assumptionSession.peerErrorMessage;
}

/**
 * Both branches drop the session, so afterwards status() is NOT_ASSUMED and the error getters
 * return 0 and null.
 */
public void clearErrors() {
  if (status() == NOT_ASSUMED) {
    assumptionSession = null;        // reset
    return;
    }
  assumptionSession = null;
  }

public boolean isConnected() {
   if (status() != ASSUMED) return false;
   else  return true;
  }

public boolean isConnecting() {
   if (status() != ASSUMING) return false;
   else  return true;
}

  /**
   * True only in the LOST_ASSUMPTION and UNABLE_TO_ASSUME states.
   */
  public boolean isErroneous() {
   if ((status() != LOST_ASSUMPTION)
       && (status() != UNABLE_TO_ASSUME)) return false;
   else  return true;
  }

public void removeSession(Session session) {
  publishingSessions.removeSession(session);
  }

/* Host this card through the specified service, so that all pubs and subs available through
   the service are shared.
*/
public boolean assumeHostingThrough(WhoDPService service,
                                   String urlToUse, boolean forReal) {
  // Returns false without doing anything when a session exists whose status is not NOT_ASSUMED.
  if (status() != NOT_ASSUMED) return false;

  // Ensure that the card is available to be assumed through the service
  makeAvailableForPublishingThrough(service);

  // Begin Assuming the identity
  assume(service,urlToUse,forReal);

  return true;
}

/* Starts a new assumption session through the service. */

public void assume(WhoDPService service,
                                   String urlToUse, boolean forReal) {
  // Each call makes a fresh session bound to this card and service, and passes forReal through
  // unchanged.
  assumptionSession = new AssumptionSession(this,service);
  assumptionSession.beginAssuming(urlToUse,forReal);
  }

/**
 * When erroneous or not assumed, the session is just dropped. Otherwise the session is asked to
 * unassume and is kept, so status() goes on reflecting it.
 */
public void unassume() {
   if   ((isErroneous()) || (status() == NOT_ASSUMED))
          {
            assumptionSession = null;
            return;
            }
   assumptionSession.unassume();
  }

/**
 * Requires an existing assumptionSession.
 */
public void setPendingRetry() {
 assumptionSession.setStatus(ASSUMING);
 }

public void postAssumption() {
  setBoolFor("on",true);
  setBoolFor("auth",true);
  everAssumed = true;
}

/**
 * Does nothing without a session. Otherwise it unassumes, drops the session, withdraws the card
 * from the service and revokes every subscription.
 */
public void stopAssumingThrough(WhoDPService service) {
  if (assumptionSession == null)  return;
  assumptionSession.unassume();
  assumptionSession = null;
  removeFromPublishingThrough(service);
  return;
 }


/* Enable the card for peers to subscribe through the specified service.
*/

public void makeAvailableForPublishingThrough(WhoDPService service) {
  // The session manager is created once, bound to the first service. Later calls reuse it even
  // when given another service.
  service.addPublishable(this);
  if (publishingSessions == null) publishingSessions = new EntitySessionManager(service);
}





public void removeFromPublishingThrough(WhoDPService service) {
  service.removePublishable(this);
  revokeAllSubscriptions(null);
}
/**
 * Passes the reason on to every publishing session. The internal callers pass null.
 */
public void revokeAllSubscriptions(String reason) {
  if (publishingSessions == null) return;
  for (Enumeration pubs = publishingSessions.begin(); pubs.hasMoreElements();) {
    Pair p = (Pair)pubs.nextElement();
    PublishingSession pub = (PublishingSession)p.second;
    pub.revokeSubscription(reason);
    }
}

/* IDs are compared for equality, not identity.
   A null id matches sessions without a subscriber identity.
*/
public void revokeSubscriptionsFor(String id) {
  if (publishingSessions == null) return;
  for (Enumeration pubs = publishingSessions.begin(); pubs.hasMoreElements();) {
    Pair p = (Pair)pubs.nextElement();
    PublishingSession pub = (PublishingSession)p.second;
    if (id == null) {
      if (pub.getSubscriberIdentity() == null) {
        pub.revokeSubscription(null);
        }
      continue;
      }
    if (id.equals(pub.getSubscriberIdentity())) {
      pub.revokeSubscription(null);
      }
    }
}

/**
 * Uses the peer's WhoDP URL string as the subscriber identity to match.
 */
public void revokeSubscriptionsFor(PeerVizCard peer) {
  revokeSubscriptionsFor(peer.getWhodpURL().toString());
  }

/**************************************************************************************/

  public void communicationDeath(Session session) {/* Do *nothing* in this case*/}

  /**
   * When the assumption session ends, the card becomes non-authoritative. When a publishing
   * session ends, it is removed and END_SUBSCRIBER_ASPECT observers are informed.
   */
  public void sessionConcluded(Session session) {
    if (session == assumptionSession) {
      PersonalPresence.becomeNonAuthoritative(this);
      return;
      }
    if (session instanceof PublishingSession) {
      publishingSessions.removeSession(session);
      noteLostSubscriber((PublishingSession)session);
      }
  }


   public void noteNewSubscriber(PublishingSession session) {
   inform(NEW_SUBSCRIBER_ASPECT,session.getSubscriberIdentity());
   }

   public void noteLostSubscriber(PublishingSession session) {
   inform(END_SUBSCRIBER_ASPECT,session.getSubscriberIdentity());
   }

   /**
    * Requires publishingSessions to be non-null. Has one entry per session, and entries may be
    * null for sessions with no identity.
    */
   public Array allSubscriberIdentities() {
   // returns a transient set of subscribers
     Array answer = new Array();
     for (Enumeration e =  publishingSessions.begin(); e.hasMoreElements();) {
       Pair p = (Pair)e.nextElement();
       PublishingSession session = (PublishingSession)p.second;
       answer.add(session.getSubscriberIdentity());
       }
     return answer;
     }

   /**
    * Has one entry per session in enumeration order. A null entry stands for an identity whose URL
    * is malformed.
    */
   public Array allSubscriberCards() {
   // returns a transient set of peer cards, some of which may be null
     Array answer = new Array();
     for (Enumeration e =  publishingSessions.begin(); e.hasMoreElements();) {
       Pair p = (Pair)e.nextElement();
       PublishingSession session = (PublishingSession)p.second;
       try {
         answer.add(PeerVizCard.cardFor(session.getSubscriberIdentity()));
         }
       catch (MalformedURLException mue) {
         // add a null instead of the broken card
         answer.add(null);
         }
       }
     return answer;
     }

  /**
   * Acts only while ASSUMED, and subscribes through the assumption session's service.
   */
  public void considerRetryingSubscription(PeerVizCard card) {

    if (!this.isConnected()) return;
    WhoDPService service = assumptionSession.service();
    if (card.isErroneous()) card.beginSubscriptionThrough(service);
     /* Only retries erroneous cards */
    }

/**
 * A card that is subscribed or connecting is superseded. Any other card is subscribed through the
 * service and then immediately unsubscribed.
 */
public void notifyOfAllowedStatus(PeerVizCard card) {
   if (!this.isConnected()) return;
   WhoDPService service = assumptionSession.service();
   boolean currentlySub = ((card.isSubscribed()) || (card.isConnecting()));
   if (currentlySub) card.intentionalSupercede();
   else {
    card.beginSubscriptionThrough(service);
    card.unsubscribe();
    }
  }

  /**
   * Notices from other watched objects are ignored. One RepliDeltaData is built and shared by the
   * upload and by every publishing session. The upload needs both a connection and
   * appropriateForUpload. Subscribers get the update whether or not the card is connected.
   */
  public void wiseNotice(WatchableI obj, String aspect, Object value) {
    if (obj != prezInfo) return;
    RepliDeltaData update = new RepliDeltaData((RepliDelta)value);
    if (isConnected())
        if (PersonalPresence.appropriateForUpload((RepliDelta)value)) {
      assumptionSession.updateWith(update);
      }

    if (publishingSessions == null) return;
    if (publishingSessions.isEmpty()) return;
    for (Enumeration sessions = publishingSessions.begin(); sessions.hasMoreElements();) {
      PublishingSession thePS = (PublishingSession)(((Pair)sessions.nextElement()).second);
      thePS.updateWith(update);
      }
  }

//+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

  public void unsubscribeMessage(UnsubscribeMessage msg) {}

  /**
   * These message handlers take no action. Only subscribeMessage does anything here.
   */
  public void pingMessage(PingMessage msg) {}

  public void relinquishMessage(RelinquishMessage msg) {}

  public void resumeMessage(ResumeMessage msg) {}

  public void verifyMessage(VerifyMessage msg) {

  }

  public void updateMessage(UpdateMessage msg) {}

  public void desubscribeMessage(DesubscribeMessage msg) {}

  public void depublishMessage(DepublishMessage msg) {}





}
