// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/** A two-pixel bevel: type 0 raised, 1 lowered, 2 grooved. */
public class BezelBorder extends Border {
  public static final int RAISED = 0;
  public static final int LOWERED = 1;
  public static final int GROOVED = 2;

  private static Border _raised, _lowered, _grooved;

  private final int _type;
  private final Color _base, _lighter, _darker;

  public BezelBorder(int type, Color base) {
    this(type, base, base.lighterColor(), base.darkerColor());
  }

  public BezelBorder(int type, Color base, Color lighter, Color darker) {
    _type = type;
    _base = base;
    _lighter = lighter;
    _darker = darker;
  }

  public static Border raisedBezel() {
    if (_raised == null) _raised = new BezelBorder(RAISED, Color.lightGray);
    return _raised;
  }

  public static Border loweredBezel() {
    if (_lowered == null) _lowered = new BezelBorder(LOWERED, Color.lightGray);
    return _lowered;
  }

  public static Border groovedBezel() {
    if (_grooved == null) _grooved = new BezelBorder(GROOVED, Color.lightGray);
    return _grooved;
  }

  public int leftMargin() { return 2; }
  public int rightMargin() { return 2; }
  public int topMargin() { return 2; }
  public int bottomMargin() { return 2; }

  public void drawInRect(Graphics g, int x, int y, int w, int h) {
    if (_type == GROOVED) {
      frame(g, x, y, w, h, _darker, _lighter);
      frame(g, x + 1, y + 1, w - 2, h - 2, _lighter, _darker);
    } else if (_type == LOWERED) {
      frame(g, x, y, w, h, _darker, _lighter);
      frame(g, x + 1, y + 1, w - 2, h - 2, Color.black, _base);
    } else {
      frame(g, x, y, w, h, _lighter, Color.black);
      frame(g, x + 1, y + 1, w - 2, h - 2, _base, _darker);
    }
  }

  private static void frame(Graphics g, int x, int y, int w, int h, Color topLeft, Color bottomRight) {
    if (w <= 0 || h <= 0) return;
    g.setColor(topLeft);
    g.drawLine(x, y, x + w - 1, y);
    g.drawLine(x, y, x, y + h - 1);
    g.setColor(bottomRight);
    g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
  }
}
