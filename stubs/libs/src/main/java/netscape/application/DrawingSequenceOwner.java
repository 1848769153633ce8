// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/** Told when a DrawingSequence shows a new frame and when it has finished. */
public interface DrawingSequenceOwner {
  void drawingSequenceFrameChanged(DrawingSequence sequence);
  void drawingSequenceCompleted(DrawingSequence sequence);
}
