package standin;

import static org.junit.Assert.*;
import static standin.Client.call;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/**
 * The client as its users start it, against the stand-in switchboard and scope server: a moved
 * account, switching identity, watching the switchboard and the network test.
 */
public class ClientJobsTest {
  static Switchboard sb;
  static String base;

  @BeforeClass
  public static void start() throws Exception {
    int port = DingScopeTest.freePort();
    sb = new Switchboard(port, "127.0.0.1");
    base = "whodp://127.0.0.1:" + port;
  }

  /** A switchboard account of that user (password user-pw); its WhoDP URL. */
  static String account(String user, String name) {
    sb.addAccount("/" + user, user + "-pw", name, "");
    return base + "/" + user;
  }

  /** A client on a port of its own, past the first-run question, with these more arguments. */
  static Client client(String... args) throws Exception {
    String[] all = new String[args.length + 2];
    all[0] = "-p";
    all[1] = "" + DingScopeTest.freePort();
    System.arraycopy(args, 0, all, 2, args.length);
    Client c = new Client(all);
    c.answer(c.shown("NeedWhoDPWindow"), "Continue");
    return c;
  }

  /** User, Disconnect; then User, Connect and a login as that identity. */
  static void reconnect(Client c, String url, String password) throws Exception {
    Object window = call(c.main(), "getMainWindow");
    c.press(window, "Disconnect");
    assertEquals("NOT_ASSUMED", c.loginStatus("NOT_ASSUMED"));
    c.press(window, "Connect");
    c.login(url, password);
    assertEquals("ASSUMED", c.loginStatus("ASSUMED"));
  }

  static String siteConfig(Client c) throws Exception {
    return new String(Files.readAllBytes(new File(c.dir, "site.cfg").toPath()));
  }

  /** A login to a moved account says the address has changed and prompts again with the new one. */
  @Test(timeout = 60000)
  public void aLoginToAMovedAccountPromptsAgainWithTheNewAddress() throws Exception {
    String gus = account("gus", "Gus Example");
    sb.moveAccount("/gus-old", gus);
    Client c = client();
    c.login(base + "/gus-old", "gus-pw");
    Object moved = c.shown("Alert");
    assertTrue(((String) Client.field(moved, "alertMessage")).contains("address has changed"));
    c.answer(moved, "OK");
    assertEquals(gus, call(c.shown("LoginWindow"), "getWhodp"));
    c.login(gus, "gus-pw");
    assertEquals("ASSUMED", c.loginStatus("ASSUMED"));
  }

  /** Logging in as another identity saves the old profile's peer list and reads the new one's. */
  @Test(timeout = 60000)
  public void anotherIdentityHasAProfileOfItsOwn() throws Exception {
    String cal = account("cal", "Cal Example"), dee = account("dee", "Dee Example");
    Client c = client();
    c.login(cal, "cal-pw");
    assertEquals("ASSUMED", c.loginStatus("ASSUMED"));
    Object peer = call(c.type("welrovik.ding.client.PeerVizCard"), "cardFor", base + "/someone");
    call(call(c.main(), "getMainVizodex"), "addPeerTop", peer);

    reconnect(c, dee, "dee-pw");
    assertEquals("Dee Example", call(call(call(c.main(), "getMainWindow"), "getMyCard"), "getLocalName"));
    Class<?> main = c.type("welrovik.ding.client.Main");
    assertEquals(call(main, "getUserProfileDirectory", dee), call(main, "getUserProfileDirectory"));
    assertFalse((Boolean) call(call(c.main(), "getMainVizodex"), "containsPeer", peer));
    File calList = new File((String) call(main, "getUserProfileDirectory", cal), "user.viz");
    assertTrue(new String(Files.readAllBytes(calList.toPath())).contains(base + "/someone"));
  }

