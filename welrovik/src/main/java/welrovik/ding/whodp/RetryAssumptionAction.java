package welrovik.ding.whodp;

import welrovik.ding.client.Main;
import welrovik.ding.util.QueuedAction;
import welrovik.ding.whodp.entities.HostedVizCard;

/**
 * Deferred login retry after a 503 from the switchboard; skipped if the card stopped waiting.
 */
public class RetryAssumptionAction extends QueuedAction {

  HostedVizCard card;
  Main main;

  public RetryAssumptionAction(HostedVizCard card, Main main) {
    this.card = card;
    this.main = main;
  }

  public void doIt() {
    if (card.status() == HostedVizCard.ASSUMING) main.tryAssumption();
  }

}
