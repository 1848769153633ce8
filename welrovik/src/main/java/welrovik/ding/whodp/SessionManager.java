/*
 * Base for objects that hold sessions in one map under a key that subclasses derive either from a
 * session or from an incoming message; the two sessionKeyFrom methods must give equal keys for a
 * session and its messages, or sessionForMessage will not find it. addSession lets a newer session
 * replace one with the same key and ends the old one, and removeSession only removes the instance
 * actually stored. Every message handler here does nothing, leaving subclasses to override them.
 */
package welrovik.ding.whodp;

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
import welrovik.ding.whodp.sessions.Session;
import welrovik.util.Debug;

import com.objectspace.jgl.HashMap;

import java.util.Enumeration;

public abstract class SessionManager implements WhoDPMessageHandler {
  
  WhoDPService service;
  HashMap sessions;
  
  public SessionManager(WhoDPService service) {
    this.service = service;
    sessions = new HashMap();
  }
  
  public Session sessionForMessage(WhoDPMessage message) {
    return (Session)sessions.get(sessionKeyFrom(message));
  }
  
  abstract public Object sessionKeyFrom(WhoDPMessage message);
  abstract public Object sessionKeyFrom(Session session);
  
  public void addSession(Session session) {
    Session dupe = (Session)sessions.add(sessionKeyFrom(session), session);
    if (dupe != null) {
      // Removing the old entry and adding again leaves the new session stored under the key; the
      // old session is told of its obsolete death only after the replacement is in place.
      sessions.remove(sessionKeyFrom(dupe));
      sessions.add(sessionKeyFrom(session), session);
      if (Debug.on) Debug.debugln("Session superceded: "+dupe.sessionInfo());
      if (Debug.on) Debug.debugln("                by: "+session.sessionInfo());
      if (Debug.on) Debug.debugln("                in: "+this);
      dupe.communicationObsoleteDeath();
    }
  }
  
  /**
   * Removes the session only if it is the one currently stored under
   * its key.
   */
  public void removeSession(Session session) {
    Object sessionKey = sessionKeyFrom(session);
    
    if (sessionKey == null) {
      return;
    } else {
      Session same = (Session)sessions.get(sessionKey);
      // The identity check means removing a superseded session does not evict the newer session
      // that replaced it under the same key.
      if (same == session) {
        sessions.remove(sessionKeyFrom(session));
      }
    }
  }
  
  public boolean isEmpty() {
    return sessions.isEmpty();
  }

  public Enumeration begin() {
    return sessions.begin();
  }

  public Enumeration elements() {
    return sessions.elements();
  }
  
  public void updateMessage(UpdateMessage message) { 
    /* nothing to do here. */ 
  }

  public void desubscribeMessage(DesubscribeMessage message) {
    /* nothing to do here. */
  }
  
  public void unsubscribeMessage(UnsubscribeMessage message) {
    /* nothing to do here. */
  }
  
  public void resumeMessage(ResumeMessage message) {
    /* nothing to do here. */
  }
  
  public void depublishMessage(DepublishMessage message) {
    /* nothing to do here. */
  }

  public void pingMessage(PingMessage message) {
    /* nothing to do here. */
  }
  
  public void replyMessage(ReplyMessage message) {
    /* nothing to do here. */
  }
  
  public void subscribeMessage(SubscribeMessage message) {
    /* nothing to do here. */
  }
  
  public void relinquishMessage(RelinquishMessage message) {
    /* nothing to do here. */
  }
  
  public void verifyMessage(VerifyMessage message) {
    /* nothing to do here. */
  }
 
}
