// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.image.BufferedImage;

/**
 * The AWT panel that hosts a RootView. It receives input through the JDK 1.0 methods
 * (mouseDown(Event, int, int) ... keyDown(Event, int)), which subclasses may override and pass on
 * with super, and queues it as MouseEvents / KeyEvents for the root view on the application's
 * EventLoop. It registers no AWT listeners, so AWT keeps calling those methods. paint() copies the
 * root view's off-screen buffer; a size change resizes the root view.
 */
public class FoundationPanel extends java.awt.Panel {
  ExternalWindow _externalWindow;
  private RootView _rootView;

  private final EventProcessor _resizer = new EventProcessor() {
    public void processEvent(Event event) { sizeRootView(); }
  };

  public FoundationPanel() {
    setFocusTraversalKeysEnabled(false);
    setRootView(new RootView());
  }

  public FoundationPanel(int width, int height) {
    this();
    setBounds(0, 0, width, height);
  }

  public RootView rootView() { return _rootView; }

  public void setRootView(RootView rootView) {
    if (_rootView != null && _rootView._panel == this) _rootView._panel = null;
    _rootView = rootView;
    if (rootView == null) return;
    rootView._panel = this;
    Dimension d = getSize();
    if (d.width > 0 || d.height > 0) rootView.sizeTo(d.width, d.height);
    rootView.setDirty(true);
  }

  /** Places each FoundationPanel in the container over the area inside its insets. */
  static void fill(Container c) {
    Insets in = c.getInsets();
    Dimension d = c.getSize();
    for (int i = 0; i < c.getComponentCount(); i++) {
      Component p = c.getComponent(i);
      if (p instanceof FoundationPanel)
        p.setBounds(in.left, in.top, d.width - in.left - in.right, d.height - in.top - in.bottom);
    }
  }

  // Size ----------------------------------------------------------------------------------

  public void reshape(int x, int y, int width, int height) {
    super.reshape(x, y, width, height);
    Application app = Application.application();
    if (app == null || app.isEventThread()) {
      sizeRootView();
    } else {
      Event e = new Event();
      e.setProcessor(_resizer);
      app.eventLoop().addEvent(e);
    }
  }

  /** Sizes the root view like the panel; the window's owner may adjust a change first. */
  void sizeRootView() {
    RootView root = _rootView;
    if (root == null) return;
    Dimension d = getSize();
    int dw = d.width - root.width(), dh = d.height - root.height();
    if (dw == 0 && dh == 0) return;
    ExternalWindow w = _externalWindow;
    if (w != null && w.owner() != null && root.width() > 0) {
      Size delta = new Size(dw, dh);
      w.owner().windowWillSizeBy(w, delta);
      if (delta.width != dw || delta.height != dh) {
        w.sizeBy(delta.width - dw, delta.height - dh);
        return;
      }
    }
    root.sizeTo(d.width, d.height);
  }

  // Drawing -------------------------------------------------------------------------------

  public void update(java.awt.Graphics g) {
    paint(g);
  }

  public void paint(java.awt.Graphics g) {
    RootView root = _rootView;
    if (root == null) return;
    BufferedImage b = root.currentBuffer();
    if (b != null) g.drawImage(b, 0, 0, null);
    else root.setDirty(true);
  }

  // Input ---------------------------------------------------------------------------------

  private void queue(Event e) {
    RootView root = _rootView;
    if (root == null) return;
    e.setProcessor(root);
    Application app = Application.application();
    if (app == null) root.processEvent(e);
    else if ((e.type() == MouseEvent.MOUSE_DRAGGED || e.type() == MouseEvent.MOUSE_MOVED) && root.wantsMouseEventCoalescing())
      app.eventLoop().addCoalescedEvent((MouseEvent) e);
    else app.eventLoop().addEvent(e);
  }

  private boolean mouse(java.awt.Event e, int type, int x, int y) {
    MouseEvent m = new MouseEvent(e.when, type, x, y, e.modifiers);
    m.setClickCount(Math.max(e.clickCount, 1));
    queue(m);
    return true;
  }

  public boolean mouseDown(java.awt.Event e, int x, int y) {
    if (!hasFocus()) requestFocus();
    return mouse(e, MouseEvent.MOUSE_DOWN, x, y);
  }

  public boolean mouseDrag(java.awt.Event e, int x, int y) { return mouse(e, MouseEvent.MOUSE_DRAGGED, x, y); }
  public boolean mouseUp(java.awt.Event e, int x, int y) { return mouse(e, MouseEvent.MOUSE_UP, x, y); }
  public boolean mouseEnter(java.awt.Event e, int x, int y) { return mouse(e, MouseEvent.MOUSE_ENTERED, x, y); }
  public boolean mouseMove(java.awt.Event e, int x, int y) { return mouse(e, MouseEvent.MOUSE_MOVED, x, y); }
  public boolean mouseExit(java.awt.Event e, int x, int y) { return mouse(e, MouseEvent.MOUSE_EXITED, x, y); }

  public boolean keyDown(java.awt.Event e, int key) {
    if (key == 0) return true;
    queue(new KeyEvent(e.when, key, e.modifiers, true));
    return true;
  }

  public boolean keyUp(java.awt.Event e, int key) {
    if (key == 0) return true;
    queue(new KeyEvent(e.when, key, e.modifiers, false));
    return true;
  }
}
