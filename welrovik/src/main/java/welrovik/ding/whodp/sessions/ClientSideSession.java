package welrovik.ding.whodp.sessions;

import welrovik.ding.whodp.WhoDPPeer;
import welrovik.ding.whodp.messages.InSessionMessage;
import welrovik.ding.whodp.messages.PingMessage;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.ResumeMessage;
import welrovik.ding.whodp.messages.UnsubscribeMessage;
import welrovik.ding.whodp.messages.VerifyMessage;

/**
 * The client side of a session (subscribing or assuming): it keeps the session alive by pinging
 * the server side whenever it has been silent for the refresh interval the server asked for.
 */
public abstract class ClientSideSession extends Session {

   /** Refresh interval (MN of the confirming reply), in milliseconds. */
   int refreshInterval = WhoDPPeer.DEFAULT_INACTIVITY_INTERVAL;

   /** Generation of the server side, from its confirming reply. */
   int serverGeneration;

   public Object relativeRole(){return CLIENT_ROLE;}

   /** Takes the refresh interval and the replier's generation from a confirming reply. */
   public void setInactivityThresholdsFrom(ReplyMessage m){
      Integer mn = (Integer)m.getOtherField("MN");
      if(mn != null) refreshInterval = mn.intValue();
      serverGeneration = m.getWhodpGeneration();
      }

   /** The generation of the remote service; the peer record starts from it. */
   public int clientGeneration(){return serverGeneration;}

   public int revisitInterval(){return refreshInterval;}

   public boolean hasExpiredDueToInactivity(){return false;}

   /** Before server sessions unless one of them has expired; the longest silent client first. */
   public boolean needsRefreshingMoreThan(Session s){
      if(s == null) return true;
      if(s.hasExpiredDueToInactivity()) return false;
      if(!(s instanceof ClientSideSession)) return true;
      return lastActivityTime < s.lastActivityTime;
      }

   /** Pings the server side, then asks the peer to come back later. */
   public void inactivityResponse(){
      InSessionMessage m = new PingMessage();
      m.targetEntityID = getEntityID();
      sendInSession(m);
      if(getPeer() != null) getPeer().scheduleForRevisitIfNecessary(System.currentTimeMillis());
      }

   /** Messages only a server side expects. */
   public void unsubscribeMessage(UnsubscribeMessage m){sessionError();}
   public void resumeMessage(ResumeMessage m){sessionError();}
   public void pingMessage(PingMessage m){sessionError();}
   public void verifyMessage(VerifyMessage m){sessionError();}
   public void replyMessage(ReplyMessage m){sessionError();}
   }
