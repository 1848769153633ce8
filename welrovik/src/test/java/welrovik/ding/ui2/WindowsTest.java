package welrovik.ding.ui2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.HistoryStore;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.client.Vizodex;
import welrovik.ding.dinglet.FileXferDinglet;
import welrovik.ding.dinglet.IMDinglet;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.whodp.entities.HostedVizCard;

import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import netscape.application.ExternalWindow;
import netscape.application.KeyEvent;
import netscape.application.View;
import netscape.util.Vector;

/**
 * The client's windows, driven through its event loop as a user would: the first login, a key
 * filter, an incoming instant message, a file offer, a file's progress and a peer's history.
 */
public class WindowsTest {
  static Main main;

  @BeforeClass
  public static void startClient() throws Exception {
    File dir = Files.createTempDirectory("ding-ui").toFile();
    final String base = dir.getPath();
    DingPrefs.setDingPrefs(new File(dir, "user.config").getPath());
    HistoryStore.init(base);
    welrovik.ding.whodp.Handler.install();   // whodp: URLs, as the WhoDP service installs them
    // The client with its event loop running, but without splash screen and startup sequence.
    main = new Main() {
      { fileBase = base; }
      protected void showSplash() { }
      protected void startup() { }
    };
    Thread loop = new Thread(main::run, "event loop");
    loop.setDaemon(true);
    loop.start();
  }

  /** The peer's history window, once these messages from the peer are stored and it is shown. */
  static HistoryWindow historyWithIncoming(PeerVizCard peer, String... texts) throws Exception {
    for (String text : texts) {
      IMDinglet im = new IMDinglet();
      im.setPrimaryPeer(peer);
      im.setMessageText(text);
      im.setTimeStamp(new Date());
      im.setIncoming(true);
      im.storeOn(HistoryStore.getHistoryFile(peer));
    }
    onLoop(() -> new HistoryWindow(peer).show());
    return shown(HistoryWindow.class);
  }

