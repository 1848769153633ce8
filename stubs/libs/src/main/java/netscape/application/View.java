// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

import netscape.util.Vector;

/**
 * A rectangle in a view hierarchy. Contract for subclasses:
 * <ul>
 * <li>bounds is in the superview's coordinates; drawView(g), mouse events, viewForMouse(x, y) and
 * containsPoint(x, y) use the view's own coordinates (0, 0 = its top left corner).
 * <li>Drawing: setDirty(true) / addDirtyRect(r) queue a redraw, done at the end of the current
 * event by Application.drawAllDirtyViews(); draw() / draw(Rect) draw at once. Both end in
 * draw(Graphics, Rect), which clips, calls drawView(g) and then drawSubviews(g). A transparent view
 * (a plain View is one) is redrawn through its superview, so what lies beneath is drawn first.
 * Graphics go to the RootView's off-screen buffer and are copied to the window's panel when
 * disposed.
 * <li>Mouse: the RootView finds the view with viewForMouse and calls mouseDown; if it returns true,
 * that view gets the following mouseDragged and mouseUp. mouseEntered/mouseMoved/mouseExited go to
 * the view under the pointer.
 * <li>Keys go to the RootView's focusedView() (setFocusedView()), which gets willBecomeSelected and
 * startFocus, and on losing focus willBecomeUnselected and stopFocus. View.keyDown moves the focus
 * on Tab / back-tab to the next / previous view whose canBecomeSelectedView() is true; subclasses
 * pass keys they do not use to super.keyDown.
 * <li>Resizing calls didSizeBy(dw, dh), which lays out the subviews by their resize instructions
 * (or the LayoutManager).
 * </ul>
 */
public class View {
  public static final int RIGHT_MARGIN_CAN_CHANGE = 0;
  public static final int LEFT_MARGIN_CAN_CHANGE = 1;
  public static final int WIDTH_CAN_CHANGE = 2;
  public static final int BOTTOM_MARGIN_CAN_CHANGE = 4;
  public static final int TOP_MARGIN_CAN_CHANGE = 8;
  public static final int HEIGHT_CAN_CHANGE = 16;
  public static final int CENTER_HORIZ = 32;
  public static final int CENTER_VERT = 64;

  public Rect bounds = new Rect();

  View _superview;
  private final Vector _subviews = new Vector();
  private int _horizResize = RIGHT_MARGIN_CAN_CHANGE, _vertResize = BOTTOM_MARGIN_CAN_CHANGE;
  private boolean _autoResize = true, _buffered, _transparent;
  boolean _dirty;
  Rect _dirtyRect;
  private Size _minSize;
  private LayoutManager _layoutManager;

  public View() { }

  public View(int x, int y, int width, int height) {
    bounds.setBounds(x, y, width, height);
  }

  public View(Rect r) {
    this(r.x, r.y, r.width, r.height);
  }

  // Geometry ------------------------------------------------------------------------------

  public Rect bounds() { return new Rect(bounds); }
  public int x() { return bounds.x; }
  public int y() { return bounds.y; }
  public int width() { return bounds.width; }
  public int height() { return bounds.height; }
  public Rect localBounds() { return new Rect(0, 0, bounds.width, bounds.height); }

  public void moveTo(int x, int y) { setBounds(x, y, bounds.width, bounds.height); }
  public void moveBy(int dx, int dy) { setBounds(bounds.x + dx, bounds.y + dy, bounds.width, bounds.height); }
  public void sizeTo(int w, int h) { setBounds(bounds.x, bounds.y, w, h); }
  public void sizeBy(int dw, int dh) { setBounds(bounds.x, bounds.y, bounds.width + dw, bounds.height + dh); }
  public void setBounds(Rect r) { setBounds(r.x, r.y, r.width, r.height); }

  public void setBounds(int x, int y, int w, int h) {
    int dx = x - bounds.x, dy = y - bounds.y, dw = w - bounds.width, dh = h - bounds.height;
    if (dx == 0 && dy == 0 && dw == 0 && dh == 0) return;
    if (_superview != null) _superview.addDirtyRect(bounds());
    bounds.setBounds(x, y, w, h);
    if (dx != 0 || dy != 0) didMoveBy(dx, dy);
    if (dw != 0 || dh != 0) didSizeBy(dw, dh);
    setDirty(true);
  }

  public void didMoveBy(int dx, int dy) { }

  /** Called after a size change; lays out the subviews unless setAutoResizeSubviews(false). */
  public void didSizeBy(int dw, int dh) {
    if (_autoResize) layoutView(dw, dh);
  }

  public void setAutoResizeSubviews(boolean flag) { _autoResize = flag; }
  public boolean doesAutoResizeSubviews() { return _autoResize; }
  public void setLayoutManager(LayoutManager manager) { _layoutManager = manager; }
  public LayoutManager layoutManager() { return _layoutManager; }

