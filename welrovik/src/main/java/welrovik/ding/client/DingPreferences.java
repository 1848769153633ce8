/*
 * Declares the ding client's preference vocabulary as constants: dotted key paths such as
 * "vizodex.sortOrder", the allowed string values for keys that take one of a fixed set of
 * spellings, and DEFAULT_ values for many of the keys. Because the type is an interface, every
 * field is implicitly public, static and final, and a class that implements it can use the names
 * unqualified. Keys are grouped by a leading section name (accessodex, vizodex, dingclient, inbox,
 * outbox, events, images, sounds, text), and each default is paired with its key by name: DEFAULT_
 * followed by the key constant's name. The type has no methods and holds no state.
 */
package welrovik.ding.client;

import welrovik.ding.whodp.WhoDPService;

import netscape.application.Color;

/**
 * Fields whose initializers are constant expressions are inlined into classes that use them at
 * compile time, so a change to one of those values reaches other classes only when they are
 * recompiled too.
 */
public interface DingPreferences
{
  /**
   * TRUE and FALSE here are String values, separate from the boolean DEFAULT_ constants further
   * down.
   */
  public static final String YES = "yes";
  public static final String NO = "no";
  public static final String TRUE = "true";
  public static final String FALSE = "false";
  /**
   * Font descriptors are written as family, style and point size separated by colons; the three
   * differ only in style or size, with BIG_FONT at 14 against 12 for the others.
   */
  public static final String NORMAL_FONT = "Serif:bold:12";
  public static final String ITALIC_FONT = "Serif:italic:12";
  public static final String BIG_FONT = "Serif:bold:14";
  /**
   * A single forward slash, distinct from the dot that separates the segments of the key paths in
   * this interface.
   */
  public static final String URL_SEPARATOR = "/";

//******************************************************************************
//
//                             GENERAL PARAMETERS
//
//******************************************************************************

  public static final String DEFAULT_LOGGER_SERVICES[] =
  {
    "filer",
    "dingclient",
    "whodpMisc",
    "whodpmessages",
    "default"
  };

  public static final String DEFAULT_DIRECTORY_SERVICES[] =
  {
    "Welrovik",
    "Four11"
  };


//******************************************************************************
//
//                              DING PARAMETERS
//
//******************************************************************************

  public static final int DEFAULT_PORT_PATH = WhoDPService.DEFAULT_WHODP_PORT;


//******************************************************************************
//
//                             ACCESSODEX PARAMETERS
//
//******************************************************************************

  public static final String MAIN_ACCESSODEX_PATH = "accessodex.main";

  /**
   * Shares the accessodex section root with MAIN_ACCESSODEX_PATH.
   */
  public static final String APPROVE_BY_DEFAULT_PATH =
                                            "accessodex.approveByDefault";
  public static final String NOTIFY_OF_NEW_PATH =
                                            "accessodex.notifyOfNew";

  /**
   * Both accessodex boolean defaults are true; each is matched to its key only by the DEFAULT_
   * prefix on the key constant's name.
   */
  public static final boolean DEFAULT_APPROVE_BY_DEFAULT_PATH = true;
  public static final boolean DEFAULT_NOTIFY_OF_NEW_PATH = true;


//******************************************************************************
//
//                               VIZODEX PARAMETERS
//
//******************************************************************************

  public static final String MAIN_VIZODEX_PATH = "vizodex.main";

  // DingClient parameters
  public static final String PORT_PATH = "dingclient.port";
  /**
   * Uses the dingclient root although it sits in the Vizodex block; only the string value decides
   * the section.
   */
  public static final String VERSION_PATH = "dingclient.version";

  // Vizodex parameters
  public static final String SHOW_OFFLINE_PATH = "vizodex.showOffline";
  /**
   * Defaults to false through DEFAULT_MOVE_TO_TOP_ON_DING_PATH, unlike showOffline, which defaults
   * to true.
   */
  public static final String MOVE_TO_TOP_ON_DING_PATH = "vizodex.moveToTopOnDing";

