package welrovik.ding.whodp;

import welrovik.ding.util.QueuedAction;
import welrovik.ding.whodp.messages.WhoDPMessage;

/**
 * Hands a received message from the read loop to its service's receiveMessage().
 */
public class IncomingWDPMsgAction extends QueuedAction {

  public WhoDPMessage message;

  public IncomingWDPMsgAction(WhoDPMessage message) {
    this.message = message;
  }

  public void doIt() {
    message.service.receiveMessage(message);
  }

}
