package welrovik.ding.whodp.sessions;

import welrovik.ding.client.PeerVizCard;
import welrovik.ding.whodp.RetrySubscriptionAction;
import welrovik.ding.whodp.WhoDPPeerAddress;
import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.entities.Subscribable;
import welrovik.ding.whodp.entities.WhoDPEntity;
import welrovik.ding.whodp.messages.DepublishMessage;
import welrovik.ding.whodp.messages.DesubscribeMessage;
import welrovik.ding.whodp.messages.InSessionMessage;
import welrovik.ding.whodp.messages.PingMessage;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.ResumeMessage;
import welrovik.ding.whodp.messages.SubscribeMessage;
import welrovik.ding.whodp.messages.UnsubscribeMessage;
import welrovik.ding.whodp.messages.UpdateMessage;
import welrovik.ding.whodp.messages.VerifyMessage;
import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.util.Debug;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * A client session that subscribes a Subscribable to a WhoDP entity. It
 * handles moves (301), referrals (302), retries after 503 Overload, and
 * WhoDP 'current:' redirections.
 */
public class SubscribingSession extends ClientSideSession {

   //----------------------------------------------------------------------------
   //  Static constants
   //----------------------------------------------------------------------------

   public static Object NOT_SUBSCRIBED = "NOT_SUBSCRIBED";
   /**
    * The subscription has been confirmed by the server.
    */
   public static Object SUBSCRIBED = "SUBSCRIBED";
   /** A subscribe request is outstanding. */
   public static Object SUBSCRIBING = "SUBSCRIBING";
   /** The subscription ended without an explicit refusal. */
   public static Object LOST_SUBSCRIPTION = "LOST_SUBSCRIPTION";
   /** Errors out-of-hand while trying to subscribe. */
   public static Object UNABLE_TO_SUBSCRIBE = "UNABLE_TO_SUBSCRIBE";

   /** Default seconds before retrying a subscription after a 503 reply
    *  without an "RA" field. */
   public static int DEFAULT_SUBSCRIBE_RETRY = 20 * 60; // 20 mins

   //----------------------------------------------------------------------------
   //  WhoDP variables
   //----------------------------------------------------------------------------
   
   /** URL of the entity this session subscribes to. It may differ from
    *  <code>subscriber.whodpURL()</code>. */
   URL whodpURL;

   //----------------------------------------------------------------------------
   //  Application variables
   //----------------------------------------------------------------------------

   /** The entity that is subscribing. */
   Subscribable subscriber;

   /** Our status as a subscriber. */
   Object status = NOT_SUBSCRIBED;


   //----------------------------------------------------------------------------
   //  Constructor
   //----------------------------------------------------------------------------

   /** Builds a session between the client and the given server, not yet
    *  contacting the remote party. */
   public SubscribingSession(Subscribable s, WhoDPService service, URL targetUrl){
      this.service = service;
      this.subscriber = s;
      this.whodpURL = targetUrl;
      InetAddress ip=null;
      try{ip = InetAddress.getByName(whodpURL.getHost());}
         catch (UnknownHostException uhe){
            if(Debug.on) Debug.printException(uhe);
            // Returning early leaves peerAddress null; beginSubscribing() turns that into error
            // 905 and UNABLE_TO_SUBSCRIBE.
            return; // peerAddress stays null; beginSubscribing() reports it
            }
      int port = whodpURL.getPort();
      // java.net.URL reports -1 when the URL names no port.
      if(port == -1) port = WhoDPService.DEFAULT_WHODP_PORT;
      peerAddress = new WhoDPPeerAddress(ip, port);
      }

   public String sessionTypePrefix(){return "Sub";}
   
   public WhoDPEntity entity(){return subscriber;}
   
   //----------------------------------------------------------------------------
   //  Initial communications
   //----------------------------------------------------------------------------
   