  /**
   * Values stored under this key are the five DOING_STYLE_ spellings below; the stored text does
   * not always match the constant's name, for example DOING_STYLE_HIDE is "vdhide" and
   * DOING_STYLE_SINGLE is "one".
   */
  public static final String DOING_STYLE_PATH = "vizodex.doingStyle";
  public static final String DOING_STYLE_HIDE = "vdhide";
  public static final String DOING_STYLE_SINGLE = "one";
  public static final String DOING_STYLE_MULTI = "multi";
  public static final String DOING_STYLE_MARQUEE = "marquee";
  public static final String DOING_STYLE_FLASH = "flash";


  /**
   * Takes one of the four SORT_ORDER_ spellings; SORT_ORDER_ALPHABETICAL is stored as the short
   * form "alpha".
   */
  public static final String SORT_ORDER_PATH = "vizodex.sortOrder";
  public static final String SORT_ORDER_ORIGINAL = "original";
  public static final String SORT_ORDER_ACTIVITY = "activity";
  public static final String SORT_ORDER_AVAILABILITY = "availability";
  public static final String SORT_ORDER_ALPHABETICAL = "alpha";

  public static final boolean DEFAULT_SHOW_OFFLINE_PATH = true;
  public static final boolean DEFAULT_MOVE_TO_TOP_ON_DING_PATH = false;
  /**
   * Enumerated defaults refer to the value constants instead of repeating the literals, so
   * renaming a spelling such as "one" also changes the default with it.
   */
  public static final String DEFAULT_DOING_STYLE_PATH = DOING_STYLE_SINGLE;
  public static final String DEFAULT_SORT_ORDER_PATH = SORT_ORDER_ORIGINAL;

  /**
   * Inbox and outbox keys use the same four suffixes (keepIMs, keepChatRequests, keepFiles,
   * keepApps) under different roots.
   */
  public static final String INBOX_IM_PATH = "inbox.keepIMs";
  public static final String INBOX_CHAT_REQUEST_PATH = "inbox.keepChatRequests";
  public static final String INBOX_FILE_PATH = "inbox.keepFiles";
  public static final String INBOX_APPS_PATH = "inbox.keepApps";

  /**
   * Only the IM key defaults to true; chat requests and files default to false, and the outbox
   * defaults below follow the same pattern.
   */
  public static final boolean DEFAULT_INBOX_IM_PATH = true;
  public static final boolean DEFAULT_INBOX_CHAT_REQUEST_PATH = false;
  public static final boolean DEFAULT_INBOX_FILE_PATH = false;

  public static final String OUTBOX_IM_PATH = "outbox.keepIMs";
  public static final String OUTBOX_CHAT_REQUEST_PATH = "outbox.keepChatRequests";
  public static final String OUTBOX_FILE_PATH = "outbox.keepFiles";
  public static final String OUTBOX_APPS_PATH = "outbox.keepApps";

  public static final boolean DEFAULT_OUTBOX_IM_PATH = true;
  public static final boolean DEFAULT_OUTBOX_CHAT_REQUEST_PATH = false;
  public static final boolean DEFAULT_OUTBOX_FILE_PATH = false;

  public static final String IDLE_SENSING_PATH = "events.idleSensing";
  public static final String AUTO_POP_PATH = "events.autoPop";
  /**
   * Takes one of the three NOTIFY_ spellings; its default, DEFAULT_NOTIFY_PATH, is NOTIFY_NONE,
   * stored as "none".
   */
  public static final String NOTIFY_PATH = "events.notify";
  public static final String NOTIFY_NONE = "none";
  public static final String NOTIFY_SELECTED = "selected";
  public static final String NOTIFY_ALL = "all";

  public static final String QUALIFY_PATH = "events.qualifyWatchers";

  public static final String BUSYTIMEOUT_PATH = "events.busyTimeout";
  public static final String OFFLINETIMEOUT_PATH = "events.offlineTimeout";

