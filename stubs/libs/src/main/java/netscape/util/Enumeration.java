// Replacement for Netscape IFC (netscape.util), written for this project from its callers.
package netscape.util;

public interface Enumeration {
  boolean hasMoreElements();
  Object nextElement();
}
