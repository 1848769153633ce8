// Stand-in for the server program around the client's own WhoDP and PeerCP engines:
// the DingletHarness a PeerCPServer needs, holding the server's own card (or none).
package standin;

import welrovik.ding.client.Dinglet;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.whodp.entities.HostedVizCard;

import java.net.URL;

public class ServerHarness implements DingletHarness {

  private HostedVizCard card;

  public ServerHarness(HostedVizCard card) {
    this.card = card;
  }

  public HostedVizCard hostedVizCard() {
    return card;
  }

  public PeerVizCard cardForURL(URL url) {
    return PeerVizCard.cardFor(url);
  }

  public PeerVizCard findPeer(URL people) {
    return PeerVizCard.cardFor(people);
  }

  public void addPending(Dinglet d) {}

  public void handledDinglet(Dinglet d) {}

  public void acceptFile(String fileID) {}

  public void alertError(String message) {
    System.err.println(message);
  }

  public void alertNotify(String message) {
    System.out.println(message);
  }
}
