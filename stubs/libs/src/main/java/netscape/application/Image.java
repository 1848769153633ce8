// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/** Something that can draw itself at a point. */
public abstract class Image {
  public Image() { }

  public abstract int width();
  public abstract int height();
  public abstract void drawAt(Graphics g, int x, int y);

  /** Draws at the given size; the default draws unscaled at (x, y). */
  public void drawScaled(Graphics g, int x, int y, int width, int height) {
    drawAt(g, x, y);
  }

  /** Draws centered in the rect. */
  public void drawCentered(Graphics g, int x, int y, int width, int height) {
    drawAt(g, x + (width - width()) / 2, y + (height - height()) / 2);
  }

  public String name() { return null; }
}
