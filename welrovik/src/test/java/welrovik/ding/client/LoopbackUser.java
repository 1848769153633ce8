package welrovik.ding.client;

import welrovik.ding.chat.ChatSessions;
import welrovik.ding.dinglet.ChatReceiver;
import welrovik.ding.dinglet.ChatSender;
import welrovik.ding.dinglet.FileXferDinglet;
import welrovik.ding.dinglet.IMDinglet;
import welrovik.ding.peercp.PeerCPClientConnection;
import welrovik.ding.peercp.PeerCPServer;
import welrovik.ding.security.AuthenticatorManager;
import welrovik.ding.security.XORAuthenticator;
import welrovik.ding.ui2.AddPeerDialog;
import welrovik.ding.ui2.PeerGroupNode;
import welrovik.ding.ui2.Prompts;
import welrovik.ding.whodp.HashMapEntityCollection;
import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.entities.HostedVizCard;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One Ding! user on loopback, for tests: the client's Main with its event loop running but without
 * login or main window, a card of its own, a PeerCP server and a WhoDP service on one free port,
 * the dinglets installed, a peer list and an access list. The test plays the user: pending dinglets
 * are queued for it instead of being shown. It is loaded by Loopback in a class loader of its own,
 * so its methods take and give only plain Java values.
 */
public class LoopbackUser extends Main {
  private final LinkedBlockingQueue<Dinglet> _pending = new LinkedBlockingQueue<Dinglet>();

  public LoopbackUser(String name, String profileDir) throws Exception {
    DingPrefs.setDingPrefs(new File(profileDir, "user.config").getPath());
    Thread loop = new Thread(this::run, name + " event loop");
    loop.setDaemon(true);
    loop.start();

    InetAddress lo = InetAddress.getByName("127.0.0.1");
    int port;
    while (true) {
      try (ServerSocket tcp = new ServerSocket(0, 50, lo);
           DatagramSocket udp = new DatagramSocket(tcp.getLocalPort(), lo)) {
        port = tcp.getLocalPort();
        break;
      } catch (java.net.BindException e) {
        // taken for UDP: try another
      }
    }
    servicePort = port;
    peerServer = new PeerCPServer(port, this, false, null, lo);
    peerServer.startup();
    whodpService = new WhoDPService(port, lo, null);
    whodpService.verifier = new PeerWhoDPVerifier(whodpService);
    whodpService.entityManager.entities = new HashMapEntityCollection();
    whodpService.setEventLoop(eventLoop());
    whodpService.startup();

    myCard = new HostedVizCard();
    myCard.setWhodpURL(new URL(whodpService.serviceBase, "/"));
    myCard.setStringFor("alias", name);
    myCard.setPeercpURL(peerServer.getServerBase());
    whodpService.setWhodpIdentity(myCard);

    vizodex = new Vizodex();
    accessodex = new Accessodex(this);
    myCard.accessPolicy = accessodex;
    accessodex.setOwner(myCard);
    accessodex.setMatchedVizodex(vizodex);
    myCard.makeAvailableForPublishingThrough(whodpService);
    installDinglets();
  }

  // Main without its splash, login and main window.
  protected void showSplash() { }
  protected void startup() { }

  /** The user sees the dinglet: the test takes it with nextPending(). */
  public void addPending(Dinglet dinglet, boolean doSubscribe) { _pending.add(dinglet); }

  public String name() { return myCard.stringFor("alias"); }

  public String whodpURL() { return myCard.getWhodpURL().toString(); }

  public String peercpURL() { return myCard.stringFor("pcp"); }

  /**
   * What this user's presence would tell about another: online at that PeerCP URL. Its PeerCP
   * authenticator is made here: the client would make it by name through the system class loader,
   * which is not this user's.
   */
  public void know(String whodpURL, String peercpURL, String alias) throws Exception {
    PeerVizCard card = PeerVizCard.cardFor(whodpURL);
    AuthenticatorManager.setAuthenticator(card, new XORAuthenticator());
    card.setStringFor("pcp", peercpURL);
    card.setStringFor("alias", alias);
    card.setBoolFor("on", true);
  }

