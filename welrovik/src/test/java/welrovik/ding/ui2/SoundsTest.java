package welrovik.ding.ui2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Event sounds come from the sound scheme's folder under sounds/ in the working directory. */
public class SoundsTest {
  private static URL location(String anchor) throws ClassNotFoundException {
    return Class.forName(anchor).getProtectionDomain().getCodeSource().getLocation();
  }

  @Test(timeout = 30000)
  public void incomingDingPlaysTheSchemesDingSound() throws Exception {
    File dir = Files.createTempDirectory("ding-sounds").toFile();
    File ding = new File(dir, "sounds/default/ding.au");
    ding.getParentFile().mkdirs();
    // A named pipe: opening it for writing returns only once the player opens it for reading.
    assertEquals(0, new ProcessBuilder("mkfifo", ding.getPath()).start().waitFor());

    // The client's classes afresh, as in a process of its own started in dir: the sound set takes
    // its folder from the working directory when it is first made.
    ClassLoader loader = new URLClassLoader(new URL[] { location("welrovik.ding.ui2.DingSoundSet"),
      location("netscape.application.Application"), location("com.objectspace.jgl.Array") },
      ClassLoader.getPlatformClassLoader());
    loader.loadClass("welrovik.ding.client.DingPrefs").getMethod("setDingPrefs", String.class)
      .invoke(null, new File(dir, "user.config").getPath());
    String userDir = System.getProperty("user.dir");
    System.setProperty("user.dir", dir.getPath());
    try {
      // What Main.addPending plays for an incoming ding.
      loader.loadClass("welrovik.ding.ui2.DingSoundSet").getMethod("play", String.class).invoke(null, "sounds.ding");
    } finally {
      System.setProperty("user.dir", userDir);
    }
    FutureTask<OutputStream> played = new FutureTask<OutputStream>(() -> new FileOutputStream(ding));
    Thread writer = new Thread(played);
    writer.setDaemon(true);
    writer.start();
    played.get(10, TimeUnit.SECONDS).close();
  }

  @Test(timeout = 30000)
  public void soundsTurnedOffStayOffWhenTheFirstSoundIsAsked() throws Exception {
    File dir = Files.createTempDirectory("ding-sounds").toFile();
    // The client's classes afresh, as in a process of its own: no sound asked for yet.
    ClassLoader loader = new URLClassLoader(new URL[] { location("welrovik.ding.ui2.DingSoundSet"),
      location("netscape.application.Application"), location("com.objectspace.jgl.Array") },
      ClassLoader.getPlatformClassLoader());
    Class<?> prefs = loader.loadClass("welrovik.ding.client.DingPrefs");
    prefs.getMethod("setDingPrefs", String.class).invoke(null, new File(dir, "user.config").getPath());
    prefs.getMethod("setSoundsOn", boolean.class).invoke(null, false);   // the user turned sounds off
    loader.loadClass("welrovik.ding.ui2.DingSoundSet").getMethod("play", String.class).invoke(null, "sounds.ding");
    assertEquals(false, prefs.getMethod("soundsOn").invoke(null));
  }
}
