/*
 * Runs a Main subclass on an event-loop thread of its own, with only the offline steps of startup.
 * The tests drive the main window by posting commands and synthetic mouse and key events onto that
 * loop. Test code on the JUnit thread hands work to the loop through onLoop or
 * performCommandAndWait, which block until it has run. It finds the dialogs a menu opens by
 * polling the client's external windows. Each test gets a new folder and client, and stop disposes
 * the windows before it ends the loop.
 */
package welrovik.ding.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import welrovik.ding.dinglet.IMDinglet;
import welrovik.ding.peercp.PeerCPRegistry;
import welrovik.ding.ui2.AboutAlert;
import welrovik.ding.ui2.Alert;
import welrovik.ding.ui2.FileComposer;
import welrovik.ding.ui2.NewPeerDisplayer;
import welrovik.ding.ui2.PopupMenu;
import welrovik.ding.ui2.PopupMenuItem;
import welrovik.ding.ui2.PrefsDialog;
import welrovik.ding.ui2.ProductRegistrationDialog;
import welrovik.ding.ui2.list.NodeView;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.TreeNode;
import welrovik.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.awt.event.InputEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import netscape.application.Button;
import netscape.application.ExternalWindow;
import netscape.application.KeyEvent;
import netscape.application.MouseEvent;
import netscape.application.Point;
import netscape.application.Popup;
import netscape.application.Rect;
import netscape.application.TextView;
import netscape.application.View;

/**
 * The main window's menus and what they open, on the client as its startup leaves it after login
 * (its files in a folder of its own), without splash, login or network: arranging the peer list,
 * the allowed and denied lists, a new watcher's notice, menus under the pointer, a file to send,
 * preferences and external applications, the About box, the User's Guide and quitting.
 */
public class MenusTest {
  /**
   * Empty overrides keep the splash and startup from waiting for a login or the network, and open
   * does the parts the tests need.
   */
  static class Client extends Main {
    Client(String base) { fileBase = base; }
    protected void showSplash() { }
    protected void startup() { }

    /** The steps of startup that do not need the network. */
    void open() {
      welrovik.ding.whodp.Handler.install();   // whodp: URLs, as the WhoDP service installs them
      setCurrentWhoDP("whodp://127.0.0.1:2319/me");
      new File(getUserProfileDirectory()).mkdirs();
      readConfig();
      createMyCard();
      installDinglets();
      createMainWindow();
      mainWindow.setMyCard(myCard);
      readVizodex();
      readAccessodex();
      // The access list is tied to the card and the peer list only after both lists are read, so
      // that both use the loaded contents.
      myCard.accessPolicy = accessodex;
      accessodex.setOwner(myCard);
      accessodex.setMatchedVizodex(vizodex);
      HistoryStore.init(getUserProfileDirectory());
      mainWindow.setMainVizodex(vizodex);
      mainWindow.setAccessodex(accessodex);
      setMainRootView(mainWindow.rootView());
      mainWindow.show();
    }
  }

  Client main;
  Thread loop;
  File dir;

  @Before
  public void start() throws Exception {
    // A new temporary folder for each test holds the client's files.
    dir = Files.createTempDirectory("ding-menus").toFile();
    main = new Client(dir.getPath());
    loop = new Thread(main::run, "event loop");
    loop.setDaemon(true);
    loop.start();
    while (!main.isRunning()) Thread.sleep(5);
    onLoop(main::open);
  }

  @After
  public void stop() {
    // Skips teardown when the loop thread has already ended, as after the Quit test, because
    // onLoop needs a running loop.
    if (!loop.isAlive()) return;
    onLoop(() -> {
      // Any window still open, such as a dialog a failed test left shown, is disposed on the loop
      // thread before the loop stops.
      for (Object w : main.externalWindows().elementArray()) ((ExternalWindow) w).dispose();
    });
    main.stopRunning();
  }

  void onLoop(Runnable code) {
    // Runs code on the event-loop thread and blocks the caller until it has run; the lambda
    // ignores the command name and data.
    main.performCommandAndWait((command, data) -> code.run(), "run", null);
  }

  /** Picks the item of that label or command in the menu, as a click on it does. */
  static void choose(PopupMenu menu, String item) {
    PopupMenuItem i = menu.itemNamed(item);
    // Performs the item's own command on the menu with the item as data, so the menu need not be
    // open.
    menu.performCommand(i.getCommand(), i);
  }

