// Replacement for MicroLine MVT (mlsoft.mvt), written for this project from its callers.
package mlsoft.mvt;

import java.util.ArrayList;
import java.util.HashMap;

import netscape.application.Color;
import netscape.application.Event;
import netscape.application.Font;
import netscape.application.Graphics;
import netscape.application.Image;
import netscape.application.KeyEvent;
import netscape.application.MouseEvent;
import netscape.application.Rect;

/**
 * A grid of content rows and columns with an optional heading row, single-row selection, its own
 * scroll bars and column resizing. Rows, columns and cells are set through resources: in a batch,
 * "row" and "column" select what the following row, column and cell resources apply to; with
 * "cellDefaults" they set defaults for all cells, and "column" alone sets defaults for a column.
 * Events (setTargetAndCommand): selectRow, deselectRow, activate, selectCell (heading clicks,
 * row 0), resizeColumn; arguments are MlTreeCommands. Row and column types: content is 1.
 */
public class MlGridView extends MlView {
  static final String[] POLICIES = { "DISPLAY_ALWAYS", "DISPLAY_AS_NEEDED" };
  static final String[] CELL_TYPES = { "STRING_CELL", "IMAGE_CELL" };
  static final String[] ALIGNMENTS = { "ALIGNMENT_LEFT", "ALIGNMENT_CENTER", "ALIGNMENT_RIGHT" };
  static final String[] BORDERS = { "BORDER_NONE", "BORDER_LINE" };
  private static final Color SELECTION = new Color(176, 196, 222);
  private static final int V_THUMB = 1, H_THUMB = 2, RESIZE = 3, PRESS = 4;

  private static class Row {
    final HashMap values = new HashMap();
    int height;
  }

  private final ArrayList rows = new ArrayList();
  private int[] widths = { -1 };
  private String[] headings = new String[0];
  private final HashMap cellDefaults = new HashMap();
  private final HashMap columnDefaults = new HashMap();
  private final HashMap fontHeights = new HashMap();
  private int selected = -1, focusRow = -1, focusColumn, scrollRow, scrollX;
  private boolean stale = true;

  // Geometry from layout(): content area, heading height, scroll bars, total column width.
  private int cx, cy, cw, ch, headH, totalWidth;
  private boolean vsb, hsb;

  // Mouse tracking
  private int track, trackColumn, trackStart, trackValue, pressX, pressY;

  public MlGridView(int x, int y, int width, int height) { super(x, y, width, height); }

  //// Resources

  public void setValues(MlResources args) {
    int row = -1, col = -1;
    boolean defaults = false;
    for (int i = 0; i < args.count(); i++) {
      String n = args.name(i);
      Object v = args.value(i);
      if (n.equals("row")) row = intOf(v, -1);
      else if (n.equals("column")) col = intOf(v, -1);
      else if (n.equals("cellDefaults")) defaults = Boolean.TRUE.equals(v);
      else if (n.equals("rowType") || n.equals("columnType") || n.equals("rowDefaults")) { }
      else if (n.equals("rows")) setRowCount(intOf(v, 0));
      else if (n.startsWith("cell")) setCell(defaults, row, col, n, v);
      else if (n.startsWith("row")) { if (row >= 0 && row < rows.size()) row(row).values.put(n, v); }
      else if (n.equals("columnWidth")) { if (col >= 0 && col < widths.length) widths[col] = intOf(v, -1); }
      else if (n.equals("columns")) setColumnCount(intOf(v, 1));
      else if (n.equals("simpleWidths")) setSimpleWidths((String) v);
      else if (n.equals("simpleHeadings")) headings = split((String) v);
      else if (n.equals("scrollRow")) scrollRow = intOf(v, 0);
      else setResourceValue(n, v);
    }
    changed();
  }

  private void setCell(boolean defaults, int row, int col, String n, Object v) {
    if (defaults || (row < 0 && col < 0)) {
      cellDefaults.put(n, v);
    } else if (row < 0) {
      columnDefaults.put(col + "/" + n, v);
    } else if (row < rows.size()) {
      for (int c = 0; c < widths.length; c++) {
        if (col < 0 || c == col) row(row).values.put(c + "/" + n, v);
      }
    }
  }

