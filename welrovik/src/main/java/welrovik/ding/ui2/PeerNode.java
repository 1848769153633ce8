/*
 * Shows one peer card (a PeerVizCard) as a leaf in the peer tree and turns user actions on it into
 * dings, history or info windows, resubscription or removal. All peer nodes share one static popup
 * menu, built once by createMenu and re-enabled for the current card by _enableMenuItems on every
 * request. Card notices drive two side effects. A status change that leaves the card unable to
 * subscribe may post a synthesized notice dinglet to Main, and a ding may move the node to the top
 * of its group. Reordering goes through the parent's moveNodeAfter, so the node assumes its parent
 * is a PeerGroupNode.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.dinglet.AppDinglet;
import welrovik.ding.dinglet.AppShortcut;
import welrovik.ding.dinglet.RelocatedPeerDinglet;
import welrovik.ding.dinglet.UnavailablePeerDinglet;
import welrovik.ding.ui2.widgets.TreeNode;
import welrovik.ding.ui2.widgets.TreeView;
import welrovik.ding.util.WatchableI;
import welrovik.util.Debug;

import com.objectspace.jgl.HashMap;

import java.util.Enumeration;
import java.util.Vector;

import netscape.application.Application;
import netscape.application.DragSession;
import netscape.application.Image;
import netscape.application.Point;

/**
 * View for PeerData.
 */
public class PeerNode extends VizCardNode
{
	/**
	 * Create a new PeerNode.
	 * @param view TreeView containing this node.
	 * @param vizCard peer card this node represents.
	 */
	public PeerNode(TreeView view, PeerVizCard vizCard)
	{
		this(view);
		setPeerCard(vizCard);
	}
	/**
	 * Create new uninitialized PeerNode.
	 */
	public PeerNode(TreeView view)
	{
		super(view);
	}
	/**
	 * Access the peer card for the peer this node represents.
	 * @return The peer this node represents
	 */
	public PeerVizCard getPeerCard() { return (PeerVizCard)getModel();}
	/**
	 * Set the peer card this object represents.
	 * @param peerCard the peer this object will represent.
	 */
	public void setPeerCard(PeerVizCard peerCard) { setModel(peerCard); }
	
