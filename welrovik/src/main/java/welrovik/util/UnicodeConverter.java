package welrovik.util;

/**
 * Converts between Java strings and a 7-bit form in which every character
 * above 127 is an HTML numeric entity (&#NNN;).
 */
public class UnicodeConverter {
  public static final UnicodeConverter HTML_CONVERTER = new UnicodeConverter();

  /** The entity for one character, ending with ';'. */
  public String escape(char c) {
    return "&#" + (int) c + ";";
  }

  public String encode(String s) {
    if (s == null) return null;
    StringBuffer b = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c > 127)
        b.append(escape(c));
      else
        b.append(c);
    }
    return b.toString();
  }

  /** Turns &#NNN; and &#xHH; back into characters; anything else stays. */
  public String decode(String s) {
    if (s == null || s.indexOf("&#") < 0) return s;
    StringBuffer b = new StringBuffer(s.length());
    int i = 0;
    while (i < s.length()) {
      int semi;
      if (s.startsWith("&#", i) && (semi = s.indexOf(';', i + 2)) > i + 2 && semi - i <= 10) {
        try {
          String num = s.substring(i + 2, semi);
          int code = (num.charAt(0) == 'x' || num.charAt(0) == 'X')
              ? Integer.parseInt(num.substring(1), 16) : Integer.parseInt(num);
          if (code >= 0 && code <= 0xFFFF) {
            b.append((char) code);
            i = semi + 1;
            continue;
          }
        } catch (NumberFormatException e) {
        }
      }
      b.append(s.charAt(i++));
    }
    return b.toString();
  }
}
