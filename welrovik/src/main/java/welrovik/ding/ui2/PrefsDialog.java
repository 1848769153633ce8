/*
 * Builds and runs a single preferences dialog whose five tabs edit values held in the shared
 * Config. Each widget starts from a pending change if there is one, and otherwise from Config.
 * performCommand records every edit in the _changes map, keyed by config path, and does not write
 * it at once. Apply and OK hand that map to _applyChanges. It writes every String value first,
 * then removes each key that holds a Boolean removal marker, saves the data and refreshes
 * dependent parts of the program. Directory services and external apps are edited one entry at a
 * time through a popup whose last entry is a sentinel that puts the form into add mode.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.dinglet.AppDinglet;
import welrovik.ding.dinglet.AppShortcut;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.DingPopup;
import welrovik.ding.ui2.widgets.DingPopupItem;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.DingTextFilter;
import welrovik.ding.ui2.widgets.Divider;
import welrovik.ding.ui2.widgets.WhoDPSafeFileChooser;
import welrovik.util.Config;
import welrovik.util.ConfigBadPathException;
import welrovik.util.Debug;
import welrovik.util.PlatformUtils;

import com.objectspace.jgl.Array;
import com.objectspace.jgl.HashMap;
import com.objectspace.jgl.HashMapIterator;

import java.util.Enumeration;

import mlsoft.mvt.MlTabView;

import netscape.application.BezelBorder;
import netscape.application.Bitmap;
import netscape.application.Button;
import netscape.application.Color;
import netscape.application.ContainerView;
import netscape.application.Font;
import netscape.application.FontMetrics;
import netscape.application.Label;
import netscape.application.ListItem;
import netscape.application.ListView;
import netscape.application.Size;
import netscape.application.View;

/**
 * Dialog subclass with a private constructor. Every widget that performCommand reads is created by
 * the tab builders the constructor calls and is kept in an instance field.
 */
