/*
 * Drives three client users, each in a class loader of its own, through reflective calls. Two
 * invitations build one shared session, every user's lines are checked to arrive in send order,
 * and then a leave, a refusal and an unreachable peer are checked. The users start and meet once
 * before all tests, so the tests share their state.
 */
package welrovik.ding.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import welrovik.ding.client.Loopback;

import org.junit.BeforeClass;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

/**
 * Chat between three users on loopback: invitations, the full mesh, lines in order, a leave and a
 * refusal.
 */
public class ChatTest {
  static Loopback ann, bob, cat;

  @BeforeClass
  public static void startUsers() throws Exception {
    ann = Loopback.start("ann");
    bob = Loopback.start("bob");
    cat = Loopback.start("cat");
    Loopback.meet(ann, bob, cat);
  }

  private static List<String> transcript(Loopback user, String id) throws Exception {
    return Arrays.asList((String[]) user.call("transcript", id));
  }

  /**
   * Lines come from other users asynchronously, so this polls every 20 ms for up to 500 tries
   * (about 10 seconds) before it asserts, and the message names the user and shows what it saw.
   */
  private static void await(Loopback user, String id, String line) throws Exception {
    for (int i = 0; i < 500 && !transcript(user, id).contains(line); i++)
      Thread.sleep(20);
    assertTrue(user.call("name") + " saw " + transcript(user, id), transcript(user, id).contains(line));
  }

  /**
   * count is boxed so that it compares with the Integer the reflective call returns. It excludes
   * the user itself: with two users each sees 1, and with three each sees 2.
   */
  private static void awaitPeers(String id, int count, Loopback... users) throws Exception {
    for (Loopback u : users) {
      for (int i = 0; i < 500 && !Integer.valueOf(count).equals(u.call("chatPeerCount", id)); i++)
        Thread.sleep(20);
      assertEquals(count, u.call("chatPeerCount", id));
    }
  }

  @Test
  public void threeTalkAndSeeOneLeave() throws Exception {
    String id = (String) ann.call("invite", bob.url(), null);
    assertEquals(id, bob.call("answerChat", 10000L, true));
    awaitPeers(id, 1, ann, bob);
    ann.call("invite", cat.url(), id);
    assertEquals(id, cat.call("answerChat", 10000L, true));
    awaitPeers(id, 2, ann, bob, cat);

    Loopback[] users = { ann, bob, cat };
    for (Loopback u : users) {
      u.call("say", id, "one from " + u.call("name"));
      u.call("say", id, "two from " + u.call("name"));
    }
    // Only the order within one sender is checked, because lines from different senders may
    // interleave differently in each transcript.
    for (Loopback to : users) {
      for (Loopback from : users) {
        String name = (String) from.call("name");
        await(to, id, name + ": two from " + name);
        List<String> lines = transcript(to, id);
        int one = lines.indexOf(name + ": one from " + name);
        assertTrue(0 <= one && one < lines.indexOf(name + ": two from " + name));
      }
    }

    // An emote, and text the line protocol escapes, arrive as typed.
    ann.call("say", id, ":waves from C:\\temp\\new");
    await(bob, id, "ann waves from C:\\temp\\new");
    await(cat, id, "ann waves from C:\\temp\\new");

    cat.call("leaveChat", id);
    await(ann, id, "cat has left.");
    await(bob, id, "cat has left.");
    awaitPeers(id, 1, ann, bob);
  }

  @Test
  public void refusedInvitationIsReported() throws Exception {
    String id = (String) bob.call("invite", cat.url(), null);
    cat.call("answerChat", 10000L, false);
    assertEquals("Your chat request was denied.", bob.call("nextAlert", 10000L));
    assertFalse((Boolean) bob.call("hasChat", id));
  }

  @Test
  public void unreachablePeerIsReported() throws Exception {
    int port;
    // Binds an ephemeral port and closes it at once, to get a port with nothing listening for
    // dan's addresses.
    try (ServerSocket closed = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
      port = closed.getLocalPort();
    }
    String dan = "whodp://127.0.0.1:" + port + "/";
    ann.call("know", dan, "peercp://127.0.0.1:" + port + "/", "dan");
    ann.call("invite", dan, null);
    String alert = (String) ann.call("nextAlert", 10000L);
    assertTrue(alert, alert != null && alert.startsWith("A remote or network error"));
  }
}
