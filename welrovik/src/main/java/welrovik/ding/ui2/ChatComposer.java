/*
 * Builds and drives the panel for inviting peers to a chat. The user picks either a new session or
 * one of the known existing sessions, and can mark the request private. constructContent lays out
 * the rows, and addSessionPopup fills the popup from a name-to-ChatEngine map. Popup and checkbox
 * clicks come back through performCommand, which updates the picked session or the privacy state.
 * setDingletData then copies the message, privacy flag and picked session's ID into the ChatSender
 * before sending.
 */
package welrovik.ding.ui2;

import welrovik.ding.chat.ChatEngine;
import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.dinglet.ChatDinglet;
import welrovik.ding.dinglet.ChatSender;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.DingPopup;
import welrovik.ding.ui2.widgets.EtchedLabel;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.util.Debug;
import welrovik.util.ScreenUtils;

import com.objectspace.jgl.Array;
import com.objectspace.jgl.HashMap;

import java.util.Enumeration;

import netscape.application.Bitmap;
import netscape.application.Button;
import netscape.application.Font;
import netscape.application.ListItem;
import netscape.application.Point;
import netscape.application.Popup;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.View;

/**
 * A Panel for inviting peers to a chat session.
 * The session popup targets this ChatComposer when picking an existing
 * session or a new one; a private request allows only a new session.
 */

public class ChatComposer extends EventComposer
{
	/**
	 * constructContent applies this as the panel's minimum size.
	 */
	public static Size MIN_SIZE = new Size (280, 180);
	
	public static final String INVITE_CMD = "Invite";
	/**
	 * performCommand compares these two by reference, so the command must come back as the same
	 * constant given to setCommand.
	 */
	private static final String PICKED_SESSION_CMD = "Chat.pickedSession";
	private static final String PRIVACY_REQUESTED_CMD = "ChatComposer.private";
	
	Button privateButton, inviteButton;
	Popup sessionPopup;
	HostedVizCard owner; 
	HashMap chatSessions;
	DingletHarness parent;
	
	/** Set only by the "pick a session" popup
	 */
	ChatEngine _pickedSession;
	
	public ChatComposer() {}
	
	public ChatComposer (ChatSender d)
	{
		this (Main.getMain(), d);
	}

	public ChatComposer (DingletHarness dh, ChatSender chatDinglet)
	{
		super(chatDinglet);
	}
	
	/**
	 * Fills in the addressee only when exactly one node is targeted.
	 */
	public void postShow()
	{
		if ((super.nodes != null) && 
				(super.nodes.size() == 1)) {
			setWho (((PeerVizCard)super.nodes.elementAt(0)).getLocalName());
		}
	}
	
	public void initViews ()
	{
		if (dinglet != null) {
			String msg = dinglet.messageText ();
			if ((msg == null) || (msg.length() == 0)) {
				msg = "(No reason given)";
			}
			setMessageText (msg);
		}
		// hasSessions is an empty hook here, so this call does nothing unless a subclass overrides
		// it.
		if (chatSessions.size() > 0)
		hasSessions (chatSessions);
	}
	
	public boolean requestIsPrivate()
	{
		return privateButton.state();
	}
	
	public void setRequestPrivacy (boolean privateRequest)
	{
		privateButton.setState (privateRequest);
		_takePrivacyRequest();
	}
	
	/**
	 * Relies on item 0 being "New Session", the first item addSessionPopup adds. Going private
	 * forces that item, clears the picked session and locks the popup. Going open re-enables the
	 * popup and item 0, but existing sessions disabled in addSessionPopup stay disabled.
	 */
	private void _takePrivacyRequest()
	{
		boolean isPrivate = privateButton.state();
		ListItem newSession = sessionPopup.itemAt(0);
		if (isPrivate) { // new session only
			sessionPopup.selectItem (newSession);
			setPickedSession (null);
			sessionPopup.setEnabled (false);
			newSession.setEnabled (false);
			((DingButton)privateButton).setTip ("Request private session");
			((DingPopup)sessionPopup).setTip ("Private session only");
		} else { // enable all existing sessions
			sessionPopup.setEnabled (true);
			newSession.setEnabled (true);
			((DingButton)privateButton).setTip ("Request open session");
			((DingPopup)sessionPopup).setTip ("Select session for chat");
		}
	}
	
	protected boolean validateDingletData() { return true; }
	
	/**
	 * A null picked session passes a null session ID, which stands for a new session.
	 */
	public void setDingletData ()
	{
		if (dinglet != null) {
			((ChatSender)dinglet).setMessageText (message());
			((ChatSender)dinglet).setPrivate (privateButton.state());
			((ChatSender)dinglet).setSessionID ((_pickedSession == null) ? null : _pickedSession.getSessionID());
		}
	}
	
