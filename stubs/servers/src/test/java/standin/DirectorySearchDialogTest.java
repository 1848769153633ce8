package standin;

import static org.junit.Assert.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import org.junit.Test;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.client.Vizodex;
import welrovik.ding.ldap.DirectorySearchDialog;
import welrovik.ding.ui2.widgets.DingScrollGroup;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import netscape.application.KeyEvent;
import netscape.application.Label;
import netscape.application.ListView;
import netscape.util.Vector;

public class DirectorySearchDialogTest {

  @Test(timeout = 60000)
  public void aSearchListsThePeersFoundAndAddsTheChosenOne() throws Exception {
    InMemoryDirectoryServer server = DingLdapServer.start(0, null);
    Main main = clientWithDirectoryAt(server.getListenPort());

    Vizodex vizodex = new Vizodex();
    DirectorySearchDialog dialog = new DirectorySearchDialog(vizodex);
    dialog.show();
    for (char c : "bob".toCharArray()) {
      KeyEvent e = new KeyEvent(System.currentTimeMillis(), c, 0, true);
      e.setProcessor(dialog.rootView());
      main.eventLoop().addEvent(e);
    }
    main.performCommandAndWait(dialog, DirectorySearchDialog.SEARCH_CMD, null);

    ListView results = null;
    Vector views = dialog.contentView().subviews();
    for (int i = 0; i < views.size(); i++)
      if (views.elementAt(i) instanceof DingScrollGroup)
        results = (ListView) ((DingScrollGroup) views.elementAt(i)).scrollView().contentView();
    for (long end = System.currentTimeMillis() + 20000; results.count() == 0 && System.currentTimeMillis() < end; )
      Thread.sleep(50);
    assertEquals(1, results.count());
    assertEquals("whodp://127.0.0.1/bob", results.itemAt(0).data());
    assertTrue(results.itemAt(0).title(), results.itemAt(0).title().startsWith("Bob Sample <bob@mail.example>"));
    main.performCommandAndWait((command, data) -> { }, "shown", null);
    Label status = null;
    for (Object view : dialog.dialogView().subviews().elementArray())
      if (view instanceof Label) status = (Label) view;
    assertEquals("1 peer(s) found.", status.title());
    assertTrue(status.width() >= status.minSize().width);   // room for the text

    main.performCommandAndWait(dialog, DirectorySearchDialog.ADD_CMD, null);
    assertTrue(vizodex.containsPeer(PeerVizCard.cardFor("whodp://127.0.0.1/bob")));
    server.shutDown(true);
  }

  /** Search twice while a directory is slow to answer, then Stop: neither search goes on. */
  @Test(timeout = 60000)
  public void stopEndsAnEarlierSearchStillRunning() throws Exception {
    // a directory that takes the searches and does not answer them in time
    ServerSocket slow = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    List<CountDownLatch> asked = new CopyOnWriteArrayList<>(), ended = new CopyOnWriteArrayList<>();
    Thread acceptor = new Thread(() -> {
      try {
        while (true) {
          Socket s = slow.accept();
          CountDownLatch a = new CountDownLatch(1), e = new CountDownLatch(1);
          asked.add(a);
          ended.add(e);
          new Thread(() -> {
            try (InputStream in = s.getInputStream()) {
              while (in.read() != -1) a.countDown();
            } catch (Exception x) { }
            e.countDown();
          }).start();
        }
      } catch (Exception x) { }
    });
    acceptor.setDaemon(true);
    acceptor.start();
    Main main = clientWithDirectoryAt(slow.getLocalPort());

    DirectorySearchDialog dialog = new DirectorySearchDialog(new Vizodex());
    dialog.show();
    for (int i = 0; i < 2; i++) {
      main.performCommandAndWait(dialog, DirectorySearchDialog.SEARCH_CMD, null);
      for (long end = System.currentTimeMillis() + 10000; asked.size() <= i && System.currentTimeMillis() < end; )
        Thread.sleep(50);
      assertTrue("search " + (i + 1) + " reached the directory", asked.get(i).await(10, TimeUnit.SECONDS));
    }
    main.performCommandAndWait(dialog, DirectorySearchDialog.STOP_CMD, null);
    assertTrue("the second search was stopped", ended.get(1).await(5, TimeUnit.SECONDS));
    assertTrue("the first search was stopped", ended.get(0).await(5, TimeUnit.SECONDS));
    slow.close();
    main.stopRunning();
  }

  /** The client with its event loop running, searching only the directory at this port. */
  private static Main clientWithDirectoryAt(int port) throws Exception {
    File dir = Files.createTempDirectory("ding-ldap").toFile();
    DingPrefs prefs = DingPrefs.setDingPrefs(new File(dir, "user.config").getPath());
    prefs.putStringValue("directory.1.host", "127.0.0.1");
    prefs.putStringValue("directory.1.port", Integer.toString(port));
    prefs.putStringValue("directory.2.enabled", "no");
    welrovik.ding.whodp.Handler.install();   // whodp: URLs, as the WhoDP service installs them
    final String base = dir.getPath();
    // An anonymous Main whose showSplash and startup have empty bodies, so it skips whatever the
    // client's own Main does in those two methods; its instance initializer sets fileBase to the
    // temporary folder made above.
    Main main = new Main() {
      { fileBase = base; }
      protected void showSplash() { }
      protected void startup() { }
    };
    Thread loop = new Thread(main::run, "event loop");
    loop.setDaemon(true);
    loop.start();
    return main;
  }
}
