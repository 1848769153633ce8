/*
 * Starts WhoDP services on free loopback ports and drives them as clients and switchboards would.
 * Each test gets its services from service(), which records them so that stop() shuts them all
 * down afterwards. Work on cards is pushed onto a service's own queue through onLoop, and waitFor
 * then polls from the test thread until the exchange settles. The cases cover hosting and
 * subscribing, logging in to an account with a right, wrong or unknown password, raw malformed
 * datagrams, and keeping a login alive.
 */
package welrovik.ding.whodp;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import welrovik.ding.client.PeerVizCard;
import welrovik.ding.util.QueuedAction;
import welrovik.ding.whodp.entities.GuestedVizCard;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.security.Cipher;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Services on loopback ports exchanging presence, as two clients and a switchboard do. */
public class WhoDPServiceTest {

  /**
   * Grants every requester every field, so access rules never hide a card's values in these tests.
   */
  static final WhoDPAccessPolicy ANYONE = (who, fields) -> true;

  List<WhoDPService> services = new ArrayList<WhoDPService>();

  WhoDPService service() throws Exception {
    // Binding to port 0 lets the system pick a free port. The socket is closed again so that the
    // service can bind that same port.
    DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    int port = probe.getLocalPort();
    probe.close();
    WhoDPService s = new WhoDPService(port, InetAddress.getByName("127.0.0.1"), null);
    s.startup();
    services.add(s);
    return s;
  }

  @After
  public void stop() {
    // Runs after each test, so that no service's port or threads carry over into the next one.
    for (WhoDPService s : services) s.shutdown();
  }

  /** Protocol work runs on the service's own loop, as it does on the client's UI thread. */
  static void onLoop(WhoDPService s, Runnable r) {
    // Cards are changed on the service's queue rather than on the test thread.
    s.doQ.push(new QueuedAction() { public void doIt() { r.run(); } });
  }

