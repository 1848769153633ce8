package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.WhoDPMessageHandler;

/**
 * DEP: the host tells a former assumer that another login took its identity over. The host's
 * session has ended already, so neither the reply nor its absence changes anything.
 */
public class DepublishMessage extends InSessionMessage {

  public String methodTag() {
    return "DEP";
  }

  public void dispatchTo(WhoDPMessageHandler handler) {
    handler.depublishMessage(this);
  }

  public void replyMessage(ReplyMessage reply) {
    if (session != null) session.popMessage(this);
  }

  public void sendFailed() {}

}
