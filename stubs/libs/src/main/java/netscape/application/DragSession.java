// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

import java.awt.Component;
import java.awt.image.BufferedImage;

/**
 * A drag of an image with some data. The constructor, called from the source view's
 * mouseDragged, runs the drag: it shows the image under the pointer and processes events until the
 * mouse button is released. While moving it asks the view under the pointer (and its superviews)
 * for acceptsDrag and tells that DragDestination dragEntered / dragMoved / dragExited; on release
 * it calls dragDropped and then the source's dragWasAccepted or dragWasRejected.
 */
public class DragSession {
  private final DragSource _source;
  private final Image _image;
  private final String _dataType;
  private final Object _data;
  private DragDestination _destination;
  private java.awt.Window _imageWindow;

  public DragSession(DragSource source, Image image, int initialX, int initialY,
                     int mouseDownX, int mouseDownY, String dataType, Object data) {
    _source = source;
    _image = image;
    _dataType = dataType;
    _data = data;
    View sourceView = source.sourceView(this);
    Application app = Application.application();
    RootView root = sourceView == null ? null : sourceView.rootView();
    if (app == null || root == null) return;
    showImage(root, initialX - mouseDownX, initialY - mouseDownY);
    try {
      track(app);
    } finally {
      if (_imageWindow != null) _imageWindow.dispose();
    }
  }

  public DragSource source() { return _source; }
  public Object data() { return _data; }
  public String dataType() { return _dataType; }
  public Image image() { return _image; }
  public DragDestination destination() { return _destination; }

  private int _dx, _dy;

  private void showImage(RootView root, int dx, int dy) {
    _dx = dx;
    _dy = dy;
    if (_image == null || _image.width() <= 0 || _image.height() <= 0) return;
    Bitmap b = new Bitmap(_image.width(), _image.height());
    Graphics g = new Graphics(b);
    _image.drawAt(g, 0, 0);
    g.dispose();
    final BufferedImage pixels = b.bufferedImage();
    try {
      _imageWindow = new java.awt.Window(AWTCompatibility.awtFrameForRootView(root)) {
        public void paint(java.awt.Graphics ag) { ag.drawImage(pixels, 0, 0, null); }
      };
      _imageWindow.setFocusableWindowState(false);
      _imageWindow.setSize(pixels.getWidth(), pixels.getHeight());
    } catch (Throwable t) {
      _imageWindow = null;
    }
  }

  private void track(Application app) {
    EventLoop loop = app.eventLoop();
    while (true) {
      Event e = loop.getNextEvent();
      if (!(e instanceof MouseEvent) || !(e.processor() instanceof RootView)) {
        loop.processEvent(e);
        continue;
      }
      app.willProcessEvent(e);
      MouseEvent m = (MouseEvent) e;
      RootView root = (RootView) e.processor();
      if (m.type() != MouseEvent.MOUSE_DRAGGED && m.type() != MouseEvent.MOUSE_UP) continue;
      java.awt.Point screen = screenPoint(root, m.x, m.y);
      if (screen != null && _imageWindow != null) {
        _imageWindow.setLocation(screen.x + _dx, screen.y + _dy);
        if (!_imageWindow.isVisible()) _imageWindow.setVisible(true);
      }
      moveTo(app, screen);
      if (m.type() == MouseEvent.MOUSE_UP) {
        root.processEvent(new MouseEvent(m.timeStamp(), MouseEvent.MOUSE_EXITED, m.x, m.y, m.modifiers()));
        root.endMouseTracking();
        drop();
        app.drawAllDirtyViews();
        return;
      }
      app.drawAllDirtyViews();
    }
  }

  private static java.awt.Point screenPoint(RootView root, int x, int y) {
    Component p = root.panel();
    if (p == null || !p.isShowing()) return null;
    java.awt.Point o = p.getLocationOnScreen();
    return new java.awt.Point(o.x + x, o.y + y);
  }

  /** Finds the destination under the screen point and tells the old and new one. */
  private void moveTo(Application app, java.awt.Point screen) {
    DragDestination dest = null;
    Object[] windows = app.externalWindows().elementArray();
    for (int i = windows.length - 1; screen != null && dest == null && i >= 0; i--) {
      RootView r = ((ExternalWindow) windows[i]).rootView();
      Component p = r.panel();
      if (p == null || !p.isShowing()) continue;
      java.awt.Point o = p.getLocationOnScreen();
      int x = screen.x - o.x, y = screen.y - o.y;
      if (!r.containsPoint(x, y)) continue;
      for (View v = r.viewForMouse(x, y); v != null && dest == null; v = v.superview()) {
        Point local = new Point();
        r.convertToView(v, x, y, local);
        dest = v.acceptsDrag(this, local.x, local.y);
      }
    }
    if (dest != _destination) {
      if (_destination != null) _destination.dragExited(this);
      _destination = dest;
      if (dest != null) dest.dragEntered(this);
    } else if (dest != null) {
      dest.dragMoved(this);
    }
  }

  private void drop() {
    if (_imageWindow != null) _imageWindow.setVisible(false);
    boolean accepted = _destination != null && _destination.dragDropped(this);
    if (accepted) _source.dragWasAccepted(this);
    else _source.dragWasRejected(this);
  }
}
