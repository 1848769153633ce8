/*
 * Builds and drives the main window: a row of menu buttons, a panel for the user's own card, a
 * scrolling list showing the peer, allowed or denied group, and a switchboard strip at the bottom.
 * The constructor creates the widgets once, lays them out from the remembered regular bounds, and
 * only then fixes the minimum size. Later resizes go through willSizeBy, which tracks the
 * maximized and squished states and resizes only the list area. Menu choices reach performCommand
 * as command strings, while the watched own card, activity monitor and preferences report through
 * the three-argument notice. Activity-monitor events are sent back through the main thread as
 * USER_MONITOR_CMD before they take effect, and status changes on the own card drive connect,
 * disconnect and login-error handling.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.Accessodex;
import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;
import welrovik.ding.client.HitGroupURLsAction;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.client.Vizodex;
import welrovik.ding.ldap.DirectorySearchDialog;
import welrovik.ding.ui2.list.NodeListView;
import welrovik.ding.ui2.list.NodeView;
import welrovik.ding.ui2.list.UserNodeView;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.DingScrollGroup;
import welrovik.ding.ui2.widgets.ForeBackImage;
import welrovik.ding.ui2.widgets.SimpleBorder;
import welrovik.ding.ui2.widgets.TreeNode;
import welrovik.ding.util.ActionEvent;
import welrovik.ding.util.WatchableI;
import welrovik.ding.util.WatcherI;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.ClippedImageSequence;
import welrovik.util.Debug;
import welrovik.util.PlatformUtils;
import welrovik.util.ScreenUtils;

import com.objectspace.jgl.Pair;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.net.URLEncoder;
import java.util.Vector;

import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.ContainerView;
import netscape.application.DrawingSequence;
import netscape.application.DrawingSequenceOwner;
import netscape.application.EmptyBorder;
import netscape.application.Font;
import netscape.application.Point;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.View;

/**
 * Acts as the target of every popup menu and the logo button, as the owner of the logo spinner
 * animation, and as a watcher of the objects passed to watch.
 */
