// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

import netscape.util.Vector;

/**
 * A one-line text field. Editing starts when the field gets the focus (or on the first key typed
 * while focused) and ends on Return (reason 2), Tab (0), back-tab (1), focus loss or
 * completeEditing() (3); the owner is told through TextFieldOwner and may veto the end. When
 * editing ends by a key, the command goes to the target. Typed keys pass the filter first.
 */
public class TextField extends View implements Target {
  private String text = "";
  private int selStart, selEnd, anchor, scrollX;
  private boolean editable = true, selectable = true, editing, changed;
  private Font font;
  private Color textColor = Color.black, backgroundColor = Color.white, selectionColor = Color.lightGray;
  private Border border = BezelBorder.loweredBezel();
  private TextFieldOwner owner;
  private TextFilter filter;
  private Target target;
  private String command;
  private char drawableCharacter;

  public TextField() {
    this(0, 0, 0, 0);
  }

  public TextField(int x, int y, int width, int height) {
    super(x, y, width, height);
  }

  // -------------------- settings --------------------

  public void setOwner(TextFieldOwner o) { owner = o; }
  public void setFilter(TextFilter f) { filter = f; }
  public TextFilter filter() { return filter; }
  public void setTarget(Target t) { target = t; }
  public void setCommand(String c) { command = c; }
  public void setEditable(boolean e) { editable = e; if (!e) editing = false; setDirty(true); }
  public boolean isEditable() { return editable; }
  public void setSelectable(boolean s) { selectable = s; }
  public void setFont(Font f) { font = f; setDirty(true); }
  public Font font() { return font != null ? font : Font.defaultFont(); }
  public void setTextColor(Color c) { textColor = c; setDirty(true); }
  public void setBackgroundColor(Color c) { backgroundColor = c; setDirty(true); }
  public void setSelectionColor(Color c) { selectionColor = c; setDirty(true); }
  public void setBorder(Border b) { border = b; setDirty(true); }
  /** Shows every character as c (password fields); 0 shows the text. */
  public void setDrawableCharacter(char c) { drawableCharacter = c; setDirty(true); }

  // -------------------- text --------------------

  public void setStringValue(String s) {
    text = s == null ? "" : s;
    selStart = selEnd = anchor = text.length();
    scrollX = 0;
    setDirty(true);
  }

  public String stringValue() { return text; }
  public int charCount() { return text.length(); }
  public boolean isEmpty() { return text.length() == 0; }

  public void replaceRangeWithString(Range r, String s) {
    int a = Math.max(0, Math.min(r.index, text.length()));
    int b = Math.max(a, Math.min(r.index + r.length, text.length()));
    if (s == null) s = "";
    text = text.substring(0, a) + s + text.substring(b);
    selStart = selEnd = anchor = a + s.length();
    setDirty(true);
  }

  public void selectRange(Range r) {
    int a = Math.max(0, Math.min(r.index, text.length()));
    selStart = anchor = a;
    selEnd = Math.max(a, Math.min(r.index + r.length, text.length()));
    setDirty(true);
  }

  public void setInsertionPoint(int i) {
    selectRange(new Range(i, 0));
  }

  /** Selects all the text, taking the focus when the field is in a window. */
  public void selectText() {
    if (rootView() != null && !isFocusedView() && (editable || selectable)) setFocusedView();
    selStart = anchor = 0;
    selEnd = text.length();
    setDirty(true);
  }

  // -------------------- editing --------------------

  public boolean isBeingEdited() { return editing; }

  private void _beginEditing() {
    if (editing || !editable) return;
    editing = true;
    changed = false;
    setDirty(true);
    if (owner != null) owner.textEditingDidBegin(this);
  }

  /** Ends editing for reason (see the class comment); false when the owner vetoes. */
  private boolean _endEditing(int reason, boolean mayVeto) {
    if (!editing) return true;
    if (owner != null && !owner.textEditingWillEnd(this, reason, changed) && mayVeto) return false;
    editing = false;
    setDirty(true);
    if (owner != null) owner.textEditingDidEnd(this, reason, changed);
    if (reason < 3 && target != null) target.performCommand(command, this);
    return true;
  }

  public void completeEditing() { _endEditing(3, false); }

  /** Ends editing without telling the owner. */
  public void cancelEditing() {
    editing = false;
    setDirty(true);
  }

  public boolean canBecomeSelectedView() { return editable; }

  public void startFocus() { _beginEditing(); }

  public void stopFocus() {
    _endEditing(3, false);
    setDirty(true);
  }

  /** Commands a Target understands: "selectText". */
  public void performCommand(String cmd, Object data) {
    if ("selectText".equals(cmd)) selectText();
  }

  private void _userReplace(String s) {
    text = text.substring(0, selStart) + s + text.substring(selEnd);
    selStart = selEnd = anchor = selStart + s.length();
    changed = true;
    setDirty(true);
    if (owner != null) owner.textWasModified(this);
  }

  private void _moveTo(int i, boolean extend) {
    i = Math.max(0, Math.min(i, text.length()));
    if (!extend) anchor = i;
    selStart = Math.min(anchor, i);
    selEnd = Math.max(anchor, i);
    setDirty(true);
  }

