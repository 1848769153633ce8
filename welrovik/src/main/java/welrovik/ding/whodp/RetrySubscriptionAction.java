/*
 * Queued action that, when run, asks a PeerVizCard to reconsider a subscription retry that was put
 * off.
 */
package welrovik.ding.whodp;

import welrovik.ding.client.PeerVizCard;
import welrovik.ding.util.QueuedAction;
import welrovik.ding.whodp.entities.Subscribable;
import welrovik.util.Debug;

public class RetrySubscriptionAction extends QueuedAction {

  public PeerVizCard pvc;
  
  public RetrySubscriptionAction(Subscribable sub) {
    // The cast fails unless the Subscribable is a PeerVizCard.
    pvc = (PeerVizCard)sub;
  }
  
  public void doIt() {
    if (Debug.on) Debug.debugln("Retrying subscription!");
    pvc.considerDeferredSubscriptionRetry();
  }
  
}
