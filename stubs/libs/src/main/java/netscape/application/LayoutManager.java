// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/** Lays out a view's subviews in place of the resize instructions (View.setLayoutManager). */
public interface LayoutManager {
  void addSubview(View view);
  void removeSubview(View view);
  void layoutView(View view, int deltaWidth, int deltaHeight);
}
