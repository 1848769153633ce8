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
import java.nio.file.Files;

import netscape.application.KeyEvent;
import netscape.application.Label;
import netscape.application.ListView;
import netscape.util.Vector;

public class DirectorySearchDialogTest {

  @Test(timeout = 60000)
  public void aSearchListsThePeersFoundAndAddsTheChosenOne() throws Exception {
    InMemoryDirectoryServer server = DingLdapServer.start(0, null);
    File dir = Files.createTempDirectory("ding-ldap").toFile();
    DingPrefs prefs = DingPrefs.setDingPrefs(new File(dir, "user.config").getPath());
    prefs.putStringValue("directory.1.host", "127.0.0.1");
    prefs.putStringValue("directory.1.port", Integer.toString(server.getListenPort()));
    prefs.putStringValue("directory.2.enabled", "no");
    welrovik.ding.whodp.Handler.install();   // whodp: URLs, as the WhoDP service installs them
    final String base = dir.getPath();
    Main main = new Main() {
      { fileBase = base; }
      protected void showSplash() { }
      protected void startup() { }
    };
    Thread loop = new Thread(main::run, "event loop");
    loop.setDaemon(true);
    loop.start();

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
}
