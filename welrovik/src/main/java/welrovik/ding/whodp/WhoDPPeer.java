package welrovik.ding.whodp;

import welrovik.ding.whodp.messages.DepublishMessage;
import welrovik.ding.whodp.messages.DesubscribeMessage;
import welrovik.ding.whodp.messages.PingMessage;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.ResumeMessage;
import welrovik.ding.whodp.messages.UnsubscribeMessage;
import welrovik.ding.whodp.messages.UpdateMessage;
import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.ding.whodp.sessions.Session;
import welrovik.util.Debug;
import welrovik.util.ScheduledItem;

import com.objectspace.jgl.HashMap;

import java.util.Enumeration;

/**
 * <p>WhoDPPeer holds the bound sessions for a WhoDP peer.  It tracks
 * data shared among all contained sessions, so that this data can be
 * queried as a group when attempting to find out information about a
 * peer (such as whether it has hit its inactivity timeout or not).
 * </p>
 * <p>A WhoDPPeer has an underlying communication-layer address object
 * which locates it within the wire layer, and an additional
 * integer 'generation' number which differentiates distinct local
 * runs of a peer.
 * </p>
 */

public class WhoDPPeer extends PeerSessionManager {
  
  /**
   * One hour in milliseconds, 3,600,000. It is also the upper limit for smallestRevisit.
   */
  public static int DEFAULT_INACTIVITY_INTERVAL = 60*60*1000;
  
  public WhoDPPeerAddress peerAddress;
  public int whodpGeneration;
  public long lastActivityTime = System.currentTimeMillis();
  /**
   * Holds the smallest revisit interval among current sessions, capped at the default.
   */
  public int smallestRevisit = DEFAULT_INACTIVITY_INTERVAL;
  
  ScheduledItem scheduledRevisit; //when do we next have to attend to this?
  
  
  /* ******************************************
   * Setup WhoDPPeer and generic session stuff
   */
  
  public WhoDPPeer (WhoDPService service) {
    super(service);
  }



  /* **********************
     Actual session support 
     *********************** */

  public synchronized void addSession(Session session) {
    super.addSession(session);
    session.setPeer(this);
    noteActivity(session);
    // Activity is folded in before scheduling, so the revisit counts from the newest known
    // activity.
    if (session.revisitInterval()<smallestRevisit) 
      smallestRevisit = session.revisitInterval();
    scheduleForRevisitIfNecessary(lastActivityTime);
  } 

  public void scheduleForRevisitIfNecessary() {
    scheduleForRevisitIfNecessary(lastActivityTime);
  }
  
  /**
   * With no sessions nothing is scheduled. E.g. activity at 1000 with smallestRevisit 60000 asks
   * for a revisit at 61000. An earlier pending revisit is kept, since revisit() reschedules itself
   * when it fires too soon. An equal or later one is replaced.
   */
  public void scheduleForRevisitIfNecessary(long activityTime) {
    if (sessions.isEmpty()) return;
    long revisitTime = activityTime + smallestRevisit;
    if (scheduledRevisit==null) {
      scheduleRevisit(revisitTime);
    } else if (scheduledRevisit.done) {
      scheduleRevisit(revisitTime);
    } else if (scheduledRevisit.time < revisitTime) {
      ;//leave already-scheduled; it handles our needs.
    } else {      
      ; //Handles our needs but far too late.  Schedule earlier revisit.
      scheduleRevisit(revisitTime);
    }
  }
  
  public void scheduleRevisit(long revisitTime) {
    RevisitPeerAction rpa = new RevisitPeerAction(this);
    scheduledRevisit = new ScheduledItem(rpa, revisitTime);
    service.scheduleAction(scheduledRevisit);
  }
  
  
  public void sessionConcluded(Session session) {
    removeSession(session);
  }
  
  public synchronized void removeSession(Session session) {
    super.removeSession(session);
    // The minimum is rescanned only when the removed session might have held it. With no sessions
    // left, it returns to the default.
    if (session.revisitInterval()==smallestRevisit) {
      resetSmallestRevisit(); //it might have changed
    }
  }
  
  public void resetSmallestRevisit() {
    smallestRevisit = DEFAULT_INACTIVITY_INTERVAL;
    for (Enumeration e = elements(); e.hasMoreElements();) {
      Session s = (Session)e.nextElement();
      if (s.revisitInterval()<smallestRevisit) smallestRevisit = s.revisitInterval();
    }
  }

  public synchronized void revisit() {
    // Recent activity defers the check, e.g. last activity 0, interval 60000, now 30000
    // reschedules for 60000.
    if (System.currentTimeMillis() - lastActivityTime < smallestRevisit) {
      scheduleForRevisitIfNecessary(lastActivityTime);
      return;
    }
    
    Session s = getTerminalSession();
    if (s!=null) s.inactivityResponse();
  }
  