   /** Sends a subscription request. */
   public void beginSubscribing(){
      if(this.peerAddress == null){
         this.peerErrorCode    = 905;
         this.peerErrorMessage = "bad hostname in WhoDP URL";
         setStatus(SubscribingSession.UNABLE_TO_SUBSCRIBE);
         return;
         }

      SubscribeMessage submsg = new SubscribeMessage();
      // getFile() yields the path together with any query string.
      submsg.setTargetEntityString(whodpURL.getFile());
      if(service.getWhodpIdentity() != null){
         submsg.setWhodpFrom(service.getWhodpIdentity().getWhodpURL().toString());
            submsg.setContent(service.getWhodpIdentity().suggestedDump());
         }
      // A reference comparison: only the very URL object the subscriber returns counts as its own
      // URL. Any other object, even one with equal text, is treated as coming from a referral.
      if(whodpURL != subscriber.whodpURL())
            submsg.setVerifyWhodp(subscriber.whodpURL().toString());
      // Set before sending, so a reply handled during the send already sees SUBSCRIBING.
      setStatus(SubscribingSession.SUBSCRIBING);
      sendInSession(submsg);
      }

   /** Called upon positive response. */
   public void subscriptionConfirmed(ReplyMessage m){ // the message has been approved
      // The ID is recorded even when the session has already concluded; registration and status
      // change are skipped in that case.
      this.subscriber.setLocalID(m.getEntityID());
      if(hasConcluded())
            return;
      if(m.getContent() != null) m.getContent().applyTo(this.subscriber);
      setInactivityThresholdsFrom(m);
      // The session is registered with the service before status observers hear SUBSCRIBED.
      service.addSession(this);
      setStatus(SubscribingSession.SUBSCRIBED);
      }

   /** Ends the session and marks the subscriber as not subscribed. */
   public void endNormally(){
      super.endNormally();
      setStatus(SubscribingSession.NOT_SUBSCRIBED);
      }

   /** Ends the session without changing the status, e.g., when a redirection
    *  or retry follows. */
   public void endSilently(){
      super.endNormally();
      }

   /** Handles an error reply from the peer according to its reply code. */
   public void peerError(ReplyMessage m){
      // Errors arriving after conclusion only end the session quietly and leave the status
      // untouched.
      if(hasConcluded()){
         endSilently();
         return;
         }
      // A 505 without a version in the reply triggers one downgrade and a fresh start with
      // sequence numbers from 0. Once at that version, downgradeTo() returns false and the error
      // falls through to the later branches.
      if((m.replyCode == 505) &&
         (m.getWhodpVersion() == null) && downgradeTo("WDP/0.83")){
            resetSession();
            beginSubscribing();
            return;
            }
      if(m.replyCode == 426){
         // A 426 applies any content and ends quietly; NOT_SUBSCRIBED lets the subscription be
         // attempted again later.
         if(m.getContent() != null) m.getContent().applyTo(this.subscriber);
         setErrorsFrom(m);
         endSilently(); // do NOT affect subscription
         setStatus(SubscribingSession.NOT_SUBSCRIBED); // try again next time
         return;
         }
      if(m.replyCode == 503){ // retry later
         // "RA" gives the delay in seconds; without it, 1200 s. An RA of 90 schedules the retry
         // 90,000 ms from now.
         int seconds = DEFAULT_SUBSCRIBE_RETRY;
         Integer n = (Integer)m.getOtherField("RA");
         if(n != null) seconds = n.intValue();
         if(Debug.on) Debug.debugln("Deferring sub retry for " + seconds + " seconds");
         endSilently();
         retrySubscriptionAfter(seconds);
         return;
         }
      if(m.replyCode == 301){ // moved: record the new location
         ((PeerVizCard)this.subscriber).relocationUrlString = m.getWhodpRedirect();
         setErrorsFrom(m);
         endSilently();
         setStatus(SubscribingSession.UNABLE_TO_SUBSCRIBE);
         return;
         }
      if(m.replyCode == 302){ // follow referral
         if(redirectSubscription(m)){
            endSilently();
            return;
            }
         endSilently(); // instead of endNormally(), which kills sub too
         this.peerErrorCode = 906;
         this.peerErrorMessage = "WhoDP referral unfollowable";
         setStatus(SubscribingSession.UNABLE_TO_SUBSCRIBE);
         return;
         }
      if((m.replyCode == 403) ||
         (m.replyCode == 401)){
            setErrorsFrom(m);
            endSilently();
            setStatus(SubscribingSession.UNABLE_TO_SUBSCRIBE);
            return;
            }
      // Any other error on a URL obtained through a referral falls back to retrying through the
      // service instead of failing outright.
      if(whodpURL != subscriber.whodpURL()){ // the session URL came from a referral
         if(retrySubscription()){
            endSilently();
            return;
            }
         endSilently(); // instead of endNormally(), which kills sub too
         this.peerErrorCode = 906;
         this.peerErrorMessage = "WhoDP referral unfollowable";
         setStatus(SubscribingSession.UNABLE_TO_SUBSCRIBE);
         return;
         }
      // A 404 on an established subscription goes the communication-failure route, which can
      // retry, instead of ending the subscription.
      if((status == SUBSCRIBED) &&
         (m.replyCode == 404)){
            if(Debug.on) Debug.debugln("404 in middle of sub: erroneous remote expiration?");
            communicationFailedDeath();
            return;
            }
      super.peerError(m);
      // A failure while still subscribing is reported as UNABLE_TO_SUBSCRIBE; anything later as
      // LOST_SUBSCRIPTION.
      if(status() == SUBSCRIBING)
            setStatus(SubscribingSession.UNABLE_TO_SUBSCRIBE);
         else setStatus(SubscribingSession.LOST_SUBSCRIPTION);
      }

