// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/**
 * A static title in a font and color; justification 0 left, 1 centered, 2 right. It draws no
 * background (transparent): what lies beneath is drawn again before a new title.
 */
public class Label extends View {
  private String title = "";
  private Font font;
  private Color color = Color.black;
  private int justification;

  public Label() {
    setTransparent(true);
  }

  /** font may be null: the default font. */
  public Label(String title, Font font) {
    this();
    setTitle(title);
    this.font = font;
    sizeToMinSize();
  }

  public void setTitle(String t) {
    title = t == null ? "" : t;
    setDirty(true);
  }

  public String title() { return title; }

  public void setFont(Font f) {
    font = f;
    setDirty(true);
  }

  public Font font() { return font != null ? font : Font.defaultFont(); }

  public void setColor(Color c) {
    color = c;
    setDirty(true);
  }

  public void setJustification(int j) {
    justification = j;
    setDirty(true);
  }

  public Size minSize() {
    FontMetrics fm = font().fontMetrics();
    return new Size(fm.stringWidth(title) + 2, fm.stringHeight() + 2);
  }

  public void drawView(Graphics g) {
    g.setFont(font());
    g.setColor(color);
    g.drawStringInRect(title, 1, 0, bounds.width - 2, bounds.height, justification);
  }
}
