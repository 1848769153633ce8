/*
 * Shares a script posing as the application x-ding/NAME between two fresh users. Both users point
 * the type at the same script, the sender launches it for the receiver, and the receiver accepts
 * the notice. Each run appends its expanded arguments to one shared ran.txt, and the test compares
 * those lines as a set because the two sides may finish in either order.
 */
package welrovik.ding.dinglet;

import static org.junit.Assert.assertEquals;

import welrovik.ding.client.Loopback;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

/** A shared external application launched with a peer on loopback. */
public class ExternalAppTest {
  @Test(timeout = 60000)
  public void acceptedInvitationRunsTheApplicationOnBothSides() throws Exception {
    assertEquals(new TreeSet<String>(Arrays.asList("init 127.0.0.1 ben", "accept amy 127.0.0.1")),
                 ranOnBothSides("amy", "ben", "show", "", "init %sip %rn", "accept %sn %rip"));
  }

  @Test(timeout = 60000)
  public void applicationThatPrintsMuchRunsToItsEnd() throws Exception {
    // Before its echo the script writes 200000 zero bytes to stdout and another 200000 to stderr;
    // both runs must still reach the echo.
    assertEquals(new TreeSet<String>(Arrays.asList("init", "accept")),
                 ranOnBothSides("cy", "dot", "chatty",
                                "head -c 200000 /dev/zero\nhead -c 200000 /dev/zero >&2\n", "init", "accept"));
  }

  /**
   * The lines the application x-ding/NAME wrote, after the sender invites the receiver and the
   * receiver accepts; the script runs SCRIPT, then writes its arguments.
   */
  static TreeSet<String> ranOnBothSides(String sender, String receiver, String name, String script,
                                        String init, String accept) throws Exception {
    Loopback from = Loopback.start(sender), to = Loopback.start(receiver);
    Loopback.meet(from, to);
    File dir = Files.createTempDirectory("ding-app").toFile();
    File ran = new File(dir, "ran.txt");
    File exe = new File(dir, name + ".sh");
    // The script runs SCRIPT and then appends its arguments as one line to ran.txt.
    Files.write(exe.toPath(), ("#!/bin/sh\n" + script + "echo \"$@\" >> " + ran + "\n").getBytes());
    exe.setExecutable(true);
    for (Loopback user : new Loopback[] { from, to })
      user.call("configureApp", "x-ding/" + name, name, exe.getPath(), init, accept);

    from.call("launchApp", to.url(), "x-ding/" + name);
    // The receiver's notice is of kind APP/x-ding/NAME, and pressing Accept starts its side.
    assertEquals("APP/x-ding/" + name, to.call("press", 10000L, "Accept"));
    // Waits up to 5 s for two lines, one per side.
    for (int i = 0; i < 250 && !(ran.exists() && Files.readAllLines(ran.toPath()).size() == 2); i++)
      Thread.sleep(20);
    // An empty set when ran.txt never appeared lets the assertion show both lines as missing.
    return new TreeSet<String>(ran.exists() ? Files.readAllLines(ran.toPath()) : Arrays.asList());
  }
}
