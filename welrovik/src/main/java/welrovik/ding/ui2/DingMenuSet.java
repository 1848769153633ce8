/*
 * Builds the application's popup menus on demand and caches them by name in this map, a JGL
 * HashMap that can also hold per-name integer states. getMenu looks a name up and, on a miss,
 * _buildMenu creates the matching menu, fills it with items and stores it through putMenu, so each
 * known menu is built once per set. Unknown names produce null and are not cached.
 * defaultDingMenuSet hands out one shared set that is created on first use.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Main;

import com.objectspace.jgl.Array;
import com.objectspace.jgl.HashMap;

import netscape.application.Application;

/**
 * Menus and states share this one map, so a name holds whichever of a PopupMenu or an Integer
 * state was stored under it last.
 */
public class DingMenuSet extends HashMap {
    private static DingMenuSet _defaultInstance = null;
    public static final String SEPARATOR = ";";
    // menu names
    public static final String DING_MENU = "DING_MENU";
    public static final String PEER_MENU = "PEER_MENU";
    public static final String VIZODEX_MENU = "VIZODEX_MENU";
    public static final String WATCHER_MENU = "WATCHER_MENU";
    public static final String EVENT_MENU = "EVENT_MENU";
    public static final String USER_MENU = "USER_MENU";
    public static final String VIEW_MENU = "VIEW_MENU";
    /**
     * HISTORY_MENU, DING_HISTORY_MENU, PEER_HISTORY_MENU and PEER_HISTORY_COMMAND are all the same
     * string "History", so they cannot be told apart as map keys or command strings.
     */
    public static final String HISTORY_MENU = "History";
    public static final String DING_HISTORY_MENU = "History";
    public static final String PEER_HISTORY_MENU = "History";
    public static final String NOTIFY_MENU = "Notify";
    public static final String SORT_BY_MENU = "Sort By";
    /**
     * The Copy To and Move To menu and command constants likewise share one string per pair.
     */
    public static final String COPY_TO_MENU = "Copy To";
    public static final String COPY_TO_COMMAND = "Copy To";
    public static final String MOVE_TO_MENU = "Move To";
    public static final String MOVE_TO_COMMAND = "Move To";
    // menu commands
    public static final String VIEW_VIZODEX_COMMAND = "Peers";
    public static final String VIEW_WATCHERS_COMMAND = "Watchers";
    public static final String SETTINGS_COMMAND = "Preferences...";
    public static final String ABOUT_COMMAND = "About Ding!";
    public static final String USERS_GUIDE_COMMAND = "User's Guide";
    public static final String CHANGE_USER_COMMAND = "Change User";
    public static final String CONNECT_COMMAND = "Connect";
    public static final String DISCONNECT_COMMAND = "Disconnect";
    public static final String QUIT_COMMAND = "Quit";
    public static final String PEER_MESSAGE_COMMAND = "Message";
    public static final String PEER_CHAT_COMMAND = "Chat";
    public static final String PEER_FILE_COMMAND = "File";
    public static final String PEER_HISTORY_COMMAND = "History";
    public static final String VIZODEX_MESSAGE_COMMAND = "Message";
    public static final String ADD_PEER_COMMAND = "Add Peer...";
    public static final String TELL_PEER_COMMAND = "Tell a Friend...";
    public static final String EDIT_COMMAND = "Edit...";
    public static final String INFO_COMMAND = "Info";
    public static final String ADD_COMMAND = "Add";
    public static final String REVOKE_COMMAND = "Revoke";
    public static final String EVENT_VIEW_COMMAND = "View";
    public static final String EVENT_REMOVE_COMMAND = "Remove";
    public static final String PEER_PROPERTIES_COMMAND = "Peer Properties";
    public static final String GROUP_PROPERTIES_COMMAND = "Group Properties";
    public static final String USER_PROPERTIES_COMMAND = "User Properties";
    public static final String SEARCH_COMMAND = "Search...";
    public static final String DELETE_PEER_COMMAND = "Delete Peer";
    public static final String DELETE_GROUP_COMMAND = "Delete Group";
    public static final String ADD_GROUP_COMMAND = "Add Group...";

