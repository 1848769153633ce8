package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.WhoDPMessageHandler;

/**
 * VFY: a sessionless question "do you host the entity at this path?", answered 200 or 404.
 */
public class VerifyMessage extends SessionInitiatingMessage {

  public String methodTag() {
    return "VFY";
  }

  public void dispatchTo(WhoDPMessageHandler handler) {
    handler.verifyMessage(this);
  }

}
