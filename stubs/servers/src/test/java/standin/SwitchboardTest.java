package standin;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import welrovik.ding.client.PeerVizCard;
import welrovik.ding.peercp.PeerCPClientConnection;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.security.Cipher;

import java.net.InetAddress;
import java.net.URL;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

public class SwitchboardTest {

  static Switchboard sb;
  static String base;

  @BeforeClass
  public static void start() throws Exception {
    int port = DingScopeTest.freePort();
    sb = new Switchboard(port, "127.0.0.1");
    sb.addAccount("/alice", "alice-pw", "Alice Example", "");
    sb.addAccount("/bob", "bob-pw", "Bob Sample", "");
    sb.addAccount("/carol", "carol-pw", "Carol Tester", "");
    base = "whodp://127.0.0.1:" + port;
  }

  static WhoDPService client() throws Exception {
    WhoDPService service =
        new WhoDPService(DingScopeTest.freePort(), InetAddress.getByName("127.0.0.1"), null);
    service.startup();
    return service;
  }

  static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean()
        && System.currentTimeMillis() < end; )
      Thread.sleep(50);
  }

  /** What Main.tryAssumption does, from a client of its own. */
  static HostedVizCard login(String path, String password) throws Exception {
    HostedVizCard card = new HostedVizCard();
    card.accessPolicy = sb;
    card.setWhodpURL(new URL(base + path));
    card.assumeHostingThrough(client(), Cipher.md5Hex(password), true);
    waitFor(() -> card.status() != HostedVizCard.ASSUMING);
    return card;
  }

  @Test
  public void anAccountIsAssumedWithItsPasswordAndRefusedWithAnother() throws Exception {
    HostedVizCard alice = login("/alice", "alice-pw");
    assertSame(HostedVizCard.ASSUMED, alice.status());
    assertEquals("Alice Example", alice.getLocalName());   // the user's own card shows the account's name
    HostedVizCard refused = login("/alice", "bob-pw");
    assertSame(HostedVizCard.UNABLE_TO_ASSUME, refused.status());
    assertEquals(401, refused.errorCode());
  }

  @Test
  public void aSubscriberIsRedirectedToTheClientAndSeesItOnline() throws Exception {
    HostedVizCard bob = login("/bob", "bob-pw");
    assertSame(HostedVizCard.ASSUMED, bob.status());

    PeerVizCard watched = PeerVizCard.cardFor(base + "/bob");
    watched.beginSubscriptionThrough(client());
    waitFor(() -> watched.isOnline());
    assertTrue(watched.isSubscribed());
    assertTrue(watched.isOnline());
    assertEquals(1, bob.allSubscriberIdentities().size());
  }

  @Test
  public void aPasswordChangedOverPeerCPLetsTheNewOneInAndKeepsTheOldOneOut() throws Exception {
    HostedVizCard carol = new HostedVizCard();
    carol.setWhodpURL(new URL(base + "/carol"));
    PeerVizCard switchboard = PeerVizCard.cardFor(base + "/");
    switchboard.beginSubscriptionThrough(client());
    waitFor(() -> switchboard.stringFor("pcp") != null);

    // the request ChangePasswordDialog makes
    String oldCipher = Cipher.md5Hex("carol-pw");
    String mime = "cipher=" + Cipher.getVersion() + "&old=" + oldCipher
        + "&new=" + Cipher.encrypt(Cipher.md5Hex("new-pw"), oldCipher);
    Hashtable header = new Hashtable();
    header.put("CONTENT_TYPE", "application/x-www-form-urlencoded");
    header.put("User-uri", "carol");
    PeerCPClientConnection connection = new PeerCPClientConnection(switchboard, carol, "passwd");
    PeerCPResponse response = connection.makeStartRequest(header, mime);
    connection.shutdown();
    assertEquals(200, response.getCode());
    assertEquals("Your password has been changed.", response.getMessage());

    assertEquals(401, login("/carol", "carol-pw").errorCode());
    assertSame(HostedVizCard.ASSUMED, login("/carol", "new-pw").status());
  }
}
