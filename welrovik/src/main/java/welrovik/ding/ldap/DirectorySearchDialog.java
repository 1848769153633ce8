/*
 * Searches an LDAP directory picked from the preferences for peers and adds a chosen result to the
 * Vizodex. Search reads the host, port and search base of the selected directory, cancels any
 * earlier lookup and starts a DirectoryService lookup with this dialog as handler. The lookup
 * thread calls searchComplete or searchFailed, which build their data and post RESULTS_CMD or
 * FAILED_CMD to the main thread, where performCommand fills the list or shows the error. Each list
 * item carries its display text as title and the WhoDP URL as data, and Add turns that URL into a
 * PeerVizCard.
 */
package welrovik.ding.ldap;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.client.Vizodex;
import welrovik.ding.ui2.Alert;
import welrovik.ding.ui2.Dialog;
import welrovik.ding.ui2.widgets.DingPopup;
import welrovik.ding.ui2.widgets.DingScrollGroup;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.EtchedLabel;
import welrovik.ding.whodp.entities.HostedVizCard;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Vector;

import netscape.application.Color;
import netscape.application.Font;
import netscape.application.ListItem;
import netscape.application.ListView;
import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPSearchResults;

/**
 * "Find Peers": searches one of the enabled directories of the preferences
 * (directory.N.{name,host,port,searchbase}) for peers by name or e-mail,
 * lists the entries with their WhoDP addresses, and adds the chosen one to
 * the given Vizodex.
 */
public class DirectorySearchDialog extends Dialog implements DirectorySearchHandler
{
    public static final String SEARCH_CMD = "Search";
    public static final String STOP_CMD = "Stop";
    public static final String ADD_CMD = "Add";
    /**
     * Private commands that carry a lookup's outcome from the lookup thread back to the main
     * thread through performCommand.
     */
    private static final String RESULTS_CMD = "DirectorySearchDialog.results";
    private static final String FAILED_CMD = "DirectorySearchDialog.failed";

    private Vizodex _vizodex;
    private HostedVizCard _myCard;
    private DingPopup _directories;
    private DingTextField _name;
    private DingTextField _email;
    private ListView _results;
    /**
     * The current or last lookup; null until the first search. Stop and each new search cancel it.
     */
    private DirectoryService _service;

    public DirectorySearchDialog(Vizodex vizodex)
    {
        this(vizodex, null);
    }

    /** myCard, when given, is kept out of the peer list. */
    public DirectorySearchDialog(Vizodex vizodex, HostedVizCard myCard)
    {
        _vizodex = vizodex;
        _myCard = myCard;
        // Row height for the text fields and the result list: font character height plus 8, so a
        // 12-pixel font gives 20 and a list 160 high.
        int h = Font.defaultFont().fontMetrics().charHeight() + 8;

        setTitle("Find Peers");
        startComponents();

        _label("Directory:");
        _directories = new DingPopup();
        Enumeration list = DingPrefs.directoryList();
        // The enumeration may be null, and disabled directories are skipped, so the popup can end
        // up empty. Each item keeps the directory index as data, and its title falls back to the
        // index when no name is set.
        while (list != null && list.hasMoreElements()) {
            String index = (String)list.nextElement();
            if (DingPrefs.getDirectoryEnabled(index)) {
                String name = DingPrefs.getString("directory." + index + ".name");
                _directories.addItem(name == null ? index : name, "directory").setData(index);
            }
        }
        _directories.sizeToMinSize();
        _directories.sizeTo(260, _directories.height());
        addComponent(_directories);
        newComponentRow();

        _label("Name:");
        _name = new DingTextField();
        _name.sizeTo(260, h);
        addComponent(_name);
        newComponentRow();

        _label("E-mail:");
        _email = new DingTextField();
        _email.sizeTo(260, h);
        addComponent(_email);
        newComponentRow();

        DingScrollGroup scroller = new DingScrollGroup(0, 0, 340, 8 * h);
        scroller.setHorizScrollBarDisplay(0);
        scroller.setVertScrollBarDisplay(2);
        scroller.scrollView().setBackgroundColor(Color.white);
        _results = new ListView(0, 0, 320, 8 * h);
        scroller.setContentView(_results);
        addComponent(scroller);
        endComponents();

        setDefaultButton(addButton(SEARCH_CMD));
        addButton(STOP_CMD);
        addButton(ADD_CMD);
        addButton("Close", CANCEL_CMD);
        addStatusArea();
        _name.setFocusedView();
    }

    private void _label(String text)
    {
        EtchedLabel label = new EtchedLabel(text);
        label.sizeTo(70, label.height());
        addComponent(label);
    }

