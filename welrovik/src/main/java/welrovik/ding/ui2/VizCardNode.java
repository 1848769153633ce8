/*
 * Maps a VizCard's connection and presence state onto the icon, label font and colour of a tree
 * node. getImage walks a fixed priority order: unstable connection, online, verifiably offline,
 * connecting, and otherwise unknown. At several steps a card-supplied icon key ("icon" or "uicon")
 * overrides the bundled default image. The state predicates in the Logic section all read the card
 * held as the node's model. The Appearance methods call those predicates, so every rendering
 * choice follows the same card flags.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.ui2.widgets.TreeNode;
import welrovik.ding.ui2.widgets.TreeView;
import welrovik.ding.whodp.entities.VizCard;

import java.net.MalformedURLException;
import java.net.URL;

import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.Font;
import netscape.application.Image;
import netscape.application.Target;

public abstract class VizCardNode extends TreeNode implements Target {

    public String userOnImageName(){return "user.gif";}

    public String userOffImageName(){return "user-off.gif";}
    public String userBusyImageName(){return "user-barricaded.gif";}
    public String userErrorImageName(){return "user-off-error.gif";}
    public String userDeniedImageName(){return "user-denied.gif";}
    public String userUnknownImageName(){return "unknown.gif";}
    public String userConnectingImageName(){return "connecting.gif";}
    public String userConnectErrorImageName(){return "connecting-error.gif";}

    public VizCardNode(TreeView treeView, VizCard tag) {
	this(treeView);
	setCard(tag);
    }
	
    public VizCardNode(TreeView treeView) {
	super(treeView);
    }
    public VizCard getCard() {
	return (VizCard)getModel();
    }
    public void setCard(VizCard tag) {
	setModel(tag);
    }

    public String getTip() {
	return null;
    }
	
    // -------------- Appearance -------------------------------------------------

    public Image getImage() {
	// Without a card there is nothing to draw, so the tree gets null instead of a default image.
	if(this.getCard() == null) return null;

	// A card that is denied is never unstable, because isUnstable returns false for it. It
	// therefore reaches the online or the verifiably offline branch below.
	if(this.isUnstable()) {
	    // data icon for cards without a stable connection
	    Image icon = this.getUnconnectedDataIcon();
	    if(icon != null) return icon;
	    else if(this.isDenied()) {
		return Bitmap.bitmapNamed(this.userDeniedImageName());
	    }
	    else if(this.getCard().retriesExceeded()) {
		return Bitmap.bitmapNamed(this.userErrorImageName());
	    }
	    else {
		return Bitmap.bitmapNamed(this.userConnectErrorImageName());
	    }
	} else if (this.isOnline()) {
	    Image icon = this.getDataIcon();
	    if (icon != null)
		return icon;
	    else if (this.isAvailable())
		return Bitmap.bitmapNamed(this.userOnImageName());
	    else
		return Bitmap.bitmapNamed(this.userBusyImageName());
	} else if (this.isVerifiablyOffline()) {
	    Image icon = this.getDataIcon();
	    if (icon != null) 
		return icon;
	    else
		return Bitmap.bitmapNamed(this.userOffImageName());
	} else if(this.isConnecting()) {
		return Bitmap.bitmapNamed(this.userConnectingImageName());
	}
	else{
	    //extern data icon
	    Image icon = this.getUnconnectedDataIcon();
	    if(icon != null) return icon;
	    else return Bitmap.bitmapNamed(this.userUnknownImageName());	
	}
    }

    public Image getAltImage(){
	return getImage();
    }

    public void doAlt(){
	return;
    }
	
    //extern data icon
    public Image getDataIcon() {
	Image icon = null;

	if(this.getCard() == null) return icon;

	// The card's "icon" entry is an image key, and getImageOfKey resolves it. When the card has no
	// such entry, the caller falls back to a bundled default.
	String key = this.getCard().stringFor("icon");
	if(key == null) return icon;

	icon = this.getImageOfKey(key);
	return icon;
    }
	
    // data icon for cards without a stable connection
    public Image getUnconnectedDataIcon() {
	Image icon = null;
	
	if(this.getCard() == null) return icon;
	
	String key = this.getCard().stringFor("uicon");
	if(key == null) return icon;

	icon = this.getImageOfKey(key);
	return icon;
    }
	
    protected Image getImageOfKey(String key) {
    Image icon = null;
	
    // A leading slash names a bundled bitmap, so "/foo.gif" loads "foo.gif". Any other key is read
    // as a URL. A malformed URL gives null, so callers show their default image.
    if(key.startsWith("/")) {
        icon = Bitmap.bitmapNamed(key.substring(1));
    } else {
        try {
            icon = Bitmap.bitmapFromURL(new URL(key));
        } catch (MalformedURLException e) {
            return null;
        } 
    }
	
    return icon;
}
	
    public String getText() {
	if(this.getCard() == null) return null;
		
	return this.getCard().getLocalName();
    }
	
    public Font getFont() {
	// The font is chosen from three preference entries: online and available, online but busy, and
	// everything else. A null card is not unstable-safe here, but isOnline returns false for it,
	// so it gets the offline font.
	if(this.isOnline() && this.isAvailable()) {
	    return Font.fontNamed(DingPrefs.onlineFont());
	} else if(this.isOnline()) {
	    return Font.fontNamed(DingPrefs.busyFont());
	} else {
	    return Font.fontNamed(DingPrefs.offlineFont());
	}
    }
	
    public Color getColor() { //foreground color
	if(this.isOnline() && this.isAvailable()) {
	    return new Color(DingPrefs.onlineColor());
	} else if(this.isOnline()) {
	    return new Color(DingPrefs.busyColor());
	} else {
	    return new Color(DingPrefs.offlineColor());
	}
    }
	
    // -------------- Logic ------------------------------------------------------

    public boolean isOnline() {
	// A node counts as online only when its connection is stable and the card's "on" flag is set.
	// Because of the short circuit, a null card never reaches boolFor.
	if(!this.isUnstable() && this.getCard().boolFor("on"))
	    return true;
	else
	    return false;
    }

    public boolean isAvailable() {
	return this.getCard().isAvailable();
    }

    public String doing() {
	return this.getCard().stringFor("doing");
    }

    public boolean hasDoing() {
	String doing = this.doing();
		
	if(doing == null || doing.length() <= 0)
	    return false;
	else
	    return true;
    }

    public String nickname() {
	return this.getCard().stringFor("alias");
    }

    public boolean isUnstable() {
	// The connection is stable when a card exists and is either free of errors or denied. A denial
	// is a definite answer from the peer, so it is not treated as a broken connection.
	if(this.getCard() != null && 
	   (!this.getCard().isErroneous() || this.isDenied())) 
	    {
		return false;
	    }
	else {
	    return true;
	}
    }

    public boolean isDenied() {
	if(this.getCard() != null &&
	   this.getCard().isDenied())
	    {
		return true;
	    }
	else {
	    return false;
	}
    }

    public boolean isConnecting() {
	return this.getCard().isConnecting();
    }

    public boolean isSubscribed() {
	return this.getCard().isConnected();
    }

    public boolean isVerifiablyOffline() {
	// Offline is only trusted when the card is connected but reports not online. A denied card
	// also counts as verifiably offline.
	if((this.getCard().isConnected() && !this.getCard().isOnline())
	   || this.getCard().isDenied()) return true;
	else return false;
    }

    // -------------- Actions ----------------------------------------------------

    public void doInfo() {
	new VizCardPropertiesDialog(this.getCard()).show();
    }
	
    // -------------- Tree management --------------------------------------------

    /** An icon update notifies watchers of a change; other commands go to the superclass. */
    public void performCommand(String command, Object arg) {
	if(command.equals(ICON_UPDATE)) {
	    this.inform("change");
	} else {
	    super.performCommand(command, arg);
	}
    }

    /**
     * performCommand compares incoming commands against this string with equals.
     */
    protected final static String ICON_UPDATE = "iconUpdate";
}
