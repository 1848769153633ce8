/*
 * Represents one peer group (a Vizodex) as a tree node whose children are PeerNode and nested
 * PeerGroupNode objects, built from the group's peers and subgroups. setGroup stores the model,
 * clears the children and rebuilds them in the group's order. After that, notice keeps the subtree
 * in step: it adds or removes nodes for the addPeer, addGroup, removePeer and removeGroup headings
 * and rebuilds everything on sortPeers. Drag and drop changes only the Vizodex models, through
 * moveNodeAfter. All group nodes share one popup menu held in a static field, and it is refreshed
 * from DingPrefs each time it is requested.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.client.Vizodex;
import welrovik.ding.ui2.widgets.InvalidTreeNodeException;
import welrovik.ding.ui2.widgets.TreeNode;
import welrovik.ding.ui2.widgets.TreeView;
import welrovik.ding.util.WatchableI;

import java.util.Enumeration;

import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.DragSession;
import netscape.application.Font;
import netscape.application.Image;
import netscape.util.Hashtable;

/**
 * View for peer list.
 */
public class PeerGroupNode extends TreeNode {

	/**
	 * Create a new PeerGroupNode for the given peer list.
	 * @param view TreeView containing this subtree.
	 * @param group peer list to be represented by this node.
	 */
	public PeerGroupNode(TreeView view, Vizodex group) {
        // Chaining to the one-argument constructor first means the base node exists before
        // setGroup clears and repopulates its children.
        this(view);
		setGroup(group);
    }
	
	/**
	 * Create an uninitialized PeerGroupNode.
	 * @param view TreeView containing this subtree.
	 */
	public PeerGroupNode(TreeView view) {
		super(view);
	}

	/**
	 * @return List represented by this node.
	 */
	public Vizodex getMatchedVizodex() {
		return getGroup();
	}

	/**
	 * @return the group represented by this node.
	 */
	public Vizodex getGroup()
	{
		return (Vizodex)getModel();
	}
	/**
	 * Set the group represented by this node.
	 * @param group the group (Vizodex) to be represented by this node.
	 */
	public void setGroup(Vizodex group)
	{
		setModel(group);
		// removeAll runs before subtreeFromGroup so that calling setGroup again replaces the
		// children rather than adding a second set. The sortPeers notice does this with the same
		// group to get the new order.
		removeAll();
		subtreeFromGroup(group);
	}
	public int getPeerPosition(PeerNode peerNode) {
		// either visibility filter or sorting will cause a recalc
		// so a very high number should work good
		if(getGroup() != null)
		{
			// The position is the card's index in the group's peer list, so sibling order follows
			// the model; for example, a card third in the list yields 2.
			return getGroup().getPeers().indexOf(peerNode.getPeerCard());
		} else {
			return Integer.MAX_VALUE;
		}
	}
	public int getSiblingPosition()
	{
		return 0;	
	}

	
	///////////////////////////////////////////////////////
	// Model Access
	//
	//
	public Object nodeType() {
		return NODE_TYPE;
	}

	/* (non-Javadoc)
	 * @see welrovik.ding.ui2.widgets.TreeNode#removeAll()
	 */
	public synchronized void removeAll() {
		// Repeatedly removes whatever is currently the first child until none remain. Each remove
		// goes through the override below, so each peer child's card is also passed to ignore.
		TreeNode peerNode = child;
		while(peerNode != null) {
			try {
				remove(peerNode);
			} catch (InvalidTreeNodeException e) {
			}
			peerNode = child;
		}
	}


	/* (non-Javadoc)
	 * @see welrovik.ding.ui2.widgets.TreeNode#removeHidden(welrovik.ding.ui2.widgets.TreeNode)
	 */
	public synchronized TreeNode removeHidden(TreeNode removeTarget)
		throws InvalidTreeNodeException {
			// Both removal paths pass a removed peer's card to ignore before unlinking, so hidden
			// and visible peer children are treated alike.
			if(removeTarget instanceof PeerNode) 
			{
				PeerNode peerTarget = (PeerNode)removeTarget;
				ignore(peerTarget.getPeerCard());
			}
		return deleteFromHidden(removeTarget);
	}

