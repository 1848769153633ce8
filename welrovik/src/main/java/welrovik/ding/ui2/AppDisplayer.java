package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;
import welrovik.ding.dinglet.AppDinglet;
import welrovik.ding.dinglet.AppShortcut;

import netscape.application.Bitmap;
import netscape.application.Button;

/**
 * An inbox entry.  This is a panel for user input.
 * It handles its own laying out of its components.
 * <p>
 * AppDisplayer is the display code to allow the user to accept or reject an application
 */

public class AppDisplayer extends EventDisplayer
{
	Button acceptButton, denyButton;
	public static final String ACCEPT_CMD = "Accept";
	public static final String NOT_ACCEPT_CMD = "Deny";

	String appID;

	public AppDisplayer (Dinglet d)
	{
		super (d);

		setDinglet (d);
	}

	public void setDinglet (Dinglet d)
	{
		if (d != null) {
			this.appID = ((AppDinglet)d).appID();
			super.setDinglet (d);
		}
	}

	public void show() { super.show(); bogusCheck(); }

	/** Check for use of an application that this client doesn't know about.
	 *  In this case, alert the user, and disable the "accept" button.
	 */
	void bogusCheck()
	{
		if (((AppDinglet)dinglet).isBogus()) {
			acceptButton.setEnabled (false);
			Alert.notify ((new StringBuffer (String.valueOf (dinglet.primaryPeerCard().getLocalName()))).
						  append (" attempted to initiate a session using an unknown exteral application.").
						  append ("\nMIME type: ").
						  append (((AppDinglet)dinglet).appID()).toString());
		}
	}

	/** Role up some of the individual fields and perform actions */
	public void performCommand (String cmd, Object destination)
	{
		if (ACCEPT_CMD.equals (cmd)) {
			this.dispose();
			((AppDinglet)dinglet).doAccept();
			updateHistory();
		} else if (NOT_ACCEPT_CMD.equals (cmd)) {
			this.dispose();
			((AppDinglet)dinglet).doNotAccept();
			updateHistory();
		} else 
			super.performCommand (cmd, destination);
    }

	/** Fill out some later parts of the display */
	public void postShow()
	{
		super.postShow();
		String peerName = dinglet.primaryPeerCard().getLocalName();
		// Disable the Accept button if we don't have a PCP address
		if (dinglet.primaryPeerCard().stringFor ("pcp") == null) {
			acceptButton.setEnabled (false);
		}
		// fill out the panel data...
		setMessage ((dinglet.messageText() == null) ? "" : dinglet.messageText());
		setAddressee (peerName);
		if (dinglet.isReconstituted()) {
			acceptButton.setEnabled (false);
			keepSelector.setEnabled (false);
		}

		initViews();
	}

	public String getTitle()
	{
		return (new StringBuffer(String.valueOf((new AppShortcut(appID)).logicalName()))).append(" Invitation...").toString();
	}

	public Bitmap getIcon()
	{
		return Bitmap.bitmapNamed (((new AppShortcut(appID)).getIconName()));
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
	}

	public void setMessageText (String msg)
	{
		if (dinglet != null) {
			messageArea.setReply (dinglet.getTimeStamp (), dinglet.primaryPeerCard().getLocalName(), msg);
		}
	}

	protected boolean defaultKeepState() { return false; }

	public void constructContent ()
	{
		startComponents ();
		
		addFromField ();
		addPad(105);	/* pad to urls */
		addKeepSelector ();

		newComponentRow ();

		addMessageArea ();
		
		endComponents(); 
		
		acceptButton = addButton (ACCEPT_CMD);
		addButton (NOT_ACCEPT_CMD);

		setIsKeeper (DingPrefs.inboxKeepApps());
	}
}
