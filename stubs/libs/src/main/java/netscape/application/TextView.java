// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import netscape.util.Hashtable;

/**
 * Multi-line text with attributes. Every character carries a Hashtable of the attributes set on
 * it (null: none), laid over defaultAttributes(): "FontKey" (Font), "TextColorKey" (Color),
 * "ParagraphFormatKey" (TextParagraphFormat; a paragraph takes the one of its first character)
 * and "LinkKey" (the href of a link, drawn blue and underlined). Text is word-wrapped to the
 * view's width. importHTMLInRange reads a small HTML subset (br, p, a, b, i, font and the custom
 * markers registered in htmlParsingRules()). Editing, selection and owner callbacks follow IFC.
 * Inside a ScrollView the view keeps the scroll view's width and grows to fit its text.
 */
public class TextView extends View {
  static final String FONT_KEY = "FontKey", TEXT_COLOR_KEY = "TextColorKey",
    PARAGRAPH_FORMAT_KEY = "ParagraphFormatKey", LINK_KEY = "LinkKey";

  private final StringBuilder text = new StringBuilder();
  private final ArrayList<Hashtable> runs = new ArrayList<>();
  private Hashtable defaultAttributes = new Hashtable();
  private final HTMLParsingRules htmlRules = new HTMLParsingRules();
  private boolean editable = true, selectable = true, editing;
  private Color backgroundColor = Color.white, selectionColor = Color.lightGray;
  private TextFilter filter;
  private TextViewOwner owner;
  private int selStart, selEnd, anchor;
  private ArrayList<Line> lines;
  private int layoutWidth = -1;

  /** One laid-out line: characters [start, end) in fragments of equal attributes. */
  static class Line {
    int start, end, x0, y, height, ascent;
    ArrayList<Frag> frags = new ArrayList<>();
  }

  static class Frag {
    int start, end, x, width;
    java.awt.Font font;
    java.awt.Color color;
    boolean link;
  }

  public TextView() {
    this(0, 0, 0, 0);
  }

  public TextView(int x, int y, int width, int height) {
    super(x, y, width, height);
    defaultAttributes.put(FONT_KEY, Font.defaultFont());
    defaultAttributes.put(TEXT_COLOR_KEY, Color.black);
    defaultAttributes.put(PARAGRAPH_FORMAT_KEY, new TextParagraphFormat());
  }

  // -------------------- attributes and settings --------------------

  public Hashtable defaultAttributes() { return defaultAttributes; }

  public void setDefaultAttributes(Hashtable h) {
    defaultAttributes = h;
    _textChanged();
  }

  public void setTextColor(Color c) {
    defaultAttributes.put(TEXT_COLOR_KEY, c);
    _textChanged();
  }

  public void setEditable(boolean e) {
    editable = e;
    if (!e) editing = false;
    setDirty(true);
  }

  public boolean isEditable() { return editable; }
  public void setSelectable(boolean s) { selectable = s; }
  public void setBackgroundColor(Color c) { backgroundColor = c; setDirty(true); }
  public void setSelectionColor(Color c) { selectionColor = c; setDirty(true); }
  public void setFilter(TextFilter f) { filter = f; }
  public TextFilter filter() { return filter; }
  public void setOwner(TextViewOwner o) { owner = o; }
  public HTMLParsingRules htmlParsingRules() { return htmlRules; }

  /** The attributes in force at index: the defaults with the character's own laid over them. */
  public Hashtable attributesAtIndex(int index) {
    Hashtable h = (Hashtable)defaultAttributes.clone();
    if (index >= 0 && index < runs.size() && runs.get(index) != null) _putAll(h, runs.get(index));
    return h;
  }

  private static void _putAll(Hashtable to, Hashtable from) {
    if (from == null) return;
    for (netscape.util.Enumeration e = from.keys(); e.hasMoreElements(); ) {
      Object k = e.nextElement();
      to.put(k, from.get(k));
    }
  }

  // -------------------- text --------------------

  public String string() { return text.toString(); }
  public int length() { return text.length(); }

  public void setString(String s) {
    _replace(0, text.length(), s == null ? "" : s, null);
    selStart = selEnd = anchor = 0;
  }