    /**
     * Matches the fixed menu names with equals and adds items in display order, creating each item
     * or separator with the menu as its first argument and not keeping the returned object. A
     * recognized menu is cached before it is returned, so later getMenu calls reuse it instead of
     * rebuilding it, while an unrecognized name returns null and leaves the map untouched.
     */
    private PopupMenu _buildMenu(String menuName) {
        // These parallel arrays are filled only for USER_MENU, where index 0 and index 1 give the
        // image and command for each state of the connect item.
        int numStates = 2;
        DynamicBitmap[] images = new DynamicBitmap[] {
            null, null
        };
        String[] keys = new String[] {
            null, null
        };
        PopupMenu menu = new PopupMenu(menuName);

        if (menuName.equals(DING_MENU)) {
            // Items in DING_MENU and EVENT_MENU pass null for the image, while the other menus
            // load named bitmaps.
            new PopupMenuItem(menu, null, ADD_PEER_COMMAND);
            new PopupMenuItem(menu, null, SEARCH_COMMAND);
            new PopupMenuSeparator(menu);
            new PopupMenuItem(menu, null, SETTINGS_COMMAND);
            new PopupMenuItem(menu, null, ABOUT_COMMAND);
            new PopupMenuItem(menu, null, USERS_GUIDE_COMMAND);
            new PopupMenuItem(menu, null, TELL_PEER_COMMAND);
            new PopupMenuSeparator(menu);
            new PopupMenuItem(menu, null, CHANGE_USER_COMMAND);
            new PopupMenuSeparator(menu);
            new PopupMenuItem(menu, null, QUIT_COMMAND);
        } else if (menuName.equals(VIEW_MENU)) {
            new PopupMenuItem(menu, DynamicBitmap.bitmapNamed(
                    DingPrefs.groupImage()), VIEW_VIZODEX_COMMAND);
            new PopupMenuItem(menu, DynamicBitmap.bitmapNamed(
                    DingPrefs.watcherGroupImage()), VIEW_WATCHERS_COMMAND);
        } else if (menuName.equals(USER_MENU)) {
            keys[0] = CONNECT_COMMAND;
            keys[1] = DISCONNECT_COMMAND;
            images[0] = DynamicBitmap.bitmapNamed("connect.gif");
            images[1] = DynamicBitmap.bitmapNamed("disconnect.gif");
            // State 0 pairs connect.gif with Connect and state 1 pairs disconnect.gif with
            // Disconnect, so both arrays must stay in this order and hold numStates entries each.
            DynamicPopupMenuItem dynamicItem =
                    new DynamicPopupMenuItem(menu, numStates,
                                             new Array(images),
                                             new Array(keys));
            // start the connect/disconnect item in the current online state
            if (((Main)Application.application()).isOnline()) {
                // Online selects state 1, the Disconnect entry, and offline selects state 0,
                // Connect; the cast above needs the running application to be a Main.
                dynamicItem.setState(1);
            } else {
                dynamicItem.setState(0);
            }
            new PopupMenuSeparator(menu);
            // This four-argument form puts the literal "Info..." before the command, while the
            // peer items below put the command first and another string after it.
            new PopupMenuItem(menu, DynamicBitmap.bitmapNamed(
                    DingPrefs.userImage()), "Info...", USER_PROPERTIES_COMMAND);
            new PopupMenuSeparator(menu);
            new PopupMenuItem(menu, DynamicBitmap.bitmapNamed(
                    "settings.gif"), SETTINGS_COMMAND);
        } else if (menuName.equals(PEER_MENU)) {
            new PopupMenuItem(menu, DynamicBitmap.bitmapNamed(
                    DingPrefs.imImage()), PEER_MESSAGE_COMMAND,
                    "IM");
            new PopupMenuItem(menu, DynamicBitmap.bitmapNamed(
                    DingPrefs.chatImage()), PEER_CHAT_COMMAND,
                    "CHAT");
            new PopupMenuItem(menu, DynamicBitmap.bitmapNamed(
                    DingPrefs.fileImage()), PEER_FILE_COMMAND,
                    "FILEXFER");
            new PopupMenuSeparator(menu);
            new PopupMenuItem(menu, DynamicBitmap.bitmapNamed(
                    DingPrefs.userImage()), "Info...",
                    PEER_PROPERTIES_COMMAND);
            // The history item passes the same "History" string in both string positions.
            new PopupMenuItem(menu, DynamicBitmap.bitmapNamed(
                    "history.gif"), PEER_HISTORY_COMMAND,
                    PEER_HISTORY_COMMAND);

        } else if (menuName.equals(VIZODEX_MENU)) {
            new PopupMenuItem(menu, DynamicBitmap.bitmapNamed(
                    DingPrefs.userImage()), ADD_PEER_COMMAND);
            new PopupMenuItem(menu, DynamicBitmap.bitmapNamed(
                    DingPrefs.userImage()), SEARCH_COMMAND);
        } else if (menuName.equals(WATCHER_MENU)) {
            new PopupMenuItem(menu, DynamicBitmap.bitmapNamed(
                    DingPrefs.infoImage()), INFO_COMMAND);
            new PopupMenuItem(menu, DynamicBitmap.bitmapNamed(
                    DingPrefs.userImage()), ADD_COMMAND);
            new PopupMenuItem(menu, DynamicBitmap.bitmapNamed(
                    DingPrefs.userErrorImage()), REVOKE_COMMAND);
        } else if (menuName.equals(EVENT_MENU)) {
            new PopupMenuItem(menu, null, EVENT_VIEW_COMMAND);
            new PopupMenuItem(menu, null, EVENT_REMOVE_COMMAND);
        } else {
            // Returning before putMenu means nothing is cached, so each getMenu call with this
            // name allocates a new PopupMenu, discards it and returns null again.
            return null;
        }

        putMenu(menuName, menu);
        return menu;
    }

    /**
     * A cached menu is returned as it is, and a miss builds and caches one through _buildMenu. The
     * name must not currently hold a state from setState, because the stored value is cast to
     * PopupMenu.
     */
    public PopupMenu getMenu(String menuName) {
        PopupMenu menu = (PopupMenu)get(menuName);
        if (menu == null) {
            menu = _buildMenu(menuName);
        }
        return menu;
    }

    /**
     * Returns the value previously stored under the name, cast to PopupMenu, or null when there
     * was none.
     */
    public PopupMenu putMenu(String menuName, PopupMenu menu) {
        return (PopupMenu) put(menuName, menu);
    }


    /**
     * Creates the shared set on the first call and returns that same instance afterwards, so menus
     * cached in it persist for its lifetime.
     */
    public static DingMenuSet defaultDingMenuSet() {
        if (_defaultInstance == null) {
            _defaultInstance = new DingMenuSet();
        }
        return _defaultInstance;
    }

    /**
     * Boxes the state into the same map the menus live in, which replaces any cached menu of that
     * name.
     */
    public void setState(String menuName, int state) {
        put(menuName, new Integer(state));
    }

    /**
     * -1 means nothing is stored under the name, and a stored value must be an Integer or the cast
     * throws. Example: after setState("X", 2) this returns 2, and for a name that was never set it
     * returns -1.
     */
    public int getState(String menuName) {
        Integer state = (Integer)get(menuName);
        if (state != null) {
            return state.intValue();
        } else {
            return -1;
        }
    }
}
