// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/** An opaque RGB color; equals compares the RGB value. */
public class Color {
  public static final Color black = new Color(0, 0, 0);
  public static final Color blue = new Color(0, 0, 255);
  public static final Color cyan = new Color(0, 255, 255);
  public static final Color darkGray = new Color(64, 64, 64);
  public static final Color gray = new Color(128, 128, 128);
  public static final Color green = new Color(0, 255, 0);
  public static final Color lightGray = new Color(192, 192, 192);
  public static final Color magenta = new Color(255, 0, 255);
  public static final Color orange = new Color(255, 200, 0);
  public static final Color pink = new Color(255, 175, 175);
  public static final Color red = new Color(255, 0, 0);
  public static final Color white = new Color(255, 255, 255);
  public static final Color yellow = new Color(255, 255, 0);

  private final int _rgb;
  private java.awt.Color _awt;

  /** Components from 0.0 to 1.0. */
  public Color(float r, float g, float b) {
    this(Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
  }

  /** A packed 0xRRGGBB value, as rgb() gives. */
  public Color(int rgb) {
    _rgb = rgb & 0xFFFFFF;
  }

  /** Components from 0 to 255. */
  public Color(int r, int g, int b) {
    this((clamp(r) << 16) | (clamp(g) << 8) | clamp(b));
  }

  private static int clamp(int c) { return c < 0 ? 0 : (c > 255 ? 255 : c); }

  public int rgb() { return _rgb; }
  public int red() { return (_rgb >> 16) & 0xFF; }
  public int green() { return (_rgb >> 8) & 0xFF; }
  public int blue() { return _rgb & 0xFF; }

  public Color lighterColor() { return new Color(awtColor().brighter().getRGB()); }
  public Color darkerColor() { return new Color(awtColor().darker().getRGB()); }

  java.awt.Color awtColor() {
    if (_awt == null) _awt = new java.awt.Color(_rgb);
    return _awt;
  }

  public boolean equals(Object o) { return o instanceof Color && ((Color) o)._rgb == _rgb; }

  public int hashCode() { return _rgb; }

  public String toString() { return "Color(" + red() + ", " + green() + ", " + blue() + ")"; }
}