   /** Ends the session after a session error and marks the subscription
    *  lost. */
   public void sessionError(){
      // Status changes after the session has ended, so observers see a concluded session.
      super.sessionError();
      setStatus(SubscribingSession.LOST_SUBSCRIPTION);
      }

   protected void communicationsDeath(){
      // End the session; if the URL came from a referral or the subscription
      // was established, retry it, otherwise record the failure.
      super.communicationsDeath();

      // NOT_SUBSCRIBED means the session was ended deliberately, so neither a retry nor a status
      // change follows.
      if(status() == SubscribingSession.NOT_SUBSCRIBED)
            return;

      // Retried when the URL came from a referral or the subscription had been established; 906
      // records that no retry was possible.
      if((whodpURL != subscriber.whodpURL()) ||
            (status() == SubscribingSession.SUBSCRIBED)){
               if(retrySubscription()) return;
               peerErrorCode = 906;
               }

      if(status() == SubscribingSession.SUBSCRIBING)
            setStatus(SubscribingSession.UNABLE_TO_SUBSCRIBE);
         else setStatus(SubscribingSession.LOST_SUBSCRIPTION);
      }

   /** Handles a presumed communications modification. */
   public void communicationObsoleteDeath(){
      super.communicationObsoleteDeath();
      setStatus(SubscribingSession.LOST_SUBSCRIPTION); // peerErrorCode already set
      }

   /** Retries the subscription if this session's URL differs from the
    *  subscriber's own. */
   protected boolean considerRetryingSubscription(){
      if(whodpURL == subscriber.whodpURL()) return false;
      return retrySubscription();
      }

   /** Schedules a retry of the subscription after the given number of
    *  seconds. */
   private void retrySubscriptionAfter(int seconds){
      // The delay is turned into an absolute time in milliseconds; the 1200 s default gives now +
      // 1,200,000.
      service.scheduleAction(new RetrySubscriptionAction(subscriber),
                                System.currentTimeMillis() + (seconds * 1000));
      }

   //----------------------------------------------------------------------------
   //  Status
   //----------------------------------------------------------------------------

   /** Reports whether the subscriber is confirmed and currently subscribed. */
   public boolean isSubscribed(){return status == SUBSCRIBED;}
   
   /** Clears a lost or failed subscription back to NOT_SUBSCRIBED. */
   public void clearErrors(){
      // Only the two failure states are cleared; SUBSCRIBED and SUBSCRIBING are left as they are.
      if(status == LOST_SUBSCRIPTION) setStatus(NOT_SUBSCRIBED);
      else if(status == UNABLE_TO_SUBSCRIBE) setStatus(NOT_SUBSCRIBED);
      }
   
