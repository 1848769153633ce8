// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/** A key event; key holds the character or the java.awt.Event key code (UP = 1004 ...). */
public class KeyEvent extends Event {
  public static final int KEY_DOWN = -11;
  public static final int KEY_UP = -12;

  public static final int RETURN_KEY = 10;
  public static final int TAB_KEY = 9;
  public static final int BACKSPACE_KEY = 8;
  public static final int DELETE_KEY = 127;
  public static final int ESCAPE_KEY = 27;
  public static final int HOME = 1000, END = 1001, PGUP = 1002, PGDN = 1003;
  public static final int UP_ARROW = 1004, DOWN_ARROW = 1005, LEFT_ARROW = 1006, RIGHT_ARROW = 1007;

  public int key;
  public int modifiers;

  public KeyEvent() { }

  public KeyEvent(long timeStamp, int key, int modifiers, boolean down) {
    super(timeStamp);
    this.type = down ? KEY_DOWN : KEY_UP;
    this.key = key;
    this.modifiers = modifiers;
  }

  public boolean isShiftKeyDown() { return (modifiers & MouseEvent.SHIFT_MASK) != 0; }
  public boolean isControlKeyDown() { return (modifiers & MouseEvent.CONTROL_MASK) != 0; }
  public boolean isMetaKeyDown() { return (modifiers & MouseEvent.META_MASK) != 0; }
  public boolean isAltKeyDown() { return (modifiers & MouseEvent.ALT_MASK) != 0; }
  public boolean isReturnKey() { return key == RETURN_KEY || key == 13; }
  public boolean isTabKey() { return key == TAB_KEY && !isShiftKeyDown(); }
  public boolean isBackTabKey() { return key == TAB_KEY && isShiftKeyDown(); }
  public boolean isBackspaceKey() { return key == BACKSPACE_KEY; }
  public boolean isDeleteKey() { return key == DELETE_KEY; }
  public boolean isEscapeKey() { return key == ESCAPE_KEY; }
  public boolean isUpArrowKey() { return key == UP_ARROW; }
  public boolean isDownArrowKey() { return key == DOWN_ARROW; }
  public boolean isLeftArrowKey() { return key == LEFT_ARROW; }
  public boolean isRightArrowKey() { return key == RIGHT_ARROW; }
  public boolean isArrowKey() { return key >= UP_ARROW && key <= RIGHT_ARROW; }
  public boolean isHomeKey() { return key == HOME; }
  public boolean isEndKey() { return key == END; }
  public boolean isPageUpKey() { return key == PGUP; }
  public boolean isPageDownKey() { return key == PGDN; }
  /** A key that types a character (not a function, arrow or control key). */
  public boolean isPrintableKey() { return key >= 32 && key != DELETE_KEY && key < 1000; }

  public String toString() { return "KeyEvent(" + type + ", " + key + ", " + modifiers + ")"; }
}
