// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

import netscape.util.Vector;

/** Filters the keys typed into a TextField or TextView: a key is inserted only if accepted. */
public interface TextFilter {
  boolean acceptsEvent(Object textObject, KeyEvent event, Vector events);
}
