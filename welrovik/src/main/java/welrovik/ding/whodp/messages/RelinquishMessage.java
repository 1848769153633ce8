package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.WhoDPMessageHandler;
import welrovik.ding.whodp.sessions.AssumptionSession;

/**
 * REL: a client asks the host of its identity to relinquish it (log in). AU carries the
 * authorization (the password digest), RP whether to take the identity over from another address.
 */
public class RelinquishMessage extends SessionInitiatingMessage {

  public String methodTag() {
    return "REL";
  }

  public void dispatchTo(WhoDPMessageHandler handler) {
    handler.relinquishMessage(this);
  }

  public String getAuthorization() {
    return (String)getOtherField("AU");
  }

  public void setAuthorization(String authorization) {
    if (authorization == null) clearOtherField("AU");
    else setOtherField("AU", authorization);
  }

  public boolean getRepossess() {
    return Boolean.TRUE.equals(getOtherField("RP"));
  }

  public void setRepossess(boolean repossess) {
    setOtherField("RP", Boolean.valueOf(repossess));
  }

  public void replyMessage(ReplyMessage reply) {
    if (session == null) return;
    session.popMessage(this);
    if (reply.replyCode == 200) ((AssumptionSession)session).assumptionConfirmed(reply);
    else session.peerError(reply);
  }

}
