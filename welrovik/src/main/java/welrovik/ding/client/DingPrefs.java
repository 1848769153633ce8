package welrovik.ding.client;

import welrovik.ding.util.WatchableI;
import welrovik.ding.util.WatcherI;
import welrovik.util.Config;
import welrovik.util.ConfigBadPathException;
import welrovik.util.Debug;
import welrovik.util.PlatformUtils;

import com.objectspace.jgl.HashSet;
import com.objectspace.jgl.predicates.IdenticalTo;

import java.io.File;
import java.util.Enumeration;

/**
 * DingPrefs is a persistent catalog of configuration data for this client
 * installation.
 */
public class DingPrefs
    extends Config
    implements WatchableI, DingPreferences
{
    private static DingPrefs _instance;
    /**
     * Holds the watchers of this instance only. It is built with IdenticalTo and with duplicates
     * disallowed, so the same object added twice is kept once, while two distinct but equal
     * watchers are both kept. It has no initializer and is filled in setDefaults. setDefaults
     * leaves an existing set alone, so registered watchers survive a repeated defaults pass.
     */
    private HashSet _watchers;
    
    /**
     * Constructs a DingPrefs with a specific root path
     *
     * @param path the root path
     */
    public DingPrefs(String path)
    {
        this(null, path);
    }
    
    /**
     * Constructs a DingPrefs with a default root path of the user profile 
     * directory plus the name of the current config.
     */
    public DingPrefs()
    {
        // The path is the user profile directory, the platform separator and the name of the
        // config active at construction time. For example, profile "/home/u/.ding" and name
        // "prefs" give "/home/u/.ding/prefs" where the separator is "/".
        this(null, Main.getUserProfileDirectory() + File.separator + getConfig().getName());
    }
    
    /**
     * Constructs a DingPrefs with a specific site defaults file and root path.
     *
     * @param siteDefaults the site defaults file
     * @param path the root path
     */
    public DingPrefs(String siteDefaults, String path)
    {
        super(null, siteDefaults, path);
    }

    ///////////////////////////////////////////////////////////////////////////
    // RESET METHOD
    ///////////////////////////////////////////////////////////////////////////

    public void reset()
    {
        // The base reset runs before the migration, so the migration works on the state it leaves.
        // Watchers are informed only after the migration, so they never see the unmigrated entry.
        super.reset();

        // Migrate the old first directory entry of "v10b" versions

        String oldVersion = getStringValue("dingclient.version");
        // Only a stored version starting with "v10b", such as "v10b2", triggers the migration; a
        // missing version skips it.
        if (oldVersion != null && oldVersion.startsWith("v10b"))
        {
            // This is the same directory 1 entry that setDefaults fills.
            String oldDirPath = "directory" + SEPARATOR + "1" + SEPARATOR;
            String oldName = getStringValue(oldDirPath + "name");
            // Only an entry whose name still starts with "Welrovik" is rewritten, so a directory
            // 1 the user has renamed is left alone.
            if (oldName.startsWith("Welrovik"))
            {
                // Only name, logoImage and url change; host, port, searchbase and enabled keep
                // their stored values. These three values must match the directory 1 defaults in
                // setDefaults.
                putStringValue(oldDirPath + "name", "Ding! Peer Finder");
                putStringValue(oldDirPath + "logoImage", "peerfind.gif");
                putStringValue(oldDirPath + "url", "http://www.peerfind.example/ding/PeerFind");
            }
        }
        
        // Inform observers
        inform();
    }
    
	///////////////////////////////////////////////////////////////////////////
	// STATIC METHODS
	///////////////////////////////////////////////////////////////////////////

    /**
     * Constructs and sets a preferences catalog with a specific path.
     *
     * @param path the root path
     * @return the catalog
     */
    public static DingPrefs setDingPrefs(String path)
    {
        // Builds a catalog rooted at path and makes it current, as the overload below does.
        return setDingPrefs(new DingPrefs(path));
    }
    
    /**
     * Sets a preferences catalog.
     *
     * @param prefs the catalog
     * @return the catalog
     */
    public static DingPrefs setDingPrefs(DingPrefs prefs)
    {
        // Replaces the catalog behind every static accessor. Watchers registered on the previous
        // instance stay with it and are not carried over to the new one.
        _instance = prefs;
        // Keeps Config's active config the same object as _instance.
        setConfig(_instance);
        return _instance;
    }
    
    /**
     * Returns the active preferences catalog. If the catalog has not previously
     * been set, a default catalog is created and set active.
     *
     * @return the catalog
     */
    public static DingPrefs getDingPrefs()
    {
        // Any static accessor lands here first, so with nothing set, even a plain read creates and
        // installs a default catalog as a side effect.
        if (_instance == null)
        {
            // The default constructor builds its path from getConfig(), that is, from the config
            // active before this one replaces it.
            _instance = new DingPrefs();
            setConfig(_instance);
        }
        return _instance;
    }

    ///////////////////////////////////////////////////////////////////////////
    // ACCESSODEX ACCESSORS
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Returns the main accessodex.
     *
     * @return the accessodex
     */
    public static String mainAccessodex()
    {
        return getString("accessodex.main");
    }
    
    /**
     * Sets the main accessodex.
     *
     * @param path the accessodex
     */
    public static void setMainAccessodex(String path)
    {
        putString("accessodex.main", path);
    }
    
    /**
     * Returns whether access requests are automatically approved by default.
     *
     * @return whether approval is automatic
     */
    public static boolean approveByDefault()
    {
        return getBoolean("accessodex.approveByDefault");
    }
    
    /**
     * Sets whether access requests are automatically approved by default.
     *
     * @param auto whether approval is automatic
     */
    public static void setApproveByDefault(boolean auto)
    {
        putBoolean("accessodex.approveByDefault", auto);
    }
    
    /**
     * Returns whether the user is notified of new access requests.
     *
     * @return whether the user is notified
     */
    public static boolean notifyOfNew()
    {
        return getBoolean("accessodex.notifyOfNew");
    }
    
    /**
     * Sets whether the user is notified of new access requests.
     *
     * @param notify whether the user is notified
     */
    public static void setNotifyOfNew(boolean notify)
    {
        putBoolean("accessodex.notifyOfNew", notify);
    }

    ///////////////////////////////////////////////////////////////////////////
    // VIZODEX ACCESSORS
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Returns the main vizodex.
     *
     * @return the vizodex
     */
    public static String mainVizodex()
    {
        return getString("vizodex.main");
    }
    
    /**
     * Sets the main vizodex.
     *
     * @param path the vizodex
     */
    public static void setMainVizodex(String path)
    {
        putString("vizodex.main", path);
    }
    
    /**
     * Returns the Ding client's service port.
     *
     * @return the service port
     */
    public static int servicePort()
    {
        // Read through getInt, so a malformed or missing port entry ends the process instead of
        // yielding a default.
        return getInt("dingclient.port");
    }
    
    /**
     * Sets the Ding client's service port.
     *
     * @param port the service port
     */
    public static void setServicePort(int port)
    {
        putInt("dingclient.port", port);
    }
    
    /**
     * Returns the Ding client's version.
     *
     * @return the version
     */
    public static String version()
    {
        return getString("dingclient.version");
    }

    /**
     * Sets the Ding client's version.
     *
     * @param version the version
     */
    public static void setVersion(String version)
    {
        putString("dingclient.version", version);
    }
    
    /**
     * Returns whether offline users should be shown.
     *
     * @return whether offline users should be shown
     */
    public static boolean showOffline()
    {
        return getBoolean("vizodex.showOffline");
    }
    
    /**
     * Sets whether offline users should be shown.
     *
     * @param show whether offline users should be shown
     */
    public static void setShowOffline(boolean show)
    {
        putBoolean("vizodex.showOffline", show);
    }
    
    /**
     * Returns whether a Ding'ed user should be moved to the top of the vizodex.
     *
     * @return whether the user should be moved to the top
     */
    public static boolean moveToTopOnDing()
    {
        return getBoolean("vizodex.moveToTopOnDing");
    }
    
    /**
     * Sets whether a Ding'ed user should be moved to the top of the vizodex.
     *
     * @param move whether the user should be moved to the top
     */
    public static void setMoveToTopOnDing(boolean move)
    {
        putBoolean("vizodex.moveToTopOnDing", move);
    }
    
    /**
     * Returns the doing style.
     *
     * @return the doing style
     */
    public static String doingStyle()
    {
        return getString("vizodex.doingStyle");
    }
    
    /**
     * Sets the doing style.
     *
     * @param style the doing style
     */
    public static void setDoingStyle(String style)
    {
        putString("vizodex.doingStyle", style);
    }
    
    /**
     * Returns the sort order of the vizodex.
     *
     * @return the sort order of the vizodex
     */
    public static String vizodexSortOrder()
    {
        return getString("vizodex.sortOrder");
    }
    
    /**
     * Sets the sort order of the vizodex.
     *
     * @param order the sort order of the vizodex
     */
    public static void setVizodexSortOrder(String order)
    {
        putString("vizodex.sortOrder", order);
    }

    ///////////////////////////////////////////////////////////////////////////
    // INBOX ACCESSORS
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Returns whether IM contents should be kept in the inbox.
     *
     * @return whether IM contents should be kept
     */
    public static boolean inboxKeepIMs()
    {
        return getBoolean("inbox.keepIMs");
    }
    
    /**
     * Sets whether IM contents should be kept in the inbox.
     *
     * @param keep whether IM contents should be kept
     */
    public static void setInboxKeepIMs(boolean keep)
    {
        putBoolean("inbox.keepIMs", keep);
    }
    
    /**
     * Returns whether chat requests should be kept in the inbox.
     *
     * @return whether chat requests should be kept
     */
    public static boolean inboxKeepChatRequests()
    {
        return getBoolean("inbox.keepChatRequests");
    }
    
    /**
     * Sets whether chat requests should be kept in the inbox.
     *
     * @param keep whether chat requests should be kept
     */
    public static void setInboxKeepChatRequests(boolean keep)
    {
        putBoolean("inbox.keepChatRequests", keep);
    }
    
    /**
     * Returns whether file payloads should be kept in the inbox.
     *
     * @return whether file payloads should be kept
     */
    public static boolean inboxKeepFiles()
    {
        return getBoolean("inbox.keepFiles");
    }
    
    /**
     * Sets whether file payloads should be kept in the inbox.
     *
     * @param keep whether file payloads should be kept
     */
    public static void setInboxKeepFiles(boolean keep)
    {
        putBoolean("inbox.keepFiles", keep);
    }
    
    /**
     * Returns whether application notices should be kept in the inbox.
     *
     * @return whether application notices should be kept
     */
    public static boolean inboxKeepApps()
    {
        return getBoolean("inbox.keepApps");
    }
    
    /**
     * Sets whether application notices should be kept in the inbox.
     *
     * @param keep whether application notices should be kept
     */
    public static void setInboxKeepApps(boolean keep)
    {
        putBoolean("inbox.keepApps", keep);
    }

    ///////////////////////////////////////////////////////////////////////////
    // OUTBOX ACCESSORS
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Returns whether IM contents should be kept in the outbox.
     *
     * @return whether IM contents should be kept
     */
    public static boolean outboxKeepIMs()
    {
        return getBoolean("outbox.keepIMs");
    }

    /**
     * Sets whether IM contents should be kept in the outbox.
     *
     * @param keep whether IM contents should be kept
     */
    public static void setOutboxKeepIMs(boolean keep)
    {
        putBoolean("outbox.keepIMs", keep);
    }

    /**
     * Returns whether chat requests should be kept in the outbox.
     *
     * @return whether chat requests should be kept
     */
    public static boolean outboxKeepChatRequests()
    {
        return getBoolean("outbox.keepChatRequests");
    }

    /**
     * Sets whether chat requests should be kept in the outbox.
     *
     * @param keep whether chat requests should be kept
     */
    public static void setOutboxKeepChatRequests(boolean keep)
    {
        putBoolean("outbox.keepChatRequests", keep);
    }

    /**
     * Returns whether file payloads should be kept in the outbox.
     *
     * @return whether file payloads should be kept
     */
    public static boolean outboxKeepFiles()
    {
        return getBoolean("outbox.keepFiles");
    }

    /**
     * Sets whether file payloads should be kept in the outbox.
     *
     * @param keep whether file payloads should be kept
     */
    public static void setOutboxKeepFiles(boolean keep)
    {
        putBoolean("outbox.keepFiles", keep);
    }

    /**
     * Returns whether application notices should be kept in the outbox.
     *
     * @return whether application notices should be kept
     */
    public static boolean outboxKeepApps()
    {
        return getBoolean("outbox.keepApps");
    }

    /**
     * Sets whether application notices should be kept in the outbox.
     *
     * @param keep whether application notices should be kept
     */
    public static void setOutboxKeepApps(boolean keep)
    {
        putBoolean("outbox.keepApps", keep);
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // EVENTS ACCESSORS
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Returns whether idle sensing is turned on.
     *
     * @return whether idle sensing is turned on
     */
    public static boolean idleSensing()
    {
        return getBoolean("events.idleSensing");
    }
    
    /**
     * Sets whether idle sensing is turned on.
     *
     * @param on whether idle sensing is turned on
     */
    public static void setIdleSensing(boolean on)
    {
        putBoolean("events.idleSensing", on);
    }
    
    /**
     * Returns whether notification windows pop up automatically.
     *
     * @return whether notification windows pop up automatically
     */
    public static boolean autoPop()
    {
        return getBoolean("events.autoPop");
    }
    
    /**
     * Sets whether notification windows pop up automatically.
     *
     * @param auto whether notification windows pop up automatically
     */
    public static void setAutoPop(boolean auto)
    {
        putBoolean("events.autoPop", auto);
    }
    
    /**
     * Returns a string describing how to notify the user of an event.
     *
     * @return how the user is notified
     */
    public static String notifyEvents()
    {
        return getString("events.notify");
    }
    
    /**
     * Sets a string describing how to notify the user of an event.
     *
     * @param notify how the user is notified
     */
    public static void setNotifyEvents(String notify)
    {
        putString("events.notify", notify);
    }
    
    /**
     * Returns whether watchers are qualified.
     *
     * @return whether watchers are qualified
     */
    public static boolean qualifyWatchers()
    {
        return getBoolean("events.qualifyWatchers");
    }
    
    /**
     * Sets whether watchers are qualified.
     *
     * @param qualify whether watchers are qualified
     */
    public static void setQualifyWatchers(boolean qualify)
    {
        putBoolean("events.qualifyWatchers", qualify);
    }
    
    /**
     * Returns the busy timeout in seconds.
     *
     * @return the busy timeout in seconds
     */
    public static int busyTimeout()
    {
        // Value in seconds; like any getInt read, a malformed entry ends the process.
        return getInt("events.busyTimeout");
    }
    
    /**
     * Sets the busy timeout in seconds.
     *
     * @param seconds the busy timeout in seconds
     */
    public static void setBusyTimeout(int seconds)
    {
        putInt("events.busyTimeout", seconds);
    }
    
    /**
     * Returns the offline timeout in seconds.
     *
     * @return the offline timeout in seconds
     */
    public static int offlineTimeout()
    {
        return getInt("events.offlineTimeout");
    }
    
    /**
     * Sets the offline timeout in seconds.
     *
     * @param seconds the offline timeout in seconds
     */
    public static void setOfflineTimeout(int seconds)
    {
        putInt("events.offlineTimeout", seconds);
    }

    ///////////////////////////////////////////////////////////////////////////
    // IMAGES ACCESSORS
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * Returns the image to be used for the logo.
     *
     * @return the filename of the image
     */
    public static String logoImage()
    {
        return getString("images.logo");
    }
    
    /**
     * Sets the image to be used for the logo.
     *
     * @param image the filename of the image
     */
    public static void setLogoImage(String image)
    {
        putString("images.logo", image);
    }
    
    /**
     * Returns the image to be used for the main menu icon.
     *
     * @return the filename of the image
     */
    public static String dingMenuImage()
    {
        return getString("images.dingmenu");
    }
    
    /**
     * Sets the image to be used for the main menu icon.
     *
     * @param image the filename of the image
     */
    public static void setDingMenuImage(String image)
    {
        putString("images.dingmenu", image);
    }
    
    /**
     * Returns the image to be used for status "connected".
     *
     * @return the filename of the image
     */
    public static String connectedImage()
    {
        return getString("images.connected");
    }
    
    /**
     * Sets the image to be used for status "connected".
     *
     * @param image the filename of the image
     */
    public static void setConnectedImage(String image)
    {
        putString("images.connected", image);
    }
    
    /**
     * Returns the image to be used for status "disconnected".
     *
     * @return the filename of the image
     */
    public static String disconnectedImage()
    {
        return getString("images.disconnected");
    }

    /**
     * Sets the image to be used for status "disconnected".
     *
     * @param image the filename of the image
     */
    public static void setDisconnectedImage(String image)
    {
        putString("images.disconnected", image);
    }

    /**
     * Returns the image to be used for status "available".
     *
     * @return the filename of the image
     */
    public static String availableImage()
    {
        return getString("images.available");
    }
    
    /**
     * Sets the image to be used for status "available".
     *
     * @param image the filename of the image
     */
    public static void setAvailableImage(String image)
    {
        putString("images.available", image);
    }
    
    /**
     * Returns the image to be used for status "busy".
     *
     * @return the filename of the image
     */
    public static String busyImage()
    {
        return getString("images.busy");
    }
    
    /**
     * Sets the image to be used for status "busy".
     *
     * @param image the filename of the image
     */
    public static void setBusyImage(String image)
    {
        putString("images.busy", image);
    }
    
    /**
     * Returns the image to be used for a user.
     *
     * @return the filename of the image
     */
    public static String userImage()
    {
        return getString("images.user");
    }
    
    /**
     * Sets the image to be used for a user.
     *
     * @param image the filename of the image
     */
    public static void setUserImage(String image)
    {
        putString("images.user", image);
    }
    
    /**
     * Returns the image to be used for an offline user.
     *
     * @return the filename of the image
     */
    public static String userOffImage()
    {
        return getString("images.userOff");
    }
    
    /**
     * Sets the image to be used for an offline user.
     *
     * @param image the filename of the image
     */
    public static void setUserOffImage(String image)
    {
        putString("images.userOff", image);
    }
    
    /**
     * Returns the image to be used for a busy user.
     *
     * @return the filename of the image
     */
    public static String userBusyImage()
    {
        return getString("images.userBusy");
    }
    
    /**
     * Sets the image to be used for a busy user.
     *
     * @param image the filename of the image
     */
    public static void setUserBusyImage(String image)
    {
        putString("images.userBusy", image);
    }
    
    /**
     * Returns the image to be used for a user with an error.
     *
     * @return the filename of the image
     */
    public static String userErrorImage()
    {
        return getString("images.userError");
    }
    
    /**
     * Sets the image to be used for a user with an error.
     *
     * @param image the filename of the image
     */
    public static void setUserErrorImage(String image)
    {
        putString("images.userError", image);
    }
    
    /**
     * Returns the image to be used for denied access to another user.
     *
     * @return the filename of the image
     */
    public static String userDeniedImage()
    {
        return getString("images.userDenied");
    }
    
    /**
     * Sets the image to be used for denied access to another user.
     *
     * @param image the filename of the image
     */
    public static void setUserDeniedImage(String image)
    {
        putString("images.userDenied", image);
    }
    
    /**
     * Returns the image to be used for an unknown user.
     *
     * @return the filename of the image
     */
    public static String userUnknownImage()
    {
        return getString("images.userUnknown");
    }
    
    /**
     * Sets the image to be used for an unknown user.
     *
     * @param image the filename of the image
     */
    public static void setUserUnknownImage(String image)
    {
        putString("images.userUnknown", image);
    }

    /**
     * Returns the image to be used for a user being contacted.
     *
     * @return the filename of the image
     */
    public static String userConnectingImage()
    {
        return getString("images.userConnecting");
    }

    /**
     * Sets the image to be used for a user being contacted.
     *
     * @param image the filename of the image
     */
    public static void setUserConnectingImage(String image)
    {
        putString("images.userConnecting", image);
    }

    /**
     * Returns the image to be used for the switchboard.
     *
     * @return the filename of the image
     */
    public static String switchboardImage()
    {
        return getString("images.switchboard");
    }
    
    /**
     * Sets the image to be used for the switchboard.
     *
     * @param image the filename of the image
     */
    public static void setSwitchboardImage(String image)
    {
        putString("images.switchboard", image);
    }
    
    /**
     * Returns the image to be used for retry.
     *
     * @return the filename of the image
     */
    public static String retryImage()
    {
        return getString("images.retry");
    }

    /**
     * Sets the image to be used for retry.
     *
     * @param image the filename of the image
     */
    public static void setRetryImage(String image)
    {
        putString("images.retry", image);
    }

    /**
     * Returns the image to be used for a user with a connection error.
     *
     * @return the filename of the image
     */
    public static String userConnectErrorImage()
    {
        return getString("images.userConnectError");
    }

    /**
     * Sets the image to be used for a user with a connection error.
     *
     * @param image the filename of the image
     */
    public static void setUserConnectErrorImage(String image)
    {
        putString("images.userConnectError", image);
    }

    /**
     * Returns the image to be used for flashing a user.
     *
     * @return the filename of the image
     */
    public static String userFlashImage()
    {
        return getString("images.userFlash");
    }

    /**
     * Sets the image to be used for flashing a user.
     *
     * @param image the filename of the image
     */
    public static void setUserFlashImage(String image)
    {
        putString("images.userFlash", image);
    }

    /**
     * Returns the image to be used for a group of users.
     *
     * @return the filename of the image
     */
    public static String groupImage()
    {
        return getString("images.group");
    }
    
    /**
     * Sets the image to be used for a group of users.
     *
     * @param image the filename of the image
     */
    public static void setGroupImage(String image)
    {
        putString("images.group", image);
    }
    
    /**
     * Returns the image to be used for flashing a group of users.
     *
     * @return the filename of the image
     */
    public static String groupFlashImage()
    {
        return getString("images.groupFlash");
    }
    
    /**
     * Sets the image to be used for flashing a group of users.
     *
     * @param image the filename of the image
     */
    public static void setGroupFlashImage(String image)
    {
        putString("images.groupFlash", image);
    }
    
    /**
     * Returns the image to be used to describe an instant message.
     *
     * @return the filename of the image
     */
    public static String imImage()
    {
        return getString("images.im");
    }
    
    /**
     * Sets the image to be used to describe an instant message.
     *
     * @param image the filename of the image
     */
    public static void setIMImage(String image)
    {
        putString("images.im", image);
    }
    
    /**
     * Returns the image to be used to describe a file payload.
     *
     * @return the filename of the image
     */
    public static String fileImage()
    {
        return getString("images.file");
    }
    
    /**
     * Sets the image to be used to describe a file payload.
     *
     * @param image the filename of the image
     */
    public static void setFileImage(String image)
    {
        putString("images.file", image);
    }
    
    /**
     * Returns the image to be used to describe a chat request.
     *
     * @return the filename of the image
     */
    public static String chatImage()
    {
        return getString("images.chat");
    }
    
    /**
     * Sets the image to be used to describe a chat request.
     *
     * @param image the filename of the image
     */
    public static void setChatImage(String image)
    {
        putString("images.chat", image);
    }
    
    /**
     * Returns the image to be used to describe an application notice.
     *
     * @return the filename of the image
     */
    public static String appImage()
    {
        return getString("images.app");
    }
    
    /**
     * Sets the image to be used to describe an application notice.
     *
     * @param image the filename of the image
     */
    public static void setAppImage(String image)
    {
        putString("images.app", image);
    }
    
    /**
     * Returns the image to be used to describe a whiteboard.
     *
     * @return the filename of the image
     */
    public static String whiteboardImage()
    {
        return getString("images.whiteboard");
    }
    
    /**
     * Sets the image to be used to describe a whiteboard.
     *
     * @param image the filename of the image
     */
    public static void setWhiteboardImage(String image)
    {
        putString("images.whiteboard", image);
    }
    
    /**
     * Returns the image to be used to show the user is Elsewhere.
     *
     * @return the filename of the image
     */
    public static String elsewhereImage()
    {
        return getString("images.elsewhere");
    }
    
    /**
     * Sets the image to be used to show the user is Elsewhere.
     *
     * @param image the filename of the image
     */
    public static void setElsewhereImage(String image)
    {
        putString("images.elsewhere", image);
    }
    
    /**
     * Returns the image to be used to show the user is Unavailable.
     *
     * @return the filename of the image
     */
    public static String unavailableImage()
    {
        return getString("images.unavailable");
    }
    
    /**
     * Sets the image to be used to show the user is Unavailable.
     *
     * @param image the filename of the image
     */
    public static void setUnavailableImage(String image)
    {
        putString("images.unavailable", image);
    }
    
    /**
     * Returns the image to be used for a watcher.
     *
     * @return the filename of the image
     */
    public static String watcherImage()
    {
        return getString("images.watcher");
    }

    /**
     * Sets the image to be used for a watcher.
     *
     * @param image the filename of the image
     */
    public static void setWatcherImage(String image)
    {
        putString("images.watcher", image);
    }
    
    /**
     * Returns the image to be used for a group of watchers.
     *
     * @return the filename of the image
     */
    public static String watcherGroupImage()
    {
        return getString("images.watcherGroup");
    }
    
    /**
     * Sets the image to be used for a group of watchers.
     *
     * @param image the filename of the image
     */
    public static void setWatcherGroupImage(String image)
    {
        putString("images.watcherGroup", image);
    }
    
    /**
     * Returns the image to be used for an offline watcher.
     *
     * @return the filename of the image
     */
    public static String watcherOffImage()
    {
        return getString("images.watcherOff");
    }
    
    /**
     * Sets the image to be used for an offline watcher.
     *
     * @param image the filename of the image
     */
    public static void setWatcherOffImage(String image)
    {
        putString("images.watcherOff", image);
    }
    
    /**
     * Returns the image to be used for a denied watcher.
     *
     * @return the filename of the image
     */
    public static String watcherDeniedImage()
    {
        return getString("images.watcherDenied");
    }
    
    /**
     * Sets the image to be used for a denied watcher.
     *
     * @param image the filename of the image
     */
    public static void setWatcherDeniedImage(String image)
    {
        putString("images.watcherDenied", image);
    }
    
    /**
     * Returns the image to be used for the inbox.
     *
     * @return the filename of the image
     */
    public static String inboxImage()
    {
        return getString("images.inbox");
    }
    
    /**
     * Sets the image to be used for the inbox.
     *
     * @param image the filename of the image
     */
    public static void setInboxImage(String image)
    {
        putString("images.inbox", image);
    }
    
    /**
     * Returns the image to be used for the outbox.
     *
     * @return the filename of the image
     */
    public static String outboxImage()
    {
        return getString("images.outbox");
    }
    
    /**
     * Sets the image to be used for the outbox.
     *
     * @param image the filename of the image
     */
    public static void setOutboxImage(String image)
    {
        putString("images.outbox", image);
    }
    
    /**
     * Returns the image to be used for the trash.
     *
     * @return the filename of the image
     */
    public static String trashImage()
    {
        return getString("images.trash");
    }
    
    /**
     * Sets the image to be used for the trash.
     *
     * @param image the filename of the image
     */
    public static void setTrashImage(String image)
    {
        putString("images.trash", image);
    }
    
    /**
     * Returns the image to be used for info.
     *
     * @return the filename of the image
     */
    public static String infoImage()
    {
        return getString("images.info");
    }
    
    /**
     * Sets the image to be used for info.
     *
     * @param image the filename of the image
     */
    public static void setInfoImage(String image)
    {
        putString("images.info", image);
    }
    
    /**
     * Returns the image to be used for prefs.
     *
     * @return the filename of the image
     */
    public static String prefsImage()
    {
        return getString("images.prefs");
    }
    
    /**
     * Sets the image to be used for prefs.
     *
     * @param image the filename of the image
     */
    public static void setPrefsImage(String image)
    {
        putString("images.prefs", image);
    }
    
    /**
     * Returns the image to be used for help.
     *
     * @return the filename of the image
     */
    public static String helpImage()
    {
        return getString("images.help");
    }
    
    /**
     * Sets the image to be used for help.
     *
     * @param image the filename of the image
     */
    public static void setHelpImage(String image)
    {
        putString("images.help", image);
    }

    ///////////////////////////////////////////////////////////////////////////
    // SOUNDS ACCESSORS
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Returns whether any sounds are on.
     *
     * @return whether any sounds are on
     */
    public static boolean soundsOn()
    {
        return getBoolean("sounds.soundsOn");
    }
    
    /**
     * Sets whether any sounds are on.
     *
     * @param on whether any sounds are on
     */
    public static void setSoundsOn(boolean on)
    {
        putBoolean("sounds.soundsOn", on);
    }
    
    /**
     * Returns the current sound scheme.
     *
     * @return the current sound scheme
     */
    public static final String soundScheme()
    {
        return getString("sounds.scheme");
    }
    
    /**
     * Sets the current sound scheme.
     *
     * @param scheme the current sound scheme
     */
    public static void setSoundScheme(String scheme)
    {
        putString("sounds.scheme", scheme);
    }
    
    /**
     * Returns the connect sound, prefixed with the sound scheme.
     *
     * @return the filename of the sound
     */
    public static String connectSound()
    {
        // The stored entry is a bare file name, and the scheme is prefixed on every read. With the
        // defaults this returns "default/connect.au". Pass only the bare name to setConnectSound,
        // since storing this result would read back as "default/default/connect.au". A missing
        // entry reads as "default/null", because string concatenation renders null that way.
        return soundScheme() + "/" + getString("sounds.connect");
    }
    
    /**
     * Sets the connect sound.
     *
     * @param sound the filename of the sound
     */
    public static void setConnectSound(String sound)
    {
        // Store the bare file name only; the scheme is added by the getter.
        putString("sounds.connect", sound);
    }

    /**
     * Returns the disconnect sound, prefixed with the sound scheme.
     *
     * @return the filename of the sound
     */
    public static String disconnectSound()
    {
        return soundScheme() + "/" + getString("sounds.disconnect");
    }
    
    /**
     * Sets the disconnect sound.
     *
     * @param sound the filename of the sound
     */
    public static void setDisconnectSound(String sound)
    {
        putString("sounds.disconnect", sound);
    }

    /**
     * Returns the available sound, prefixed with the sound scheme.
     *
     * @return the filename of the sound
     */
    public static String availableSound()
    {
        return soundScheme() + "/" + getString("sounds.available");
    }
    
    /**
     * Sets the available sound.
     *
     * @param sound the filename of the sound
     */
    public static void setAvailableSound(String sound)
    {
        putString("sounds.available", sound);
    }

    /**
     * Returns the busy sound, prefixed with the sound scheme.
     *
     * @return the filename of the sound
     */
    public static String busySound()
    {
        return soundScheme() + "/" + getString("sounds.busy");
    }
    
    /**
     * Sets the busy sound.
     *
     * @param sound the filename of the sound
     */
    public static void setBusySound(String sound)
    {
        putString("sounds.busy", sound);
    }

    /**
     * Returns the ding sound, prefixed with the sound scheme.
     *
     * @return the filename of the sound
     */
    public static String dingSound()
    {
        return soundScheme() + "/" + getString("sounds.ding");
    }
    
    /**
     * Sets the ding sound.
     *
     * @param sound the filename of the sound
     */
    public static void setDingSound(String sound)
    {
        putString("sounds.ding", sound);
    }

    /**
     * Returns the busy ding sound, prefixed with the sound scheme.
     *
     * @return the filename of the sound
     */
    public static String busyDingSound()
    {
        return soundScheme() + "/" + getString("sounds.busyDing");
    }
    
    /**
     * Sets the busy ding sound.
     *
     * @param sound the filename of the sound
     */
    public static void setBusyDingSound(String sound)
    {
        putString("sounds.busyDing", sound);
    }

    /**
     * Returns the alert sound, prefixed with the sound scheme.
     *
     * @return the filename of the sound
     */
    public static String alertSound()
    {
        return soundScheme() + "/" + getString("sounds.alert");
    }
    
    /**
     * Sets the alert sound.
     *
     * @param sound the filename of the sound
     */
    public static void setAlertSound(String sound)
    {
        putString("sounds.alert", sound);
    }

    /**
     * Returns the chat alert sound, prefixed with the sound scheme.
     *
     * @return the filename of the sound
     */
    public static String chatAlertSound()
    {
        return soundScheme() + "/" + getString("sounds.chatAlert");
    }
    
    /**
     * Sets the chat alert sound.
     *
     * @param sound the filename of the sound
     */
    public static void setChatAlertSound(String sound)
    {
        putString("sounds.chatAlert", sound);
    }


	///////////////////////////////////////////////////////////////////////////
	// TEXT ACCESSORS
	///////////////////////////////////////////////////////////////////////////

    /**
     * Returns the color of text that describes a user who is online.
     *
     * @return the online text color
     */
    public static int onlineColor()
    {
        // Colors are stored as decimal ints, so a malformed color entry ends the process like any
        // other getInt read.
        return getInt("text.onlineColor");
    }
    
    /**
     * Sets the color of text that describes a user who is online.
     *
     * @param color the online text color
     */
    public static void setOnlineColor(int color)
    {
        putInt("text.onlineColor", color);
    }

    /**
     * Returns the font of text that describes a user who is online.
     *
     * @return the online text font
     */
    public static String onlineFont()
    {
        return getString("text.onlineFont");
    }
    
    /**
     * Sets the font of text that describes a user who is online.
     *
     * @param font the online text font
     */
    public static void setOnlineFont(String font)
    {
        putString("text.onlineFont", font);
    }

    /**
     * Returns the color of text that describes a user who is busy.
     *
     * @return the busy text color
     */
    public static int busyColor()
    {
        return getInt("text.busyColor");
    }
    
    /**
     * Sets the color of text that describes a user who is busy.
     *
     * @param color the busy text color
     */
    public static void setBusyColor(int color)
    {
        putInt("text.busyColor", color);
    }

    /**
     * Returns the font of text that describes a user who is busy.
     *
     * @return the busy text font
     */
    public static String busyFont()
    {
        return getString("text.busyFont");
    }
    
    /**
     * Sets the font of text that describes a user who is busy.
     *
     * @param font the busy text font
     */
    public static void setBusyFont(String font)
    {
        putString("text.busyFont", font);
    }

    /**
     * Returns the color of text that describes a user who is offline.
     *
     * @return the offline text color
     */
    public static int offlineColor()
    {
        return getInt("text.offlineColor");
    }
    
    /**
     * Sets the color of text that describes a user who is offline.
     *
     * @param color the offline text color
     */
    public static void setOfflineColor(int color)
    {
        putInt("text.offlineColor", color);
    }

    /**
     * Returns the font of text that describes a user who is offline.
     *
     * @return the offline text font
     */
    public static String offlineFont()
    {
        return getString("text.offlineFont");
    }
    
    /**
     * Sets the font of text that describes a user who is offline.
     *
     * @param font the offline text font
     */
    public static void setOfflineFont(String font)
    {
        putString("text.offlineFont", font);
    }

    /**
     * Returns the color of doing text.
     *
     * @return the doing text color
     */
    public static int doingColor()
    {
        return getInt("text.doingColor");
    }
    
    /**
     * Sets the color of doing text.
     *
     * @param color the doing text color
     */
    public static void setDoingColor(int color)
    {
        putInt("text.doingColor", color);
    }

    /**
     * Returns the font of doing text.
     *
     * @return the doing text font
     */
    public static String doingFont()
    {
        return getString("text.doingFont");
    }
    
    /**
     * Sets the font of doing text.
     *
     * @param font the doing text font
     */
    public static void setDoingFont(String font)
    {
        putString("text.doingFont", font);
    }

    /**
     * Returns the color of text that describes a user group.
     *
     * @return the group text color
     */
    public static int groupColor()
    {
        return getInt("text.groupColor");
    }
    
    /**
     * Sets the color of text that describes a user group.
     *
     * @param color the group text color
     */
    public static void setGroupColor(int color)
    {
        putInt("text.groupColor", color);
    }

    /**
     * Returns the font of text that describes a user group.
     *
     * @return the group text font
     */
    public static String groupFont()
    {
        return getString("text.groupFont");
    }
    
    /**
     * Sets the font of text that describes a user group.
     *
     * @param font the group text font
     */
    public static void setGroupFont(String font)
    {
        putString("text.groupFont", font);
    }

    ///////////////////////////////////////////////////////////////////////////
    // DIRECTORY ACCESSORS
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Returns an enumeration of the entries under the directory path.
     *
     * @return the enumeration of directories
     */
    public static Enumeration directoryList()
    {
        // Returns null, not an empty enumeration, when the "directory" path is bad, so callers
        // must check for null before iterating.
        return getEnumeration("directory");
    }
    
    /**
     * Returns whether the directory at the given index is enabled.
     *
     * @param index the index
     * @return whether the directory is enabled for use
     */
    public static boolean getDirectoryEnabled(String index)
    {
        // index is an entry name under "directory"; for example "1" reads "directory.1.enabled".
        // The defaults store "yes", which reads as true.
        return getBoolean("directory." + index + ".enabled");
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Set up defaults
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * Sets up default configuration entries.
     */
    public void setDefaults()
    {
        // Construct watchers set if necessary
        if (_watchers == null)
            _watchers = new HashSet(new IdenticalTo(),false, 53, 0.8f);

        // Call super
        super.setDefaults();

        // The main accessodex defaults to user.acc in the user profile directory and is stored in
        // URL form, not as a plain path.
        putStringValue("accessodex.main", PlatformUtils.getFileNameAsURL(Main.getUserProfileDirectory() + File.separator + "user.acc"));
        putBooleanValue("accessodex.approveByDefault", true);
        putBooleanValue("accessodex.notifyOfNew", true);
        
        putIntValue("dingclient.port", DEFAULT_PORT_PATH);

        // Like the accessodex, the main vizodex defaults to a file in the profile directory,
        // stored in URL form.
        putStringValue("vizodex.main", PlatformUtils.getFileNameAsURL(Main.getUserProfileDirectory() + File.separator + "user.viz"));
        putBooleanValue("vizodex.showOffline", true);
        putBooleanValue("vizodex.moveToTopOnDing", false);
        putStringValue("vizodex.doingStyle", "one");
        putStringValue("vizodex.sortOrder", "original");
        
        putBooleanValue("inbox.keepIMs", true);
        putBooleanValue("inbox.keepChatRequests", false);
        putBooleanValue("inbox.keepFiles", false);
        
        putBooleanValue("outbox.keepIMs", true);
        putBooleanValue("outbox.keepChatRequests", false);
        putBooleanValue("outbox.keepFiles", false);

        putBooleanValue("events.idleSensing", true);
        putBooleanValue("events.autoPop", false);
        putStringValue("events.notify", "none");
        putBooleanValue("events.qualifyWatchers", false);
        // In seconds, so the busy timeout defaults to 20 seconds.
        putIntValue("events.busyTimeout", 20);
        // 2 * 60 * 60 = 7200 seconds, that is, two hours.
        putIntValue("events.offlineTimeout", 2 * 60 * 60);
        
        putStringValue("images.logo", "logo.gif");
        putStringValue("images.dingmenu", "dingboxmenu.gif");
        putStringValue("images.connected", "connect-on.gif");
        putStringValue("images.disconnected", "connect-off.gif");
        putStringValue("images.available", "avail-on.gif");
        putStringValue("images.busy", "avail-off.gif");
        putStringValue("images.user", "user.gif");
        putStringValue("images.userOff", "user-off.gif");
        putStringValue("images.userBusy", "user-barricaded.gif");
        putStringValue("images.userError", "user-off-error.gif");
        putStringValue("images.userDenied", "user-denied.gif");
        putStringValue("images.userUnknown", "unknown.gif");
        putStringValue("images.userConnecting", "connecting.gif");
        putStringValue("images.retry", "retry.gif");
        putStringValue("images.userConnectError", "connecting-error.gif");
        putStringValue("images.userFlash", "user-flash.gif");
        putStringValue("images.group", "group.gif");
        putStringValue("images.groupFlash", "group-flash.gif");
        putStringValue("images.im", "im.gif");
        putStringValue("images.file", "file.gif");
        putStringValue("images.chat", "chat.gif");
        putStringValue("images.app", "app.gif");
        putStringValue("images.whiteboard", "whiteboard.gif");
        putStringValue("images.unavailable", "unavailable.gif");
        putStringValue("images.elsewhere", "elsewhere.gif");
        putStringValue("images.watcher", "watcher.gif");
        putStringValue("images.watcherGroup", "watcher-group.gif");
        putStringValue("images.watcherOff", "watcher-off.gif");
        putStringValue("images.watcherDenied", "watcher-denied.gif");
        putStringValue("images.inbox", "inbox.gif");
        putStringValue("images.outbox", "outbox.gif");
        putStringValue("images.trash", "trash.gif");
        putStringValue("images.info", "info.gif");
        putStringValue("images.prefs", "prefs.gif");
        putStringValue("images.help", "help.gif");
        putStringValue("images.switchboard", "switchboard.gif");
        
        putBooleanValue("sounds.soundsOn", true);
        putStringValue("sounds.scheme", "default");
        putStringValue("sounds.connect", "connect.au");
        putStringValue("sounds.disconnect", "disconnect.au");
        putStringValue("sounds.available", "available.au");
        putStringValue("sounds.busy", "busy.au");
        putStringValue("sounds.ding", "ding.au");
        putStringValue("sounds.busyDing", "busyDing.au");
        putStringValue("sounds.alert", "alert.au");
        putStringValue("sounds.chatAlert", "chatAlert.au");
        
        putIntValue("text.onlineColor", DEFAULT_TEXT_ONLINE_COLOR_PATH);
        putStringValue("text.onlineFont", "Serif:bold:12");
        putIntValue("text.busyColor", DEFAULT_TEXT_BUSY_COLOR_PATH);
        putStringValue("text.busyFont", "Serif:bold:12");
        putIntValue("text.offlineColor", DEFAULT_TEXT_OFFLINE_COLOR_PATH);
        putStringValue("text.offlineFont", "Serif:bold:12");
        putIntValue("text.doingColor", DEFAULT_TEXT_DOING_COLOR_PATH);
        putStringValue("text.doingFont", "Serif:italic:12");
        putIntValue("text.groupColor", DEFAULT_TEXT_GROUP_COLOR_PATH);
        putStringValue("text.groupFont", "Serif:bold:14");
        
        // Loggers for all services
        String loggerPath = "logger" + SEPARATOR + "services" + SEPARATOR; 
        // Writes one "term" entry set to "out" for each name in DEFAULT_LOGGER_SERVICES, under
        // logger, services, the service name and term joined by SEPARATOR. An empty list writes no
        // entries.
        for (int i = 0; i < DEFAULT_LOGGER_SERVICES.length; i++)
            putStringValue(loggerPath + DEFAULT_LOGGER_SERVICES[i] + SEPARATOR + "term", "out");

        // Loggers use our log directory
        putStringValue("logger" + SEPARATOR + "dir", "/logs/");

        // Filer basedir
        putStringValue("filer" + SEPARATOR + "basedir", Main.getUserProfileDirectory() + File.separator + "filerstore");
        
        // Quiet persistence
        putBooleanValue("filer" + SEPARATOR + "verbose", false);

        // Default directory info
        String dirPath = "directory" + SEPARATOR + "1" + SEPARATOR; 
        // The name, logoImage and url here must stay equal to the values reset writes during
        // migration, or migrated and fresh installs would end up with different entries.
        putStringValue(dirPath + "name", "Ding! Peer Finder");
        putStringValue(dirPath + "host", "ldap.peerfind.example");
        // Directory ports are stored as strings rather than through putIntValue; 389 is the
        // standard LDAP port, and getIntValue still parses it.
        putStringValue(dirPath + "port", "389");
        putStringValue(dirPath + "searchbase", "");
        // Stored as "yes", which getDirectoryEnabled reads as true.
        putStringValue(dirPath + "enabled", "yes");
        putStringValue(dirPath + "logoImage", "peerfind.gif");
        putStringValue(dirPath + "url", "http://www.peerfind.example/ding/PeerFind");
        
        // Second default directory entry, with the same fields as entry 1.
        dirPath = "directory" + SEPARATOR + "2" + SEPARATOR; 
        putStringValue(dirPath + "name", "Four11 LDAP");
        putStringValue(dirPath + "host", "ldap.four11.com");
        putStringValue(dirPath + "port", "389");
        putStringValue(dirPath + "searchbase", "");
        putStringValue(dirPath + "enabled", "yes");
        putStringValue(dirPath + "logoImage", "four11.gif");
        putStringValue(dirPath + "url", "http://www.four11.com");
    }

    ///////////////////////////////////////////////////////////////////////////
    // Generic Configuration Data Accessors
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * Get a value from the Config
     *
     */
    public String getStringValue(String path)
    {
        String result = "";
        try
        {
            return get(path);
        }
        catch (ConfigBadPathException exception)
        {
            if (Debug.on)
                Debug.println("Bad config path (not to worry): " + path);
            // Callers must handle this null. getBooleanValue reads it as false, getIntValue ends
            // the process, and getString passes it through.
            return null;
        }
    }

    /**
     * Get a value from the Config interface
     *
     */
    public static String getString(String path)
    {
        // May return null when the path is bad.
        DingPrefs pref = getDingPrefs();
        return pref.getStringValue(path);
    }

    /**
     * Puts a value into the Config
     *
     */
    public void putStringValue(String path, String value)
    {
        try
        {
            // A bad path is swallowed here, so a failed write leaves no trace unless Debug is on
            // and the caller gets no signal.
            put(path, value);
        }
        catch (ConfigBadPathException exception)
        {
            if (Debug.on)
                Debug.println("### Bad config path, can't write: " + path);
        }
    }

    /**
     * Puts a value into the Config
     *
     */
    public static void putString(String path, String string)
    {
        DingPrefs pref = getDingPrefs();
        pref.putStringValue(path, string);
    }

    /**
     * Get a boolean value from the Config
     *
     */
    public boolean getBooleanValue(String path)
    {
        boolean result = false;
        String string = getStringValue(path);
        // Matching is exact and case-sensitive. Only "yes" and "true" count as true, so "Yes",
        // "TRUE" or "1" read as false, and so does a missing key.
        if (string != null && ((string.equals("yes")) || (string.equals("true"))))
            result = true;
        return result;
    }

    /**
     * Get a boolean value from the config interface
     *
     */
    public static boolean getBoolean(String path)
    {
        // Like every static helper, this goes through getDingPrefs and works on whichever catalog
        // is current.
        DingPrefs pref = getDingPrefs();
        return pref.getBooleanValue(path);
    }

    /**
     * Put a boolean value into the Config
     *
     */
    public void putBooleanValue(String path, boolean flag)
    {
        // Writes "yes" or "no", never "true" or "false"; getBooleanValue accepts both spellings
        // when reading.
        putStringValue(path, ((flag) ? ("yes") : ("no")));
    }

    /**
     * Put a boolean value into the Config
     *
     */
    public static void putBoolean(String path, boolean flag)
    {
        DingPrefs pref = getDingPrefs();
        pref.putBooleanValue(path, flag);
    }

    /**
     * Get a int value from the Config
     *
     */
    public int getIntValue(String path)
    {
        // A parse failure exits before the return is reached, so this 0 is never returned for a
        // bad or missing value.
        int result = 0;
        String string = getStringValue(path);
        try
        {
            // Parsing accepts only a decimal int with an optional sign. A missing key also ends up
            // here, because getStringValue returns null and parsing null throws
            // NumberFormatException. A value outside the int range, such as "3000000000", throws
            // the same exception. In each case the process ends in the handler below.
            result = (new Integer(string)).intValue();
        }
        catch (NumberFormatException exception)
        {
        	if (Debug.on)
        		Debug.println("### Bad config format: " + path);
        	// A malformed value terminates the program
        	System.exit(1);
        }
        return result;
    }

    /**
     * Get a int value from the Config interface
     *
     */
    public static int getInt(String path)
    {
        DingPrefs pref = getDingPrefs();
        return pref.getIntValue(path);
    }

    /**
     * Put a int value into the Config
     *
     */
    public void putIntValue(String path, int value)
    {
        // The int is stored as its decimal string; for example 7200 becomes "7200", which
        // getIntValue parses back.
        putStringValue(path, (new Integer(value)).toString());
    }

    /**
     * Put a int value into the Config
     *
     */
    public static void putInt(String path, int value)
    {
        DingPrefs pref = getDingPrefs();
        pref.putIntValue(path, value);
    }

    /**
     * Get a enumeration value from the Config
     *
     */
    public Enumeration getEnumerationValue(String path)
    {
        Enumeration result = null;
        try
        {
            // list throws on a bad path, and that case becomes the null result below.
            result = list(path);
        }
        catch (ConfigBadPathException exception)
        {
        	if (Debug.on)
        		Debug.println("### Bad config format: " + path);
        }
        return result;
    }

    /**
     * Get a enumeration value from the Config interface
     *
     */
    public static Enumeration getEnumeration(String path)
    {
        DingPrefs pref = getDingPrefs();
        return pref.getEnumerationValue(path);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Miscellaneous
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Writes the prefs instance
     *
     * @return whether the write was successful
     */
    public static boolean write()
    {
        DingPrefs pref = getDingPrefs();
        // Always writes the current catalog, creating the default one first if none is set; the
        // result is whatever writeData reports.
        return pref.writeData();
    }

    ///////////////////////////////////////////////////////////////////////////
    // INTER-OBJECT SIGNALING METHODS
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Informs watchers that preferences have updated. Does not do event
     * qualification.
     */
    public void inform()
    {
        // Sends a null event and null data to every watcher, which is how a general preferences
        // update is signalled.
        inform(null);
    }
    
    /**
     * Informs watchers that something has happened. Does not do event
     * qualification.
     *
     * @param event the event which has occured
     */
    public void inform(String event)
    {
        inform(event, null);
    }
    
    /**
     * Informs watchers that something has happened. Does not do event
     * qualification.
     *
     * @param event the event which has occured
     * @param data instance data
     */
    public void inform(String event, Object data)
    {
        // Every inform variant uses the set without a null check, so setDefaults must have run on
        // this instance before any watcher is informed.
        Enumeration e = _watchers.elements();
        while (e.hasMoreElements())
        {
            WatcherI watcher = (WatcherI) (e.nextElement());
            // notice is the unqualified call, so every watcher receives every event passed here.
            watcher.notice(this, event, data);
        }
    }

    /**
     * Informs watchers that something has happened. Does event qualification.
     *
     * @param event the event which has occured
     * @param data instance data
     */
    public void wiseInform(String event, Object data)
    {
        Enumeration e = _watchers.elements();
        while (e.hasMoreElements())
        {
            WatcherI watcher = (WatcherI) (e.nextElement());
            // This method only relays; any qualification of the event is done by each watcher in
            // wiseNotice.
            watcher.wiseNotice(this, event, data);
        }
    }

    /**
     * Adds a watcher.
     *
     * @param watcher the watcher
     */
    public void addWatcher(WatcherI watcher)
    {
        // Adding the same object again keeps a single entry, because the set compares by identity.
        _watchers.add(watcher);
    }
    
    /**
     * Removes a watcher.
     *
     * @param watcher the watcher
     */
    public void removeWatcher(WatcherI watcher)
    {
        // Matching is by identity, so pass the same object that was added; an equal copy is not
        // removed.
        _watchers.remove(watcher);
    }
    
    /**
     * Inserts a watcher. Convenience for calling addWatcher on the global
     * DingPrefs instance.
     *
     * @param watcher the watcher
     */
    public static void insertWatcher(WatcherI watcher)
    {
        // Registers on the current catalog and creates the default one if none is set. After a
        // later setDingPrefs the watcher remains on the old instance.
        getDingPrefs().addWatcher(watcher);
    }
    
    /**
     * Deletes a watcher. Convenience for calling removeWatcher on the global
     * DingPrefs instance.
     *
     * @param watcher the watcher
     */
    public static void deleteWatcher(WatcherI watcher)
    {
        // Removes from the current catalog only; a watcher left on an instance that was replaced
        // is not reached.
        getDingPrefs().removeWatcher(watcher);
    }
}
