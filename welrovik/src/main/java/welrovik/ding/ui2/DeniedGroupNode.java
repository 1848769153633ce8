/*
 * Keeps this tree node's children in step with the denied-watcher list of an Accessodex, with one
 * RememberedPeerNode for each denied peer card. setDeniedGroup rebuilds the children from the
 * list, and notice applies the group's "addDenied", "removeDenied" and "sortDenieds" changes.
 * Dropping or moving a peer node here asks that peer's source group to deny it.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.Accessodex;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.ui2.widgets.TreeNode;
import welrovik.ding.ui2.widgets.TreeView;
import welrovik.ding.util.WatchableI;

import com.objectspace.jgl.Array;

import java.util.Enumeration;

import netscape.application.DragSession;

public class DeniedGroupNode extends WatcherGroupNode {

	public static final Object NODE_TYPE = "DENIED_GROUP_NODE";
	public static final String DENIED_GROUP_TITLE = "Denied Watchers";

	public DeniedGroupNode(TreeView view, Accessodex deniedGroup) {
		this(view);
		setDeniedGroup(deniedGroup);
	}

	public DeniedGroupNode(TreeView view) {
		super(view);
	}

	public Accessodex getDeniedGroup() {
		return (Accessodex) getModel();
	}

	public void setDeniedGroup(Accessodex deniedGroup) {
		setModel(deniedGroup);
		removeAll();
		subtreeFromGroup(deniedGroup);
	}

	/**
	 * Orders a child by its index in the denied array; with no watcher group, every node gets
	 * Integer.MAX_VALUE and so sorts after any node that has an index.
	 */
	public int getPeerPosition(RememberedPeerNode node) {
		if (getWatcherGroup() != null) {
			return
			  ((Array) getWatcherGroup().getDenieds()).indexOf
				(node.getPeerCard());
		}
		else
			return Integer.MAX_VALUE;
	}

	public int getSiblingPosition() { return 100; }

	public Object nodeType() { return NODE_TYPE; }

	public String getText() { return DENIED_GROUP_TITLE; }

	/**
	 * The drag data is the dragged node itself; an accepted drop denies its peer through the group
	 * of the node it was dragged from.
	 */
	public boolean dragDropped(DragSession session) {
		TreeNode originalNode = (TreeNode) session.data();
		// this gets, you got it, the original node
		if (canDrop(originalNode)) {
			PeerVizCard peerCard =
			  ((RememberedPeerNode)originalNode).getPeerCard();
			((WatcherGroupNode)
			  originalNode.getParent()).getWatcherGroup().deny(peerCard);
			return true;
		}
		else
			return false;
	}

	public void moveNodeAfter(TreeNode nodeToMove, TreeNode afterNode) {
		PeerVizCard node = ((RememberedPeerNode)nodeToMove).getPeerCard();
		PeerVizCard afterPeerCard = null;
		if (afterNode != null)
			afterPeerCard = ((RememberedPeerNode)afterNode).getPeerCard();
		((WatcherGroupNode)
		  nodeToMove.getParent()).getWatcherGroup().deny(node, afterPeerCard);
	}

	public void performCommand(String command, Object param) {
		if (command.equals("Sort by Name")){
			getDeniedGroup().sortDenieds();
			return;
		}
		else {
			super.performCommand(command, param);
		}
	}


	public void notice(WatchableI watchable,
					   String description,
					   Object parameter) {
		if (description == null)
			return;
		if (description.equals("addDenied")) {
			addChild(new RememberedPeerNode(treeView,
			  (PeerVizCard)parameter));
		}
		else if (description.equals("removeDenied")) {
			// remove returns null when no child holds that peer card, so release is called only on
			// a node that was actually removed.
			TreeNode removed = remove
				((PeerVizCard)parameter);
			if (removed != null)
				removed.release();
		}
		else if (description.equals("sortDenieds")) {
			// A sort rebuilds the whole subtree from the group instead of reordering the existing
			// nodes.
			setDeniedGroup(getDeniedGroup());
		}
	}

	protected void subtreeFromGroup(Accessodex deniedGroup) {
		Enumeration denieds =
			((Array) deniedGroup.getDenieds()).begin();
		while (denieds.hasMoreElements()) {
 			PeerVizCard peerCard =
				(PeerVizCard) denieds.nextElement();
			RememberedPeerNode peerNode =
				new RememberedPeerNode(treeView, peerCard);
			addChild(peerNode);
		}
	}
}
