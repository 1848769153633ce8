package welrovik.ding.ui2;

import welrovik.util.Phrame;

/**
 * One stored history entry as the history grid reads it. The Phrame written by Dinglet.toPhrame
 * already holds every key the grid uses, so it is handed on as it is.
 */
public class HistoryGridViewItem {
  private Phrame _item;

  public HistoryGridViewItem(Phrame item) {
    _item = item;
  }

  public Phrame getHistoryItem() {
    return _item;
  }
}
