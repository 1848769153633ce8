// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * The top view of a window, hosted by a FoundationPanel. It receives the window's mouse and key
 * events from the EventLoop (processEvent) and hands them to its views (see View), keeps the focused
 * view, and draws through an off-screen buffer that the panel copies to the screen.
 */
public class RootView extends View implements EventProcessor {
  private static final LinkedHashSet<RootView> _dirtyRoots = new LinkedHashSet<RootView>();
  private static boolean _drawQueued;

  FoundationPanel _panel;
  private Color _color = Color.lightGray;
  private View _focusedView, _defaultSelectedView, _mouseDownView, _mouseOverView;
  private RootView _dragTarget;
  private int _pressSerial;
  private final ArrayList<View> _dirtyViews = new ArrayList<View>();
  private BufferedImage _buffer;

  public RootView() { }

  public FoundationPanel panel() { return _panel; }

  public ExternalWindow externalWindow() { return _panel == null ? null : _panel._externalWindow; }

  public void setColor(Color color) {
    _color = color;
    setDirty(true);
  }

  public Color color() { return _color; }

  public void drawView(Graphics g) {
    if (_color != null) {
      g.setColor(_color);
      g.fillRect(0, 0, width(), height());
    }
  }

  public void didSizeBy(int dw, int dh) {
    super.didSizeBy(dw, dh);
    setDirty(true);
  }

  /** Draws rect (null: all) now. */
  public void redraw(Rect rect) { draw(rect); }

  // Cursor --------------------------------------------------------------------------------

  /** Shows a java.awt.Cursor type (3 = wait) over the whole window until removed. */
  public void setOverrideCursor(int cursor) {
    if (_panel != null) _panel.setCursor(java.awt.Cursor.getPredefinedCursor(cursor));
  }

  public void removeOverrideCursor() {
    if (_panel != null) _panel.setCursor(java.awt.Cursor.getDefaultCursor());
  }

  // Focus ---------------------------------------------------------------------------------

  public View focusedView() { return _focusedView; }

  /** Moves the key focus to view (null: none), calling the focus hooks of both views. */
  public void setFocusedView(View view) {
    View old = _focusedView;
    if (view == old) return;
    _focusedView = view;
    if (old != null) {
      old.willBecomeUnselected();
      old.stopFocus();
    }
    if (view != null && _focusedView == view) {
      view.willBecomeSelected();
      view.startFocus();
    }
  }

  public void setDefaultSelectedView(View view) { _defaultSelectedView = view; }
  public View defaultSelectedView() { return _defaultSelectedView; }

  public void selectNextSelectableView() { selectNeighbour(1); }
  public void selectPreviousSelectableView() { selectNeighbour(-1); }

  private void selectNeighbour(int step) {
    ArrayList<View> list = new ArrayList<View>();
    collectSelectable(this, list);
    if (list.isEmpty()) return;
    View from = _focusedView != null ? _focusedView : _defaultSelectedView;
    int i = list.indexOf(from);
    if (i < 0) i = step > 0 ? -1 : 0;
    setFocusedView(list.get((i + step + list.size()) % list.size()));
  }

  private static void collectSelectable(View v, ArrayList<View> list) {
    Object[] subs = v.subviews().elementArray();
    for (int i = 0; i < subs.length; i++) {
      View s = (View) subs[i];
      if (s.canBecomeSelectedView()) list.add(s);
      collectSelectable(s, list);
    }
  }

  /** Forgets the view that took the last mouse down (a DragSession took the mouse up). */
  void endMouseTracking() { _mouseDownView = null; }

  /** Forgets a view (and its subviews) leaving the hierarchy. */
  void viewWillBeRemoved(View view) {
    if (_focusedView != null && _focusedView.descendsFrom(view)) setFocusedView(null);
    if (_mouseDownView != null && _mouseDownView.descendsFrom(view)) _mouseDownView = null;
    if (_mouseOverView != null && _mouseOverView.descendsFrom(view)) _mouseOverView = null;
  }

