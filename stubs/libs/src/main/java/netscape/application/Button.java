// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/**
 * A push button (type 0), toggle/check box (1) or radio button (2, clicking one turns off the
 * other radio buttons of the same superview). A click inside sends command() to target().
 * drawView calls the hooks drawViewBackground (border and fill; it may shrink the interior rect
 * it is given), drawViewInterior (image and title) and drawViewTitleInRect.
 */
public class Button extends View implements Target {
  private String title = "", command;
  private Target target;
  private Font font;
  private Image image, altImage;
  private Color raisedColor = Color.lightGray, loweredColor = Color.lightGray;
  private Color titleColor = Color.black, disabledTitleColor = Color.gray;
  private Border raisedBorder = BezelBorder.raisedBezel(), loweredBorder = BezelBorder.loweredBezel();
  private boolean enabled = true, state, bordered = true, highlighted;
  private int type, imagePosition;

  public Button() {
    this(0, 0, 0, 0);
  }

  public Button(int x, int y, int width, int height) {
    super(x, y, width, height);
  }

  public void setTitle(String t) { title = t == null ? "" : t; setDirty(true); }
  public String title() { return title; }
  public void setCommand(String c) { command = c; }
  public void setTarget(Target t) { target = t; }
  public void setEnabled(boolean e) { enabled = e; setDirty(true); }
  public boolean isEnabled() { return enabled; }
  public void setState(boolean s) { state = s; setDirty(true); }
  public boolean state() { return state; }
  public void setType(int t) { type = t; setDirty(true); }
  public int type() { return type; }
  public void setRaisedColor(Color c) { raisedColor = c; setDirty(true); }
  public Color raisedColor() { return raisedColor; }
  public Color loweredColor() { return loweredColor; }
  public void setRaisedBorder(Border b) { raisedBorder = b; setDirty(true); }
  public Border raisedBorder() { return raisedBorder; }
  public void setLoweredBorder(Border b) { loweredBorder = b; setDirty(true); }
  public Border loweredBorder() { return loweredBorder; }
  public void setBordered(boolean b) { bordered = b; setDirty(true); }
  public boolean isBordered() { return bordered; }
  public void setTitleColor(Color c) { titleColor = c; setDirty(true); }
  public Color titleColor() { return titleColor; }
  public Color disabledTitleColor() { return disabledTitleColor; }
  public void setFont(Font f) { font = f; setDirty(true); }
  public Font font() { return font != null ? font : Font.defaultFont(); }
  public void setImage(Image i) { image = i; setDirty(true); }
  public void setAltImage(Image i) { altImage = i; setDirty(true); }
  /** 0: image at the left of the title (the only position used); otherwise centered alone. */
  public void setImagePosition(int p) { imagePosition = p; setDirty(true); }

  /** Sends command() to target(), with this button as the data. */
  public void sendCommand() {
    if (target != null) target.performCommand(command, this);
  }

  /** Acts as if clicked: changes the state by type, then sends the command. */
  public void click() {
    if (!enabled) return;
    if (type == 1) setState(!state);
    else if (type == 2) _turnOn();
    sendCommand();
  }

  private void _turnOn() {
    setState(true);
    if (superview() == null) return;
    Object[] subs = superview().subviews().elementArray();
    for (int i = 0; i < subs.length; i++) {
      if (subs[i] != this && subs[i] instanceof Button && ((Button)subs[i]).type == 2) ((Button)subs[i]).setState(false);
    }
  }

  /** Commands a Target understands: "click" and "sendCommand". */
  public void performCommand(String cmd, Object data) {
    if ("click".equals(cmd)) click();
    else if ("sendCommand".equals(cmd)) sendCommand();
  }

  public boolean canBecomeSelectedView() { return enabled; }

  // -------------------- events --------------------

  public boolean mouseDown(MouseEvent e) {
    if (!enabled) return false;
    highlighted = true;
    setDirty(true);
    return true;
  }

  public void mouseDragged(MouseEvent e) {
    boolean in = containsPoint(e.x, e.y);
    if (in != highlighted) {
      highlighted = in;
      setDirty(true);
    }
  }

  public void mouseUp(MouseEvent e) {
    boolean in = highlighted && containsPoint(e.x, e.y);
    highlighted = false;
    setDirty(true);
    if (in) click();
  }

  /** Space clicks the button; other keys (Tab) go to View. */
  public void keyDown(KeyEvent e) {
    if (e.key == ' ' && enabled) click();
    else super.keyDown(e);
  }

  // -------------------- drawing --------------------

  public Size minSize() {
    Image img = image;
    FontMetrics fm = font().fontMetrics();
    int w = 0, h = 0;
    if (img != null) {
      w = img.width();
      h = img.height();
    }
    if (title.length() > 0) {
      w += fm.stringWidth(title) + (img != null ? 2 : 0);
      h = Math.max(h, fm.stringHeight());
    }
    Border b = bordered ? raisedBorder : null;
    if (b != null) {
      w += b.widthMargin();
      h += b.heightMargin();
    }
    return new Size(w + 4, h + 2);
  }

  public void drawView(Graphics g) {
    boolean pressed = highlighted || state;
    Rect r = localBounds();
    drawViewBackground(g, r, pressed);
    Image img = image;
    if ((state || (highlighted && type == 0)) && altImage != null) img = altImage;
    drawViewInterior(g, title, img, r);
  }

  /** Draws the border and the fill; rect is the interior and may be changed in place. */
  protected void drawViewBackground(Graphics g, Rect rect, boolean pressed) {
    Border b = pressed ? loweredBorder : raisedBorder;
    if (bordered && b != null) {
      b.drawInRect(g, 0, 0, bounds.width, bounds.height);
      Rect in = b.interiorRect(0, 0, bounds.width, bounds.height);
      if (!isTransparent()) {
        g.setColor(pressed ? loweredColor : raisedColor);
        g.fillRect(in);
      }
      rect.x = in.x;
      rect.y = in.y;
      rect.width = in.width;
      rect.height = in.height;
    } else if (!isTransparent()) {
      g.setColor(pressed ? loweredColor : raisedColor);
      g.fillRect(0, 0, bounds.width, bounds.height);
    }
  }

  /** Draws image (centered alone, or at the left of the title) and the title in rect. */
  protected void drawViewInterior(Graphics g, String title, Image image, Rect rect) {
    Rect tr = new Rect(rect);
    int align = 1;
    if (image != null) {
      boolean titled = title != null && title.length() > 0;
      int ix = titled && imagePosition == 0 ? rect.x : rect.x + (rect.width - image.width()) / 2;
      image.drawAt(g, ix, rect.y + (rect.height - image.height()) / 2);
      if (titled && imagePosition == 0) {
        tr.x = ix + image.width() + 2;
        tr.width = rect.maxX() - tr.x;
        align = 0;
      }
    }
    drawViewTitleInRect(g, title, font(), tr, align);
  }

  protected void drawViewTitleInRect(Graphics g, String title, Font font, Rect rect, int alignment) {
    if (title == null || title.length() == 0) return;
    g.setFont(font);
    g.setColor(enabled ? titleColor : disabledTitleColor);
    g.drawStringInRect(title, rect, alignment);
  }
}