  /** The window of exactly that class once it is shown. */
  <T extends ExternalWindow> T shown(Class<T> type) throws InterruptedException {
    // Polls every 20 ms for up to 10 seconds. The class must match exactly, so a subclass window
    // does not count, and the window must be visible.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
      for (Object w : main.externalWindows().elementArray())
        if (w.getClass() == type && ((ExternalWindow) w).isVisible()) return type.cast(w);
    fail("no " + type.getSimpleName() + " shown");
    return null;
  }

  /** The row under v that shows that model. */
  static NodeView find(View v, Object model) {
    // Searches depth-first and compares models by identity; it returns the first match in subview
    // order, or null if there is none.
    if (v instanceof NodeView && ((NodeView) v).getNode() != null && ((NodeView) v).getNode().getModel() == model) return (NodeView) v;
    for (Object s : v.subviews().elementArray()) {
      NodeView found = find((View) s, model);
      if (found != null) return found;
    }
    return null;
  }

  /** The message of the next alert shown, which is then dismissed with OK. */
  String alert() throws InterruptedException {
    Alert alert = shown(Alert.class);
    // OK is posted to the loop without waiting, and then the text is gathered from the alert's
    // views.
    main.performCommandLater(alert, "OK", null);
    return text(alert.rootView()).trim();
  }

  /** The text of every TextView under v. */
  static String text(View v) {
    // Joins the strings of v and all its descendants depth-first with no separator, which is why
    // callers trim or test with contains.
    String t = v instanceof TextView ? ((TextView) v).string() : "";
    for (Object s : v.subviews().elementArray()) t += text((View) s);
    return t;
  }

  /** Posts a mouse event at the middle of the view (moved down by dy), as the pointer does. */
  void mouse(int type, View v, int dy) {
    // Takes the middle of v, shifted by dy, and converts it out of v's coordinates; the event goes
    // to v's root view, which dispatches it. Callers wait with an empty onLoop afterwards.
    Point p = v.convertPointToView(null, new Point(v.width() / 2, v.height() / 2 + dy));
    MouseEvent e = new MouseEvent(System.currentTimeMillis(), type, p.x, p.y, 0);
    e.setProcessor(v.rootView());
    main.eventLoop().addEvent(e);
  }

  /** Types the keys into the window's focused view, as with the keyboard. */
  void type(ExternalWindow window, String keys) {
    for (char c : keys.toCharArray()) {
      // Queues one key-down event per character with no modifiers. The empty onLoop after them
      // returns only once the loop has reached it, after the keys queued ahead of it.
      KeyEvent e = new KeyEvent(System.currentTimeMillis(), c, 0, true);
      e.setProcessor(window.rootView());
      main.eventLoop().addEvent(e);
    }
    onLoop(() -> { });
  }

  /**
   * Queues a down and an up at v's middle, and then an empty command that waits until the loop has
   * handled both.
   */
  void click(View v) {
    mouse(MouseEvent.MOUSE_DOWN, v, 0);
    mouse(MouseEvent.MOUSE_UP, v, 0);
    onLoop(() -> { });
  }

  <T> T field(Object owner, String name) throws Exception {
    // getDeclaredField looks only in the object's own class, so the field must be declared there.
    // The cast to T is unchecked, so a wrong type fails only where the value is used.
    java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    @SuppressWarnings("unchecked") T value = (T) f.get(owner);
    return value;
  }

