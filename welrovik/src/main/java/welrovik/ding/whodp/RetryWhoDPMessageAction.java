package welrovik.ding.whodp;

import welrovik.ding.util.QueuedAction;
import welrovik.ding.whodp.messages.WhoDPMessage;

/**
 * Retransmission timer of a confirmed message; the message keeps it as its retrier so that a
 * reply can cancel it.
 */
public class RetryWhoDPMessageAction extends QueuedAction {

  MessageManager manager;
  WhoDPMessage message;

  public RetryWhoDPMessageAction(MessageManager manager, WhoDPMessage message) {
    this.manager = manager;
    this.message = message;
    message.retrier = this;
  }

  public void doIt() {
    manager.retry(message.getConfirmationNumber());
  }

}
