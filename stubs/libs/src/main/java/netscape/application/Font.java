// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/**
 * A font by name, style and size. toString() gives "name:style:size" (style plain, bold, italic or
 * bolditalic), which fontNamed(String) parses back. The name "Default" means the default family.
 */
public class Font {
  public static final int PLAIN = 0;
  public static final int BOLD = 1;
  public static final int ITALIC = 2;

  private static final String DEFAULT_NAME = "Helvetica";
  private static Font _defaultFont;

  private final String _name;
  private final int _style, _size;
  private java.awt.Font _awt;

  public Font(String name, int style, int size) {
    _name = (name == null || name.equalsIgnoreCase("Default")) ? DEFAULT_NAME : name;
    _style = style & (BOLD | ITALIC);
    _size = size;
  }

  public static Font defaultFont() {
    if (_defaultFont == null) _defaultFont = new Font(DEFAULT_NAME, PLAIN, 12);
    return _defaultFont;
  }

  public static Font fontNamed(String name, int style, int size) {
    return new Font(name, style, size);
  }

  /** Parses "name", "name:style" or "name:style:size", as toString() writes them. */
  public static Font fontNamed(String spec) {
    if (spec == null) return defaultFont();
    String[] parts = spec.split(":");
    int style = PLAIN, size = defaultFont().size();
    if (parts.length > 1) {
      String s = parts[1].toLowerCase();
      if (s.indexOf("bold") >= 0) style |= BOLD;
      if (s.indexOf("italic") >= 0) style |= ITALIC;
    }
    if (parts.length > 2) {
      try {
        size = Integer.parseInt(parts[2].trim());
      } catch (NumberFormatException e) { }
    }
    return new Font(parts[0].trim(), style, size);
  }

  public String name() { return _name; }
  public String family() { return _name; }
  public int style() { return _style; }
  public int size() { return _size; }
  public boolean isBold() { return (_style & BOLD) != 0; }
  public boolean isItalic() { return (_style & ITALIC) != 0; }

  public FontMetrics fontMetrics() { return new FontMetrics(this); }

  java.awt.Font awtFont() {
    if (_awt == null) {
      String n = _name.toLowerCase();
      String family = _name;
      if (n.equals("helvetica") || n.equals("arial") || n.equals("sansserif")) family = "SansSerif";
      else if (n.equals("timesroman") || n.equals("times") || n.equals("serif")) family = "Serif";
      else if (n.equals("courier") || n.equals("monospaced")) family = "Monospaced";
      else if (n.equals("dialog")) family = "Dialog";
      _awt = new java.awt.Font(family, _style, _size);
    }
    return _awt;
  }

  public boolean equals(Object o) {
    if (!(o instanceof Font)) return false;
    Font f = (Font) o;
    return f._name.equals(_name) && f._style == _style && f._size == _size;
  }

  public int hashCode() { return _name.hashCode() * 31 + _style * 7 + _size; }

  public String toString() {
    String s = (_style == (BOLD | ITALIC)) ? "bolditalic"
      : (_style == BOLD) ? "bold" : (_style == ITALIC) ? "italic" : "plain";
    return _name + ":" + s + ":" + _size;
  }
}
