// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/**
 * Shows part of a content view, which it moves to negative origins to scroll. When the content
 * moves or changes size, the enclosing ScrollGroup lays out its scroll bars again (on the event
 * loop, once the change is done). A TextView content keeps this view's width.
 */
public class ScrollView extends View {
  private View contentView;
  private Color backgroundColor = Color.lightGray;
  private boolean layoutPending, scrolling;
  private final Target relayout = new Target() {
    public void performCommand(String command, Object data) {
      layoutPending = false;
      if (superview() instanceof ScrollGroup) ((ScrollGroup)superview()).layoutScrollBars();
      else _clamp();
    }
  };

  public ScrollView() {
    this(0, 0, 0, 0);
  }

  public ScrollView(int x, int y, int width, int height) {
    super(x, y, width, height);
  }

  public void setContentView(View view) {
    if (contentView != null) contentView.removeFromSuperview();
    contentView = view;
    if (view == null) return;
    addSubview(view);
    view.moveTo(0, 0);
    if (view instanceof TextView) ((TextView)view)._fitToScrollView();
    relayout.performCommand(null, null);
  }

  public View contentView() { return contentView; }

  public void setBackgroundColor(Color c) { backgroundColor = c; setDirty(true); }

  /** The content's top left point shown at this view's origin. */
  public int scrollX() { return contentView == null ? 0 : -contentView.x(); }
  public int scrollY() { return contentView == null ? 0 : -contentView.y(); }

  public void scrollTo(int x, int y) {
    if (contentView == null) return;
    x = Math.max(0, Math.min(x, contentView.width() - width()));
    y = Math.max(0, Math.min(y, contentView.height() - height()));
    scrolling = true;
    contentView.moveTo(-x, -y);
    scrolling = false;
    if (superview() instanceof ScrollGroup) ((ScrollGroup)superview())._barsChanged();
  }

  public void scrollBy(int dx, int dy) { scrollTo(scrollX() + dx, scrollY() + dy); }

  void _clamp() { scrollTo(scrollX(), scrollY()); }

  /** Scrolls so that rect (this view's coordinates) is visible. */
  public void scrollRectToVisible(Rect r) {
    int dx = 0, dy = 0;
    if (r.maxX() > width()) dx = r.maxX() - width();
    if (r.x - dx < 0) dx = r.x;
    if (r.maxY() > height()) dy = r.maxY() - height();
    if (r.y - dy < 0) dy = r.y;
    if (dx != 0 || dy != 0) scrollBy(dx, dy);
  }

  public void layoutView(int dw, int dh) {
    super.layoutView(dw, dh);
    if (contentView instanceof TextView) ((TextView)contentView)._fitToScrollView();
    _clamp();
  }

  /** A subview moved or changed size: lay out the scroll bars once the change is done. */
  public void addDirtyRect(Rect r) {
    super.addDirtyRect(r);
    Application app = Application.application();
    if (scrolling || layoutPending || app == null) return;
    layoutPending = true;
    app.performCommandLater(relayout, "layout", null);
  }

  public void drawView(Graphics g) {
    if (!isTransparent() && backgroundColor != null) {
      g.setColor(backgroundColor);
      g.fillRect(0, 0, width(), height());
    }
  }
}
