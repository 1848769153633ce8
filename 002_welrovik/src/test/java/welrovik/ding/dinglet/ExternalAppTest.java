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
}
