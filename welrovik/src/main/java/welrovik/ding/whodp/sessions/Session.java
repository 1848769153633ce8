package welrovik.ding.whodp.sessions;

import welrovik.ding.whodp.WhoDPMessageHandler;
import welrovik.ding.whodp.WhoDPPeer;
import welrovik.ding.whodp.WhoDPPeerAddress;
import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.entities.WhoDPEntity;
import welrovik.ding.whodp.messages.DepublishMessage;
import welrovik.ding.whodp.messages.DesubscribeMessage;
import welrovik.ding.whodp.messages.PingMessage;
import welrovik.ding.whodp.messages.RelinquishMessage;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.ResumeMessage;
import welrovik.ding.whodp.messages.SubscribeMessage;
import welrovik.ding.whodp.messages.UnsubscribeMessage;
import welrovik.ding.whodp.messages.UpdateMessage;
import welrovik.ding.whodp.messages.VerifyMessage;
import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.util.Debug;
import welrovik.util.Logger;
import welrovik.util.ProtoVersion;

/**
 * WhoDP sessions are the unit that accepts and responds to messages within
 * the WhoDP service. Subclasses supply the entity, the role and the
 * handling of the individual message types.
 */
public abstract class Session implements WhoDPMessageHandler {

   //----------------------------------------------------------------------------
   //  Static constants
   //----------------------------------------------------------------------------

   /** Linger time, in milliseconds, after a session has concluded. */
   public static int CONCLUSION_LINGER = 10000;
   
   /** Initial communication state. */
   public static Object NEONATAL = "NEONATAL";
   
   /** Communication state while awaiting activity. */
   public static Object AWAITING_ACTIVITY = "AWAITING_ACTIVITY";
   
   /** Communication state while an acknowledgement is outstanding. */
   public static Object AWAITING_ACK = "AWAITING_ACK";
   
   /** Communication state once the session has concluded. */
   public static Object DECEASED = "DECEASED";
   
   /** Role value for the client side of a session. */
   public static Object CLIENT_ROLE = "client-role";
   
   /** Role value for the server side of a session. */
   public static Object SERVER_ROLE = "server-role";
   
   //----------------------------------------------------------------------------
   //  WhoDP variables
   //----------------------------------------------------------------------------
   
   /** Current communication state. */
   Object commState = Session.NEONATAL;
   
   /** The peer endpoint's IP address and port number. */
   public WhoDPPeerAddress peerAddress;

   /** Error code recorded from the peer or from a communication failure. */
   public int peerErrorCode;
   
   /** Error message recorded from the peer or from a communication failure. */
   public String peerErrorMessage;

   //----------------------------------------------------------------------------
   //  Application variables
   //----------------------------------------------------------------------------
   
   /** The WhoDP service this session communicates through. */
   public WhoDPService service;
   
   /** WhoDP version that will be used for communications. */
   ProtoVersion whodpVersion = WhoDPMessage.WHODP_VERSION;
   
   /** The peer that knows about this session. */
   WhoDPPeer peer;
   
   /** Sequence number of the last message sent in this session. It starts
    *  at -1, so the first message sent gets zero. */
   public int currentSequenceNumber = -1;
   
   /** Sequence number of the last inbound message replied to. */
   public int lastSequenceReplySent = -1;

   /** Time of the last noted activity, in milliseconds. */
   public long    lastActivityTime;
   
   /** The subscriber (for a server-side session) or subscribable object */
   public abstract WhoDPEntity entity();
   
   /** Whether the session has ended. */
   public boolean concluded = false;
   
   /** The message currently being sent to the peer. */
   WhoDPMessage pendingOutMessage;
   
   /** Resets the session so it can be reinitialized. (Used to negotiate
    *  protocol downgrades.) */
   public void resetSession(){
      // The sequence counters go back to -1 so the restarted exchange numbers its first message
      // zero again. Clearing concluded and pendingOutMessage lets the new first message go out at
      // once instead of queueing behind the old one. The peer, address, version and commState are
      // kept.
      currentSequenceNumber = -1;
      lastSequenceReplySent = -1;
      concluded = false;
      pendingOutMessage = null;
   }
   
   //----------------------------------------------------------------------------
   //  Client-side role
   //----------------------------------------------------------------------------
   
   /** Returns the role that this endpoint plays in this session. */
   public abstract Object relativeRole();
   
   /** Returns the session's peer. */
   public WhoDPPeer getPeer(){return peer;}
   
   /** Sets the session's peer. */
   public void setPeer(WhoDPPeer p){peer = p;}
   
   /** Returns the address of the peer endpoint. */
   public WhoDPPeerAddress getPeerAddress(){return peerAddress;}
   
   /** Returns the service that this session communicates through. */
   public WhoDPService service(){return service;}
   
   //----------------------------------------------------------------------------
   //  Versioning, etc.
   //----------------------------------------------------------------------------
   
   /** Sets the version that will be used for communications. */
   public void setWhodpVersion(ProtoVersion v){whodpVersion = v;}
   
