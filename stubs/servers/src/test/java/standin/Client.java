package standin;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * The client started as its users start it, for tests: Main.main with these arguments in a folder
 * of its own, its classes loaded afresh as in a process of its own. The test plays the user on
 * its windows through reflection. The client is left running: Main.main ends the process when it
 * quits.
 */
public class Client {
  public final File dir;
  public final ClassLoader loader;
  private final Object app;

  public Client(String... args) throws Exception {
    String[] anchors = { "welrovik.ding.client.Main", "netscape.application.Application",
                         "com.objectspace.jgl.Array", "netscape.ldap.LDAPConnection" };
    URL[] urls = new URL[anchors.length];
    for (int i = 0; i < urls.length; i++)
      urls[i] = Class.forName(anchors[i]).getProtectionDomain().getCodeSource().getLocation();
    loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
    Method main = loader.loadClass("welrovik.ding.client.Main").getMethod("main", String[].class);
    Method fileBase = main.getDeclaringClass().getMethod("getFileBase");
    dir = Files.createTempDirectory("ding-client").toFile();
    String userDir = System.getProperty("user.dir");
    System.setProperty("user.dir", dir.getPath());
    Thread client = new Thread(() -> {
      try {
        main.invoke(null, (Object) args);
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
  }

  /** Calls the public method of that name, number of arguments and first argument's type on o (a Class: its static one). */
  public static Object call(Object o, String method, Object... args) throws Exception {
    Class<?> type = o instanceof Class ? (Class<?>) o : o.getClass();
    for (Method m : type.getMethods()) {
      if (m.getName().equals(method) && m.getParameterCount() == args.length
          && (args.length == 0 || m.getParameterTypes()[0].isPrimitive() || m.getParameterTypes()[0].isInstance(args[0]))) {
        try {
          return m.invoke(o, args);
        } catch (InvocationTargetException e) {
          if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
          throw (Error) e.getCause();
        }
      }
    }
    throw new NoSuchMethodException(method);
  }

  /** The value of o's field of that name, of whatever access. */
  public static Object field(Object o, String name) throws Exception {
    for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      } catch (NoSuchFieldException e) {
        if (c.getSuperclass() == null) throw e;
      }
    }
  }

  /** The running Main. */
  public Object main() { return app; }

  /** A class of the client's. */
  public Class<?> type(String name) throws ClassNotFoundException { return loader.loadClass(name); }

  /** The window of exactly that class (simple name, package welrovik.ding.ui2) once it is shown. */
  public Object shown(String type) throws Exception {
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      Object[] all = (Object[]) call(call(app, "externalWindows"), "elementArray");
      for (Object w : all)
        if (w.getClass().getName().equals("welrovik.ding.ui2." + type) && (Boolean) call(w, "isVisible")) return w;
    }
    assertNotNull("no " + type + " shown", null);
    return null;
  }

  /** The user gives that command to the window (presses its button). */
  public void press(Object window, String command) throws Exception {
    app.getClass().getMethod("performCommandLater", type("netscape.application.Target"), String.class, Object.class)
      .invoke(app, window, command, null);
  }

  /** Presses the button of a window that it closes, and waits until it is gone. */
  public void answer(Object window, String command) throws Exception {
    press(window, command);
    waitFor(() -> !(Boolean) call(window, "isVisible"));
  }

  /** Types the WhoDP URL and password into the login window shown, and presses Login. */
  public void login(String url, String password) throws Exception {
    Object login = shown("LoginWindow");
    call(login, "setWhodp", url);
    call(login, "setPassword", password);
    answer(login, "OK");
  }

  /** My card's status once it is the one expected, or after 15 s (ASSUMED, NOT_ASSUMED ...). */
  public String loginStatus(String expected) throws Exception {
    String[] status = { null };
    waitFor(() -> {
      Object window = call(app, "getMainWindow");
      status[0] = window == null ? null : String.valueOf(call(call(window, "getMyCard"), "status"));
      return expected.equals(status[0]);
    });
    return status[0];
  }

  /** Waits up to 15 s until done gives true (an exception counts as false). */
  static void waitFor(Callable<Boolean> done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      try {
        if (done.call()) return;
      } catch (Exception e) {
        // not yet
      }
    }
  }
}
