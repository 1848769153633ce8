/*
 * Composes an invitation for the application in an AppDinglet, built on EventComposer. The title
 * and icon come from the dinglet's application name and id. The content is a To field, a keep
 * selector and a message area, with Invite, Clear and Cancel buttons. Invite is passed to
 * EventComposer as "Send", and setDingletData copies the message text into the dinglet. When
 * noApps is true, the panel hides itself both during construction and after show.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.dinglet.AppDinglet;
import welrovik.ding.dinglet.AppShortcut;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.DingPopup;
import welrovik.ding.whodp.entities.HostedVizCard;

import netscape.application.Bitmap;
import netscape.application.Size;
import netscape.util.Hashtable;

/** A composer panel for application invitations. */
public class AppComposer extends EventComposer {

    public static final String PICKED_APP_CMD    = "picked app";
    public static final String INVITE_CMD	 = "invite";

    /**
     * Applied as the panel's minimum size in constructContent.
     */
    public static Size MIN_SIZE = new Size(280, 180);

    HostedVizCard	owner;
    DingletHarness 	parent;
    DingPopup			appPopup;
    Hashtable			appForListItem;
	AppShortcut _appShortcut;
	boolean noApps = false;

    public AppComposer() {

    }

	public AppComposer(AppDinglet d) {
		super(d);
	}

    public AppComposer(DingletHarness p, AppDinglet d) {
    	super(d);
    	parent = p;
    }
    
    protected boolean validateDingletData() {
        return true;
    }
    
    public void setDingletData() {
        // The null check lets a composer built without a dinglet, as with the no-argument
        // constructor, skip the copy.
        if (dinglet != null)
            ((AppDinglet)dinglet).setMessageText(message());
    }

    protected String getTitle() {
		// Casts dinglet to AppDinglet, so a dinglet must be present and must be of that type.
		return ((AppDinglet)dinglet).getAppName() + " Invitation...";
    }

    protected Bitmap getIcon() {
		// The icon name comes from an AppShortcut built from the dinglet's application id.
		return Bitmap.bitmapNamed(new AppShortcut(((AppDinglet)dinglet).appID()).getIconName());
    }

	protected boolean defaultKeepState() {
		return false;
	}

	public void show() {
		super.show();
		// super.show() runs first, so with noApps set the panel is shown and then hidden at once.
		if (noApps) hide();
	}

    protected void constructContent() {
        super.setMinSize(MIN_SIZE.width, MIN_SIZE.height);
        startComponents();
        addToField();
        addPad(125);
        addKeepSelector();
        newComponentRow();
        addMessageArea();
        endComponents();
        ((DingButton)addButton(INVITE_CMD)).setTip("Send invitation");
        addButton("Clear");
        ((DingButton)addButton("Cancel")).setTip("Cancel invitation");

        // The keep state from preferences is applied only when the panel is not being hidden.
        if (noApps) {
            hide();
        } else {
		    setIsKeeper(DingPrefs.outboxKeepApps());
		}
    }

    public void performCommand(String cmd, Object o) {
    	if (INVITE_CMD.equals(cmd)) {
    	    // Invite is translated into EventComposer's "Send" command; every other command is
    	    // passed through unchanged.
    	    super.performCommand("Send", o);
    	} else {
    	    super.performCommand(cmd, o);
    	}
    }

    public void setAppShortcut(AppShortcut c) {
        _appShortcut = c;
    }

    public AppShortcut appShortcut() {
        return _appShortcut;
    }
}