   /** Records status and sends a notification to the subscriber. */
   public void setStatus(Object n){
      status = n;
      // The subscriber is notified on every call, even when the status does not change.
      subscriber.noteStatus(n);
      }
      
   /** Returns current status. */
   public Object status(){return status;}
   
   //----------------------------------------------------------------------------
   //  Actions
   //----------------------------------------------------------------------------

   /** Sends an unsubscribe request, or just ends the session if it has
    *  already concluded. */
   public void unsubscribe(){
      // Nothing is sent on a concluded session; ending it still marks the subscriber
      // NOT_SUBSCRIBED.
      if(hasConcluded()){
         endNormally();
         return;
         }
      InSessionMessage m = new UnsubscribeMessage();
      // Uses the ID assigned when the subscription was confirmed.
      m.targetEntityID = subscriber.localID();
      sendInSession(m);
      }
      
   /** Called after the unsubscribe request has been sent to terminate the
    *  session. */
   public void unsubscribeSent(){
      endNormally();
      }
   
   //----------------------------------------------------------------------------
   //  Redirection, etc.
   //----------------------------------------------------------------------------
   
   /** Ends this session and lets the subscriber follow the redirection in
    *  the given message; returns whether it could. */
   public boolean redirectSubscription(WhoDPMessage m){
      endSilently();
      return subscriber.redirectSubscription(m);
      }
      
   /** Ends this session and lets the subscriber retry through the service;
    *  returns whether it could. */
   public boolean retrySubscription(){
      endSilently();
      return subscriber.retrySubscriptionThrough(service);
      }
      
   //----------------------------------------------------------------------------
   //  Readable-message handlers
   //----------------------------------------------------------------------------

   /** Called by the publisher to end the subscription. */
   public void desubscribeMessage(DesubscribeMessage m){
      if(sequenceCheck(m)) return;
      ReplyMessage r = new ReplyMessage(m);
      r.replyCode = 200;
      boolean dup = duplicateCheck(m);
      // The reply goes out even for a duplicate, so a lost acknowledgement is resent; the effects
      // below run only on first receipt.
      service.sendSimple(r);
      this.lastSequenceReplySent = m.getSequenceNumber();
      if(dup) return;
      // A 'current:' redirection takes priority over retrying a referral URL.
      if(m.getWhodpCurrent() != null){
         redirectSubscription(m);
         return;
         }
      if(whodpURL != subscriber.whodpURL()){
         retrySubscription();
         return;
         }
      endNormally();
      }

   /** Applies the content of an update to the subscriber and acknowledges
    *  it. */
   public void updateMessage(UpdateMessage m){
      if(hasConcluded()){
         // A concluded session answers not-found through the message's own service and skips the
         // sequence check.
         ReplyMessage r = ReplyMessage.notFoundFor(m);
         m.service.sendSimple(r);
         return;
         }
      if(sequenceCheck(m)) return;
      ReplyMessage r = new ReplyMessage(m);
      r.replyCode = 200;
      boolean dup = duplicateCheck(m);
      // A duplicate update is acknowledged again but its content is not reapplied.
      if(!dup && m.getContent() != null)
         m.getContent().applyTo(this.subscriber);
      service.sendSimple(r);
      this.lastSequenceReplySent = m.getSequenceNumber();
      }

   /** Inbound messages that a subscriber doesn't expect or support. */
   public void unsubscribeMessage(UnsubscribeMessage m){sessionError();}
   public void resumeMessage(ResumeMessage m){sessionError();}
   public void depublishMessage(DepublishMessage m){sessionError();}
   public void verifyMessage(VerifyMessage m){sessionError();}

   /**
    * Each of these ends the session, and through the sessionError() override it marks the
    * subscription LOST_SUBSCRIPTION.
    */
   public void replyMessage(ReplyMessage m){sessionError();}

   public void pingMessage(PingMessage m){sessionError();}
   }
