// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/** A rectangle with public fields; equals compares values. */
public class Rect {
  public int x, y, width, height;

  public Rect() { }

  public Rect(int x, int y, int width, int height) {
    setBounds(x, y, width, height);
  }

  public Rect(Rect r) {
    setBounds(r.x, r.y, r.width, r.height);
  }

  public void setBounds(int x, int y, int width, int height) {
    this.x = x; this.y = y; this.width = width; this.height = height;
  }

  public void setBounds(Rect r) { setBounds(r.x, r.y, r.width, r.height); }
  public int maxX() { return x + width; }
  public int maxY() { return y + height; }
  public int midX() { return x + width / 2; }
  public int midY() { return y + height / 2; }
  public boolean isEmpty() { return width <= 0 || height <= 0; }
  public void moveBy(int dx, int dy) { x += dx; y += dy; }
  public void moveTo(int x, int y) { this.x = x; this.y = y; }
  public void sizeBy(int dw, int dh) { width += dw; height += dh; }
  public void sizeTo(int w, int h) { width = w; height = h; }

  /** Grows by dx on the left and right and by dy on the top and bottom. */
  public void growBy(int dx, int dy) { x -= dx; y -= dy; width += 2 * dx; height += 2 * dy; }

  public static boolean contains(int x, int y, int width, int height, int px, int py) {
    return px >= x && px < x + width && py >= y && py < y + height;
  }

  public boolean contains(int px, int py) { return contains(x, y, width, height, px, py); }

  public boolean intersects(Rect r) {
    return r.x < x + width && x < r.x + r.width && r.y < y + height && y < r.y + r.height;
  }

  public void intersectWith(Rect r) {
    int nx = Math.max(x, r.x), ny = Math.max(y, r.y);
    int mx = Math.min(maxX(), r.maxX()), my = Math.min(maxY(), r.maxY());
    setBounds(nx, ny, Math.max(0, mx - nx), Math.max(0, my - ny));
  }

  public void unionWith(Rect r) {
    if (r == null || r.isEmpty()) return;
    if (isEmpty()) { setBounds(r); return; }
    int nx = Math.min(x, r.x), ny = Math.min(y, r.y);
    int mx = Math.max(maxX(), r.maxX()), my = Math.max(maxY(), r.maxY());
    setBounds(nx, ny, mx - nx, my - ny);
  }

  public boolean equals(Object o) {
    if (!(o instanceof Rect)) return false;
    Rect r = (Rect) o;
    return r.x == x && r.y == y && r.width == width && r.height == height;
  }

  public int hashCode() { return ((x * 31 + y) * 31 + width) * 31 + height; }

  public String toString() { return "Rect(" + x + ", " + y + ", " + width + ", " + height + ")"; }
}
