package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.WhoDPMessageHandler;
import welrovik.ding.whodp.sessions.AssumptionSession;

/**
 * RES: the assuming client hands its identity back to the host (log out). Answered or not, the
 * assumption ends.
 */
public class ResumeMessage extends InSessionMessage {

  public String methodTag() {
    return "RES";
  }

  public void dispatchTo(WhoDPMessageHandler handler) {
    handler.resumeMessage(this);
  }

  public void replyMessage(ReplyMessage reply) {
    if (session == null) return;
    session.popMessage(this);
    ((AssumptionSession)session).resumeSent();
  }

  public void sendFailed() {
    if (session != null) ((AssumptionSession)session).resumeSent();
  }

}
