/*
 * UNS message. Its reply, whatever the code, and its final send failure both end the subscribing
 * session through unsubscribeSent.
 */
package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.WhoDPMessageHandler;
import welrovik.ding.whodp.sessions.SubscribingSession;

/**
 * UNS: the subscriber ends its subscription. Answered or not, the subscribing session ends.
 */
public class UnsubscribeMessage extends InSessionMessage {

  public String methodTag() {
    return "UNS";
  }

  public void dispatchTo(WhoDPMessageHandler handler) {
    handler.unsubscribeMessage(this);
  }

  public void replyMessage(ReplyMessage reply) {
    if (session == null) return;
    session.popMessage(this);
    ((SubscribingSession)session).unsubscribeSent();
  }

  /**
   * Unlike the base sendFailed, this ends the session normally rather than through communication
   * death.
   */
  public void sendFailed() {
    if (session != null) ((SubscribingSession)session).unsubscribeSent();
  }

}