   /** Returns the version that will be used for communications. */
   public ProtoVersion getWhodpVersion(){return whodpVersion;}
   
   /** Downgrades the session to the given protocol if that is an older
    *  version. */
   public boolean downgradeTo(String vString){
      return downgradeTo(new ProtoVersion(vString));
   }
   
   /** Downgrades the session to the given protocol if that is an older
    *  version. */
   public boolean downgradeTo(ProtoVersion v){
      // Only a strictly earlier version is accepted, so a repeated request for the same version
      // returns false and cannot cause an endless downgrade-and-retry cycle.
      if(v.earlierThan(whodpVersion)){
         setWhodpVersion(v);
         return true;
      }
      return false;
   }
   
   /** Returns the session information plus the address of the peer endpoint. */
   public String sessionInfo(){
      // Requires peerAddress to be set; a session whose host did not resolve has a null
      // peerAddress.
      return sessionTypePrefix() + "Ses " + entity().shortID() + " " +
                peerAddress.ip.getHostAddress() + ":" + peerAddress.port +
                (concluded ? " CONCLUDED" : "");
   }
   
   /** Returns a short prefix identifying the type of session. */
   public abstract String sessionTypePrefix();
   
   /** Records the current time as the last activity, unless the session has
    *  concluded. */
   public void noteActivity(){
      // After conclusion the activity time is frozen, so inactivity is measured from the last
      // activity before the session ended.
      if(hasConcluded()) return;
      lastActivityTime = System.currentTimeMillis();
      }
   
   /** Returns the interval at which the session should be revisited. */
   public abstract int revisitInterval();
   
   /** Returns true if the session should be ended due to inactivity. */
   public abstract boolean hasExpiredDueToInactivity();
   
   /** Returns true if this session needs refreshing more than the
    *  parameter. */
   public abstract boolean needsRefreshingMoreThan(Session s);
   
   /** Called when the session is found to be inactive. */
   public abstract void inactivityResponse();
   
   /** Generation number of the client; zero by default. */
   public int clientGeneration(){return 0;}
   
   /** Returns the entity's assigned ID that this session was negotiated for. */
   public Integer getEntityID(){return entity().localID();}
   
   //----------------------------------------------------------------------------
   //  Message-popping and sending
   //----------------------------------------------------------------------------
   
   /** Sends the given message, or queues it behind the message still
    *  pending. */
   public void sendInSession(WhoDPMessage m){
      m.service = service;
      m.peerAddress = this.peerAddress;
      m.session = this;
      // The number is assigned when the message is handed in, not when it goes out, so queued
      // messages keep the order of their sendInSession() calls; the first call gets 0.
      m.sequenceNumber = ++currentSequenceNumber;
      // At most one message is outstanding; later ones are chained behind it and released one at a
      // time by popMessage().
      if(pendingOutMessage != null){
         pendingOutMessage.followWith(m); // sent once the pending message is popped
         return;
         }
      finallySend(m);
      }
   
   private void finallySend(WhoDPMessage m){
      // Assigned even when m is null, which clears the pending slot so the next sendInSession()
      // sends directly.
      pendingOutMessage = m;
      if(m != null){
         m.service.sendConfirming(m);
         noteActivity();
         }
      }
      
   /** Called when the given pending message is done; sends the message
    *  queued behind it, if any. */
   public void popMessage(WhoDPMessage m){
         // Compared by identity: only the exact message currently pending may be popped; anything
         // else means the send bookkeeping is out of step, and it throws.
         if(m != pendingOutMessage){
            if(Debug.on) Debug.debugln("Session.popMessage() msg = " + m.displayString());
            if(Debug.on) Debug.debugln("       pendingOutMessage = " +
                                         (pendingOutMessage == null ? null :
                                             pendingOutMessage.displayString()));
            throw new RuntimeException("OUCH! Shouldn't get here!");
            }
         // Once concluded, queued follow-ups are not sent.
         if(hasConcluded()) return;
         finallySend(m.followupMessage);
   }
   
   /** Whether the session has ended. */
   public boolean hasConcluded(){return concluded;}
   
      //----------------------------------------------------------------------------
   //  Server-side message handlers
   //----------------------------------------------------------------------------

   /** Handles a subscribe request; not supported here. */
   public synchronized void subscribeMessage(SubscribeMessage msg){
      Logger.getLogger().log("whodpMisc", "@@@ Session::subscribeMessage nonsensical");
      sessionError();
      }

   /** Handles an unsubscribe request. */
   public abstract void unsubscribeMessage(UnsubscribeMessage msg);

   /** Handles an update; ignored here. */
   public synchronized void updateMessage(UpdateMessage msg){}
   
   /** Handles a desubscribe request. */
   public abstract void desubscribeMessage(DesubscribeMessage msg);

   /** Handles a relinquish request; not supported here. */
   public synchronized void relinquishMessage(RelinquishMessage msg){
      Logger.getLogger().log("whodpMisc", "@@@ Session::relinquishMessage nonsensical");
      sessionError();
      }

