package welrovik.ding.whodp.sessions;

import welrovik.ding.whodp.WhoDPPeerAddress;
import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.ding.whodp.entities.WhoDPEntity;
import welrovik.ding.whodp.messages.DepublishMessage;
import welrovik.ding.whodp.messages.DesubscribeMessage;
import welrovik.ding.whodp.messages.InSessionMessage;
import welrovik.ding.whodp.messages.RelinquishMessage;
import welrovik.ding.whodp.messages.RepliDeltaData;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.ResumeMessage;
import welrovik.ding.whodp.messages.UpdateMessage;
import welrovik.util.Debug;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * The client side of assuming an identity held by the host named in the card's WhoDP URL
 * (logging in through a switchboard): REL with the password digest, then pings and the card's
 * uploadable changes until RES, a DEP from the host or a failure ends it.
 */
public class AssumptionSession extends ClientSideSession {

   //----------------------------------------------------------------------------
   //  Static constants
   //----------------------------------------------------------------------------

   public static Object NOT_ASSUMED = "NOT_ASSUMED";
   /** A REL is outstanding. */
   public static Object ASSUMING = "ASSUMING";
   /** The host has relinquished the identity to us. */
   public static Object ASSUMED = "ASSUMED";
   /** An established assumption ended without our asking. */
   public static Object LOST_ASSUMPTION = "LOST_ASSUMPTION";
   /** The host refused, or did not answer, the REL. */
   public static Object UNABLE_TO_ASSUME = "UNABLE_TO_ASSUME";

   //----------------------------------------------------------------------------
   //  Variables
   //----------------------------------------------------------------------------

   /** The card assumed. */
   HostedVizCard card;

   /** The identity's URL at its host. */
   URL whodpURL;

   Object status = NOT_ASSUMED;

   /** The host's entity ID for the identity (EI of its 200). */
   Integer remoteEntityID;

   String priorityNote;
   String localPublishingURLString;

   /** Kept to send the REL again after a version downgrade. */
   String authorization;
   boolean forReal;

   //----------------------------------------------------------------------------
   //  Constructor
   //----------------------------------------------------------------------------

   public AssumptionSession(HostedVizCard card, WhoDPService service){
      this.card = card;
      this.service = service;
      this.whodpURL = card.getWhodpURL();
      InetAddress ip = null;
      try{ip = InetAddress.getByName(whodpURL.getHost());}
         catch(UnknownHostException uhe){
            if(Debug.on) Debug.printException(uhe);
            return; // peerAddress stays null; beginAssuming() reports it
            }
      int port = whodpURL.getPort();
      if(port == -1) port = WhoDPService.DEFAULT_WHODP_PORT;
      peerAddress = new WhoDPPeerAddress(ip, port);
      }

   public WhoDPEntity entity(){return card;}

   public String sessionTypePrefix(){return "Asm";}

   /** The host's ID for the identity; the card's own local ID belongs to the local service. */
   public Integer getEntityID(){return remoteEntityID;}

   public String getPriorityNote(){return priorityNote;}

   /** The address the host sends subscribers of the identity to (WC of its 200). */
   public String localPublishingURLString(){return localPublishingURLString;}

   //----------------------------------------------------------------------------
   //  Assuming
   //----------------------------------------------------------------------------

   /** Sends the REL; forReal takes the identity over even if another address holds it. */
   public void beginAssuming(String authorization, boolean forReal){
      this.authorization = authorization;
      this.forReal = forReal;
      if(peerAddress == null){
         peerErrorCode    = 905;
         peerErrorMessage = "bad hostname in WhoDP URL";
         setStatus(UNABLE_TO_ASSUME);
         return;
         }
      RelinquishMessage rel = new RelinquishMessage();
      rel.setTargetEntityString(whodpURL.getFile());
      rel.setWhodpFrom(whodpURL.toString());
      rel.setAuthorization(authorization);
      rel.setRepossess(forReal);
      setStatus(ASSUMING);
      sendInSession(rel);
      }

   /** Called upon the host's 200. */
   public void assumptionConfirmed(ReplyMessage m){
      if(hasConcluded()) return;
      remoteEntityID = m.getEntityID();
      if(m.getContent() != null) m.getContent().applyTo(card);
      setInactivityThresholdsFrom(m);
      priorityNote = (String)m.getOtherField("PN");
      localPublishingURLString = m.getWhodpCurrent();
      service.addSession(this);
      card.postAssumption();
      setStatus(ASSUMED);
      }

   /** Sends a change of the card to the host. */
   public void updateWith(RepliDeltaData update){
      if(status != ASSUMED || hasConcluded()) return;
      InSessionMessage m = new UpdateMessage();
      m.targetEntityID = remoteEntityID;
      m.setContent(update);
      sendInSession(m);
      }

   /** Hands the identity back to the host (RES); the session ends on its reply. */
   public void unassume(){
      if(status != ASSUMED || hasConcluded()){
         if(!hasConcluded()) endSession();
         setStatus(NOT_ASSUMED);
         return;
         }
      InSessionMessage m = new ResumeMessage();
      m.targetEntityID = remoteEntityID;
      sendInSession(m);
      }

   /** The RES was answered, or never will be. */
   public void resumeSent(){
      endSession();
      setStatus(NOT_ASSUMED);
      }

   //----------------------------------------------------------------------------
   //  Errors
   //----------------------------------------------------------------------------

   public void peerError(ReplyMessage m){
      if(hasConcluded()) return;
      // Without a version in a 505, try once more with the oldest version.
      if((m.replyCode == 505) && (m.getWhodpVersion() == null) && downgradeTo("WDP/0.83")){
         resetSession();
         beginAssuming(authorization, forReal);
         return;
         }
      if(m.replyCode == 301) card.relocationUrlString = m.getWhodpRedirect();
      boolean wasAssuming = (status == ASSUMING);
      super.peerError(m);
      setStatus(wasAssuming ? UNABLE_TO_ASSUME : LOST_ASSUMPTION);
      }

   protected void communicationsDeath(){
      super.communicationsDeath();
      if(status == ASSUMING) setStatus(UNABLE_TO_ASSUME);
      else if(status == ASSUMED) setStatus(LOST_ASSUMPTION);
      }

   protected void sessionError(){
      super.sessionError();
      if(status == ASSUMED) setStatus(LOST_ASSUMPTION);
      }

   public void communicationObsoleteDeath(){
      super.communicationObsoleteDeath();
      if(status == ASSUMED) setStatus(LOST_ASSUMPTION);
      }

   //----------------------------------------------------------------------------
   //  Status
   //----------------------------------------------------------------------------

   /** Records status and tells the card. */
   public void setStatus(Object n){
      status = n;
      card.noteStatus(n);
      }

   public Object status(){return status;}

   //----------------------------------------------------------------------------
   //  Message handlers
   //----------------------------------------------------------------------------

   /** Another login took the identity over. */
   public void depublishMessage(DepublishMessage m){
      if(sequenceCheck(m)) return;
      boolean dup = duplicateCheck(m);
      service.sendSimple(new ReplyMessage(m));
      lastSequenceReplySent = m.getSequenceNumber();
      if(dup) return;
      peerErrorCode    = 910;
      peerErrorMessage = "identity taken over by another login";
      endSession();
      setStatus(NOT_ASSUMED);
      }

   public void desubscribeMessage(DesubscribeMessage m){sessionError();}
   }
