package welrovik.ding.whodp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import welrovik.ding.client.Loopback;
import welrovik.ding.whodp.entities.GuestedVizCard;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Users on loopback logged in through a switchboard (accounts held by GuestedVizCards on a
 * WhoDPService of their own), as Main logs in: going offline, adding a peer by its WhoDP URL or
 * keeping a new watcher.
 */
public class SwitchboardJobsTest {
  static WhoDPService switchboard;

  @BeforeClass
  public static void startSwitchboard() throws Exception {
    DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    int port = probe.getLocalPort();
    probe.close();
    switchboard = new WhoDPService(port, InetAddress.getByName("127.0.0.1"), null);
    switchboard.startup();
  }

  @AfterClass
  public static void stopSwitchboard() {
    switchboard.shutdown();
  }

  static String look(Loopback who, String url, String key) throws Exception {
    return (String) who.call("look", url, key);
  }

  /** Disconnect hands the account back, and a watcher then sees the user offline. */
  @Test(timeout = 30000)
  public void disconnectHandsTheAccountBackAndWatchersSeeItOffline() throws Exception {
    GuestedVizCard guest = WhoDPServiceTest.account(switchboard, "/ann", "ann-pw");
    String ann = switchboard.serviceBase + "/ann";
    Loopback user = Loopback.start("ann"), watcher = Loopback.start("ben");
    assertEquals("ASSUMED", user.call("login", ann, "ann-pw", 10000L));
    assertTrue(guest.isRelinquished());
    assertEquals("subscribed", watcher.call("subscribeTo", ann, 10000L));
    assertEquals("true", look(watcher, ann, "on"));

    user.call("userDisconnect");
    WhoDPServiceTest.waitFor(() -> !guest.isRelinquished());
    assertFalse(guest.isRelinquished());
    WhoDPServiceTest.waitFor(() -> { try { return !"true".equals(look(watcher, ann, "on")); } catch (Exception e) { return false; } });
    assertFalse("true".equals(look(watcher, ann, "on")));
  }

  /** A peer added in the Add Peer dialog is watched at once, through the switchboard. */
  @Test(timeout = 30000)
  public void addedPeerIsWatchedAtOnce() throws Exception {
    WhoDPServiceTest.account(switchboard, "/cal", "cal-pw");
    WhoDPServiceTest.account(switchboard, "/dan", "dan-pw");
    String cal = switchboard.serviceBase + "/cal", dan = switchboard.serviceBase + "/dan";
    Loopback calUser = Loopback.start("cal"), danUser = Loopback.start("dan");
    assertEquals("ASSUMED", calUser.call("login", cal, "cal-pw", 10000L));
    assertEquals("ASSUMED", danUser.call("login", dan, "dan-pw", 10000L));

    calUser.call("addPeer", dan);
    assertTrue((Boolean) calUser.call("listsPeer", dan));
    WhoDPServiceTest.waitFor(() -> { try { return "true".equals(look(calUser, dan, "on")); } catch (Exception e) { return false; } });
    // and stays so: no stray end of an earlier subscription clears what it shows
    for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50))
      assertEquals("true", look(calUser, dan, "on"));
  }

  /** A new watcher kept on the peer list from its notice is watched at once. */
  @Test(timeout = 30000)
  public void newWatcherKeptFromItsNoticeIsWatched() throws Exception {
    WhoDPServiceTest.account(switchboard, "/fay", "fay-pw");
    WhoDPServiceTest.account(switchboard, "/gus", "gus-pw");
    String fay = switchboard.serviceBase + "/fay", gus = switchboard.serviceBase + "/gus";
    Loopback fayUser = Loopback.start("fay"), gusUser = Loopback.start("gus");
    assertEquals("ASSUMED", fayUser.call("login", fay, "fay-pw", 10000L));
    assertEquals("ASSUMED", gusUser.call("login", gus, "gus-pw", 10000L));
    assertEquals("subscribed", gusUser.call("subscribeTo", fay, 10000L));
    assertEquals("NewPeer", fayUser.call("press", 10000L, "OK"));   // "Keep on permanent peer list" ticked
    gusUser.call("userBeBusy");
    WhoDPServiceTest.waitFor(() -> { try { return look(fayUser, gus, "asince") != null; } catch (Exception e) { return false; } });
    assertNotNull(look(fayUser, gus, "asince"));
  }

  /** The group lists the switchboard names in my card are fetched and their peers added. */
  @Test(timeout = 30000)
  public void groupListsFromTheSwitchboardAddTheirPeers() throws Exception {
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    String member = "whodp://127.0.0.1:1/member";
    byte[] body = ("<DING WHODP=\"" + member + "\">").getBytes();
    http.createContext("/group", exchange -> {
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    http.start();
    try {
      GuestedVizCard guest = WhoDPServiceTest.account(switchboard, "/eve", "eve-pw");
      guest.setStringFor("groupURLs", "http://127.0.0.1:" + http.getAddress().getPort() + "/group");
      Loopback eve = Loopback.start("eve");
      eve.call("openMainWindow");
      assertEquals("ASSUMED", eve.call("login", switchboard.serviceBase + "/eve", "eve-pw", 10000L));
      WhoDPServiceTest.waitFor(() -> { try { return (Boolean) eve.call("listsPeer", member); } catch (Exception e) { return false; } });
      assertTrue((Boolean) eve.call("listsPeer", member));
    } finally {
      http.stop(0);
    }
  }
}