  public Range appendString(String s) {
    int at = text.length();
    if (s == null) s = "";
    _replace(at, at, s, null);
    return new Range(at, s.length());
  }

  /** Replaces [start, end) by s, every new character getting attrs. */
  private void _replace(int start, int end, String s, Hashtable attrs) {
    text.replace(start, end, s);
    runs.subList(start, end).clear();
    ArrayList<Hashtable> add = new ArrayList<>(s.length());
    for (int i = 0; i < s.length(); i++) add.add(attrs);
    runs.addAll(start, add);
    int d = s.length() - (end - start);
    if (selStart >= end) selStart += d; else if (selStart > start) selStart = start;
    if (selEnd >= end) selEnd += d; else if (selEnd > start) selEnd = start + s.length();
    anchor = selStart;
    _textChanged();
  }

  private void _textChanged() {
    lines = null;
    _fitToScrollView();
    setDirty(true);
  }

  public void selectRange(Range r) {
    int a = Math.max(0, Math.min(r.index, text.length()));
    int b = Math.max(a, Math.min(r.index + r.length, text.length()));
    selStart = anchor = a;
    selEnd = b;
    setDirty(true);
    if (owner != null) owner.selectionDidChange(this);
  }

  // -------------------- layout --------------------

  private Object _attr(int i, String key) {
    Hashtable h = i >= 0 && i < runs.size() ? runs.get(i) : null;
    Object v = h == null ? null : h.get(key);
    return v != null ? v : defaultAttributes.get(key);
  }

  private static int _charWidth(java.awt.FontMetrics fm, char c) {
    return fm.charWidth(c == '\t' ? ' ' : c);
  }

  private java.awt.FontMetrics _metrics(int i) {
    Font f = (Font)_attr(i, FONT_KEY);
    return FontMetrics.awtMetrics((f != null ? f : Font.defaultFont()).awtFont());
  }

  /** The lines for the current width, word-wrapped within each paragraph's margins. */
  private ArrayList<Line> _lines() {
    if (lines != null && layoutWidth == bounds.width) return lines;
    layoutWidth = bounds.width;
    lines = new ArrayList<>();
    int n = text.length(), p = 0, y = 0;
    while (true) {
      int pe = text.indexOf("\n", p);
      if (pe < 0) pe = n;
      TextParagraphFormat f = (TextParagraphFormat)_attr(p < n ? p : p - 1, PARAGRAPH_FORMAT_KEY);
      int right = bounds.width - (f == null ? 0 : f.rightMargin);
      int ls = p;
      boolean first = true;
      do {
        int x0 = f == null ? 0 : f.leftMargin + (first ? f.leftIndent : 0);
        int le = _fit(ls, pe, Math.max(1, right - x0));
        Line l = _line(ls, le, x0, y);
        lines.add(l);
        y += l.height;
        ls = le;
        first = false;
      } while (ls < pe);
      if (pe >= n) break;
      p = pe + 1;
    }
    return lines;
  }

  /** End of the line starting at ls: after the last space that fits, at least one character. */
  private int _fit(int ls, int pe, int avail) {
    int w = 0, brk = -1;
    for (int i = ls; i < pe; i++) {
      char c = text.charAt(i);
      w += _charWidth(_metrics(i), c);
      if (c == ' ' || c == '\t') {
        brk = i + 1;
        continue;
      }
      if (w > avail) return brk > ls ? brk : Math.max(i, ls + 1);
    }
    return pe;
  }