  /** The next dinglet the user was shown: its type, sender and text; null if none came. */
  public String[] nextPending(long ms) throws InterruptedException {
    Dinglet d = _pending.poll(ms, TimeUnit.MILLISECONDS);
    if (d == null) return null;
    return new String[] { d.dingletType(), d.primaryPeerCard().getWhodpURL().toString(), d.messageText() };
  }

  private Dinglet _nextPending(long ms) throws InterruptedException {
    return _pending.poll(ms, TimeUnit.MILLISECONDS);
  }

  public void sendIM(String to, String text) throws Exception {
    IMDinglet im = new IMDinglet();
    im.setParent(this);
    im.setPrimaryPeer(PeerVizCard.cardFor(to));
    im.setMessageText(text);
    im.send();
  }

  /** A PeerCP START for MIME with this body, as a pushed ".ding" shortcut; the response code. */
  public int pushMIME(String to, String body) throws Exception {
    PeerCPClientConnection conn = new PeerCPClientConnection(PeerVizCard.cardFor(to), 15, myCard, "MIME");
    return conn.makeStartRequest(null, body).getCode();
  }

  public boolean listsPeer(String url) throws Exception {
    return vizodex.containsPeer(PeerVizCard.cardFor(url));
  }

  public void sendFile(String to, String path, String intro) throws Exception {
    FileXferDinglet fx = new FileXferDinglet();
    fx.setParent(this);
    fx.setPrimaryPeer(PeerVizCard.cardFor(to));
    fx.setFilename(path);
    fx.setMessageText(intro);
    fx.send();
  }

  /**
   * Answers the next file offer. Accepting, the user picks dir/name in the save chooser.
   * Returns the offered file name.
   */
  public String answerFile(long ms, boolean accept, String dir, String name) throws Exception {
    FileXferDinglet fx = (FileXferDinglet) _nextPending(ms);
    String offer = fx.getFilename();
    if (accept) {
      Prompts.chooseFile(dir, name);
      fx.accept();
    } else
      fx.deny();
    return offer;
  }

  /** The message of the next alert shown to the user, which is then dismissed; null if none. */
  public String nextAlert(long ms) throws InterruptedException {
    return Prompts.take(ms);
  }

  /** Invites a peer to a chat (a new one for a null session ID); the session ID. */
  public String invite(String to, String sessionID) throws Exception {
    ChatSender sender = new ChatSender();
    sender.setParent(this);
    sender.setPrimaryPeer(PeerVizCard.cardFor(to));
    sender.setMessageText("Let's talk");
    sender.setSessionID(sessionID);
    sender.send();
    return sender.getSessionID();
  }

  /** Accepts or refuses the next chat invitation, as the chat request window does. */
  public String answerChat(long ms, boolean accept) throws Exception {
    ChatReceiver receiver = (ChatReceiver) _nextPending(ms);
    if (accept) receiver.accept(); else receiver.deny();
    return receiver.getSessionID();
  }

  public int chatPeerCount(String sessionID) { return ChatSessions.peerCount(sessionID); }

  public void say(String sessionID, String text) { ChatSessions.type(sessionID, text); }

  public String[] transcript(String sessionID) { return ChatSessions.transcript(sessionID); }

  public void leaveChat(String sessionID) { ChatSessions.closeWindow(sessionID); }

  public boolean hasChat(String sessionID) { return ChatSessions.exists(sessionID); }