  /**
   * Polls every 20 ms for up to 10 seconds and returns quietly on timeout. That is why each call
   * is followed by an assertion on the same condition.
   */
  static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10000;
         !done.getAsBoolean() && System.currentTimeMillis() < end; )
      Thread.sleep(20);
  }

  /** A client's own card (published at "/" of its service) under the given identity URL. */
  static HostedVizCard card(String url) throws Exception {
    HostedVizCard card = new HostedVizCard();
    card.accessPolicy = ANYONE;
    card.setWhodpURL(new URL(url));
    return card;
  }

  /** A switchboard account. */
  static GuestedVizCard account(WhoDPService switchboard, String path, String password) {
    GuestedVizCard guest = new GuestedVizCard();
    guest.setLocalURI(path);
    guest.setupForService(switchboard);
    guest.setPassword(password);
    guest.accessPolicy = ANYONE;
    guest.setStringFor("cn", "Pat Example");
    switchboard.addPublishable(guest);
    return guest;
  }

  /** What Main.tryAssumption does. */
  static void login(WhoDPService client, HostedVizCard card, String password)
      throws InterruptedException {
    AtomicBoolean begun = new AtomicBoolean();
    onLoop(client, () -> {
      card.clearErrors();
      // The card is given the MD5 hex digest of the password, not the password itself.
      card.assumeHostingThrough(client, Cipher.md5Hex(password), true);
      begun.set(true);
    });
    // begun guards against reading the status before the queued action has run, because the card
    // is not yet ASSUMING then and the wait would end too early.
    waitFor(() -> begun.get() && card.status() != HostedVizCard.ASSUMING);
  }

  @Test
  public void aSubscriberSeesTheHostedCardAndItsChanges() throws Exception {
    WhoDPService a = service(), b = service();
    HostedVizCard mine = card(a.serviceBase + "/");
    mine.setStringFor("cn", "Pat Example");
    mine.makeAvailableForPublishingThrough(a);

    PeerVizCard peer = PeerVizCard.cardFor(a.serviceBase + "/");
    onLoop(b, () -> peer.beginSubscriptionThrough(b));
    waitFor(() -> peer.isSubscribed());
    assertTrue(peer.isSubscribed());
    assertEquals("Pat Example", peer.stringFor("cn"));

    onLoop(a, () -> mine.setStringFor("doing", "at lunch"));
    waitFor(() -> "at lunch".equals(peer.stringFor("doing")));
    assertEquals("at lunch", peer.stringFor("doing"));
    // The one subscriber is the peer card that b opened.
    assertEquals(1, mine.allSubscriberIdentities().size());
  }

  @Test
  public void anAccountIsAssumedWithItsPasswordOnlyAndRedirectsItsSubscribers() throws Exception {
    WhoDPService switchboard = service(), client = service(), watcher = service();
    String account = switchboard.serviceBase + "/pat";
    GuestedVizCard guest = account(switchboard, "/pat", "secret");
    HostedVizCard mine = card(account);

    login(client, mine, "wrong");
    assertSame(HostedVizCard.UNABLE_TO_ASSUME, mine.status());
    // A wrong password gives 401, and the account stays with the switchboard.
    assertEquals(401, mine.errorCode());
    assertFalse(guest.isRelinquished());

    login(client, mine, "secret");
    assertSame(HostedVizCard.ASSUMED, mine.status());
    assertTrue(guest.isRelinquished());
    // These values were never set on mine; they came from the switchboard's stored card.
    assertEquals("Pat Example", mine.stringFor("cn"));    // the stored profile came down
    assertTrue(mine.boolFor("on"));

    // A subscriber to the account is sent on (302) to the client that holds it.
    PeerVizCard peer = PeerVizCard.cardFor(account);
    onLoop(watcher, () -> peer.beginSubscriptionThrough(watcher));
    waitFor(() -> peer.isSubscribed());
    assertTrue(peer.isSubscribed());
    assertTrue(peer.isOnline());
    // After the 302 the watcher subscribes to the client itself, so the client counts it as a
    // subscriber.
    assertEquals(1, mine.allSubscriberIdentities().size());

    // A change on the client reaches the subscriber directly and the switchboard by upload.
    onLoop(client, () -> mine.setStringFor("cn", "Pat Q. Example"));
    // Both the peer and the switchboard's card have to show the new name before the test goes on.
    waitFor(() -> "Pat Q. Example".equals(peer.stringFor("cn"))
                  && "Pat Q. Example".equals(guest.stringFor("cn")));
    assertEquals("Pat Q. Example", peer.stringFor("cn"));
    assertEquals("Pat Q. Example", guest.stringFor("cn"));

    // Logging out hands the account back.
    onLoop(client, () -> mine.stopAssumingThrough(client));
    waitFor(() -> !guest.isRelinquished());
    assertFalse(guest.isRelinquished());
  }

  @Test
  public void aWatcherOfAnOfflineAccountSeesItComeOnline() throws Exception {
    WhoDPService switchboard = service(), client = service(), watcher = service();
    String account = switchboard.serviceBase + "/pat";
    account(switchboard, "/pat", "secret");
    PeerVizCard peer = PeerVizCard.cardFor(account);
    onLoop(watcher, () -> peer.beginSubscriptionThrough(watcher));
    waitFor(() -> peer.isSubscribed());
    // The switchboard answers the subscription while nobody holds the account, so the peer is
    // subscribed but offline.
    assertFalse(peer.isOnline());

    // The login sends the switchboard's subscribers on to the client that now holds the account.
    HostedVizCard mine = card(account);
    login(client, mine, "secret");
    waitFor(() -> peer.isOnline());
    assertTrue(peer.isOnline());
    assertEquals(1, mine.allSubscriberIdentities().size());
  }

  @Test
  public void anUnknownAccountAnswers404() throws Exception {
    WhoDPService switchboard = service(), client = service();
    account(switchboard, "/pat", "secret");
    HostedVizCard mine = card(switchboard.serviceBase + "/nobody");
    login(client, mine, "secret");
    assertSame(HostedVizCard.UNABLE_TO_ASSUME, mine.status());
    // 404 because no account was set up at "/nobody", only at "/pat".
    assertEquals(404, mine.errorCode());
  }

  /** The first bytes of the answer to a raw datagram. */
  static String answerTo(WhoDPService s, String start, String rest) throws Exception {
    // Builds a request line followed by a CN: header and a WG: header. Each header holds a 4-byte
    // big-endian integer written by writeInt, and rest is appended after them.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeBytes(start + "CN:");
    out.writeInt(4242);
    out.writeBytes("\nWG:");
    out.writeInt(7);
    out.writeBytes("\n" + rest);
    try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
      socket.setSoTimeout(5000);
      socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(),
                                     InetAddress.getByName("127.0.0.1"), s.getPort()));
      // Only the first 2048 bytes of the answer are read, which is enough for its status code.
      DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
      socket.receive(reply);
      // ISO-8859-1 maps each byte to one char, so the integer bytes cannot break the decoding.
      return new String(reply.getData(), 0, reply.getLength(), "ISO-8859-1");
    }
  }

  @Test
  public void badDatagramsAreAnsweredWithTheirErrorCodes() throws Exception {
    WhoDPService s = service();
    // Version 0.80 is refused with 505, text after the headers with 400, and an unknown path with
    // 404.
    assertTrue(answerTo(s, "SUB / WDP/0.80\n", "").startsWith("505 "));
    assertTrue(answerTo(s, "SUB / WDP/0.87\n", "XX").startsWith("400 "));
    assertTrue(answerTo(s, "SUB /nobody WDP/0.87\n", "").startsWith("404 "));
  }

  @Test
  public void pingsKeepAnAssumptionAliveAndItsSilenceEndsIt() throws Exception {
    WhoDPService switchboard = service(), client = service();
    ConfigurableExpPolicy policy = new ConfigurableExpPolicy(switchboard);
    // Narrows the bounds the switchboard's expiration policy uses for relinquished sessions, so
    // that the 1200 ms sleep below tests whether the client's pings keep the login alive.
    policy.relSessionMin = 100;
    policy.relSessionMax = 400;
    switchboard.expirationPolicy = policy;
    GuestedVizCard guest = account(switchboard, "/pat", "secret");
    HostedVizCard mine = card(switchboard.serviceBase + "/pat");
    login(client, mine, "secret");
    assertSame(HostedVizCard.ASSUMED, mine.status());

    Thread.sleep(1200);
    assertTrue(guest.isRelinquished());
    assertSame(HostedVizCard.ASSUMED, mine.status());

    // Shutting the client down stops its pings, and the switchboard then takes the account back.
    client.shutdown();
    waitFor(() -> !guest.isRelinquished());
    assertFalse(guest.isRelinquished());
  }

}