  // Events --------------------------------------------------------------------------------

  /**
   * During a modal session (Application.beginModalSessionForView), true for views outside the
   * modal view, unless this window was shown after the session began (a menu or alert on top).
   */
  public boolean viewExcludedFromModalSession(View view) {
    Application app = Application.application();
    View modal = app == null ? null : app.modalView();
    if (modal == null || view == null || view.descendsFrom(modal)) return false;
    ExternalWindow w = externalWindow();
    return w == null || w._showSerial <= app.modalSerial();
  }

  /** Delivers mouse events to the view under the pointer (or the tracking view) and keys to the focused view. */
  public void processEvent(Event event) {
    if (event instanceof MouseEvent) processMouseEvent((MouseEvent) event);
    else if (event instanceof KeyEvent) processKeyEvent((KeyEvent) event);
  }

  private View hitView(int x, int y) {
    View v = viewForMouse(x, y);
    return v == null ? this : v;
  }

  private static MouseEvent localEvent(MouseEvent e, View v) {
    MouseEvent c = (MouseEvent) e.clone();
    Point o = v.absoluteOrigin();
    c.x -= o.x;
    c.y -= o.y;
    return c;
  }

  private void processMouseEvent(MouseEvent e) {
    View v;
    switch (e.type()) {
    case MouseEvent.MOUSE_DOWN:
      _mouseDownView = null;
      _dragTarget = null;
      _pressSerial = ExternalWindow.showCount();
      v = hitView(e.x, e.y);
      if (viewExcludedFromModalSession(v)) return;
      if (v.mouseDown(localEvent(e, v))) _mouseDownView = v;
      break;
    case MouseEvent.MOUSE_DRAGGED:
      if (_mouseDownView != null) _mouseDownView.mouseDragged(localEvent(e, _mouseDownView));
      else _dragTarget = forward(e, null);
      break;
    case MouseEvent.MOUSE_UP:
      v = _mouseDownView;
      _mouseDownView = null;
      if (v != null) v.mouseUp(localEvent(e, v));
      else if (_dragTarget != null) forward(e, _dragTarget);
      _dragTarget = null;
      break;
    case MouseEvent.MOUSE_ENTERED:
    case MouseEvent.MOUSE_MOVED:
      v = hitView(e.x, e.y);
      if (viewExcludedFromModalSession(v)) v = null;
      if (v != _mouseOverView) {
        View old = _mouseOverView;
        _mouseOverView = v;
        if (old != null && old.isInViewHierarchy()) old.mouseExited(localEvent(e, old));
        if (v != null) v.mouseEntered(localEvent(e, v));
      } else if (v != null) {
        v.mouseMoved(localEvent(e, v));
      }
      break;
    case MouseEvent.MOUSE_EXITED:
      v = _mouseOverView;
      _mouseOverView = null;
      if (v != null && v.isInViewHierarchy()) v.mouseExited(localEvent(e, v));
      break;
    }
  }

  /**
   * A press no view took does not hold the mouse: its drags go to a window it showed (a menu it
   * popped up) when under the pointer, and so does its release if the last drag went there (only).
   * Returns the root view the event went to, or null.
   */
  private RootView forward(MouseEvent e, RootView only) {
    Application app = Application.application();
    if (app == null || _panel == null || !_panel.isShowing()) return null;
    java.awt.Point o = _panel.getLocationOnScreen();
    Object[] roots = app.rootViews().elementArray();
    for (int i = roots.length - 1; i >= 0; i--) {
      RootView r = (RootView) roots[i];
      ExternalWindow w = r.externalWindow();
      if (w == null || w._showSerial <= _pressSerial || !r._panel.isShowing() || (only != null && r != only)) continue;
      java.awt.Point q = r._panel.getLocationOnScreen();
      MouseEvent c = (MouseEvent) e.clone();
      c.x += o.x - q.x;
      c.y += o.y - q.y;
      if (!r._panel.contains(c.x, c.y)) continue;
      View v = r.hitView(c.x, c.y);
      if (r.viewExcludedFromModalSession(v)) return null;
      if (e.type() == MouseEvent.MOUSE_UP) v.mouseUp(localEvent(c, v));
      else v.mouseDragged(localEvent(c, v));
      return r;
    }
    return null;
  }