	/* (non-Javadoc)
	 * @see welrovik.ding.ui2.widgets.TreeNode#remove(welrovik.ding.ui2.widgets.TreeNode)
	 */
	public synchronized TreeNode remove(TreeNode removeTarget)
		throws InvalidTreeNodeException {
			if(removeTarget instanceof PeerNode) 
			{
				PeerNode peerTarget = (PeerNode)removeTarget;
				ignore(peerTarget.getPeerCard());
			}
			return super.remove(removeTarget);
	}

	/* (non-Javadoc)
	 * @see welrovik.ding.ui2.widgets.TreeNode#addChild(welrovik.ding.ui2.widgets.TreeNode)
	 */
	public synchronized void addChild(TreeNode childToBeMade) {

		// Before a peer node is added, any existing node for the same card is removed from this
		// group. When the next sibling is also a group node, it is removed from that sibling as
		// well, so a re-added card replaces its old node instead of appearing twice.
		if( childToBeMade instanceof PeerNode )
		{
			PeerNode peerNode = (PeerNode)childToBeMade;
			
			// avoid duplicates
			remove(peerNode.getPeerCard());
			if(getSibling() != null && getSibling() instanceof PeerGroupNode)
				((PeerGroupNode)getSibling()).remove(peerNode.getPeerCard());
		}
		super.addChild(childToBeMade);
	}

		/////////////////////////////////////////////////////////
		// Appearance Methods
		//
		//

	public static final Object NODE_TYPE = "PEER_GROUP_NODE";
	/**
	 * Built lazily by getNodeMenu and then shared by every group node; per-node state is applied
	 * by setMenuItems on each request.
	 */
	public static PopupMenu Menu;
	
	public Image getImage()	{ return Bitmap.bitmapNamed(DingPrefs.groupImage());	}
	public Image getAltImage() { 
		// Peeks at the group's next pending event without taking it, so the icon shows that event
		// while something is waiting and the plain group image otherwise.
		Dinglet card = getGroup().peekPendingEvent();
		if(card == null)
		{
			return getImage();
		} else {
			return card.getIcon();
		}
	}
	
	/////////////////////////////////////////////////////////////
	// Dinglet Methosd
	//
	//
	public void doAlt() {	 }

	//////////////////////////////////////////////////////////
	// Label Methods
	//
	//
	public String getText() {	return getGroup().getName();	}
	public Font	getFont() {	return Font.fontNamed(DingPrefs.groupFont());}
	public Color getColor() { return new Color(DingPrefs.groupColor()); }
	
	
	////////////////////////////////////////////////////////////
	// Menu Methods
	//
	//
	
	static public final String ADD_COMMAND  = "Add Peer...";
	static public final String SHOW_COMMAND = "Show Offline";
	static public final String DOING_COMMAND = "Show 'Doing'";
	static public final String SORT_COMMAND = "Sort by Name";
	static public final String ACTIVE_TO_TOP_COMMAND = "Active to Top";
	
	protected PopupMenu getNodeMenu() {
		// A reused menu still needs setMenuItems, since its enabled flags depend on whether this
		// node's group is the main one.
		if(Menu != null)
		{
			setMenuItems((OptionMenu)Menu);
			return Menu;
		}
		OptionMenu menu = new OptionMenu();
		Menu = menu;

		menu.add(ACTIVE_TO_TOP_COMMAND);
		menu.add(SHOW_COMMAND);
		menu.add(DOING_COMMAND);
		
		// The two entries after the separator are plain items; setMenuItems later looks up the
		// first three by name and casts them to DynamicPopupMenuItem.
		new PopupMenuSeparator(menu);
		new PopupMenuItem(menu, null, ADD_COMMAND,  ADD_COMMAND );
		new PopupMenuItem(menu, null, SORT_COMMAND, SORT_COMMAND);

		
		setMenuItems(menu);
		return menu;	
	}
	public boolean hasDropDownMenu(){
		return false;
	}

	//////////////////////////////////////////////////////////
	// Change Handling
	//
	//	
	Hashtable nodeForCard = new Hashtable();
	