public class MainWindow extends DingWindow implements Target, DrawingSequenceOwner,
							     WatcherI {

    protected PrefsDialog prefsDialog;

    /**
     * Bit flags returned by _canFitOnscreen; CAN_FIT_BOTH is the value 3, meaning both the width
     * bit and the height bit are set.
     */
    private static final long CAN_NOT_FIT = 0;
    private static final long CAN_FIT_WIDTH = 1;
    private static final long CAN_FIT_HEIGHT = 2;
    private static final long CAN_FIT_BOTH = (CAN_FIT_WIDTH | CAN_FIT_HEIGHT);


    public static final String WINDOW_TITLE = "Ding!";
    public static final String USER_MENU_IMAGE = "style/userMenuButton.gif";
    public static final String PEER_MENU_IMAGE = "style/peerMenuButton.gif";
    public static final String SEND_MENU_IMAGE = "style/sendMenuButton.gif";
    public static final String SORT_MENU_IMAGE = "style/sortMenuButton.gif";
    public static final String SPINNER_FILE = "logoframes/frame1.gif";
    /**
     * The spinner is loaded as this many frames starting from SPINNER_FILE and plays them in a
     * forward loop at SPINNER_RATE.
     */
    public static final int SPINNER_FRAMES = 12;
    public static final int SPINNER_RATE = 122;
    public static final String DING_MENU_CUE = "dingmenucue.gif";

    /**
     * Commands handled in performCommand that do not come from the popup menus; USER_MONITOR_CMD
     * expects a Pair argument, and LAYOUT_CMD expects a Boolean or null.
     */
    protected static final String LOGO_CMD = "logo";
    protected static final String HIDE_CMD = "hide";
    protected static final String USER_MONITOR_CMD = "noticeFromUserMonitor";
    protected static final String LAYOUT_CMD = "layout";

    /**
     * Gap in pixels between buttons and panels, applied both between them and at the content
     * edges.
     */
    protected static final int HORIZ_MARGIN = 2;
    protected static final int VERT_MARGIN = 2;
    /**
     * Content size the window starts with; the frame's extra width and height are measured against
     * these values in the constructor.
     */
    protected static final int VIEW_WIDTH = 150;
    protected static final int VIEW_HEIGHT = 450;

    /**
     * Height and width remembered for the unsquished window; squishing saves the current bounds
     * here, and unsquishing restores this height.
     */
    private Rect _regularBounds;
    /**
     * Smallest window size, which is also the squished size: just enough for the button row and
     * the user panel. It is replaced in _setMinRegularSize once the widgets have their real sizes.
     */
    protected Size minRegularSize;
    /**
     * Difference between the window size and the content size, used to turn window sizes into
     * content sizes in _layout.
     */
    protected int yMargin, xMargin;
    /**
     * True when the window is shrunk to minRegularSize.height; it decides the label of the squish
     * menu item.
     */
    protected boolean squished = false;

    public static final Color LIGHTER_GRAY = new Color(0.85f, 0.85f, 0.85f);

    protected DingButton userMenuButton;
    protected DingButton peerMenuButton;
    protected DingButton sendMenuButton;
    protected DingButton logoMenuButton;
    protected DingButton listsButton;
    protected DingButton sortButton;
    /**
     * Puts incoming dinglets into the logo menu, keeping at most five entries there.
     */
    PendingDingletQueue pendingDingletQueue;

    protected ContainerView userContainer;
    protected UserNodeView userView;
    protected ContainerView listContainer;
    protected NodeListView listView;
    protected DingScrollGroup listScrollGroup;
    protected ContainerView sbContainer;
    protected NodeView sbView;

    protected Main mainApp;
    protected HostedVizCard myCard;

    /**
     * Created on the first setSwitchboard call and reused after that; only its card is swapped.
     */
    SwitchboardNode switchboardNode;

    protected PeerGroupNode mainPeerGroup;
    protected WatcherGroupNode allowedGroup;
    protected DeniedGroupNode deniedGroup;
    UserActivityMonitor _userMonitor;

    private boolean _isIconified;
    private boolean _maximized;
    /**
     * Reentry guard for willSizeBy, so that sizing calls made while a resize is being handled are
     * ignored.
     */
    private boolean _handlingResize;

    private boolean _isLayoutOut = false;

    /**
     * Shared static sound set, filled by initResources before any widget exists; status and
     * presence changes play named sounds from it.
     */
    public static DingSoundSet SoundSet = null;

    /**
     * Static, so the last window created owns the single spinner drawn inside the logo button and,
     * on Win32, shown as the tray icon frame.
     */
    public static ClippedImageSequence Spinner;
    private int _spinnerImageWidth;
    private int _spinnerImageHeight;

    protected static String TELL_PEER_URL = "http://www.vendor.example/ding/tellafriendform.cfm";

    /**
     * These strings serve both as the labels of the menu items and as the command values that
     * performCommand compares with equals.
     */
    private static final String CONNECT_COMMAND = "Connect";
    private static final String DISCONNECT_COMMAND = "Disconnect";
    private static final String CHANGE_USER_COMMAND = "Change User";
    private static final String USER_INFO_COMMAND = "User Info";
    private static final String PREFERENCES_COMMAND = "Preferences";
    private static final String QUIT_COMMAND = "Quit";
    private PopupMenu _userMenu;
    private PopupMenuItem _connectMenuItem;
    private PopupMenuItem _disconnectMenuItem;
    private PopupMenuItem _userInfoMenuItem;

    private static final String ADD_PEER_COMMAND = "Add Peer";
    private static final String SEARCH_PEER_COMMAND = "Search";
    private static final String TELL_FRIEND_COMMAND = "Tell A Friend";
    private static final String RETRY_ALL_COMMAND = "Retry All";
    private static final String HELP_ADDING_COMMAND = "List Help";
    private PopupMenu _peerMenu;

    private static final String IM_COMMAND = "Message";
    private static final String CHAT_COMMAND = "Chat";
    private static final String XFER_COMMAND = "File";
    private static final String XAPP_COMMAND = "Other";
    private static final String HELP_SENDING_COMMAND = "Send Help";
    private PopupMenu _sendMenu;

    private static final String NEW_USER_COMMAND = "New User...";
    private static final String USERS_GUIDE_COMMAND = "User's Guide";
    private static final String SQUISH_COMMAND = "Squish Mode";
    private static final String ABOUT_DING_COMMAND = "About Ding!";
    private PopupMenu _logoMenu;
    private PopupMenuItem _squishMenuItem;

    /**
     * List-mode commands; _listMode holds one of these constants, and setListMode and
     * _setupListForMode compare modes by identity, so callers must pass these exact constants.
     */
    private static final String SHOW_PEERS_LIST = "Peers";
    private static final String SHOW_ALLOWED_LIST = "Allowed";
    private static final String SHOW_DENIED_LIST = "Denied";
    private PopupMenu _listsMenu;
    /**
     * Null until _createWidgets calls setListMode with SHOW_PEERS_LIST.
     */
    private String _listMode;
    


    public MainWindow(Main mainApp) {
	// Loads the sound set first, because later status notices play sounds from it.
	initResources();
	
	// mainApp must be set before _createWidgets, because _updateUI reads mainApp.isOnline().
	this.mainApp = mainApp;
	_userMonitor = new UserActivityMonitor(this);
	watch(_userMonitor);
	watch(DingPrefs.getDingPrefs());

	// Asks for the window size that holds a 150x450 content area, so the margins below are the
	// frame's own width and height.
	Size size = this.windowSizeForContentSize(VIEW_WIDTH,VIEW_HEIGHT);

	yMargin = size.height - VIEW_HEIGHT;
	xMargin = size.width - VIEW_WIDTH;

	// Starts the regular bounds at the plain starting size; _layout then takes the larger of this
	// and minRegularSize in each direction.
	_regularBounds = new Rect(0,0,size.width,size.height);

	_createWidgets();

	this.setBackgroundColor(Color.lightGray);
	
	// A provisional minimum equal to the starting size, which _layout needs; _setMinRegularSize
	// replaces it after layout, once the button widths and the user panel position are known.
	minRegularSize = new Size(size.width, size.height);

	_layout(true);
	_setMinRegularSize();
    }

    /**
     * Each widget group is built only while its field is still null, so a second call does not
     * rebuild existing views.
     */
    private void _createWidgets() {

	if (sbView == null) {
	    sbContainer = new ContainerView();
	    sbContainer.setBorder(SimpleBorder.lowered());
	    sbContainer.setBackgroundColor(LIGHTER_GRAY);
	    sbView = new NodeView();
	    sbView.setBackgroundColor(LIGHTER_GRAY);
	    sbContainer.addSubview(sbView);
	}

	if (listView == null) {
	    listContainer = new ContainerView();
	    listContainer.setBorder(SimpleBorder.lowered());
	    // The list view starts one pixel in from its container and fills the default content size.
	    listView = new NodeListView(1,1,VIEW_WIDTH-2,VIEW_HEIGHT-1);
	    listScrollGroup = new DingScrollGroup(0,0,2,2);
	    listScrollGroup.setHorizScrollBarDisplay(0);
	    // Turns the horizontal scroll bar off and lets the vertical bar follow the list length,
	    // using the IFC display constants.
	    listScrollGroup.setVertScrollBarDisplay(2);
	    listScrollGroup.setBorder(EmptyBorder.emptyBorder());
	    listScrollGroup.scrollView().setContentView(listView);
	    listContainer.addSubview(listScrollGroup);

	    listsButton = (DingButton)DingButton.createIconBarButton(0,0,2,2);
	    listsButton.setMenuProvider(_listsMenu());
	    listsButton.setImagePosition(0);
	    listsButton.setFont(Font.fontNamed("timesroman:bold:14"));
	    listsButton.setTip("List mode");
	    // Sets the list button's icon and title from the matching menu item and shows the peer
	    // group; mainPeerGroup is still null until setMainVizodex runs.
	    setListMode(SHOW_PEERS_LIST);
	    listContainer.addSubview(listsButton);

	    sortButton = (DingButton)DingButton.createIconBarButton(0,0,2,2);
	    sortButton.setImage(Bitmap.bitmapNamed(SORT_MENU_IMAGE));
	    sortButton.setTip("List display options");
	    sortButton.setMenuRightJustify(true);
	    listContainer.addSubview(sortButton);

	}

	if (userView == null) {
	    userContainer = new ContainerView();
	    userContainer.setBorder(SimpleBorder.lowered());
	    userContainer.setBackgroundColor(LIGHTER_GRAY);
	    userView = new UserNodeView();
	    userView.setBackgroundColor(LIGHTER_GRAY);
	    userView.setBorderColor(LIGHTER_GRAY);
	    userContainer.addSubview(userView);
	}

	if (userMenuButton == null) {
	    userMenuButton = (DingButton)DingButton.createIconBarButton(0,0,26,21);
	    userMenuButton.setImage(Bitmap.bitmapNamed(USER_MENU_IMAGE));
	    // Each menu provider is built here on first use; the user and logo menus must exist before
	    // _updateUI at the end, because it enables and relabels their stored items.
	    userMenuButton.setMenuProvider(userMenu());
	    userMenuButton.setTip("Program options");
	}

	if (peerMenuButton == null) {
	    peerMenuButton = (DingButton)DingButton.createIconBarButton(0,0,26,21);
	    peerMenuButton.setImage(Bitmap.bitmapNamed(PEER_MENU_IMAGE));
	    peerMenuButton.setMenuProvider(peerMenu());
	    peerMenuButton.setTip("Peer options");
	}

	if (sendMenuButton == null) {
	    sendMenuButton = (DingButton)DingButton.createIconBarButton(0,0,26,21);
	    sendMenuButton.setImage(Bitmap.bitmapNamed(SEND_MENU_IMAGE));
	    sendMenuButton.setMenuProvider(sendMenu());
	    sendMenuButton.setTip("Send options");
	}

	if (logoMenuButton == null) {
	    // The spinner frames are clipped to a 1,1,40,19 rectangle so they fit inside the 39x21
	    // logo button behind the menu cue image.
	    Spinner = new ClippedImageSequence();
	    Spinner.setClipRect(new Rect(1,1,40,19));
	    Spinner.setPlaybackMode(DrawingSequence.FORWARD_LOOP);
	    Spinner.setResetOnStop(true);
	    Spinner.addImagesFromName(SPINNER_FILE,SPINNER_FRAMES);
	    Spinner.setFrameRate(SPINNER_RATE); 
	    // Spinner size is taken from the first frame.
	    _spinnerImageWidth = Spinner.currentImage().width();
	    _spinnerImageHeight = Spinner.currentImage().height();

	    logoMenuButton = (DingButton)DingButton.createPushButton(0,0,39,21);
	    logoMenuButton.setMenuProvider(logoMenu());
	    logoMenuButton.setMenuRightJustify(true);
	    logoMenuButton.setImage(new ForeBackImage(Bitmap.bitmapNamed(DING_MENU_CUE),
						      Spinner));
	    logoMenuButton.sizeTo(39,21);
	    // With this window as owner, every frame change calls drawingSequenceFrameChanged, which
	    // redraws the logo button.
	    Spinner.setOwner(this);
	    logoMenuButton.setBordered(true);
	    logoMenuButton.setLoweredBorder(SimpleBorder.lowered());
	    logoMenuButton.setRaisedBorder(SimpleBorder.raised());
	    logoMenuButton.setTarget(this);
	    logoMenuButton.setTip("Help");
	    // The logo button keeps its distance from the right edge when the window width changes.
	    logoMenuButton.setHorizResizeInstruction(View.LEFT_MARGIN_CAN_CHANGE);
	    pendingDingletQueue = new PendingDingletQueue(this);
	    pendingDingletQueue.setMaxMenuEntries(5);
	    // The queue adds pending dinglet entries to the same logo menu that the button shows.
	    pendingDingletQueue.setMenuToMaintain(logoMenu());
	}

	// Sets the enabled state of Connect, Disconnect and User Info and the squish label to match
	// the current state.
	_updateUI();

    }

    /**
     * Checks only the right and bottom edges against the screen from the current origin. Example:
     * x=900, width 160, screen width 1024 gives 1060 > 1024, so the width bit is clear; y=0,
     * height 500, screen height 768 sets CAN_FIT_HEIGHT, and the result 2 is not CAN_FIT_BOTH.
     */
    private long _canFitOnscreen(Size requested) {
	Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

	return ((bounds().x+requested.width <= screen.width ? CAN_FIT_WIDTH : 0) |
		(bounds().y+requested.height <= screen.height ? CAN_FIT_HEIGHT: 0));
    }

    /**
     * Pulls the window back so its right or bottom edge meets the screen edge; a window already at
     * x or y of 0 or less is not moved on that axis. Example: x=900, width 160, screen 1024 moves
     * x to 864.
     */
    private void _adjustOnscreen(Size requested) {
	Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

	Rect bnds = new Rect(bounds());

	if (bnds.x >= 1 && bnds.x+requested.width >= screen.width) {
	    bnds.moveTo(screen.width - requested.width, bnds.y);
	}
	if (bnds.y >= 1 && bnds.y+requested.height >= screen.height) { 
	    bnds.moveTo(bnds.x, screen.height - requested.height);
	}
	moveTo(bnds.x,bnds.y);
    }

    /**
     * Positions the window, sizes it, and then places every widget from the top down. initial is
     * true only from the constructor; LAYOUT_CMD passes its Boolean argument, or false when the
     * argument is null.
     */
    private void _layout(boolean initial) {

	_isLayoutOut = true; // taken care of any fancy messages to us re: resize, etc.
	Size scrSize;
	if (_isMaximized()) {
	    scrSize = new Size(ScreenUtils.getScreenSize());
	}

	// Never lays out smaller than the minimum. Example: with regular bounds 160x480 and minimum
	// 140x100, total is 160x480.
	Size total = new Size(Math.max(minRegularSize.width,_regularBounds.width),
			      Math.max(minRegularSize.height,_regularBounds.height));
	if (initial) {
	    // On first layout the window is placed at the top right corner of the screen; later
	    // layouts keep the window in place unless it would spill off screen.
	    moveTo(Toolkit.getDefaultToolkit().getScreenSize().width-total.width, 0);
	    _adjustOnscreen(total);
	} else {
	    long onscreen = _canFitOnscreen(total); 
	    if (onscreen == CAN_FIT_BOTH) {
		moveTo(bounds().x,bounds().y);
	    } else {
		_adjustOnscreen(total);
	    }
	}
	sizeTo(total.width,total.height);

	int top, bottom, left;

	left = HORIZ_MARGIN;
	top = VERT_MARGIN;
	
	// Widget positions are in content coordinates, so the frame margins are removed here.
	Size contentSize = new Size(total.width-xMargin,total.height-yMargin);
	bottom = contentSize.height;

	// The three menu buttons run left to right with 2 pixel gaps (x = 2, 30, 58 for 26-pixel
	// buttons), and the logo button is pinned to the right edge. top then becomes 2+21+2 = 25.
	userMenuButton.moveTo(left,top);
	left += HORIZ_MARGIN+userMenuButton.width();
	peerMenuButton.moveTo(left,top);
	left += HORIZ_MARGIN+peerMenuButton.width();
	sendMenuButton.moveTo(left,top);
	left += HORIZ_MARGIN+sendMenuButton.width();
	logoMenuButton.moveTo(contentSize.width-HORIZ_MARGIN-logoMenuButton.width(),top);
	top += logoMenuButton.height() + VERT_MARGIN;
	
	left = HORIZ_MARGIN;
	userContainer.moveTo(left,top);
	// The user panel is a fixed 45 pixels high, so it ends at 70 and the list starts at 72.
	userContainer.sizeTo(contentSize.width - 2*HORIZ_MARGIN,45);
	userContainer.setHorizResizeInstruction(View.WIDTH_CAN_CHANGE);
	userView.moveTo(HORIZ_MARGIN+1,1);
	userView.sizeTo(userContainer.width()-2*HORIZ_MARGIN-1,
			userContainer.height()-2);
	userView.setHorizResizeInstruction(View.WIDTH_CAN_CHANGE);
	top += userContainer.height() + VERT_MARGIN;

	listContainer.moveTo(left, top);
	// The list takes all the height that is left after the two margins and the 26-pixel
	// switchboard strip. Example: content height 450 gives 450-72-4-26 = 348, so the switchboard
	// strip sits at 422 to 448.
	listContainer.sizeTo(contentSize.width - 2*HORIZ_MARGIN,
			     bottom - top - 2*VERT_MARGIN-26);
	listsButton.moveTo(2,2);
	sortButton.sizeTo(24,22);
	sortButton.moveTo(listContainer.width()-2-sortButton.width(),2);
	sortButton.setHorizResizeInstruction(View.LEFT_MARGIN_CAN_CHANGE);

	// The scroll group sits below the 21-pixel list-mode button row, with a 2-pixel border and a
	// 2-pixel gap on each side.
	listScrollGroup.moveTo(2+2,2+2+21);
	listScrollGroup.sizeTo(listContainer.width()-6,
			       listContainer.height()-(2+2+21) - 2);
	listScrollGroup.setHorizResizeInstruction(View.WIDTH_CAN_CHANGE);
	listScrollGroup.setVertResizeInstruction(View.HEIGHT_CAN_CHANGE);

	listView.moveTo(0,0);
	listView.sizeTo(listScrollGroup.width(), listScrollGroup.height());
	listView.setHorizResizeInstruction(View.WIDTH_CAN_CHANGE);
	listView.setAllowsEmptySelection(true);
	listView.setBuffered(true);

	listContainer.setHorizResizeInstruction(View.WIDTH_CAN_CHANGE);
	listContainer.setVertResizeInstruction(View.HEIGHT_CAN_CHANGE);
	
	Debug.println("A listContainer.bounds() = " + listContainer.bounds());


	top += listContainer.height() + VERT_MARGIN;

	sbContainer.moveTo(left, top);
	sbContainer.sizeTo(contentSize.width - 2*HORIZ_MARGIN,26);
	sbContainer.setHorizResizeInstruction(View.WIDTH_CAN_CHANGE);
	// The switchboard strip keeps its height and follows the bottom edge when the window height
	// changes.
	sbContainer.setVertResizeInstruction(View.TOP_MARGIN_CAN_CHANGE);
	
	sbView.moveTo(HORIZ_MARGIN+1,1);
	sbView.sizeTo(sbContainer.width()-2*HORIZ_MARGIN-1,
		      sbContainer.height()-2);
	sbView.setHorizResizeInstruction(View.WIDTH_CAN_CHANGE);

	rootView().setColor(Color.lightGray);

	addSubview(sbContainer);
	addSubview(listContainer);
	addSubview(userContainer);
	addSubview(logoMenuButton);
	addSubview(sendMenuButton);
	addSubview(peerMenuButton);
	addSubview(userMenuButton);

	_updateTitle();

	rootView().setBuffered(true);
	
	_isLayoutOut = false;
    }

    /**
     * Recomputes only the list height from the current content size, keeping the user panel and
     * switchboard strip as they are. Example: content height 450, user panel ending at 70 and a
     * 26-pixel strip give 450-70-26-6 = 348, the same value _layout computes.
     */
    private void _relayoutContainers() {
	listContainer.sizeTo(listContainer.width(),
			     contentSize().height
			     - userContainer.bounds().maxY()
			     - sbContainer.bounds().height
			     - 3*VERT_MARGIN);
	listScrollGroup.sizeTo(listContainer.width()-6,listContainer.height() - (2+2+21) - 2);
    }

    /**
     * Must run before the constructor, or any status notice, plays a sound.
     */
    public static void initResources() {
	SoundSet = DingSoundSet.getDingSoundSet(); 
	SoundSet.init();
    }

    /**
     * The title is the fixed name followed by the card's local name when a card is set. It is only
     * pushed to the window and, through PlatformUtils, to the tray tip when it differs from the
     * current title.
     */
    private void _updateTitle() {
	String newTitle = WINDOW_TITLE;
	if (myCard != null && myCard.getLocalName() != null) {
	    newTitle += " " + myCard.getLocalName();
	}
	if (!newTitle.equals(title())) {
	    setTitle(newTitle);
	    PlatformUtils.win32SetTrayIconTip(newTitle);
	}
    }

    /**
     * Converts the point to window coordinates, by passing null as the target view, and then
     * offsets it by the window's screen origin.
     */
    public Point convertPointToScreen(View view, Point point) {
	Rect fb = bounds();
	Point winCoords = view.convertPointToView(null, point);
	winCoords.x += fb.x;
	winCoords.y += fb.y;
	return winCoords;
    }

    public HostedVizCard getMyCard() {
	return myCard;
    }

    /**
     * Stops watching the old card before taking the new one, so the old card's events are no
     * longer routed through noticeFromMyCard. A null card clears the field but leaves the user
     * panel showing the old node.
     */
    public void setMyCard(HostedVizCard newCard) {

	if (myCard != null) {
	    ignore(myCard);
	}

	myCard = newCard;

	if (myCard != null) {
	    watch(newCard);
	    UserNode userNode = new UserNode(null,newCard);
	    userNode.setUserCard(newCard);
	    userView.setNode(userNode);
	}

	_updateTitle();
    }

    /**
     * The allowed and denied nodes are both built from the same accessodex; later calls re-point
     * the existing nodes instead of creating new ones.
     */
    public void setAccessodex(Accessodex accessodex) {
	if (allowedGroup == null) {
	    allowedGroup = new WatcherGroupNode(null, accessodex);
	} else {
	    allowedGroup.setWatcherGroup(accessodex);
	}

	if (deniedGroup == null) {
	    deniedGroup = new DeniedGroupNode(null, accessodex);
	} else {
	    deniedGroup.setDeniedGroup(accessodex);
	}

	_setupListForMode();
	
    }

    public void setMainVizodex(Vizodex vizodex) {
	if (mainPeerGroup == null) {
	    mainPeerGroup = new PeerGroupNode(null,vizodex);
	} else {
	    mainPeerGroup.setGroup(vizodex);
	}
	
	_setupListForMode();
    }

    /**
     * Shows the group for the current mode and points the sort button's menu at that group; an
     * unknown mode changes only the sort menu.
     */
    void _setupListForMode() {
	if (_listMode == SHOW_PEERS_LIST) {
	    listView.showNode(mainPeerGroup);
	} else if (_listMode == SHOW_ALLOWED_LIST) {
	    listView.showNode(allowedGroup);
	} else if (_listMode == SHOW_DENIED_LIST) {
	    listView.showNode(deniedGroup);
	}
	_setupSortMenu();
    }

    public TreeNode getMainPeerGroup() {
	return mainPeerGroup;
    }

    public TreeNode getAllowedGroup() {
	return allowedGroup;
    }

    public TreeNode getDeniedGroup() {
	return deniedGroup;
    }

    /**
     * The first call creates the node and attaches it to the switchboard view. Later calls with a
     * different card unsubscribe the old card before swapping it in; passing the same card does
     * nothing.
     */
    public void setSwitchboard(PeerVizCard newSwitchboard) {
	if (switchboardNode == null) {
	    switchboardNode = new SwitchboardNode(null,newSwitchboard);
	    sbView.setNode(switchboardNode);
	} else {
	    PeerVizCard oldCard = switchboardNode.getPeerCard();
	    if (oldCard != newSwitchboard) {
		oldCard.unsubscribe();
		switchboardNode.setCard(newSwitchboard);
	    }
	}
    }

    public void addToPeerTree(TreeNode treeNode) {
	listView.showNode(treeNode);
    }

    public void noteDinglet(Dinglet dinglet) {
	pendingDingletQueue.addDinglet(dinglet);
    }

    public void startSpinner() {
	logoMenuButton.setTip("Open dings");
	// The spinner only animates while dings are waiting, and the tooltip changes to match.
	Spinner.start();
    }

    public void stopSpinner() {
	logoMenuButton.setTip("Help");
	Spinner.stop();

	// The spinner resets on stop, so the first frame is drawn here by hand; otherwise the button
	// and tray icon keep showing the last animated frame.
	drawingSequenceFrameChanged(Spinner);

    }



    /**
     * Toggles the connection. A user-requested disconnect sets the monitor's revert state to
     * offline.
     */
    public void doConnectCommand() {
	if (mainApp.isOnline()) {
	    mainApp.userDisconnect();
	    _userMonitor.setRevertState("offline");
	} else {
	    mainApp.userConnect();
	}
    }

    /**
     * Must run after the user and logo menus exist, because it dereferences their stored items.
     */
    private void _updateUI() {
	_connectMenuItem.setEnabled(!mainApp.isOnline());
	_disconnectMenuItem.setEnabled(mainApp.isOnline());
	_userInfoMenuItem.setEnabled((myCard != null && myCard.isConnected()));
	if (squished) {
	    _squishMenuItem.setLabel("Unsquish");
	} else {
	    _squishMenuItem.setLabel("Squish");
	}
    }
		
    /**
     * Matches the command with equals against each known string in turn, and passes unknown
     * commands to the superclass.
     */
    public void performCommand(String command, Object argument) {

	if (command.equals(CONNECT_COMMAND)) {
	    if (!mainApp.isOnline()) {
		mainApp.userConnect();
	    }
	} else if (command.equals(DISCONNECT_COMMAND)) {
	    if (mainApp.isOnline()) {
		mainApp.userDisconnect();
		_userMonitor.setRevertState("offline");
	    }
	} else if (command.equals(USER_INFO_COMMAND)) {
	    // The user view only ever receives UserNode instances from setMyCard, so the cast holds;
	    // it is null before any card is set.
	    UserNode unode = (UserNode)userView.getNode();
	    if (unode != null) {
		unode.doInfo();
	    }
	} else if (command.equals(PREFERENCES_COMMAND)) {
	    PrefsDialog.getPrefsDialog().show();
	} else if (command.equals(QUIT_COMMAND)) {
	    mainApp.userQuit();
	} else if (command.equals(ADD_PEER_COMMAND)) {
	    AddPeerDialog apd = new AddPeerDialog(mainApp.getMainVizodex(), "whodp://",
						  mainApp.getMainAccessodex(), true);
	    apd.show();
	} else if (command.equals(SEARCH_PEER_COMMAND)) {
	    DirectorySearchDialog dsd = new DirectorySearchDialog(mainApp.getMainVizodex(),getMyCard());
	    dsd.show();
	} else if (command.equals(TELL_FRIEND_COMMAND)) {
	    myCard.getWhodpURL().toString();
	    URLEncoder.encode(myCard.getLocalName());
	    URLEncoder.encode(myCard.stringFor("cn"));
	    URLEncoder.encode(myCard.stringFor("mail"));
	    TellPeerDialog pdd = new TellPeerDialog(myCard);
	    pdd.show();
	} else if (command.equals(RETRY_ALL_COMMAND)) {
	    mainApp.subscribeMainVizodex();
	} else if (command.equals(HELP_ADDING_COMMAND)) {

	    Alert.notify("TODO: bring up pretty screen of adding help, including buttons which open up common ways of adding peers and links to help on Examplesoft web site. Such a screen could also auto-popup when a user has an empty or nearly-empty peerlist.");

	} else if (command.equals(IM_COMMAND)) {
	    // Each send command passes the recipients from _getToVector, which is null when no online
	    // peer is selected.
	    mainApp.composeDing("IM",_getToVector(),0,0);
	} else if (command.equals(CHAT_COMMAND)) {
	    mainApp.composeDing("CHAT",_getToVector(),0,0);
	} else if (command.equals(XFER_COMMAND)) {
	    mainApp.composeDing("FILEXFER",_getToVector(),0,0);
	} else if (command.equals(HELP_SENDING_COMMAND)) {

	    Alert.notify("TODO: bring up pretty screen of sending help, including buttons which open up common ways of sending dings and links to help on Examplesoft web site. Such a screen could also auto-popup when a particular user has never sent a dingbefore.");

	} else if (command.equals(NEW_USER_COMMAND)) {

	    Alert.notify("TODO: bring up 1-2 screen step-through of setting up a new Ding address -- an analogue to what we trigger now, when we see an installation is being used for the first time. ");

	} else if (command.equals(USERS_GUIDE_COMMAND)) {
	    PlatformUtils.displayURL(mainApp.getSiteUserInfo().getUserGuideURL());
	} else if (command.equals(ABOUT_DING_COMMAND)) {
	    showAboutDialog();
	} else if (command.equals(SQUISH_COMMAND)) {
	    doToggleSquish();
	} else if (command.equals(SHOW_PEERS_LIST)) {
	    setListMode(SHOW_PEERS_LIST);
	} else if (command.equals(SHOW_ALLOWED_LIST)) {
	    setListMode(SHOW_ALLOWED_LIST);
	} else if (command.equals(SHOW_DENIED_LIST)) {
	    setListMode(SHOW_DENIED_LIST);

	} else if (command.equals(HIDE_CMD)) {
	    if (Debug.on) Debug.debugln("MainWindow`performCommand`HIDE_CMD");
	    mainApp.userQuit();
	} else if (command.equals(USER_MONITOR_CMD)) {
	    // The Pair was built in notice as (event, argument) and sent back through the main thread.
	    Pair p = (Pair)argument;
	    noticeFromUserMonitor((String)p.first,p.second);
	} else if (command.equals(LAYOUT_CMD)) {
	    _layout(argument == null ? false : ((Boolean)argument).booleanValue());
	} else {
	    super.performCommand(command,argument);
	}
	
    }

    /**
     * Returns a one-element vector holding the selected peer's card, or null when nothing is
     * selected or the peer is offline. The selected node must be a PeerNode, or the cast throws.
     */
    Vector _getToVector() {
	TreeNode sel = listView.getSelectedNode();
	if (sel == null) return null;
	VizCard peerCard = ((PeerNode)sel).getPeerCard();
	if (!peerCard.isOnline()) return null;
	Vector v = new Vector();
	v.addElement(peerCard);
	return v;
    }

    /**
     * Squishing saves the current bounds as the regular bounds and shrinks to the minimum height.
     * Unsquishing restores the saved height at the current width and then refits the list to the
     * new height.
     */
    void doToggleSquish() {
	if (squished) {
	    squished = false;
	    sizeTo(bounds().width,_regularBounds.height);
	    _relayoutContainers();
	} else {
	    squished = true;
	    _regularBounds = bounds();
	    sizeTo(bounds().width,minRegularSize.height);
	}
    }

    public void showAboutDialog() {

	String explanation =
	    "Ding!\n"+2+"."
	    + "" + 0 + " Beta "
	    + 1 + " (Build " + 102 +")" + "\n"
	    + "" + "Copyright \u00a9 1997,8" + " "
	    + "Examplesoft, Inc.";

	AboutAlert aa = new AboutAlert(Alert.SPINNER_TYPE,explanation);
	aa.setTitle("About Ding!");
	aa.show();
    }	

    /**
     * The menu is shown at screen coordinates worked out from the sender-relative x and y.
     */
    public void popup(PopupMenu m, int x, int y, View sender) {
	Point screenPoint = ScreenUtils.convertToAbsolute(x, y, sender);
        m.popupAbsolute(screenPoint.x,screenPoint.y);
    }

    private void _setMinRegularSize() {
	// Width is 12 plus the four menu button widths, and height reaches just past the user panel
	// (70+2 = 72 in content terms), so the squished window shows only the buttons and the user
	// card.
	minRegularSize = this.windowSizeForContentSize(12+userMenuButton.width()+peerMenuButton.width()+sendMenuButton.width()+logoMenuButton.width(),userContainer.bounds().maxY()+2);
	setMinSize(minRegularSize.width, minRegularSize.height);
    }
    
    /**
     * The one- and two-argument forms do nothing; only the three-argument notice dispatches.
     */
    public void notice(WatchableI whatsitWatched) { 
    } // notice

    public void notice(WatchableI whatsitWatched, String event) {
	notice(whatsitWatched);
    }

    public void notice(WatchableI whatsitWatched, String event, Object argument) {
	if (whatsitWatched == myCard) {
	    noticeFromMyCard(event, argument);
	} else if (whatsitWatched == _userMonitor) {
	    // Activity-monitor state changes are acted on only when the idle-sensing preference is on,
	    // and they are run on the main thread so that connect and disconnect calls happen there.
	    if (event.equals("state") && DingPrefs.idleSensing()) {
		mainApp.performCommandInMainThread(this, USER_MONITOR_CMD,
						   new Pair(event,argument),true);
	    }
	} else if (whatsitWatched == DingPrefs.getDingPrefs()) {
	    noticeFromDingPrefs();

	}
    }

    public void noticeFromDingPrefs() {}

    /**
     * Every event, handled or not, ends with a title update, because the card's local name may
     * have changed.
     */
    public void noticeFromMyCard(String event, Object argument) {
	if (event.equals("status")) {
	    _updateUI();
	    if (argument == HostedVizCard.ASSUMED) {
		// Removes the own URL from the main peer list so the user does not appear as their own
		// peer, and restores the modified flag so this removal does not count as a user edit.
		boolean oldModState = mainApp.getMainVizodex().isModified();
		mainApp.getMainVizodex().removeURL(myCard.whodpURL());
		mainApp.getMainVizodex().setModified(oldModState);
		// During automatic retries the priority note and the connect sound are skipped, so
		// repeated reconnects stay quiet.
		if (!mainApp.insideAutoRetryPeriod()) {
		    if (myCard.getPriorityNote() != null) {
			(new SwitchboardPriorityNote(myCard.getPriorityNote())).showModally();
		    }
		    SoundSet.play("sounds.connect");
		}
		// The activity monitor is started on the first successful connection and left running
		// after that.
		if (!_userMonitor.isRunning()) {
		    _userMonitor.start();
		}
		mainApp.assertMyOnlineIdentity();
		mainApp.subscribeMainVizodex();
		mainApp.saveLoginFile();
	    } else if (argument == HostedVizCard.NOT_ASSUMED) {
		SoundSet.play("sounds.disconnect");
		if (mainApp.getMainVizodex() != null) {
		    // On disconnect both the main and the other vizodex are unsubscribed, the online
		    // identity is cleared, and the card stops publishing through the WhoDP service.
		    mainApp.unsubscribeMainVizodex();
		}
		Vizodex othersVizodex = mainApp.getOthersVizodex();
		if (othersVizodex != null) {
		    othersVizodex.unsubscribe();
		}
		mainApp.clearMyOnlineIdentity();
		myCard.removeFromPublishingThrough(mainApp.getWhoDPService());
		if (Debug.on) Debug.debugln("became NOT_ASSUMED; errCode==" + myCard.errorCode());
		// Error code 910 shows the switchboard-disconnect notice and clears the card's errors.
		if (myCard.errorCode() == 910) {
		    _repossessionDisconnect();
		}
	    } else if (argument == HostedVizCard.ASSUMING) {
		// still connecting; nothing to do yet
	    } else {
		errorInAssumption();
	    }
	} else if (event.equals("prezInfoChange")) {
	    // asince changes play the busy or the available sound according to the card's new
	    // availability.
	    if (((String)argument).equals("asince")) {
		if (!myCard.isAvailable()) {
		    SoundSet.play("sounds.busy");
		} else {
		    SoundSet.play("sounds.available");
		}
	    } else if (((String)argument).equals("groupURLs")) {
		// Queues a HitGroupURLsAction on the main event loop instead of running it here.
		mainApp.eventLoop()
		    .addEvent(new ActionEvent(new HitGroupURLsAction(mainApp,
								     myCard)));
	    }
	}

	_updateTitle();
    }

    /**
     * Tries each recovery in order and stops at the first that applies: an automatic retry,
     * keep-retrying after losing a once-established contact, a relocated address, the 903 timeout
     * window, and finally a generic try-again prompt.
     */
    private void errorInAssumption() {

	if (mainApp.considerRetryAssumption()) {
	    return;
	}

	if (myCard.getPriorityNote() != null) {
	    (new SwitchboardPriorityNote(myCard.getPriorityNote())).showModally();
	}

	// Offered only when the card has connected before and a retry might help, so a first failed
	// login goes on to the other checks.
	if (myCard.retryMightHelp() && myCard.hasEverAssumed()) {
	    if (Alert.confirm("Contact with Switchboard lost.\nContact must be reestablished for new peers to find you.\n\nKeep trying?", true)) {
		//retry connection attempts
		mainApp.keepRetryingAssumption();
	    }
	    return;
	}

	if (myCard.relocationUrlString != null) {
	    relocationAssumptionError();
	    return;
	}
	
	// Code 903 shows the no-response window, whose buttons choose between a forced login prompt
	// and a network test.
	if (myCard.errorCode() == 903) {
	    // timed out. Offer retry?, cancel, or test network
	    NoResponseWindow nrw = new NoResponseWindow();
	    nrw.showModally();
	    if (nrw.retryPressed()) {
		mainApp.doLoginForcePrompt();
	    } else if (nrw.testNetworkPressed()) {
		// shutdown services
		mainApp.getPeerServer().shutdown();
		mainApp.getWhoDPService().shutdown();

		// test network
		int scopeStatus = mainApp.runScope(); 
		if (scopeStatus == Main.SCOPE_QUIT) {
		    return;
		} else if (scopeStatus == Main.SCOPE_PASSED) {
		    Alert.notify("Communication with\n" + mainApp.getScopeHost() +
				 ":" + mainApp.getScopePort() +
				 "\npassed all tests.", null);
		}

		mainApp.startServices();

		mainApp.doLoginForcePrompt();

	    }   

	} else {
	    if (Alert.confirm(_messageForAssumptionError(),true)) {
		mainApp.doLoginForcePrompt();
	    }
	}
    }

    /**
     * Reads the error message before clearing the card's errors, so the notice still shows the
     * detail.
     */
    private void _repossessionDisconnect() {
	String detailMessage;
	if (myCard.errorMessage() != null) {
	    detailMessage = " (" + myCard.errorMessage() + ")";
	} else {
	    detailMessage = "";
	}
	myCard.clearErrors();
	Alert.notify("Your switchboard disconnected you" + detailMessage);
    }
		
    /**
     * Switches the current WhoDP address to the relocation string before prompting, so the next
     * login uses the new address.
     */
    private void relocationAssumptionError() {
	String detailMessage;

	if (myCard.errorMessage() != null) {
	    detailMessage = " (" + myCard.errorMessage() + ")";
	} else {
	    detailMessage = "";
	}

	Alert.notify("Login failed: this WhoDP address has changed" + detailMessage +
		     ".\n\n Please try the new address:\n       "
		     + myCard.relocationUrlString
		     );
	mainApp.setCurrentWhoDP(myCard.relocationUrlString);
	mainApp.doLoginForcePrompt();
    }

    /**
     * Chooses a message by error code, adding the card's error message as detail for 404 and for
     * unknown codes. Example: code 404 with message x gives "Login failed: no such account at
     * Switchboard. (x)" followed by a newline and "Try again?".
     */
    private String _messageForAssumptionError() {


	// Strings for normal errors
	final String NO_ACCT = "Login failed: no such account at Switchboard";
	final String BAD_PASS = "Login failed: password rejected";

	final String NO_RESP = "Login failed: no response from Switchboard";

	final String TRY_AGAIN = "Try again?";

	if (Debug.on) Debug.println("MainWindow _messageForAssmErr errorCode: " + myCard.errorCode());

	if (myCard.errorCode() == 903) {
	    return NO_RESP + ". \n" + TRY_AGAIN;
	} else if (myCard.errorCode() == 404) {
	    String errorDetail = "";
	    if (myCard.errorMessage() != null) {
		errorDetail = " (" + myCard.errorMessage() + ")";
	    }
	    return NO_ACCT + "." + errorDetail + "\n" + TRY_AGAIN;
	} else if (myCard.errorCode() == 401) {
	    return BAD_PASS + ". \n" + TRY_AGAIN;
	}
	
	// generic
	if (myCard.errorMessage() != null) {
	    return "Login failed: " + myCard.errorMessage() + ". \n" +
		TRY_AGAIN;
	} else {
	    return "Login failed. " + TRY_AGAIN;
	}
    }

    /**
     * Acts only when the requested state differs from the card's state: becoming available or busy
     * is skipped when the card is already in that state, and offline disconnects only when the
     * card's on flag is set. event is not used.
     */
    private void noticeFromUserMonitor(String event, Object argument) {

	if (argument.equals("available")) {
	    if (!myCard.isAvailable()) {
		mainApp.userBeAvailable();
	    }
	} else if (argument.equals("busy")) {
	    if (myCard.isAvailable()) { 
		mainApp.userBeBusy();
	    }
	} else if (argument.equals("offline")) {
	    if (myCard.boolFor("on")) {
		mainApp.userDisconnect();
	    }
	}
    }

    // Watchable interface
    // We redirect notifications to one which knows the event 
    public void wiseNotice(WatchableI whatsitWatched, String event, Object argument) {
	notice(whatsitWatched,event);
    }

    public void watch(WatchableI thingy) {
	thingy.addWatcher(this);
    }

    public void ignore(WatchableI thingy) {
	thingy.removeWatcher(this);
    }

    /**
     * Runs on every spinner frame; on Win32 the tray icon follows the same frame number.
     */
    public synchronized void drawingSequenceFrameChanged(DrawingSequence ds) {
	logoMenuButton.draw();
	if (PlatformUtils.isWin32()) {
	    PlatformUtils.win32SetTrayIconFrame(ds.currentFrameNumber());
	}
    }

    public void drawingSequenceCompleted(DrawingSequence ds) {}

    /**
     * Called before each size change. It decides maximize or normalize by whether the new size
     * reaches the screen size in both directions, and it records regular or squished state only
     * for an ordinary resize outside _layout.
     */
    public void willSizeBy(Size chg) {
	if (_isHandlingResize()) {
	    return;
	}

	_setHandlingResize(true);

	Size scr = ScreenUtils.getScreenSize();
	Size newSize = new Size(bounds().width+chg.width,bounds().height+chg.height);

	// Example: a 1024x768 screen and a new size of 1024x768 counts as maximizing; 1023x768 does
	// not.
	boolean wouldMaximize = (newSize.width >= scr.width  && newSize.height >= scr.height);

	if (_isMaximized() && !wouldMaximize) {
	    _normalize();
	} else if (!_isMaximized() && wouldMaximize) {
	    _maximize();
	} else if (!_isMaximized() && !wouldMaximize) {
	    // Sizes set by _layout itself are not recorded as user resizes.
	    if (!_isLayoutOut) {
		// A height above the minimum becomes the new regular height and clears squished; a height
		// at or below the minimum marks the window as squished.
		if (newSize.height > minRegularSize.height) {
		    _regularBounds = bounds();
		    _regularBounds.height = newSize.height;
		    squished = false;
		} else {
		    squished = true;
		}
		_updateUI();
	    }
	}

	// Runs for every non-reentrant resize, including maximize and normalize, so the list always
	// fills the new height.
	_relayoutContainers();
	_setHandlingResize(false);
    }

    private synchronized boolean _isHandlingResize() { return _handlingResize; }
    private synchronized void _setHandlingResize(boolean b) { _handlingResize = b; }

    private synchronized boolean _isMaximized() { return _maximized; }
    private synchronized void _maximize() { _maximized = true; }
    /**
     * Clearing the maximized flag also requests a garbage collection.
     */
    private synchronized void _normalize() { _maximized = false; System.gc(); }



    /**
     * Built once and cached. The Connect, Disconnect and User Info items are kept in fields so
     * that _updateUI can enable or disable them.
     */
    public PopupMenu userMenu() {
	if (_userMenu != null) return _userMenu;
	_userMenu = new PopupMenu();
	_connectMenuItem = new PopupMenuItem(_userMenu, null, CONNECT_COMMAND);
	_disconnectMenuItem = new PopupMenuItem(_userMenu, null, DISCONNECT_COMMAND);
	new PopupMenuSeparator(_userMenu);
	_userInfoMenuItem = new PopupMenuItem(_userMenu, DynamicBitmap.bitmapNamed("i-info.gif"), USER_INFO_COMMAND);
	new PopupMenuItem(_userMenu, null, PREFERENCES_COMMAND);
	new PopupMenuSeparator(_userMenu);
	new PopupMenuItem(_userMenu, null, QUIT_COMMAND);
	_userMenu.setTarget(this);
	return _userMenu;
    }

    /**
     * Built once and cached; its items send their label strings back to performCommand through
     * this window as target.
     */
    public PopupMenu peerMenu() {
	if (_peerMenu != null) return _peerMenu;
	_peerMenu = new PopupMenu();
	new PopupMenuItem(_peerMenu, DynamicBitmap.bitmapNamed("add-peer.gif"), ADD_PEER_COMMAND);
	new PopupMenuItem(_peerMenu, DynamicBitmap.bitmapNamed("search-peer.gif"), SEARCH_PEER_COMMAND);
	new PopupMenuSeparator(_peerMenu);
	new PopupMenuItem(_peerMenu, null, RETRY_ALL_COMMAND);
	_peerMenu.setTarget(this);
	return _peerMenu;
    }

    /**
     * Only the message, chat and file commands get items; XAPP_COMMAND and HELP_SENDING_COMMAND
     * are handled in performCommand but have no entries here.
     */
    public PopupMenu sendMenu() {
	if (_sendMenu != null) return _sendMenu;
	_sendMenu = new PopupMenu();
	new PopupMenuItem(_sendMenu,DynamicBitmap.bitmapNamed("im.gif"), IM_COMMAND);
	new PopupMenuItem(_sendMenu,DynamicBitmap.bitmapNamed("chat.gif"), CHAT_COMMAND);
	new PopupMenuItem(_sendMenu,DynamicBitmap.bitmapNamed("file.gif"), XFER_COMMAND);
	_sendMenu.setTarget(this);
	return _sendMenu;
    }

    /**
     * Built once and cached; pendingDingletQueue also adds entries to this menu, and _updateUI
     * relabels the squish item.
     */
    public PopupMenu logoMenu() {
	if (_logoMenu != null) return _logoMenu;
	_logoMenu = new PopupMenu();
	new PopupMenuItem(_logoMenu, null, USERS_GUIDE_COMMAND);
	new PopupMenuSeparator(_logoMenu);
	_squishMenuItem = new PopupMenuItem(_logoMenu, null, SQUISH_COMMAND);
	new PopupMenuSeparator(_logoMenu);
	new PopupMenuItem(_logoMenu, null, ABOUT_DING_COMMAND);
	_logoMenu.setTarget(this);
	return _logoMenu;
    }

    /**
     * Built once and cached; its item names are the mode constants, so setListMode can find the
     * item by mode.
     */
    private PopupMenu _listsMenu() {
	if (_listsMenu != null) return _listsMenu;
	_listsMenu = new PopupMenu();
	new PopupMenuItem(_listsMenu, DynamicBitmap.bitmapNamed("style/peers.gif"), SHOW_PEERS_LIST);
	new PopupMenuItem(_listsMenu, DynamicBitmap.bitmapNamed("style/alloweds.gif"), SHOW_ALLOWED_LIST);
	new PopupMenuItem(_listsMenu, DynamicBitmap.bitmapNamed("style/denieds.gif"), SHOW_DENIED_LIST);
	_listsMenu.setTarget(this);
	return _listsMenu;
    }

    /**
     * Returns at once when the same constant is passed again. Otherwise it copies the icon and
     * label of the matching menu item onto the button, sizes the button to fit at 22 pixels high,
     * and shows the matching group.
     */
    public void setListMode(String mode) {
	if (_listMode == mode) 
	    return;
	_listMode = mode;
	PopupMenuItem item = _listsMenu().itemNamed(mode); 
	if (item != null) {
	    listsButton.setImage(item.getIcon().getBitmap());
	    listsButton.setTitle(item.getLabel());
	    listsButton.sizeTo(listsButton.minSize().width, 22);
	}
	_setupListForMode();
    }

    public String getListMode() {
	return _listMode;
    }

    /**
     * Leaves the sort button's previous menu in place when no node is shown.
     */
    private void _setupSortMenu() {
	if (listView.getShownNode() != null)
	    sortButton.setMenuProvider(listView.getShownNode());
    }



}