	/**
	 * @return doing text.
	 */
	public String getTip() {
		// The tooltip is the doing text when the card has one, and null otherwise.
		if(hasDoing())
		{
			return doing();
		}
		return null;
	}

	
	///////////////////////////////////////////////////////
	// Model Access
	//
	//
	public void notice(
		WatchableI watched,
		String     heading,
		Object     details)
	{
		// The status check runs before the base handler and the ding check after it, so
		// _considerMovingInList sees whatever state the base handler has applied.
		if(heading == "status")
			_considerSynthesizingNotificationDinglet();
			
		super.notice(watched, heading, details);
		
		if(heading == "ding")
		{
			_considerMovingInList();			
		}
	}
	public int getSiblingPosition()
	{
		// The parent is assumed to be a PeerGroupNode; a node with no parent falls back to the
		// base position.
		PeerGroupNode parent = (PeerGroupNode)this.parent;
		if(parent != null)
		{
			return parent.getPeerPosition(this);
		} else {
			return super.getSiblingPosition();
		}
	}

	
	//////////////////////////////////////////////////////////
	//  Appearance
	//
	//
	public boolean isExpandable() {	return false;	}
	private void _enableMenuItems(PopupMenu menu, boolean isAvailable, boolean hasError) {
		PeerVizCard peer = (PeerVizCard)getModel();
		// Message stays disabled for a denied peer. Otherwise it is enabled when the peer is
		// available or its card has a fwd entry, the same entry open relies on to send to an
		// offline peer. Chat and file need the peer to be available.
		_messageItem.setEnabled(peer.isDenied() ? false : isAvailable || peer.stringFor("fwd") != null);
		_chatItem   .setEnabled(isAvailable);
		_fileItem   .setEnabled(isAvailable);
		// The shared add/remove item is relabelled for each peer: Remove when the parent's matched
		// list already holds this card, Add otherwise, with the icon and command switched to
		// match.
		if(((PeerGroupNode)parent).getMatchedVizodex().containsPeer(getPeerCard()))
		{
			_addDeleteItem.setLabel("Remove");
			_addDeleteItem.setIcon(DynamicBitmap.bitmapNamed("trash.gif"));
			_addDeleteItem.setCommand("Remove");
		} else {
			_addDeleteItem.setLabel("Add");
			_addDeleteItem.setIcon(DynamicBitmap.bitmapNamed("add-peer.gif"));
			_addDeleteItem.setCommand("Add");
		}
		
		// deal with registered apps
		Enumeration appIDs = AppDinglet.appIDs();

		// Capabilities come from the cap entry in the card's presence info. When that entry is
		// absent or not a HashMap, an empty map stands in, so every app item ends up disabled.
		HashMap prezInfo = (HashMap)getPeerCard().prezInfo();
		Object cap = prezInfo.get("cap");
		HashMap map;
		if(cap instanceof HashMap)
		{
			map = (HashMap)cap;
		} else {
			map = new HashMap();
		}

		while(appIDs.hasMoreElements())
		{
			AppShortcut appLink = new AppShortcut((String)appIDs.nextElement());
			PopupMenuItem pmi = menu.itemNamed(appLink.logicalName());
			// The key probed in cap is APP/ followed by the app id; for example, APP/x for id x.
			String displayKey = new StringBuffer("APP/").append(appLink.appID()).toString();
			
			// An app registered after createMenu has no item yet. It is created and inserted at
			// position 3, which in the menu built by createMenu follows the message, chat and file
			// items.
			if(pmi == null)
			{
				pmi = new PopupMenuItem();
				pmi.setIcon(DynamicBitmap.bitmapNamed(appLink.getIconName()));
				pmi.setLabel(appLink.logicalName());
				pmi.setCommand((new StringBuffer("Dinglet")).append("/APP/").append(appLink.appID()).toString());
				Menu.add(pmi, 3);
			}
			if(map != null)
			{
				// An app item is enabled only when the peer's capabilities contain that app's key.
				pmi.setEnabled(map.get(displayKey) != null);
			} else {
				pmi.setEnabled(isAvailable);
			}
		}
		
		// Retry is enabled only when the card is in error.
		menu.itemNamed(RETRY_COMMAND).setEnabled(hasError);
	}

