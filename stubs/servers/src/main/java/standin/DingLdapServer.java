// Stand-in for the LDAP directories the client searches for peers ("Find Peers") and that
// DirectoryService.main writes to: the in-memory directory server of the UnboundID LDAP SDK,
// holding c=US with sample Ding users (whodpURL attributes) under o=Ding Users,c=US, and
// accepting the bind DirectoryService.main uses.
// Usage: DingLdapServer [port [ldif-file]]   (default 389 and the bundled ding-users.ldif)
package standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import java.io.FileInputStream;
import java.io.InputStream;

public class DingLdapServer {

  public static final String BIND_DN = "cn=Directory Manager,o=Sample Org,c=US";
  public static final String BIND_PW = "PASSWORD";

  public static void main(String[] args) throws Exception {
    if (args == null) args = new String[0];
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 389;
    InputStream ldif = args.length > 1 ? new FileInputStream(args[1]) : null;
    System.out.println("Directory on port " + start(port, ldif).getListenPort());
  }

  /** Port 0 takes any free port; a null ldif loads the bundled sample users. */
  public static InMemoryDirectoryServer start(int port, InputStream ldif) throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("c=US");
    config.addAdditionalBindCredentials(BIND_DN, BIND_PW);
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", port));
    // whodpURL is in no standard schema, so the schema is not checked
    config.setSchema(null);
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    if (ldif == null) ldif = DingLdapServer.class.getResourceAsStream("ding-users.ldif");
    server.importFromLDIF(true, new LDIFReader(ldif));
    server.startListening();
    return server;
  }
}