  /** Moves and sizes the subviews for a size change of dw, dh. */
  public void layoutView(int dw, int dh) {
    if (_layoutManager != null) {
      _layoutManager.layoutView(this, dw, dh);
      return;
    }
    Object[] subs = _subviews.elementArray();
    for (int i = 0; i < subs.length; i++) ((View) subs[i]).superviewSizeChanged(dw, dh);
  }

  /** Applies the resize instructions for a size change of the superview. */
  public void superviewSizeChanged(int dw, int dh) {
    int x = bounds.x, y = bounds.y, w = bounds.width, h = bounds.height;
    if (_horizResize == LEFT_MARGIN_CAN_CHANGE) x += dw;
    else if (_horizResize == WIDTH_CAN_CHANGE) w += dw;
    else if (_horizResize == CENTER_HORIZ) x += dw / 2;
    if (_vertResize == TOP_MARGIN_CAN_CHANGE) y += dh;
    else if (_vertResize == HEIGHT_CAN_CHANGE) h += dh;
    else if (_vertResize == CENTER_VERT) y += dh / 2;
    setBounds(x, y, w, h);
  }

  public void setHorizResizeInstruction(int instruction) { _horizResize = instruction; }
  public int horizResizeInstruction() { return _horizResize; }
  public void setVertResizeInstruction(int instruction) { _vertResize = instruction; }
  public int vertResizeInstruction() { return _vertResize; }

  public Size minSize() { return _minSize == null ? new Size(0, 0) : new Size(_minSize); }
  public void setMinSize(int width, int height) { _minSize = new Size(width, height); }
  public void sizeToMinSize() {
    Size s = minSize();
    sizeTo(s.width, s.height);
  }

  // Hierarchy -----------------------------------------------------------------------------

  public void addSubview(View view) {
    if (view == null || view._superview == this) return;
    if (view._superview != null) view.removeFromSuperview();
    view._superview = this;
    _subviews.addElement(view);
    if (_layoutManager != null) _layoutManager.addSubview(view);
    view.setDirty(true);
  }

  /** Takes the view out of this view; removeFromSuperview() goes through here. */
  protected void removeSubview(View view) {
    if (view == null || !_subviews.removeElementIdentical(view)) return;
    RootView root = rootView();
    if (root != null) root.viewWillBeRemoved(view);
    if (_layoutManager != null) _layoutManager.removeSubview(view);
    if (view._superview == this) view._superview = null;
    addDirtyRect(view.bounds());
  }

  public void removeFromSuperview() {
    if (_superview != null) _superview.removeSubview(this);
  }

  public View superview() { return _superview; }

  /** The live list of subviews, back to front. */
  public Vector subviews() { return _subviews; }

  public RootView rootView() {
    View v = this;
    while (v._superview != null) v = v._superview;
    return v instanceof RootView ? (RootView) v : null;
  }

  public boolean isInViewHierarchy() { return rootView() != null; }

  public boolean descendsFrom(View view) {
    for (View v = this; v != null; v = v._superview) if (v == view) return true;
    return false;
  }

  // Coordinates ---------------------------------------------------------------------------

  /** This view's origin in its root view's coordinates. */
  Point absoluteOrigin() {
    Point p = new Point();
    for (View v = this; v._superview != null; v = v._superview) p.moveBy(v.bounds.x, v.bounds.y);
    return p;
  }

  /** The part of this view not clipped by its superviews, in root view coordinates. */
  Rect absoluteVisibleRect() {
    Point o = absoluteOrigin();
    Rect r = new Rect(o.x, o.y, bounds.width, bounds.height);
    Point so = new Point(o.x - bounds.x, o.y - bounds.y);
    for (View v = _superview; v != null; v = v._superview) {
      r.intersectWith(new Rect(so.x, so.y, v.bounds.width, v.bounds.height));
      if (v._superview != null) so.moveBy(-v.bounds.x, -v.bounds.y);
    }
    return r;
  }

  /** Converts (x, y) from this view's coordinates to view's (null: the root view's). */
  public void convertToView(View view, int x, int y, Point result) {
    Point o = absoluteOrigin();
    int ax = x + o.x, ay = y + o.y;
    if (view != null) {
      Point vo = view.absoluteOrigin();
      ax -= vo.x;
      ay -= vo.y;
    }
    result.moveTo(ax, ay);
  }

  public Point convertPointToView(View view, Point p) {
    Point r = new Point();
    convertToView(view, p.x, p.y, r);
    return r;
  }

  public Rect convertRectToView(View view, Rect rect) {
    Point p = new Point();
    convertToView(view, rect.x, rect.y, p);
    return new Rect(p.x, p.y, rect.width, rect.height);
  }

  /** (x, y) in this view's coordinates. */
  public boolean containsPoint(int x, int y) {
    return Rect.contains(0, 0, bounds.width, bounds.height, x, y);
  }

  /** The deepest view at (x, y) (this view's coordinates), or null when outside. */
  public View viewForMouse(int x, int y) {
    if (!containsPoint(x, y)) return null;
    for (int i = _subviews.count() - 1; i >= 0; i--) {
      View sub = (View) _subviews.elementAt(i);
      View v = sub.viewForMouse(x - sub.bounds.x, y - sub.bounds.y);
      if (v != null) return v;
    }
    return this;
  }