    public void performCommand(String cmd, Object arg)
    {
        if (SEARCH_CMD.equals(cmd)) {
            _search();
        } else if (STOP_CMD.equals(cmd)) {
            if (_service != null) {
                _service.cancel();
            }
            // The status is set even when no lookup is running, and the list keeps whatever it
            // already shows.
            setStatusArea("Search stopped.");
        } else if (ADD_CMD.equals(cmd)) {
            _add();
        } else if (RESULTS_CMD.equals(cmd)) {
            // arg is the Vector built by searchComplete: each element is a two-string array
            // holding the display text and then the WhoDP URL.
            Vector rows = (Vector)arg;
            _results.removeAllItems();
            for (int i = 0; i < rows.size(); i++) {
                String[] row = (String[])rows.elementAt(i);
                ListItem item = new ListItem();
                item.setTitle(row[0]);
                item.setData(row[1]);
                _results.addItem(item);
            }
            _results.sizeToMinSize();
            if (rows.size() > 0) {
                // Selecting the first hit lets Add work without a click.
                _results.selectItemAt(0);
            }
            setStatusArea(rows.size() + " peer(s) found.");
        } else if (FAILED_CMD.equals(cmd)) {
            setStatusArea("");
            Alert.error((String)arg);
        } else {
            super.performCommand(cmd, arg);
        }
    }

    private void _search()
    {
        ListItem dir = _directories.selectedItem();
        if (dir == null) {
            Alert.error("No directory is enabled in the preferences.");
            return;
        }
        // For example, index "2" gives the keys directory.2.host, directory.2.port and
        // directory.2.searchbase.
        String path = "directory." + dir.data() + ".";
        if (_service != null) {
            _service.cancel();
        }
        // A fresh service is built each time, so edited preferences take effect on the next
        // search.
        _service = new DirectoryService(DingPrefs.getString(path + "host"),
            DingPrefs.getInt(path + "port"), DingPrefs.getString(path + "searchbase"));
        _results.removeAllItems();
        setStatusArea("Searching " + dir.title() + "...");
        // Blank fields are dropped from the filter, so with both fields empty every entry that has
        // a WhoDP URL matches.
        _service.lookup(new DirectorySearchParams(_name.stringValue(), _email.stringValue()),
            this, true);
    }

    private void _add()
    {
        ListItem item = _results.selectedItem();
        if (item == null) {
            Alert.error("Select a peer to add.");
            return;
        }
        String url = (String)item.data();
        // The check is an exact string match with the text of the own card's URL.
        if (_myCard != null && url.equals(_myCard.getWhodpURL().toString())) {
            Alert.error("You cannot watch yourself as a peer");
            return;
        }
        try {
            // cardFor throws MalformedURLException for an unparsable URL. The containsPeer check
            // keeps a peer from being added twice.
            PeerVizCard card = PeerVizCard.cardFor(url);
            if (_vizodex.containsPeer(card)) {
                setStatusArea("You are already watching " + url);
            } else {
                _vizodex.addPeerTop(card);
                setStatusArea("Peer " + url + " successfully added");
            }
        } catch (MalformedURLException e) {
            Alert.error("Malformed WhoDP URL: " + url);
        }
    }

    /** Runs on the lookup thread; the list is filled on the main thread. */
    public void searchComplete(LDAPSearchResults results)
    {
        Vector rows = new Vector();
        while (results.hasMoreElements()) {
            Object o = results.nextElement();
            // Elements that are not entries are skipped, and so are entries without a WhoDP URL,
            // so the count shown can be lower than the number of entries returned.
            if (!(o instanceof LDAPEntry)) {
                continue;
            }
            LDAPEntry entry = (LDAPEntry)o;
            String url = _value(entry, DirectorySearchParams.WHODP_FLD[0]);
            if (url != null) {
                String mail = _value(entry, "mail");
                // The text is cn followed by the mail address in angle brackets when one is
                // present. A missing cn shows as "null", because string concatenation turns a null
                // into that word.
                String title = _value(entry, "cn") + (mail == null ? "" : " <" + mail + ">");
                rows.addElement(new String[] { title + "   " + url, url });
            }
        }
        // The rows are handed to the main thread because this method runs on the lookup thread
        // while the list is changed only in performCommand.
        Main.getMain().performCommandInMainThread(this, RESULTS_CMD, rows, false);
    }

    public void searchFailed(String message)
    {
        Main.getMain().performCommandInMainThread(this, FAILED_CMD, message, false);
    }

    private static String _value(LDAPEntry entry, String name)
    {
        LDAPAttribute attr = entry.getAttribute(name);
        if (attr == null) {
            return null;
        }
        String[] values = attr.getStringValueArray();
        // Only the first value is used. The result is null when the attribute is missing or has no
        // values.
        return values.length == 0 ? null : values[0];
    }
}
