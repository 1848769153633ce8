// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/** A border that takes no space and draws nothing. */
public class EmptyBorder extends Border {
  private static final EmptyBorder _empty = new EmptyBorder();

  public static Border emptyBorder() { return _empty; }

  public int leftMargin() { return 0; }
  public int rightMargin() { return 0; }
  public int topMargin() { return 0; }
  public int bottomMargin() { return 0; }
  public void drawInRect(Graphics g, int x, int y, int width, int height) { }
}
