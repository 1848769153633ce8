// Replacement for MicroLine MVT (mlsoft.mvt), written for this project from its callers.
package mlsoft.mvt;

import java.util.ArrayList;

import netscape.application.Color;
import netscape.application.Font;
import netscape.application.Graphics;
import netscape.application.MouseEvent;
import netscape.application.Rect;
import netscape.application.View;

/**
 * A row of tabs over a page area. Each page added is sized to the page area (inset by the
 * "marginWidth" resource); only the page of the selected tab is a subview. The first page added
 * is shown first; clicking a tab shows its page.
 */
public class MlTabView extends MlView {
  private final ArrayList titles = new ArrayList();
  private final ArrayList pages = new ArrayList();
  private int current = -1;

  public MlTabView(int x, int y, int width, int height) { super(x, y, width, height); }

  public void add(String title, View page) {
    titles.add(title);
    pages.add(page);
    placePage(page);
    if (current < 0) {
      current = 0;
      addSubview(page);
    }
    setDirty(true);
  }

  private int tabHeight() { return Font.defaultFont().fontMetrics().height() + 8; }

  private int tabWidth(int i) { return Font.defaultFont().fontMetrics().stringWidth((String) titles.get(i)) + 16; }

  private void placePage(View page) {
    Object m = resourceValue("marginWidth");
    int inset = (m instanceof Integer ? ((Integer) m).intValue() : 0) + 2, top = tabHeight();
    page.setBounds(inset, top + inset, width() - 2 * inset, height() - top - 2 * inset);
  }

  public void setValues(MlResources args) {
    super.setValues(args);
    for (int i = 0; i < pages.size(); i++) placePage((View) pages.get(i));
  }

  public void didSizeBy(int dw, int dh) {
    super.didSizeBy(dw, dh);
    for (int i = 0; i < pages.size(); i++) placePage((View) pages.get(i));
  }

  public boolean mouseDown(MouseEvent e) {
    if (e.y >= tabHeight()) return false;
    for (int i = 0, x = 2; i < titles.size(); x += tabWidth(i++)) {
      if (e.x >= x && e.x < x + tabWidth(i) && i != current) {
        ((View) pages.get(current)).removeFromSuperview();
        current = i;
        addSubview((View) pages.get(i));
        setDirty(true);
      }
    }
    return true;
  }

  public void drawView(Graphics g) {
    int top = tabHeight();
    g.setColor(Color.lightGray);
    g.fillRect(0, 0, width(), height());
    MlGridView.bevel(g, new Rect(0, top - 1, width(), height() - top + 1), true);
    g.setFont(Font.defaultFont());
    for (int i = 0, x = 2; i < titles.size(); x += tabWidth(i++)) {
      boolean on = i == current;
      Rect r = new Rect(on ? x - 2 : x, on ? 0 : 2, tabWidth(i) + (on ? 4 : 0), top - (on ? 0 : 2));
      g.setColor(Color.lightGray);
      g.fillRect(r);
      g.setColor(Color.white);
      g.drawLine(r.x, r.y, r.maxX() - 1, r.y);
      g.drawLine(r.x, r.y, r.x, r.maxY() - 1);
      g.setColor(Color.gray);
      g.drawLine(r.maxX() - 1, r.y, r.maxX() - 1, r.maxY() - 1);
      if (!on) g.drawLine(r.x, r.maxY() - 1, r.maxX() - 1, r.maxY() - 1);
      g.setColor(Color.black);
      g.drawStringInRect((String) titles.get(i), r.x, r.y, r.width, r.height, 1);
    }
  }
}
