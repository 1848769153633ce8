// Stand-in for the switchboard server the client logs in through. It is built from the
// client's own server-side classes: a WhoDPService and a PeerCPServer on one port, one
// GuestedVizCard per account (password, relinquish to the client that assumes it, 302 redirect of
// subscribers, group-list URLs), its own card at "/" with its PeerCP URL, and a "passwd" PeerCP
// handler that changes a password through GuestedVizCard.setPassword. Changed passwords are kept
// in memory only. A moved account answers subscriptions and logins with 301 and its new WhoDP URL
// (GuestedVizCard's canned reply). A console line "ding /path message" sends that account's
// logged-in client an instant message (IMDinglet) from the switchboard's card.
//
// Usage: Switchboard accounts-file [port [host]]   (port 2222; host: the name clients use in
// their WhoDP URLs, by default the service's own address)
// Accounts file: one account a line, fields separated by "|":  path | password | name [| group-list
// URL ...]  e.g.  /alice | secret | Alice Example | http://127.0.0.1:8000/friends.html
// The name is the account's cn and its nickname (alias, which a switchboard holds for every account
// and the client shows on the user's own card). A line of two fields, path | new WhoDP URL, marks
// an account as moved there, e.g.  /al | whodp://127.0.0.1/alice
// Lines starting with # are comments.
package standin;

import welrovik.ding.client.PeerVizCard;
import welrovik.ding.dinglet.IMDinglet;
import welrovik.ding.peercp.PeerCPHandler;
import welrovik.ding.peercp.PeerCPRegistry;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.peercp.PeerCPServer;
import welrovik.ding.whodp.ConfigurableExpPolicy;
import welrovik.ding.whodp.WhoDPAccessPolicy;
import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.WhoDPServiceWatcher;
import welrovik.ding.whodp.datamodel.PersonalPresence;
import welrovik.ding.whodp.entities.GuestedVizCard;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.ding.whodp.entities.PeerGroup;
import welrovik.ding.whodp.entities.PeerGroupManager;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.SubscribeMessage;