  private Line _line(int ls, int le, int x0, int y) {
    Line l = new Line();
    l.start = ls;
    l.end = le;
    l.y = y;
    java.awt.FontMetrics fm = _metrics(ls < text.length() ? ls : ls - 1);
    int asc = fm.getAscent(), desc = fm.getDescent() + fm.getLeading();
    if (ls < le) asc = desc = 0;
    int x = x0;
    for (int i = ls; i < le; ) {
      Hashtable r = runs.get(i);
      int j = i + 1;
      while (j < le && runs.get(j) == r) j++;
      Frag f = new Frag();
      f.start = i;
      f.end = j;
      f.x = x;
      Font font = (Font)_attr(i, FONT_KEY);
      f.font = (font != null ? font : Font.defaultFont()).awtFont();
      f.link = _attr(i, LINK_KEY) != null;
      Color c = f.link ? Color.blue : (Color)_attr(i, TEXT_COLOR_KEY);
      f.color = (c != null ? c : Color.black).awtColor();
      fm = FontMetrics.awtMetrics(f.font);
      for (int k = i; k < j; k++) f.width += _charWidth(fm, text.charAt(k));
      asc = Math.max(asc, fm.getAscent());
      desc = Math.max(desc, fm.getDescent() + fm.getLeading());
      l.frags.add(f);
      x += f.width;
      i = j;
    }
    l.x0 = x0;
    l.ascent = asc;
    l.height = asc + desc;
    return l;
  }

  private int _textHeight() {
    ArrayList<Line> ls = _lines();
    Line l = ls.get(ls.size() - 1);
    return l.y + l.height;
  }

  /** x of the position before index on line l. */
  private int _xOf(Line l, int index) {
    for (Frag f : l.frags) {
      if (index < f.end) {
        int x = f.x;
        java.awt.FontMetrics fm = FontMetrics.awtMetrics(f.font);
        for (int k = f.start; k < index; k++) x += _charWidth(fm, text.charAt(k));
        return x;
      }
    }
    return l.frags.isEmpty() ? l.x0 : l.frags.get(l.frags.size() - 1).x + l.frags.get(l.frags.size() - 1).width;
  }

  private int _lineOf(int index) {
    ArrayList<Line> ls = _lines();
    int i = 0;
    while (i + 1 < ls.size() && ls.get(i + 1).start <= index) i++;
    return i;
  }

  private int _lineAtY(int y) {
    ArrayList<Line> ls = _lines();
    for (int i = 0; i < ls.size(); i++) if (y < ls.get(i).y + ls.get(i).height) return i;
    return ls.size() - 1;
  }

  /** The insertion position on line l nearest to x. */
  private int _indexNear(int x, Line l) {
    int cx = _xOf(l, l.start);
    for (int i = l.start; i < l.end; i++) {
      int w = _charWidth(_metrics(i), text.charAt(i));
      if (x < cx + w / 2) return i;
      cx += w;
    }
    return l.end;
  }

  /** The index of the character at (x, y), or -1 when the point is not on text. */
  public int indexForPoint(int x, int y) {
    ArrayList<Line> ls = _lines();
    if (y < 0 || y >= _textHeight()) return -1;
    Line l = ls.get(_lineAtY(y));
    int cx = _xOf(l, l.start);
    for (int i = l.start; i < l.end; i++) {
      int w = _charWidth(_metrics(i), text.charAt(i));
      if (x >= cx && x < cx + w) return i;
      cx += w;
    }
    return -1;
  }

  /** Width as set; height that of the wrapped text. */
  public Size minSize() {
    return new Size(bounds.width, _textHeight());
  }

  /** In a ScrollView: as wide as it, as high as the text but at least as high as it. */
  void _fitToScrollView() {
    if (!(superview() instanceof ScrollView)) return;
    View sv = superview();
    int w = sv.width();
    if (w != bounds.width) sizeTo(w, bounds.height);
    int h = Math.max(sv.height(), _textHeight());
    if (h != bounds.height) sizeTo(w, h);
  }

  public void didSizeBy(int dw, int dh) {
    if (dw != 0) lines = null;
    super.didSizeBy(dw, dh);
  }

  // -------------------- drawing --------------------