  private Object cellValue(int row, int col, String n) {
    Object v = row >= 0 && row < rows.size() ? row(row).values.get(col + "/" + n) : null;
    if (v == null) v = columnDefaults.get(col + "/" + n);
    return v != null ? v : cellDefaults.get(n);
  }

  public Object getCellValue(int row, int column, String resource) { return cellValue(row, column, resource); }

  public Object getRowValue(int row, String resource) {
    return row >= 0 && row < rows.size() ? row(row).values.get(resource) : null;
  }

  public Object getColumnValue(int column, String resource) {
    if (resource.equals("columnWidth")) {
      layout();
      return Integer.valueOf(columnWidth(column));
    }
    return columnDefaults.get(column + "/" + resource);
  }

  public int getIntValue(String resource) {
    if (resource.equals("rows")) return rows.size();
    if (resource.equals("columns")) return widths.length;
    if (resource.equals("scrollRow")) {
      layout();
      return scrollRow;
    }
    return intOf(resourceValue(resource), 0);
  }

  /** Sets the cell strings of row, from column 0 on; '|' separates columns. */
  public void setStrings(int row, String data) {
    if (row < 0 || row >= rows.size()) return;
    String[] s = split(data);
    for (int c = 0; c < s.length && c < widths.length; c++) row(row).values.put(c + "/cellString", s[c]);
    changed();
  }

  //// Rows and selection

  public void addRows(int rowType, int position, int count) {
    // rowType is ignored in this stub, so every added row is a content row, while the MVT grid
    // inserts rows of the given type (heading, content or footer).
    int pos = Math.max(0, Math.min(position, rows.size()));
    for (int i = 0; i < count; i++) rows.add(pos, new Row());
    if (selected >= pos) selected += count;
    if (focusRow >= pos) focusRow += count;
    changed();
  }

  public void deleteRows(int rowType, int position, int count) {
    // rowType is ignored here as in addRows, so position counts content rows, unlike the MVT grid,
    // which deletes rows of the given type.
    int pos = Math.max(0, position), end = Math.min(rows.size(), position + count);
    if (pos >= end) return;
    rows.subList(pos, end).clear();
    if (selected >= end) selected -= end - pos;
    else if (selected >= pos) selected = -1;
    if (focusRow >= end) focusRow -= end - pos;
    else if (focusRow >= pos) focusRow = -1;
    changed();
  }

  public void deleteAllRows() { deleteRows(1, 0, rows.size()); }

  private void setRowCount(int n) {
    if (n > rows.size()) addRows(1, rows.size(), n - rows.size());
    else deleteRows(1, n, rows.size() - n);
  }

  /** Selects row; with notify, raises selectRow if the selection changed. */
  public void selectRow(int row, boolean notify) {
    if (row < 0 || row >= rows.size() || row == selected) return;
    selected = row;
    changed();
    if (notify) sendEvent("selectRow", new MlTreeCommand("selectRow", row, focusColumn));
  }

  public void deselectRow(int row, boolean notify) {
    if (row < 0 || row != selected) return;
    selected = -1;
    changed();
    if (notify) sendEvent("deselectRow", new MlTreeCommand("deselectRow", row, focusColumn));
  }

  public int getSelectedRow() { return selected; }

  public void setFocus(int row, int column) {
    focusRow = row;
    focusColumn = column;
  }

  //// Geometry

  private Row row(int i) { return (Row) rows.get(i); }

  private void changed() {
    stale = true;
    if (!Boolean.TRUE.equals(resourceValue("layoutFrozen"))) setDirty(true);
  }

  private void setColumnCount(int n) {
    int[] w = new int[Math.max(1, n)];
    for (int i = 0; i < w.length; i++) w[i] = i < widths.length ? widths[i] : -1;
    widths = w;
  }