	/**
	 * @return the removed node, or null if the peerCard was not part of the group
	 */
	public TreeNode remove(PeerVizCard card) {
		// Scans visible children first, then the hidden list, matching only children of PeerNode
		// type whose card is the very same object. The first match is removed through the matching
		// remove path and returned; otherwise the method returns null.
		TreeNode child = this.child;
		while(child != null && ((child.nodeType() != PeerNode.NODE_TYPE) || (((PeerNode)child).getPeerCard() != card) ))
		{
			child = child.getSibling();
		}
		if(child != null)
		{
			try {
				remove(child);
			} catch (InvalidTreeNodeException ite) {
			}
			return child;
		}
		// Hidden children form a separate chain starting at hidden and go through removeHidden
		// rather than remove.
		child = hidden;
		while(child != null && ((child.nodeType() != PeerNode.NODE_TYPE) || (((PeerNode)child).getPeerCard() != card) ))
		{
			child = child.getSibling();
		}
		if(child != null)
		{
			try {
				removeHidden(child);
			} catch (InvalidTreeNodeException ite) {
			}
			return child;
		}		
		return null;
	}
	
	public TreeNode remove(Vizodex group) 	{
		// Only visible children are searched for the subgroup node; returns the removed node, or
		// null when no child shows that group.
		TreeNode child = this.child;
		while(child != null &&
			  ((child.nodeType() != PeerGroupNode.NODE_TYPE) || 
			   (((PeerGroupNode)child).getGroup() != group) ))
		{
			child = child.getSibling();
		}
		if(child != null)
		{
			try {
				remove(child);
			} catch (InvalidTreeNodeException ite) {
			}
		}
		return child;
	}
	
	//////////////////////////////////////////////////////////
	// Drag and Drop Handling
	//
	//

	public boolean canDrop(TreeNode child)
	{
		// Only a PeerNode that already sits under some parent can be dropped here, since
		// moveNodeAfter reads the old group from that parent.
		if(child.getParent() == null || child.nodeType() != PeerNode.NODE_TYPE)
			return false;
		return true;
	}

	public boolean dragDropped(DragSession dragSession) 
	{
		TreeNode tn = (TreeNode)dragSession.data();
		if(canDrop(tn))
		{
			// A drop on a group node passes no anchor, so the peer is inserted into this group
			// with a null after-card.
			moveNodeAfter(tn, null);
			return true;
		}
		return false;
	}
	public void moveNodeAfter(TreeNode target, TreeNode afterTarget)
	{
		// The target must be a PeerNode whose parent is a PeerGroupNode, and afterTarget must be a
		// PeerNode or null, or the casts fail. Only the models change: the card is taken out of
		// the old group and inserted into this node's group after afterCard. A move within one
		// group takes the same path, with old and new group being the same object.
		PeerVizCard targetCard = ((PeerNode)target).getPeerCard();
		PeerVizCard afterCard = null;
		if(afterTarget != null)
		{
			afterCard  = ((PeerNode)afterTarget).getPeerCard();
		}
		PeerGroupNode oldGroupNode = (PeerGroupNode)target.getParent();
		Vizodex oldGroup = oldGroupNode.getGroup();
		Vizodex newGroup = getGroup();
		oldGroup.removePeer(targetCard);
		newGroup.insertPeer(targetCard, afterCard);
	}
	
	/////////////////////////////////////////////////////////////
	// Atten! Observer handling
	//
	//
	public void notice(
		WatchableI watched,
		String     heading,
		Object     details)
	{
		// A null heading and any heading not matched below are ignored.
		if(heading == null)
		{
			return;
		}
		else if(heading.equals("addPeer"))
		{
			PeerVizCard card = (PeerVizCard)details;
			addChild(new PeerNode(treeView, card));
		}
		else if(heading.equals("addGroup"))
		{
			Vizodex group = (Vizodex)details;
			addChild(new PeerGroupNode(treeView, group));
		}
		else if (heading.equals("removePeer"))
		{
			// The detached node is released only when one was found; remove returns null if the
			// card had no node here.
			TreeNode node = remove((PeerVizCard)details);
			if(node != null)
			{
				node.release();
			}
		}
		else if(heading.equals("sortPeers"))
		{
			// Rebuilds the whole subtree from the group so the children follow the newly sorted
			// order.
			setGroup(getGroup());
		}
		else if(heading.equals("removeGroup"))
		{
			remove((Vizodex)details);
		}
	}
	