  public void drawView(Graphics g) {
    if (!isTransparent() && backgroundColor != null) {
      g.setColor(backgroundColor);
      g.fillRect(0, 0, bounds.width, bounds.height);
    }
    java.awt.Graphics2D a = g.awtGraphics();
    Rect clip = g.clipRect();
    for (Line l : _lines()) {
      if (l.y >= clip.maxY()) break;
      if (l.y + l.height < clip.y) continue;
      int s = Math.max(selStart, l.start), e = Math.min(selEnd, l.end);
      if (selStart < selEnd && selectable && s <= e && (s < e || (selEnd > l.end && l.end >= s))) {
        int x1 = _xOf(l, s), x2 = selEnd > l.end ? bounds.width : _xOf(l, e);
        a.setColor(selectionColor.awtColor());
        a.fillRect(x1, l.y, Math.max(1, x2 - x1), l.height);
      }
      for (Frag f : l.frags) {
        a.setFont(f.font);
        a.setColor(f.color);
        int base = l.y + l.ascent;
        a.drawString(text.substring(f.start, f.end).replace('\t', ' '), f.x, base);
        if (f.link) a.drawLine(f.x, base + 1, f.x + f.width - 1, base + 1);
      }
    }
    if (editing && selStart == selEnd) {
      Rect c = _caretRect();
      a.setColor(java.awt.Color.black);
      a.fillRect(c.x, c.y, 1, c.height);
    }
  }

  private Rect _caretRect() {
    Line l = _lines().get(_lineOf(selStart));
    return new Rect(_xOf(l, selStart), l.y, 1, l.height);
  }

  // -------------------- focus, keys and mouse --------------------

  public boolean canBecomeSelectedView() { return editable; }

  public void startFocus() {
    editing = editable;
    if (editing && owner != null) owner.textEditingDidBegin(this);
    setDirty(true);
  }

  public void stopFocus() {
    if (editing) {
      editing = false;
      if (owner != null) owner.textEditingDidEnd(this);
    }
    setDirty(true);
  }

  /** Replaces the selection by s as a user edit, telling the owner. */
  private void _userReplace(String s) {
    int a = selStart, b = selEnd;
    if (owner != null) owner.textWillChange(this, new Range(a, b - a));
    Hashtable attrs = a > 0 ? runs.get(a - 1) : (runs.isEmpty() ? null : runs.get(0));
    if (attrs != null && attrs.get(LINK_KEY) != null) {
      attrs = (Hashtable)attrs.clone();
      attrs.remove(LINK_KEY);
    }
    _replace(a, b, s, attrs);
    selStart = selEnd = anchor = a + s.length();
    if (owner != null) owner.textDidChange(this, new Range(a, s.length()));
    scrollRectToVisible(_caretRect());
  }

  private void _select(int a, int b) {
    selStart = Math.min(a, b);
    selEnd = Math.max(a, b);
    setDirty(true);
    if (owner != null) owner.selectionDidChange(this);
  }

  /** Moves the insertion point to i, extending the selection from the anchor when shift is down. */
  private void _moveTo(int i, boolean extend) {
    i = Math.max(0, Math.min(i, text.length()));
    if (!extend) anchor = i;
    _select(anchor, i);
    scrollRectToVisible(_caretRect());
  }

  public void keyDown(KeyEvent e) {
    if (!editable) {
      if (selectable && TextField._clipboardKey(e) == 'c' && selStart < selEnd)
        TextField._setClipboard(text.substring(selStart, selEnd));
      super.keyDown(e);
      return;
    }
    if (filter != null && !filter.acceptsEvent(this, e, new netscape.util.Vector())) return;
    int k = e.key;
    boolean shift = e.isShiftKeyDown();
    char clip = TextField._clipboardKey(e);
    if (clip != 0) {
      if (clip == 'a') _select(0, text.length());
      if ((clip == 'c' || clip == 'x') && selStart < selEnd) TextField._setClipboard(text.substring(selStart, selEnd));
      if (clip == 'x' && selStart < selEnd) _userReplace("");
      String s = clip == 'v' ? TextField._clipboard() : null;
      if (s != null) _userReplace(s.replace("\r\n", "\n").replace('\r', '\n'));
      return;
    }
    if (e.isTabKey() || e.isBackTabKey()) {
      super.keyDown(e);
    } else if (e.isReturnKey()) {
      _userReplace("\n");
    } else if (k == KeyEvent.BACKSPACE_KEY || k == KeyEvent.DELETE_KEY) {
      if (selStart == selEnd) {
        if (k == KeyEvent.BACKSPACE_KEY && selStart > 0) selStart--;
        else if (k == KeyEvent.DELETE_KEY && selEnd < text.length()) selEnd++;
        else return;
      }
      _userReplace("");
    } else if (e.isLeftArrowKey() || e.isRightArrowKey()) {
      int cur = anchor == selStart ? selEnd : selStart, d = e.isLeftArrowKey() ? -1 : 1;
      if (!shift && selStart < selEnd) _moveTo(d < 0 ? selStart : selEnd, false);
      else _moveTo(cur + d, shift);
    } else if (e.isUpArrowKey() || e.isDownArrowKey() || e.isHomeKey() || e.isEndKey()) {
      int cur = anchor == selStart ? selEnd : selStart;
      int li = _lineOf(cur);
      Line l = _lines().get(li);
      if (e.isHomeKey()) _moveTo(l.start, shift);
      else if (e.isEndKey()) _moveTo(l.end, shift);
      else {
        int to = li + (e.isUpArrowKey() ? -1 : 1);
        if (to < 0) _moveTo(0, shift);
        else if (to >= _lines().size()) _moveTo(text.length(), shift);
        else _moveTo(_indexNear(_xOf(l, cur), _lines().get(to)), shift);
      }
    } else if (e.isPrintableKey() && (e.modifiers & 6) == 0) {
      _userReplace(String.valueOf((char)k));
    }
  }