  /** Widths like "51p 63p 10c": p pixels, c characters. */
  private void setSimpleWidths(String s) {
    String[] parts = s.trim().split("\\s+");
    int cw = Font.defaultFont().fontMetrics().stringWidth("0");
    for (int i = 0; i < parts.length && i < widths.length; i++) {
      String p = parts[i];
      boolean chars = p.endsWith("c");
      int n = Integer.parseInt(p.replaceAll("[^0-9]", ""));
      widths[i] = chars ? n * cw : n;
    }
  }

  /** A column whose width was never set is 60 pixels, or fills the rest if it is the last. */
  private int columnWidth(int c) {
    if (c < 0 || c >= widths.length) return 0;
    if (widths[c] >= 0) return widths[c];
    if (c < widths.length - 1) return 60;
    int rest = cw;
    for (int i = 0; i < c; i++) rest -= columnWidth(i);
    return Math.max(20, rest);
  }

  private int columnX(int c) {
    int x = cx - scrollX;
    for (int i = 0; i < c; i++) x += columnWidth(i);
    return x;
  }

  private int columnAt(int x) {
    for (int c = 0; c < widths.length; c++) {
      if (x < columnX(c) + columnWidth(c)) return c;
    }
    return widths.length - 1;
  }

  private int fontHeight(Object f) {
    Font font = f instanceof Font ? (Font) f : Font.defaultFont();
    Integer h = (Integer) fontHeights.get(font);
    if (h == null) fontHeights.put(font, h = Integer.valueOf(font.fontMetrics().height()));
    return h.intValue();
  }

  /** Row heights (0 for rows under a collapsed row), scroll bars and the content area. */
  private void layout() {
    if (stale) {
      int hideLevel = Integer.MAX_VALUE;
      for (int r = 0; r < rows.size(); r++) {
        Row row = row(r);
        int level = intOf(row.values.get("rowLevel"), 0);
        if (level <= hideLevel) hideLevel = Integer.MAX_VALUE;
        row.height = 0;
        if (level > hideLevel) continue;
        if (Boolean.FALSE.equals(row.values.get("rowIsExpanded"))) hideLevel = level;
        int h = 0;
        for (int c = 0; c < widths.length; c++) {
          h = Math.max(h, fontHeight(cellValue(r, c, "cellFont")));
          Object img = cellValue(r, c, "cellImage");
          if (img instanceof Image) h = Math.max(h, ((Image) img).height());
        }
        row.height = h + 4 + intOf(cellValue(r, 0, "cellTopMargin"), 0);
      }
      stale = false;
    }
    int in = inset(), sb = intOf(resourceValue("scrollbarSize"), 14);
    headH = intOf(resourceValue("headingRows"), 0) > 0 && headings.length > 0 ? fontHeight(null) + 6 : 0;
    int total = 0;
    for (int r = 0; r < rows.size(); r++) total += row(r).height;
    int fixed = 0;
    for (int c = 0; c < widths.length; c++) fixed += widths[c] >= 0 ? widths[c] : (c < widths.length - 1 ? 60 : 20);
    int h = height() - 2 * in - headH;
    vsb = policy("vsbDisplayPolicy") == 0 || total > h;
    hsb = policy("hsbDisplayPolicy") == 0 || fixed > width() - 2 * in - (vsb ? sb : 0);
    if (hsb && !vsb) vsb = total > h - sb;
    cx = in;
    cy = in + headH;
    cw = width() - 2 * in - (vsb ? sb : 0);
    ch = h - (hsb ? sb : 0);
    totalWidth = 0;
    for (int c = 0; c < widths.length; c++) totalWidth += columnWidth(c);
    int maxScroll = rows.size();
    for (int fit = 0; maxScroll > 0 && fit + row(maxScroll - 1).height <= ch; ) fit += row(--maxScroll).height;
    scrollRow = Math.max(0, Math.min(scrollRow, Math.min(maxScroll, rows.size() - 1)));
    scrollX = Math.max(0, Math.min(scrollX, totalWidth - cw));
  }

