// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/** The origin of a DragSession; told at the end whether the drop was accepted. */
public interface DragSource {
  View sourceView(DragSession session);
  void dragWasAccepted(DragSession session);
  boolean dragWasRejected(DragSession session);
}
