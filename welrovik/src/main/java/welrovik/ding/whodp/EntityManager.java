/*
 * Keeps the published entities in a HashMapEntityCollection and answers session-starting messages.
 * SUB and REL are passed to the entity at the message's target path, and VER is answered here,
 * without the entity. When no suitable entity exists, a not-found reply goes back through the
 * service's sendSimple. Entities must come in through add, so that each one is given this manager.
 */
package welrovik.ding.whodp;

import welrovik.ding.whodp.entities.GuestPublishable;
import welrovik.ding.whodp.entities.Publishable;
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

/**
 * The entities a service publishes, and the router of session-initiating messages to them.
 * In-session traffic goes through the PeerManager instead.
 */
public class EntityManager implements WhoDPMessageHandler {

  public WhoDPService service;
  public WhoDPEntityCollection entities;

  public EntityManager(WhoDPService service) {
    this.service = service;
    // The collection keeps a reference back to this manager.
    entities = new HashMapEntityCollection(this);
  }

  public void add(Publishable p) {
    entities.add(p);
    // Added to the collection first, then told which manager holds it.
    p.setEntityManager(this);
  }

  public void remove(Publishable p) {
    entities.remove(p);
  }

  /** The path of a WhoDP URL: "" is "/", and a query part is ignored. */
  public WhoDPEntity entityAtPath(String path) {
    if (path == null) return null;
    // The query is cut off before lookup: "/card?x=1" becomes "/card", and "?x=1" becomes "" and
    // then "/".
    int q = path.indexOf('?');
    if (q >= 0) path = path.substring(0, q);
    if (path.length() == 0) path = "/";
    return entities.get(path);
  }

  public void subscribeMessage(SubscribeMessage message) {
    WhoDPEntity entity = entityAtPath(message.getTargetEntityString());
    if (entity == null) {
      service.sendSimple(ReplyMessage.notFoundFor(message));
      return;
    }
    entity.subscribeMessage(message);
  }

  public void relinquishMessage(RelinquishMessage message) {
    WhoDPEntity entity = entityAtPath(message.getTargetEntityString());
    // REL is only accepted by guest entities; a missing entity or any other kind gets not-found,
    // and the sender's IP is logged.
    if (!(entity instanceof GuestPublishable)) {
      service.sendSimple(ReplyMessage.notFoundFor(message));
      service.whodpLog(WhoDPService.RELINQUISH_NOT_FOUND, message.getTargetEntityString(),
                       message.peerAddress.ip);
      return;
    }
    entity.relinquishMessage(message);
  }

  public void verifyMessage(VerifyMessage message) {
    // VER only asks whether the path exists; the entity is never called.
    if (entityAtPath(message.getTargetEntityString()) == null) {
      service.sendSimple(ReplyMessage.notFoundFor(message));
    } else {
      service.sendSimple(new ReplyMessage(message));
    }
  }

  /**
   * These types never start a session, so they are dropped here.
   */
  public void unsubscribeMessage(UnsubscribeMessage message) {}
  public void updateMessage(UpdateMessage message) {}
  public void desubscribeMessage(DesubscribeMessage message) {}
  public void resumeMessage(ResumeMessage message) {}
  public void depublishMessage(DepublishMessage message) {}
  public void pingMessage(PingMessage message) {}
  public void replyMessage(ReplyMessage message) {}

}