  @Test(timeout = 60000)
  public void peersAreSortedAndDraggedAndTheWindowSquished() throws Exception {
    PeerVizCard zoe = PeerVizCard.cardFor("whodp://127.0.0.1:2311/zoe");
    PeerVizCard amy = PeerVizCard.cardFor("whodp://127.0.0.1:2312/amy");
    zoe.setStringFor("alias", "Zoe");
    amy.setStringFor("alias", "Amy");
    onLoop(() -> { main.vizodex.addPeer(zoe); main.vizodex.addPeer(amy); });
    // Zoe was added first, but sorting by name puts Amy before her.
    onLoop(() -> choose(main.mainWindow.getMainPeerGroup().getMenu(), "Sort by Name"));
    assertSame(amy, main.vizodex.getPeers().at(0));

    // Zoe dragged onto Amy goes above her, and stays selected.
    View zoeView = find(main.mainWindow.rootView(), zoe);
    View amyView = find(main.mainWindow.rootView(), amy);
    // Down on Zoe, a drag 5 points up within her row, then a drag and release over Amy. The events
    // are only queued, and the empty onLoop below waits for them all.
    mouse(MouseEvent.MOUSE_DOWN, zoeView, 0);
    mouse(MouseEvent.MOUSE_DRAGGED, zoeView, -5);
    mouse(MouseEvent.MOUSE_DRAGGED, amyView, 0);
    mouse(MouseEvent.MOUSE_UP, amyView, 0);
    onLoop(() -> { });
    assertSame(zoe, main.vizodex.getPeers().at(0));
    assertTrue(find(main.mainWindow.rootView(), zoe).isSelected());

    // Squish leaves the buttons and the user panel; the menu then offers to unsquish.
    // The window reads its bounds from the window system, whose report of one resize may
    // arrive after the next: wait for the size to settle.
    int height = main.mainWindow.bounds().height;
    onLoop(() -> choose(main.mainWindow.logoMenu(), "Squish"));
    // The bound is a third of the first height: from a height of 300, the squished window must be
    // under 100.
    PresenceTest.waitFor(() -> main.mainWindow.bounds().height < height / 3);
    assertTrue(main.mainWindow.bounds().height < height / 3);
    assertEquals("Unsquish", main.mainWindow.logoMenu().itemNamed("Squish Mode").getLabel());
    onLoop(() -> choose(main.mainWindow.logoMenu(), "Unsquish"));
    PresenceTest.waitFor(() -> main.mainWindow.bounds().height == height);
    assertEquals(height, main.mainWindow.bounds().height);
  }

  @Test(timeout = 60000)
  public void deniedWatcherMovesToTheDeniedList() throws Exception {
    PeerVizCard kim = PeerVizCard.cardFor("whodp://127.0.0.1:2313/kim");
    onLoop(() -> main.accessodex.allow(kim));
    onLoop(() -> main.mainWindow.performCommand("Allowed", null));   // the list-mode menu item
    // kim is the only peer allowed, so the group's child is her node.
    TreeNode node = main.mainWindow.getAllowedGroup().getChild();
    assertSame(kim, node.getModel());
    onLoop(() -> choose(node.getAnnotationMenu(), "Deny"));
    assertFalse(main.accessodex.allowsSubscriptionFor(kim.getWhodpURL().toString(), null));
    onLoop(() -> main.mainWindow.performCommand("Denied", null));
    assertNotNull(find(main.mainWindow.rootView(), kim));
  }

  /** A new watcher kept on the peer list from its notice is listed once. */
  @Test(timeout = 60000)
  public void newWatcherKeptFromItsNoticeIsListedOnce() throws Exception {
    PeerVizCard ned = PeerVizCard.cardFor("whodp://127.0.0.1:2316/ned");
    // Asking whether ned may subscribe, as a new watcher would, is expected to leave a notice
    // pending on his card, which is then opened the way a double click opens it.
    onLoop(() -> main.accessodex.allowsSubscriptionFor(ned.getWhodpURL().toString(), null));
    Dinglet notice = ned.peekPendingEvent();
    onLoop(() -> notice.openFrom(notice));
    main.performCommandAndWait(shown(NewPeerDisplayer.class), "OK", null);   // "Keep on permanent peer list" ticked
    assertEquals(1, main.vizodex.getPeers().size());
  }

  /** With the pointer: a menu button clicked and then its item clicked, or pressed and dragged to the item. */
  @Test(timeout = 60000)
  public void menuItemFiresAfterAClickAndAfterADrag() throws Exception {
    // Uses real pointer input through java.awt.Robot, so this test needs a display with the window
    // on screen.
    java.awt.Robot robot = new java.awt.Robot();
    View button = field(main.mainWindow, "userMenuButton");
    PopupMenu menu = main.mainWindow.userMenu();
    // The first pass clicks the button and then the item. The second presses on the button, moves
    // to the item and releases there.
    for (boolean drag : new boolean[] { false, true }) {
      point(robot, button, button.width() / 2, button.height() / 2);
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      if (!drag) robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      // The item's bounds place the pointer, so they are read only after the menu is up and the
      // loop has settled.
      PresenceTest.waitFor(menu::isUp);
      onLoop(() -> { });
      Rect item = menu.itemNamed("Preferences").getBounds();
      point(robot, menu, item.midX(), item.midY());
      if (!drag) robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      main.performCommandAndWait(shown(PrefsDialog.class), "Cancel", null);
    }
  }

