/*
 * Adds what a subscribing session needs from its local end: the URL to subscribe to, status
 * reports, and redirect or retry decisions.
 */
package welrovik.ding.whodp.entities;

import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.messages.WhoDPMessage;

import java.net.URL;

/**
 * The subscriber side of a SubscribingSession.
 */
public interface Subscribable extends WhoDPEntity {

  public URL whodpURL();
  public void noteStatus(Object status);
  public boolean redirectSubscription(WhoDPMessage message);
  public boolean retrySubscriptionThrough(WhoDPService service);

}
