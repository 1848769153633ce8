/*
 * Runs presence between users started with Loopback.start and driven through call by operation
 * name. Effects that arrive asynchronously are polled with waitFor and then asserted again, so a
 * timeout shows as a failed assertion. One test runs its own WhoDPService switchboard to host
 * accounts, one of which answers with a redirect.
 */
package welrovik.ding.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.entities.GuestedVizCard;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.SubscribeMessage;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

/**
 * Presence between users on loopback: availability reaching a watcher, a new watcher's notice,
 * a stale peer entry, and a message left with an offline peer's Secretary.
 */
public class PresenceTest {

  /**
   * Polls every 20 ms until done holds or 10 s have passed, then returns silently either way.
   */
  static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
      Thread.sleep(20);
  }

  /**
   * Wraps call's checked exception so that look can be used inside a BooleanSupplier lambda.
   */
  static String look(Loopback who, String url, String key) {
    try {
      return (String) who.call("look", url, key);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** The User node's Unavailable/Available reach a watcher. */
  @Test(timeout = 30000)
  public void availabilityReachesAWatcher() throws Exception {
    Loopback ann = Loopback.start("ann"), ben = Loopback.start("ben");
    String a = ann.url();
    assertEquals("subscribed", ben.call("subscribeTo", a, 10000L));
    // A missing asince key is how the watcher sees an available user.
    assertNull(look(ben, a, "asince"));
    // Going busy must set asince in ben's view of ann, and going available must clear it again.
    ann.call("userBeBusy");
    waitFor(() -> look(ben, a, "asince") != null);
    assertNotNull(look(ben, a, "asince"));
    ann.call("userBeAvailable");
    waitFor(() -> look(ben, a, "asince") == null);
    assertNull(look(ben, a, "asince"));
  }

  /** A new watcher is announced; Deny in its notice ends its watch and refuses it again. */
  @Test(timeout = 30000)
  public void newWatcherDeniedInItsNoticeIsShutOut() throws Exception {
    Loopback ann = Loopback.start("ann"), ben = Loopback.start("ben");
    assertEquals("subscribed", ben.call("subscribeTo", ann.url(), 10000L));
    // The subscription just made counts as ann's only watcher.
    assertEquals(1, ann.call("watcherCount"));
    // press answers the pending notice of that kind, here NewPeer, with its Deny button.
    assertEquals("NewPeer", ann.call("press", 10000L, "Deny"));
    // An exception counts as not yet done, so polling simply continues until the timeout.
    waitFor(() -> { try { return (Integer) ann.call("watcherCount") == 0; } catch (Exception e) { return false; } });
    assertEquals(0, ann.call("watcherCount"));
    // Being refused again shows that Deny also put ben on ann's denied list, beyond ending the
    // current watch.
    assertEquals("denied", ben.call("subscribeTo", ann.url(), 10000L));
  }

  /** A peer whose URL is not found gets a notice that deletes the entry. */
  @Test(timeout = 30000)
  public void unknownPeerIsNoticedAndDeleted() throws Exception {
    Loopback ann = Loopback.start("ann"), ben = Loopback.start("ben");
    ann.call("showPeerList");
    // Appending nobody to ben's URL gives an address that no account answers.
    String nobody = ben.url() + "nobody";
    ann.call("addPeer", nobody);
    assertEquals("UNABLE_TO_SUBSCRIBE", ann.call("subscribeTo", nobody, 10000L));
    // The failed subscription raises an UnavailablePeer notice, and pressing Delete removes the
    // entry from the list.
    assertEquals("UnavailablePeer", ann.call("press", 10000L, "Delete"));
    assertFalse((Boolean) ann.call("listsPeer", nobody));
  }

  /** A moved account's notice, accepted, lists the peer once at its new address, watched at once. */
  @Test(timeout = 30000)
  public void relocatedPeerIsNoticedAndReplaced() throws Exception {
    // Binding port 0 lets the system choose a free UDP port, whose number the switchboard then
    // reuses once the probe is closed.
    DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    int port = probe.getLocalPort();
    probe.close();
    WhoDPService switchboard = new WhoDPService(port, InetAddress.getByName("127.0.0.1"), null);
    switchboard.startup();
    try {
      Loopback ann = Loopback.start("ann"), ben = Loopback.start("ben");
      // /ann is the account ann logs into, and /old answers subscriptions with a 301 that names
      // ben's URL.
      for (String path : new String[] { "/ann", "/old" }) {
        GuestedVizCard account = new GuestedVizCard();
        account.setLocalURI(path);
        account.setupForService(switchboard);
        account.setPassword("pw");
        // Lets every peer see every field of the account.
        account.accessPolicy = (who, fields) -> true;
        switchboard.addPublishable(account);
        if (path.equals("/old")) {   // moved: answers 301 with ben's address
          ReplyMessage moved = new ReplyMessage(new SubscribeMessage());
          moved.replyCode = 301;
          moved.setWhodpRedirect(ben.url());
          account.setCannedReplyTemplate(moved);
        }
      }
      assertEquals("ASSUMED", ann.call("login", switchboard.serviceBase + "/ann", "pw", 10000L));
      ann.call("showPeerList");
      String old = switchboard.serviceBase + "/old";
      ann.call("addPeer", old);
      assertEquals("RelocatedPeer", ann.call("press", 10000L, "Update"));
      assertFalse((Boolean) ann.call("listsPeer", old));
      assertTrue((Boolean) ann.call("listsPeer", ben.url()));
      // call returns Object, so the list's size is read by reflection; a size of 1 shows ben is
      // listed once, not added beside a copy.
      Object list = ann.call("getMainVizodex"), peers = list.getClass().getMethod("getPeers").invoke(list);
      assertEquals(1, peers.getClass().getMethod("size").invoke(peers));
      // Accepting Update also subscribes ann to ben's new address, which shows up as ben's one
      // watcher.
      waitFor(() -> { try { return (Integer) ben.call("watcherCount") == 1; } catch (Exception e) { return false; } });
      assertEquals(1, ben.call("watcherCount"));
    } finally {
      // Shutting down in finally frees the switchboard's port even when an assertion fails.
      switchboard.shutdown();
    }
  }

  /** A message for an offline peer goes to the Secretary it names. */
  @Test(timeout = 30000)
  public void messageForAnOfflinePeerIsLeftWithItsSecretary() throws Exception {
    Loopback ann = Loopback.start("ann"), ben = Loopback.start("ben"), cal = Loopback.start("cal");
    Loopback.meet(ben, cal);
    cal.call("beOnline");
    // ben learns that ann is offline and that cal holds her messages.
    ben.call("knowOffline", ann.url(), cal.url());
    ben.call("sendIM", ann.url(), "Back at three?");
    String[] got;
    // Skips pendings of other kinds; the loop ends on an IM or on null when none arrives within 10
    // s, which the next assertion catches.
    do {
      got = (String[]) cal.call("nextPending", 10000L);
    } while (got != null && !got[0].equals("IM"));
    assertNotNull(got);
    // A pending is {kind, sender URL, text}, so index 2 holds the message.
    assertEquals("Back at three?", got[2]);
  }
}