  /** Moves the pointer to (x, y) in v. */
  static void point(java.awt.Robot robot, View v, int x, int y) {
    Point p = v.convertPointToView(null, new Point(x, y));
    // The panel's position on screen turns root-view coordinates into the screen coordinates the
    // robot needs.
    java.awt.Point o = v.rootView().panel().getLocationOnScreen();
    robot.mouseMove(o.x + p.x, o.y + p.y);
  }

  @Test(timeout = 60000)
  public void fileWithNoPeerSelectedOpensAComposerToBeAddressed() throws Exception {
    onLoop(() -> choose(main.mainWindow.sendMenu(), "File"));
    FileComposer composer = shown(FileComposer.class);
    type(composer, "notes.txt");   // the file name is typed at once
    assertEquals("notes.txt", composer.filename());
    main.performCommandLater(composer, "Send", null);
    assertEquals("You must enter an addressee.", alert());
  }

  @Test(timeout = 60000)
  public void preferencesAreSavedAndShownAgain() throws Exception {
    // Offline peers are shown by default, so one click on the check box turns this off.
    assertTrue(DingPrefs.showOffline());
    onLoop(() -> choose(main.mainWindow.userMenu(), "Preferences"));
    PrefsDialog prefs = shown(PrefsDialog.class);
    click(this.<Button>field(prefs, "_vizodexShowOffline"));
    main.performCommandAndWait(prefs, "OK", null);
    assertFalse(DingPrefs.showOffline());
    // Reading the file afresh checks the stored value, "no", and not only the live preference.
    assertEquals("no", new Config(DingPrefs.getDingPrefs().getName()).get("vizodex.showOffline"));

    onLoop(() -> choose(main.mainWindow.userMenu(), "Preferences"));
    prefs = shown(PrefsDialog.class);
    // A new dialog opened afterwards shows the box cleared, matching the changed preference.
    assertFalse(this.<Button>field(prefs, "_vizodexShowOffline").state());
    main.performCommandAndWait(prefs, "Cancel", null);
  }

  @Test(timeout = 60000)
  public void appsTabAddsAnExternalApplication() throws Exception {
    onLoop(() -> choose(main.mainWindow.userMenu(), "Preferences"));
    PrefsDialog prefs = shown(PrefsDialog.class);
    String[][] typed = { { "_appsID", "x-ding/show" }, { "_appsAppName", "Show" }, { "_appsExe", "/bin/echo" },
                         { "_appsInit", "to %rn" }, { "_appsAccept", "from %sn" } };
    for (String[] t : typed) {
      DingTextField f = field(prefs, t[0]);
      // t and f are new on each iteration, so each lambda sets its own field on the loop thread.
      onLoop(() -> f.setStringValue(t[1]));
    }
    main.performCommandAndWait(prefs, "changeApps", null);   // the Add button
    main.performCommandAndWait(prefs, "OK", null);
    Config saved = new Config(DingPrefs.getDingPrefs().getName());
    assertEquals("Show", saved.get("externalapps.x-ding/show.logicalName"));
    assertEquals("/bin/echo", saved.get("externalapps.x-ding/show.exePath"));
    assertEquals("from %sn", saved.get("externalapps.x-ding/show.accept"));
    // Adding the application also registers a PeerCP handler under APP/ followed by its ID.
    assertNotNull(PeerCPRegistry.getHandler("APP/x-ding/show"));
  }

  @Test(timeout = 60000)
  public void aDirectoryServiceAddedAfterTheLastOneIsRemovedIsSaved() throws Exception {
    onLoop(() -> choose(main.mainWindow.userMenu(), "Preferences"));
    PrefsDialog prefs = shown(PrefsDialog.class);
    Popup services = field(prefs, "_directoryService");
    onLoop(() -> services.selectItemAt(1));   // the second default service, the last numbered
    main.performCommandAndWait(prefs, "directory", null);
    main.performCommandAndWait(prefs, "removeDirectory", null);   // the Remove button
    onLoop(() -> services.selectItemAt(services.count() - 1));   // "(New service)"
    main.performCommandAndWait(prefs, "directoryNew", null);
    DingTextField name = field(prefs, "_directoryServiceName");
    DingTextField host = field(prefs, "_directoryHost");
    onLoop(() -> { name.setStringValue("Team LDAP"); host.setStringValue("ldap.team.example"); });
    main.performCommandAndWait(prefs, "changeDirectory", null);   // the Add button
    main.performCommandAndWait(prefs, "OK", null);
    Config saved = new Config(DingPrefs.getDingPrefs().getName());
    // The first service keeps number 1, and the added one is saved as directory.3, not at the
    // number 2 that the removal freed.
    assertEquals("Ding! Peer Finder", saved.get("directory.1.name"));
    assertEquals("Team LDAP", saved.get("directory.3.name"));
    assertEquals("ldap.team.example", saved.get("directory.3.host"));
  }

