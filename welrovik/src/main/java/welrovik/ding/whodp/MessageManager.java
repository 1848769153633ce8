/*
 * Tracks outgoing messages until they are answered, resending them on a schedule, and matches
 * incoming replies to them by confirmation number. send numbers and registers a message, then
 * trySend either resends it and queues a RetryWhoDPMessageAction, or drops it and reports failure
 * once it wants no more retries; retry resends a message that is still registered.
 * immediateProcessing records the newest message timestamp, which panic compares against, and
 * stops retries when a reply arrives. Replies are also kept in a size-bounded cache keyed by the
 * message they answer, so tryReplyCache can answer a repeated request.
 */
package welrovik.ding.whodp;

import welrovik.ding.util.QueuedAction;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.util.Debug;

import com.objectspace.jgl.HashMap;

import java.util.Random;

public class MessageManager implements ToMessageMessageHandler {
  
  WhoDPService service;
  int nextMessageConfirmationNumber;
  HashMap messages;

  public static final int DEFAULT_PANIC_LAG = 8000; //XXX: consider this vs. timeout.
  private int panicLag = DEFAULT_PANIC_LAG;

  private int panicCount;
  /**
   * @return returns the panic count since last invocation.
   */
  public int panicCount() {
    int count = panicCount;
    panicCount = 0;
    return count;
  }

  
  public MessageManager(WhoDPService service) {
    this.service = service;
    messages = new HashMap();
    // The starting number is a multiple of 10000 made non-negative; e.g. nextInt -123456789 gives
    // -12345 after integer division, -123450000 after multiplying, then 123450000.
    nextMessageConfirmationNumber = new Random().nextInt()/10000*10000;
    if (nextMessageConfirmationNumber < 0) nextMessageConfirmationNumber = -nextMessageConfirmationNumber;
  }
  
  public synchronized void send(WhoDPMessage message) {
    message.setConfirmationNumber(nextMessageConfirmationNumber);
    nextMessageConfirmationNumber++;
    // Registering before the first send means a reply that comes back at once can already be
    // matched.
    awaitReplyFor(message);
    trySend(message);
  }
  
  public synchronized void retry(Integer confirmation) {
    WhoDPMessage message = (WhoDPMessage)messages.get(confirmation);
    // A null lookup means the message was already answered or abandoned, so there is nothing to
    // resend.
    if (message==null) return;
    trySend(message);
  }
  
  private void trySend(WhoDPMessage message) {
    if (!message.wantsAnotherRetry()) {
      stopAwaitingReplyFor(message);
      message.sendFailed();
      return;
    }
    service.resendSimple(message);
    message.postResend();
    queueRetryFor(message);
  }
  
  private void awaitReplyFor(WhoDPMessage message) {
    messages.add(message.getConfirmationNumber(), message);
  }
  
  private void stopAwaitingReplyFor(WhoDPMessage message) {
    message.retrier.cancel();
    messages.remove(message.getConfirmationNumber());
  }
  
  private void queueRetryFor(WhoDPMessage message) {
    service.scheduleAction(retryActionFor(message), retryTimeFor(message));
  }
  
  private QueuedAction retryActionFor(WhoDPMessage message) {
    return new RetryWhoDPMessageAction(this, message);
  }
  
  private long retryTimeFor(WhoDPMessage message) {
    return System.currentTimeMillis() + message.nextRetryInterval();
  }
  
  public void replyMessage(ReplyMessage message) {
    message.originalMessage.replyMessage(message);
  }
  
  /**
   * @return true if the message has been completely handled.  false
   * if it's still to be given some processing here in the message
   * manager.
   */
  public synchronized boolean immediateProcessing(WhoDPMessage message) {
    latestMessageTime = message.getTimestamp();
    if (message instanceof ReplyMessage) {
      ReplyMessage reply = (ReplyMessage)message;
      Integer key = reply.getTargetMessageNumber();
      WhoDPMessage orig = (WhoDPMessage)messages.get(key);
      if (orig==null) return true; //handled: nothing to reply to.
      reply.originalMessage = orig;
      stopAwaitingReplyFor(orig);
      return false;
    } else {
      return false;
    }
  }
  
// the reply caching stuff here relies on hash equality behaving sensibly,
// which it currently does, though we're open to easier storage of reply
// info and such.

  public synchronized boolean tryReplyCache(WhoDPMessage message) {
    ReplyMessage cachedReply = (ReplyMessage)cachedReplies.get(message);
    if (cachedReply != null) {
      service.resendSimple(cachedReply);
      return true;
    }
    return false;
  }
  
  
  private long latestMessageTime;
  public boolean panic(WhoDPMessage message) {
    if (message instanceof ReplyMessage) return false;
    // Example: a latest timestamp of 20000 and a message timestamp of 11000 give a lag of 9000,
    // above the default 8000, so the message counts as a panic.
    if (latestMessageTime - message.getTimestamp() > panicLag) {
      panicCount++;
      return true;
    }
    return false;
  }

  
  private int replyCacheMaxSize = DEFAULT_MAX_REPLY_CACHE_SIZE;
  private static final int DEFAULT_MAX_REPLY_CACHE_SIZE = 100;
  private ReplyMessage oldestReply;
  private ReplyMessage newestReply;
  private HashMap cachedReplies = new HashMap();
  
  public void setReplyCacheMaxSize(int maxSize) { 
    replyCacheMaxSize = maxSize;
  }
  
  
  public void cacheReply(ReplyMessage followupMessage) {
    WhoDPMessage dup = (WhoDPMessage)
      cachedReplies.add(followupMessage.originalMessage, followupMessage);
    // A non-null result from add means a reply is already cached for that original message; the
    // chain is left as it is and the new reply is not linked in.
    if (dup!=null) {
      if (Debug.on) Debug.println("DUP add: "+followupMessage.displayString());
      if (Debug.on) Debug.println("   orig: "+dup.displayString());
      if (Debug.on) Debug.printStack();
      return; //  XXX: why duplicate in the first place?
    }

    // Eviction walks the followupMessage chain from the oldest reply; e.g. with a max of 100, the
    // 101st reply raises the size to 101 and the oldest entry is removed.
    while (cachedReplies.size() > replyCacheMaxSize && oldestReply != null) {
      cachedReplies.remove(oldestReply.originalMessage);
      oldestReply = (ReplyMessage)oldestReply.followupMessage;
    }

    if (newestReply != null) {
      newestReply.followupMessage = followupMessage;
    }    
    newestReply = followupMessage;
    if (oldestReply == null) {
      oldestReply = followupMessage;
    }
  }



}
