// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;

/**
 * A top-level window: type 1 a titled frame (default), type 0 borderless. Its FoundationPanel and
 * RootView exist from the constructor on; the AWT window is made at the first show() through the
 * protected factories (createFrame / createWindow, or createDialog for showModally). Geometry is
 * the outer bounds. show()/hide() ask the owner first (windowWillShow / windowWillHide may refuse)
 * and tell it afterwards. showModally() returns when the window is hidden.
 */
public class ExternalWindow implements Window {
  public static final int BLANK_TYPE = 0;
  public static final int TITLE_TYPE = 1;

  private static int _showCount;
  private static Insets _frameInsets;

  private final int _type;
  private final FoundationPanel _panel;
  private java.awt.Window _awtWindow;
  private WindowOwner _owner;
  private String _title = "";
  private final Rect _bounds = new Rect(0, 0, 0, 0);
  private Size _minSize;
  private boolean _resizable = true, _modal;
  private volatile boolean _visible;
  int _showSerial;

  private final EventProcessor _windowEvents = new EventProcessor() {
    public void processEvent(Event event) {
      if (event.type() == 1) hide();
      else if (_owner != null && event.type() == 2) _owner.windowDidBecomeMain(ExternalWindow.this);
      else if (_owner != null && event.type() == 3) _owner.windowDidResignMain(ExternalWindow.this);
    }
  };

  public ExternalWindow() {
    this(TITLE_TYPE);
  }

  public ExternalWindow(int type) {
    _type = type;
    _panel = createPanel();
    _panel._externalWindow = this;
  }

  static synchronized int showCount() { return _showCount; }

  public int type() { return _type; }
  public FoundationPanel panel() { return _panel; }
  public RootView rootView() { return _panel.rootView(); }
  public void addSubview(View view) { rootView().addSubview(view); }
  public void setOwner(WindowOwner owner) { _owner = owner; }
  public WindowOwner owner() { return _owner; }
  public Object menu() { return null; }
  java.awt.Window awtWindow() { return _awtWindow; }

  public void setTitle(String title) {
    _title = title == null ? "" : title;
    if (_awtWindow instanceof Frame) ((Frame) _awtWindow).setTitle(_title);
    else if (_awtWindow instanceof java.awt.Dialog) ((java.awt.Dialog) _awtWindow).setTitle(_title);
  }

  public String title() { return _title; }

  public void setResizable(boolean flag) {
    _resizable = flag;
    if (_awtWindow instanceof Frame) ((Frame) _awtWindow).setResizable(flag);
    else if (_awtWindow instanceof java.awt.Dialog) ((java.awt.Dialog) _awtWindow).setResizable(flag);
  }

  public boolean isResizable() { return _resizable; }

  public void setMinSize(int width, int height) {
    _minSize = new Size(width, height);
    if (_awtWindow != null) _awtWindow.setMinimumSize(new Dimension(width, height));
  }

  public Size minSize() { return _minSize == null ? new Size(0, 0) : new Size(_minSize); }

  // Geometry ------------------------------------------------------------------------------

  public Rect bounds() {
    if (_awtWindow != null) {
      java.awt.Rectangle r = _awtWindow.getBounds();
      return new Rect(r.x, r.y, r.width, r.height);
    }
    return new Rect(_bounds);
  }

  public void setBounds(int x, int y, int width, int height) {
    Rect old = bounds();
    // The owner hears of a change of a sized window before it is made (bounds() still the old
    // ones) and may adjust it; the field, as a subclass may answer owner() with another owner.
    if (_owner != null && old.width > 0 && (width != old.width || height != old.height)) {
      Size delta = new Size(width - old.width, height - old.height);
      _owner.windowWillSizeBy(this, delta);
      width = old.width + delta.width;
      height = old.height + delta.height;
    }
    _bounds.setBounds(x, y, width, height);
    if (_awtWindow != null) {
      _awtWindow.setBounds(x, y, width, height);
      FoundationPanel.fill(_awtWindow);
    } else {
      Insets in = insets();
      _panel.setBounds(0, 0, width - in.left - in.right, height - in.top - in.bottom);
    }
    Application app = Application.application();
    if (app == null || app.isEventThread()) _panel.sizeRootView();
  }

  public void setBounds(Rect r) { setBounds(r.x, r.y, r.width, r.height); }

  public void moveTo(int x, int y) {
    Rect b = bounds();
    setBounds(x, y, b.width, b.height);
  }

  public void moveBy(int dx, int dy) {
    Rect b = bounds();
    setBounds(b.x + dx, b.y + dy, b.width, b.height);
  }

  public void sizeTo(int width, int height) {
    Rect b = bounds();
    setBounds(b.x, b.y, width, height);
  }

  public void sizeBy(int dw, int dh) {
    Rect b = bounds();
    setBounds(b.x, b.y, b.width + dw, b.height + dh);
  }

  public void center() {
    Dimension s = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
    Rect b = bounds();
    moveTo((s.width - b.width) / 2, (s.height - b.height) / 2);
  }

  /** The decoration around the content: the AWT window's insets, or an estimate before it exists. */
  private Insets insets() {
    if (_awtWindow != null && _awtWindow.isDisplayable()) return _awtWindow.getInsets();
    if (_type == BLANK_TYPE) return new Insets(0, 0, 0, 0);
    return estimatedFrameInsets();
  }

  private static synchronized Insets estimatedFrameInsets() {
    if (_frameInsets == null) {
      _frameInsets = new Insets(0, 0, 0, 0);
      try {
        Frame f = new Frame();
        f.addNotify();
        _frameInsets = f.getInsets();
        f.dispose();
      } catch (Throwable t) { }
    }
    return (Insets) _frameInsets.clone();
  }

