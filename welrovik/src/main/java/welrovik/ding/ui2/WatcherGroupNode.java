/*
 * Shows an Accessodex watcher group as a tree node whose children are RememberedPeerNode entries,
 * one per peer in the group. The children are built from the group's peer list when the group is
 * assigned. After that they are kept in step by the "addPeer", "removePeer" and "sortPeers"
 * notifications that notice receives. Drag moves are turned into allow calls on the dragged node's
 * own parent group, so the group's order and membership change first. The tree then follows
 * through those same notifications.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.Accessodex;
import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.client.Vizodex;
import welrovik.ding.ui2.widgets.TreeNode;
import welrovik.ding.ui2.widgets.TreeView;
import welrovik.ding.util.WatchableI;

import java.util.Enumeration;

import netscape.application.Bitmap;
import netscape.application.DragSession;
import netscape.application.Image;

public class WatcherGroupNode extends PeerGroupNode {
    public WatcherGroupNode(TreeView treeView, Accessodex watcherGroup) {
        this(treeView);
        setWatcherGroup(watcherGroup);
    }

    public WatcherGroupNode(TreeView treeView) {
        super(treeView);
    }

    public Vizodex getMatchedVizodex() {
        return getWatcherGroup().getMatchedVizodex();
    }

    public Accessodex getWatcherGroup() {
        return (Accessodex) getModel();
    }

    /**
     * Assigning a group discards every existing child and rebuilds the children in the group's
     * current peer order. notice reuses this to re-sort.
     */
    public void setWatcherGroup(Accessodex watcherGroup) {
        setModel(watcherGroup);
        removeAll();
        subtreeFromGroup(watcherGroup);
    }

    /**
     * The position is the peer card's index in the group's peer list. When there is no group,
     * MAX_VALUE places the node after any indexed sibling.
     */
    public int getPeerPosition(RememberedPeerNode n) {
        if (getWatcherGroup() != null) {
            return getWatcherGroup().getPeers().indexOf(n.getPeerCard());
        } else {
            return Integer.MAX_VALUE;
        }
    }

    public int getSiblingPosition() {
        return 0;
    }

    // --------------- Appearance ---------------------------------------------

    public static PopupMenu Menu;

    /**
     * The menu is built once and kept in a static field, so every watcher group node shares the
     * same PopupMenu instance.
     */
    protected PopupMenu getNodeMenu() {
        if (Menu != null)
            return Menu;

        PopupMenu out;
        Menu = out = new PopupMenu();

        new PopupMenuItem(out, null, "Sort by Name", "Sort by Name");

        return out;
    }

    public Image getImage() {
        return Bitmap.bitmapNamed(DingPrefs.watcherGroupImage());
    }

    public Image getAltImage() {
        return getImage();
    }

    public void doAlt() {
        return;
    }

    // --------------- Accessodex management ---------------------------------------------

    public static final Object NODE_TYPE = "WATCHER_GROUP_NODE";

    public Object nodeType() {
        return NODE_TYPE;
    }

    // should never disconnect
    public TreeNode remove(Accessodex watcherGroup) {
        return null;
    }

    // dropped nodes are never accepted
    public boolean canDrop(TreeNode draggedNode) {
        return false;
    }

    // When receiving a drag, allow the dropped peer in its own watcher group

    public boolean dragDropped(DragSession dragSession) {
        // The allow branch runs only when canDrop accepts the node. It also assumes the dragged
        // node is a RememberedPeerNode whose parent is a WatcherGroupNode.
        TreeNode draggedNode = (TreeNode) dragSession.data();
        if (canDrop(draggedNode)) {
            PeerVizCard peerCard = ((RememberedPeerNode) draggedNode).getPeerCard();
            ((WatcherGroupNode) draggedNode.getParent()).getWatcherGroup().allow(peerCard);
            return true;
        } else {
            return false;
        }
    }

    public void moveNodeAfter(TreeNode watcherNode, TreeNode watcherSib) {
        // The group updated is the dragged node's parent's group, not necessarily this node's. A
        // null sibling is passed on as a null sibCard.
        PeerVizCard peerCard = ((RememberedPeerNode) watcherNode).getPeerCard();
        PeerVizCard sibCard = null;
        if (watcherSib != null)
            sibCard = ((RememberedPeerNode) watcherSib).getPeerCard();
        ((WatcherGroupNode) watcherNode.getParent()).getWatcherGroup().allow(peerCard, sibCard);
    }

    // --------------- Tree management ---------------------------------------------

    public boolean useMultipleLines() {
        return false;
    }

    // Keeps the child nodes in sync with the peers of the watcher group.
    public void notice(WatchableI watched, String aspect, Object arg) {
        // Notifications without an aspect carry nothing to act on and are dropped.
        if (aspect == null)
            return;

        if (aspect.equals("addPeer")) {
            // A new peer is appended as the last child, whatever its index in the group.
            addChild(new RememberedPeerNode(treeView, (PeerVizCard) arg));
        } else if (aspect.equals("removePeer")) {
            // The removed child node is released here because nothing else keeps it once it has
            // left the tree.
            TreeNode node = remove((PeerVizCard) arg);
            if (node != null)
                node.release();
        } else if (aspect.equals("sortPeers")) {
            // Re-assigning the same group rebuilds all children, so they take on the group's new
            // peer order.
            setWatcherGroup(getWatcherGroup());
        }
    }

    protected void subtreeFromGroup(Accessodex subscribers) {
        // Children are added in enumeration order, which makes the tree order match the peer list
        // order.
        for (Enumeration e = subscribers.getPeers().begin(); e.hasMoreElements();) {
            PeerVizCard peerCard = (PeerVizCard) e.nextElement();
            addChild(new RememberedPeerNode(treeView, peerCard));
        }
    }
}
