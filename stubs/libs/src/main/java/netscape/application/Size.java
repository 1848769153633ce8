// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

public class Size {
  public int width, height;

  public Size() { }

  public Size(int width, int height) { this.width = width; this.height = height; }

  public Size(Size s) { this(s.width, s.height); }

  public void sizeTo(int width, int height) { this.width = width; this.height = height; }

  public boolean equals(Object o) {
    return o instanceof Size && ((Size) o).width == width && ((Size) o).height == height;
  }

  public int hashCode() { return width * 31 + height; }

  public String toString() { return "Size(" + width + ", " + height + ")"; }
}
