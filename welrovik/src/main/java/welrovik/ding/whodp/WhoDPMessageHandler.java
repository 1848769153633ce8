/*
 * Double-dispatch target: a message's dispatchTo calls the one method for its own type
 * (DepublishMessage calls depublishMessage), so a handler receives typed messages without
 * instanceof checks. EntityManager acts on SUB, REL and VER and leaves the rest empty.
 */
package welrovik.ding.whodp;

import welrovik.ding.whodp.messages.DepublishMessage;
import welrovik.ding.whodp.messages.DesubscribeMessage;
import welrovik.ding.whodp.messages.PingMessage;
import welrovik.ding.whodp.messages.RelinquishMessage;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.ResumeMessage;
import welrovik.ding.whodp.messages.SubscribeMessage;
import welrovik.ding.whodp.messages.UnsubscribeMessage;
import welrovik.ding.whodp.messages.UpdateMessage;
import welrovik.ding.whodp.messages.VerifyMessage;

/**
 * Target of WhoDPMessage.dispatchTo(): one method per message type.
 */
public interface WhoDPMessageHandler {

  public void subscribeMessage(SubscribeMessage message);
  public void unsubscribeMessage(UnsubscribeMessage message);
  public void updateMessage(UpdateMessage message);
  public void desubscribeMessage(DesubscribeMessage message);
  public void relinquishMessage(RelinquishMessage message);
  public void resumeMessage(ResumeMessage message);
  public void depublishMessage(DepublishMessage message);
  public void pingMessage(PingMessage message);
  public void verifyMessage(VerifyMessage message);
  /**
   * VizCard leaves this empty, since replies are handled by the messages they answer.
   */
  public void replyMessage(ReplyMessage message);

}
