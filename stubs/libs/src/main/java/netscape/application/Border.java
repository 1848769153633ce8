// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/** A frame drawn around a rectangle; the margins say how much of the inside it covers. */
public abstract class Border {
  public Border() { }

  public abstract int leftMargin();
  public abstract int rightMargin();
  public abstract int topMargin();
  public abstract int bottomMargin();
  public abstract void drawInRect(Graphics g, int x, int y, int width, int height);

  public int widthMargin() { return leftMargin() + rightMargin(); }
  public int heightMargin() { return topMargin() + bottomMargin(); }

  public void drawInRect(Graphics g, Rect r) { drawInRect(g, r.x, r.y, r.width, r.height); }

  public Rect interiorRect(int x, int y, int width, int height) {
    return new Rect(x + leftMargin(), y + topMargin(), width - widthMargin(), height - heightMargin());
  }

  public Rect interiorRect(Rect r) { return interiorRect(r.x, r.y, r.width, r.height); }
}
