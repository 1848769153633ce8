package welrovik.ding.client;

import welrovik.ding.dinglet.AppDinglet;
import welrovik.ding.dinglet.ChatDinglet;
import welrovik.ding.dinglet.FileXferDinglet;
import welrovik.ding.dinglet.IMDinglet;
import welrovik.ding.dinglet.MIMEDinglet;
import welrovik.ding.peercp.PeerCPRegistry;
import welrovik.ding.peercp.PeerCPServer;
import welrovik.ding.scope.client.ProbeFirewall;
import welrovik.ding.security.Authenticator;
import welrovik.ding.ui2.Alert;
import welrovik.ding.ui2.DingSoundSet;
import welrovik.ding.ui2.DingWindow;
import welrovik.ding.ui2.LoginWindow;
import welrovik.ding.ui2.MainWindow;
import welrovik.ding.ui2.NeedWhoDPWindow;
import welrovik.ding.ui2.NodePopupMenuItem;
import welrovik.ding.ui2.PeerNode;
import welrovik.ding.ui2.PopupMenu;
import welrovik.ding.ui2.PopupMenuProviderI;
import welrovik.ding.ui2.ScopeInfoWindow;
import welrovik.ding.ui2.widgets.BitmapView;
import welrovik.ding.ui2.widgets.TreeNode;
import welrovik.ding.whodp.ConfigurableExpPolicy;
import welrovik.ding.whodp.HashMapEntityCollection;
import welrovik.ding.whodp.RetryAssumptionAction;
import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.datamodel.PersonalPresence;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.ding.whodp.messages.SimpleRetryPolicy;
import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.security.BadCipherTextException;
import welrovik.security.Cipher;
import welrovik.util.WelrovikApp;
import welrovik.util.Config;
import welrovik.util.ConfigBadPathException;
import welrovik.util.Debug;
import welrovik.util.Phrame;
import welrovik.util.PlatformUtils;
import welrovik.util.SecureRandomSeederThread;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;

import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Event;
import netscape.application.EventLoop;
import netscape.application.ExternalWindow;
import netscape.application.RootView;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.Timer;
import netscape.application.View;
import netscape.application.Window;
import netscape.application.WindowOwner;
import netscape.util.Vector;

/**
 * The main Ding! client application.
 *
 * <p>Currently, the client is a Java application that runs on a desktop
 * machine.
 */
