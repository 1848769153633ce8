/*
 * Queued action that calls revisit() on one peer when it runs.
 */
package welrovik.ding.whodp;

import welrovik.ding.util.QueuedAction;

public class RevisitPeerAction extends QueuedAction {

  WhoDPPeer peer;

  public RevisitPeerAction(WhoDPPeer peer) {
    this.peer = peer;
  }

  public void doIt() {
    peer.revisit();
  }

}
