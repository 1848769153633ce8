package welrovik.ding.ui2;

import welrovik.ding.client.Dinglet;
import welrovik.ding.util.WatchableI;
import welrovik.ding.util.Watcher;

import java.util.Vector;

/** Manages a queue of pending Dinglets. Maintains the corresponding 
    submenu, and register to be notified of dingles so that it can 
    manage the queue. */

public class PendingDingletQueue extends Watcher {
    MainWindow mainWindow;
    Vector dinglets;
    
    PopupMenu menuToMaintain;
    int 	 maxMenuEntries;
    /**
     * Count of dinglet entries at the top of the menu; they sit at indices 0 to
     * _menuInsertIndex-1, with the separator right after them.
     */
    private int  _menuInsertIndex;
    
    public PendingDingletQueue(MainWindow mw) {
	mainWindow = mw;
	dinglets = new Vector();
    }

    /** Managed submenu. */
    public void setMenuToMaintain(PopupMenu m) {
	menuToMaintain = m;
    }

    /* Maximum number of dinglets shown in the menu. */
    public void setMaxMenuEntries(int max) {
	maxMenuEntries = max;
    }

    /** Queue a dinglet, watch its primary peer card and start the
	spinner. The dinglet is also inserted into the menu while the
	menu holds fewer than the maximum number of entries. */
    public void addDinglet(Dinglet d) {
	dinglets.addElement(d);
	watch(d.primaryPeerCard());
	mainWindow.startSpinner();
	// Only the first maxMenuEntries dinglets appear in the menu; the rest wait in the queue until
	// an entry is removed.
	if (_menuInsertIndex < maxMenuEntries) _menuInsert(d);
    }

    /** Insert the dinglet at the end of the dinglet entries, followed
	by a separator if there isn't one already. */
    private void _menuInsert(Dinglet d) {
	menuToMaintain.add(
	   new NodePopupMenuItem(null, d, new PeerNode(null, d.primaryPeerCard()), null), _menuInsertIndex);
	_menuInsertIndex++;
	// The separator sits at _menuInsertIndex, just below the last dinglet entry, so it is added
	// only once.
	if (!(menuToMaintain.get(_menuInsertIndex) instanceof PopupMenuSeparator)) {
	    menuToMaintain.add(new PopupMenuSeparator(), _menuInsertIndex);
	}
    }

    /** Remove single entry for dinglet. Look for entry in popup menu
	for dinglet, and if present remove it, indicating shift of
	other menu items. If number of menu items now less than maximum
	menu size, insert additional dinglets. If no dinglets are left
	in the menu, remove the separator. */
    public void removeDinglet(Dinglet d) {
	dinglets.removeElement(d);
	_menuRemove(d);
	// The spinner stops only when the whole queue is empty, not just the menu.
	if (dinglets.size()==0) mainWindow.stopSpinner();
    }
    
    private void _menuRemove(Dinglet d) {
	boolean peerShared = false;

	// Scans downwards so that removing entry i does not shift entries still to be visited.
	for(int i = _menuInsertIndex-1; i >= 0; i--) {
	    NodePopupMenuItem npm = (NodePopupMenuItem)menuToMaintain.get(i);
	    Dinglet dlant = npm.getDinglet();

	    if (dlant == d) {
		menuToMaintain.remove(i);
		_menuInsertIndex--;
	    }
	}
	for (int j = 0; j < dinglets.size(); j++) {
	    if (((Dinglet)dinglets.elementAt(j)).primaryPeerCard() == d.primaryPeerCard()) peerShared = true;
	}
	// The peer card is ignored only when no remaining dinglet shares it; the queue holds all that
	// the menu shows.
	if (!peerShared) this.ignore(d.primaryPeerCard());
	if (_menuInsertIndex < maxMenuEntries &&
	    dinglets.size() > _menuInsertIndex) {
	    // The queue and the menu keep the same order, so the first dinglet not yet shown is at
	    // index _menuInsertIndex.
	    _menuInsert((Dinglet)dinglets.elementAt(_menuInsertIndex));
	}
	// With no dinglet entries left, the separator at index 0 is dropped.
	if (_menuInsertIndex == 0 &&
	    menuToMaintain.get(_menuInsertIndex) instanceof PopupMenuSeparator) {
	    menuToMaintain.remove(0);
	}
	// This ensures that the items are
	// placed correctly
	menuToMaintain.layout();
    }

    /** Notices with type "ding."*/
    public void notice(WatchableI w, String event, Object arg) {
	// Identity comparison: it matches only when the sender passes the same interned string, such
	// as the literal "ding".
	if (event=="ding") {
	    removeDinglet((Dinglet)arg); return;
	}
	super.notice(w, event, arg);
    }
}
