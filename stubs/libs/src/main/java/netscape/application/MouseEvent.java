// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/** A mouse event; x and y are in the coordinates of the view it is handed to. */
public class MouseEvent extends Event {
  public static final int MOUSE_DOWN = -1;
  public static final int MOUSE_DRAGGED = -2;
  public static final int MOUSE_UP = -3;
  public static final int MOUSE_ENTERED = -4;
  public static final int MOUSE_MOVED = -5;
  public static final int MOUSE_EXITED = -6;

  /** java.awt.Event modifier bits. */
  public static final int SHIFT_MASK = 1;
  public static final int CONTROL_MASK = 2;
  public static final int META_MASK = 4;
  public static final int ALT_MASK = 8;

  public int x, y;
  protected int modifiers;
  protected int clickCount = 1;

  public MouseEvent() { }

  public MouseEvent(long timeStamp, int type, int x, int y, int modifiers) {
    super(timeStamp);
    this.type = type;
    this.x = x;
    this.y = y;
    this.modifiers = modifiers;
  }

  public int modifiers() { return modifiers; }
  public void setModifiers(int modifiers) { this.modifiers = modifiers; }
  public int clickCount() { return clickCount; }
  public void setClickCount(int count) { clickCount = count; }
  public boolean isShiftKeyDown() { return (modifiers & SHIFT_MASK) != 0; }
  public boolean isControlKeyDown() { return (modifiers & CONTROL_MASK) != 0; }
  public boolean isMetaKeyDown() { return (modifiers & META_MASK) != 0; }
  public boolean isAltKeyDown() { return (modifiers & ALT_MASK) != 0; }

  public String toString() { return "MouseEvent(" + type + ", " + x + ", " + y + ", " + modifiers + ")"; }
}
