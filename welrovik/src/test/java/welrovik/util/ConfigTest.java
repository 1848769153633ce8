/*
 * Writes Config files to temporary files and reads them back, covering login entries with
 * non-ASCII text, an encrypted password and text that looks like entities. Also covers Cipher
 * refusing a password that was changed or encrypted under another key, dotted paths that name no
 * value, a BaseFiler built from a global Config, and a scope port that is not a number.
 */
package welrovik.util;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import welrovik.security.BadCipherTextException;
import welrovik.security.Cipher;

/**
 * The login file the client writes (Main.saveLoginFile) and reads back (Main.doLogin).
 */
public class ConfigTest {

  /**
   * Each test gets its own temporary file, which is removed when the JVM exits.
   */
  private File loginFile() throws Exception {
    File f = File.createTempFile("user", ".login");
    f.deleteOnExit();
    return f;
  }

  private Config saveLogin(File f, String password, String profileDir) throws Exception {
    Config login = new Config();
    login.setConfigOutput(f.getPath());
    login.put("whodp", "whodp://127.0.0.1:4040/j\u00fcrgen");
    // The profile directory is the key, so only the same directory decrypts the password again.
    login.put("password", Cipher.encrypt(password, profileDir));
    login.put("savePassword", "true");
    // writeData returns true when the file was written.
    assertTrue(login.writeData());
    return login;
  }

  @Test
  public void loginFileSurvivesWriteAndReadBack() throws Exception {
    File f = loginFile();
    saveLogin(f, "s3cret \u00e9t\u00e9", "/home/u/.ding");

    Config read = new Config(f.getPath());
    // Values read back are trimmed before they are compared, so whitespace around them does not
    // count.
    assertEquals("whodp://127.0.0.1:4040/j\u00fcrgen", read.get("whodp").trim());
    assertEquals("true", read.get("savePassword"));
    assertEquals("s3cret \u00e9t\u00e9", Cipher.decrypt(read.get("password").trim(), "/home/u/.ding"));
  }

  @Test
  public void entityLikeTextSurvivesWriteAndReadBack() throws Exception {
    File f = loginFile();
    Config login = new Config();
    login.setConfigOutput(f.getPath());
    // Text that looks like character entities must come back exactly as written, neither decoded
    // nor escaped twice.
    login.put("user", "Tom &#38; Jerry & Co &#169;");
    assertTrue(login.writeData());
    assertEquals("Tom &#38; Jerry & Co &#169;", new Config(f.getPath()).get("user").trim());
  }

  @Test
  public void tamperedOrForeignPasswordIsRefused() throws Exception {
    File f = loginFile();
    saveLogin(f, "s3cret", "/home/u/.ding");
    String saved = new Config(f.getPath()).get("password").trim();

    char last = saved.charAt(saved.length() - 1);
    // Flipping the last character between '0' and '1' makes sure tampered always differs from
    // saved.
    String tampered = saved.substring(0, saved.length() - 1) + (last == '0' ? '1' : '0');
    // Three cases: altered ciphertext, the right ciphertext under another directory's key, and
    // text that is not hex. Each one must raise BadCipherTextException.
    for (String[] c : new String[][] {{tampered, "/home/u/.ding"}, {saved, "/home/v/.ding"}, {"not hex", "/home/u/.ding"}}) {
      try {
        Cipher.decrypt(c[0], c[1]);
        fail("accepted " + c[0] + " with key " + c[1]);
      } catch (BadCipherTextException expected) {
      }
    }
  }

  @Test
  public void badPathRaisesConfigBadPathException() throws Exception {
    Config cfg = new Config();
    cfg.put("logger.dir", "logs");
    // Covers a missing leaf, a path that runs on past a value, and a node that holds children
    // instead of a value. Each exception's message must be the path.
    for (String path : new String[] {"logger.nothere", "logger.dir.sub", "logger"}) {
      try {
        cfg.get(path);
        fail(path);
      } catch (ConfigBadPathException expected) {
        assertEquals(path, expected.getMessage());
      }
    }
    try {
      // Putting a value below an existing value is refused as well.
      cfg.put("logger.dir.sub", "x");
      fail();
    } catch (ConfigBadPathException expected) {
    }
  }

  @Test
  public void aPathUnderTheFilersBaseIsNotBasedAgain() throws Exception {
    File base = java.nio.file.Files.createTempDirectory("filer").toFile();
    File log = new File(base, "ding.log");
    assertTrue(log.createNewFile());
    Config cfg = new Config();
    cfg.put(BaseFiler.LOG_SVC + Config.SEPARATOR + BaseFiler.CFG_BASE_DIR, base.getPath());
    // The global Config is set only for the constructor and is cleared in finally, so later tests
    // never see it.
    Config.setConfig(cfg);
    BaseFiler filer;
    try {
      filer = new BaseFiler();
    } finally {
      Config.setConfig((Config) null);
    }
    // The file is found both by a name relative to the base and by its full path, so a path
    // already under the base is not prefixed again.
    assertTrue(filer.exists("ding.log"));
    assertTrue(filer.exists(log.getPath()));
  }

  @Test
  public void aSiteScopePortThatIsNoNumberGivesNoPort() throws Exception {
    File f = File.createTempFile("site", ".cfg");
    f.deleteOnExit();
    welrovik.ding.client.SiteUserInfo site = new welrovik.ding.client.SiteUserInfo(f.getPath());
    site.setScopePort("x");
    // A port that is not a number reads back as 0.
    assertEquals(0, site.getScopePort());
  }
}