  /**
   * Idle sensing defaults to on, while auto-pop and watcher qualification default to off.
   */
  public static final boolean DEFAULT_IDLE_SENSING_PATH = true;
  public static final boolean DEFAULT_AUTO_POP_PATH = false;
  public static final String DEFAULT_NOTIFY_PATH = NOTIFY_NONE;
  public static final boolean DEFAULT_QUALIFY_PATH = false;
  /**
   * The offline default, 2 * 60 * 60, evaluates to 7200, which is 360 times the busy default of
   * 20; both are plain ints and no unit is recorded here.
   */
  public static final int DEFAULT_BUSYTIMEOUT_PATH = 20;
  public static final int DEFAULT_OFFLINETIMEOUT_PATH = 2 * 60 * 60;


//******************************************************************************
//
//                               IMAGE PARAMETERS
//
//******************************************************************************

  public static final String IMAGE_PATH = "images";

  /**
   * Each images.* key from here down has a DEFAULT_IMAGE_ counterpart whose value is a bare GIF
   * file name with no directory part.
   */
  public static final String IMAGE_LOGO_PATH = "images.logo";
  public static final String IMAGE_DING_MENU_PATH = "images.dingmenu";

  public static final String IMAGE_CONNECTED_PATH = "images.connected";
  public static final String IMAGE_DISCONNECTED_PATH = "images.disconnected";

  public static final String IMAGE_AVAILABLE_PATH = "images.available";
  public static final String IMAGE_BUSY_PATH = "images.busy";

  public static final String IMAGE_USER_PATH = "images.user";
  public static final String IMAGE_USER_OFF_PATH = "images.userOff";
  public static final String IMAGE_USER_BUSY_PATH = "images.userBusy";
  public static final String IMAGE_USER_ERROR_PATH = "images.userError";
  public static final String IMAGE_USER_DENIED_PATH = "images.userDenied";
  public static final String IMAGE_USER_UNKNOWN_PATH = "images.userUnknown";
  public static final String IMAGE_USER_CONNECTING_PATH = "images.userConnecting";
  public static final String IMAGE_SWITCHBOARD_PATH = "images.switchboard";
  public static final String IMAGE_RETRY_PATH = "images.retry";
  public static final String IMAGE_USER_CONNECT_ERROR_PATH = "images.userConnectError";
  public static final String IMAGE_USER_FLASH_PATH = "images.userFlash";

  public static final String IMAGE_GROUP_PATH = "images.group";
  public static final String IMAGE_GROUP_FLASH_PATH = "images.groupFlash";

  public static final String IMAGE_IM_PATH = "images.im";
  public static final String IMAGE_FILE_PATH = "images.file";
  public static final String IMAGE_CHAT_PATH = "images.chat";
  public static final String IMAGE_APP_PATH = "images.app";
  public static final String IMAGE_WHITEBOARD_PATH = "images.whiteboard";
  public static final String IMAGE_UNAVAILABLE_PATH = "images.unavailable";
  public static final String IMAGE_ELSEWHERE_PATH = "images.elsewhere";

  public static final String IMAGE_WATCHER_PATH = "images.watcher";
  public static final String IMAGE_WATCHER_GROUP_PATH = "images.watcherGroup";
  public static final String IMAGE_WATCHER_OFF_PATH = "images.watcherOff";
  public static final String IMAGE_WATCHER_DENIED_PATH = "images.watcherDenied";

  public static final String IMAGE_INBOX_PATH = "images.inbox";
  public static final String IMAGE_OUTBOX_PATH = "images.outbox";
  public static final String IMAGE_TRASH_PATH = "images.trash";
  public static final String IMAGE_INFO_PATH = "images.info";
  public static final String IMAGE_PREFS_PATH = "images.prefs";
  public static final String IMAGE_HELP_PATH = "images.help";

  public static final String DEFAULT_IMAGE_LOGO_PATH = "logo.gif";
  public static final String DEFAULT_IMAGE_DING_MENU_PATH = "dingboxmenu.gif";

  public static final String DEFAULT_IMAGE_CONNECTED_PATH = "connect-on.gif";
  public static final String DEFAULT_IMAGE_DISCONNECTED_PATH = "connect-off.gif";

