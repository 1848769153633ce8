package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.WhoDPMessageHandler;

/**
 * DSB: the publisher ends a subscription; WC, if present, tells the subscriber where to go
 * instead. Answered or not, the publishing session ends.
 */
public class DesubscribeMessage extends InSessionMessage {

  public String methodTag() {
    return "DSB";
  }

  public void dispatchTo(WhoDPMessageHandler handler) {
    handler.desubscribeMessage(this);
  }

  public void replyMessage(ReplyMessage reply) {
    if (session == null) return;
    session.endNormally();
    session.popMessage(this);
  }

  public void sendFailed() {
    if (session != null) session.endNormally();
  }

}
