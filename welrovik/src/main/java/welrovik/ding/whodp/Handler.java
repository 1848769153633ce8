package welrovik.ding.whodp;

import welrovik.util.Debug;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Properties;

public class Handler extends URLStreamHandler {

  public Handler() {
    if (Debug.on) Debug.debugln("Made a WhoDP URLStreamHandler");
  }
  
  /**
   * Puts welrovik.ding in front of any existing handler packages, joined by '|', so the JDK
   * resolves the whodp protocol to this Handler class before other packages.
   */
  public static void install() {
    Properties sysProperties = System.getProperties();
    String handlerPackages = sysProperties.getProperty("java.protocol.handler.pkgs");
    if (handlerPackages==null)
      handlerPackages = "welrovik.ding";
    else
      handlerPackages = new StringBuffer("welrovik.ding|")
        .append(handlerPackages)
        .toString();
      
    sysProperties.put("java.protocol.handler.pkgs", handlerPackages);
    System.setProperties(sysProperties);
  }
  
  protected URLConnection openConnection(URL u) throws IOException {
    return null;
  }
  
}