  /**
   * A session becomes the survivor if it has expired or needs refreshing more than the current
   * survivor. Later sessions can displace earlier ones, and the result is null when there are no
   * sessions.
   */
  public synchronized Session getTerminalSession() {
    Session survivor = null;
    for (Enumeration e = elements(); e.hasMoreElements();) {
      Session s = (Session)e.nextElement();
      if (s.hasExpiredDueToInactivity()) {
        survivor = s;
      } else if (s.needsRefreshingMoreThan(survivor)) {
        survivor = s;
      }
    }
    return survivor;
  }
  
  
  /* ******************
   * Misc / Life cycle 
   */

  

  public void noteActivity(WhoDPMessage m) {
    // Takes the message timestamp even when it is older than the current value.
    this.lastActivityTime = m.getTimestamp();
  }
  
  public void noteActivity() {
    this.lastActivityTime = System.currentTimeMillis();
  }

  public void noteActivity(Session s) {
    // Session activity only moves the time forward.
    if (s.lastActivityTime > lastActivityTime) 
      lastActivityTime = s.lastActivityTime;
  }
  
  public synchronized void flipToNewGeneration(WhoDPMessage m) {
    whodpGeneration = m.getWhodpGeneration();
    // Iterates a copy because each death is expected to remove its session from this map. Anything
    // still left afterwards throws.
    for (Enumeration e = ((HashMap)sessions.clone()).elements(); e.hasMoreElements();) {
      Session s = (Session)e.nextElement();
      if (Debug.on) Debug.debugln("Obsolete generation: "+s.sessionInfo());
      s.communicationObsoleteDeath();
    }
    if (!isEmpty()) {
      if (Debug.on) Debug.printStack();
      throw new RuntimeException("Peer flip error: please report.");
    }
  }
  
  public void dieOfExpiration() {
    die();
  }
  
  public void dieOfCommunicationsFailure() {
    die();
  }
  
  public void die() {
    // As with a generation flip, but leftover sessions are only logged. The peer is removed from
    // the service in every case.
    synchronized (this) {
      for (Enumeration e = ((HashMap)sessions.clone()).elements(); e.hasMoreElements();) {
        Session s = (Session)e.nextElement();
        s.cascadeCommunicationFailedDeath();
      }
      if (!isEmpty()) {
        if (Debug.on) Debug.printStack();
        if (Debug.on) Debug.println("@@@@@ PEER DEATH ERROR: please report.");
        if (Debug.on) Debug.println("      "+sessions.size()+"sessions left");
      }
    }
    service.removePeer(this); //and we are gone.
  }


  /* ******************************************
   * over-ridden message-handling
   ********************************************/
  
  /*
   * Each handler forwards the message to the matching session, or
   * replies "not found" if there is none.
   */

  public void unsubscribeMessage(UnsubscribeMessage message) {
    Session session = sessionForMessage(message);
    if (session!=null) {
      session.unsubscribeMessage(message);
    } else {
      ReplyMessage msg = ReplyMessage.notFoundFor(message);
      message.service.sendSimple(msg);
    }
  }
  
  public void pingMessage(PingMessage message) {
    Session session = sessionForMessage(message);
    if (session!=null) {
      session.pingMessage(message);
    } else {
      ReplyMessage msg = ReplyMessage.notFoundFor(message);
      message.service.sendSimple(msg);
    }
  }
  
  public void updateMessage(UpdateMessage message) {
    Session session = sessionForMessage(message);
    if (session!=null) {
      session.updateMessage(message);
    } else {
      ReplyMessage msg = ReplyMessage.notFoundFor(message);
      message.service.sendSimple(msg);
    }
  }
  
  public void desubscribeMessage(DesubscribeMessage message) {
    Session session = sessionForMessage(message);
    if (session!=null) {
      session.desubscribeMessage(message);
    } else {
      ReplyMessage msg = ReplyMessage.notFoundFor(message);
      message.service.sendSimple(msg);
    }
  }
  
  public void resumeMessage(ResumeMessage message) {
    Session session = sessionForMessage(message);
    if (session!=null) {
      session.resumeMessage(message);
    } else {
      ReplyMessage msg = ReplyMessage.notFoundFor(message);
      message.service.sendSimple(msg);
    }
  }
  
  public void depublishMessage(DepublishMessage message) {
    Session session = sessionForMessage(message);
    if (session!=null) {
      session.depublishMessage(message);
    } else {
      ReplyMessage msg = ReplyMessage.notFoundFor(message);
      message.service.sendSimple(msg);
    }
  }
  
}
