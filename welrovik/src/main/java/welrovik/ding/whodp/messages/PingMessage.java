package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.WhoDPMessageHandler;

/**
 * PNG: keep-alive from the client side of a session to the server side.
 */
public class PingMessage extends InSessionMessage {

  public String methodTag() {
    return "PNG";
  }

  public void dispatchTo(WhoDPMessageHandler handler) {
    handler.pingMessage(this);
  }

  public void replyMessage(ReplyMessage reply) {
    super.replyMessage(reply);
    if (session != null && reply.replyCode == 200) session.noteActivity();
  }

}