  /** Subscribes to another user's card; its status once settled: subscribed, denied or other. */
  public String subscribeTo(String url, long ms) throws Exception {
    PeerVizCard card = PeerVizCard.cardFor(url);
    card.beginSubscriptionThrough(whodpService);
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end && card.isConnecting())
      Thread.sleep(20);
    return card.isSubscribed() ? "subscribed" : card.isDenied() ? "denied" : String.valueOf(card.status());
  }

  /** Allows or denies a watcher in the access list. */
  public void setAccess(String url, boolean allow) throws Exception {
    PeerVizCard card = PeerVizCard.cardFor(url);
    if (allow) accessodex.allow(card); else accessodex.deny(card);
  }

  /** What this user knows of another's card: the value under that key, or null. */
  public String look(String url, String key) throws Exception {
    Object value = PeerVizCard.cardFor(url).prezInfo().get(key);
    return value == null ? null : value.toString();
  }

  /** Known as offline, with a Secretary (fwd) to leave messages with. */
  public void knowOffline(String url, String secretary) throws Exception {
    PeerVizCard card = PeerVizCard.cardFor(url);
    card.setBoolFor("on", false);
    card.setStringFor("fwd", secretary);
  }

  /** Online, as a login makes the card (HostedVizCard.postAssumption). */
  public void beOnline() { myCard.setBoolFor("on", true); }

  public int watcherCount() { return myCard.allSubscriberIdentities().size(); }

  /** The peer list shown as the main window shows it, so peer nodes watch their cards. */
  public void showPeerList() {
    performCommandAndWait((command, data) -> new PeerGroupNode(null, vizodex), "show", null);
  }

  /** Opens the next ding, as a double click on its peer does, and presses that button in the window shown. */
  public String press(long ms, String button) throws Exception {
    Dinglet d = _nextPending(ms);
    performCommandAndWait((command, data) -> d.openFrom(d), "open", null);
    performCommandAndWait((netscape.application.Target) externalWindows().lastElement(), button, null);
    return d.dingletType();
  }

  /** Logs in to a switchboard account as Main does (tryAssumption); the card's status once settled. */
  public String login(String url, String password, long ms) throws Exception {
    _currentWhodpString = url;
    setCurrentPassword(password);
    performCommandAndWait((command, data) -> tryAssumption(), "login", null);
    for (long end = System.currentTimeMillis() + ms; myCard.isConnecting() && System.currentTimeMillis() < end; )
      Thread.sleep(20);
    return String.valueOf(myCard.status());
  }

  /** The main window over this user's card and lists, with the files start-up names, in its profile. */
  public void openMainWindow() {
    fileBase = new File(DingPrefs.getDingPrefs().getName()).getParent();
    configFile = DingPrefs.getDingPrefs().getName();
    loginFile = new File(fileBase, DEFAULT_LOGIN).getPath();
    performCommandAndWait((command, data) -> {
      readConfig();
      getSiteUserInfo();
      createMainWindow();
      mainWindow.setMyCard(myCard);
      mainWindow.setMainVizodex(vizodex);
      mainWindow.setAccessodex(accessodex);
    }, "window", null);
  }

  /** Adds a peer through the Add Peer dialog (as a whodp: link opens it), pressing OK. */
  public void addPeer(String url) {
    performCommandAndWait((command, data) -> {
      AddPeerDialog dialog = new AddPeerDialog(vizodex, url, accessodex, false);
      dialog.show();
      dialog.performCommand("OK", null);
    }, "add", null);
  }

  /** Configures an external application, as the Apps tab of the preferences does. */
  public void configureApp(String id, String name, String exe, String init, String accept) {
    new welrovik.ding.dinglet.AppShortcut(id, name, exe, init, accept, "app.gif").writeToConfig();
    welrovik.ding.dinglet.AppDinglet.install();
  }

  /** Invites a peer to run that application, as the peer's menu item for it and the Invite button do. */
  public void launchApp(String to, String id) throws Exception {
    java.util.Vector<PeerVizCard> peers = new java.util.Vector<PeerVizCard>();
    peers.addElement(PeerVizCard.cardFor(to));
    performCommandAndWait((command, data) -> composeDing("APP/" + id, peers, 0, 0), "compose", null);
    performCommandAndWait((netscape.application.Target) externalWindows().lastElement(), "invite", null);
  }
}