  private int policy(String n) { return enumValue(resourceValue(n), POLICIES, 1); }

  private int inset() { return Math.max(0, Math.min(2, intOf(resourceValue("shadowThickness"), 1))); }

  /** Top of row, for rows at or below scrollRow. */
  private int rowY(int row) {
    int y = cy;
    for (int r = scrollRow; r < row; r++) y += row(r).height;
    return y;
  }

  private int rowsFitting() {
    int n = 0;
    for (int r = scrollRow, y = cy; r < rows.size() && (y += row(r).height) <= cy + ch; r++) n++;
    return n;
  }

  /** The content cell under view point (x, y), or null if not over a row. */
  public MlGridPos XYToRowColumn(int x, int y) {
    layout();
    if (x < cx || x >= cx + cw || y < cy || y >= cy + ch) return null;
    for (int r = scrollRow, top = cy; r < rows.size() && top < cy + ch; r++) {
      top += row(r).height;
      if (y < top) return new MlGridPos(r, columnAt(x));
    }
    return null;
  }

  /** The cell's rect in view coordinates, or null if it is not on view. */
  public Rect rowColumnToXY(int rowType, int row, int columnType, int column, boolean clipToVisible) {
    // rowType and columnType are ignored in this stub, so row and column always index content
    // cells, whereas the MVT grid also locates heading and footer cells by their type.
    layout();
    if (row < scrollRow || row >= rows.size() || row(row).height == 0) return null;
    Rect r = new Rect(columnX(column), rowY(row), columnWidth(column), row(row).height);
    if (r.y >= cy + ch) return null;
    if (clipToVisible) {
      int x1 = Math.max(r.x, cx), y1 = Math.max(r.y, cy);
      int x2 = Math.min(r.maxX(), cx + cw), y2 = Math.min(r.maxY(), cy + ch);
      if (x2 <= x1 || y2 <= y1) return null;
      r = new Rect(x1, y1, x2 - x1, y2 - y1);
    }
    return r;
  }

  /** Whether the content row is wholly on view. */
  public boolean rowIsVisible(int row) {
    layout();
    return row >= scrollRow && row < rows.size() && row(row).height > 0
        && rowY(row) + row(row).height <= cy + ch;
  }

  /** Left offset of a cell's contents; trees indent column 0 by level. */
  int cellIndent(int row, int column) { return 0; }

  //// Drawing

  public void drawView(Graphics g) {
    layout();
    int in = inset(), w = width(), h = height(), sb = intOf(resourceValue("scrollbarSize"), 14);
    Color background = colorOf(resourceValue("background"), Color.lightGray);
    g.setColor(colorOf(resourceValue("blankBackground"), background));
    g.fillRect(0, 0, w, h);
    if (in > 0) bevel(g, new Rect(0, 0, w, h), false);
    if (vsb) {
      drawTrack(g, new Rect(w - in - sb, in, sb, h - 2 * in - (hsb ? sb : 0)), thumb(true));
    }
    if (hsb) drawTrack(g, new Rect(in, h - in - sb, w - 2 * in - (vsb ? sb : 0), sb), thumb(false));
    g.pushState();
    g.setClipRect(new Rect(cx, in, cw, headH + ch));
    g.setFont(Font.defaultFont());
    for (int c = 0; headH > 0 && c < widths.length; c++) {
      Rect r = new Rect(columnX(c), in, columnWidth(c), headH);
      g.setColor(Color.lightGray);
      g.fillRect(r);
      bevel(g, r, true);
      g.setColor(Color.black);
      g.drawStringInRect(c < headings.length ? headings[c] : "", r.x + 2, r.y, r.width - 4, r.height, 1);
    }
    for (int r = scrollRow, y = cy; r < rows.size() && y < cy + ch; r++) {
      int rh = row(r).height;
      for (int c = 0; rh > 0 && c < widths.length; c++) {
        drawCell(g, r, c, new Rect(columnX(c), y, columnWidth(c), rh), background);
      }
      y += rh;
    }
    g.popState();
  }

