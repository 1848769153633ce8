/*
 * Sends dings from alice to bob, two users started once for the whole class and introduced with
 * meet, so every test shares them. Each test acts through alice and then reads the effect from
 * bob's pendings or peer list, from a received file, or from an alert at alice.
 */
package welrovik.ding.dinglet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import welrovik.ding.client.Loopback;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/**
 * Dings between two users on loopback: an instant message, a pushed peer, a file sent and a file
 * refused.
 */
public class DingletsTest {
  static Loopback alice, bob;

  @BeforeClass
  public static void startUsers() throws Exception {
    alice = Loopback.start("alice");
    bob = Loopback.start("bob");
    Loopback.meet(alice, bob);
  }

  @Test
  public void instantMessageArrives() throws Exception {
    alice.call("sendIM", bob.url(), "Hello, Bob");
    // The pending is the kind, the sender's URL and the text, in that order.
    assertArrayEquals(new String[] { "IM", alice.url(), "Hello, Bob" },
                      (String[]) bob.call("nextPending", 10000L));
  }

  @Test
  public void pushedDingAddsItsPeer() throws Exception {
    String carol = "whodp://127.0.0.1:2399/";
    // The body is a DING tag naming carol's whodp URL; pushMIME returns the status code, 200 here.
    assertEquals(200, alice.call("pushMIME", bob.url(), "<DING WHODP=\"" + carol + "\">"));
    // Waits up to 250 × 20 ms = 5 s for the peer to appear on bob's list.
    for (int i = 0; i < 250 && !(Boolean) bob.call("listsPeer", carol); i++)
      Thread.sleep(20);
    assertTrue((Boolean) bob.call("listsPeer", carol));
  }

  @Test
  public void fileArrivesWhole() throws Exception {
    byte[] data = new byte[200000];
    // A fixed seed gives the same 200000 bytes on every run.
    new Random(7).nextBytes(data);
    File src = File.createTempFile("ding", ".bin");
    Files.write(src.toPath(), data);
    File dir = Files.createTempDirectory("ding-in").toFile();
    File got = new File(dir, "received.bin");

    alice.call("sendFile", bob.url(), src.getPath(), "the numbers");
    // Accepting saves into dir as received.bin and returns the sent file's name.
    assertEquals(src.getName(), bob.call("answerFile", 10000L, true, dir.getPath(), got.getName()));
    // Waits up to 10 s for the full length, since the file can exist while its bytes are still
    // arriving.
    for (int i = 0; i < 500 && !(got.exists() && got.length() == data.length); i++)
      Thread.sleep(20);
    assertTrue(Arrays.equals(data, Files.readAllBytes(got.toPath())));
  }

  @Test
  public void refusedFileIsReported() throws Exception {
    File src = File.createTempFile("ding", ".txt");
    Files.write(src.toPath(), "not wanted".getBytes());
    alice.call("sendFile", bob.url(), src.getPath(), "");
    // false refuses the file, so no folder or name is needed.
    bob.call("answerFile", 10000L, false, null, null);
    assertEquals("File send request was denied.", alice.call("nextAlert", 10000L));
  }
}