public class Main
        extends Application
        implements Target, WindowOwner, DingletHarness,
        WelrovikApp, PopupMenuProviderI {
    //Constants

    /**
     * Which Ding public release is this?
     */
    public static final String RELEASE = "2.0 Beta 1";
    public static final String INTERNAL_RELEASE_TAG = "v20b1";

    /**
     * What version number do go in the whodp Software field for this client?
     */
    public static final String SOFTWARE_ID = "ding2p0b1";

    /**
     * Sentinel value used for undetermined version string of a previous
     * release.
     */
    public static final String UNKNOWN_VERSION = "unknown";

    /**
     * URL to check for new versions.
     */
    public static final String NEW_VER_URL = "http://www.vendor.example"
            + "/ding";

    /**
     * Root name for the user profile directories.
     */
    public static final String PROFILE_DIRECTORY_BASE = "profiles";

    /**
     * Name of file, in user profile directory, containing login information.
     */
    public static final String DEFAULT_LOGIN = "user.login";

    /**
     * Name of file, in user profile directory, containing config information.
     */
    public static final String DEFAULT_CONFIG = "user.config";

    /**
     * Place for Vizcards that have no group title.
     */
    public static final String UNKNOWN_GROUP_NAME = "Temporary";

    /**
     * Number of milliseconds to wait between the init() and startup() calls.
     */
    public static final int STARTUP_DELAY = 300;

    /**
     * Name of service to use for logging.
     */
    public static final String LOGGER_SERVICE = "dingclient";

    /**
     * Keys used in the login file.
     */
    public static final String WHODP_PATH = "whodp";
    public static final String PASSWORD_PATH = "password";
    public static final String SAVE_PASSWORD_PATH = "savePassword";

    /**
     * Disconnection.
     */
    public static final String DISCONNECT_ASPECT =
            "disconnect";

    public static final String WATCHER_LIST_TITLE = "Watcher List";

    /**
     * Base directory and file to read at startup for configuration variables.
     */
    protected static String fileBase;
    protected static String configFile = null;
    private static boolean verboseSetOnCommandLine = false;
    private static boolean configSetOnCommandLine = false;

    /**
     * File to read at startup for login information.
     */
    protected static String loginFile = null;
    private static boolean loginSetOnCommandLine = false;

    private static boolean runScopeSetOnCommandLine = false;

    private static boolean disableScopeSetOnCommandLine = false;

    private static boolean runDingScopeByDefault = false;

    /**
     * Scope host to probe
     */
    protected static String scopeHost = null;
    private static boolean scopeHostSetOnCommandLine = false;

    /**
     * Scope port to probe.
     */
    protected static int scopePort;
    private static boolean scopePortSetOnCommandLine = false;

    /**
     * Is a mouse button currently down?
     */
    private boolean _isMouseButtonDown;
    private static boolean _waitCursorOn;

    /**
     * The splash screen window
     */
    protected ExternalWindow splash;

    /**
     * Ding preferences
     */
    private DingPrefs prefs;

    /**
     * login information
     */

    private Config loginInfo;

    /**
     * List of people we want to track.
     */
    protected Vizodex vizodex;

    /**
     * Vizodex that shows everybody who we have other than in vizodex.
     */
    protected Vizodex others;

    /**
     * List of people granted access to our info.
     */
    protected Accessodex accessodex;


    /**
     * Timer to allow startup to happen after the application is initialized.
     */
    private Timer _startupTimer;

    /**
     * Current user login state.
     */
    boolean isOnline = false;
    boolean isBusy = false;

    /**
     * The WhoDP service.
     */
    WhoDPService whodpService;


    /**
     * The PeerCP server to accept incoming connections.
     */
    PeerCPServer peerServer;
    /**
     * The card for me.
     */
    HostedVizCard myCard;

    /**
     * The card for the WhoDP switchboard.
     */
    PeerVizCard switchboardCard;

    /**
     * The main window.
     */
    MainWindow mainWindow;

    /**
     * The temporary port file that notes the PeerCP listener port number
     */
    private File _tempDingPortFile;

    /**
     * The port we are using for WhoDP and PeerCP services.
     */
    int servicePort;

    /**
     * Tells us if we should allow a command to proceed and end this
     * Application run loop.
     */
    private String SESSION_MAY_END_CMD = "_sessionMayEnd";
    private String END_SESSION_CMD = "_endSession";
    private boolean _sessionMayEnd = false;

    /**
     * Site-wide information about all possible users (which may be multiple
     * at one particular site or desktop of a physical machine).
     */
    private SiteUserInfo siteUserInfo;

    /**
     * A temporary value for the user name, specified on the command line.
     * If not set on command line, the system user.name property is used.
     */
    private static String commandLineUserName = null;

    /**
     * The URL of the WhoDP peer we are currently trying to login with.
     */
    String _currentWhodpString = new String();
    String _currentPassword = new String();
    boolean _currentSavePassword = false;
    /**
     * Time before which we continue to retry assumed connection if it gets
     * lost.
     */
    private long retryUntilTime;
    /**
     * the mandatory silent retry period.
     */
    private static int SILENT_RETRY_PERIOD = 1000 * 60;

    /**
     * A second, confirmed-by-the-user retry after the silent-retry period.
     */
    private static int CONFIRMED_RETRY_PERIOD = 1000 * 600;

    /**
     * How long after a pre-emptive (503-coded error) before the retry is
     * actually sent.
     */
    private static int DEFER_RETRY_PERIOD = 1000 * 300;
    private boolean _loginInProgress = false;

    /**
     * The main thread of execution for the Application.
     */
    private Thread _mainThread;

    /**
     * Thread to generate random numbers.
     */
    private Thread _seederThread;

    /**
     * Description of the time of the last version used in the configuration
     * file, or UNKNOWN_VERSION to prompt the user to be sure.
     */
    private String _lastVersion = Main.UNKNOWN_VERSION;


    public static int SCOPE_FAILED = 111;
    public static int SCOPE_PASSED = 222;
    public static int SCOPE_QUIT = 333;

    private boolean _initialLoginAttempt = true;
    private boolean _loginOnStartup = true;

    /**
     * The list of addressees to choose from when composing.
     */
    private PopupMenu _addresseeMenu;


    public void init() {
        super.init();

        dummy();

        _mainThread = Thread.currentThread();

        setWaitCursor(true);

        //Bring up the splash screen
        showSplash();

        //Use a timer to cause the startup method to fire after we return from init()
        _startupTimer = new Timer(this, "startup", Main.STARTUP_DELAY);
        _startupTimer.start();
    }

    /**
     * Main method for starting up Ding.
     */
    public static void main(String argv[]) {
        Debug.on = false;

        Main d = new Main();

        d._seederThread = new SecureRandomSeederThread();
        d._seederThread.start();

        fileBase = PlatformUtils.getFileBase();

        //Parse the command-line arguments
        if (argv != null) {
            for (int i = 0; i < argv.length; i++) {
                String arg = argv[i];
                if (arg.equals("-l")) {
                    if (++i < argv.length) {
                        loginFile = argv[i];
                        loginSetOnCommandLine = true;
                    }
                } else if (arg.equals("-c")) {
                    if (++i < argv.length) {
                        configFile = argv[i];
                        configSetOnCommandLine = true;
                    }
                } else if (arg.equals("-v")) {
                    verboseSetOnCommandLine = true;
                } else if (arg.equals("-p")) {
                    if (++i < argv.length) {
                        try {
                            d.servicePort = (Integer.valueOf(argv[i])).intValue();
                        } catch (NumberFormatException nfe) {
                            d.servicePort = 0;
                        }
                    }
                } else if (arg.equals("-u")) {
                    if (++i < argv.length)
                        commandLineUserName = argv[i];
                } else if (arg.equals("-scope")) {
                    runScopeSetOnCommandLine = true;
                } else if (arg.equals("-noscope")) {
                    disableScopeSetOnCommandLine = true;
                } else if (arg.equals("-debug")) {
                    Debug.on = true;
                } else if (arg.equals("-sh")) {
                    if (++i < argv.length) {
                        scopeHost = argv[i];
                        scopeHostSetOnCommandLine = true;
                    }
                } else if (arg.equals("-sp")) {
                    if (++i < argv.length) {
                        try {
                            scopePort = (Integer.valueOf(argv[i])).intValue();
                            scopePortSetOnCommandLine = true;
                        } catch (NumberFormatException nfe) {
                            scopePort = 0;
                        }
                    }
                } else if (configFile == null) {
                    //If unspecified, assume that the first argument is the config file.
                    configFile = arg;
                    configSetOnCommandLine = true;
                }
            }
        }
        if (Debug.on) Debug.debugln("fileBase: " + fileBase);

        d.run();
        d.shutdown();
        System.exit(0);
    }

    public static String releaseName() {
        return Main.RELEASE;
    }

    public static String internalReleaseTag() {
        return Main.INTERNAL_RELEASE_TAG;
    }

    public static String getFileBase() {
        return fileBase;
    }

    public static String getUserName() {
        if (commandLineUserName == null)
            return System.getProperty("user.name");
        else
            return commandLineUserName;
    }

    public MainWindow getMainWindow() {
        return mainWindow;
    }

    public Vizodex getMainVizodex() {
        return vizodex;
    }

    public Vizodex getOthersVizodex() {
        return others;
    }

    public Accessodex getMainAccessodex() {
        return accessodex;
    }

    public String getScopeHost() {
        return scopeHost;
    }

    public int getScopePort() {
        return scopePort;
    }

    public WhoDPService getWhoDPService() {
        return whodpService;
    }

    public PeerCPServer getPeerServer() {
        return peerServer;
    }

    public boolean isBusy() {
        return isBusy;
    }

    public boolean isOnline() {
        if (myCard == null) return false;
        if (myCard.status() != HostedVizCard.ASSUMED
                && myCard.status() != HostedVizCard.ASSUMING)
            return false;

        return true;
    }

    public String getCurrentWhoDP() {
        return _currentWhodpString;
    }

    public void setCurrentWhoDP(String whodp) {
        _currentWhodpString = whodp;
        _setUserProfileDirectory();
    }

    public String getCurrentPassword() {
        return _currentPassword;
    }

    public void setCurrentPassword(String password) {
        _currentPassword = password;
    }

    public boolean getCurrentSavePassword() {
        return _currentSavePassword;
    }

    public void setCurrentSavePassword(boolean savePassword) {
        _currentSavePassword = savePassword;
    }

    public static Main getMain() {
        Main d;
        try {
            d = (Main) Application.application();
        } catch (ClassCastException cce) {
            d = null;
        }

        return d;
    }

    public Thread getMainThread() {
        return _mainThread;
    }

    public static String getUserProfileDirectory(String whodpUrl) {
        return Main.getFileBase() + File.separator
                + Main.PROFILE_DIRECTORY_BASE + File.separator
                + PlatformUtils.fileNameForWhoDPURL(whodpUrl);
    }

    public static String getUserProfileDirectory() {
        Main m = (Main) Application.application();
        if (m != null)
            return getUserProfileDirectory(m.getCurrentWhoDP());
        else
            return null;
    }

    private void _setUserProfileDirectory(String whodpUrl) {
        String dir = getUserProfileDirectory(whodpUrl);
        if (!loginSetOnCommandLine)
            loginFile =
                    dir + File.separator + Main.DEFAULT_LOGIN;
        if (loginInfo != null)
            loginInfo.setConfigOutput(loginFile);

        //Set the config file based on the user directory if set not set on cmd line
        if (!configSetOnCommandLine)
            configFile = dir
                    + File.separator
                    + Main.DEFAULT_CONFIG;
        if (prefs != null && !prefs.getName().equals(configFile)) {
            readConfig();
            readVizodex();
            readAccessodex();
        }
    }

    private void _setUserProfileDirectory() {
        _setUserProfileDirectory(getCurrentWhoDP());
    }

    private void _createUserProfileDirectory() {
        File f = new File(getUserProfileDirectory());
        if (!f.exists()) {
            if (!f.mkdirs())
                Alert.error("Unable to create user profile directory "
                        + getUserProfileDirectory());
        }
    }

    public String getLastVersion() {
        return _lastVersion;
    }

    public void setLastVersion(String lastVersion) {
        if (lastVersion != null)
            _lastVersion = lastVersion;
    }

    /**
     * Initialize the splash screen.
     */
    protected void showSplash() {
        //Set and clean splash screen window
        if (PlatformUtils.isUnix()) {
            splash = new DingWindow();
            splash = new DingWindow();
            splash.setTitle("Ding!");
        } else
            splash = new DingWindow(0);

        ((View) splash.rootView()).setBuffered(true);
        setMainRootView(splash.rootView());
        splash.setOwner(this);
        Size size = splash.windowSizeForContentSize(336, 228);
        splash.sizeTo(size.width, size.height);
        splash.center();

        //Set the splash window's content view
        Bitmap bitmap = Bitmap.bitmapNamed("style/splash.gif", true, false);
        splash.addSubview(new BitmapView(bitmap));

        //Show the splash screen
        splash.show();

        //Work around some JDK bugs and AWT/Netscape app Cosm peculiarities
        if (PlatformUtils.isUnix()) {
            rootViews().removeElement(splash.rootView());
            setMainRootView(splash.rootView());
        }
    }

    public int runScope() {

        if (!runScopeSetOnCommandLine
                && !siteUserInfo.getScopeResults().equals("Ding! Scope not yet run")
                && siteUserInfo.getScopeResults().lastIndexOf('F') == -1)
            return SCOPE_PASSED;

        if (disableScopeSetOnCommandLine)
            return SCOPE_PASSED;

        String suppress = siteUserInfo.getSuppressDingScope();

        if (suppress == null) {
            suppress = "no";
            siteUserInfo.setSuppressDingScope(Main.getUserName(), suppress);
        }

        if (suppress.equals("yes") && !runScopeSetOnCommandLine)
            return SCOPE_PASSED;

        if (!runScopeSetOnCommandLine && !runDingScopeByDefault)
            return SCOPE_PASSED;

        if (scopeHost == null)
            scopeHost = siteUserInfo.getScopeHost();

        if (scopePort == 0)
            scopePort = siteUserInfo.getScopePort();

        if (Debug.on)
            Debug.debugln("Running network scope against: "
                    + scopeHost + ":" + scopePort);

        String results = ProbeFirewall.runTest(scopeHost, scopePort,
                (servicePort != 0) ? servicePort : DingPrefs.servicePort(),
                verboseSetOnCommandLine);

        if (Debug.on)
            Debug.debugln("Scope results: " + results);

        siteUserInfo.setScopeResults(results);
        siteUserInfo.writeData();

        if (results.indexOf('F') == -1)
            return SCOPE_PASSED;

        do {
            ScopeInfoWindow w
                    = new ScopeInfoWindow(scopeHost,
                    scopePort,
                    siteUserInfo.getDingScopeHelpURL()
                            + "&Results=" + URLEncoder.encode(results));

            w.setSuppressFirewallCheck(suppress.equals("yes"));
            w.showModally();

            siteUserInfo.setSuppressDingScope(Main.getUserName(),
                    (w.getSuppressFirewallCheck()) ? "yes" : "no");
            siteUserInfo.writeData();

            if (w.quitPressed()) {
                endSession();
                return SCOPE_QUIT;
            }

            if (w.ignorePressed())
                return SCOPE_FAILED;

            if (Debug.on)
                Debug.debugln("Running network scope against: "
                        + scopeHost + ":" + scopePort);

            results = ProbeFirewall.runTest(scopeHost, scopePort,
                    (servicePort != 0) ? servicePort : DingPrefs.servicePort(),
                    verboseSetOnCommandLine);

            if (Debug.on)
                Debug.debugln("Scope results: " + results);

            siteUserInfo.setScopeResults(results);
            siteUserInfo.writeData();
        }
        while (results.indexOf('F') != -1);

        return SCOPE_PASSED;
    }

    /**
     * Start the dingclient.
     */
    protected void startup() {
        //Read the generic site-wide user info
        readSiteUserInfo();


        int scopeResults = runScope();

        if (scopeResults == SCOPE_QUIT) {
            return;
        }

        //Log in (assuming we have been set up properly)
        doLogin(false);

        //Obtain our own preferences
        readConfig();

        //Make sure seeder thread has done its thing
        if (_seederThread != null && _seederThread.isAlive()) {
            try {
                if (Debug.on) Debug.print("Waiting on SecureRandomSeeder...");
                _seederThread.join();
                if (Debug.on) Debug.println("it's done.");
            }
            catch (InterruptedException ie) {
                if (Debug.on) Debug.printException(ie, true);
            }
            _seederThread = null;
        }
        Authenticator.init();

        //Create my card in any case
        createMyCard();

        //Set up Dinglets
        installDinglets();

        //Allocate an instance of our main window
        createMainWindow();

        //Pass the main window our card
        mainWindow.setMyCard(myCard);

        //Initialize network services
        if (!startServices()) {
            Alert.error("Ding is unable to secure the network services it needs. Please check your internet connection and make sure no other copies of Ding are running, then try again.");
            //Blow right out of here
            stopRunning();
            return;
        }

        //Create vizodex and group node views before any peer list (or map!) preferences are set
        readVizodex();
        readAccessodex();

        //Stash away the port in case some other Ding can use it as default
        PlatformUtils.noteDingPort(servicePort);

        //Remember the Accessodex
        myCard.accessPolicy = accessodex;
        accessodex.setOwner(myCard);
        accessodex.setMatchedVizodex(vizodex);


        //Associate with the HistoryStore with this user profile directory
        HistoryStore.init(Main.getUserProfileDirectory());

        if (_loginOnStartup) {
            _loginWith(_currentWhodpString, _currentPassword);
        }

        //Dispose of the splash screen.
        splash.dispose();
        splash = null;

        //Make sure main vizodex (and others) is set before showing window
        mainWindow.setMainVizodex(vizodex);
        mainWindow.setAccessodex(accessodex);

        //Work around some JDK bugs and AWT/Netscape app Cosm peculiarities
        setMainRootView(mainWindow.rootView());

        //GC one last time before firing up the main window.
        System.gc();

        //Show the main window
        mainWindow.show();

        //Initialize our own interpretation of the platform.
        PlatformUtils.initialize(this);

        PlatformUtils.win32EnableTrayIcon();

        //Enable cursors now that we are standing still.
        setWaitCursor(false);
    }

    /**
     * Do any clean up.
     */
    protected void shutdown() {
    }

    /**
     * Choose whether or not the main root window has a "busy" (wait) cursor.
     */
    public static void setWaitCursor(boolean waitCursor) {
        _waitCursorOn = waitCursor;
        RootView view = Application.application().mainRootView();
        if (view != null) {
            if (_waitCursorOn)
                view.setOverrideCursor(3);
            else
                view.removeOverrideCursor();
        }
    }

    public static int getCursor() {
        return _waitCursorOn ? 3 : 0;
    }

    public void setMainRootView(RootView root) {
        super.setMainRootView(root);
        setWaitCursor(_waitCursorOn);
    }

    /**
     * Tell each Dinglet to do a preliminary handler initialization.
     */
    protected void installDinglets() {
        //Define dinglets
        IMDinglet.install();
        ChatDinglet.install();
        FileXferDinglet.install();
        MIMEDinglet.install();
        AppDinglet.install();
    }

    /**
     * Obtain user information particular to this site (or desktop).
     */
    protected void readSiteUserInfo() {
        siteUserInfo = new SiteUserInfo();
        String loginUrl = siteUserInfo.getLastLogin();
        if (loginUrl != null)
            _setUserProfileDirectory(loginUrl);
    }

    /**
     * Get the user info for this site or desktop machine.
     */
    public SiteUserInfo getSiteUserInfo() {
        if (siteUserInfo == null) {
            readSiteUserInfo();
        }


        return siteUserInfo;
    }

    /**
     * Read the configuration file. Create it if not existed.
     */
    protected void readConfig() {
        if (prefs == null) {
            //This should set the prefs as a side effect
            prefs = DingPrefs.setDingPrefs(configFile);
        } else {
            //Make sure prefs has the right name and reset it.
            prefs.setConfigOutput(configFile);
            prefs.reset();
        }

        //Extract info from preferences unless the port was given on the command line
        if (servicePort == 0)
            servicePort = DingPrefs.servicePort();
        else
            DingPrefs.setServicePort(servicePort);

        //Remember the last version we used and set this to be our own version string
        setLastVersion(DingPrefs.version());
        DingPrefs.setVersion(Main.internalReleaseTag());
    }

    /**
     * Allocate an instance of our main window. Can be overloaded by subclasses.
     */
    public void createMainWindow() {
        mainWindow = new MainWindow(this);
    }

    /**
     * Start our Dingle services (WhoDP and PeerCP servers).
     */
    public boolean startServices() {
        int failCount = 0;
        if (servicePort == 0) {
            Alert.error("Bad WhoDP service port: 0\nExiting...");
            System.exit(1);
        }
        while (true) {
            try {
                peerServer = new PeerCPServer(servicePort,
                        this,
                        false,
                        null);
                peerServer.startup();
            } catch (IOException ioEx) {
                //Failed to open peer server port
                if (Debug.on)
                    Debug.println("Couldn't start up PeerCP on port " + servicePort);
                if (++failCount < 3) {
                    ++servicePort;
                } else {
                    return false;
                }

                continue;
            }

            whodpService = new WhoDPService(servicePort);
            whodpService.verifier = new PeerWhoDPVerifier(whodpService);
            whodpService.setSoftware(Main.SOFTWARE_ID);
            whodpService.entityManager.
                    entities = new HashMapEntityCollection();
            whodpService.setEventLoop(eventLoop());
            ConfigurableExpPolicy policy
                    = new ConfigurableExpPolicy(whodpService);
            policy.pubSessionMin = 45000;
            policy.pubSessionMax = 200000;
            policy.relSessionMin = 5000;
            policy.relSessionMax = 10000;
            whodpService.expirationPolicy = policy;

            try {
                whodpService.startup();
            } catch (IOException ioEx) {
                //Failed to start the WhoDP service
                return false;
            }

            break;
        }
        return true;
    }

    private String _patchVizodexUrl(String urlString)
            throws MalformedURLException {
        if (PlatformUtils.getPlatformName().equals("Windows NT")
                || PlatformUtils.getPlatformName().equals("Windows 95")) {
            //First check to make sure this looks like an old windows 95/NT file name
            int intFileLen = "file:".length();
            try {
                if (urlString.charAt("file:/c".length()) == '|') {
                    //This is an absolute path of the form file:/c|/... --> c:/
                    urlString = PlatformUtils.getFileNameAsURL(
                            urlString.substring("file:/".length(), urlString.length()).replace('|', ':'));
                } else if (urlString.startsWith("file:///")
                        && (urlString.charAt("file:///".length() + 1) == '|')) {
                    //This is an absolute path of the form file:///c|/... --> c:/
                    urlString = "file:/"
                            + urlString.substring("file:///".length());
                } else if (urlString.startsWith("file:/")
                        && urlString.charAt(intFileLen + 2) != ':'
                        && urlString.charAt(intFileLen + 2) != '|'
                        && !(urlString.startsWith("file:///")
                        && urlString.charAt("file:///".length() + 1) == ':')) {
                    //This is a path without a drive letter, so prefix the c: drive. --> c:/...
                    urlString = PlatformUtils.getFileNameAsURL(
                            "c:" + urlString.substring(intFileLen));
                } else if (urlString.startsWith("file:/")) {
                    //This is a well formed full path, so do nothing to change it.
                    return urlString;
                } else {
                    //This is NOT of windows file form, so pass it along to have something catch it.
                    return PlatformUtils.getFileNameAsURL(urlString);
                }
            } catch (Exception urlExc) {
                throw new MalformedURLException("Bad URL: " + urlString);
            }
        }

        return urlString;
    }

    /**
     * Read the main vizodex.
     */
    public void readVizodex() {
        if (vizodex == null)
            vizodex = new Vizodex();
        else
            vizodex.clear();

        //Clear the separate vizodex of non-main list peers.
        if (others != null) others.clear();

        //Set the vizodex source URL from the configuration
        try {
            String urlString = _patchVizodexUrl(DingPrefs.mainVizodex());
            if (!urlString.equals(DingPrefs.mainVizodex())) {
                DingPrefs.setMainVizodex(urlString);
                DingPrefs.write();
            }
            vizodex.setURL(new URL(DingPrefs.mainVizodex()));
            vizodex.setAutoSaveInterval(1000 * 60 * 2);
        } catch (MalformedURLException merl) {
            Alert.error("Fatal Error, illegal main vizodex URL: "
                    + DingPrefs.mainVizodex() + ".\n\nYour config file, \n\n"
                    + configFile + "\n\nis probably corrupt. It is recommended "
                    + "that you delete this file before restarting Ding!");
            System.exit(0);
        }
        if (vizodex.getPath() != null && (new File(vizodex.getPath())).exists() == false) {
            vizodex.write();
        } else if (!vizodex.read()) {
            Alert.error("Error reading main Vizodex: "
                    + DingPrefs.mainVizodex());
        }
    }

    /**
     * Read the Accessodex.
     */
    public void readAccessodex() {
        if (accessodex == null) {
            accessodex = new Accessodex(this);
            accessodex.setRealName(Main.WATCHER_LIST_TITLE);
        } else accessodex.clear();


        //Set the accessodex source URL from the configuration
        try {
            String urlString = _patchVizodexUrl(DingPrefs.mainAccessodex());
            if (!urlString.equals(DingPrefs.mainAccessodex())) {
                DingPrefs.setMainAccessodex(urlString);
                DingPrefs.write();
            }
            accessodex.setURL(new URL(DingPrefs.mainAccessodex()));
            accessodex.setAutoSaveInterval(1000 * 60 * 2);
        } catch (MalformedURLException merl) {
            Alert.error("Fatal Error, illegal main accessodex URL: "
                    + DingPrefs.mainAccessodex() + ".\n\nYour config file, \n\n"
                    + configFile + "\n\nis probably corrupt. It is recommended "
                    + "that you delete this file before restarting Ding!");
            System.exit(0);
        }
        if (!accessodex.read()) {
            Alert.error("Error reading Accessodex: "
                    + DingPrefs.mainAccessodex());
        }
    }

    public void subscribeMainVizodex() {
        vizodex.subscribeThrough(whodpService);
        if (switchboardCard != null) {
            switchboardCard.beginSubscriptionThrough(whodpService);
        }
    }

    public void unsubscribeMainVizodex() {
        vizodex.unsubscribe();
        if (switchboardCard != null) {
            switchboardCard.unsubscribe();
        }
    }

    protected void setSwitchboard() {
        URL switchboardURL = null;
        try {
            switchboardURL = new URL(myCard.getWhodpURL(), "/");
        } catch (MalformedURLException muEx) {
            if (Debug.on) Debug.printException(muEx);
            return;
        }

        switchboardCard = PeerVizCard.cardFor(switchboardURL);
        mainWindow.setSwitchboard(switchboardCard);
    }


    /**
     * Called when trying to assume hosting.
     */
    public void assertMyOnlineIdentity() {
        retryUntilTime = 0;
        setSwitchboard();
        whodpService.setWhodpIdentity(myCard);
        myCard.setPeercpURL(peerServer.getServerBase());


        //Update site information
        siteUserInfo.setLastLogin(_currentWhodpString);
        if (!siteUserInfo.writeData())
            if (Debug.on)
                Debug.debugln("Warning: unable to write site user info file "
                        + siteUserInfo.getName());

        //Create user profile directory if necessary
        _createUserProfileDirectory();

        //Create config file if necessary
        prefs.writeData();
    }

    /**
     * Called when we have terminated our WhoDP identity through expiration
     * or disconnection.
     */
    public void clearMyOnlineIdentity() {
        whodpService.setWhodpIdentity(null);
    }

    /**
     * Try to reassume automatically if it has failed.
     */
    public boolean considerRetryAssumption() {
        if (myCard.status() == HostedVizCard.LOST_ASSUMPTION) {
            retryUntilTime = System.currentTimeMillis() + SILENT_RETRY_PERIOD;
            tryAssumption();
        } else if (myCard.status() == HostedVizCard.UNABLE_TO_ASSUME) {
            if (!insideAutoRetryPeriod()) return false;

            if (myCard.errorCode() == 503) {
                //Don't hammer the server yet
                if (Debug.on) Debug.debugln("Deferring assumption retry");
                long retryAt = System.currentTimeMillis() + DEFER_RETRY_PERIOD;
                whodpService.scheduleAction(
                        new RetryAssumptionAction(myCard, this),
                        retryAt);
                myCard.setPendingRetry();
                retryUntilTime = retryAt + 30000;
                return true;
            }
            if (myCard.retryMightHelp() && insideAutoRetryPeriod())
                tryAssumption();
            else
                return false;
        } else
            return false;

        return true;
    }

    public boolean insideAutoRetryPeriod() {
        if (System.currentTimeMillis() >= retryUntilTime) return false;

        return true;
    }

    public void keepRetryingAssumption() {
        retryUntilTime = System.currentTimeMillis() + CONFIRMED_RETRY_PERIOD;
        tryAssumption();
    }

    protected void createMyCard() {
        myCard = new HostedVizCard();
        PersonalPresence.becomeAvailable(myCard);
    }

    protected void setLoginInProgress(boolean inProgress) {
        _loginInProgress = inProgress;
    }

    protected boolean isLoginInProgress() {
        return _loginInProgress;
    }

    public void doLogin() {
        doLogin(true);
    }

    public void doLogin(boolean actuallyLogin) {
        synchronized (this) {
            if (isLoginInProgress()) return;
            setLoginInProgress(true);
        }
        try {
            boolean loginFailed = false;
            if (loginFile != null && (new File(loginFile)).isFile()) {
                loginInfo = new Config(loginFile);
                try {
                    setCurrentWhoDP(loginInfo.get(Main.WHODP_PATH).trim());

                    _currentPassword = Cipher.decrypt(loginInfo.get(Main.PASSWORD_PATH).trim(),
                            Main.getUserProfileDirectory());

                    _currentSavePassword = (loginInfo.get(Main.SAVE_PASSWORD_PATH)).equals("true");


                } catch (ConfigBadPathException cpe) {
                    if (_currentSavePassword) {
                        if (Debug.on) Debug.printException(cpe);

                        Alert.error("Bad entry in login file, please re-enter your login information if prompted.");
                    }
                } catch (BadCipherTextException bcte) {
                    if (Debug.on) Debug.printException(bcte);

                    Alert.error("Unable to decrypt saved password, please re-enter your login information when prompted.");
                }
            }
            if (!loginFailed) {
                //We don't have a WhoDP URL yet. Obtain it now.
                if (_currentWhodpString.equals("")) {
                    if (!NeedWhoDPWindow.obtainWhoDPURL(true, siteUserInfo)) {
                        userQuit();
                        stopRunning();
                        shutdown();
                        System.exit(0);
                    }
                }
                doLoginForcePrompt(actuallyLogin);
            }
        } catch (Exception ignored) {
            if (Debug.on) Debug.printException(ignored, true);
            if (Debug.on) Debug.debugln("IGNORED");
        }


        _initialLoginAttempt = false;
        synchronized (this) {
            setLoginInProgress(false);
        }
    }

    public void obtainWhoDPURL() {
        _obtainWhoDPURL(siteUserInfo.getRegistrationURL());
    }

    private void _obtainWhoDPURL(String registrationURL) {
        PlatformUtils.displayURL(registrationURL);
    }


    public boolean doLoginForcePrompt() {
        return doLoginForcePrompt(true);
    }

    private boolean _isKnownWhoDP(String whodp) {
        boolean known = false;
        if (siteUserInfo != null) {
            Enumeration logins = siteUserInfo.getLogins();
            Phrame loginInfo = null;

            while (logins.hasMoreElements()) {
                loginInfo = (Phrame) logins.nextElement();
                if (loginInfo.get("url").equals(whodp)) {
                    known = true;
                    break;
                }
            }
        }

        return known;
    }

    public boolean doLoginForcePrompt(boolean assume) {
        LoginWindow loginWindow = new LoginWindow(this);
        loginWindow.showModally(_currentWhodpString, _currentPassword, _currentSavePassword);
        while (true) {
            if (loginWindow.cancelPressed()) {
                if (_initialLoginAttempt) {
                    //Only allow user to quit if this is their first attempt.
                    //after that, verify that what they typed was a valid URL.
                    String whodp = loginWindow.getWhodp();
                    if (!_isKnownWhoDP(whodp)) {
                        Alert.error("Unknown WhoDP URL: " + whodp);
                        userQuit();
                    } else {
                        assume = false;
                        _loginOnStartup = false;
                    }
                    break;
                } else {
                    return false;
                }
            } else if (loginWindow.registerPressed()) {
                NeedWhoDPWindow.obtainWhoDPURL(false, siteUserInfo);
                loginWindow = null;
                loginWindow = new LoginWindow(this);
                loginWindow.showModally(_currentWhodpString,
                        _currentPassword,
                        _currentSavePassword);
                continue;
            }
            else {
                break;
            }
        }

        //Save the data of the profile we are switching away from.
        if (!_initialLoginAttempt
                && getCurrentWhoDP() != null
                && !getCurrentWhoDP().equals(loginWindow.getWhodp())) {
            DingPrefs.getDingPrefs().writeData();
            vizodex.write();
            accessodex.write();
            HistoryStore.init(getUserProfileDirectory(loginWindow.getWhodp()));
        }

        setCurrentWhoDP(loginWindow.getWhodp());
        _currentPassword = loginWindow.getPassword();
        _currentSavePassword = loginWindow.getSavePassword();

        if (assume) _loginWith(_currentWhodpString, _currentPassword);
        return true;
    }

    public void saveLoginFile() {
        Config login = new Config();
        login.setConfigOutput(loginFile);
        try {
            login.put(Main.WHODP_PATH, _currentWhodpString);
            if (_currentSavePassword) {
                String encryptedPassword = Cipher.encrypt(_currentPassword,
                        Main.getUserProfileDirectory());
                login.put(Main.PASSWORD_PATH,
                        encryptedPassword);
            }
            login.put(Main.SAVE_PASSWORD_PATH,
                    (new Boolean(_currentSavePassword)).toString());
        } catch (ConfigBadPathException e) {
            if (Debug.on) Debug.printException(e);
            Alert.error("Error writing login file " + loginFile);
        }
        if (!login.writeData()) {
            Alert.error("Error writing login file " + loginFile);
        }
    }

    private void _saveAccessodex() {
        if (accessodex != null)
            if (!accessodex.write())
                Alert.error("Error writing access file "
                        + accessodex.getURL().toString());
    }

    private void _askToSaveVizodex() {
        String name = "";

        if (vizodex == null)
            return;

        if (vizodex.isModified()) {
            name = vizodex.getName();
            if (name == null || name.equals(""))
                name = vizodex.getRealName();

            if (!vizodex.write())
                Alert.error("Error saving Vizodex to "
                        + vizodex.getURL().toString());
        }
    }

    public void run() {
        super.run();
        _isMouseButtonDown = false;
    }

    public void performCommand(String command, Object arg) {
        if (command.equals("startup")) {
            _startupTimer.stop();
            startup();
        } else if (command.equals(SESSION_MAY_END_CMD)) {
            _sessionMayEnd();
        } else if (command.equals(END_SESSION_CMD)) {
            _endSession();
        } else {
            if (Debug.on) Debug.debugln("Main: Unknown command " + command);
        }
    }

    public void performCommandInMainThread(Target target,
                                           String command,
                                           Object arg,
                                           boolean waitForReply) {
        if (waitForReply) {
            if (Thread.currentThread() == _mainThread) {
                target.performCommand(command, arg);
            } else {
                performCommandAndWait(target, command, arg);
            }
        } else {
            performCommandLater(target, command, arg);
        }
    }

    public void willProcessEvent(Event ev) {
        //-1 is a mouse down event, -3 a mouse up event
        if (ev.type() == -1) {
            if (_isMouseButtonDown) {
                ev.setProcessor(this);
            }
            _isMouseButtonDown = true;
            PopupMenu.teardownCheck(ev);
        } else if (ev.type() == -3) {
            if (!_isMouseButtonDown) {
                ev.setProcessor(this);
            }
            _isMouseButtonDown = false;
        }
    }

    public void userConnect() {
        if (isOnline())
            return;
        if (PlatformUtils.isUnix()) {
            rootViews().removeElement(mainWindow.rootView());
            setMainRootView(mainWindow.rootView());
        }
        doLogin();
    }

    public void userDisconnect() {
        if (!isOnline())
            return;

        if (vizodex != null)
            vizodex.unsubscribe();

        if (others != null)
            others.unsubscribe();

        if (myCard != null) {
            myCard.stopAssumingThrough(whodpService);
            myCard.setBoolFor("on", false);
        }
    }


    public void userBeAvailable() {
        if (myCard.isAvailable())
            return;

        PersonalPresence.becomeAvailable(myCard);
    }

    public void userBeBusy() {
        if (!myCard.isAvailable())
            return;

        PersonalPresence.becomeUnavailable(myCard);
    }

    public void userQuit() {
        if (sessionMayEnd()) {
            endSession();
        }
    }

    /**
     * True if we may kill this Ding run loop and reset its event loop.
     */
    public boolean sessionMayEnd() {
        performCommandInMainThread(this, SESSION_MAY_END_CMD, null, true);
        boolean mayEnd = _sessionMayEnd;
        _sessionMayEnd = false; //Reset for next time.

        return mayEnd;
    }

    private void _sessionMayEnd() {
        boolean mayEnd = true;

        netscape.util.Enumeration dialogs
                = ((Vector) externalWindows().clone()).elements();

        while (mayEnd && dialogs.hasMoreElements()) {
            ExternalWindow w = (ExternalWindow) dialogs.nextElement();
            //Flash the top currently moded dialog or get a chance to abort a potentially
            //dangerous quit action.
            if (w != mainWindow) {
                w.moveToFront();
                w.hide();
                mayEnd = mayEnd && !w.isVisible();
                //If they want to exit after closing dialogs, then just go ahead and dispose of
                //these dialogs, since their window size/position will already have been saved.
                if (mayEnd) w.dispose();
            }
        }

        _sessionMayEnd = mayEnd;
    }

    /**
     * End the current dingactivity
     */
    public void endSession() {
        _endSession();
    }

    private void _endSession() {
        PlatformUtils.endSession();

        if (peerServer != null) peerServer.shutdown();

        if (mainWindow != null) {
            MainWindow.Spinner.stop();
        }

        netscape.util.Enumeration dialogs
                = ((Vector) externalWindows().clone()).elements();

        while (dialogs.hasMoreElements()) {
            ExternalWindow w = (ExternalWindow) dialogs.nextElement();
            if (w != mainWindow) {
                w.dispose();
            }
        }

        if (mainWindow != null)
            mainWindow.hide();

        WhoDPMessage.setDefaultRetryPolicy(new SimpleRetryPolicy(4, 400));
        userDisconnect();

        _saveAccessodex();
        _askToSaveVizodex();

        //Shutdown the HistoryStore
        HistoryStore.shutdown();

        //Remove and process any remaining events.
        _flushEventsFor(2000); //Flush for up to an additional 2 seconds...

        stopRunning();
    }

    private void _flushEventsFor(int maxMillis) {
        long endTime = System.currentTimeMillis() + maxMillis;
        Event ev = null;
        EventLoop e = Application.application().eventLoop();
        while (System.currentTimeMillis() < endTime) {
            if (e.peekNextEvent() != null) {
                ev = e.getNextEvent();
                e.processEvent(ev);
            } else {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException iex) {
                }
            }
        }
    }

    public void composeDing(String handlerSchemeDesc,
                            java.util.Vector addressees,
                            int initialX, int initialY) {
        Dinglet handler
                = (Dinglet) PeerCPRegistry.getHandler(handlerSchemeDesc);

        if (handler == null)
            return;

        //Assume that the caller sets up a compound addressee set for
        //multiple peers. We assume that our DingletHarness is elementary
        //and has only one peer. Perhaps this assumption should be ditched in
        //favor of a more elastic set of roles for dinglets and DingletHarnesses.
        if (addressees != null)
            handler.setPrimaryPeer((PeerVizCard) addressees.firstElement());

        handler.setParent(this);
        handler.compose(this, addressees);
    }

    private static String _localFilename(String basename) {
        return Main.fileBase + File.separator + basename;
    }

    private void _loginWith(String whodp_url, String password) {
        //Redundant: in case when we got here with a dummy call to doLogin()
        setCurrentWhoDP(whodp_url);
        _currentPassword = password;

        //No retrying from before
        retryUntilTime = 0;

        //Check for local Internet access
        if (!PlatformUtils.isInternetAvailable()) {
            Alert.error("Internet unavailable.\n\nPlease check your "
                    + "internet connection and try again.");
            return;
        }
        tryAssumption();
    }

    public void tryAssumption() {
        URL whodp_url = null;
        try {
            whodp_url = new URL(_currentWhodpString);
        } catch (MalformedURLException muEx) {
            whodp_url = null;
        }
        myCard.setWhodpURL(whodp_url);
        myCard.clearErrors();


        String hashedPasswd = Cipher.md5Hex(_currentPassword);
        AppDinglet ad = new AppDinglet();
        ad.makePublishedCaps();
        myCard.assumeHostingThrough(whodpService, hashedPasswd, true);
    }

    void doBusy() {
        myCard.setBoolFor("available", false);
    }

    void doAvailable() {
        myCard.setBoolFor("available", true);
    }


    public synchronized void enterBusyState() {
        if (!isBusy) {
            doBusy();
            isBusy = true;
        }
    }

    public synchronized void enterAvailableState() {
        if (isBusy) {
            doAvailable();
            isBusy = false;
        }
    }

    void adjustBusyButton() {
        if (isBusy && myCard.boolFor("available")) {
            //Made available from elsewhere; follow the card
            isBusy = false;
        } else if (!isBusy && !myCard.boolFor("available")) {
            //Made busy from elsewhere; follow the card
            isBusy = true;
        }
    }

    //
    //Get the peer menu
    //
    public PopupMenu getMenu() {
        if (_addresseeMenu == null) {
            _addresseeMenu = new PopupMenu();
        }

        _addresseeMenu.discardAllItems();

        //Add all the top level nodes to the menu
        TreeNode node = mainWindow.getMainPeerGroup().getChild();
        while (node != null) {
            PeerVizCard card = ((PeerNode) node).getPeerCard();
            if (card.stringFor("pcp") != null) {
                NodePopupMenuItem item = new NodePopupMenuItem(_addresseeMenu,
                        null,
                        node,
                        "Address-To");
            }

            node = node.getSibling();
        }

        return _addresseeMenu;
    }

    public void modalPopupMenuSession(PopupMenu menu, int atX, int atY) {
        menu.popupAbsolute(atX, atY);
        beginModalSessionForView(menu);

        Event ev;

        drawAllDirtyViews();
        while (menu.isUp()) {
            ev = eventLoop().getNextEvent();

            try {
                eventLoop().processEvent(ev);
            } catch (Exception e) {
                if (Debug.on) Debug.printException(e, true);
                if (Debug.on) Debug.debugln("Restarting modal PopupMenu event loop");
            }
        }
        endModalSessionForView(menu);
    }

    public boolean windowWillShow(Window window) {
        return true;
    }

    public void windowDidShow(Window window) {
    }

    public boolean windowWillHide(Window window) {
        return true;
    }

    public void windowDidHide(Window window) {
        if (window == mainWindow) {
            stopRunning();
        }
    }

    public void windowDidBecomeMain(Window window) {
    }

    public void windowDidResignMain(Window window) {
    }

    public void windowWillSizeBy(Window window, Size delta) {
    }

    //
    //DingletHarness implementation
    //

    //Get the HostedVizCard representing me
    public HostedVizCard hostedVizCard() {
        return myCard;
    }

    //Get our implementation's card for the given URL
    public PeerVizCard cardForURL(URL peerURL) {
        PeerVizCard card = Vizodex.findPeer(peerURL);

        if (card == null) {
            card = PeerVizCard.cardFor(peerURL);
            //If we are already online, subscribe to anyone found
            if (myCard.isConnected())
                card.beginSubscriptionThrough(whodpService);
        }
        return card;
    }

    //Queue the Dinglet to the DingletHarness, so that it will be retained
    //until handled.
    public void addPending(Dinglet dinglet) {
        addPending(dinglet, true);
    }

    public void addPending(Dinglet dinglet, boolean doSubscribe) {
        PeerVizCard card = dinglet.primaryPeerCard();

        if (dinglet != null && card != null) {
            card.addPendingEvent(dinglet);

            if (!vizodex.containsPeer(card) && (switchboardCard != card))
                //Add the new peer to the top of the main Vizodex
                vizodex.addPeerTop(card);

            if (doSubscribe)
                myCard.considerRetryingSubscription(card);

            if (myCard.isOnline() && !myCard.isAvailable()) {
                DingSoundSet.play("sounds.busyDing");
            } else {
                DingSoundSet.play("sounds.ding");
            }
        }

        mainWindow.noteDinglet(dinglet);
    }

    //Notify the DingletHarness that the dinglet has been handled and is of no further use.
    public void handledDinglet(Dinglet dinglet) {
    }

    //Caller claims that the local file has been accepted and used.
    public void acceptFile(String localFileName) {
    }

    //Get the DingletHarness's interpretation of the peer card for the URL
    public PeerVizCard findPeer(URL url) {
        getMainVizodex();
        return Vizodex.findPeer(url);
    }

    public void alertError(String text) {
        Alert.error(text);
    }

    public void alertNotify(String text) {
        Alert.notify(text);
    }

    void dummy() {
    }
}