	static public final String MESSAGE_COMMAND = "Message";
	static public final String CHAT_COMMAND    = "Chat";
	static public final String FILE_COMMAND    = "File";
	static public final String APP_COMMAND     = "External App";
	static public final String DINGLET_COMMAND = "Dinglet";
	static public final String DELETE_COMMAND  = "Remove";
	static public final String ADD_COMMAND     = "Add";
	static public final String INFO_COMMAND    = "Info";
	static public final String HISTORY_COMMAND = "History";
	static public final String VIEW_COMMAND    = "View";
	static public final String CLEAR_COMMAND   = "Clear";
	static public final String RETRY_COMMAND   = "Retry";
	/**
	 * Created by createMenu and adjusted per node in _enableMenuItems, so that method needs
	 * createMenu to have run first, which getNodeMenu ensures.
	 */
	private static PopupMenuItem _messageItem;
	private static PopupMenuItem _chatItem;
	private static PopupMenuItem _fileItem;
	private static PopupMenuItem _addDeleteItem;
	public static PopupMenu Menu;
	public static void createMenu() {
		// performCommand strips the Dinglet prefix from each command that starts with it and uses
		// the rest as the ding type; for example, DingletIM gives IM and Dinglet/APP/x gives
		// /APP/x.
		Menu = new PopupMenu();
		_messageItem = new PopupMenuItem(
			Menu,
			DynamicBitmap.bitmapNamed(DingPrefs.imImage()),
			MESSAGE_COMMAND, "DingletIM");

		_chatItem    = new PopupMenuItem(
			Menu,
			DynamicBitmap.bitmapNamed(DingPrefs.chatImage()),
			CHAT_COMMAND, "DingletCHAT");
		
		_fileItem    = new PopupMenuItem(
			Menu,
			DynamicBitmap.bitmapNamed(DingPrefs.fileImage()),
			FILE_COMMAND, "DingletFILEXFER");

		Enumeration appIDs = AppDinglet.appIDs();

		// App items added here sit between the three fixed items and the separator.
		if(appIDs != null)
		{
			while(appIDs.hasMoreElements())
			{
				String appID = (String)appIDs.nextElement();
				AppShortcut appLink = new AppShortcut(appID);
				new PopupMenuItem(Menu,
					DynamicBitmap.bitmapNamed(appLink.getIconName()),
					appLink.logicalName(),
					(new StringBuffer(DINGLET_COMMAND)).append("/APP/").append(appID).toString());
			}		
		}

		new PopupMenuSeparator(Menu);
		// Starts as Remove; _enableMenuItems rewrites its label, icon and command for each peer.
		_addDeleteItem =
		new PopupMenuItem(
			Menu,
			DynamicBitmap.bitmapNamed("trash.gif"),
			DELETE_COMMAND, DELETE_COMMAND);
		new PopupMenuItem(
			Menu,
			DynamicBitmap.bitmapNamed("i-info.gif"),
			"Info...",
			INFO_COMMAND);	
		new PopupMenuItem(
			Menu,
			DynamicBitmap.bitmapNamed("history.gif"),
			HISTORY_COMMAND,
			HISTORY_COMMAND);

		new PopupMenuSeparator(Menu);
		new PopupMenuItem(Menu,
			DynamicBitmap.bitmapNamed(DingPrefs.retryImage()),
			RETRY_COMMAND,
			RETRY_COMMAND);	
	}
	protected PopupMenu getNodeMenu() {
		if(Menu == null)
		{
			createMenu();
		}
		// The menu treats a peer as available when its card has a pcp entry.
		_enableMenuItems(Menu, getPeerCard().stringFor("pcp") != null, getPeerCard().isErroneous());
		return Menu;
	}

	public Image getAltImage()
	{
		// Uses the icon of the next pending event without taking it; null means there is no
		// alternate image.
		Dinglet ding = (getPeerCard().peekPendingEvent());
		if(ding == null)
		{
			return null;
		} else {
			return ding.getIcon();
		}
	}
	
	///////////////////////////////////////////////////////
	// Peer Presentation
	//
	//

	public static final Object NODE_TYPE = "PEER_NODE";
	public Object nodeType() { 	return NODE_TYPE;}
	protected boolean nodeNeedsAttention() {
		if(getPeerCard() == null)
		{
			return false;
		} else {
			return getPeerCard().hasPendingEvents();
		}
	}
	public boolean isVisible() {
		// An offline peer is shown only when the showOffline preference is set, unless it has
		// pending events or is unstable.
		if(isOnline() || DingPrefs.showOffline() || (needsAttention() || isUnstable()) )
			return true;
		else
			return false;
	}

	//////////////////////////////////////////////////////////
	// Dinglet Reactions
	//
	//

