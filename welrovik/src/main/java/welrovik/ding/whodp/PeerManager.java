/*
 * Keeps one WhoDPPeer per peer address and routes peer-directed messages to it. addSession creates
 * the peer the first time a session for its address appears, and removeSession hands removal to
 * that peer. notePeerMessage updates a known peer's activity time from each message and, when the
 * message carries a newer generation, first makes the peer end all its current sessions. The
 * update, desubscribe, unsubscribe, resume, depublish and ping handlers look up the peer and
 * answer not found when none exists; reply, subscribe, relinquish and verify need nothing here.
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

public class PeerManager implements WhoDPMessageHandler {
  
  WhoDPService service;
  HashMap peers; //index by address
  
  public PeerManager (WhoDPService service) {
    this.service = service;
    peers = new HashMap();
  }
  
  /*
   * Peer-level administrivia
   */
  
  public synchronized void removePeer(WhoDPPeer peer) {
    WhoDPPeer pc = peerForAddress(peer.peerAddress);
    if (pc == null ) return; //  XXX: when is this happening?
    // Only the exact stored instance is removed, so a stale peer object for the same address
    // cannot evict the one now registered.
    if (pc == peer) {
      peers.remove(peer.peerAddress);
    } else {
      if (Debug.on) Debug.printStack();
      if (Debug.on) Debug.debugln("PeerManager.removePeer() error: please report.");
    }
  }
  
  /*
   * Session-level administrivia
   */
  
  public synchronized void addSession(Session session) {
    WhoDPPeer peer = peerForAddress(session.peerAddress);
    if (peer==null) {
      peer = new WhoDPPeer(service);
      peer.peerAddress = session.peerAddress;
      // The new peer takes the session's client generation, which notePeerMessage later compares
      // with incoming messages.
      peer.whodpGeneration = session.clientGeneration();
      peers.put(peer.peerAddress, peer);
      peer.noteActivity();
      //XXX: also start worry about peer's inactivity-disconnect.
    }
    peer.addSession(session);
  }
  
  // session managers (mostly peers) also need a remove method
  
  public synchronized void removeSession(Session session) {
    WhoDPPeer peer = peerForAddress(session.peerAddress);
    if (peer==null) return; //was never created.  XXX: has this been happening?
    peer.removeSession(session);
  }
    
  /*
   * Query tools for peer and session managers
   */
  
  public WhoDPPeer peerForAddress(WhoDPPeerAddress addr) {
    return (WhoDPPeer)peers.get(addr);
  }
  
  public long lastPeerActivity(WhoDPPeerAddress addr) {
    WhoDPPeer peer = (WhoDPPeer)peers.get(addr);
    // 0 stands for no recorded activity when the address has no peer.
    if (peer==null) return 0;
    return peer.lastActivityTime;
  }
  
  /*
   * Actual message-handling tools
   */

  public void notePeerMessage(WhoDPMessage message) {
    WhoDPPeer peer = peerForAddress(message.peerAddress);
    if (peer!=null) {
      // A newer generation means a fresh run of the peer; flipToNewGeneration ends every existing
      // session before the message's activity time is recorded.
      if (peer.whodpGeneration < message.getWhodpGeneration()) 
        peer.flipToNewGeneration(message);
      peer.noteActivity(message);
    }
  }
  
  public WhoDPPeer getTargetFor(WhoDPMessage message) {
    WhoDPPeer peer = peerForAddress(message.peerAddress);
    if (peer==null) {
      // Unknown address: the sender gets a not-found reply built from the message, and null tells
      // the caller to stop.
      ReplyMessage reply = ReplyMessage.notFoundFor(message);
      message.service.sendSimple(reply);
      return null;
    } else {
      return peer;
    }
  }
  
  public void updateMessage(UpdateMessage message) {
    WhoDPPeer target = getTargetFor(message);
    if (target == null) return;
    target.updateMessage(message);
  }
  
  public void desubscribeMessage(DesubscribeMessage message) {
    WhoDPPeer target = getTargetFor(message);
    if (target == null) return;
    target.desubscribeMessage(message);
  }
  
  public void unsubscribeMessage(UnsubscribeMessage message) {
    WhoDPPeer target = getTargetFor(message);
    if (target == null) return;
    target.unsubscribeMessage(message);
  }
  
  public void resumeMessage(ResumeMessage message) {
    WhoDPPeer target = getTargetFor(message);
    if (target == null) return;
    target.resumeMessage(message);
  }
    
  public void depublishMessage(DepublishMessage message) {
    WhoDPPeer target = getTargetFor(message);
    if (target == null) return;
    target.depublishMessage(message);
  }
  
  public void pingMessage(PingMessage message) {
    WhoDPPeer target = getTargetFor(message);
    if (target == null) return;
    target.pingMessage(message);
  }
    
  public void replyMessage(ReplyMessage message) {
    /* nothing to do directly to peer or session manager on replies. */
  }
  
  public void subscribeMessage(SubscribeMessage message) {
    /* nothing to do directly */
  }
  
  public void relinquishMessage(RelinquishMessage message) {
    /* nothing to do directly */
  }
  
  public void verifyMessage(VerifyMessage message) {
    /* nothing to do directly */
  }
  
  
}