  public void scrollRectToVisible(Rect rect) {
    if (_superview != null) _superview.scrollRectToVisible(new Rect(rect.x + bounds.x, rect.y + bounds.y, rect.width, rect.height));
  }

  // Drawing -------------------------------------------------------------------------------

  public void setBuffered(boolean flag) { _buffered = flag; }
  public boolean isBuffered() { return _buffered; }
  public void setTransparent(boolean flag) { _transparent = flag; }
  /** A plain View draws nothing, so it is transparent too. */
  public boolean isTransparent() { return _transparent || getClass() == View.class; }

  /** Queues (true) or drops (false) a redraw of the whole view. */
  public void setDirty(boolean flag) {
    if (!flag) {
      _dirty = false;
      _dirtyRect = null;
      return;
    }
    // Outside a window nothing is queued: the view is drawn whole when it joins one (addSubview).
    RootView root = rootView();
    if (root == null) return;
    _dirty = true;
    _dirtyRect = null;
    root.viewBecameDirty(this);
  }

  /** Queues a redraw of rect (this view's coordinates; null: all of it). */
  public void addDirtyRect(Rect rect) {
    if (rect == null) {
      setDirty(true);
      return;
    }
    RootView root = rootView();
    if (root == null || (_dirty && _dirtyRect == null)) return;
    if (_dirtyRect == null) _dirtyRect = new Rect(rect);
    else _dirtyRect.unionWith(rect);
    _dirty = true;
    root.viewBecameDirty(this);
  }

  public boolean isDirty() { return _dirty; }

  /** True when the view is in a window on the screen. */
  public boolean canDraw() {
    RootView root = rootView();
    return root != null && root.panel() != null && root.panel().isShowing();
  }

  public Graphics createGraphics() { return new Graphics(this); }

  public void draw() { draw((Rect) null); }

  /** Draws rect (this view's coordinates; null: all) now. */
  public void draw(Rect rect) {
    if (!canDraw()) return;
    if (isTransparent() && _superview != null) {
      Rect r = rect == null ? localBounds() : new Rect(rect);
      r.moveBy(bounds.x, bounds.y);
      _superview.draw(r);
      return;
    }
    Graphics g = createGraphics();
    if (g == null) return;
    try {
      draw(g, rect == null ? localBounds() : rect);
    } finally {
      g.dispose();
    }
  }

  /** Clips g to rect (this view's coordinates), then calls drawView and drawSubviews. */
  public void draw(Graphics g, Rect rect) {
    g.pushState();
    try {
      g.setClipRect(rect == null ? localBounds() : rect);
      drawView(g);
      drawSubviews(g);
    } finally {
      g.popState();
    }
  }

  /** Draws the view's own content, in its coordinates; the default draws nothing. */
  public void drawView(Graphics g) { }

  public void drawSubviews(Graphics g) {
    Rect clip = g.clipRect();
    Object[] subs = _subviews.elementArray();
    for (int i = 0; i < subs.length; i++) {
      View sub = (View) subs[i];
      Rect r = new Rect(sub.bounds);
      r.intersectWith(clip);
      if (r.isEmpty()) continue;
      r.moveBy(-sub.bounds.x, -sub.bounds.y);
      g.pushState();
      try {
        g.translate(sub.bounds.x, sub.bounds.y);
        sub.draw(g, r);
      } finally {
        g.popState();
      }
    }
  }

  // Focus ---------------------------------------------------------------------------------

  /** Makes this view the focused view of its root view. */
  public void setFocusedView() {
    RootView root = rootView();
    if (root != null) root.setFocusedView(this);
  }

  public boolean isFocusedView() {
    RootView root = rootView();
    return root != null && root.focusedView() == this;
  }

  public boolean canBecomeSelectedView() { return false; }
  public void willBecomeSelected() { }
  public void willBecomeUnselected() { }
  public void startFocus() { }
  public void stopFocus() { }

  // Events --------------------------------------------------------------------------------

  /** Return true to receive the following mouseDragged and mouseUp. */
  public boolean mouseDown(MouseEvent event) { return false; }
  public void mouseDragged(MouseEvent event) { }
  public void mouseUp(MouseEvent event) { }
  public void mouseEntered(MouseEvent event) { }
  public void mouseMoved(MouseEvent event) { }
  public void mouseExited(MouseEvent event) { }
  public boolean wantsMouseEventCoalescing() { return true; }

  /** Tab and back-tab move the focus; other keys are ignored. */
  public void keyDown(KeyEvent event) {
    RootView root = rootView();
    if (root == null) return;
    if (event.isTabKey()) root.selectNextSelectableView();
    else if (event.isBackTabKey()) root.selectPreviousSelectableView();
  }

  public void keyUp(KeyEvent event) { }

  /** The destination for a drag over (x, y), or null. */
  public DragDestination acceptsDrag(DragSession session, int x, int y) { return null; }

  public String toString() { return getClass().getName() + bounds; }
}