  public Size windowSizeForContentSize(int width, int height) {
    Insets in = insets();
    return new Size(width + in.left + in.right, height + in.top + in.bottom);
  }

  public Size contentSize() {
    Rect b = bounds();
    Insets in = insets();
    return new Size(b.width - in.left - in.right, b.height - in.top - in.bottom);
  }

  // AWT window ----------------------------------------------------------------------------

  protected FoundationFrame createFrame() {
    FoundationFrame f = new FoundationFrame();
    f.setTitle(_title);
    return f;
  }

  protected FoundationWindow createWindow() {
    return new FoundationWindow(applicationFrame());
  }

  protected FoundationDialog createDialog() {
    FoundationDialog d = new FoundationDialog(applicationFrame(), false);
    d.setTitle(_title);
    return d;
  }

  protected FoundationPanel createPanel() {
    return new FoundationPanel();
  }

  /** The frame around the main root view, or null. */
  private static Frame applicationFrame() {
    Application app = Application.application();
    RootView main = app == null ? null : app.mainRootView();
    return main == null ? null : AWTCompatibility.awtFrameForRootView(main);
  }

  private void makeAWTWindow() {
    Rect b = new Rect(_bounds);
    java.awt.Window w = _modal ? createDialog() : (_type == BLANK_TYPE ? createWindow() : createFrame());
    if (w instanceof Frame) {
      ((Frame) w).setTitle(_title);
      ((Frame) w).setResizable(_resizable);
    } else if (w instanceof java.awt.Dialog) {
      ((java.awt.Dialog) w).setTitle(_title);
      ((java.awt.Dialog) w).setResizable(_resizable);
    }
    w.add(_panel);
    if (_minSize != null) w.setMinimumSize(new Dimension(_minSize.width, _minSize.height));
    w.addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(java.awt.event.WindowEvent e) { post(1); }
      public void windowActivated(java.awt.event.WindowEvent e) { post(2); }
      public void windowDeactivated(java.awt.event.WindowEvent e) { post(3); }
    });
    _awtWindow = w;
    w.addNotify();
    setBounds(b.x, b.y, b.width, b.height);
  }

  private void post(int type) {
    Event e = new Event();
    e.setType(type);
    e.setProcessor(_windowEvents);
    Application app = Application.application();
    if (app != null) app.eventLoop().addEvent(e);
    else _windowEvents.processEvent(e);
  }

  // Showing -------------------------------------------------------------------------------

  public boolean isVisible() { return _visible; }

  public void show() {
    if (_visible) {
      moveToFront();
      return;
    }
    if (_owner != null && !_owner.windowWillShow(this)) return;
    if (_awtWindow == null) makeAWTWindow();
    synchronized (ExternalWindow.class) {
      _showSerial = ++_showCount;
    }
    _visible = true;
    Application app = Application.application();
    if (app != null) {
      app.externalWindows().addElementIfAbsent(this);
      app.rootViews().addElementIfAbsent(rootView());
    }
    _awtWindow.setVisible(true);
    if (_type != BLANK_TYPE) _panel.requestFocus();
    rootView().setDirty(true);
    notePointer();
    if (_owner != null) _owner.windowDidShow(this);
  }

  /**
   * Like a window shown under the pointer, the root view hears where the pointer is, even when it
   * is outside: a menu takes that as where the pointer was when it popped up.
   */
  private void notePointer() {
    Application app = Application.application();
    java.awt.PointerInfo pointer = java.awt.MouseInfo.getPointerInfo();
    if (app == null || pointer == null || !_panel.isShowing()) return;
    java.awt.Point at = pointer.getLocation(), o = _panel.getLocationOnScreen();
    MouseEvent e = new MouseEvent(System.currentTimeMillis(), MouseEvent.MOUSE_MOVED, at.x - o.x, at.y - o.y, 0);
    e.setProcessor(rootView());
    app.eventLoop().addEvent(e);
  }

  /** Shows the window and processes events until it is hidden; other windows get no input meanwhile. */
  public void showModally() {
    _modal = true;
    show();
    Application app = Application.application();
    if (!_visible || app == null) return;
    View modal = rootView();
    app.beginModalSessionForView(modal);
    try {
      EventLoop loop = app.eventLoop();
      while (_visible) {
        Event e = loop.getNextEvent();
        try {
          loop.processEvent(e);
        } catch (RuntimeException ex) {
          ex.printStackTrace();
        }
      }
    } finally {
      app.endModalSessionForView(modal);
    }
  }

  public void hide() {
    if (!_visible) return;
    if (_owner != null && !_owner.windowWillHide(this)) return;
    _visible = false;
    if (_awtWindow != null) _awtWindow.setVisible(false);
    Application app = Application.application();
    if (app != null) {
      app.externalWindows().removeElementIdentical(this);
      app.rootViews().removeElementIdentical(rootView());
    }
    if (_owner != null) _owner.windowDidHide(this);
    if (app != null && !app.isEventThread()) app.wakeUp();
  }

  public void dispose() {
    hide();
    if (_awtWindow != null) {
      _bounds.setBounds(bounds());
      _awtWindow.dispose();
      _awtWindow = null;
    }
  }

  public void moveToFront() {
    if (_awtWindow != null) _awtWindow.toFront();
  }

  /** "show" and "hide" show and hide the window. */
  public void performCommand(String command, Object data) {
    if ("show".equals(command)) show();
    else if ("hide".equals(command)) hide();
  }

  public String toString() { return getClass().getName() + "(" + _title + ")"; }
}
