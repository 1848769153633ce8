package welrovik.ding.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Starts a LoopbackUser with the client's classes (and the library replacements) loaded afresh in a
 * class loader of its own, as if in a process of its own: the client keeps one user's state in
 * statics (the running Application, chat sessions, file transfer sessions, interned cards).
 */
public class Loopback {
  private final Object _user;

  private Loopback(Object user) { _user = user; }

  public static Loopback start(String name) throws Exception {
    Set<URL> urls = new LinkedHashSet<URL>();
    for (String anchor : new String[] { "welrovik.ding.client.LoopbackUser", "welrovik.ding.client.Main",
                                        "netscape.application.Application", "com.objectspace.jgl.Array",
                                        "netscape.ldap.LDAPConnection" }) {
      try {
        urls.add(Class.forName(anchor).getProtectionDomain().getCodeSource().getLocation());
      } catch (ClassNotFoundException e) {
        // not on the class path: not needed
      }
    }
    ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
    String profile = Files.createTempDirectory("ding-" + name).toString();
    Object user = loader.loadClass("welrovik.ding.client.LoopbackUser")
      .getConstructor(String.class, String.class).newInstance(name, profile);
    return new Loopback(user);
  }

  /** Calls the user's public method of that name and number of arguments. */
  public Object call(String method, Object... args) throws Exception {
    for (Method m : _user.getClass().getMethods()) {
      if (m.getName().equals(method) && m.getParameterCount() == args.length) {
        try {
          return m.invoke(_user, args);
        } catch (InvocationTargetException e) {
          if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
          throw (Error) e.getCause();
        }
      }
    }
    throw new NoSuchMethodException(method);
  }

  public String url() throws Exception { return (String) call("whodpURL"); }

  /** Lets every user know every other one as online, with its PeerCP address and name. */
  public static void meet(Loopback... users) throws Exception {
    for (Loopback a : users)
      for (Loopback b : users)
        if (a != b) a.call("know", b.url(), b.call("peercpURL"), b.call("name"));
  }
}