  public void keyDown(KeyEvent e) {
    if (filter != null && !filter.acceptsEvent(this, e, new Vector())) return;
    if (e.isTabKey() || e.isBackTabKey()) {
      if (_endEditing(e.isTabKey() ? 0 : 1, true)) super.keyDown(e);
      return;
    }
    char clip = _clipboardKey(e);
    if (clip == 'c' && selStart < selEnd && drawableCharacter == 0) _setClipboard(text.substring(selStart, selEnd));
    if (!editable) return;
    if (e.isReturnKey()) {
      _beginEditing();
      _endEditing(2, true);
      return;
    }
    _beginEditing();
    int k = e.key;
    boolean shift = e.isShiftKeyDown();
    if (clip != 0) {
      if (clip == 'a') _moveTo(0, false);
      if (clip == 'a') _moveTo(text.length(), true);
      if (clip == 'x' && selStart < selEnd && drawableCharacter == 0) {
        _setClipboard(text.substring(selStart, selEnd));
        _userReplace("");
      }
      String s = clip == 'v' ? _clipboard() : null;
      if (s != null) _userReplace(s.replace('\r', ' ').replace('\n', ' '));
    } else if (k == KeyEvent.BACKSPACE_KEY || k == KeyEvent.DELETE_KEY) {
      if (selStart == selEnd) {
        if (k == KeyEvent.BACKSPACE_KEY && selStart > 0) selStart--;
        else if (k == KeyEvent.DELETE_KEY && selEnd < text.length()) selEnd++;
        else return;
      }
      _userReplace("");
    } else if (e.isLeftArrowKey() || e.isRightArrowKey()) {
      int cur = anchor == selStart ? selEnd : selStart, d = e.isLeftArrowKey() ? -1 : 1;
      if (!shift && selStart < selEnd) _moveTo(d < 0 ? selStart : selEnd, false);
      else _moveTo(cur + d, shift);
    } else if (e.isHomeKey() || e.isUpArrowKey()) {
      _moveTo(0, shift);
    } else if (e.isEndKey() || e.isDownArrowKey()) {
      _moveTo(text.length(), shift);
    } else if (e.isPrintableKey() && (e.modifiers & 6) == 0) {
      _userReplace(String.valueOf((char)k));
    }
  }

  /** 'a', 'c', 'v' or 'x' for select-all/copy/paste/cut with control or meta held, else 0. */
  static char _clipboardKey(KeyEvent e) {
    if ((e.modifiers & 6) == 0) return 0;
    int k = e.key;
    if (k >= 1 && k <= 26) k += 'a' - 1;
    k = Character.toLowerCase(k);
    return k == 'a' || k == 'c' || k == 'v' || k == 'x' ? (char)k : 0;
  }

  static void _setClipboard(String s) {
    try {
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(s), null);
    } catch (Exception e) {
      // no clipboard (headless or busy): nothing copied
    }
  }

  static String _clipboard() {
    try {
      return (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    } catch (Exception e) {
      return null;
    }
  }

  // -------------------- layout and drawing --------------------

  private String _shown() {
    if (drawableCharacter == 0) return text;
    char[] c = new char[text.length()];
    java.util.Arrays.fill(c, drawableCharacter);
    return new String(c);
  }

  private Rect _interior() {
    return border == null ? localBounds() : border.interiorRect(0, 0, bounds.width, bounds.height);
  }

  /** x of the text's start, keeping the insertion point inside the interior. */
  private int _textX(Rect in, FontMetrics fm) {
    String s = _shown();
    int w = fm.stringWidth(s);
    int caret = fm.stringWidth(s.substring(0, anchor == selStart ? selEnd : selStart));
    if (caret - scrollX > in.width - 4) scrollX = caret - (in.width - 4);
    if (caret - scrollX < 0) scrollX = caret;
    if (w - scrollX < in.width - 4) scrollX = Math.max(0, w - (in.width - 4));
    return in.x + 2 - scrollX;
  }

  public Size minSize() {
    FontMetrics fm = font().fontMetrics();
    int bw = border == null ? 0 : border.widthMargin(), bh = border == null ? 0 : border.heightMargin();
    return new Size(fm.stringWidth(_shown()) + bw + 4, fm.stringHeight() + bh + 2);
  }

  public void drawView(Graphics g) {
    if (!isTransparent() && backgroundColor != null) {
      g.setColor(backgroundColor);
      g.fillRect(0, 0, bounds.width, bounds.height);
    }
    if (border != null) border.drawInRect(g, 0, 0, bounds.width, bounds.height);
    Rect in = _interior();
    g.setClipRect(in);
    g.setFont(font());
    FontMetrics fm = font().fontMetrics();
    String s = _shown();
    int x = _textX(in, fm);
    if (selStart < selEnd && (editing || isFocusedView())) {
      g.setColor(selectionColor);
      int x1 = x + fm.stringWidth(s.substring(0, selStart));
      g.fillRect(x1, in.y + 1, fm.stringWidth(s.substring(selStart, selEnd)), in.height - 2);
    }
    g.setColor(textColor);
    g.drawStringInRect(s, x, in.y, Math.max(in.width, fm.stringWidth(s) + 4), in.height, 0);
    if (editing && isFocusedView() && selStart == selEnd) {
      int cx = x + fm.stringWidth(s.substring(0, selStart));
      int h = fm.stringHeight();
      g.setColor(Color.black);
      g.fillRect(cx, in.y + (in.height - h) / 2, 1, h);
    }
  }

  // -------------------- mouse --------------------

  private int _indexAt(int x) {
    Rect in = _interior();
    FontMetrics fm = font().fontMetrics();
    String s = _shown();
    int cx = _textX(in, fm);
    for (int i = 0; i < s.length(); i++) {
      int w = fm.charWidth(s.charAt(i));
      if (x < cx + w / 2) return i;
      cx += w;
    }
    return s.length();
  }

  public boolean mouseDown(MouseEvent e) {
    if (!editable && !selectable) return false;
    if (!isFocusedView()) setFocusedView();
    if (e.clickCount() >= 2) {
      _moveTo(0, false);
      _moveTo(text.length(), true);
    } else {
      _moveTo(_indexAt(e.x), e.isShiftKeyDown());
    }
    return true;
  }

  public void mouseDragged(MouseEvent e) {
    _moveTo(_indexAt(e.x), true);
  }
}
