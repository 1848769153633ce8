// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/** What View.acceptsDrag returns for a view under a dragged image. */
public interface DragDestination {
  boolean dragEntered(DragSession session);
  boolean dragMoved(DragSession session);
  void dragExited(DragSession session);
  boolean dragDropped(DragSession session);
}
