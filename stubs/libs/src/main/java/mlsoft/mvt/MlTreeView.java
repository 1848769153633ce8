// Replacement for MicroLine MVT (mlsoft.mvt), written for this project from its callers.
package mlsoft.mvt;

import netscape.application.Color;
import netscape.application.Graphics;
import netscape.application.MouseEvent;
import netscape.application.Rect;

/**
 * A one-column grid whose rows form a tree: "rowLevel" is the depth, "rowExpands" gives a row a
 * +/- control and "rowIsExpanded" shows or hides the rows below it. Column 0 is indented by
 * (rowLevel + 1) * levelSpacing; the +/- control sits in the last levelSpacing pixels of that.
 * Clicking it raises expandRow or collapseRow.
 */
public class MlTreeView extends MlGridView {
  public MlTreeView(int x, int y, int width, int height) { super(x, y, width, height); }

  public void expandRow(int row, boolean notify) { setExpanded(row, true, notify); }

  public void collapseRow(int row, boolean notify) { setExpanded(row, false, notify); }

  private void setExpanded(int row, boolean expanded, boolean notify) {
    MlResources r = new MlResources();
    r.add("row", row);
    r.add("rowIsExpanded", expanded);
    setValues(r);
    String event = expanded ? "expandRow" : "collapseRow";
    if (notify) sendEvent(event, new MlTreeCommand(event, row, 0));
  }

  /** Whether (x, y) is on the +/- control of a row. */
  public boolean XYIsPlusMinus(int x, int y) {
    MlGridPos p = XYToRowColumn(x, y);
    Rect r = p == null ? null : plusMinus(p.row);
    return r != null && r.contains(x, y);
  }

  private int spacing() { return intOf(resourceValue("levelSpacing"), 5); }

  private Rect plusMinus(int row) {
    Rect c = rowColumnToXY(1, row, 1, 0, false);
    if (c == null || !Boolean.TRUE.equals(getRowValue(row, "rowExpands"))) return null;
    int s = spacing(), x = c.x + intOf(getRowValue(row, "rowLevel"), 0) * s;
    return new Rect(x, c.y + c.height / 2 - 4, Math.max(s, 5), 9);
  }

  int cellIndent(int row, int column) {
    return column == 0 ? (intOf(getRowValue(row, "rowLevel"), 0) + 1) * spacing() : 0;
  }

  public boolean mouseDown(MouseEvent e) {
    if (!XYIsPlusMinus(e.x, e.y)) return super.mouseDown(e);
    int row = XYToRowColumn(e.x, e.y).row;
    setExpanded(row, Boolean.FALSE.equals(getRowValue(row, "rowIsExpanded")), true);
    return true;
  }

  public void drawView(Graphics g) {
    super.drawView(g);
    g.setColor(Color.black);
    for (int row = getIntValue("scrollRow"); row < getIntValue("rows"); row++) {
      Rect r = plusMinus(row);
      if (r == null) continue;
      g.drawRect(r);
      g.drawLine(r.x + 1, r.midY(), r.maxX() - 2, r.midY());
      if (Boolean.FALSE.equals(getRowValue(row, "rowIsExpanded"))) g.drawLine(r.midX(), r.y + 2, r.midX(), r.maxY() - 3);
    }
  }
}
