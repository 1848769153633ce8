// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/** A view with a background color, an optional image (centered) and a border. */
public class ContainerView extends View {
  private Color _backgroundColor = Color.lightGray;
  private Border _border = EmptyBorder.emptyBorder();
  private Image _image;

  public ContainerView() { }

  public ContainerView(int x, int y, int width, int height) {
    super(x, y, width, height);
  }

  public ContainerView(Rect r) {
    super(r);
  }

  public void setBackgroundColor(Color color) {
    _backgroundColor = color;
    setDirty(true);
  }

  public Color backgroundColor() { return _backgroundColor; }

  public void setBorder(Border border) {
    _border = border == null ? EmptyBorder.emptyBorder() : border;
    setDirty(true);
  }

  public Border border() { return _border; }

  public void setImage(Image image) {
    _image = image;
    setDirty(true);
  }

  public Image image() { return _image; }

  /** Unless set, the size that holds all subviews (their right and bottom edges), as the group boxes that sizeToMinSize() expect. */
  public Size minSize() {
    Size s = super.minSize();
    if (s.width != 0 || s.height != 0) return s;
    Object[] subs = subviews().elementArray();
    for (int i = 0; i < subs.length; i++) {
      Rect b = ((View) subs[i]).bounds;
      s.width = Math.max(s.width, b.maxX());
      s.height = Math.max(s.height, b.maxY());
    }
    return s;
  }

  /** The part inside the border, in this view's coordinates. */
  public Rect interiorRect() {
    return _border.interiorRect(0, 0, width(), height());
  }

  public void drawView(Graphics g) {
    if (!isTransparent() && _backgroundColor != null) {
      g.setColor(_backgroundColor);
      g.fillRect(0, 0, width(), height());
    }
    if (_image != null) {
      Rect r = interiorRect();
      _image.drawCentered(g, r.x, r.y, r.width, r.height);
    }
    _border.drawInRect(g, 0, 0, width(), height());
  }
}