  private Range _linkRange(int i) {
    Object link = _attr(i, LINK_KEY);
    int a = i, b = i + 1;
    while (a > 0 && link.equals(_attr(a - 1, LINK_KEY))) a--;
    while (b < text.length() && link.equals(_attr(b, LINK_KEY))) b++;
    return new Range(a, b - a);
  }

  public boolean mouseDown(MouseEvent e) {
    int at = indexForPoint(e.x, e.y);
    if (!editable && at >= 0 && _attr(at, LINK_KEY) != null) {
      if (owner != null) owner.linkWasSelected(this, _linkRange(at), (String)_attr(at, LINK_KEY));
      return false;
    }
    if (!selectable && !editable) return false;
    if (!isFocusedView()) setFocusedView();
    ArrayList<Line> ls = _lines();
    int i = _indexNear(e.x, ls.get(_lineAtY(e.y)));
    if (e.clickCount() == 2) {
      int a = i, b = i;
      while (a > 0 && Character.isLetterOrDigit(text.charAt(a - 1))) a--;
      while (b < text.length() && Character.isLetterOrDigit(text.charAt(b))) b++;
      anchor = a;
      _select(a, b);
    } else {
      _moveTo(i, e.isShiftKeyDown());
    }
    return true;
  }

  public void mouseDragged(MouseEvent e) {
    ArrayList<Line> ls = _lines();
    int i = _indexNear(e.x, ls.get(_lineAtY(e.y)));
    _select(anchor, i);
    scrollRectToVisible(new Rect(e.x, e.y, 1, 1));
  }

  // -------------------- HTML import --------------------

  /** Replaces the text in range by the HTML read from in; url (unused) is the document base. */
  public void importHTMLInRange(InputStream in, Range range, URL url) throws IOException {
    StringBuilder src = new StringBuilder();
    int c;
    while ((c = in.read()) != -1) src.append((char)c);
    int start = Math.max(0, Math.min(range.index, text.length()));
    int end = Math.max(start, Math.min(range.index + range.length, text.length()));
    HTMLReader r = new HTMLReader(start > 0 ? text.charAt(start - 1) : '\u0000');
    r.read(src.toString());
    text.replace(start, end, r.out.toString());
    runs.subList(start, end).clear();
    runs.addAll(start, r.outAttrs);
    selStart = selEnd = anchor = Math.min(selStart, text.length());
    _textChanged();
  }

  /** Reads HTML into text plus per-character attribute tables. */
  private class HTMLReader {
    final StringBuilder out = new StringBuilder();
    final ArrayList<Hashtable> outAttrs = new ArrayList<>();
    Hashtable cur = null;
    final ArrayList<Object[]> stack = new ArrayList<>(); // {TAG, saved attrs, container}
    final char before;
    boolean skip; // inside head/title/script/style

    HTMLReader(char before) { this.before = before; }

    char last() { return out.length() > 0 ? out.charAt(out.length() - 1) : before; }

