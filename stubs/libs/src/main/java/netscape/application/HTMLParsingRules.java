// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

import java.util.HashMap;

/**
 * Rules of a TextView's HTML import: which TextViewHTMLContainer class (by name) handles a
 * custom marker element such as REPLY.
 */
public class HTMLParsingRules {
  private final HashMap<String, String> markers = new HashMap<>();

  public void setClassNameForMarker(String className, String marker) {
    markers.put(marker.toUpperCase(), className);
  }

  public String classNameForMarker(String marker) {
    return markers.get(marker.toUpperCase());
  }
}
