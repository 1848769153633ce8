// Stand-in for the Ding Scope (firewall test) server: the client's own WhoDPService and
// PeerCPServer (runDingScope) on one port, with the scope spawners installed.
// Usage: DingScopeServer [port]   (default 2222)
package standin;

import welrovik.ding.peercp.PeerCPRegistry;
import welrovik.ding.peercp.PeerCPServer;
import welrovik.ding.scope.server.TSpawner;
import welrovik.ding.scope.server.USpawner;
import welrovik.ding.whodp.WhoDPService;

import java.io.IOException;

public class DingScopeServer {

  public static void main(String[] args) throws IOException {
    if (args == null) args = new String[0];
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 2222;
    start(port);
    System.out.println("Ding Scope server on port " + port);
  }

  public static WhoDPService start(int port) throws IOException {
    WhoDPService whodp = new WhoDPService(port);
    whodp.setScopeSpawner(new USpawner());
    whodp.startup();
    PeerCPRegistry.setScopeSpawner(new TSpawner());
    new PeerCPServer(port, new ServerHarness(null), true, whodp.getDatagramSocket()).startup();
    return whodp;
  }
}