	public void open(int x, int y) {

			// Actions are tried in priority order. Pending events are opened first. An online peer
			// gets an IM compose, with a confirmation if busy. An offline, non-denied peer with a
			// fwd entry gets an IM compose. An unstable peer is resubscribed through the WhoDP
			// service, and a verifiably offline peer gets the info window. In any other case
			// nothing happens.
			Vector v = new Vector();
			if(needsAttention())
			{
				doDisplayDing();
			} else if(isOnline()) {
				if(isAvailable() || Alert.confirm("Selected peer is currently busy.\nSend the Ding! anyway?"))
				{
					v.addElement(getPeerCard());
					((Main)Application.application()).composeDing("IM", v, x, y);
				}
			} else if (getPeerCard().stringFor("fwd") != null && !getPeerCard().isDenied())
			{
				v.addElement(getPeerCard());
				((Main)Application.application()).composeDing("IM", v, x, y);				
			} else if (isUnstable()) {
				getPeerCard().beginSubscriptionThrough(((Main)Application.application()).getWhoDPService());
			} else if (isVerifiablyOffline()) {
				doInfo(); 
			}
	 }

	/////////////////////////////////////////////////////////
	// DnD
	//
	//
	public boolean canDrag() { return true; }
	public boolean canDrop(TreeNode child)
	{
		// Accepts any other PeerNode when both it and this node sit under a parent, since
		// dragDropped reorders through this node's parent.
		if(child != this && parent != null && child.getParent() != null && child.nodeType() == NODE_TYPE)
			return true;
		return false;
	}
	public boolean dragDropped(DragSession dragSession) 
	{
		PeerNode pn = (PeerNode)dragSession.data();
		if(canDrop(pn))
		{
			((PeerGroupNode)parent).moveNodeAfter(pn, this);
			return true;
		}
		return false;
	}

	
	//////////////////////////////////////////////////////////
	// Menu Command Handling
	//
	//
	
	/* (non-Javadoc)
	 * @see welrovik.ding.ui2.widgets.TreeNode#performCommand(java.lang.String, java.lang.Object)
	 */
	public void performCommand(String command, Object data) {
		Vector recipients = new Vector();
		String dingletCommand = null;
		Point center = getCenterPoint();
		
		System.out.println(command);
		if(command.startsWith(DINGLET_COMMAND)) {
			try {
				// Keeps the text after the Dinglet prefix as the ding type; the compose step runs
				// after the branch chain, at the end of this method.
				dingletCommand = command.substring(DINGLET_COMMAND.length());
			} catch (StringIndexOutOfBoundsException sioobe)
			{
				// really, not the end of the world.
			}
		} else if(command.equals(HISTORY_COMMAND)){
			HistoryWindow hw = new HistoryWindow(getPeerCard());
			hw.show();
		} else if(command.equals(DELETE_COMMAND)) {
			doDelete();
		} else if(command == ADD_COMMAND) {
			// Add is offered only when the parent's matched list lacks the card. Here the parent
			// is treated as a WatcherGroupNode, and the card is added at the top of its group's
			// matched list.
			WatcherGroupNode pgn = (WatcherGroupNode)parent;
			pgn.getWatcherGroup().getMatchedVizodex().addPeerTop(getPeerCard());
		} else if(command.equals(INFO_COMMAND)) 
		{
			doInfo(); 
		} else if (command.equals(RETRY_COMMAND))
		{
			getPeerCard().beginSubscriptionThrough(((Main)Application.application()).getWhoDPService());
		} else {
			super.performCommand(command, data);
		}

		// createDinglet bit
		if( dingletCommand != null)
		{
			// A busy peer needs confirmation; the ding is composed at this node's centre point,
			// which was captured before the command ran.
			if(isAvailable() || Alert.confirm("Selected peer is currently busy.\nSend the Ding! anyway?"))
			{
				recipients.addElement(getPeerCard());
				((Main)Application.application()).composeDing(dingletCommand, recipients, center.x, center.y);
			}
		}
	}
	public void doDelete() {
		
		PeerVizCard card = getPeerCard();
		
		// Pending events block removal unless the user confirms. On confirmation each event is
		// handled without opening until none remain; declining leaves the peer untouched.
		if(card.hasPendingEvents())
		{
			if(Alert.confirm("This peer has pending communication.\nRemove anyway?"))
			{
				while(needsAttention())
				{
					Dinglet ding = getPeerCard().nextPendingEvent();
					ding.handleWithoutOpening(ding);
				}
			} else {
				return;
			}
		}
		
		PeerGroupNode pgn = (PeerGroupNode)parent;
		// The card is removed from the parent's matched list and then unsubscribed.
		pgn.getMatchedVizodex().removePeer(getPeerCard());
		card.unsubscribe();
	}
	public void doAlt()
	{
		doDisplayDing();
	}
	protected void doDisplayDing()
	{
		// Opens only the next pending event; any further events wait for later calls.
		if(needsAttention())
		{
			Dinglet ding = getPeerCard().nextPendingEvent();
			ding.openFrom(ding);
		}
	}
	