  /** The window of that class once it is shown. */
  static <T extends ExternalWindow> T shown(Class<T> type) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      Vector windows = main.externalWindows();
      for (int i = 0; i < windows.size(); i++) {
        Object w = windows.elementAt(i);
        if (type.isInstance(w) && ((ExternalWindow) w).isVisible()) return type.cast(w);
      }
    }
    fail("no " + type.getSimpleName() + " shown");
    return null;
  }

  /** Runs the code on the event loop, as the client's menus and startup do, and waits for it. */
  static void onLoop(Runnable code) {
    main.performCommandAndWait((command, data) -> code.run(), "run", null);
  }

  /** Types the keys into the window, as with the keyboard, and waits until they are handled. */
  static void type(ExternalWindow window, String keys, int modifiers) {
    for (char c : keys.toCharArray()) {
      KeyEvent e = new KeyEvent(System.currentTimeMillis(), c, modifiers, true);
      e.setProcessor(window.rootView());
      main.eventLoop().addEvent(e);
    }
    main.performCommandAndWait((command, data) -> { }, "typed", null);
  }

  @Test(timeout = 60000)
  public void firstLoginAsksForAWhoDPURLAndOpensTheLoginWindow() throws Exception {
    main.getSiteUserInfo();   // read first at startup
    CountDownLatch loggedIn = new CountDownLatch(1);
    main.performCommandLater((command, data) -> { main.doLogin(false); loggedIn.countDown(); }, "login", null);
    // No WhoDP URL yet: the client does not go on with an empty one but asks for it first.
    main.performCommandLater(shown(NeedWhoDPWindow.class), NeedWhoDPWindow.CONTINUE_CMD, null);

    LoginWindow window = shown(LoginWindow.class);
    assertEquals("whodp://", window.getWhodp());
    assertEquals("", window.getPassword());
    type(window, "pat", 0);
    type(window, "\u0002", 2);   // Control-B types nothing
    assertEquals("whodp://pat", window.getWhodp());

    main.performCommandLater(window, Dialog.OK_CMD, null);
    assertTrue(loggedIn.await(20, TimeUnit.SECONDS));
    assertEquals("whodp://pat", main.getCurrentWhoDP());
  }

  @Test(timeout = 60000)
  public void productKeyFieldTakesOnlyTheKeysItsFilterAllows() throws Exception {
    onLoop(() -> new ProductRegistrationDialog().show());
    ProductRegistrationDialog dialog = shown(ProductRegistrationDialog.class);
    // The first field takes 8 hex digits: 'g' is refused, and so is a ninth digit.
    type(dialog, "1g2345678a", 0);
    Vector views = dialog.contentView().subviews();
    DingTextField first = null;
    for (int i = 0; first == null; i++)
      if (views.elementAt(i) instanceof DingTextField) first = (DingTextField) views.elementAt(i);
    assertEquals("12345678", first.stringValue());
    main.performCommandAndWait(dialog, Dialog.CANCEL_CMD, null);
  }

  @Test(timeout = 60000)
  public void incomingInstantMessageShowsItsSenderAndText() throws Exception {
    PeerVizCard pat = PeerVizCard.cardFor("whodp://127.0.0.1/pat");
    pat.setStringFor("alias", "Pat");
    IMDinglet im = new IMDinglet();
    im.setParent(main);
    im.setPrimaryPeer(pat);
    im.setMessageText("Lunch at noon?");
    im.setTimeStamp(new Date());
    im.setIncoming(true);
    onLoop(() -> im.openFrom(im));

    IMDisplayer displayer = shown(IMDisplayer.class);
    assertTrue(displayer.addressee(), displayer.addressee().startsWith("Pat"));
    assertTrue(displayer.message(), displayer.message().contains("Lunch at noon?"));
    main.performCommandAndWait(displayer, Dialog.OK_CMD, null);
  }

  @Test(timeout = 60000)
  public void closingAFileOfferRefusesIt() throws Exception {
    // The sender waits for an answer, so a file offer closed without one is refused.
    boolean[] refused = { false };
    FileXferDinglet offer = new FileXferDinglet() {
      public void deny() { refused[0] = true; }
    };
    offer.setParent(main);
    offer.setPrimaryPeer(PeerVizCard.cardFor("whodp://127.0.0.1/pat"));
    offer.setTimeStamp(new Date());
    onLoop(() -> offer.openFrom(offer));
    FileDisplayer displayer = shown(FileDisplayer.class);
    onLoop(displayer::hide);
    assertTrue(refused[0]);
  }

  /** What the window shows: its panel painted into an image. */
  static int[] pixels(ExternalWindow window) {
    Component panel = window.rootView().panel();
    BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
    panel.paint(image.getGraphics());
    return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
  }

  @Test(timeout = 60000)
  public void aFileProgressWindowsFinalStatusLeavesNothingOfTheTextBefore() throws Exception {
    FileXferDinglet file = new FileXferDinglet();
    FileProgressDialog[] progress = { null };
    onLoop(() -> {   // as the receiving side opens it
      progress[0] = file.getProgressReporter("notes.txt", 500);
      progress[0].setProgressVerb("Received");
      progress[0].setFilesize(100);
      progress[0].show();
      progress[0].bytesDone(100);
    });
    onLoop(() -> progress[0].showFinalStatus("Saved to notes.txt"));
    onLoop(() -> { });   // the status text changes on a later pass
    int[] shown = pixels(progress[0]);
    onLoop(() -> progress[0].rootView().draw());
    assertArrayEquals(pixels(progress[0]), shown);
    main.performCommandAndWait(progress[0], "OK", null);
  }

  @Test(timeout = 60000)
  public void historyWindowListsThePeersStoredDings() throws Exception {
    HistoryWindow window = historyWithIncoming(PeerVizCard.cardFor("whodp://127.0.0.1/sam"), "first", "second");

    View gridView = (View) window.contentView().subviews().elementAt(0);
    HistoryGrid grid = (HistoryGrid) gridView.subviews().elementAt(0);
    assertEquals(1, ((HistoryGridView) gridView).countHistoryItems());   // the last row used
    assertEquals("first", grid.getHistory(0).get("messageText"));
    assertEquals("second", grid.getHistory(1).get("messageText"));
    main.performCommandAndWait(window, Dialog.HIDE_CMD, null);
  }

  @Test(timeout = 60000)
  public void returnViewsTheSelectedDingEachTimeItIsPressed() throws Exception {
    IMDinglet.install();   // as the client's startup does, so that stored dings open again
    PeerVizCard kim = PeerVizCard.cardFor("whodp://127.0.0.3/kim");
    new Vizodex().addPeer(kim);   // a peer of the user's list
    HistoryWindow window = historyWithIncoming(kim, "one", "two");
    HistoryGrid grid = (HistoryGrid) ((View) window.contentView().subviews().elementAt(0)).subviews().elementAt(0);
    // Return presses the default button, View, again and again without the mouse in between.
    try {
      for (int row = 0; row < 2; row++) {
        final int r = row;
        onLoop(() -> grid.selectRow(r, false));
        type(window, "\r", 0);
        IMDisplayer displayer = shown(IMDisplayer.class);
        assertTrue(displayer.message(), displayer.message().contains((String) grid.getHistory(r).get("messageText")));
        main.performCommandAndWait(displayer, Dialog.OK_CMD, null);
      }
    } finally {
      main.performCommandAndWait(window, Dialog.HIDE_CMD, null);
    }
  }

  /** Types into the dialog's text field of that name, replacing its text, as the user does. */
  static void retype(VizCardPropertiesDialog dialog, String field, String text) throws Exception {
    java.lang.reflect.Field f = VizCardPropertiesDialog.class.getDeclaredField(field);
    f.setAccessible(true);
    DingTextField view = (DingTextField) f.get(dialog);
    onLoop(() -> { view.setFocusedView(); view.selectText(); });
    type(dialog, text, 0);
  }

  @Test(timeout = 60000)
  public void userInfoChangesMyCard() throws Exception {
    HostedVizCard me = new HostedVizCard();
    me.setWhodpURL(new java.net.URL("whodp://127.0.0.1/me"));
    me.setStringFor("cn", "Pat Example");
    onLoop(() -> new VizCardPropertiesDialog(me).show());
    VizCardPropertiesDialog dialog = shown(VizCardPropertiesDialog.class);
    retype(dialog, "_fullName", "Pat Q. Example");
    retype(dialog, "_fwdAgent", "whodp://127.0.0.1/sec");
    main.performCommandAndWait(dialog, "OK", null);
    assertEquals("Pat Q. Example", me.stringFor("cn"));
    assertEquals("whodp://127.0.0.1/sec", me.stringFor("fwd"));
  }

  @Test(timeout = 60000)
  public void peerInfoSetsALocalName() throws Exception {
    PeerVizCard lee = PeerVizCard.cardFor("whodp://127.0.0.1/lee");
    lee.setStringFor("cn", "Lee Example");
    onLoop(() -> new VizCardPropertiesDialog(lee).show());
    VizCardPropertiesDialog dialog = shown(VizCardPropertiesDialog.class);
    retype(dialog, "_localName", "Leo");
    main.performCommandAndWait(dialog, "OK", null);
    assertEquals("Leo", lee.stringFor("localalias"));
    assertEquals("Lee Example", lee.stringFor("cn"));
  }
}
