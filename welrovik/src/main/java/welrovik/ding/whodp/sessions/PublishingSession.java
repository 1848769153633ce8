package welrovik.ding.whodp.sessions;

import welrovik.ding.client.PeerVizCard;
import welrovik.ding.whodp.datamodel.PersonalPresence;
import welrovik.ding.whodp.entities.GuestPublishable;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.ding.whodp.entities.WhoDPEntity;
import welrovik.ding.whodp.messages.DepublishMessage;
import welrovik.ding.whodp.messages.DesubscribeMessage;
import welrovik.ding.whodp.messages.PingMessage;
import welrovik.ding.whodp.messages.RepliDeltaData;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.ResumeMessage;
import welrovik.ding.whodp.messages.SubscribeMessage;
import welrovik.ding.whodp.messages.UnsubscribeMessage;
import welrovik.ding.whodp.messages.UpdateMessage;
import welrovik.ding.whodp.messages.VerifyMessage;
import welrovik.util.Debug;

import com.objectspace.jgl.HashMap;

import java.net.MalformedURLException;

/**
 * The publisher side of one subscription to a HostedVizCard: it confirms the SUB with the card's
 * state and then sends every change of the card as an UPD.
 */
public class PublishingSession extends Session {

   /** The card subscribed to. */
   HostedVizCard card;

   /** Confirmation number of the SUB that started this session. */
   public int initialMessageConfirmationNumber;

   /** Generation of the subscriber's service. */
   int subscriberGeneration;

   /** The subscriber's WhoDP URL (WF of its SUB), and its card here. */
   String subscriberIdentity;
   PeerVizCard subscriberCard;

   public PublishingSession(HostedVizCard card){
      this.card = card;
      }

   public WhoDPEntity entity(){return card;}

   public Object relativeRole(){return SERVER_ROLE;}

   public String sessionTypePrefix(){return "Pub";}

   public int clientGeneration(){return subscriberGeneration;}

   public String getSubscriberIdentity(){return subscriberIdentity;}

   //----------------------------------------------------------------------------
   //  Starting
   //----------------------------------------------------------------------------

   /** Confirms the subscription and registers the session with the service. */
   public void subscribeMessage(SubscribeMessage msg){
      service = msg.service;
      initialMessageConfirmationNumber = msg.getConfirmationNumber().intValue();
      subscriberGeneration = msg.getWhodpGeneration();
      subscriberIdentity = msg.getWhodpFrom();
      lastSequenceReplySent = 0;
      noteActivity();
      service.sendSimple(confirmationFor(msg));
      service.addSession(this);
      try{subscriberCard = PeerVizCard.cardFor(subscriberIdentity);}
         catch(MalformedURLException e){
            if(Debug.on) Debug.debugln("PublishingSession: bad WF " + subscriberIdentity);
            }
      if(subscriberCard == null) return;
      HashMap fields = msg.getSuggestedFields();
      if(fields != null) PersonalPresence.applySuggestedFields(fields, subscriberCard);
      subscriberCard.noteSubscribedTo(card);
      card.considerRetryingSubscription(subscriberCard);
      }

   /** The SUB came again after its reply left the cache: confirm it again. */
   public void duplicateSubscribeMessage(SubscribeMessage msg){
      service.sendSimple(confirmationFor(msg));
      }

   ReplyMessage confirmationFor(SubscribeMessage msg){
      ReplyMessage r = new ReplyMessage(msg);
      r.setEntityID(card.localID());
      r.setContent(card.whodpDump());
      r.setOtherField("MN", new Integer(service.expirationPolicy.refreshInterval(this)));
      r.setOtherField("MX", new Integer(service.expirationPolicy.expirationInterval(this)));
      return r;
      }

   //----------------------------------------------------------------------------
   //  Actions
   //----------------------------------------------------------------------------

   /** Sends a change of the card to the subscriber. */
   public void updateWith(RepliDeltaData update){
      if(hasConcluded()) return;
      UpdateMessage m = new UpdateMessage();
      m.targetEntityID = card.localID();
      m.setContent(update);
      sendInSession(m);
      }

   /** Ends the subscription from this side (DSB); the session ends on its reply. A guest that is
    *  relinquished sends its subscriber on to where it now lives (WC). */
   public void revokeSubscription(String reason){
      if(hasConcluded()) return;
      DesubscribeMessage m = new DesubscribeMessage();
      m.targetEntityID = card.localID();
      if(reason != null) m.setOtherField("NT", reason);
      if(card instanceof GuestPublishable && ((GuestPublishable)card).isRelinquished())
         m.setWhodpCurrent(((GuestPublishable)card).relinquishURLString());
      sendInSession(m);
      }

   public void endSession(){
      super.endSession();
      if(subscriberCard != null) subscriberCard.noteEndedSubscriptionTo(card);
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
      if(hasExpiredDueToInactivity()) endSession();
      if(getPeer() != null) getPeer().scheduleForRevisitIfNecessary(System.currentTimeMillis());
      }

   //----------------------------------------------------------------------------
   //  Message handlers
   //----------------------------------------------------------------------------

   public void unsubscribeMessage(UnsubscribeMessage m){
      if(sequenceCheck(m)) return;
      boolean dup = duplicateCheck(m);
      service.sendSimple(new ReplyMessage(m));
      lastSequenceReplySent = m.getSequenceNumber();
      if(!dup) endNormally();
      }

   public void pingMessage(PingMessage m){
      if(sequenceCheck(m)) return;
      service.sendSimple(new ReplyMessage(m));
      lastSequenceReplySent = m.getSequenceNumber();
      noteActivity();
      }

   public void desubscribeMessage(DesubscribeMessage m){sessionError();}
   public void resumeMessage(ResumeMessage m){sessionError();}
   public void depublishMessage(DepublishMessage m){sessionError();}
   public void verifyMessage(VerifyMessage m){sessionError();}
   public void replyMessage(ReplyMessage m){}
   }
