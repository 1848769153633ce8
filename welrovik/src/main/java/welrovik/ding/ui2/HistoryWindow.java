/*
 * Shows one peer's stored history in a resizable grid and routes the dialog's buttons to it. View
 * and Remove are passed on as the grid's own commands. Clear first asks for confirmation, then
 * deletes the peer's history from the store and empties the grid, so the two stay in agreement.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.HistoryStore;
import welrovik.ding.client.PeerVizCard;

import netscape.application.View;

/**
 * Lists the dings stored in one peer's history. View opens the selected one, Remove deletes it,
 * Clear deletes the peer's whole history.
 */
public class HistoryWindow extends Dialog {
  public static final String VIEW_CMD = "View";
  public static final String REMOVE_CMD = "Remove";
  public static final String CLEAR_CMD = "Clear";

  private PeerVizCard _peer;
  private HistoryGridView _grid;

  public HistoryWindow(PeerVizCard peer) {
    _peer = peer;
    setTitle("History - " + peer.getLocalName());
    setResizable(true);

    // The grid is filled once, from the peer's history at construction. The resize instructions
    // let it stretch in both directions with the window.
    _grid = new HistoryGridView(HistoryStore.getHistoryFile(peer).peerHistory(peer),
                                0, 0, 480, 200);
    _grid.setHorizResizeInstruction(View.WIDTH_CAN_CHANGE);
    _grid.setVertResizeInstruction(View.HEIGHT_CAN_CHANGE);
    startComponents();
    addComponent(_grid);
    endComponents();

    // View is the default button, so Return opens the selected entry.
    setDefaultButton(addButton(VIEW_CMD));
    addButton(REMOVE_CMD);
    addButton(CLEAR_CMD);
    addButton("Close", HIDE_CMD);
  }

  public void performCommand(String command, Object arg) {
    if (VIEW_CMD.equals(command)) {
      _grid.performCommand(HistoryGridView.VIEW_COMMAND, null);
    } else if (REMOVE_CMD.equals(command)) {
      _grid.performCommand(HistoryGridView.REMOVE_COMMAND, null);
    } else if (CLEAR_CMD.equals(command)) {
      if (Alert.confirm("Clear the whole history with " + _peer.getLocalName() + "?")) {
        // If the confirmation is declined, neither the store nor the grid changes.
        HistoryStore.getHistoryFile(_peer).peerHistoryRemove(_peer);
        _grid.clearHistoryGrid();
      }
    } else {
      super.performCommand(command, arg);
    }
  }
}
