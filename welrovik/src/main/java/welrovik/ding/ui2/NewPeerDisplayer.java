/*
 * Event dialog for a newly encountered peer, built on EventDisplayer. constructContent lays out
 * the from field, a read-only HTML message area and a "keep on permanent peer list" checkbox, then
 * adds OK, Allow and Deny buttons. Each of those commands first applies the checkbox to the
 * dinglet's peer list through _updatePeerList. OK then defers to the superclass, while Allow and
 * Deny act on the peer and dispose of the dialog.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.dinglet.NewPeerDinglet;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.DingHtmlView;

import netscape.application.Bitmap;
import netscape.application.Button;

public class NewPeerDisplayer extends EventDisplayer {

    public static final String ALLOW_CMD = "Allow";
    public static final String DENY_CMD	= "Deny";

    private DingButton _addToPeerListButton;

    public NewPeerDisplayer() {
        super();
        setResizable(false);
    }
    
    public NewPeerDisplayer(NewPeerDinglet dinglet) {
        super(dinglet);
        setResizable(false);
		
    }

    // Show the peer's local name as the addressee

    public void postShow()
    {
	super.postShow();

	// This runs after the superclass's postShow, so the addressee shows the peer card's local
	// name.
	setAddressee(dinglet.primaryPeerCard().getLocalName());
    }

    public void addMessageArea() {
	messageArea = new DingHtmlView(0, 0, 300, 125);
	
	// if this dinglet already has message data, fill that into the message text area:
	if ((dinglet != null) && (dinglet.messageText() != null))
	    messageArea.setString(dinglet.messageText());
	
	messageArea.sizeToMinSize();
	addComponent(messageArea);
	// The area is painted in the dialog's own background and made read-only, so it reads as text
	// rather than as an input box.
	messageArea.setBackgroundColor(backgroundColor());
	messageArea.setEditable(false);

	newComponentRow();

	_addToPeerListButton = (DingButton)DingButton.createCheckButton(0, 0, 220, 16);
	_addToPeerListButton.setTitle("Keep on permanent peer list");
	// The box is checked by default, so pressing OK without touching it adds the sender as a peer.
	_addToPeerListButton.setState(true);
	addComponent(_addToPeerListButton);
    }

    public String getTitle() {
	return "Newly Encountered Peer...";
    }
    
    public Bitmap getIcon() {
	return Bitmap.bitmapNamed(DingPrefs.watcherImage());
    }

    protected boolean defaultKeepState() {
	return DingPrefs.inboxKeepIMs();
    }

    public void constructContent()
    {
	startComponents();
        addFromField();
	addPad(105);
	newComponentRow();

	addMessageArea();
        	
	endComponents();
        

	Button allowButton, denyButton;

	// build custom buttons for this dialog:
	if (((NewPeerDinglet)dinglet).wasAllowed()) {
	    setDefaultButton(addButton("OK"));
	    denyButton = addButton(ALLOW_CMD);
	    denyButton.setEnabled(false);
	    allowButton = addButton(DENY_CMD);
	}
	else {
	    setDefaultButton(addButton("OK"));
	    allowButton = addButton(ALLOW_CMD);
	    denyButton = addButton(DENY_CMD);
	    denyButton.setEnabled(false);
	}
	    
	// If this request was reconstituted, the buttons should not be active.

	if (dinglet.isReconstituted())
	{
	    allowButton.setEnabled(false);
	    denyButton.setEnabled(false);
	    _addToPeerListButton.setEnabled(false);
	}
    }		
    
    public void performCommand(String command, Object parm) {
	if ("OK".equals(command)) {
	    _updatePeerList();
	    super.performCommand(command, parm);
	}
	else if (ALLOW_CMD.equals(command)) {
	    _updatePeerList();
	    ((NewPeerDinglet)dinglet).allowAssociatedPeer(false);
	    dispose();
	}
	else if (DENY_CMD.equals(command)) {
	    _updatePeerList();
	    ((NewPeerDinglet)dinglet).denyAssociatedPeer();
	    dispose();
	}
	else
	    super.performCommand(command, parm);
    }

    private void _updatePeerList() {
	if (_addToPeerListButton.state())
	    ((NewPeerDinglet)dinglet).addAsPeer();
	else
	    ((NewPeerDinglet)dinglet).removeAsPeer();
    }
    
}