  private void drawCell(Graphics g, int r, int c, Rect rect, Color background) {
    g.setColor(r == selected ? colorOf(resourceValue("highlightColor"), SELECTION)
                             : colorOf(cellValue(r, c, "cellBackground"), background));
    g.fillRect(rect);
    int top = intOf(cellValue(r, c, "cellTopMargin"), 0);
    int y = rect.y + top, h = rect.height - top;
    Object img = cellValue(r, c, "cellImage");
    Image image = img instanceof Image ? (Image) img : null;
    if (enumValue(cellValue(r, c, "cellType"), CELL_TYPES, 0) == 1) {
      if (image != null) image.drawAt(g, rect.x + (rect.width - image.width()) / 2, y + (h - image.height()) / 2);
    } else {
      int x = rect.x + cellIndent(r, c);
      if (image != null) {
        image.drawAt(g, x, y + (h - image.height()) / 2);
        x += image.width();
      }
      x += 3;
      String s = (String) cellValue(r, c, "cellString");
      if (s != null) {
        g.setFont(fontOf(cellValue(r, c, "cellFont")));
        g.setColor(colorOf(cellValue(r, c, "cellForeground"), Color.black));
        g.drawStringInRect(s, x, y, rect.maxX() - x - 3, h, enumValue(cellValue(r, c, "cellAlignment"), ALIGNMENTS, 1));
      }
    }
    g.setColor(Color.gray);
    if (enumValue(cellValue(r, c, "cellBottomBorderType"), BORDERS, 1) != 0) {
      g.drawLine(rect.x, rect.maxY() - 1, rect.maxX() - 1, rect.maxY() - 1);
    }
    if (enumValue(cellValue(r, c, "cellRightBorderType"), BORDERS, 1) != 0) {
      g.drawLine(rect.maxX() - 1, rect.y, rect.maxX() - 1, rect.maxY() - 1);
    }
  }

  private void drawTrack(Graphics g, Rect track, Rect thumb) {
    g.setColor(new Color(224, 224, 224));
    g.fillRect(track);
    g.setColor(Color.lightGray);
    g.fillRect(thumb);
    bevel(g, thumb, true);
  }

  static void bevel(Graphics g, Rect r, boolean raised) {
    g.setColor(raised ? Color.white : Color.gray);
    g.drawLine(r.x, r.y, r.maxX() - 1, r.y);
    g.drawLine(r.x, r.y, r.x, r.maxY() - 1);
    g.setColor(raised ? Color.gray : Color.white);
    g.drawLine(r.maxX() - 1, r.y, r.maxX() - 1, r.maxY() - 1);
    g.drawLine(r.x, r.maxY() - 1, r.maxX() - 1, r.maxY() - 1);
  }

  /** The thumb of the vertical (rows) or horizontal (pixels) scroll bar. */
  private Rect thumb(boolean vertical) {
    int in = inset(), sb = intOf(resourceValue("scrollbarSize"), 14);
    if (vertical) {
      int len = height() - 2 * in - (hsb ? sb : 0), n = Math.max(1, rows.size());
      int size = Math.max(10, len * Math.min(n, Math.max(1, rowsFitting())) / n);
      return new Rect(width() - in - sb, in + (len - size) * scrollRow / Math.max(1, n - rowsFitting()), sb, size);
    }
    int len = width() - 2 * in - (vsb ? sb : 0), total = Math.max(1, totalWidth);
    int size = Math.max(10, len * Math.min(total, cw) / total);
    return new Rect(in + (len - size) * scrollX / Math.max(1, total - cw), height() - in - sb, size, sb);
  }

  //// Input