    void emit(String s, Hashtable attrs) {
      if (s == null) return;
      out.append(s);
      for (int i = 0; i < s.length(); i++) outAttrs.add(attrs);
    }

    Hashtable with(Hashtable base, Object key, Object value) {
      Hashtable h = base == null ? new Hashtable() : (Hashtable)base.clone();
      h.put(key, value);
      return h;
    }

    Hashtable merged(Hashtable base, Hashtable over) {
      if (over == null || over.count() == 0) return base;
      Hashtable h = base == null ? new Hashtable() : (Hashtable)base.clone();
      _putAll(h, over);
      return h;
    }

    Hashtable effective() {
      Hashtable h = (Hashtable)defaultAttributes.clone();
      _putAll(h, cur);
      return h;
    }

    Font font() { return (Font)effective().get(FONT_KEY); }

    void read(String s) {
      int i = 0, n = s.length();
      boolean space = false;
      while (i < n) {
        char ch = s.charAt(i);
        if (ch == '<') {
          if (s.startsWith("<!--", i)) {
            int e = s.indexOf("-->", i + 4);
            i = e < 0 ? n : e + 3;
            continue;
          }
          int e = i + 1;
          char q = 0;
          while (e < n && (q != 0 || s.charAt(e) != '>')) {
            char t = s.charAt(e);
            if (q != 0) { if (t == q) q = 0; } else if (t == '"' || t == '\'') q = t;
            e++;
          }
          if (space && !skip) { _text(" "); space = false; }
          tag(s.substring(i + 1, Math.min(e, n)));
          i = e + 1;
          continue;
        }
        if (Character.isWhitespace(ch)) {
          space = true;
          i++;
          continue;
        }
        int e = i;
        while (e < n && s.charAt(e) != '<' && !Character.isWhitespace(s.charAt(e))) e++;
        if (!skip) {
          if (space) _text(" ");
          _text(entities(s.substring(i, e)));
        }
        space = false;
        i = e;
      }
    }

    void _text(String s) {
      if (s.equals(" ") && (last() == '\n' || last() == ' ' || last() == '\u0000')) return;
      emit(s, cur);
    }

    void tag(String t) {
      t = t.trim();
      if (t.startsWith("!") || t.startsWith("?")) return;
      boolean close = t.startsWith("/");
      if (close) t = t.substring(1).trim();
      int k = 0;
      while (k < t.length() && !Character.isWhitespace(t.charAt(k)) && t.charAt(k) != '/') k++;
      String name = t.substring(0, k).toUpperCase();
      if (close) { end(name); return; }
      Hashtable a = attributes(t.substring(k));
      if (name.equals("BR")) { emit("\n", cur); return; }
      if (name.equals("P") || name.equals("DIV")) {
        if (last() != '\n' && last() != '\u0000') emit("\n", cur);
        return;
      }
      if (name.equals("HEAD") || name.equals("TITLE") || name.equals("SCRIPT") || name.equals("STYLE")) {
        push(name, null);
        skip = true;
        return;
      }
      String cls = htmlRules.classNameForMarker(name);
      if (cls != null) { marker(name, cls, a); return; }
      Font f = font();
      if (name.equals("B") || name.equals("STRONG")) {
        push(name, null);
        cur = with(cur, FONT_KEY, Font.fontNamed(f.name(), f.style() | Font.BOLD, f.size()));
      } else if (name.equals("I") || name.equals("EM")) {
        push(name, null);
        cur = with(cur, FONT_KEY, Font.fontNamed(f.name(), f.style() | Font.ITALIC, f.size()));
      } else if (name.equals("A")) {
        push(name, null);
        if (a.get("HREF") != null) cur = with(cur, LINK_KEY, a.get("HREF"));
      } else if (name.equals("FONT")) {
        push(name, null);
        String face = (String)a.get("FACE"), size = (String)a.get("SIZE"), color = (String)a.get("COLOR");
        int sz = f.size();
        if (size != null) {
          try {
            int v = Integer.parseInt(size.startsWith("+") ? size.substring(1) : size);
            if (size.startsWith("+") || size.startsWith("-")) v += 3;
            sz = HTML_SIZES[Math.max(1, Math.min(7, v)) - 1];
          } catch (NumberFormatException e) {
          }
        }
        if (face != null || size != null) cur = with(cur, FONT_KEY, Font.fontNamed(face != null ? face : f.name(), f.style(), sz));
        if (color != null && color.startsWith("#")) {
          try {
            cur = with(cur, TEXT_COLOR_KEY, new Color(Integer.parseInt(color.substring(1), 16)));
          } catch (NumberFormatException e) {
          }
        }
      }
    }

