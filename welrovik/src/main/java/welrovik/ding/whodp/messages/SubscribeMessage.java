package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.WhoDPMessageHandler;
import welrovik.ding.whodp.sessions.SubscribingSession;

/**
 * SUB: a subscriber asks a publisher for an entity's presence; starts a session.
 */
public class SubscribeMessage extends SessionInitiatingMessage {

  public String methodTag() {
    return "SUB";
  }

  public void dispatchTo(WhoDPMessageHandler handler) {
    handler.subscribeMessage(this);
  }

  public void replyMessage(ReplyMessage reply) {
    if (session == null) return;
    session.popMessage(this);
    if (reply.replyCode == 200) ((SubscribingSession)session).subscriptionConfirmed(reply);
    else session.peerError(reply);
  }

}
