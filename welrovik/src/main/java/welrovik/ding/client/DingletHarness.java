/*
 * Declares the callbacks a Dinglet makes on its owning application: the local user's card, peer
 * lookup, pending and handled bookkeeping, and user alerts.
 */
package welrovik.ding.client;

import welrovik.ding.whodp.entities.HostedVizCard;

import java.net.URL;

public interface DingletHarness {

  /** Address-To command name. */
  public static final String ADDRESS_TO_COMMAND = "Address-To";

  public HostedVizCard hostedVizCard();

  /**
   * Returns an appropriate PeerVizCard for the given URL.
   */
  public PeerVizCard cardForURL(URL url);

  public void addPending(Dinglet d);

  public void handledDinglet(Dinglet d);

  public void acceptFile(String fileID);

  /**
   * Dinglet.fromPhrame passes the stored primary-peer URL here and uses the result as its primary
   * peer.
   */
  public PeerVizCard findPeer(URL people);

  public void alertError(String message);

  public void alertNotify(String message);

}