  private void processKeyEvent(KeyEvent e) {
    View v = _focusedView != null && _focusedView.rootView() == this ? _focusedView : this;
    if (viewExcludedFromModalSession(v)) return;
    if (e.type() == KeyEvent.KEY_UP) v.keyUp(e);
    else v.keyDown(e);
  }

  // Drawing -------------------------------------------------------------------------------

  void viewBecameDirty(View view) {
    synchronized (_dirtyRoots) {
      if (!_dirtyViews.contains(view)) _dirtyViews.add(view);
      _dirtyRoots.add(this);
    }
    Application app = Application.application();
    if (app != null) {
      if (!app.isEventThread()) app.wakeUp();
      return;
    }
    synchronized (_dirtyRoots) {
      if (_drawQueued) return;
      _drawQueued = true;
    }
    java.awt.EventQueue.invokeLater(new Runnable() {
      public void run() { drawAllDirtyRoots(); }
    });
  }

  /** Draws every view marked dirty, in every root view. */
  static void drawAllDirtyRoots() {
    RootView[] roots;
    synchronized (_dirtyRoots) {
      _drawQueued = false;
      roots = _dirtyRoots.toArray(new RootView[0]);
      _dirtyRoots.clear();
    }
    for (int i = 0; i < roots.length; i++) roots[i].drawDirtyViews();
  }

  private void drawDirtyViews() {
    View[] views;
    Rect[] rects;
    synchronized (_dirtyRoots) {
      views = _dirtyViews.toArray(new View[0]);
      _dirtyViews.clear();
      rects = new Rect[views.length];
      for (int i = 0; i < views.length; i++) {
        rects[i] = views[i]._dirtyRect;
        if (!views[i]._dirty) views[i] = null;
      }
    }
    boolean[] draw = new boolean[views.length];
    for (int i = 0; i < views.length; i++)
      draw[i] = views[i] != null && views[i].rootView() == this && !coveredByDirtyAncestor(views[i]);
    for (int i = 0; i < views.length; i++) {
      if (views[i] != null) {
        views[i]._dirty = false;
        views[i]._dirtyRect = null;
      }
    }
    for (int i = 0; i < views.length; i++) if (draw[i] && views[i].canDraw()) views[i].draw(rects[i]);
  }

  private static boolean coveredByDirtyAncestor(View v) {
    for (View a = v._superview; a != null; a = a._superview) if (a._dirty && a._dirtyRect == null) return true;
    return false;
  }

  /** The off-screen image views draw into; sized like this view. */
  synchronized BufferedImage buffer() {
    int w = Math.max(1, width()), h = Math.max(1, height());
    if (_buffer == null || _buffer.getWidth() != w || _buffer.getHeight() != h)
      _buffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    return _buffer;
  }

  /** The buffer if it matches the current size, else null. */
  synchronized BufferedImage currentBuffer() {
    if (_buffer == null || _buffer.getWidth() != Math.max(1, width()) || _buffer.getHeight() != Math.max(1, height()))
      return null;
    return _buffer;
  }

  /** Copies rect (root coordinates) of the buffer onto the panel. */
  void flushToScreen(Rect r) {
    BufferedImage b = currentBuffer();
    if (_panel == null || b == null || r == null || r.isEmpty()) return;
    java.awt.Graphics pg = _panel.getGraphics();
    if (pg == null) return;
    try {
      pg.drawImage(b, r.x, r.y, r.maxX(), r.maxY(), r.x, r.y, r.maxX(), r.maxY(), null);
    } finally {
      pg.dispose();
    }
  }
}
