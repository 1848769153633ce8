// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/** Told about a window's showing, hiding, activation and resizing. */
public interface WindowOwner {
  boolean windowWillShow(Window window);
  void windowDidShow(Window window);
  boolean windowWillHide(Window window);
  void windowDidHide(Window window);
  void windowDidBecomeMain(Window window);
  void windowDidResignMain(Window window);
  /** delta may be changed by the owner. */
  void windowWillSizeBy(Window window, Size delta);
}