   /** Handles a resume request. */
   public abstract void resumeMessage(ResumeMessage msg);

   /** Handles a depublish request. */
   public abstract void depublishMessage(DepublishMessage msg);

   /** Returns true if the incoming message is out of sequence and must not
    *  be handled. */
   protected boolean sequenceCheck(WhoDPMessage m){
      // With lastSequenceReplySent at 4, message 3 is dropped silently, 4 passes as a duplicate, 5
      // is the expected next one and 7 gets a not-found reply and ends the session. Initially -1,
      // so the first inbound message is expected to be 0.
      if(m.getSequenceNumber() < lastSequenceReplySent) return true; // this shouldn't happen ...
      if(m.getSequenceNumber() > lastSequenceReplySent + 1){ // reply & conclude due to bad sequence number
         service.sendSimple(ReplyMessage.notFoundFor(m));
         sessionError();
         return true;
         }
      return false;
      }

   /** Indicates that the request has been redundantly received. */
   protected boolean duplicateCheck(WhoDPMessage m){
      // Callers still reply to a duplicate, in case the earlier reply was lost, but must not
      // repeat its effects.
      boolean duplicate = (m.getSequenceNumber() == lastSequenceReplySent);
      if(duplicate && Debug.on) Debug.print(".dup");
      return duplicate;
      }
   
   /** Ends the session normally. */
   public void endNormally(){endSession();}
   
   /** Ends the session and notifies the entity and the peer. */
   public void endSession(){
      // Set before the notifications so that the entity and peer callbacks already see
      // hasConcluded() as true.
      concluded = true;
      setDeceasedState();
      entity().sessionConcluded(this);
      if(peer != null) peer.sessionConcluded(this);
      }

   /** Sets our readable errors from a returned message's status code. */
   public void setErrorsFrom(ReplyMessage m){
      peerErrorCode    = m.replyCode;
      peerErrorMessage = m.getNote();
      }

   /** Records the peer's error and closes the session. */
   public void peerError(ReplyMessage m){
      setErrorsFrom(m);
      if(Debug.on) Debug.print(".peX");
      endSession();
      }
   
   /** Handles session errors, closing the session. */
   protected void sessionError(){
      if(Debug.on) Debug.print(".seX");
      endSession();
      }
   
   /** Called when the peer no longer responds. If there is a peer, it
    *  handles the failure; otherwise this session dies of it directly. */
   public void communicationFailedDeath(){
      if(Debug.on) Debug.print(".uam");
      // With a peer, the failure is handed to the peer and this method sets no error code itself.
      if(peer != null){
         peer.dieOfCommunicationsFailure();
         return;
         }
      cascadeCommunicationFailedDeath();
      }
   
   /** Records the lack of response and ends the session. */
   public void cascadeCommunicationFailedDeath(){
      if(Debug.on) Debug.print(".cfX");
      peerErrorCode    = 903;
      peerErrorMessage = "no WhoDP response; check network connection and URL";
      // Subclasses hook in through communicationsDeath(), so the error code and message are
      // already set when it runs.
      communicationsDeath();
      }
      
   /** Responds to obsolescence of communications from the peer. */
   public void communicationObsoleteDeath(){
      if(Debug.on) Debug.print(".coX");
      // Only the code is set; peerErrorMessage keeps whatever it held before.
      peerErrorCode = 904;
      endSession();
      }
      
   /** Called after a communication failure; ends the session. */
   protected void communicationsDeath(){
      // Overridden by subclasses that retry or record status after the session ends.
      endSession();
      }
      
   //----------------------------------------------------------------------------
   //  Communication state
   //----------------------------------------------------------------------------
      
   /** Marks an acknowledgement as outstanding. */
   private void setAwaitAckState(){commState = AWAITING_ACK;}
   
   /** Marks the session as awaiting activity. */
   private void setAwaitingActivityState(){commState = AWAITING_ACTIVITY;}
   
   /** When the session has concluded. */
   private void setDeceasedState(){commState = DECEASED;}
   
   /** Whether an acknowledgement is outstanding. */
   private boolean isAwaitingAck(){return (commState == AWAITING_ACK);}
   
   /** Whether the session is awaiting activity. */
   private boolean isAwaitingActivity(){return (commState == AWAITING_ACTIVITY);}
   
   /** Whether the session is awaiting activity or an acknowledgement. */
   public boolean isActive(){
      // NEONATAL and DECEASED both count as inactive.
      return (commState == AWAITING_ACTIVITY || commState == AWAITING_ACK);
      }
   
   /** Whether death has already occurred. */
   private boolean isDeceased(){return (commState == DECEASED);}
   
   //----------------------------------------------------------------------------
   //  Client-side message handlers
   //----------------------------------------------------------------------------

   /** Handles a ping. */
   public abstract void pingMessage(PingMessage m);

   /** Handles a verify request. */
   public abstract void verifyMessage(VerifyMessage m);

   /** Reply to any of our messages. */
   public abstract void replyMessage(ReplyMessage m);
   }