	public void wiseNotice(
		WatchableI watched,
		String     heading,
		Object     details
	) {}
	
	//////////////////////////////////////////////////////////////
	// Menu Command Handling
	//
	//
	
	/* (non-Javadoc)
	 * @see welrovik.ding.ui2.widgets.TreeNode#performCommand(java.lang.String, java.lang.Object)
	 */
	public void performCommand(String command, Object data) {
		if(command.equals(ACTIVE_TO_TOP_COMMAND))
		{
			// Each toggle reads the item's current state, treating 1 as on, writes it to DingPrefs
			// and then calls inform on the prefs object.
			DingPrefs.setMoveToTopOnDing(((DynamicPopupMenuItem)Menu.itemNamed(
			PeerGroupNode.ACTIVE_TO_TOP_COMMAND)).getState() == 1);
			DingPrefs.getDingPrefs().inform();
		} else if(command.equals(SHOW_COMMAND))
		{
			DingPrefs.setShowOffline(((DynamicPopupMenuItem)Menu.itemNamed(PeerGroupNode.SHOW_COMMAND)).getState() == 1);
			DingPrefs.getDingPrefs().inform();
		} else if(command.equals(DOING_COMMAND))
		{
			// State 1 selects the "one" style; any other state selects "vdhide".
			DingPrefs.setDoingStyle(((DynamicPopupMenuItem)Menu.itemNamed(PeerGroupNode.DOING_COMMAND)).getState() == 1 ?
				"one" : "vdhide" );
			DingPrefs.getDingPrefs().inform();
		} else if(command.equals(ADD_COMMAND))
		{
			doAddPeer();
		} else if(command.equals(SORT_COMMAND)) {
			getGroup().sortPeers();
		} else 
		{
			super.performCommand(command, data);
		}		
	}

	public void doAddPeer()
	{
		Main delegate = (Main) Application.application();
		
		Dialog dialog = new AddPeerDialog(
			getGroup(),
			"whodp://",
			delegate.getMainAccessodex(),
			true);
		dialog.show();
	}

	protected void subtreeFromGroup(Vizodex group) 
	{
		// Peers are added before subgroups, so peer nodes come before group nodes in child order;
		// each one goes through addChild and its duplicate check.
		Enumeration peers = group.getPeers().begin();
		while(peers.hasMoreElements())
		{
			PeerVizCard peer = (PeerVizCard)peers.nextElement();
			this.addChild(new PeerNode(treeView, peer));
		}

		Enumeration groups = group.getGroups().begin();
		while(groups.hasMoreElements())
		{
			Vizodex subgroup = (Vizodex)groups.nextElement();
			this.addChild(new PeerGroupNode(treeView, subgroup));
		}	
	}

	protected void setMenuItems(OptionMenu menu) {
		DynamicPopupMenuItem topItem = (DynamicPopupMenuItem)menu.itemNamed(PeerGroupNode.ACTIVE_TO_TOP_COMMAND);
		topItem.setState(
			(DingPrefs.moveToTopOnDing() ?
				0 :
				1));	
		// The three toggles and Add are enabled only when this node's group reports isMain.
		topItem.setEnabled(getGroup().isMain());
		DynamicPopupMenuItem showItem = (DynamicPopupMenuItem)menu.itemNamed(PeerGroupNode.SHOW_COMMAND);
		showItem.setState((DingPrefs.showOffline() ? 
			0 :
				1));
		showItem.setEnabled(getGroup().isMain());
		DynamicPopupMenuItem doingItem = (DynamicPopupMenuItem)menu.itemNamed(PeerGroupNode.DOING_COMMAND);
		// The doing item gets state 1 exactly when the style is "vdhide", the same style under
		// which useMultipleLines returns false.
		doingItem.setState((DingPrefs.doingStyle().equals(
			"vdhide") ?
			1 :
			0));
		doingItem.setEnabled(getGroup().isMain());
		menu.itemNamed(ADD_COMMAND).setEnabled(getGroup().isMain());
	}
	public boolean useMultipleLines()
	{
		if(DingPrefs.doingStyle().equals("vdhide"))
		{
			return false;
		} else {
			return true;
		}
	}
}
