package welrovik.ding.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

/**
 * The client started as its users start it: Main.main in a folder of its own (it keeps its files
 * in the working directory) with the classes loaded afresh, as in a process of its own.
 */
public class StartTest {
  private Object app;

  @Test(timeout = 60000)
  public void startShowsTheSplashThenAsksForAWhoDPURLAndOpensTheLoginWindow() throws Exception {
    URL[] urls = {
      Class.forName("welrovik.ding.client.Main").getProtectionDomain().getCodeSource().getLocation(),
      Class.forName("netscape.application.Application").getProtectionDomain().getCodeSource().getLocation(),
      Class.forName("com.objectspace.jgl.Array").getProtectionDomain().getCodeSource().getLocation(),
      Class.forName("netscape.ldap.LDAPConnection").getProtectionDomain().getCodeSource().getLocation() };
    ClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
    final Method main = loader.loadClass("welrovik.ding.client.Main").getMethod("main", String[].class);
    Method fileBase = main.getDeclaringClass().getMethod("getFileBase");
    File dir = Files.createTempDirectory("ding-start").toFile();

    String userDir = System.getProperty("user.dir");
    System.setProperty("user.dir", dir.getPath());
    Thread client = new Thread(() -> {
      try {
        main.invoke(null, (Object) null);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }, "client");
    client.setDaemon(true);
    try {
      client.start();
      while (fileBase.invoke(null) == null) Thread.sleep(10);
    } finally {
      System.setProperty("user.dir", userDir);
    }
    app = loader.loadClass("netscape.application.Application").getMethod("application").invoke(null);

    // The splash stays up while the start-up sequence asks for a WhoDP URL on the first run.
    Object splash = shown("welrovik.ding.ui2.DingWindow");
    Object ask = shown("welrovik.ding.ui2.NeedWhoDPWindow");
    assertTrue(new File(dir, "site.cfg").isFile());
    app.getClass().getMethod("performCommandLater", loader.loadClass("netscape.application.Target"),
                               String.class, Object.class).invoke(app, ask, "Continue", null);

    Object login = shown("welrovik.ding.ui2.LoginWindow");
    assertEquals("whodp://", login.getClass().getMethod("getWhodp").invoke(login));
    assertTrue((Boolean) splash.getClass().getMethod("isVisible").invoke(splash));
  }

  /** The window of exactly that class once it is shown. */
  private Object shown(String type) throws Exception {
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      Object windows = app.getClass().getMethod("externalWindows").invoke(app);
      Object[] all = (Object[]) windows.getClass().getMethod("elementArray").invoke(windows);
      for (Object w : all)
        if (w.getClass().getName().equals(type) && (Boolean) w.getClass().getMethod("isVisible").invoke(w)) return w;
    }
    assertNotNull("no " + type + " shown", null);
    return null;
  }
}