  /** The strip below the peer list watches the switchboard; its dings wait on its node, not in the peer list. */
  @Test(timeout = 60000)
  public void theSwitchboardIsWatchedAndItsDingsWaitOnItsNode() throws Exception {
    String eve = account("eve", "Eve Example");
    Client c = client();
    c.login(eve, "eve-pw");
    assertEquals("ASSUMED", c.loginStatus("ASSUMED"));
    Object window = call(c.main(), "getMainWindow");
    Client.waitFor(() -> (Boolean) call(call(Client.field(window, "switchboardNode"), "getPeerCard"), "isOnline"));
    Object node = Client.field(window, "switchboardNode");
    Object card = call(node, "getPeerCard");
    assertTrue((Boolean) call(card, "isOnline"));
    assertEquals(base + "/", call(card, "getWhodpURL").toString());
    assertEquals("Switchboard Administrative User", call(card, "stringFor", "cn"));

    // The switchboard's console dings Eve. (The client would make its authenticator for the
    // switchboard by name through the system class loader, which is not the client's own here.)
    call(c.type("welrovik.ding.security.AuthenticatorManager"), "setAuthenticator", base + "/",
         c.type("welrovik.ding.security.XORAuthenticator").getConstructor().newInstance());
    sb.consoleLine("ding /eve The switchboard restarts at noon.");
    Client.waitFor(() -> (Boolean) call(node, "needsAttention"));
    assertTrue((Boolean) call(node, "needsAttention"));
    assertFalse((Boolean) call(call(c.main(), "getMainVizodex"), "containsPeer", card));
  }

  /** An application set up in the preferences is published from the next login on. */
  @Test(timeout = 60000)
  public void anAppSetUpIsPublishedAtTheNextLogin() throws Exception {
    String hal = account("hal", "Hal Example");
    Client c = client();
    c.login(hal, "hal-pw");
    assertEquals("ASSUMED", c.loginStatus("ASSUMED"));
    // what Preferences, External Applications does on OK
    Class<?> s = String.class;
    call(c.type("welrovik.ding.dinglet.AppShortcut").getConstructor(s, s, s, s, s, s)
         .newInstance("x-ding/show", "Show", "show", "", "", "app.gif"), "writeToConfig");
    call(c.type("welrovik.ding.dinglet.AppDinglet"), "install");
    reconnect(c, hal, "hal-pw");
    Object cap = call(call(call(call(c.main(), "getMainWindow"), "getMyCard"), "prezInfo"), "get", "cap");
    assertEquals("", call(cap, "get", "APP/x-ding/show"));
  }

  /**
   * -scope tests the network at start; a login that times out offers Test Network, which
   * stops the services for the test, starts them again and logs in.
   */
  @Test(timeout = 60000)
  public void testNetworkAfterALoginTimeoutRestartsTheServicesAndLogsIn() throws Exception {
    String fay = account("fay", "Fay Example");
    int scopePort = DingScopeTest.freePort();
    DingScopeServer.start(scopePort);
    Client c = client("-scope", "-sh", "127.0.0.1", "-sp", "" + scopePort);
    assertTrue(siteConfig(c).contains("DingScopeResults:\"TCPOUT:P UDPBACK:P TCPIN:P UDPIN:P"));
    // a switchboard that does not answer, given up on sooner than by default
    Object retries = c.type("welrovik.ding.whodp.messages.SimpleRetryPolicy")
      .getConstructor(int.class, int.class).newInstance(2, 200);
    call(c.type("welrovik.ding.whodp.messages.WhoDPMessage"), "setDefaultRetryPolicy", retries);
    c.login("whodp://127.0.0.1:" + DingScopeTest.freePort() + "/fay", "fay-pw");

    c.answer(c.shown("NoResponseWindow"), "Test Network");
    Object passed = c.shown("Alert");
    assertTrue(((String) Client.field(passed, "alertMessage")).contains("passed all tests"));
    c.answer(passed, "OK");
    c.login(fay, "fay-pw");
    assertEquals("ASSUMED", c.loginStatus("ASSUMED"));
    assertTrue((Boolean) call(call(c.main(), "getPeerServer"), "isRunning"));
  }

  /** Against no scope server the test fails; Retry tests again, Ignore goes on to the login. */
  @Test(timeout = 60000)
  public void aFailedNetworkTestIsRetriedOrIgnored() throws Exception {
    Client c = new Client("-p", "" + DingScopeTest.freePort(), "-scope", "-sh", "127.0.0.1",
                          "-sp", "" + DingScopeTest.freePort());
    c.answer(c.shown("ScopeInfoWindow"), "Retry");
    c.answer(c.shown("ScopeInfoWindow"), "Ignore");
    c.shown("NeedWhoDPWindow");
    assertTrue(siteConfig(c).contains("DingScopeResults:\"TCPOUT:F\""));
  }
}