  public boolean mouseDown(MouseEvent e) {
    layout();
    track = 0;
    int in = inset(), sb = intOf(resourceValue("scrollbarSize"), 14);
    if (vsb && e.x >= width() - in - sb && e.y < height() - in - (hsb ? sb : 0)) {
      Rect t = thumb(true);
      if (t.contains(e.x, e.y)) startTrack(V_THUMB, e.y, scrollRow);
      else scrollRow += (e.y < t.y ? -1 : 1) * Math.max(1, rowsFitting() - 1);
      changed();
      return true;
    }
    if (hsb && e.y >= height() - in - sb) {
      Rect t = thumb(false);
      if (t.contains(e.x, e.y)) startTrack(H_THUMB, e.x, scrollX);
      else scrollX += (e.x < t.x ? -1 : 1) * Math.max(10, cw - 10);
      changed();
      return true;
    }
    if (e.y >= in && e.y < in + headH && e.x >= cx && e.x < cx + cw) {
      int c = columnAt(e.x);
      for (int i = 0; i < widths.length; i++) {
        if (!Boolean.FALSE.equals(resourceValue("allowColumnResize"))
            && Math.abs(e.x - columnX(i) - columnWidth(i)) <= 3) {
          trackColumn = i;
          startTrack(RESIZE, e.x, columnWidth(i));
          return true;
        }
      }
      sendEvent("selectCell", new MlTreeCommand("selectCell", 0, c));
      return true;
    }
    MlGridPos p = XYToRowColumn(e.x, e.y);
    if (p == null) return true;
    focusColumn = p.column;
    selectRow(p.row, true);
    focusRow = p.row;
    if (e.clickCount() == 2) {
      sendEvent("activate", null);
    } else {
      pressX = e.x;
      pressY = e.y;
      track = PRESS;
    }
    return true;
  }

  private void startTrack(int kind, int start, int value) {
    track = kind;
    trackStart = start;
    trackValue = value;
  }

  public void mouseDragged(MouseEvent e) {
    layout();
    int in = inset(), sb = intOf(resourceValue("scrollbarSize"), 14);
    if (track == V_THUMB) {
      int len = height() - 2 * in - (hsb ? sb : 0);
      scrollRow = trackValue + (e.y - trackStart) * rows.size() / Math.max(1, len);
      changed();
    } else if (track == H_THUMB) {
      int len = width() - 2 * in - (vsb ? sb : 0);
      scrollX = trackValue + (e.x - trackStart) * totalWidth / Math.max(1, len);
      changed();
    } else if (track == RESIZE) {
      widths[trackColumn] = Math.max(6, trackValue + e.x - trackStart);
      changed();
    } else if (track == PRESS && Boolean.TRUE.equals(resourceValue("allowDrag"))
               && (Math.abs(e.x - pressX) > 4 || Math.abs(e.y - pressY) > 4)) {
      track = 0;
      dragStart(e);
    }
  }

  public void mouseUp(MouseEvent e) {
    if (track == RESIZE) sendEvent("resizeColumn", new MlTreeCommand("resizeColumn", 0, trackColumn));
    track = 0;
  }

  /** Called when a row is dragged, if the allowDrag resource is true. */
  public void dragStart(Event e) { }

  /** Up and down move the selection; Return raises activate. */
  public void keyDown(KeyEvent e) {
    if (e.isReturnKey()) {
      if (selected >= 0) sendEvent("activate", null);
      return;
    }
    int d = e.isUpArrowKey() ? -1 : (e.isDownArrowKey() ? 1 : 0);
    if (d == 0 || rows.isEmpty()) {
      super.keyDown(e);
      return;
    }
    int r = Math.max(0, Math.min(rows.size() - 1, (selected >= 0 ? selected : focusRow) + d));
    selectRow(r, true);
    focusRow = r;
    if (r < scrollRow) scrollRow = r;
    for (int i = 0; i < rows.size() && !rowIsVisible(r) && scrollRow < r; i++) scrollRow++;
    changed();
  }

  //// Values

  static int intOf(Object v, int dflt) { return v instanceof Integer ? ((Integer) v).intValue() : dflt; }

  static Color colorOf(Object v, Color dflt) { return v instanceof Color ? (Color) v : dflt; }

  static Font fontOf(Object v) { return v instanceof Font ? (Font) v : Font.defaultFont(); }

  static String[] split(String s) { return s == null ? new String[0] : s.split("\\|", -1); }
}