import com.objectspace.jgl.HashMap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class Switchboard implements WhoDPServiceWatcher, WhoDPAccessPolicy, PeerCPHandler {

  public WhoDPService whodp;
  public PeerCPServer peercp;
  public HostedVizCard card;
  private PeerGroupManager groups;

  public static void main(String[] args) throws IOException {
    if (args == null) args = new String[0];
    if (args.length < 1) {
      System.err.println("Usage: Switchboard accounts-file [port [host]]");
      System.exit(1);
    }
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 2222;
    Switchboard sb = new Switchboard(port, args.length > 2 ? args[2] : null);
    sb.readAccounts(args[0]);
    System.out.println("Switchboard " + sb.card.getWhodpURL() + " " + sb.peercp.getServerBase());
    // the services run on when the console ends
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = console.readLine()) != null; )
      sb.consoleLine(line);
  }

  public Switchboard(int port, String host) throws IOException {
    whodp = new WhoDPService(port, this);
    if (host != null)
      whodp.setPublicBase("whodp://" + host + (port != WhoDPService.DEFAULT_WHODP_PORT ? ":" + port : ""));
    whodp.setSoftware("Ding switchboard stand-in");
    whodp.expirationPolicy = new ConfigurableExpPolicy(whodp);
    groups = new PeerGroupManager(whodp);

    card = new HostedVizCard();
    card.setWhodpURL(new URL(whodp.serviceBase, "/"));
    card.setStringFor(PersonalPresence.NAME, "Switchboard Administrative User");
    card.setBoolFor(PersonalPresence.IS_ONLINE, true);
    card.accessPolicy = this;
    card.makeAvailableForPublishingThrough(whodp);
    whodp.setWhodpIdentity(card);

    whodp.startup();
    peercp = new PeerCPServer(port, new ServerHarness(card), false, null);
    card.setPeercpURL(peercp.getServerBase());
    PeerCPRegistry.setReceivingHandler("passwd", this);
    peercp.startup();
  }

  public void readAccounts(String file) throws IOException {
    BufferedReader in = new BufferedReader(new FileReader(file));
    for (String line; (line = in.readLine()) != null; ) {
      if (line.trim().length() == 0 || line.trim().startsWith("#")) continue;
      StringTokenizer fields = new StringTokenizer(line, "|");
      String path = fields.nextToken().trim(), second = fields.nextToken().trim();
      if (!fields.hasMoreTokens())
        moveAccount(path, second);
      else
        addAccount(path, second, fields.nextToken().trim(),
            fields.hasMoreTokens() ? fields.nextToken().trim() : "");
    }
    in.close();
  }

  /** groupURLs: group-list URLs separated by spaces. */
  public GuestedVizCard addAccount(String path, String password, String name, String groupURLs) {
    GuestedVizCard guest = new GuestedVizCard();
    guest.setLocalURI(path);
    guest.setupForService(whodp);
    guest.setPassword(password);
    guest.setStringFor(PersonalPresence.NAME, name);
    guest.setStringFor(PersonalPresence.ALIAS, name);
    guest.accessPolicy = this;
    for (StringTokenizer urls = new StringTokenizer(groupURLs); urls.hasMoreTokens(); ) {
      String url = urls.nextToken();
      PeerGroup group = groups.getGroup(url);
      if (group == null) {
        group = new PeerGroup(url, groups) {
          public String getGroupListServletURL() {
            return getName();
          }
        };
        groups.addGroup(group);
      }
      group.addVizCard(guest);
    }
    whodp.addPublishable(guest);
    return guest;
  }

  /** An account moved to that WhoDP URL: subscriptions and logins are answered 301 with it. */
  public GuestedVizCard moveAccount(String path, String url) {
    ReplyMessage moved = new ReplyMessage(new SubscribeMessage());
    moved.replyCode = 301;
    moved.setWhodpRedirect(url);
    GuestedVizCard guest = addAccount(path, null, path, "");
    guest.setCannedReplyTemplate(moved);
    return guest;
  }

  /** A console line "ding /path message": the account's logged-in client gets the message from this card. */
  public void consoleLine(String line) {
    StringTokenizer words = new StringTokenizer(line);
    Object guest = words.countTokens() > 1 && words.nextToken().equals("ding")
        ? whodp.entityAtPath(words.nextToken()) : null;
    if (!(guest instanceof GuestedVizCard) || ((GuestedVizCard) guest).getPeercpUrl() == null) {
      System.err.println("ding /path message: to an account that is logged in");
      return;
    }
    PeerVizCard to = PeerVizCard.cardFor(((GuestedVizCard) guest).getWhodpURL());
    to.setStringFor(PersonalPresence.PEERCP, ((GuestedVizCard) guest).getPeercpUrl());
    to.setBoolFor(PersonalPresence.IS_ONLINE, true);
    IMDinglet ding = new IMDinglet();
    ding.setParent(new ServerHarness(card));
    ding.setPrimaryPeer(to);
    ding.setMessageText(words.hasMoreTokens() ? words.nextToken("").trim() : "");
    ding.send();
  }

  // WhoDPAccessPolicy: everyone may watch every account
  public boolean allowsSubscriptionFor(String epm, HashMap entityData) {
    return true;
  }

  // PeerCPHandler for "passwd": the body is cipher=..&old=..&new=.., the User-uri header the account
  public boolean wantsMessage(PeerCPRequest m) {
    return true;
  }

  public PeerCPResponse handleStartRequest(PeerCPRequest m) {
    Object guest = whodp.entityAtPath("/" + m.getHeader("User-uri"));
    if (!(guest instanceof GuestedVizCard))
      return new PeerCPResponse(PeerCPResponse.NOT_FOUND, "No such account.");
    Hashtable tags = new Hashtable();
    for (StringTokenizer pairs = new StringTokenizer(m.getDataAsString(), "&"); pairs.hasMoreTokens(); ) {
      String pair = pairs.nextToken();
      int eq = pair.indexOf('=');
      if (eq > 0) tags.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1)));
    }
    if (!((GuestedVizCard) guest).setPassword(tags))
      return new PeerCPResponse(PeerCPResponse.FORBIDDEN, "The old password is not correct.");
    return new PeerCPResponse(PeerCPResponse.OK, "Your password has been changed.");
  }

  public PeerCPResponse handleOptionsRequest(PeerCPRequest m) {
    return new PeerCPResponse(PeerCPResponse.OK);
  }

  public void takeOverStreams(InputStream i, OutputStream o) {}

  // WhoDPServiceWatcher: log logins and logouts
  public void serviceStart() {}

  public void relinquishStart(GuestedVizCard guest) {
    System.out.println(guest.localURI() + " logged in");
  }

  public void relinquishEndRequest(GuestedVizCard guest) {
    System.out.println(guest.localURI() + " logged out");
  }

  public void relinquishEndError(GuestedVizCard guest) {
    System.out.println(guest.localURI() + " lost");
  }

  public void relinquishEndRepossess(GuestedVizCard guest) {
    System.out.println(guest.localURI() + " taken over");
  }
}
