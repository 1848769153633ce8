// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

import java.awt.image.BufferedImage;

/** Measurements of a Font, taken from AWT (works without a screen). */
public class FontMetrics {
  private static java.awt.Graphics2D _scratch;
  private final Font _font;
  private final java.awt.FontMetrics _fm;

  public FontMetrics(Font font) {
    _font = font == null ? Font.defaultFont() : font;
    _fm = awtMetrics(_font.awtFont());
  }

  static synchronized java.awt.FontMetrics awtMetrics(java.awt.Font f) {
    if (_scratch == null) _scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
    return _scratch.getFontMetrics(f);
  }

  public Font font() { return _font; }
  public int ascent() { return _fm.getAscent(); }
  public int descent() { return _fm.getDescent(); }
  public int leading() { return _fm.getLeading(); }
  /** Ascent plus descent. */
  public int charHeight() { return _fm.getAscent() + _fm.getDescent(); }
  /** Ascent plus descent plus leading: the distance between lines. */
  public int height() { return _fm.getHeight(); }
  public int stringHeight() { return _fm.getAscent() + _fm.getDescent(); }
  public int stringWidth(String s) { return s == null ? 0 : _fm.stringWidth(s); }
  public int charWidth(char c) { return _fm.charWidth(c); }
  public int charsWidth(char[] chars, int offset, int length) { return _fm.charsWidth(chars, offset, length); }
  public Size stringSize(String s) { return new Size(stringWidth(s), stringHeight()); }
}