  public static final String DEFAULT_IMAGE_AVAILABLE_PATH = "avail-on.gif";
  /**
   * File names do not always echo the key: the busy image defaults to "avail-off.gif", userBusy to
   * "user-barricaded.gif" and userUnknown to "unknown.gif".
   */
  public static final String DEFAULT_IMAGE_BUSY_PATH = "avail-off.gif";

  public static final String DEFAULT_IMAGE_USER_PATH = "user.gif";
  public static final String DEFAULT_IMAGE_USER_OFF_PATH = "user-off.gif";
  public static final String DEFAULT_IMAGE_USER_BUSY_PATH = "user-barricaded.gif";
  public static final String DEFAULT_IMAGE_USER_ERROR_PATH = "user-off-error.gif";
  public static final String DEFAULT_IMAGE_USER_DENIED_PATH = "user-denied.gif";
  public static final String DEFAULT_IMAGE_USER_UNKNOWN_PATH = "unknown.gif";
  public static final String DEFAULT_IMAGE_USER_CONNECTING_PATH = "connecting.gif";
  public static final String DEFAULT_IMAGE_RETRY_PATH = "retry.gif";
  public static final String DEFAULT_IMAGE_USER_CONNECT_ERROR_PATH = "connecting-error.gif";
  public static final String DEFAULT_IMAGE_USER_FLASH_PATH = "user-flash.gif";

  public static final String DEFAULT_IMAGE_GROUP_PATH = "group.gif";
  public static final String DEFAULT_IMAGE_GROUP_FLASH_PATH = "group-flash.gif";

  public static final String DEFAULT_IMAGE_IM_PATH = "im.gif";
  public static final String DEFAULT_IMAGE_FILE_PATH = "file.gif";
  public static final String DEFAULT_IMAGE_CHAT_PATH = "chat.gif";
  public static final String DEFAULT_IMAGE_APP_PATH = "app.gif";
  public static final String DEFAULT_IMAGE_WHITEBOARD_PATH = "whiteboard.gif";
  public static final String DEFAULT_IMAGE_UNAVAILABLE_PATH = "unavailable.gif";
  public static final String DEFAULT_IMAGE_ELSEWHERE_PATH = "elsewhere.gif";

  public static final String DEFAULT_IMAGE_WATCHER_PATH = "watcher.gif";
  public static final String DEFAULT_IMAGE_WATCHER_GROUP_PATH = "watcher-group.gif";
  public static final String DEFAULT_IMAGE_WATCHER_OFF_PATH = "watcher-off.gif";
  public static final String DEFAULT_IMAGE_WATCHER_DENIED_PATH = "watcher-denied.gif";

  public static final String DEFAULT_IMAGE_INBOX_PATH = "inbox.gif";
  public static final String DEFAULT_IMAGE_OUTBOX_PATH = "outbox.gif";
  public static final String DEFAULT_IMAGE_TRASH_PATH = "trash.gif";
  public static final String DEFAULT_IMAGE_INFO_PATH = "info.gif";
  public static final String DEFAULT_IMAGE_PREFS_PATH = "prefs.gif";
  public static final String DEFAULT_IMAGE_HELP_PATH = "help.gif";
  /**
   * Declared last although its key sits among the user images; the order of declarations in the
   * interface carries no meaning for pairing keys with defaults.
   */
  public static final String DEFAULT_IMAGE_SWITCHBOARD_PATH = "switchboard.gif";



//******************************************************************************
//
//                               SOUND PARAMETERS
//
//******************************************************************************

  public static final String SOUND_PATH = "sounds";

  /**
   * Unlike the images group, the sounds group begins with an on/off switch and a scheme name
   * before the per-event keys.
   */
  public static final String SOUND_ON_PATH = "sounds.soundsOn";
  public static final String SOUND_SCHEME_PATH = "sounds.scheme";
  public static final String SOUND_CONNECT_PATH = "sounds.connect";
  public static final String SOUND_DISCONNECT_PATH = "sounds.disconnect";
  public static final String SOUND_AVAILABLE_PATH = "sounds.available";
  public static final String SOUND_BUSY_PATH = "sounds.busy";
  public static final String SOUND_DING_PATH = "sounds.ding";
  public static final String SOUND_BUSY_DING_PATH = "sounds.busyDing";
  public static final String SOUND_ALERT_PATH = "sounds.alert";
  public static final String SOUND_CHAT_ALERT_PATH = "sounds.chatAlert";

