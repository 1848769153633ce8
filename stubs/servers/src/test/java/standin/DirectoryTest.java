package standin;

import static org.junit.Assert.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import welrovik.ding.ldap.DirectorySearchHandler;
import welrovik.ding.ldap.DirectorySearchParams;
import welrovik.ding.ldap.DirectoryService;

import java.util.ArrayList;
import java.util.List;

public class DirectoryTest {

  static InMemoryDirectoryServer server;
  static int port;

  @BeforeClass
  public static void start() throws Exception {
    server = DingLdapServer.start(0, null);
    port = server.getListenPort();
  }

  @AfterClass
  public static void stop() {
    server.shutDown(true);
  }

  /** Collects the whodpURL of every entry found, or the failure text. */
  static class Found implements DirectorySearchHandler {
    List<String> urls = new ArrayList<String>();
    String failure;

    public void searchComplete(LDAPSearchResults results) {
      while (results.hasMoreElements())
        urls.add(((netscape.ldap.LDAPEntry) results.nextElement())
            .getAttribute("whodpURL").getStringValueArray()[0]);
    }

    public void searchFailed(String message) {
      failure = message;
    }
  }

  static Found search(int port, String name) {
    Found found = new Found();
    new DirectoryService("127.0.0.1", port, "").lookup(new DirectorySearchParams(name, null), found);
    return found;
  }

  @Test
  public void searchByNameGivesTheEntriesWithTheirWhoDPAddresses() {
    Found found = search(port, "bob");
    assertNull(found.failure);
    assertEquals(List.of("whodp://127.0.0.1/bob"), found.urls);

    found = search(port, "*");
    assertNull(found.failure);
    assertTrue(found.urls.isEmpty());
  }

  @Test
  public void addThenModifyLeavesTheChangedEntry() throws Exception {
    DirectoryService ds = new DirectoryService("127.0.0.1", port, "",
        DingLdapServer.BIND_DN, DingLdapServer.BIND_PW);
    assertTrue(ds.add(DirectoryService.NEW_USER_DN, "sampleuser", "Pat Example",
        "user@mail.example", "whodp://peer.example/user"));
    assertTrue(ds.modify("whodp://peer.example/user", "otheruser", "Lee Sample", "other@mail.example"));

    SearchResultEntry entry =
        server.searchForEntry("c=US", SearchScope.SUB, "(whodpURL=whodp://peer.example/user)");
    assertEquals("Lee Sample", entry.getAttributeValue("cn"));
    assertEquals("Sample", entry.getAttributeValue("sn"));
    assertEquals("otheruser", entry.getAttributeValue("uid"));
    assertEquals("other@mail.example", entry.getAttributeValue("mail"));
  }

  @Test
  public void anEntryIsNamedByItsFullNameEvenWithACommaAndNotWithoutOne() throws Exception {
    DirectoryService ds = new DirectoryService("127.0.0.1", port, "",
        DingLdapServer.BIND_DN, DingLdapServer.BIND_PW);
    assertTrue(ds.add(DirectoryService.NEW_USER_DN, "pat", "Doe, Pat", null, "whodp://peer.example/pat"));
    assertTrue(ds.modify("whodp://peer.example/pat", null, "Roe, Lee", null));

    SearchResultEntry entry =
        server.searchForEntry("c=US", SearchScope.SUB, "(whodpURL=whodp://peer.example/pat)");
    assertEquals("Roe, Lee", entry.getAttributeValue("cn"));
    assertEquals(new DN(DirectoryService.NEW_USER_DN), entry.getParentDN());

    assertFalse(ds.add(DirectoryService.NEW_USER_DN, "nobody", null, null, "whodp://peer.example/nobody"));
  }

  @Test
  public void aMissingServerGivesTheErrorText() throws Exception {
    Found found = search(DingScopeTest.freePort(), "bob");
    assertEquals(DirectoryService.ldapErrorForCode(LDAPException.CONNECT_ERROR), found.failure);
    assertTrue(found.urls.isEmpty());
  }
}
