/*
 * Checks that peer and access lists written to a temporary file read back the same, then that an
 * access list decides subscriptions between users on loopback. The read-back tests expect the
 * lists to hold the very card objects the test made with PeerVizCard.cardFor, in the written order
 * and with each card's properties and marks restored from the file. Each test builds its own list
 * objects, so no list state passes between tests.
 */
package welrovik.ding.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import welrovik.ding.whodp.entities.HostedVizCard;

import com.objectspace.jgl.Array;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.net.URL;

public class PeerListsTest {
  @BeforeClass
  public static void installURLHandlers() {
    welrovik.ding.whodp.Handler.install();
  }

  /**
   * Makes a unique temporary path ending in name, such as dingNNNNuser.viz, then deletes the file,
   * so write must create it afresh.
   */
  private static URL tempURL(String name) throws Exception {
    File f = File.createTempFile("ding", name);
    f.delete();
    return f.toURI().toURL();
  }

  @Test
  public void peerListReadsBackTheSame() throws Exception {
    PeerVizCard ann = PeerVizCard.cardFor("whodp://127.0.0.1:2301/");
    PeerVizCard ben = PeerVizCard.cardFor("whodp://127.0.0.1:2302/");
    // The alias is set before writing and removed after it, so the "Annie" seen at the end can
    // only have come from the file.
    ann.setStringFor("localalias", "Annie");
    Vizodex written = new Vizodex();
    written.setURL(tempURL("user.viz"));
    written.addPeer(ann);
    // addPeerTop puts ben ahead of ann, so the list read back holds ben at 0 and ann at 1.
    written.addPeerTop(ben);
    assertTrue(written.write());
    ann.removePrezKey("localalias");

    Vizodex read = new Vizodex();
    read.setURL(written.getURL());
    assertTrue(read.read());
    assertEquals(2, read.getPeers().size());
    assertSame(ben, read.getPeers().at(0));
    assertSame(ann, read.getPeers().at(1));
    assertEquals("Annie", ann.stringFor("localalias"));
    // A list that has just been read counts as unmodified.
    assertFalse(read.isModified());
  }

  @Test
  public void accessListReadsBackTheSame() throws Exception {
    PeerVizCard cat = PeerVizCard.cardFor("whodp://127.0.0.1:2303/");
    PeerVizCard dan = PeerVizCard.cardFor("whodp://127.0.0.1:2304/");
    Accessodex written = new Accessodex(null);
    written.setOwner(new HostedVizCard());
    written.setURL(tempURL("user.acc"));
    written.allow(cat);
    written.deny(dan);
    assertTrue(written.write());
    // Both marks are flipped after writing, so the allowed and denied state checked below must be
    // restored by read.
    cat.markDenied();
    dan.markAllowed();

    Accessodex read = new Accessodex(null);
    read.setURL(written.getURL());
    assertTrue(read.read());
    assertEquals(1, read.getPeers().size());
    assertSame(cat, read.getPeers().at(0));
    assertEquals(1, read.getDenieds().size());
    // getDenieds is cast to Array to index it.
    assertSame(dan, ((Array) read.getDenieds()).at(0));
    assertTrue(read.allowsSubscriptionFor(cat.getWhodpURL().toString(), null));
    assertFalse(read.allowsSubscriptionFor(dan.getWhodpURL().toString(), null));
  }

  /** Over WhoDP on loopback: the watcher denied in the access list is refused, the allowed one is not. */
  @Test
  public void deniedWatcherIsRefusedASubscription() throws Exception {
    Loopback ann = Loopback.start("ann"), ben = Loopback.start("ben"), cal = Loopback.start("cal");
    // false puts ben on ann's denied list and true puts cal on her allowed list.
    ann.call("setAccess", ben.url(), false);
    ann.call("setAccess", cal.url(), true);
    assertEquals("denied", ben.call("subscribeTo", ann.url(), 10000L));
    assertEquals("subscribed", cal.call("subscribeTo", ann.url(), 10000L));
  }
}
