// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/**
 * A vertical or horizontal scroll bar for a ScrollView: a track with a knob sized by the visible
 * part. Dragging the knob scrolls; a click in the track scrolls by a page.
 */
public class ScrollBar extends View {
  private final ScrollView scrollView;
  private final boolean vertical;
  private int dragOffset = -1;

  ScrollBar(ScrollView scrollView, boolean vertical) {
    this.scrollView = scrollView;
    this.vertical = vertical;
  }

  private View content() { return scrollView.contentView(); }
  private int length() { return vertical ? height() : width(); }
  private int total() { return content() == null ? 0 : (vertical ? content().height() : content().width()); }
  private int visible() { return vertical ? scrollView.height() : scrollView.width(); }
  private int position() { return vertical ? scrollView.scrollY() : scrollView.scrollX(); }

  /** Scrolls to a fraction (0 start, 1 end) of the scrollable range. */
  public void setScrollPercent(float p) {
    int range = Math.max(0, total() - visible());
    int at = Math.round(range * Math.max(0f, Math.min(1f, p)));
    if (vertical) scrollView.scrollTo(scrollView.scrollX(), at);
    else scrollView.scrollTo(at, scrollView.scrollY());
  }

  public float scrollPercent() {
    int range = total() - visible();
    return range <= 0 ? 0f : position() / (float)range;
  }

  /** {start, length} of the knob along the bar, or null when everything is visible. */
  private int[] knob() {
    int t = total(), v = visible(), len = length();
    if (t <= v || len <= 0) return null;
    int k = Math.max(12, len * v / t);
    int start = Math.round((len - k) * scrollPercent());
    return new int[] {start, k};
  }

  public void drawView(Graphics g) {
    g.setColor(Color.gray);
    g.fillRect(0, 0, width(), height());
    int[] k = knob();
    if (k == null) return;
    Rect r = vertical ? new Rect(0, k[0], width(), k[1]) : new Rect(k[0], 0, k[1], height());
    g.setColor(Color.lightGray);
    g.fillRect(r);
    BezelBorder.raisedBezel().drawInRect(g, r);
  }

  public boolean mouseDown(MouseEvent e) {
    int[] k = knob();
    if (k == null) return false;
    int at = vertical ? e.y : e.x;
    if (at >= k[0] && at < k[0] + k[1]) {
      dragOffset = at - k[0];
      return true;
    }
    dragOffset = -1;
    int page = Math.max(1, visible() - 10) * (at < k[0] ? -1 : 1);
    if (vertical) scrollView.scrollBy(0, page);
    else scrollView.scrollBy(page, 0);
    return false;
  }

  public void mouseDragged(MouseEvent e) {
    int[] k = knob();
    if (k == null || dragOffset < 0) return;
    int free = length() - k[1];
    if (free > 0) setScrollPercent(((vertical ? e.y : e.x) - dragOffset) / (float)free);
  }
}