	public String getTitle()
	{
		return "Request Chat Session...";
	}
	public Bitmap getIcon()
	{
		return Bitmap.bitmapNamed (DingPrefs.chatImage());
	}
	protected boolean defaultKeepState() { return DingPrefs.outboxKeepChatRequests(); }
	protected Bitmap keeperImage () { return Bitmap.bitmapNamed (DingPrefs.outboxImage()); }
	/**
	 * The check button is built before layout starts so it can be placed in the session row.
	 * setRequestPrivacy must run last, because it needs sessionPopup, which addSessionPopup
	 * creates.
	 */
	public void constructContent ()
	{
		setMinSize (MIN_SIZE.width, MIN_SIZE.height);

		privateButton = DingButton.createCheckButton (0, 0, 100, 16);
		privateButton.setTitle ("Private");
		privateButton.setHorizResizeInstruction (View.LEFT_MARGIN_CAN_CHANGE);
		privateButton.setTarget (this);
		privateButton.setCommand (PRIVACY_REQUESTED_CMD);
		privateButton.sizeToMinSize();

		startComponents ();
			
		addToField ();
		addPad (125);	/* pad to urls */
		addKeepSelector ();

		newComponentRow ();
		// Indents the session row by the dinglet's icon width plus 8 pixels.
		addPad (dinglet.getIcon().width() + 8);	/* pad to images */
		
		addSessionPopup ();
		addComponent (privateButton);
		newComponentRow ();
		addMessageArea ();
			
		endComponents(); 

		inviteButton = addButton (INVITE_CMD);
		((DingButton)inviteButton).setTip ("Send chat invitation");
		addButton ("Clear");
		((DingButton)addButton ("Cancel")).setTip ("Cancel chat invitation");
		
		setRequestPrivacy (((ChatSender)dinglet).isPrivate());
	}
	public void performCommand (String cmd, Object destination)
	{
		// Looks the session up by the popup item's title, so map keys must be the same display
		// names used as item titles; "New Session" is not a key, which yields null, a new session.
		if (cmd == PICKED_SESSION_CMD) {
			String sessionName = sessionPopup.selectedItem().title();
			setPickedSession ((ChatEngine)chatSessions.get(sessionName));
		} else if (cmd == PRIVACY_REQUESTED_CMD) {
			_takePrivacyRequest();
		}
		else if (INVITE_CMD.equals (cmd)) {
			// The visible "Invite" command is passed to the superclass as "Send".
			super.performCommand ("Send", destination);
		}
		else 
			super.performCommand (cmd, destination);
	}
	
	public void setPickedSession (ChatEngine chatEngine)
	{
		_pickedSession = chatEngine;
	}
	
	public ChatEngine getPickedSession ()
	{
		return _pickedSession;
	}
	
	public void setMessageText (String msg)
	{
		setMessage (msg);
	}
	
	public void setWho (String s)
	{
		setAddressee(s);
	}
	
	public void hasSessions (HashMap sessions) {}
	
	public void setOwner (HostedVizCard owner)
	{ 
		this.owner = owner;
	}
	
	/**
	 * Existing sessions are added after "New Session" and greyed out when private or when they
	 * already include this dinglet's primary peer.
	 */
	public void addSessionPopup ()
	{
		// Add description
		if (chatSessions == null) // probably called by a session handler
		chatSessions = ((ChatDinglet)dinglet).getDisplayNameMap();
		EtchedLabel text = new EtchedLabel ();
		Font font = text.font();
		text.setFont (Font.fontNamed(
				font.name(), Font.BOLD, 14));
		text.setStringValue ("Session:");
		text.sizeToMinSize();
		addComponent (text);
		
		// Sizes the popup so the label and popup together span 226 pixels.
		sessionPopup = new DingPopup (0, 0, 226 - text.bounds.width, 18);
		sessionPopup.setTarget (this);
		sessionPopup.setHorizResizeInstruction (View.WIDTH_CAN_CHANGE);
		sessionPopup.setCommand (PICKED_SESSION_CMD);

		ListItem li = sessionPopup.addItem("New Session", null);
		Font f = li.font();
		li.setFont(Font.fontNamed(f.name(), f.style() | Font.ITALIC, f.size()));
		
		if (chatSessions != null) {
			Enumeration e = chatSessions.elements();
			while(e.hasMoreElements()) {
				ChatEngine session = (ChatEngine)e.nextElement();
				li = sessionPopup.addItem(session.getDisplayName(), null);
				if (session.isPrivate() || session.getPeers().contains(dinglet.primaryPeerCard()) )
					li.setEnabled(false);
			}
		}
		
		addComponent(sessionPopup);
		
	}
	
	/**
	 * Joins the names, each followed by a space, and cuts the result to maxLen chars including
	 * "...". With maxLen 10, "alice bob " (10 chars) exceeds 7 and becomes "alice b...".
	 */
	private String 
	whoString(Array whoWho, int maxLen) 
	{
		String who = "";
		String suffix = "...";
		Enumeration e = whoWho.elements();
		while(e.hasMoreElements()) {
			String p = (String)e.nextElement();
			who += p+" ";
		}
		int stringlen = maxLen-suffix.length();
		if (who.length() > stringlen)
			who = who.substring(0, stringlen).concat(suffix);
		
		System.out.println("<=whostring=> "+who);
		
		return who;
		
		
	}
	
	/**
	 * Converts the mouse position, given relative to origin, to absolute screen coordinates and
	 * opens the menu there.
	 */
	public void popup (PopupMenu thisMenu, 
			int mouseEvX,
			int mouseEvY, 
			View origin)
	{
		if (Debug.on) welrovik.util.Debug.debugln("ChatHandler.popup(): origin = ("+
				origin.x() + ", " + origin.y() + ")");
		
		// convert to coordinates absolute to the current screen
		Point po =
		ScreenUtils.convertToAbsolute(mouseEvX, mouseEvY, origin);


			if (Debug.on) Debug.debugln("ChatHandler.popup(): ("+
				origin.x() + ", " + origin.y() + ") to absolute ("+
				po.x +", "+po.y+")");
		thisMenu.popupAbsolute(po.x, po.y);
	}

	/**
	 * Converts p from topView into root-view coordinates, then shifts it by the x and y of this
	 * composer's bounds.
	 */
	public Point convertPointToScreen (View topView, Point p) 
	{
		Rect dialogBounds = bounds();

		Point q = topView.convertPointToView (null, p);
		q.x+= dialogBounds.x;
		q.y+= dialogBounds.y;
		
		return q;
	}
}
