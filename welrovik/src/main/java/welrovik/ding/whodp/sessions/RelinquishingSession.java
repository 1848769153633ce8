package welrovik.ding.whodp.sessions;

import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.entities.GuestedVizCard;
import welrovik.ding.whodp.entities.WhoDPEntity;
import welrovik.ding.whodp.messages.DepublishMessage;
import welrovik.ding.whodp.messages.DesubscribeMessage;
import welrovik.ding.whodp.messages.PingMessage;
import welrovik.ding.whodp.messages.RelinquishMessage;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.ResumeMessage;
import welrovik.ding.whodp.messages.UnsubscribeMessage;
import welrovik.ding.whodp.messages.UpdateMessage;
import welrovik.ding.whodp.messages.VerifyMessage;

/**
 * The host side of an assumption: the guest is relinquished to the client that sent REL. While
 * this session lives, subscribers of the guest are sent on to that client, and its changes to
 * the guest's presence arrive here as UPDs.
 */
public class RelinquishingSession extends Session {

   /** The guest relinquished. */
   GuestedVizCard guest;

   /** Confirmation number of the REL that started this session. */
   public int initialMessageConfirmationNumber;

   /** Generation of the assuming client's service. */
   int assumerGeneration;

   public RelinquishingSession(GuestedVizCard guest){
      this.guest = guest;
      }

   public WhoDPEntity entity(){return guest;}

   public Object relativeRole(){return SERVER_ROLE;}

   public String sessionTypePrefix(){return "Rel";}

   public int clientGeneration(){return assumerGeneration;}

   /** Where the guest now lives: the assuming client's WhoDP service. */
   public String activeURLString(){
      return "whodp://" + peerAddress.ip.getHostAddress() + ":" + peerAddress.port + "/";
      }

   /** The assuming client's PeerCP base (the same port as its WhoDP service). */
   public String getPeercpUrl(){
      return "peercp://" + peerAddress.ip.getHostAddress() + ":" + peerAddress.port;
      }

   //----------------------------------------------------------------------------
   //  Starting and ending
   //----------------------------------------------------------------------------

   /** Confirms the assumption and registers the session with the service. */
   public void relinquishMessage(RelinquishMessage rmsg){
      service = rmsg.service;
      initialMessageConfirmationNumber = rmsg.getConfirmationNumber().intValue();
      assumerGeneration = rmsg.getWhodpGeneration();
      lastSequenceReplySent = 0;
      noteActivity();
      service.sendSimple(confirmationFor(rmsg));
      service.addSession(this);
      guest.revokeAllSubscriptions(null); // its watchers here are sent on to the assumer (DSB + WC)
      service.relinquishStart(guest);
      service.whodpLog(WhoDPService.RELINQUISH_BEGIN, guest, peerAddress.ip);
      }

   /** The REL came again after its reply left the cache: confirm it again. */
   public void duplicateRelinquishMessage(RelinquishMessage rmsg){
      service.sendSimple(confirmationFor(rmsg));
      }

   ReplyMessage confirmationFor(RelinquishMessage rmsg){
      ReplyMessage r = new ReplyMessage(rmsg);
      r.setEntityID(guest.localID());
      r.setContent(guest.whodpDumpForRelinquish());
      r.setWhodpCurrent(activeURLString());
      r.setOtherField("MN", new Integer(service.expirationPolicy.refreshInterval(this)));
      r.setOtherField("MX", new Integer(service.expirationPolicy.expirationInterval(this)));
      return r;
      }

   /** A subscriber was sent on to the assumer: count it as a sign of life. */
   public void updatePing(){
      noteActivity();
      }

   /** Another login takes the guest over: tell the current assumer (DEP) and end. */
   public void repossessDuties(RelinquishMessage rmsg){
      if(hasConcluded()) return;
      DepublishMessage m = new DepublishMessage();
      m.targetEntityID = guest.localID();
      sendInSession(m);
      endNormally();
      service.relinquishEndRepossess(guest);
      service.whodpLog(WhoDPService.RELINQUISH_END_BY_REPOSSESSION, guest, peerAddress.ip);
      }

   //----------------------------------------------------------------------------
   //  Expiry
   //----------------------------------------------------------------------------

   public int revisitInterval(){return service.expirationPolicy.expirationInterval(this);}

   public boolean hasExpiredDueToInactivity(){
      return System.currentTimeMillis() - lastActivityTime >= revisitInterval();
      }

   /** Only when nothing else needs it: client sessions must ping first. */
   public boolean needsRefreshingMoreThan(Session s){return s == null;}

   /** Ends an expired session; the peer is asked to come back either way. */
   public void inactivityResponse(){
      if(hasExpiredDueToInactivity()){
         endSession();
         service.relinquishEndError(guest);
         service.whodpLog(WhoDPService.RELINQUISH_END_BY_ERROR, guest, peerAddress.ip);
         }
      if(getPeer() != null) getPeer().scheduleForRevisitIfNecessary(System.currentTimeMillis());
      }

   //----------------------------------------------------------------------------
   //  Message handlers
   //----------------------------------------------------------------------------

   /** A change of the guest's presence made by the assumer. */
   public void updateMessage(UpdateMessage m){
      if(sequenceCheck(m)) return;
      boolean dup = duplicateCheck(m);
      if(!dup && m.getContent() != null) m.getContent().applyTo(guest);
      service.sendSimple(new ReplyMessage(m));
      lastSequenceReplySent = m.getSequenceNumber();
      noteActivity();
      }

   public void pingMessage(PingMessage m){
      if(sequenceCheck(m)) return;
      service.sendSimple(new ReplyMessage(m));
      lastSequenceReplySent = m.getSequenceNumber();
      noteActivity();
      }

   /** The assumer logs out. */
   public void resumeMessage(ResumeMessage m){
      if(sequenceCheck(m)) return;
      boolean dup = duplicateCheck(m);
      service.sendSimple(new ReplyMessage(m));
      lastSequenceReplySent = m.getSequenceNumber();
      if(dup) return;
      endNormally();
      service.relinquishEndRequest(guest);
      service.whodpLog(WhoDPService.RELINQUISH_END_BY_REQUEST, guest, peerAddress.ip);
      }

   public void unsubscribeMessage(UnsubscribeMessage m){sessionError();}
   public void desubscribeMessage(DesubscribeMessage m){sessionError();}
   public void depublishMessage(DepublishMessage m){sessionError();}
   public void verifyMessage(VerifyMessage m){sessionError();}
   public void replyMessage(ReplyMessage m){}
   }
