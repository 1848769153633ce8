/*
 * Event displayer for a relocated peer. It shows a "From:" row with an icon and the peer's
 * nickname, then a read-only message area, then Update and Cancel buttons. Pressing Update asks
 * the dinglet to update its associated peer and disposes of the window. Other commands go to
 * EventDisplayer.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.dinglet.RelocatedPeerDinglet;
import welrovik.ding.ui2.widgets.DingHtmlView;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.EtchedLabel;

import netscape.application.Bitmap;
import netscape.application.Font;

//
// Our variation on an EventDisplayer for a relocation
//
public class RelocatedPeerDisplayer extends EventDisplayer {

	public static final String UPDATE_CMD = "Update";

	public RelocatedPeerDisplayer() {
		this.setResizable(false);
	}
	
	public RelocatedPeerDisplayer(RelocatedPeerDinglet dinglet) {
		super(dinglet);
		this.setResizable(false);
	}
	
	public void postShow() {
		super.postShow();
		// After the inherited postShow, the addressee is set to the primary peer card's
		// host-and-port.
		setAddressee(dinglet.primaryPeerCard().getHostNPort());	
	}
	
	public void addMessageArea() {
		messageArea = new DingHtmlView(0, 0, 300, 125);
		// With no dinglet or no message text, the area stays empty but is still sized and added.
		if (dinglet != null && dinglet.messageText() != null)
			messageArea.setString(dinglet.messageText());
		messageArea.sizeToMinSize();
		addComponent(messageArea);
		messageArea.setBackgroundColor(backgroundColor());
		// The message area takes the dialog's background color, receives focus, and is made
		// read-only.
		messageArea.setFocusedView();
		messageArea.setEditable(false);		
	}
	
	public String getTitle() {
		return "Change-of-WhoDP...";
	}
	
	public Bitmap getIcon() {
		return Bitmap.bitmapNamed(DingPrefs.elsewhereImage());
	}
	
	protected boolean defaultKeepState() {
		return false;
	}
	
	public void constructContent() {
		startComponents();
		
		addWideFromField();
		newComponentRow();
		addMessageArea();
		
		endComponents();

		setDefaultButton(addButton(UPDATE_CMD));

		addButton("Cancel");
	}
	
	public void addWideFromField() {
		String labelText = "From:";
		// With no dinglet, the field shows EventDialog.DefaultAddressee; otherwise it shows the
		// primary peer card's "nickname" entry.
		String nn = dinglet == null ? EventDialog.DefaultAddressee : dinglet.primaryPeerCard().stringFor("nickname");
		
		EtchedLabel l = new EtchedLabel();
		l.setFont(Font.fontNamed(l.font().name(),Font.BOLD,14));
		l.setStringValue(labelText);
		
		// The nickname is shown in a transparent field that cannot be edited or selected, so it
		// reads as a label.
		nameView = new DingTextField(0, 0, 225, 16);
		nameView.setStringValue(nn);
		nameView.setTransparent(true);
		nameView.setEditable(false);
		nameView.setSelectable(false);
		
		addIcon(getIcon());
		addPad(6);
		
		addComponent(l);
		addComponent(nameView);
	}
	
	public void performCommand(String command, Object sender) {
		if (UPDATE_CMD.equals(command)) {
			((RelocatedPeerDinglet)dinglet).updateAssociatedPeer();
			dispose();
		}
		else {
			super.performCommand(command, sender);
		}
	
	}
	
}
