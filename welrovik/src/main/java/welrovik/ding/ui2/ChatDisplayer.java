/*
 * Shows an incoming chat request and lets the user accept it, refuse it, or pick which existing
 * chat session it should join. The invite's map of display names to ChatEngine objects fills a
 * session popup. Picking an entry stores that engine, and accepting copies its session ID onto the
 * request before calling accept. Refusing, hiding and cancelling all deny the request with the
 * text "Request denied".
 */
package welrovik.ding.ui2;

import welrovik.ding.chat.ChatEngine;
import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.client.Main;
import welrovik.ding.dinglet.ChatDinglet;
import welrovik.ding.dinglet.ChatReceiver;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.DingPopup;
import welrovik.ding.ui2.widgets.EtchedLabel;
import welrovik.ding.whodp.entities.HostedVizCard;

import com.objectspace.jgl.HashMap;

import java.util.Enumeration;

import netscape.application.Bitmap;
import netscape.application.Button;
import netscape.application.Font;
import netscape.application.ListItem;
import netscape.application.Popup;
import netscape.application.View;

public class ChatDisplayer extends EventDisplayer {

	public static final String ACCEPT_CMD = "Accept";
	public static final String REFUSE_CMD = "Refuse";
	public static final String JOIN_CMD = "Join";

	private static final String PICKED_SESSION_CMD = "Chat.pickedSession";

	HostedVizCard owner;
	HashMap chatSessions; // This is a HashMap of
						  // <displayName, ChatEngine>

	DingletHarness parent;
	Popup sessionPopup;

	// It's a different session if you clear it.
	ChatEngine _pickedSession;


	public ChatDisplayer() {}

	public ChatDisplayer(ChatReceiver invite) {
		this(Main.getMain(), invite);
	}
	
	public ChatDisplayer(DingletHarness harness, ChatReceiver invite) {
		super(invite);
		chatSessions = invite.getDisplayNameMap();
	}

	public void postShow() {
		super.postShow();
		initViews();
		moveToFront();
	}

	public void initViews() {
		if (dinglet != null) {
			String text = dinglet.messageText();
			// An empty or missing request text is shown as "(No reason given)" rather than as a
			// blank message.
			if (text == null || text.length() == 0) {
				text = "(No reason given)";
			}
			setMessageText(text);
		}
		if (chatSessions.size() > 0) {
			hasSessions(chatSessions);
		}
	}

	public String getTitle() {
		return "Incoming Chat Request...";
	}

	public Bitmap getIcon() {
		return Bitmap.bitmapNamed(DingPrefs.chatImage());
	}

	protected boolean defaultKeepState() {
		return DingPrefs.inboxKeepChatRequests();
	}

	public void constructContent() {
		// The Private check box only displays information: it is disabled, and its state mirrors
		// whether the request asked for a private session.
		Button privateChatButton = DingButton.createCheckButton(0,0,100,16);
		privateChatButton.setTitle("Private");
		privateChatButton.setHorizResizeInstruction(View.LEFT_MARGIN_CAN_CHANGE);
		privateChatButton.setEnabled(false);
		privateChatButton.sizeToMinSize();
		startComponents();
		addFromField();
		addPad(105);
		addKeepSelector();
		newComponentRow();
		// Indents the second row by the request icon's width plus 8 pixels, so with a 32-pixel
		// icon the session row starts 40 pixels in.
		addPad(dinglet.getIcon().width() + 8);
		addSessionPopup();
		addComponent(privateChatButton);
		newComponentRow();
		addMessageArea();
		endComponents();
		Button acceptButton = addButton(ACCEPT_CMD);
		((DingButton) acceptButton).setTip("Accept chat request");
		Button btn = addButton(REFUSE_CMD);
		((DingButton) btn).setTip("Refuse chat request");
		boolean isPrivate = ((ChatDinglet)dinglet).isPrivate();
		privateChatButton.setState(isPrivate);
		((DingButton) privateChatButton)
			.setTip(isPrivate ? "Private session requested" : "Open session requested");
		// For a reconstituted request both Accept and Refuse are disabled, but hide and Cancel
		// still route to doRefuse and deny it.
		if (dinglet.isReconstituted()) {
			acceptButton.setEnabled(false);
			btn.setEnabled(false);
		}
		ChatReceiver cr = (ChatReceiver) dinglet;
		// When the request names a specific session, the popup is locked and its first item, "New
		// Session", is disabled as well.
		if (!cr.sessionChangeAllowed()) {
			sessionPopup.setEnabled(false);
			sessionPopup.itemAt(0).setEnabled(false);
			((DingPopup) sessionPopup)
				.setTip("Specific session requested");
		} else
			((DingPopup) sessionPopup)
				.setTip("Select session for chat");

	}

