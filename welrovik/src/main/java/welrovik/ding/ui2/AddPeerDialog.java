/*
 * Collects a WhoDP URL and adds that peer to the watched list, along with a choice about whether
 * the peer may see the user online. The constructor lays out a URL field, prefilled when a URL is
 * given, two radio buttons and the OK, Search and Cancel buttons. _apply normalises and checks the
 * URL, resolves its host and turns it into a PeerVizCard. It adds the card to the vizodex and then
 * records allow or deny for it in the accessodex. Search closes this dialog and opens a directory
 * search over the same vizodex.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.Accessodex;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.client.Vizodex;
import welrovik.ding.ldap.DirectorySearchDialog;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.EtchedLabel;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import netscape.application.Application;
import netscape.application.Font;
import netscape.application.FontMetrics;
import netscape.application.Range;

public class AddPeerDialog extends Dialog {
    public static final String APPLY_CMD    = "Apply";
    public static final String SEARCH_CMD   = "Search";

    private Vizodex _vizodex;
    private Accessodex _accessodex;
	private DingTextField _localName;
	private DingTextField _url;
    private DingButton _allowToWatchMe;
    private DingButton _denyToWatchMe;
    /**
     * Text that is put back into the URL field after a failed apply; it stays empty unless the
     * constructor gets a non-null url.
     */
    private String _defaultUrl = "";
    
    public AddPeerDialog(Vizodex vizodex, String url, 
                         Accessodex accessodex, boolean baseUrlOnUserName) {
        String urlLbl = "Add Peer entry for WhoDP URL:";
        String localNameLbl = "Local name (optional):";
        FontMetrics fm = Font.defaultFont().fontMetrics();
        fm.stringWidth(localNameLbl);
        // The character height sets the URL field's height, 300 by h + 8.
        int h = fm.charHeight();
        
        _vizodex = vizodex;
        _accessodex = accessodex;

        setTitle("Add Peer");

        EtchedLabel lbl;

        startComponents();
        
        lbl = new EtchedLabel(urlLbl);
        lbl.setFont(Font.fontNamed(lbl.font().name(), Font.BOLD, 14));
        addPad(6);
        addComponent(lbl);

        newComponentRow();
        
        _url = new DingTextField();
        _url.sizeTo(300, h + 8);
        
        addPad(3);
        addComponent(_url);

        if (url != null) {
            _defaultUrl = url;
            _url.setStringValue(_defaultUrl);
        }
        
        newComponentRow();
        
        addYPad(3);
        
        _allowToWatchMe = (DingButton)DingButton.createRadioButton(0, 0, 160, 16);
        _allowToWatchMe.setTitle(" Allow to see me online");
        // Allow starts selected, so a peer is allowed unless the user picks Disallow; _apply reads
        // only this button's state to choose between allow and deny.
        _allowToWatchMe.setState(true);
        
        _denyToWatchMe = (DingButton)DingButton.createRadioButton(110, 0, 80, 16);
        _denyToWatchMe.setTitle(" Disallow");
        _denyToWatchMe.setState(false);
                
        addPad(40);
        addComponent(_allowToWatchMe);
        addComponent(_denyToWatchMe);

        endComponents();

        // OK is the default button, so Return applies the entry and closes the dialog on success.
        setDefaultButton(addButton("OK"));
        addButton(SEARCH_CMD);
        addButton("Cancel");

        addStatusArea();
        setResizable(false);
    }

    public void performCommand(String cmd, Object o) {
        // The dialog closes only when _apply returns true, so after an error the user can correct
        // the URL in place.
        if (cmd.equals("OK")) {
            if (_apply())
                hide();
        } else if (cmd.equals("Cancel")) {
            hide();
        } else if (cmd.equals(APPLY_CMD)) {
            // Apply the changes
            _apply();
        } else if (cmd.equals(SEARCH_CMD)) {
            // The dialog hides before the search dialog opens, and it does not return after the
            // search.
            hide();
            _search();
        } else
            super.performCommand(cmd, o);
    }

    // apply() == false means apply was unsuccessful
    // and a new URL should be entered
    private boolean _apply() {
        // added decides the outcome: only a successful add sets it, and only then are card and url
        // both non-null for the access and selection steps below.
        boolean added = false;
        String urlStr = _url.stringValue();
        URL url = null;
        PeerVizCard card = null;

        // The reason for this complicated checking and
        // looping stuff is to do the necessary error reporting
        // in a nice and orderly fashion...
        if (urlStr != null && !urlStr.equals("")) {
            String myUrlStr = 
              ((Main)Application.application()).getCurrentWhoDP();

            // The user's own current WhoDP URL is rejected with an error and nothing is added.
            if (urlStr.equals(myUrlStr)) {
                Alert.error("You cannot watch yourself as a peer");
            } else {
                try {
                    if (!urlStr.startsWith("whodp://"))
                        urlStr = "whodp://" + urlStr;

                    if (urlStr.endsWith("//"))
                        throw new MalformedURLException(urlStr);

                    try {
                        url = new URL(urlStr);
                    
                        // The host lookup only checks the name; its result is discarded, and a
                        // failure goes to the "Bad host name" branch.
                        InetAddress.getByName(url.getHost());
                    
                        if (urlStr != null && !urlStr.equals("")) {
                            card = PeerVizCard.cardFor(urlStr);
                            
                            // A peer that is already watched is not added again; the user is
                            // notified, the path text after the host is selected and true is
                            // returned, so OK still closes the dialog.
                            if (_vizodex.containsPeer(card)) {
                                Alert.notify("You are already watching that peer");
                                _url.selectRange(new Range( 
                                  urlStr.length() - url.getFile().length() + 1,
                                  url.getFile().length()));
                                _url.setFocusedView();
                                return true;
                            }
                            
                            _vizodex.addPeerTop(card);
                            added = true;
                        }
                    } catch (UnknownHostException ex) { 
                        Alert.error("Bad host name: " + ex.getMessage());
                    } 
                } catch (MalformedURLException ex) {
                    Alert.error("Malformed WhoDP URL: " + urlStr);
                }
            }
        } else {
            Alert.error("Need to specify WhoDP URL");
        }

        // The allow or deny rule is recorded only for a card that was actually added.
        if (added) {
            if (_allowToWatchMe.state()) {
                _accessodex.allow(card);
            } else {
                _accessodex.deny(card);
            }
            setStatusArea("Peer " + urlStr + " successfully added");
            _url.selectRange(new Range(
              urlStr.length() - url.getFile().length() + 1,
              url.getFile().length()));
        } else {
            // On any failure the field is reset to the default URL, which replaces what the user
            // typed.
            setStatusArea("Error attempting to add peer " + urlStr);
            if (_defaultUrl != null) {
                _url.setStringValue(_defaultUrl);
            }
        }

        _url.setFocusedView();
        return added;
    }

    private void _search() {
        Dialog d = new DirectorySearchDialog(_vizodex);
        d.show();
    }
    
    public void postShow() {
        // Focus goes to the URL field with the caret at the end, so a prefilled URL can be typed
        // onto directly.
        _url.setFocusedView();
        _url.setInsertionPoint(_url.charCount());
        // bring the window to the front twice, both in IFC and in AWT
        moveToFront();
        this.getAWTWindow().toFront();
        moveToFront();
        this.getAWTWindow().toFront();
    }
}