    void marker(String name, String cls, Hashtable a) {
      TextViewHTMLContainer c;
      try {
        c = (TextViewHTMLContainer)Class.forName(cls).getDeclaredConstructor().newInstance();
      } catch (Exception e) {
        push(name, null);
        return;
      }
      c.setAttributes(a);
      Hashtable eff = effective();
      emit(c.prefix(eff, last()), merged(cur, c.attributesForPrefix(eff, eff, TextView.this)));
      push(name, c);
      cur = merged(cur, c.attributesForContents(eff, eff, TextView.this));
    }

    void push(String name, TextViewHTMLContainer c) {
      stack.add(new Object[] {name, cur, c});
    }

    void end(String name) {
      for (int j = stack.size() - 1; j >= 0; j--) {
        Object[] e = stack.get(j);
        if (!name.equals(e[0])) continue;
        while (stack.size() > j) {
          Object[] top = stack.remove(stack.size() - 1);
          if (top[2] != null) {
            TextViewHTMLContainer c = (TextViewHTMLContainer)top[2];
            emit(c.suffix(effective(), last()), cur);
          }
          cur = (Hashtable)top[1];
        }
        skip = false;
        for (Object[] o : stack) {
          String s = (String)o[0];
          if (s.equals("HEAD") || s.equals("TITLE") || s.equals("SCRIPT") || s.equals("STYLE")) skip = true;
        }
        return;
      }
      if (name.equals("P") || name.equals("DIV")) {
        if (last() != '\n' && last() != '\u0000') emit("\n", cur);
      }
    }
  }

  private static final int[] HTML_SIZES = {8, 10, 12, 14, 18, 24, 36};

  /** Attributes of a start tag, names upper-cased, values as written (entities left alone). */
  static Hashtable attributes(String s) {
    Hashtable h = new Hashtable();
    int i = 0, n = s.length();
    while (i < n) {
      while (i < n && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == '/')) i++;
      int k = i;
      while (i < n && s.charAt(i) != '=' && !Character.isWhitespace(s.charAt(i))) i++;
      if (k == i) break;
      String name = s.substring(k, i).toUpperCase();
      while (i < n && Character.isWhitespace(s.charAt(i))) i++;
      String value = "";
      if (i < n && s.charAt(i) == '=') {
        i++;
        while (i < n && Character.isWhitespace(s.charAt(i))) i++;
        if (i < n && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
          char q = s.charAt(i);
          int e = s.indexOf(q, i + 1);
          if (e < 0) e = n;
          value = s.substring(i + 1, e);
          i = e + 1;
        } else {
          k = i;
          while (i < n && !Character.isWhitespace(s.charAt(i))) i++;
          value = s.substring(k, i);
        }
      }
      h.put(name, value);
    }
    return h;
  }

  /** Decodes character entities: &#n;, &#xh;, and the common named ones. */
  static String entities(String s) {
    if (s.indexOf('&') < 0) return s;
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      int e = c == '&' ? s.indexOf(';', i) : -1;
      if (e > i + 1 && e - i < 10) {
        String name = s.substring(i + 1, e);
        int v = -1;
        try {
          if (name.startsWith("#x") || name.startsWith("#X")) v = Integer.parseInt(name.substring(2), 16);
          else if (name.startsWith("#")) v = Integer.parseInt(name.substring(1));
        } catch (NumberFormatException x) {
        }
        if (v < 0) {
          String[] named = {"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", "\u00a0"};
          for (int j = 0; j < named.length; j += 2) if (named[j].equalsIgnoreCase(name)) v = named[j + 1].charAt(0);
        }
        if (v >= 0) {
          b.append((char)v);
          i = e;
          continue;
        }
      }
      b.append(c);
    }
    return b.toString();
  }
}