public class
    PrefsDialog
    extends Dialog
{
    //
    //  Public fields
    //
    
    public boolean stale = false;
    
    //
    //  Static fields
    //
    
    private static PrefsDialog _instance = null;
    
    // fields for change-set keys
    public static final String DINGCLIENT_PORT_PATH      = "dingclient.port";
    public static final String TEXT_PATH                 = "text";
    /**
     * Suffixes that _makeDirectoryServicePathname appends after a service id, giving keys of the
     * form directory<SEP>id<SEP>suffix. The id is the numeric string kept as the data of the
     * service's popup entry.
     */
    public static final String DIRECTORY_ENABLED_PATH_LINK     = "enabled";
    public static final String DIRECTORY_NAME_PATH_LINK        = "name";
    public static final String DIRECTORY_HOST_PATH_LINK        = "host";
    public static final String DIRECTORY_PORT_PATH_LINK        = "port";
    public static final String DIRECTORY_SEARCHBASE_PATH_LINK  = "searchbase";

    /**
     * Suffixes that _makeAppsAppPathname appends after externalapps<SEP>appID. There the app ID is
     * read from the MIME type field, not from the popup entry.
     */
    public static final String APPS_NAME_PATH_LINK       = "logicalName";
    public static final String APPS_EXE_PATH_LINK        = "exePath";
    public static final String APPS_INIT_PATH_LINK       = "init";
    public static final String APPS_ACCEPT_PATH_LINK     = "accept";
    public static final String APPS_ICON_PATH_LINK       = "icon";

    private static final String YES = "yes";
    private static final String NO = "no";
    /**
     * Order matters: index 0 is the value stored when a check button is on and index 1 when it is
     * off. Both _setupCheckButton and performCommand rely on that order.
     */
    private static final String[] YES_OR_NO = {YES, NO};
    
    // fields for yes/no operations
    private static final String VIZODEX_SHOWOFFLINE_COMMAND =
        "vizodex.showOffline";
    /**
     * Most *_COMMAND strings below do two jobs: they are the command a widget sends to
     * performCommand and also the config path its value is read from and written to.
     */
    private static final String[] VIZODEX_SHOWOFFLINE_VALUES = YES_OR_NO;
    private static final String VIZODEX_DOINGSTYLE_COMMAND =
        "vizodex.doingStyle";
    /**
     * Not a yes/no pair: a checked box stores "one" and an unchecked box stores "vdhide". Any
     * other stored value leaves the box unchecked when the dialog is built.
     */
    private static final String[] VIZODEX_DOINGSTYLE_VALUES =
        {"one", "vdhide"};
    private static final String VIZODEX_ACTIVETOTOP_COMMAND =
        "vizodex.moveToTopOnDing";
    private static final String[] VIZODEX_ACTIVETOTOP_VALUES = YES_OR_NO;

    private static final String INBOX_KEEPIMS_COMMAND =
        "inbox.keepIMs";
    private static final String[] INBOX_KEEPIMS_VALUES = YES_OR_NO;

    private static final String INBOX_KEEPCHATREQUESTS_COMMAND =
        "inbox.keepChatRequests";
    private static final String[] INBOX_KEEPCHATREQUESTS_VALUES = YES_OR_NO;

    private static final String INBOX_KEEPFILES_COMMAND =
        "inbox.keepFiles";
    private static final String[] INBOX_KEEPAPPS_VALUES = YES_OR_NO;

    private static final String INBOX_KEEPAPPS_COMMAND =
        "inbox.keepApps";
    private static final String[] INBOX_KEEPFILES_VALUES = YES_OR_NO;

    private static final String OUTBOX_KEEPIMS_COMMAND =
        "outbox.keepIMs";
    private static final String[] OUTBOX_KEEPIMS_VALUES = YES_OR_NO;

    private static final String OUTBOX_KEEPCHATREQUESTS_COMMAND =
        "outbox.keepChatRequests";
    private static final String[] OUTBOX_KEEPCHATREQUESTS_VALUES = YES_OR_NO;

    private static final String OUTBOX_KEEPFILES_COMMAND =
        "outbox.keepFiles";
    private static final String[] OUTBOX_KEEPFILES_VALUES = YES_OR_NO;

    private static final String OUTBOX_KEEPAPPS_COMMAND =
        "outbox.keepApps";
    private static final String[] OUTBOX_KEEPAPPS_VALUES = YES_OR_NO;

    private static final String EVENTS_IDLESENSING_COMMAND =
        "events.idleSensing";
    private static final String[] EVENTS_IDLESENSING_VALUES = YES_OR_NO;

    private static final String EVENTS_APPROVEWATCHERS_COMMAND =
        "accessodex.approveByDefault";
    private static final String[] EVENTS_APPROVEWATCHERS_VALUES = YES_OR_NO;

    private static final String EVENTS_QUALIFYWATCHERS_COMMAND =
        "accessodex.notifyOfNew";
    private static final String[] EVENTS_QUALIFYWATCHERS_VALUES = YES_OR_NO;

    /**
     * The two timeout paths have no value arrays. The field text is stored as typed, and
     * checkDingTextFields puts the stored value back when the field is left empty.
     */
    private static final String EVENTS_BUSYTIMEOUT_COMMAND =
        "events.busyTimeout";

    private static final String EVENTS_OFFLINETIMEOUT_COMMAND =
        "events.offlineTimeout";
                                                          
    private static final String SOUNDS_SOUNDSON_COMMAND =
        "sounds.soundsOn";
    private static final String[] SOUNDS_SOUNDSON_VALUES = {YES, NO};

    private static final String SOUNDS_SOUNDSCHEME_COMMAND =
        "sounds.scheme";

    /**
     * Fallback used when no color is stored. It must parse as a decimal int, because
     * _setupColorAndFontPickers passes it to Integer.parseInt and then to new Color(int).
     */
    private static final String TEXT_DEFAULT_COLOR = "0";
    /**
     * Fallback font name. It becomes the font button title and is passed to Font.fontNamed for the
     * sample.
     */
    private static final String TEXT_DEFAULT_FONT = "Serif:bold:10";
    /**
     * Preview text given to every sample label by _setupColorAndFontPickers. _textPrefsView then
     * retitles the doing sample.
     */
    private static final String TEXT_SAMPLE = "spookyhead";
    
    /**
     * Each color and font command is also the path of its stored value. Colors are kept as the
     * decimal string of Color.rgb() and fonts as Font.toString().
     */
    private static final String TEXT_ONLINE_COLOR_COMMAND =
        "text.onlineColor";
    private static final String TEXT_ONLINE_FONT_COMMAND =
        "text.onlineFont";

    private static final String TEXT_BUSY_COLOR_COMMAND =
        "text.busyColor";
    private static final String TEXT_BUSY_FONT_COMMAND =
        "text.busyFont";

    private static final String TEXT_OFFLINE_COLOR_COMMAND =
        "text.offlineColor";
    private static final String TEXT_OFFLINE_FONT_COMMAND =
        "text.offlineFont";

    private static final String TEXT_DOING_COLOR_COMMAND =
        "text.doingColor";
    private static final String TEXT_DOING_FONT_COMMAND =
        "text.doingFont";

    /**
     * Root of all directory service keys. It is also the command an existing service entry sends
     * and the prefix handed to Config.list to enumerate service ids.
     */
    private static final String DIRECTORY_SERVICE_COMMAND =
        "directory";
    private static final String DIRECTORY_NEW_COMMAND =
        "directoryNew";
    /**
     * Sentinel title of the last popup entry. Add mode is detected by comparing the selected title
     * with this string, which is why _changeDirectoryFields refuses it as a service name.
     */
    private static final String DIRECTORY_NEW_TITLE =
        "(New service)";
    private static final String DIRECTORY_ENABLED_COMMAND =
        "directoryEnabled";
    private static final String[] DIRECTORY_ENABLED_VALUES = {YES, NO};
    private static final String DIRECTORY_HOST_COMMAND =
        "directoryHost";
    private static final String DIRECTORY_PORT_COMMAND =
        "directoryPort";
    private static final String DIRECTORY_SEARCHBASE_COMMAND =
        "directorySearchbase";
    private static final String DIRECTORY_SERVICENAME_COMMAND =
        "directoryName";
    /**
     * One button sends this command in both modes; only its title switches between Change and Add.
     */
    private static final String DIRECTORY_CHANGE_COMMAND =
        "changeDirectory";
    private static final String DIRECTORY_CHANGE_TITLE =
        "Change";
    private static final String DIRECTORY_ADD_TITLE =
        "Add";
    private static final String DIRECTORY_REMOVE_COMMAND =
        "removeDirectory";
    private static final String DIRECTORY_REMOVE_TITLE =
        "Remove";
    /**
     * Root of the external app keys and the command each existing app entry in the apps popup
     * sends.
     */
    private static final String APPS_APP_COMMAND =
        "externalapps";
    private static final String APPS_NEW_COMMAND =
        "appsNew";
    private static final String APPS_NEW_TITLE =
        "(New app)";
    private static final String APPS_ID_COMMAND =
        "appsID";
    private static final String APPS_NAME_COMMAND =
        "appsName";

    private static final String APPS_INIT_COMMAND =
        "appsInit";
    private static final String APPS_ACCEPT_COMMAND =
        "appsAccept";
    private static final String APPS_APPNAME_COMMAND =
        "appsName";
    private static final String APPS_CHANGE_COMMAND =
        "changeApps";
    private static final String APPS_CHANGE_TITLE =
        "Change";
    private static final String APPS_ADD_TITLE =
        "Add";
    private static final String APPS_REMOVE_COMMAND =
        "removeApps";
    private static final String APPS_REMOVE_TITLE =
        "Remove";
    /**
     * Sent by the arrow button beside the executable field. The icon field's arrow sends
     * APPS_ICON_CHOOSER_COMMAND, and each opens a modal file chooser.
     */
    private static final String APPS_CHOOSER_COMMAND =
        "appsChooser";
    private static final String APPS_CHOOSER_TITLE =
        "Choose file";
    private static final String APPS_ICON_COMMAND =
        "icon";
    private static final String APPS_ICON_CHOOSER_COMMAND =
        "iconChooser";
    private static final String APPS_EXE_COMMAND =
        "exe";
    
    //
    //  Private fields
    //
    
    private HashMap _changes = new HashMap();
    /**
     * Shared configuration, fetched once in the constructor. Every widget falls back to it when no
     * pending change exists, and _applyChanges writes into it.
     */
    private Config _config;
    private MlTabView _tab;
    private Button _OKButton;
    private Button _cancelButton;
    /**
     * Starts disabled; the first call to _addChange enables it.
     */
    private Button _applyButton;

    private Button _vizodexShowOffline;
    private Button _vizodexDoingStyle;
    private Button _vizodexActiveToTop;
    private Button _inboxKeepIms;
    private Button _inboxKeepChatRequests;
    private Button _inboxKeepFiles;
    private Button _inboxKeepApps;
    private Button _outboxKeepIms;
    private Button _outboxKeepChatRequests;
    private Button _outboxKeepFiles;
    private Button _outboxKeepApps;
    
    private Button _eventsIdleSensing;
    private Button _eventsAutopopup;
    private Button _eventsApproveWatchers;
    private Button _eventsQualifyWatchers;
    private DingTextField _eventsBusyTimeout;
    private DingTextField _eventsOfflineTimeout;
    
    private DingTextField _imagesText;
    private ContainerView _imagesDisplay;
    private ListView _imagesListView;
    
    private Button _soundsSoundsOn;
    private DingPopup _soundsSoundScheme;
    private DingTextField _soundsText;
    private ListView _soundsListView;

    private DingTextField _advancedPath;
    private DingTextField _advancedValue;
    private DingTextField _advancedPort;

    /**
     * A new chooser is created for each color pick, so this field always holds the latest one.
     */
    private ColorChooser _colorChooser;
    private FontChooser _fontChooser;
    private DingButton _onlineColorButton;
    private DingButton _onlineFontButton;
    private Label _onlineSampleEmboss;
    private Label _onlineSample;
    private DingButton _busyColorButton;
    private DingButton _busyFontButton;
    private Label _busySampleEmboss;
    private Label _busySample;
    private DingButton _offlineColorButton;
    private DingButton _offlineFontButton;
    private Label _offlineSampleEmboss;
    private Label _offlineSample;
    private DingButton _doingColorButton;
    private DingButton _doingFontButton;
    private Label _doingSampleEmboss;
    private Label _doingSample;

    private DingPopup _directoryService;
    Button _directoryServiceEnabled;
    private DingTextField _directoryHost;
    private DingTextField _directoryPort;
    private DingTextField _directorySearchBase;
    /**
     * Recolored together with the name field to show whether the name can be typed (add mode) or
     * is fixed (change mode).
     */
    Label _directoryServiceNameLabel;
    private DingTextField _directoryServiceName;
    private DingButton _directoryChange;
    private DingButton _directoryRemove;

    private DingPopup _appsApp;
    private DingTextField _appsID;
    private DingTextField _appsAppName;
    private DingTextField _appsInit;
    private DingTextField _appsAccept;
    private DingTextField _appsExe;
    private DingTextField _appsIcon;
    private DingButton _appsChange;
    private DingButton _appsRemove;
    /**
     * Maps each apps popup ListItem to its app ID, so that selecting an entry can refill the MIME
     * type field. The "(New app)" entry is never put here, so it has no ID.
     */
    private HashMap _appIDForListItem = new HashMap();
    
    private static final int TAB_WIDTH = 380;
    private static final int TAB_HEIGHT = 315;
    private static final int OUTER_MARGIN = 20;
    /**
     * 380 - 2*20 = 340: the width most tab content is laid out in. _appsView declares its own
     * local TAB_HEIGHT of 240, which hides the 315 here.
     */
    private static final int USABLE_WIDTH = (TAB_WIDTH-2*OUTER_MARGIN);

    //
    //  Constructor
    //
    
    //singleton -- get to me through me instance method.
    
    private PrefsDialog()
    {
        // Config is fetched before any tab is built, because the setup helpers the builders call
        // read it for the starting widget values.
        _config = Config.getConfig();
        setResizable(false);
        setTitle("Ding! Preferences");

        int width = TAB_WIDTH;
        int height = TAB_HEIGHT;
        
        _tab = new MlTabView(10, 10, width, height);
        //
        // Set up content areas
        //
        
        _tab.setValue("marginWidth", 4);

        // Each builder creates its tab's widgets and stores them in fields, so all five must run
        // here before performCommand can receive a command that reads those fields.
        _tab.add("General", _generalView());
        _tab.add("History", _historyView());
	_tab.add("Text", _textPrefsView());
        _tab.add("Directory", _directoryView());
        _tab.add("Apps", _appsView());
        
        
        startComponents();
        
        // The tab view is the only component added between startComponents and endComponents; the
        // action buttons are added after that.
        addComponent(_tab);
        
        endComponents();
        
        //
        //  Now add buttons
        //
        
        _OKButton = addButton("OK");
        // OK is the default button. Apply stays disabled until a change is recorded.
        setDefaultButton(_OKButton);
        _cancelButton = addButton("Cancel");
        _applyButton = addButton("Apply");
        _applyButton.setEnabled(false);
    }
    
    //
    //  Public class methods
    //
    
    public static PrefsDialog getPrefsDialog()
    {
        // When a dialog already exists it is brought to the front rather than rebuilt, so its
        // unsaved changes and widget states remain. Otherwise a new dialog is built from the
        // current Config.
        if (_instance != null)
        {
            _instance.moveToFront();
        }
        else
        {
            _instance = new PrefsDialog();
        }
        
        return _instance;
    }
    
    //
    //  Event handling
    //
    
    public void performCommand(String cmd, Object arg)
    {
        // Dispatches on the command string alone; arg is only passed on to the superclass. For
        // check buttons the state picks index 0 (on) or index 1 (off) of the matching value array,
        // so checking "Display offline peers" records (vizodex.showOffline, "yes"). No branch
        // writes Config directly; that waits for Apply or OK.
        if (VIZODEX_SHOWOFFLINE_COMMAND.equals(cmd))
        {
            int index = (_vizodexShowOffline.state() ? 0 : 1);
            
            _addChange(VIZODEX_SHOWOFFLINE_COMMAND, VIZODEX_SHOWOFFLINE_VALUES[index]);
        }
        else if (VIZODEX_DOINGSTYLE_COMMAND.equals(cmd))
        {
            int index = (_vizodexDoingStyle.state() ? 0 : 1);
            
            _addChange(VIZODEX_DOINGSTYLE_COMMAND, VIZODEX_DOINGSTYLE_VALUES[index]);
        }
        else if (VIZODEX_ACTIVETOTOP_COMMAND.equals(cmd))
        {
            int index = (_vizodexActiveToTop.state() ? 0 : 1);

            _addChange(VIZODEX_ACTIVETOTOP_COMMAND,
                       VIZODEX_ACTIVETOTOP_VALUES[index]);
        }
        else if (INBOX_KEEPIMS_COMMAND.equals(cmd))
        {
            int index = (_inboxKeepIms.state() ? 0 : 1);

            _addChange(INBOX_KEEPIMS_COMMAND,
                       INBOX_KEEPIMS_VALUES[index]);
        }
        else if (INBOX_KEEPCHATREQUESTS_COMMAND.equals(cmd))
        {
            int index = (_inboxKeepChatRequests.state() ? 0 : 1);

            _addChange(INBOX_KEEPCHATREQUESTS_COMMAND,
                       INBOX_KEEPCHATREQUESTS_VALUES[index]);
        }
        else if (INBOX_KEEPFILES_COMMAND.equals(cmd))
        {
            int index = (_inboxKeepFiles.state() ? 0 : 1);

            _addChange(INBOX_KEEPFILES_COMMAND,
                       INBOX_KEEPFILES_VALUES[index]);
        }
        else if (INBOX_KEEPAPPS_COMMAND.equals(cmd))
        {
            int index = (_inboxKeepApps.state() ? 0 : 1);

            _addChange(INBOX_KEEPAPPS_COMMAND,
                       INBOX_KEEPAPPS_VALUES[index]);
        }
        else if (OUTBOX_KEEPIMS_COMMAND.equals(cmd))
        {
            int index = (_outboxKeepIms.state() ? 0 : 1);

            _addChange(OUTBOX_KEEPIMS_COMMAND,
                       OUTBOX_KEEPIMS_VALUES[index]);
        }
        else if (OUTBOX_KEEPCHATREQUESTS_COMMAND.equals(cmd))
        {
            int index = (_outboxKeepChatRequests.state() ? 0 : 1);

            _addChange(OUTBOX_KEEPCHATREQUESTS_COMMAND,
                       OUTBOX_KEEPCHATREQUESTS_VALUES[index]);
        }
        else if (OUTBOX_KEEPFILES_COMMAND.equals(cmd))
        {
            int index = (_outboxKeepFiles.state() ? 0 : 1);

            _addChange(OUTBOX_KEEPFILES_COMMAND,
                       OUTBOX_KEEPFILES_VALUES[index]);
        }
        else if (OUTBOX_KEEPAPPS_COMMAND.equals(cmd))
        {
            int index = (_outboxKeepApps.state() ? 0 : 1);

            _addChange(OUTBOX_KEEPAPPS_COMMAND,
                       OUTBOX_KEEPAPPS_VALUES[index]);
        }
        else if (EVENTS_IDLESENSING_COMMAND.equals(cmd))
        {
            int index = (_eventsIdleSensing.state() ? 0 : 1);
            
            _addChange(EVENTS_IDLESENSING_COMMAND, EVENTS_IDLESENSING_VALUES[index]);
        }
        else if (EVENTS_APPROVEWATCHERS_COMMAND.equals(cmd))
        {
            int index = (_eventsApproveWatchers.state() ? 0 : 1);
            
            _addChange(EVENTS_APPROVEWATCHERS_COMMAND, EVENTS_APPROVEWATCHERS_VALUES[index]);
        }
        else if (EVENTS_QUALIFYWATCHERS_COMMAND.equals(cmd))
        {
            int index = (_eventsQualifyWatchers.state() ? 0 : 1);
            
            _addChange(EVENTS_QUALIFYWATCHERS_COMMAND, EVENTS_QUALIFYWATCHERS_VALUES[index]);
        }
        else if (EVENTS_BUSYTIMEOUT_COMMAND.equals(cmd))
        {
	    // Records the field text as typed, even an empty string. checkDingTextFields later
	    // replaces an empty value with the stored one before anything is written.
	    _addChange(EVENTS_BUSYTIMEOUT_COMMAND,
		       _eventsBusyTimeout.stringValue());
        }
        else if (EVENTS_OFFLINETIMEOUT_COMMAND.equals(cmd))
        {
	    _addChange(EVENTS_OFFLINETIMEOUT_COMMAND,
		       _eventsOfflineTimeout.stringValue());
        }
        else if (SOUNDS_SOUNDSON_COMMAND.equals(cmd))
        {
            boolean soundsOn = _soundsSoundsOn.state();
            String on = SOUNDS_SOUNDSON_VALUES[soundsOn ? 0 : 1];
            _addChange(SOUNDS_SOUNDSON_COMMAND, on);
        }
        else if (SOUNDS_SOUNDSCHEME_COMMAND.equals(cmd))
        {
            _changeSoundScheme();
        }
        else if (TEXT_ONLINE_COLOR_COMMAND.equals(cmd))
        {
            // _setColor blocks on a modal chooser, then records the chosen color and repaints the
            // button and the sample in it.
            _setColor(cmd, _onlineColorButton, _onlineSample);
        }
        else if (TEXT_BUSY_COLOR_COMMAND.equals(cmd))
        {
            _setColor(cmd, _busyColorButton, _busySample);
        }
        else if (TEXT_OFFLINE_COLOR_COMMAND.equals(cmd))
        {
            _setColor(cmd, _offlineColorButton, _offlineSample);
        }
        else if (TEXT_DOING_COLOR_COMMAND.equals(cmd))
        {
            _setColor(cmd, _doingColorButton, _doingSample);
        }
        else if (TEXT_ONLINE_FONT_COMMAND.equals(cmd))
        {
            // _setFont records the font's string form, which also becomes the font button's title.
            _setFont(cmd, _onlineFontButton, _onlineSample, _onlineSampleEmboss);
        }
        else if (TEXT_BUSY_FONT_COMMAND.equals(cmd))
        {
            _setFont(cmd, _busyFontButton, _busySample, _busySampleEmboss);
        }
        else if (TEXT_OFFLINE_FONT_COMMAND.equals(cmd))
        {
            _setFont(cmd, _offlineFontButton, _offlineSample, _offlineSampleEmboss);
        }
        else if (TEXT_DOING_FONT_COMMAND.equals(cmd))
        {
            _setFont(cmd, _doingFontButton, _doingSample, _doingSampleEmboss);
        }
        else if ((DIRECTORY_SERVICE_COMMAND.equals(cmd))
            || (DIRECTORY_NEW_COMMAND.equals(cmd)))
        { // installed listener for selections or "New"
            // Refills every directory field from the entry just selected. Choosing the sentinel
            // clears the fields and switches the form to add mode.
            _setupDirectoryInputFields();
        } else if (DIRECTORY_CHANGE_COMMAND.equals(cmd))
        {
            // In add mode this first creates the new entry. In both modes it then records all five
            // fields of the selected service.
            _changeDirectoryFields();
        } else if (DIRECTORY_REMOVE_COMMAND.equals(cmd))
        {
            // A null pathname means the sentinel is selected, so there is nothing to remove and
            // the whole branch is skipped.
            String pathname = _makeDirectoryServicePathname(null);
            
            if (pathname != null)
            {
                // A Boolean, not a String, marks the service's root key for removal. _applyChanges
                // removes such keys in its second pass, and _lookupChangeOrConfig returns null for
                // them.
                _addChange(pathname, new Boolean(false));
                // remove it from the Popup
                String targetListItemTitle
                    = _directoryService.selectedItem().title();    
                
                // A non-null pathname already rules out the sentinel, so the selected service
                // entry is the one taken out of the popup.
                if (!targetListItemTitle.equals(DIRECTORY_NEW_TITLE))
                {
                    _directoryService.removeItem(targetListItemTitle);
                }
                
                // Index 0 is the first remaining service, or the sentinel when none remain, and
                // the form is refilled from that entry.
                _directoryService.selectItemAt(0);
                
                _setupDirectoryInputFields();
            }
        } else if ((DIRECTORY_ENABLED_COMMAND.equals(cmd))
            || (DIRECTORY_HOST_COMMAND.equals(cmd))
            || (DIRECTORY_PORT_COMMAND.equals(cmd))
            || (DIRECTORY_SEARCHBASE_COMMAND.equals(cmd))
            || (DIRECTORY_SERVICENAME_COMMAND.equals(cmd)))
        { // do nothing
        }
        else if (APPS_APP_COMMAND.equals(cmd) ||
                 APPS_NEW_COMMAND.equals(cmd)) { // selection in the apps popup
            _setupAppsInputFields();
        } else if (APPS_CHANGE_COMMAND.equals(cmd)) {
            _changeAppsFields();
        } else if (APPS_REMOVE_COMMAND.equals(cmd)) {
            // The path is built from the MIME type field, which _setupAppsInputFields filled from
            // the selected entry, so it names the app being removed.
            String pathname = _makeAppsAppPathname(null);

            if (pathname != null) {
                _addChange(pathname, new Boolean(false));
                _appsApp.removeItem(_appsApp.selectedItem().title());
                _appsApp.selectItemAt(0);
                _setupAppsInputFields();
            }
        } else if (APPS_CHOOSER_COMMAND.equals(cmd)) {
            // The chooser runs modally, so the lines after showModally see the user's choice.
            // file() is null when nothing was chosen, and then the field is left as it was.
            WhoDPSafeFileChooser chooser =
                new WhoDPSafeFileChooser(rootView(), "Select file to execute",
                                         0);
            chooser.showModally();
            
            if (chooser.file() != null) {
                // The stored path is directory() followed directly by file(); this code adds no
                // separator between them.
                _appsExe.setStringValue(chooser.directory() +
                                       chooser.file());
            }
        } else if (APPS_ICON_CHOOSER_COMMAND.equals(cmd)) {
            WhoDPSafeFileChooser chooser =
                new WhoDPSafeFileChooser(rootView(), "Select icon .gif file",
                                         0);
            
            chooser.showModally();
            
            if (chooser.file() != null) {
                _appsIcon.setStringValue(chooser.directory() +
                                        chooser.file());
            }
        } else if ("Apply".equals(cmd)) {
            // Apply keeps the dialog open and the cached instance in place, so further edits go
            // into the same, now emptied, change set.
            _applyChanges();
        } else if ("OK".equals(cmd)) {
            // The cached instance is released and the dialog dismissed before the changes are
            // applied, so a later getPrefsDialog builds a new dialog.
            _instance = null;
            doPositive();
            _applyChanges();
        } else if ("Cancel".equals(cmd)) {
            // Every pending change is dropped, so nothing recorded since the last Apply reaches
            // Config.
            _changes.clear();
            stale = true;
            _instance = null;
            doNegative();
        } else if ("hide".equals(cmd)) {
            // Closing the window also releases the cached instance but, unlike Cancel, leaves
            // _changes as it is. The next getPrefsDialog builds a new dialog instead of returning
            // this one.
            _instance = null;
            super.performCommand(cmd, arg);
        } else {
            super.performCommand(cmd, arg);
        }
    }
        
    //
    //  Private instance methods
    //
    
    private void _addChange(String path, Object value)
    {
        // Every edit goes through here. A later change to the same path replaces the earlier one,
        // so only the last value for each key is applied. Values are Strings or null, which are
        // written, or a Boolean marker, which removes the key. The only other effect is enabling
        // Apply.
        if (Debug.on)
            Debug.debugln("Adding change (" + path + ", " +
                    ((value == null) ? "null" : value) + ")");
                    
        _changes.put(path, value);
        _applyButton.setEnabled(true);
    }
    
    /**
     * Finds cmd in ids and records the value at the same index under path, stopping at the first
     * match. Returns false and records nothing when cmd is not found. values must be at least as
     * long as ids.
     */
    private boolean _addChangeForCommand(String cmd, String[] ids,
        String[] values, String path)
    {
        boolean added = false;
        
        for (int i=0; i<ids.length; i++)
        {
            if (ids[i].equals(cmd))
            {
                _addChange(path, values[i]);
                added = true;
                break;
            }
        }
        
        return added;
    }

    // set defaults for text boxes that didn't get changed
    
    private void checkDingTextFields()
	throws ConfigBadPathException
    {
	// Ding Events fields
	String initialValue = _config.get(EVENTS_BUSYTIMEOUT_COMMAND);
	// _config.get throws ConfigBadPathException when the path is missing, which stops the whole
	// apply in _applyChanges. Example: Config holds "300" and the user clears the field. The
	// command records "", the empty field is refilled with "300", and because the pending value is
	// empty it is overwritten with "300".
	String changedValue = (String)_changes.get(EVENTS_BUSYTIMEOUT_COMMAND);
	
	if (_eventsBusyTimeout.stringValue().length() == 0)
	{
	   _eventsBusyTimeout.setStringValue(initialValue);
	}
	// A pending empty value must be replaced even though the field now equals Config, or "" would
	// be written. A field that differs from Config is recorded even if no command ever fired for
	// it.
	if ((changedValue != null && changedValue.length() == 0) ||
            !initialValue.equals(_eventsBusyTimeout.stringValue()))
	{
	   _addChange(EVENTS_BUSYTIMEOUT_COMMAND,
		      _eventsBusyTimeout.stringValue());
	}
        // Same steps for the offline timeout, with the same exception on a missing path.
        initialValue = _config.get(EVENTS_OFFLINETIMEOUT_COMMAND);
        changedValue = (String)_changes.get(EVENTS_OFFLINETIMEOUT_COMMAND);
        if (_eventsOfflineTimeout.stringValue().length() == 0)
	{
           _eventsOfflineTimeout.setStringValue(initialValue);
	}
	if ((changedValue != null && changedValue.length() == 0) ||
            !initialValue.equals(_eventsOfflineTimeout.stringValue()))
	{
	   _addChange(EVENTS_OFFLINETIMEOUT_COMMAND,
		      _eventsOfflineTimeout.stringValue());
	}
    }
    
    /**
     * Directory fields are gathered first, so the selected service's current text is applied even
     * if Change was never pressed; while the sentinel is selected nothing is gathered. Writes and
     * removals share one map, which is why it is walked twice: every String or null is put first,
     * then every other value removes its key. Data is saved only when the set is not empty, and
     * the set is then cleared.
     */
    private void _applyChanges()
    {
	_addDirectoryChanges();

	try {
	    checkDingTextFields();
        
        HashMapIterator iterator = _changes.begin();

        while (!iterator.atEnd())
        {
	    Object value = iterator.value();
	    if (value instanceof String || value == null)
	    {
                if (Debug.on)
                    Debug.println("Applying change (" + iterator.key() +
                                  ", " +
                            ((iterator.value() == null) ? "null" : iterator.value())
                                  + ")");
                        
                _config.put((String)iterator.key(),(String)value);
	    }
            iterator.advance();
        }

        HashMapIterator iterator2 = _changes.begin();

        while (!iterator2.atEnd())
        {
	    Object value = iterator2.value();
	    // Any non-String, non-null value counts as a removal marker; the Remove commands store
	    // Boolean false. Removals run only after every write of this apply.
	    if (!(value instanceof String) && (value != null))
	    {
		if (Debug.on)
		    Debug.println("Applying change to remove key " +
				  iterator2.key());
                _config.remove((String)iterator2.key());
	    }
            iterator2.advance();
        }
        
        // With nothing pending, no data is saved, but the three refresh calls below still run.
        if (_changes.size() > 0)
        {
            _config.writeData();
        }
        
        _changes.clear();
	} catch (ConfigBadPathException e)
	{
	    // Reached when checkDingTextFields or a Config call reports a missing path. The clear
	    // above is skipped, so the pending changes stay in _changes for another try.
	    Alert.error("The preferences could not be saved because a "
	        + "setting is missing from the configuration.");
	}
        
        // These three calls run whether or not the alert was shown, so they see whatever Config
        // holds at this point.
        AppDinglet.install();
        PeerNode.createMenu();
        DingPrefs.getDingPrefs().inform();
    }

    /**
     * The chooser is modal, so color() is read only after the user closes it. The color is
     * recorded as the decimal string of rgb(), so an rgb() of 255 is stored as "255", which
     * _setupColorAndFontPickers parses back when the dialog is rebuilt.
     */
    private void _setColor(String key, DingButton button, Label label)
    {
        _colorChooser = new ColorChooser(key, button);
        _colorChooser.showModally();
        Color color = _colorChooser.color();
        _addChange(key, Integer.toString(color.rgb()));
        button.setRaisedColor(color);
        label.setColor(color);
    }

    /**
     * After the modal chooser closes, Font.toString() becomes both the recorded value and the
     * button title, and it is the string later passed to Font.fontNamed. Marking the dialog view
     * dirty makes it redraw the sample in the new font.
     */
    private void _setFont(String key, DingButton button,
                          Label label, Label embossed)
    {
        _fontChooser = new FontChooser(key, button);
        _fontChooser.showModally();
        Font font = _fontChooser.font();
        _addChange(key, font.toString());
        button.setTitle(font.toString());
        label.setFont(font);
        dialogView().setDirty(true);
    }
    
    /**
     * Returns at once while the sentinel is selected. Otherwise it records all five fields of the
     * selected service, changed or not. Example: for service id "2" with the Enabled box checked
     * it records "yes" under directory<SEP>2<SEP>enabled and the host text under
     * directory<SEP>2<SEP>host.
     */
    private void _addDirectoryChanges()
    {
            if (_makeDirectoryServicePathname(null) == null)
                return;

            // get pathnames
            
            _addChange(_makeDirectoryServicePathname(DIRECTORY_NAME_PATH_LINK),
             _directoryServiceName.stringValue());

            _addChange(_makeDirectoryServicePathname(DIRECTORY_ENABLED_PATH_LINK),
                (_directoryServiceEnabled.state()) ?
                         DIRECTORY_ENABLED_VALUES[0]  : DIRECTORY_ENABLED_VALUES[1]);

            _addChange(_makeDirectoryServicePathname(DIRECTORY_HOST_PATH_LINK),
             _directoryHost.stringValue());

            _addChange(_makeDirectoryServicePathname(DIRECTORY_PORT_PATH_LINK),
             _directoryPort.stringValue());

            _addChange(_makeDirectoryServicePathname(DIRECTORY_SEARCHBASE_PATH_LINK),
             _directorySearchBase.stringValue());
    }
    
    /*
        makes a new id as a String that is higher than
        any other id in the service popup, which means that
        this doesn't fill holes in the numbering.
        
    */
    
    private String _makeUniqueDirectoryCfgName()
    {
        int numberToUse = 0;
        
        // find the highest number
        
        ListItem removeThis = null;
        
        // Scans every entry, the sentinel included. An entry whose data is missing or not an
        // integer is only logged and cannot raise the maximum. Example: entries with data "1" and
        // "4" give a maximum of 4, so 5 is tried next.
        for (int i = _directoryService.count()-1; i >= 0; i--)
        {
            ListItem item = _directoryService.itemAt(i);
            Object obj = item.data(); // get the user data field, which is a String
            
            if (obj != null)
            {
                String objString = obj.toString();

                try
                {
                    int thisNumber = Integer.parseInt(objString);
                    if (thisNumber > numberToUse)
                    {
                        numberToUse = thisNumber;
                    }
                }
                catch (NumberFormatException e)
                {
                    if (Debug.on) Debug.println("Bogus user datafield on listItem "
                        + item.title());
                }
            }
            else
            {
                if (Debug.on) Debug.println("null user datafield on listItem "
                    + item.title());
            }
        } // main for
        
        // add one to that number
        
        numberToUse++;
        // An id whose root already holds a Boolean removal marker is skipped, because that marker
        // would still be applied, after the writes, to the same root key. Example: with services
        // 1, 2 and 3, removing 3 leaves a maximum of 2, so 3 is tried, found marked, and 4 is
        // returned.
        while (_changes.get(DIRECTORY_SERVICE_COMMAND + Config.SEPARATOR
            + numberToUse) instanceof Boolean)
        {
            numberToUse++;
        }
        
        return Integer.toString(numberToUse);
    }
    
    /**
     * Returns the live popup used by this dialog, so any items a caller adds or removes show up
     * here too.
     */
    public DingPopup getDirService()
    {
        return _directoryService;    
    }

    private void _changeDirectoryFields() // builds a new service in change-set
    { // add a directory service
        // In add mode the name is checked first. An empty name or the sentinel title shows an
        // alert and returns before anything is recorded or inserted.
        if (_newDirectoryServiceSelected())
        {
            // verify new service name
            if (_directoryServiceName.stringValue() == null
                || _directoryServiceName.stringValue().equals("")
                || _directoryServiceName.stringValue().equals(DIRECTORY_NEW_TITLE)
                )
            {
                Alert.error("The value of the Directory Service Name field is "
                    + "invalid. \nPlease type a different name "
                    + "and try to Add again.");
                return;
            }
            
            // get unique id
            String userData = _makeUniqueDirectoryCfgName();
            
            // make management-class ListItem
            DingPopupItem item = new DingPopupItem();
            item.setTitle(_directoryServiceName.stringValue());
            item.setCommand(DIRECTORY_SERVICE_COMMAND);
            item.setData(userData);
            
            // insert new item into popup
            ListView popupList = _directoryService.popupList();
            // The new entry goes just before the last one, which keeps the sentinel at the end.
            // Selecting it gives _makeDirectoryServicePathname the fresh id for the changes
            // recorded below.
            popupList.insertItemAt(item, popupList.count()-1);
            _directoryService.selectItem(item);
            
            // fixup the fields
            _directoryChange.setTitle(DIRECTORY_CHANGE_TITLE);
            // Sets change mode by hand, the same state _setupDirectoryInputFields sets for an
            // existing entry, so the name can no longer be edited.
            _directoryRemove.setEnabled(true);
            _directoryServiceName.setEditable(false);
            _directoryServiceName.setBackgroundColor(Color.lightGray);
            _directoryServiceNameLabel.setColor(Color.darkGray);
        }

        // Runs in both modes, so pressing Change on an existing service records its current field
        // values.
        _addDirectoryChanges();
    }
    
    /**
     * In add mode the sentinel is taken off the end and added again after the new entry, so it
     * stays last. The new entry's app ID comes from an AppShortcut built from the six fields and
     * is stored in _appIDForListItem. In both modes the five fields are recorded under a path
     * built from the MIME type field's current text, and the form is then refilled.
     */
    private void _changeAppsFields() {
        if (_newAppsAppSelected()) {
            // First remove the "New App" item, then add the item with the
            // user specified name, followed by the "New App" item
            _appsApp.removeItemAt(_appsApp.count() - 1);
            ListItem newItem = _appsApp.addItem(_appsAppName.stringValue(),
                                                APPS_APP_COMMAND);
            _appsApp.addItem(APPS_NEW_TITLE, APPS_NEW_COMMAND);
            _appsApp.selectItem(newItem);
            
            // Remember the appid for the new item so that the field can be
            // restored when the selection in appsApp changes. The appid is
            // taken from an AppShortcut built from the fields.
            AppShortcut appShortcut = new 
                AppShortcut(_appsID.stringValue(),
                            _appsAppName.stringValue(),
                            _appsExe.stringValue(),
                            _appsInit.stringValue(),
                            _appsAccept.stringValue(),
                            _appsIcon.stringValue());
                                                 
            _appIDForListItem.put(newItem, appShortcut.appID());
            _addChange(_makeAppsAppPathname(APPS_NAME_PATH_LINK),
                       _appsAppName.stringValue());
        } else {
            // In change mode only the entry's title follows the edited name; its stored app ID is
            // unchanged.
            ListItem newItem = _appsApp.selectedItem();
            newItem.setTitle(_appsAppName.stringValue());
        }
        
        _addChange(_makeAppsAppPathname(APPS_NAME_PATH_LINK),
             _appsAppName.stringValue());
        _addChange(_makeAppsAppPathname(APPS_INIT_PATH_LINK),
             _appsInit.stringValue());
        _addChange(_makeAppsAppPathname(APPS_ACCEPT_PATH_LINK),
             _appsAccept.stringValue());
        _addChange(_makeAppsAppPathname(APPS_EXE_PATH_LINK),
             _appsExe.stringValue());
        _addChange(_makeAppsAppPathname(APPS_ICON_PATH_LINK),
             _appsIcon.stringValue());
        // Refilling reads the values back through _lookupChangeOrConfig, which now finds the
        // pending changes just recorded.
        _setupAppsInputFields();
    }

    /**
     *  Returns the previously changed value at the given change-path key or
     *  the original value in config if there's no element in the change set
     *
     * @param changePath key to change set object
     */
    private String _lookupChangeOrConfig(String changePath){
        String value = null;
        if (changePath != null)
        {
          Object obj = _changes.get(changePath);
          // A Boolean removal marker fails this test, so a service or app waiting to be removed
          // reads as null and Config is not consulted.
          if (obj instanceof String || obj == null)
          {
            value = (String)obj; // so we do the fall through if changeSet empty.

            if (value == null) // fall through
            {
              try
              {
                value = _config.get(changePath);
              }
              catch (ConfigBadPathException e)
              {
                //  No config entry => no value, which is OK.
              }
            }
          }
        }
        return value;
    }
    
    /**
     * Sizes the label to its text: string width plus 10 by character height plus 4. A title 60
     * pixels wide and 12 high gives a 70 by 16 label. Layouts that place fields after a label's
     * width rely on this sizing.
     */
    private void _setupLabel(Label label, String title)
    {
        label.setTitle(title);
        int labelTitleWidth = label.font().fontMetrics().stringWidth(title);
        int charHeight = label.font().fontMetrics().charHeight();
        Size size = new Size(labelTitleWidth+10, charHeight+4);
        label.sizeTo(size.width, size.height);
    }
    
    /**
     * Adds one item per title with the command at the same index, and selects the item whose value
     * equals the pending or stored value at changePath; if several match, the last one wins.
     * titles, commands and values must be parallel. The popup is then sized to its minimum plus 4
     * pixels of width.
     */
    private void _setupPopup(DingPopup popup, String[] titles,
        String[] commands, String[] values, String changePath)
    {
      String oldValue = _lookupChangeOrConfig(changePath);
        
        popup.setTarget(this);
        
        for (int i=0; i<titles.length; i++)
        {
            popup.addItem(titles[i], commands[i]);
            if (values[i].equals(oldValue))
            {
                popup.selectItemAt(i);
            }
        }
        popup.sizeToMinSize();
        popup.sizeBy(4, 0);
    }

    /**
     * Configures parallel arrays of buttons, labels, commands and values. Only the button whose
     * value matches the pending or stored value is turned on; the others are not turned off here.
     */
    private void _setupRadioButtons(Button[] buttons, String[] labels,
        String[] commands, String[] values, String changePath)
    {
      String oldValue = _lookupChangeOrConfig(changePath);
        
        for (int i=0; i<buttons.length; i++)
        {
            Button button = buttons[i];
            
            button.setTarget(this);
            button.setTitle(labels[i]);
            button.setCommand(commands[i]);
            
            if (values[i].equals(oldValue))
            {
                button.setState(true);
            }
        }
    }
    
    /**
     * Adds one item per title, selects the first, and sizes the view to the widest item by (item
     * height + 2) per row. Three items 15 pixels high give a height of 51.
     */
    private void _setupListView(ListView listView, String[] titles,
        String[] commands)
    {
        listView.setTarget(this);

        for (int i = 0; i<titles.length; i++)
        {
            ListItem item = new ListItem();
            
            item.setTitle(titles[i]);
            item.setCommand(commands[i]);
            listView.addItem(item);
        }

        listView.selectItemAt(0);
        
        int w = listView.minItemWidth();
        int h = (2+listView.minItemHeight())*titles.length;
        
        listView.sizeTo(w, h);
    }
    
    /**
     * Checked only when the pending or stored value equals values[0]. A missing path, a missing
     * value, a removal marker or values[1] all leave it unchecked. Because the state is set both
     * ways, refilling the directory form for another service also clears a box that was checked
     * before.
     */
    private void _setupCheckButton(Button button, String title,
        String command, String[] values, String changePath)
    {
        String onValue = values[0];

        button.setTitle(title);
        button.setTarget(this);
        button.setCommand(command);
        button.setState(onValue.equals(_lookupChangeOrConfig(changePath))); 

    }
    
    /**
     * Missing values fall back to TEXT_DEFAULT_COLOR and TEXT_DEFAULT_FONT. A stored color must be
     * a decimal int string, as _setColor writes; anything else makes Integer.parseInt throw
     * NumberFormatException while the dialog is built. The sample is sized to TEXT_SAMPLE in its
     * current font before it takes the stored font.
     */
    private void _setupColorAndFontPickers(Button colorButton,
                                           String colorChangePath,
                                           String colorCommand,
                                           Button fontButton,
                                           String fontChangePath,
                                           String fontCommand,
                                           Label embossedLabel,
                                           Label label)
    {
        String cv = _lookupChangeOrConfig(colorChangePath);
        
        String fv = _lookupChangeOrConfig(fontChangePath);
        if (cv == null)
        {
          cv = TEXT_DEFAULT_COLOR;
        }
        int tempValue = Integer.parseInt(cv);
        Color color = new Color(tempValue);
        colorButton.setRaisedColor(color);
        colorButton.setCommand(colorCommand);
        colorButton.setTarget(this);
        if (fv == null)
        {
          fv = TEXT_DEFAULT_FONT;
        }
        fontButton.setTitle(fv);
        fontButton.setCommand(fontCommand);
        fontButton.setTarget(this);
        _setupLabel(label, TEXT_SAMPLE);
        label.setColor(color);
        label.setFont(Font.fontNamed(fv));
    }
    
    /**
     * A null path, which comes from the sentinel being selected, or a missing value shows an empty
     * field, so choosing "(New service)" clears the form. Sets the command, target and owner, but
     * not the size.
     */
    private void _initializeTextInput(DingTextField field, String cmd, String path)
    {
        String s = _lookupChangeOrConfig(path);

        if (s == null)
            s = "";

        field.setStringValue(s);
        field.setCommand(cmd);
        field.setTarget(this);
        field.setOwner(this);
    }

    /**
     * The width is twice the pixel width of the starting text plus 10, so text 18 pixels wide
     * gives 46 and an empty value gives only 10. The starting width therefore depends on what
     * Config held.
     */
    private void _setupTextInput(DingTextField field, String cmd, String path)
    {
        _initializeTextInput(field, cmd, path);

        FontMetrics metrics = (field.font()).fontMetrics();
        int numChars = metrics.stringWidth(
            field.stringValue());
        
        field.sizeTo(numChars*2 + 10, metrics.charHeight() + 4);
    }

    /**
     * Builds directory<SEP>id, or directory<SEP>id<SEP>suffix, from the selected entry's data,
     * where <SEP> is Config.SEPARATOR. Returns null when nothing is selected, the title is null or
     * the sentinel is selected. Remove and _addDirectoryChanges treat null as "no service" and
     * skip their work.
     */
    private String _makeDirectoryServicePathname(String suffix)
    {
        String pathname = null;
        ListItem targetListItem = _directoryService.selectedItem();
        String targetListItemTitle;
        if (targetListItem != null)
        {
            targetListItemTitle = targetListItem.title();
            if (targetListItemTitle != null
                && !DIRECTORY_NEW_TITLE.equals(targetListItemTitle))
            {
                String targetListItemUserData = (String)targetListItem.data();
                pathname = DIRECTORY_SERVICE_COMMAND + Config.SEPARATOR
                    + targetListItemUserData;
                if (suffix != null)
                {
                    pathname = pathname + Config.SEPARATOR + suffix;    
                }
            }
        }
        return pathname;
    }

    /**
     * Add mode is decided by the title alone, which is why _changeDirectoryFields refuses the
     * sentinel title as a service name.
     */
    private boolean _newDirectoryServiceSelected()
    {
        ListItem targetListItem = _directoryService.selectedItem();
        String targetListItemTitle;
        if (targetListItem != null)
        {
            targetListItemTitle = targetListItem.title();
            if (targetListItemTitle != null
                && DIRECTORY_NEW_TITLE.equals(targetListItemTitle))
            {
               return true;
            }
        }
        return false;    
    }

    /**
     * Reloads every field for the current selection from pending changes or Config. Text typed
     * into the form but not yet recorded by Change or Apply is replaced when the selection
     * changes.
     */
    private void _setupDirectoryInputFields()
    {
        _setupCheckButton(_directoryServiceEnabled,
                "Enabled",
                DIRECTORY_ENABLED_COMMAND, DIRECTORY_ENABLED_VALUES,
                _makeDirectoryServicePathname(DIRECTORY_ENABLED_PATH_LINK));

        _initializeTextInput(_directoryHost, DIRECTORY_HOST_COMMAND,
            _makeDirectoryServicePathname(DIRECTORY_HOST_PATH_LINK));

        _initializeTextInput(_directoryPort, DIRECTORY_PORT_COMMAND,
            _makeDirectoryServicePathname(DIRECTORY_PORT_PATH_LINK));

        _initializeTextInput(_directorySearchBase,
            DIRECTORY_SEARCHBASE_COMMAND,
            _makeDirectoryServicePathname(DIRECTORY_SEARCHBASE_PATH_LINK));

        // The name field shows the popup title. For the sentinel that is the sentinel text, which
        // must be replaced before Add will accept it.
        ListItem targetListItem = _directoryService.selectedItem();
        if (targetListItem != null && targetListItem.title() != null)
        {
         _directoryServiceName.setStringValue(targetListItem.title());
        }
        else
        {
         _directoryServiceName.setStringValue("");
        }

        _directoryServiceName.setCommand(DIRECTORY_SERVICENAME_COMMAND);
        _directoryServiceName.setTarget(this);

        _directoryChange.setCommand(DIRECTORY_CHANGE_COMMAND);
        _directoryChange.setTarget(this);

        _directoryRemove.setTitle(DIRECTORY_REMOVE_TITLE);

        _directoryRemove.setCommand(DIRECTORY_REMOVE_COMMAND);
        _directoryRemove.setTarget(this);

        // Add mode lets the name be typed and disables Remove. Change mode fixes the name, grays
        // it and enables Remove.
        if (_newDirectoryServiceSelected())
        {
            _directoryChange.setTitle(DIRECTORY_ADD_TITLE);
            _directoryRemove.setEnabled(false);
            _directoryServiceName.setEditable(true);
            _directoryServiceName.setBackgroundColor(Color.white);
            _directoryServiceNameLabel.setColor(Color.black);
        }
        else
        {
            _directoryChange.setTitle(DIRECTORY_CHANGE_TITLE);
            _directoryRemove.setEnabled(true);
            _directoryServiceName.setEditable(false);
            _directoryServiceName.setBackgroundColor(Color.lightGray);
            _directoryServiceNameLabel.setColor(Color.darkGray);
        }
    }

    /**
     * Unlike the directory version, the id comes from the MIME type field's text rather than from
     * the selected entry. That field must be filled before this is called, and typing in it
     * changes the path. Returns null while nothing or the sentinel is selected.
     */
    private String _makeAppsAppPathname(String suffix) {
        String pathname = null;
        ListItem targetListItem = _appsApp.selectedItem();
        String targetListItemTitle;
        if (targetListItem != null) {
            targetListItemTitle = targetListItem.title();
            if (targetListItemTitle != null
                && !APPS_NEW_TITLE.equals(targetListItemTitle)) {

                String targetListItemUserData =
                    _appsID.stringValue();

                pathname =
                    APPS_APP_COMMAND + Config.SEPARATOR +
                    targetListItemUserData;
                if (suffix != null) {
                    pathname = pathname + Config.SEPARATOR + suffix;
                }
            }
        }

        return pathname;
    }

    private boolean _newAppsAppSelected() {
        ListItem targetListItem = _appsApp.selectedItem();
        String targetListItemTitle;

        if (targetListItem != null) {
            targetListItemTitle = targetListItem.title();
            if (targetListItemTitle != null
                && APPS_NEW_TITLE.equals(targetListItemTitle)) {

                return true;
            }
        }
        return false;
    }

    private void _setupAppsInputFields() {
        // Must run before the pathname calls below, because they read the MIME type field this
        // line sets. The sentinel entry has no map entry, so it gets whatever the map returns for
        // a missing key.
        _appsID.setStringValue((String)_appIDForListItem
                               .get(_appsApp.selectedItem()));
        _initializeTextInput(_appsAppName, APPS_APPNAME_COMMAND,
			     _makeAppsAppPathname(APPS_NAME_PATH_LINK));

        _initializeTextInput(_appsInit, APPS_INIT_COMMAND,
                             _makeAppsAppPathname(APPS_INIT_PATH_LINK));

        _initializeTextInput(_appsAccept, APPS_ACCEPT_COMMAND,
                             _makeAppsAppPathname(APPS_ACCEPT_PATH_LINK));

	// internal command is exe icon is icon
        _initializeTextInput(_appsExe, APPS_EXE_COMMAND,
                             _makeAppsAppPathname(APPS_EXE_PATH_LINK));

        _initializeTextInput(_appsIcon, APPS_ICON_COMMAND,
                             _makeAppsAppPathname(APPS_ICON_PATH_LINK));

        _appsChange.setCommand(APPS_CHANGE_COMMAND);
        _appsChange.setTarget(this);

        _appsRemove.setTitle(APPS_REMOVE_TITLE);

        _appsRemove.setCommand(APPS_REMOVE_COMMAND);
        _appsRemove.setTarget(this);

        // Add mode disables Remove and fills the icon path with DingPrefs.appImage().
        if (_newAppsAppSelected()) {
            _appsChange.setTitle(APPS_ADD_TITLE);
            _appsRemove.setEnabled(false);
	    _appsIcon.setStringValue(DingPrefs.appImage());
        } else {
            _appsChange.setTitle(APPS_CHANGE_TITLE);
            _appsRemove.setEnabled(true);
        }

    }

    //
    //  Dialog view construction
    //
        
    private View _generalView()
    {
        // Builds the General tab as four bordered groups stacked down the view: Vizodex, watcher
        // notices, idle sensing and sounds. y advances by each group's height plus the top margin.
        // One filter instance is shared by both timeout fields.
        DingTextFilter filter = new DingTextFilter
            (9, "1234567890");
        int height = 20;
        int width = 340;
        int startMargin = 5;
        int endMargin = 5;
        int topMargin = 5;
        int bottomMargin = 5;
        int y = 0;
        View view = new View();

        //
        //  Set up Vizodex button group
        //
        
        ContainerView vizodex = new ContainerView();

        _vizodexShowOffline = DingButton.createCheckButton
            (0, 0, width/2, height);
        _setupCheckButton(_vizodexShowOffline, "Display offline peers",
            VIZODEX_SHOWOFFLINE_COMMAND, VIZODEX_SHOWOFFLINE_VALUES,
            VIZODEX_SHOWOFFLINE_COMMAND);

        _vizodexDoingStyle = DingButton.createCheckButton
            (0, 0, width, height);
        _setupCheckButton(_vizodexDoingStyle, "Display 'doing' field",
                          VIZODEX_DOINGSTYLE_COMMAND,
                          VIZODEX_DOINGSTYLE_VALUES,
                          VIZODEX_DOINGSTYLE_COMMAND);

        _vizodexActiveToTop = DingButton.createCheckButton
            (0, 0, width/2, height);
        _setupCheckButton(_vizodexActiveToTop, "Active peers to top",
                          VIZODEX_ACTIVETOTOP_COMMAND,
                          VIZODEX_ACTIVETOTOP_VALUES,
                          VIZODEX_ACTIVETOTOP_COMMAND);
        
        Label explain = new Label();
        _setupLabel(explain, "Main Vizodex file");
        
        int leftPos = startMargin;
        // The second button starts one margin right of the first: 5 + 170 + 5 = 180 when width is
        // 340.
        int rightPos = leftPos + _vizodexShowOffline.width() + startMargin;
        int yPos = topMargin;

        vizodex.moveTo(0, y);
        _vizodexShowOffline.moveTo(leftPos, yPos);
        vizodex.addSubview(_vizodexShowOffline);
        _vizodexActiveToTop.moveTo(rightPos, yPos);
        vizodex.addSubview(_vizodexActiveToTop);

        yPos += _vizodexShowOffline.height()+topMargin;
        
        _vizodexDoingStyle.moveTo(startMargin, yPos);
        vizodex.addSubview(_vizodexDoingStyle);

        yPos += _vizodexDoingStyle.height() + bottomMargin;

        // Each group is sized to fit its children, then grown by the end and bottom margins before
        // it gets its border.
        vizodex.sizeToMinSize();
        vizodex.sizeBy(endMargin, bottomMargin);
        vizodex.setBorder(BezelBorder.groovedBezel());

        view.addSubview(vizodex);
        y += vizodex.height()+topMargin;
        
        //
        //  Set up Ding Events button group
        //
        
        startMargin = 5;
        
        ContainerView events = new ContainerView();
        
        _eventsQualifyWatchers = DingButton.createCheckButton(
                                                                   0, 0, width, height);
        
        _setupCheckButton(_eventsQualifyWatchers,
                          "Notify me when someone new wants to watch me", 
                          EVENTS_QUALIFYWATCHERS_COMMAND,
                          EVENTS_QUALIFYWATCHERS_VALUES,
                          EVENTS_QUALIFYWATCHERS_COMMAND
                );
        
        int yPos1 = topMargin;
        
        events.moveTo(0, y);
        _eventsQualifyWatchers.moveTo(startMargin, yPos1);
        events.addSubview(_eventsQualifyWatchers);
        yPos1 += _eventsQualifyWatchers.height() + bottomMargin;

        _eventsApproveWatchers = DingButton.createCheckButton(
                                                                   0, 0, width, height);

        _setupCheckButton(_eventsApproveWatchers,
                          "Approve new watchers, unless I deny when notified", 
                          EVENTS_APPROVEWATCHERS_COMMAND,
                          EVENTS_APPROVEWATCHERS_VALUES,
                          EVENTS_APPROVEWATCHERS_COMMAND
                );
        
        _eventsApproveWatchers.moveTo(startMargin, yPos1);
        events.addSubview(_eventsApproveWatchers);


        events.sizeToMinSize();
        events.sizeBy(endMargin, bottomMargin);
        events.setBorder(BezelBorder.groovedBezel());

        view.addSubview(events);
        y += events.height()+topMargin;
        

        startMargin = 5;
        endMargin = 5;
        topMargin = 5;
        bottomMargin = 5;
        int busyTimeoutSpacing = 5;
        
        //
        //  Set up Idle Sensing sub-button group
        //
        
        ContainerView idleSensing = new ContainerView();
        
        _eventsIdleSensing = DingButton.createCheckButton(
		0, 0, width, height);

        // The label drops the screen saver wording on Mac OS; the two timeout tips below differ
        // the same way.
        _setupCheckButton(_eventsIdleSensing,
                          "Sense when user is idle" + ((PlatformUtils.isMacOS()) ? "" : " via screen saver"), 
                          EVENTS_IDLESENSING_COMMAND,
                          EVENTS_IDLESENSING_VALUES,
                          EVENTS_IDLESENSING_COMMAND
                );
        
        Label busyLabel = new Label();
        _setupLabel(busyLabel, "Idle sensor busy timeout");

        _eventsBusyTimeout = new DingTextField();
        _eventsBusyTimeout.setFilter(filter);
	_eventsBusyTimeout.setTip(
	    "Automatically become busy this many seconds" +
	    ((PlatformUtils.isMacOS()) ? " of inactivity" : " after screen saver becomes active"));

        _setupTextInput(
		_eventsBusyTimeout,
		EVENTS_BUSYTIMEOUT_COMMAND,
		EVENTS_BUSYTIMEOUT_COMMAND);

        Label offlineLabel = new Label();
        _setupLabel(offlineLabel, "Idle sensor offline timeout");

        _eventsOfflineTimeout = new DingTextField();
        _eventsOfflineTimeout.setFilter(filter);
	_eventsOfflineTimeout.setTip(
	    "Automatically disconnect this many seconds" +
	    ((PlatformUtils.isMacOS()) ? " of inactivity" : " after screen saver becomes active"));

        _setupTextInput(
		_eventsOfflineTimeout,
		EVENTS_OFFLINETIMEOUT_COMMAND,
		EVENTS_OFFLINETIMEOUT_COMMAND);
        
        yPos1 = topMargin;
        
        idleSensing.moveTo(0, y);
        _eventsIdleSensing.moveTo(startMargin, yPos1);
        idleSensing.addSubview(_eventsIdleSensing);
        yPos1 += _eventsIdleSensing.height() + bottomMargin;

        busyLabel.moveTo(startMargin, yPos1);
        idleSensing.addSubview(busyLabel);

        // both timeout fields line up after the wider offline label
        int offset = offlineLabel.width() + busyTimeoutSpacing;

        _eventsBusyTimeout.moveTo(startMargin + offset, yPos1);
	// The busy field takes the offline field's width, so both match even though each was first
	// sized from its own starting text.
	_eventsBusyTimeout.sizeTo(_eventsOfflineTimeout.width(),
				  _eventsBusyTimeout.height());
        idleSensing.addSubview(_eventsBusyTimeout);
        yPos1 += _eventsBusyTimeout.height() + bottomMargin;

        offlineLabel.moveTo(startMargin, yPos1);
        idleSensing.addSubview(offlineLabel);

        _eventsOfflineTimeout.moveTo(startMargin + offset, yPos1);
        idleSensing.addSubview(_eventsOfflineTimeout);
        
        idleSensing.sizeToMinSize();
        idleSensing.sizeBy(endMargin, bottomMargin);
        idleSensing.setBorder(BezelBorder.groovedBezel());
        
        view.addSubview(idleSensing);
        y += idleSensing.height() + topMargin;
        
        //
        //  Set up Sounds sub-button group
        //
        
        startMargin = 5;
        endMargin = 5;
        topMargin = 5;
        bottomMargin = 5;
        int apText1Spacing = 5;
        width = 340;
        
        ContainerView sounds = new ContainerView();
        
        _soundsSoundsOn = DingButton.createCheckButton(
                                                             0, 0, width, height);
        
        _setupCheckButton(_soundsSoundsOn, "Sounds on", 
                          SOUNDS_SOUNDSON_COMMAND,
                          SOUNDS_SOUNDSON_VALUES,
                          SOUNDS_SOUNDSON_COMMAND);
        
        Label soundSchemeLabel = new Label();
        _setupLabel(soundSchemeLabel, "Sound scheme");
        
        _soundsSoundScheme = new DingPopup();
	
	_soundsSoundScheme.popupList();
	 
        // Selects the scheme equal to DingPrefs.soundScheme(), or the first one if none matches.
        // The popup is disabled when there is at most one scheme to choose from.
        Array buf = DingSoundSet.getSchemes();
        
        int selectedItem = 0;
        for (int i = 0; i < buf.size(); i++)
        {
            String name = (String)buf.at(i);
            _soundsSoundScheme.addItem(name, SOUNDS_SOUNDSCHEME_COMMAND);
            if (name.equals(DingPrefs.soundScheme()))
            {
                selectedItem = i;
            }
        }
	_soundsSoundScheme.setEnabled(buf.size() > 1);
        _soundsSoundScheme.selectItemAt(selectedItem);
        _soundsSoundScheme.setTarget(this);
        _soundsSoundScheme.sizeToMinSize();
        _soundsSoundScheme.sizeBy(12, 0);
        
        yPos1 = topMargin;
        
        sounds.moveTo(0, y);
        _soundsSoundsOn.moveTo(startMargin, yPos1);
        sounds.addSubview(_soundsSoundsOn);
        yPos1 += _soundsSoundsOn.height() + bottomMargin;
        
        soundSchemeLabel.moveTo(startMargin, yPos1);
        sounds.addSubview(soundSchemeLabel);
        
        _soundsSoundScheme.moveTo(startMargin + soundSchemeLabel.width()
                                  + apText1Spacing, yPos1);
        sounds.addSubview(_soundsSoundScheme);
        
        sounds.sizeToMinSize();
        sounds.sizeBy(endMargin, bottomMargin);
        
        sounds.setBorder(BezelBorder.groovedBezel());
        
        view.addSubview(sounds);

        return view;
    }

    /**
     * Records the selected item's title, so scheme names are stored exactly as
     * DingSoundSet.getSchemes() listed them.
     */
    private void _changeSoundScheme()
    {
        _addChange(SOUNDS_SOUNDSCHEME_COMMAND, _soundsSoundScheme.selectedItem().title());    
    }
    
    private View _historyView()
    {
        // Builds two bordered groups, InBox above OutBox. Each holds a title label followed by
        // four 340-wide check buttons, spaced by the top margin, and is sized to fit them plus the
        // margin.
        View view = new View();
        Label inboxLabel = new Label();
        _setupLabel(inboxLabel, "InBox:");
        Label outboxLabel = new Label();
        _setupLabel(outboxLabel, "OutBox:");

	// FIXME! Don't hardcode height and width!
        int height = 20;
        int width = 340;
	int startMargin = 5;
	int topMargin = 5;
	int bottomMargin = 5;
        
        _inboxKeepIms = DingButton.createCheckButton(
                0, 0, width, height);

        _inboxKeepChatRequests = DingButton.createCheckButton(
                0, 0, width, height);

        _inboxKeepFiles = DingButton.createCheckButton(
                0, 0, width, height);

        _inboxKeepApps = DingButton.createCheckButton(
                0, 0, width, height);

        _outboxKeepIms = DingButton.createCheckButton(
                0, 0, width, height);

        _outboxKeepChatRequests = DingButton.createCheckButton(
                0, 0, width, height);

        _outboxKeepFiles = DingButton.createCheckButton(
                0, 0, width, height);

        _outboxKeepApps = DingButton.createCheckButton(
                0, 0, width, height);

        _setupCheckButton(_inboxKeepIms, "Keep Instant Messages", 
                INBOX_KEEPIMS_COMMAND,
                INBOX_KEEPIMS_VALUES,
                INBOX_KEEPIMS_COMMAND
        );

        _setupCheckButton(_inboxKeepChatRequests, "Keep Chat Requests", 
                INBOX_KEEPCHATREQUESTS_COMMAND,
                INBOX_KEEPCHATREQUESTS_VALUES,
                INBOX_KEEPCHATREQUESTS_COMMAND
        );

        _setupCheckButton(_inboxKeepFiles, "Keep Files", 
                INBOX_KEEPFILES_COMMAND,
                INBOX_KEEPFILES_VALUES,
                INBOX_KEEPFILES_COMMAND
        );

        _setupCheckButton(_inboxKeepApps, "Keep External App Requests", 
                INBOX_KEEPAPPS_COMMAND,
                INBOX_KEEPAPPS_VALUES,
                INBOX_KEEPAPPS_COMMAND
        );

        _setupCheckButton(_outboxKeepIms, "Keep Instant Messages", 
                OUTBOX_KEEPIMS_COMMAND,
                OUTBOX_KEEPIMS_VALUES,
                OUTBOX_KEEPIMS_COMMAND
        );

        _setupCheckButton(_outboxKeepChatRequests, "Keep Chat Requests", 
                OUTBOX_KEEPCHATREQUESTS_COMMAND,
                OUTBOX_KEEPCHATREQUESTS_VALUES,
                OUTBOX_KEEPCHATREQUESTS_COMMAND
        );

        _setupCheckButton(_outboxKeepFiles, "Keep Files", 
                OUTBOX_KEEPFILES_COMMAND,
                OUTBOX_KEEPFILES_VALUES,
                OUTBOX_KEEPFILES_COMMAND
        );

        _setupCheckButton(_outboxKeepApps, "Keep External App Requests", 
                OUTBOX_KEEPAPPS_COMMAND,
                OUTBOX_KEEPAPPS_VALUES,
                OUTBOX_KEEPAPPS_COMMAND
        );

        ContainerView inbox = new ContainerView();
        ContainerView outbox = new ContainerView();
        
        int yPos = 0;
        int yPos1 = topMargin;
        
        inbox.moveTo(0,yPos);

        inboxLabel.moveTo(startMargin,yPos1);
        inbox.addSubview(inboxLabel);
        yPos1 += inboxLabel.height()+ topMargin;
        
        _inboxKeepIms.moveTo(startMargin,yPos1);
        inbox.addSubview(_inboxKeepIms);
        yPos1 += _inboxKeepIms.height() + topMargin;
        
        _inboxKeepChatRequests.moveTo(startMargin,yPos1);
        inbox.addSubview(_inboxKeepChatRequests);
        yPos1 += _inboxKeepChatRequests.height() + topMargin;
        
        _inboxKeepFiles.moveTo(startMargin,yPos1);
        inbox.addSubview(_inboxKeepFiles);
        yPos1 += _inboxKeepFiles.height() + topMargin;
        
        _inboxKeepApps.moveTo(startMargin,yPos1);
        inbox.addSubview(_inboxKeepApps);
        yPos1 += _inboxKeepApps.height() + topMargin;
        
        inbox.sizeToMinSize();
        inbox.sizeBy(startMargin, topMargin);
        inbox.setBorder(BezelBorder.groovedBezel());

        view.addSubview(inbox);

        // The OutBox group starts below the InBox group's final height plus the bottom margin.
        yPos += inbox.height() + bottomMargin;
        
        yPos1 = topMargin;
        outbox.moveTo(0,yPos);

        outboxLabel.moveTo(startMargin,yPos1);
        outbox.addSubview(outboxLabel);
        yPos1 += outboxLabel.height()+ topMargin;
        
        _outboxKeepIms.moveTo(startMargin,yPos1);
        outbox.addSubview(_outboxKeepIms);
        yPos1 += _outboxKeepIms.height() + topMargin;
        
        _outboxKeepChatRequests.moveTo(startMargin,yPos1);
        outbox.addSubview(_outboxKeepChatRequests);
        yPos1 += _outboxKeepChatRequests.height() + topMargin;
        
        _outboxKeepFiles.moveTo(startMargin,yPos1);
        outbox.addSubview(_outboxKeepFiles);
        yPos1 += _outboxKeepFiles.height() + topMargin;
        
        _outboxKeepApps.moveTo(startMargin,yPos1);
        outbox.addSubview(_outboxKeepApps);
        yPos1 += _outboxKeepApps.height() + topMargin;
        
        outbox.sizeToMinSize();
        outbox.sizeBy(startMargin, topMargin);
        outbox.setBorder(BezelBorder.groovedBezel());

        view.addSubview(outbox);
        
        return view;
    }

    private View _textPrefsView()
    {
      // Lays out four rows, one per peer state. Each row is a label line, then a line with a color
      // button, a font button and the sample text. The columns start at x 5, 15 and 40, and the
      // sample at 45 plus the font button width.
      ContainerView view = new ContainerView();

      Font font = Font.defaultFont();
      FontMetrics metrics = font.fontMetrics();
      int margin = 5;
      int height = 20;
      int labelW = metrics.stringWidth(" Offline peers");
      int colorButtonW = 20;
      // The font button is sized to hold a long font string in the default font.
      int fontButtonW = metrics.stringWidth(" SansSerif:BoldItalic:14");

      Label onlineLabel = new Label();
      _onlineColorButton = new DingButton(0, 0, colorButtonW, height);
      _onlineFontButton = new DingButton(0, 0, fontButtonW, height);
      _onlineSample = new Label();
      Label busyLabel = new Label();
      _busyColorButton = new DingButton(0, 0, colorButtonW, height);
      _busyFontButton = new DingButton(0, 0, fontButtonW, height);
      _busySample = new Label();
      Label offlineLabel = new Label();
      _offlineColorButton = new DingButton(0, 0, colorButtonW, height);
      _offlineFontButton = new DingButton(0, 0, fontButtonW, height);
      _offlineSample = new Label();
      Label doingLabel = new Label();
      _doingColorButton = new DingButton(0, 0, colorButtonW, height);
      _doingFontButton = new DingButton(0, 0, fontButtonW, height);
      _doingSample = new Label();

      _setupLabel(onlineLabel, "Online peers:");
      _setupColorAndFontPickers(_onlineColorButton, TEXT_ONLINE_COLOR_COMMAND,
                                TEXT_ONLINE_COLOR_COMMAND, _onlineFontButton,
                                TEXT_ONLINE_FONT_COMMAND,
                                TEXT_ONLINE_FONT_COMMAND, _onlineSampleEmboss,
                                _onlineSample);
      // Read after _setupLabel sized the online sample, and then reused as the height of all four
      // samples.
      int sampleHeight = _onlineSample.height();

      _setupLabel(busyLabel, "Busy peers:");
      _setupColorAndFontPickers(_busyColorButton, TEXT_BUSY_COLOR_COMMAND,
                                TEXT_BUSY_COLOR_COMMAND, _busyFontButton,
                                TEXT_BUSY_FONT_COMMAND, TEXT_BUSY_FONT_COMMAND,
                                _busySampleEmboss, _busySample);
      _setupLabel(offlineLabel, "Offline peers:");
      _setupColorAndFontPickers(_offlineColorButton, TEXT_OFFLINE_COLOR_COMMAND,
                                TEXT_OFFLINE_COLOR_COMMAND, _offlineFontButton,
                                TEXT_OFFLINE_FONT_COMMAND,
                                TEXT_OFFLINE_FONT_COMMAND, _offlineSampleEmboss,
                                _offlineSample);
      _setupLabel(doingLabel, "'Doing' fields:");
      _setupColorAndFontPickers(_doingColorButton, TEXT_DOING_COLOR_COMMAND,
                                TEXT_DOING_COLOR_COMMAND, _doingFontButton,
                                TEXT_DOING_FONT_COMMAND,
                                TEXT_DOING_FONT_COMMAND, _doingSampleEmboss, _doingSample);
      // The doing row previews different text from the other three; its size is set during
      // placement below.
      _doingSample.setTitle("Working");

      int labelLeft = margin;
      int colorLeft = labelLeft + 2 * margin;
      int fontLeft = colorLeft + colorButtonW + margin;
      int sampleLeft = fontLeft + fontButtonW + margin;
      // Example: with a font button 150 wide, the sample starts at 40 + 150 + 5 = 195 and is 340 -
      // 200 = 140 wide.
      int sampleW = USABLE_WIDTH - (sampleLeft + margin);

      int yPos = margin;
      onlineLabel.moveTo(labelLeft, yPos);
      view.addSubview(onlineLabel);
      yPos += onlineLabel.height() + margin;
      _onlineColorButton.moveTo(colorLeft, yPos);
      view.addSubview(_onlineColorButton);
      _onlineFontButton.moveTo(fontLeft, yPos);
      view.addSubview(_onlineFontButton);
      _onlineSample.moveTo(sampleLeft, yPos);
      _onlineSample.sizeTo(sampleW, sampleHeight);
      view.addSubview(_onlineSample);
      yPos += _onlineFontButton.height() + (2 * margin);
      busyLabel.moveTo(labelLeft, yPos);
      view.addSubview(busyLabel);
      yPos += busyLabel.height() + margin;
      _busyColorButton.moveTo(colorLeft, yPos);
      view.addSubview(_busyColorButton);
      _busyFontButton.moveTo(fontLeft, yPos);
      view.addSubview(_busyFontButton);
      _busySample.moveTo(sampleLeft, yPos);
      _busySample.sizeTo(sampleW, sampleHeight);
      view.addSubview(_busySample);
      yPos += _busyFontButton.height() + (2 * margin);
      offlineLabel.moveTo(labelLeft, yPos);
      view.addSubview(offlineLabel);
      yPos += offlineLabel.height() + margin;
      _offlineColorButton.moveTo(colorLeft, yPos);
      view.addSubview(_offlineColorButton);
      _offlineFontButton.moveTo(fontLeft, yPos);
      view.addSubview(_offlineFontButton);
      _offlineSample.moveTo(sampleLeft, yPos);
      _offlineSample.sizeTo(sampleW, sampleHeight);
      view.addSubview(_offlineSample);
      yPos += _offlineFontButton.height() + (2 * margin);
      doingLabel.moveTo(labelLeft, yPos);
      view.addSubview(doingLabel);
      yPos += doingLabel.height() + margin;
      _doingColorButton.moveTo(colorLeft, yPos);
      view.addSubview(_doingColorButton);
      _doingFontButton.moveTo(fontLeft, yPos);
      view.addSubview(_doingFontButton);
      _doingSample.moveTo(sampleLeft, yPos);
      _doingSample.sizeTo(sampleW, sampleHeight);
      view.addSubview(_doingSample);
      yPos += _doingFontButton.height() + margin;

      view.setBorder(BezelBorder.groovedBezel());

      return view;
    }

    /**
     * Builds the Directory tab: a popup of configured services, then the enabled box, name, host,
     * port and search base fields, and the Remove and Change buttons, placed row by row. Fields
     * start to the right of a column sized for the longest label.
     */
    private View _directoryView() {

        Font font = Font.defaultFont();
        FontMetrics metrics = font.fontMetrics();
        int startMargin, endMargin, topMargin, bottomMargin;

        startMargin = endMargin = topMargin = bottomMargin = 5;

        // 1. calculate x origins and widths.
        int labelRight = startMargin;
        int labelWidth = 
            metrics.stringWidth(" Search base string");
        // Example: a label width of 110 gives fieldLeft 5 + 110 + 5 = 120 and fieldWidth 340 - 125
        // = 215.
        int fieldLeft = startMargin + labelWidth + endMargin;
        int fieldWidth = 340 - (fieldLeft + endMargin);
        int anyWidth = 340 - (2 * startMargin);

        // 2. calculate y heights. STIPULATE heights the same as buttons
        int height = 20;

        // 3. build container
        ContainerView view = new ContainerView();

        // 4. allocate views for textfields

        // labels
        Label serviceLabel = new Label();
        Label hostLabel = new Label();
        Label portLabel = new Label();
        Label searchBaseLabel = new Label();
        _directoryServiceNameLabel = new Label();

        // popup
        _directoryService = new DingPopup();

        // checkbox
        _directoryServiceEnabled = DingButton.createCheckButton(
                0, 0, anyWidth, height);

        // textfields
        _directoryHost       =
            new DingTextField(0, 0, fieldWidth, height);
        _directoryPort       =
            new DingTextField(0, 0, fieldWidth, height);
        _directorySearchBase =
            new DingTextField(0, 0, fieldWidth, height);
        _directoryServiceName=
            new DingTextField(0, 0, fieldWidth, height);

        // buttons

        int buttonWidth = metrics.stringWidth(" Remove ");

        _directoryRemove =
            new DingButton(0, 0, buttonWidth, height);
        _directoryRemove.setTitle(DIRECTORY_REMOVE_TITLE);

        _directoryChange =
            new DingButton(0, 0, buttonWidth, height);
        _directoryChange.setTitle(DIRECTORY_CHANGE_TITLE);

        // 5. setup
        _setupLabel(serviceLabel, "Directory service");
        _setupLabel(hostLabel, "Host");
        _setupLabel(portLabel, "Port");
        _setupLabel(searchBaseLabel, "Search base string");
        _setupLabel(_directoryServiceNameLabel, "Service name");

        // list the directory services found in the config
        try
        {
            // Each id under the directory root becomes one entry whose title is its name value and
            // whose data is the id, later used for paths and for new ids. A missing name gives
            // "Unnamed service"; a missing root leaves only the sentinel.
            Enumeration list = _config.list(DIRECTORY_SERVICE_COMMAND);
            
            while (list.hasMoreElements())
            {
                String s = (String)list.nextElement();
                
                // get the name field, which is actually the menu item title
                
                String itemTitle = null;
                
                try
                {
                    String nameKey = DIRECTORY_SERVICE_COMMAND + Config.SEPARATOR + s +
                        Config.SEPARATOR + DIRECTORY_NAME_PATH_LINK;
                      
                    itemTitle = _config.get(nameKey);
                }
                catch (ConfigBadPathException e)
                {
                    itemTitle = "Unnamed service";
                }
                
                ListItem listItem = _directoryService.addItem(itemTitle, DIRECTORY_SERVICE_COMMAND);
                listItem.setData(s);
            }
        } catch (ConfigBadPathException e)
        {
        }
        
        // add the "New Service" entry
        
        _directoryService.addItem(DIRECTORY_NEW_TITLE, DIRECTORY_NEW_COMMAND);
        
        // The sentinel is added last, and _changeDirectoryFields relies on that. Index 0 is the
        // first service, or the sentinel, in add mode, when none are configured.
        _directoryService.selectItemAt(0);

        _directoryService.setTarget(this);
        _directoryService.sizeToMinSize();
        _directoryService.sizeBy(4, 0);
        
        // The fields must already exist and the popup must be filled, since this call reads the
        // selection and writes every field.
        _setupDirectoryInputFields();

        // 6. place
        int yPos = topMargin;

        serviceLabel.moveTo(startMargin,yPos);
        view.addSubview(serviceLabel);

        _directoryService.moveTo(fieldLeft, yPos);
        _directoryService.sizeTo(fieldWidth, _directoryService.height());
        view.addSubview(_directoryService);
        
        yPos += _directoryService.height() + topMargin;
        
        View divider = Divider.loweredDivider();
        divider.moveTo(startMargin,yPos);
        // labelWidth + fieldWidth + 3 margins always comes to 340, whatever the label width, so
        // the divider spans both columns.
        divider.sizeTo(labelWidth+fieldWidth+(3*endMargin), divider.height());
        view.addSubview(divider);
        
        yPos += divider.height() + topMargin;

        _directoryServiceEnabled.moveTo(startMargin, yPos);
        view.addSubview(_directoryServiceEnabled);

        yPos += _directoryServiceEnabled.height() + topMargin;

        _directoryServiceNameLabel.moveTo(startMargin,yPos);
        view.addSubview(_directoryServiceNameLabel);

        _directoryServiceName.moveTo(fieldLeft, yPos);
        _directoryServiceName.sizeTo(fieldWidth, _directoryServiceName.height());
        view.addSubview(_directoryServiceName);

        yPos += _directoryServiceName.height() + topMargin;

        hostLabel.moveTo(startMargin, yPos);
        view.addSubview(hostLabel);

        _directoryHost.moveTo(fieldLeft, yPos);
        _directoryHost.sizeTo(fieldWidth, _directoryHost.height());
        view.addSubview(_directoryHost);

        yPos += _directoryHost.height() + topMargin;

        portLabel.moveTo(startMargin, yPos);
        view.addSubview(portLabel);

        _directoryPort.moveTo(fieldLeft, yPos);
        _directoryPort.sizeTo(fieldWidth, _directoryPort.height());
        view.addSubview(_directoryPort);

        yPos += _directoryPort.height() + topMargin;

        searchBaseLabel.moveTo(startMargin, yPos);
        view.addSubview(searchBaseLabel);

        _directorySearchBase.moveTo(fieldLeft, yPos);
        _directorySearchBase.sizeTo(fieldWidth, _directorySearchBase.height
            ());
        view.addSubview(_directorySearchBase);

        yPos += _directorySearchBase.height() + topMargin;

        _directoryRemove.moveTo(fieldLeft, yPos);
        view.addSubview(_directoryRemove);

        // Change sits one margin to the right of Remove on the same row.
        _directoryChange.moveTo(
            _directoryRemove.x() + _directoryRemove.width() + startMargin, yPos);

        view.addSubview(_directoryChange);

        // 7. set up geometry-controlling container
        view.setBorder(BezelBorder.groovedBezel());
        return view;
    }

    /**
     * Builds the Apps tab with explicit bounds. Labels sit in a 120-wide column at x 5, and fields
     * start at x 125 with width 340 - 5 - 120 - 5 = 210.
     */
    private View _appsView() {
        // Local value that hides the class TAB_HEIGHT. The Remove and Change buttons are placed 30
        // above it, at y 210.
        final int TAB_HEIGHT = 240;
        final int outer_margin = 5;

        int label_width = 120;
        int field_width = USABLE_WIDTH - outer_margin - label_width -
            outer_margin;

        ContainerView view = new ContainerView();

        Label appLabel = new Label();
        appLabel.setBounds(outer_margin, outer_margin,
                          label_width, 20);

        Label appIDLabel = new Label();
        // The row under the popup gets a double gap, which leaves room for the divider added
        // later.
        appIDLabel.setBounds(outer_margin, appLabel.y() +
                            appLabel.height() + 2*outer_margin,
                            label_width, 20);

        Label appNameLabel =  new Label();
        appNameLabel.setBounds(outer_margin, appIDLabel.y() +
                              appIDLabel.height() + outer_margin,
                              label_width, 20);

        Label appInitLabel = new Label();
        appInitLabel.setBounds(outer_margin, appNameLabel.y() +
                              appNameLabel.height() + outer_margin,
                              label_width, 20);

        Label appAcceptLabel = new Label();
        appAcceptLabel.setBounds(outer_margin, appInitLabel.y() +
                                appInitLabel.height() + outer_margin,
                                label_width, 20);

        Label appExeLabel = new Label();
        appExeLabel.setBounds(outer_margin, appAcceptLabel.y() +
                              appAcceptLabel.height() + outer_margin,
                              label_width, 20);

        // Rows land at y 5, 35, 60, 85, 110, 135 and 160. They are computed from the 20-pixel
        // label heights before _setupLabel resizes the labels.
        Label appIconLabel = new Label();
        appIconLabel.setBounds(outer_margin, appExeLabel.y() +
                              appExeLabel.height() + outer_margin,
                              label_width, 20);
        
        _appsApp = 
            new DingPopup(outer_margin + label_width, appLabel.y(),
                          field_width, 20);
        _appsID =
            new DingTextField(outer_margin + label_width, appIDLabel.y(),
                          field_width, 20);
        _appsInit =
            new DingTextField(outer_margin + label_width, appInitLabel.y(),
                          field_width, 20);
        _appsAccept =
            new DingTextField(outer_margin + label_width, appAcceptLabel.y(),
                          field_width, 20);
        _appsAppName =
            new DingTextField(outer_margin + label_width, appNameLabel.y(),
                          field_width, 20);

        DingButton exeChooser = new DingButton(outer_margin + label_width,
                                            appExeLabel.y(),
                                            40, 20);
        exeChooser.setImage(Bitmap.bitmapNamed("style/rightarrow.gif"));
        exeChooser.setTarget(this);
        exeChooser.setCommand(APPS_CHOOSER_COMMAND);
        exeChooser.sizeToMinSize();
        
        // The field is shortened by the arrow button's width plus 4, so the button fits to its
        // right inside the 210 column.
        _appsExe =
            new DingTextField(outer_margin + label_width,
                              appExeLabel.y(),
                              field_width - exeChooser.width() - 4, 20);

        exeChooser.moveTo(_appsExe.x() + _appsExe.width() + 4,
                          _appsExe.y());

        DingButton iconChooser = new DingButton(outer_margin + label_width,
                                            appIconLabel.y(),
                                            40, 20);
        iconChooser.setImage(Bitmap.bitmapNamed("style/rightarrow.gif"));
        iconChooser.setTarget(this);
        iconChooser.setCommand(APPS_ICON_CHOOSER_COMMAND);
        iconChooser.sizeToMinSize();
        
        _appsIcon =
            new DingTextField(outer_margin + label_width,
                              appIconLabel.y(),
                              field_width - iconChooser.width() - 4, 20);
        
        iconChooser.moveTo(_appsIcon.x() + _appsIcon.width() + 4,
                         _appsIcon.y());

        _appsRemove =
            new DingButton(outer_margin + label_width,
                           TAB_HEIGHT - 30, 80, 20);

        // Change sits 4 pixels right of Remove: x 125 + 80 + 4 = 209.
        _appsChange =
            new DingButton(_appsRemove.x() + _appsRemove.width() + 4,
                           TAB_HEIGHT - 30, 80, 20);

        _setupLabel(appLabel, "External App");
        _setupLabel(appIDLabel, "MIME type");
        _setupLabel(appNameLabel, "Name");
        _setupLabel(appInitLabel, "Initiate options");
        _setupLabel(appAcceptLabel, "Accept options");
        _setupLabel(appExeLabel, "Executable path");
        _setupLabel(appIconLabel, "Icon path");

        // load external apps into popup
        try {
            // Loads one popup item per app id in the config. An app id whose shortcut cannot be
            // loaded is skipped. An exception from the list itself ends the loop.
            Enumeration list = _config.list(APPS_APP_COMMAND);

            while (list.hasMoreElements()) {
                String appID = (String)list.nextElement();
                try {
                    AppShortcut shortcut = AppShortcut.shortcutForID(appID);
                    if (shortcut != null) {
                        ListItem newItem =
                            _appsApp.addItem(shortcut.logicalName(), APPS_APP_COMMAND);
                        // The map keeps the shortcut's own app ID, so selecting this entry fills
                        // the MIME type field with it.
                        _appIDForListItem.put(newItem, shortcut.appID());
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }

        // add the "New App" entry
        _appsApp.addItem(APPS_NEW_TITLE, APPS_NEW_COMMAND);

        _appsApp.selectItemAt(0);
        _appsApp.setTarget(this);
        // Keeps the 210 width given at construction and takes only the minimum height.
        int fullWidth = _appsApp.width();
	_appsApp.sizeToMinSize();
        _appsApp.sizeTo(fullWidth, _appsApp.height());

        // Must run after the popup is filled and an entry selected, since it reads the selection
        // and the ID map.
        _setupAppsInputFields();

        // Now all the fields have been set up. Time to add them in.
        view.addSubview(appLabel);

        // Placed 5 below the resized popup label, inside the double gap left above the MIME type
        // row, and spanning the usable width less 5.
        view.addSubview(new Divider(5, appLabel.y() + appLabel.height() + 5,
                                    USABLE_WIDTH - 5,
                                    true, false));

        view.addSubview(appIDLabel);

        view.addSubview(appNameLabel);

        view.addSubview(appInitLabel);

        view.addSubview(appAcceptLabel);

        view.addSubview(appExeLabel);

        view.addSubview(appIconLabel);

        view.addSubview(_appsApp);

        view.addSubview(_appsID);

        view.addSubview(_appsAppName);

        view.addSubview(_appsInit);

        view.addSubview(_appsAccept);

        view.addSubview(_appsExe);

        view.addSubview(_appsIcon);

        view.addSubview(exeChooser);
        view.addSubview(iconChooser);

        view.addSubview(_appsRemove);
        view.addSubview(_appsChange);

        view.setBorder(BezelBorder.groovedBezel());
        
        return view;
    }
}