  public static final boolean DEFAULT_SOUND_ON_PATH = true;
  /**
   * The scheme default is the literal "default"; the remaining sound defaults are bare .au file
   * names.
   */
  public static final String DEFAULT_SOUND_SCHEME_PATH = "default";
  public static final String DEFAULT_SOUND_CONNECT_PATH = "connect.au";
  public static final String DEFAULT_SOUND_DISCONNECT_PATH = "disconnect.au";
  public static final String DEFAULT_SOUND_AVAILABLE_PATH = "available.au";
  public static final String DEFAULT_SOUND_BUSY_PATH = "busy.au";
  public static final String DEFAULT_SOUND_DING_PATH = "ding.au";
  public static final String DEFAULT_SOUND_BUSY_DING_PATH = "busyDing.au";
  public static final String DEFAULT_SOUND_ALERT_PATH = "alert.au";
  public static final String DEFAULT_SOUND_CHAT_ALERT_PATH = "chatAlert.au";


//******************************************************************************
//
//                                TEXT PARAMETERS
//
//******************************************************************************

  public static final String TEXT_PATH = "text";

  /**
   * Each text state (online, busy, offline, doing, group) has one color key and one font key.
   */
  public static final String TEXT_ONLINE_COLOR_PATH = "text.onlineColor";
  public static final String TEXT_ONLINE_FONT_PATH = "text.onlineFont";
  public static final String TEXT_BUSY_COLOR_PATH = "text.busyColor";
  public static final String TEXT_BUSY_FONT_PATH = "text.busyFont";
  public static final String TEXT_OFFLINE_COLOR_PATH = "text.offlineColor";
  public static final String TEXT_OFFLINE_FONT_PATH = "text.offlineFont";
  public static final String TEXT_DOING_COLOR_PATH = "text.doingColor";
  public static final String TEXT_DOING_FONT_PATH = "text.doingFont";
  public static final String TEXT_GROUP_COLOR_PATH = "text.groupColor";
  public static final String TEXT_GROUP_FONT_PATH = "text.groupFont";

  /**
   * Color.rgb() is a method call, so these ints are not compile-time constants: they are computed
   * when the interface is initialized and read at run time instead of being inlined like the
   * string defaults.
   */
  public static final int DEFAULT_TEXT_ONLINE_COLOR_PATH = Color.blue.rgb();
  public static final String DEFAULT_TEXT_ONLINE_FONT_PATH = NORMAL_FONT;
  public static final int DEFAULT_TEXT_BUSY_COLOR_PATH = Color.black.rgb();
  public static final String DEFAULT_TEXT_BUSY_FONT_PATH = NORMAL_FONT;
  /**
   * Offline text defaults to white and online text to blue, while busy, doing and group text
   * default to black.
   */
  public static final int DEFAULT_TEXT_OFFLINE_COLOR_PATH = Color.white.rgb();
  public static final String DEFAULT_TEXT_OFFLINE_FONT_PATH = NORMAL_FONT;
  public static final int DEFAULT_TEXT_DOING_COLOR_PATH = Color.black.rgb();
  /**
   * Doing text is the only italic default and group text the only 14-point one, through
   * ITALIC_FONT and BIG_FONT.
   */
  public static final String DEFAULT_TEXT_DOING_FONT_PATH = ITALIC_FONT;
  public static final int DEFAULT_TEXT_GROUP_COLOR_PATH = Color.black.rgb();
  public static final String DEFAULT_TEXT_GROUP_FONT_PATH = BIG_FONT;


//******************************************************************************
//
//                            DIRECTORY PARAMETERS
//
//******************************************************************************

  public static final String DIRECTORY_PATH = "directory";


}
