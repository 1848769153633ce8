// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

public class Point {
  public int x, y;

  public Point() { }

  public Point(int x, int y) { this.x = x; this.y = y; }

  public Point(Point p) { this(p.x, p.y); }

  public void moveBy(int dx, int dy) { x += dx; y += dy; }
  public void moveTo(int x, int y) { this.x = x; this.y = y; }

  public boolean equals(Object o) {
    return o instanceof Point && ((Point) o).x == x && ((Point) o).y == y;
  }

  public int hashCode() { return x * 31 + y; }

  public String toString() { return "Point(" + x + ", " + y + ")"; }
}
