// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/**
 * A ScrollView with scroll bars inside an optional border. Bar display: 0 never, 1 always,
 * 2 as needed (the content is larger than the visible area). With no horizontal bar the content
 * is kept as wide as the scroll view.
 */
public class ScrollGroup extends View {
  private static final int BAR = 16;
  private final ScrollView scrollView = new ScrollView();
  private final ScrollBar vertBar = new ScrollBar(scrollView, true), horizBar = new ScrollBar(scrollView, false);
  private int horizDisplay = 2, vertDisplay = 2;
  private Border border = BezelBorder.loweredBezel();

  public ScrollGroup() {
    this(0, 0, 0, 0);
  }

  public ScrollGroup(int x, int y, int width, int height) {
    super(x, y, width, height);
    addSubview(scrollView);
    layoutScrollBars();
  }

  public ScrollView scrollView() { return scrollView; }
  public ScrollBar vertScrollBar() { return vertBar; }

  public void setContentView(View view) { scrollView.setContentView(view); }

  public void setHorizScrollBarDisplay(int d) { horizDisplay = d; layoutScrollBars(); }
  public void setVertScrollBarDisplay(int d) { vertDisplay = d; layoutScrollBars(); }

  public void setBorder(Border b) {
    border = b;
    layoutScrollBars();
    setDirty(true);
  }


  public void layoutView(int dw, int dh) { layoutScrollBars(); }

  /** Places the scroll view and shows or hides the bars for the content's current size. */
  public void layoutScrollBars() {
    Rect in = border == null ? localBounds() : border.interiorRect(0, 0, width(), height());
    View c = scrollView.contentView();
    boolean v = vertDisplay == 1, h = horizDisplay == 1;
    for (int pass = 0; pass < 2; pass++) {
      if (vertDisplay == 2) v = c != null && c.height() > in.height - (h ? BAR : 0);
      if (horizDisplay == 2) h = c != null && c.width() > in.width - (v ? BAR : 0);
    }
    scrollView.setBounds(in.x, in.y, Math.max(0, in.width - (v ? BAR : 0)), Math.max(0, in.height - (h ? BAR : 0)));
    _show(vertBar, v, in.maxX() - BAR, in.y, BAR, scrollView.height());
    _show(horizBar, h, in.x, in.maxY() - BAR, scrollView.width(), BAR);
    if (c != null && horizDisplay == 0 && c.width() != scrollView.width()) c.sizeTo(scrollView.width(), c.height());
    if (c instanceof TextView) ((TextView)c)._fitToScrollView();
    scrollView._clamp();
    _barsChanged();
  }

  private void _show(ScrollBar bar, boolean show, int x, int y, int w, int h) {
    if (!show) {
      bar.removeFromSuperview();
      return;
    }
    if (bar.superview() != this) addSubview(bar);
    bar.setBounds(x, y, w, h);
  }

  void _barsChanged() {
    vertBar.setDirty(true);
    horizBar.setDirty(true);
  }

  public void drawView(Graphics g) {
    if (border != null) border.drawInRect(g, 0, 0, width(), height());
  }
}
