package welrovik.ding.whodp;

import welrovik.ding.whodp.messages.ReplyMessage;

/**
 * Handles messages addressed to a message rather than to an entity or session: replies.
 */
public interface ToMessageMessageHandler {

  public void replyMessage(ReplyMessage message);

}
