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
    Loopback amy = Loopback.start("amy"), ben = Loopback.start("ben");
    Loopback.meet(amy, ben);
    File dir = Files.createTempDirectory("ding-app").toFile();
    File ran = new File(dir, "ran.txt");
    File exe = new File(dir, "show.sh");
    Files.write(exe.toPath(), ("#!/bin/sh\necho \"$@\" >> " + ran + "\n").getBytes());
    exe.setExecutable(true);
    for (Loopback user : new Loopback[] { amy, ben })
      user.call("configureApp", "x-ding/show", "Show", exe.getPath(), "init %sip %rn", "accept %sn %rip");

    amy.call("launchApp", ben.url(), "x-ding/show");
    assertEquals("APP/x-ding/show", ben.call("press", 10000L, "Accept"));
    for (int i = 0; i < 250 && !(ran.exists() && Files.readAllLines(ran.toPath()).size() == 2); i++)
      Thread.sleep(20);
    assertEquals(new TreeSet<String>(Arrays.asList("init 127.0.0.1 ben", "accept amy 127.0.0.1")),
                 new TreeSet<String>(Files.readAllLines(ran.toPath())));
  }

  @Test(timeout = 60000)
  public void applicationThatPrintsMuchRunsToItsEnd() throws Exception {
    Loopback cy = Loopback.start("cy"), dot = Loopback.start("dot");
    Loopback.meet(cy, dot);
    File dir = Files.createTempDirectory("ding-app").toFile();
    File ran = new File(dir, "ran.txt");
    File exe = new File(dir, "chatty.sh");
    Files.write(exe.toPath(), ("#!/bin/sh\nhead -c 200000 /dev/zero\nhead -c 200000 /dev/zero >&2\n"
                               + "echo \"$@\" >> " + ran + "\n").getBytes());
    exe.setExecutable(true);
    for (Loopback user : new Loopback[] { cy, dot })
      user.call("configureApp", "x-ding/chatty", "Chatty", exe.getPath(), "init", "accept");

    cy.call("launchApp", dot.url(), "x-ding/chatty");
    assertEquals("APP/x-ding/chatty", dot.call("press", 10000L, "Accept"));
    for (int i = 0; i < 250 && !(ran.exists() && Files.readAllLines(ran.toPath()).size() == 2); i++)
      Thread.sleep(20);
    assertEquals(new TreeSet<String>(Arrays.asList("init", "accept")),
                 new TreeSet<String>(ran.exists() ? Files.readAllLines(ran.toPath()) : Arrays.asList()));
  }
}