  @Test(timeout = 60000)
  public void aboutShowsAnUnregisteredCopyThatTakesNoBadKey() throws Exception {
    onLoop(() -> choose(main.mainWindow.logoMenu(), "About Ding!"));
    AboutAlert about = shown(AboutAlert.class);
    assertTrue(text(about.rootView()).contains("UNREGISTERED COPY"));
    main.performCommandLater(about, "Register", null);
    ProductRegistrationDialog register = shown(ProductRegistrationDialog.class);
    type(register, "0badc0de");
    main.performCommandLater(register, "OK", null);
    String refusal = alert();
    assertTrue(refusal, refusal.startsWith("The key you entered, 0badc0de-"));
    main.performCommandLater(register, "Cancel", null);
    assertNull(main.getSiteUserInfo().getProductKey());
  }

  @Test(timeout = 60000)
  public void usersGuideOpensInTheBrowserNamedByDING_BROWSER() throws Exception {
    File opened = new File(dir, "opened.txt");
    File browser = new File(dir, "browser.sh");
    // The script writes its first argument to a temporary file and then renames it, so the poll
    // below never reads a half-written file.
    Files.write(browser.toPath(), ("echo \"$1\" > " + opened + ".tmp && mv " + opened + ".tmp " + opened + "\n").getBytes());
    // Cleared as soon as the menu command has run on the loop, so later tests see no DING_BROWSER.
    System.setProperty("DING_BROWSER", "/bin/sh " + browser);
    try {
      onLoop(() -> choose(main.mainWindow.logoMenu(), "User's Guide"));
    } finally {
      System.clearProperty("DING_BROWSER");
    }
    // Polls up to 250 times at 20 ms, about 5 seconds, for the script to finish.
    for (int i = 0; i < 250 && !opened.exists(); i++) Thread.sleep(20);
    assertTrue(new String(Files.readAllBytes(opened.toPath())).contains("redirect.cfm?Product=Ding&Version=v20b1&Type=UserGuide"));
  }

  @Test(timeout = 60000)
  public void quitSavesTheListsAndHistoryAndEnds() throws Exception {
    PeerVizCard lou = PeerVizCard.cardFor("whodp://127.0.0.1:2314/lou");
    PeerVizCard max = PeerVizCard.cardFor("whodp://127.0.0.1:2315/max");
    IMDinglet im = new IMDinglet();
    im.setPrimaryPeer(lou);
    im.setMessageText("see you");
    im.setTimeStamp(new java.util.Date());
    // The peer, the denial and a stored IM are made on the loop thread before Quit, so each list
    // and the history have something to save.
    onLoop(() -> { main.vizodex.addPeer(lou); main.accessodex.deny(max); im.storeOn(HistoryStore.getHistoryFile(lou)); });

    onLoop(() -> choose(main.mainWindow.userMenu(), "Quit"));
    // Quit ends the event loop, and the join waits up to 10 seconds for run to return.
    loop.join(10000);
    assertFalse(loop.isAlive());
    // New list objects read the files the preferences name, so these checks see what was written
    // and not the live lists.
    Vizodex peers = new Vizodex();
    peers.setURL(new URL(DingPrefs.mainVizodex()));
    assertTrue(peers.read());
    assertTrue(peers.containsPeer(lou));
    Accessodex access = new Accessodex(null);
    access.setURL(new URL(DingPrefs.mainAccessodex()));
    assertTrue(access.read());
    assertFalse(access.allowsSubscriptionFor(max.getWhodpURL().toString(), null));
    File[] his = new File(Main.getUserProfileDirectory(), "filerstore").listFiles((d, n) -> n.endsWith(".his") && n.contains("lou"));
    assertEquals(1, his.length);
    assertTrue(new String(Files.readAllBytes(his[0].toPath())).contains("see you"));
  }
}