	//////////////////////////////////////////////////////////
	// Change Handlers
	//
	//
	protected void _considerMovingInList() {
		// A node outside any group cannot be moved, so it only logs and returns.
		if(parent == null)
		{
			Debug.println("THROWAWAY MENU PEERNODE?");
			return;
		}
		// Moves only when the active-to-top preference is set and the peer has pending events.
		if(DingPrefs.moveToTopOnDing() && needsAttention())
		{
			_doToTop();
		}
	}
	/**
	 * Skips the move when this node is already its parent's first child. Otherwise it re-inserts
	 * the card into the same group with a null after-card.
	 */
	protected void _doToTop() {
		// check if I'm at the top.
		if(parent.getChild() == this)
			return;		

		((PeerGroupNode)parent).moveNodeAfter(this, null);
	}
	protected void _considerSynthesizingNotificationDinglet() {

		// A synthesized notice is posted only when the card exists, is erroneous, sits in a group
		// and has status UNABLE_TO_SUBSCRIBE; each failed check returns silently.
		if(getPeerCard() == null)
		{
			return;
		}

		if(!getPeerCard().isErroneous())
		{
			return;
		}
		
		if(parent == null)
		{
			return;
		}
				
		// we know that it is erroneous, and is a group child with the appropriate peer card
		
		if(getPeerCard().status() != PeerVizCard.UNABLE_TO_SUBSCRIBE)
			return;
		
		int code = getPeerCard().peerErrorCode();


		//
		// 305 = Use Proxy
		// 400 = Bad Request
		// 401 = Unauthorized
		// 402 = Payment Required
		// 403 = Forbidden
		// 404 = Not Found
		// 405 = Method Not Allowed
		// 406 = Not Acceptable
		// 407 = Proxy Authentication Required
		// 408 = Request Time-out
		// 409 = Conflict
		// 410 = Gone
		// 411 = Length Required
		// 412 = Precondition Failed
		// 413 = Request Entity Too Large
		// 414 = Request-URI Too Large
		// 415 = Unsupported Media Type
		// 416 = Requested range not satisfiable
		// 417 = Expectation Failed
		// 500 = Internal Server Error
		// 501 = Not Implemented
		// 502 = Bad Gateway
		// 503 = Service Unavailable
		// 504 = Gateway Time-out
		// 505 = HTTP Version not supported
		
		switch(code)
		{
			// Codes 404 and 410 post an unavailable-peer notice to Main as pending. Code 301 posts
			// a relocated-peer notice carrying the card's relocation URL string. Every other code
			// posts nothing.
			case 404:
			case 410:
				synthesizeUnavailablePeerDinglet();
				return;
			case 301:
				synthesizeRelocatedPeerDinglet();
				return;
			default:
				return;
		}
	}
	
	private void synthesizeUnavailablePeerDinglet()
	{
		((Main)Application.application()).addPending(new UnavailablePeerDinglet(getPeerCard()), false);		
	}
	private void synthesizeRelocatedPeerDinglet()
	{
		((Main)Application.application()).addPending(new RelocatedPeerDinglet(getPeerCard(), getPeerCard().relocationUrlString), false);
	}

}