	public void addSessionPopup() {
		ListItem currItem;
		if (chatSessions == null) {
			chatSessions = ((ChatDinglet) this.dinglet).getDisplayNameMap();
		}
		EtchedLabel label = new EtchedLabel();
		label.setFont(Font.fontNamed(label.font().name(),
									 Font.BOLD, 14));
		label.setStringValue("Session:");
		label.sizeToMinSize();
		addComponent(label);
		// The popup is 226 pixels minus the label width, so the label and popup share about 226
		// pixels; a 60-pixel label leaves a 166-pixel popup.
		sessionPopup = new DingPopup(0,0,
					226 - label.bounds.width, 18);
		sessionPopup.setTarget(this);
		sessionPopup.setHorizResizeInstruction(View.WIDTH_CAN_CHANGE);
		sessionPopup.setCommand(PICKED_SESSION_CMD);
		// The first entry, in italics, stands for a new session; picking it looks up "New Session"
		// in the map, which finds no engine unless a session has that name, and so clears the
		// picked session.
		currItem = sessionPopup.addItem("New Session", null);
		Font fnt = currItem.font();
		currItem.setFont(Font.fontNamed(fnt.name(),
									   fnt.style() | Font.ITALIC, fnt.size()));
		if (chatSessions != null) {
			Enumeration e = chatSessions.elements();
			while (e.hasMoreElements()) {
				ChatEngine ce = (ChatEngine) e.nextElement();
				currItem = sessionPopup.addItem(ce.getDisplayName(), null);
				// Private sessions, and sessions whose peers already include the requesting peer,
				// are listed but disabled so they cannot be chosen.
				if (ce.isPrivate() ||
					ce.getPeers().contains(dinglet.primaryPeerCard()))
					currItem.setEnabled(false);
			}
		}
		addComponent(sessionPopup);
	}

	public void performCommand(String action, Object param) {
		// Finds the engine by the selected item's title, so the popup titles double as keys into
		// the session map.
		if (action == PICKED_SESSION_CMD) {
			ListItem item = sessionPopup.selectedItem();
			String displayName = item.title();
			ChatEngine ce = (ChatEngine) chatSessions.get(displayName);
			setPickedSession(ce);
  		} else if (ACCEPT_CMD.equals(action)) {
			doAccept();
		} else if (REFUSE_CMD.equals(action)
				   || "hide".equals(action)
				   || "Cancel".equals(action) ) {
			doRefuse();
		} else if (!"Reply".equals(action)) {
			super.performCommand(action, param);
		}
	}

	public void setPickedSession(ChatEngine engine) {
		_pickedSession = engine;
	}
	
	public ChatEngine getPickedSession() {
		return _pickedSession;
	}
	
	/**
	 * The window is disposed and its history saved before the reply is sent; with no picked
	 * session, the request's own session ID is left as it is when accept runs.
	 */
	public void doAccept() {
		dispose();
		saveHistory(false);
		if (_pickedSession != null)
			((ChatDinglet)dinglet).setSessionID(_pickedSession.getSessionID());
		((ChatReceiver)dinglet).accept();
	}

	public void doJoin (){
	}

	public void doCancel() {
		ChatReceiver receiver = (ChatReceiver) dinglet;
		if (receiver != null) {
			receiver.setMessageText("Request denied");
			receiver.deny();
		}
		super.doCancel();
	}

	public void doRefuse() {
		ChatReceiver receiver = (ChatReceiver) dinglet;
		if (receiver != null) {
			receiver.setMessageText("Request denied");
			receiver.deny();
		}
		dispose();
		saveHistory(false);
	}

	public void pickedSession(String displayName) {
	}

	public void setMessageText (String text) {
		if (dinglet != null) {
			messageArea.setReply(dinglet.getTimeStamp(),
								 dinglet.primaryPeerCard().getLocalName(),
								 text);
		}
	}

	public void setWho(String localName) {
		setAddressee(localName);
	}

	public void hasSessions(HashMap sessions) {

	}

	void doClose() {
		hide();
		dispose();
	}

	public void pickFromExistingSessions(){	}

	public void setOwner(HostedVizCard owner){
		this.owner = owner;
	}

}
