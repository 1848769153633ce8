package welrovik.util;

import static org.junit.Assert.*;

import java.io.*;
import java.net.URL;
import org.junit.After;
import org.junit.Test;

// The small standalone programs: the byte and date self-tests (printing only with Debug on),
// and parsing peercp: URLs through the installed protocol handler.
public class SelfTestsTest {

  private PrintStream out = System.out;

  @After
  public void restore() {
    System.setOut(out);
    Debug.on = false;
  }

  private String run(Runnable r) {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    r.run();
    System.setOut(out);
    return buf.toString();
  }

  @Test
  public void selfTestsPrintOnlyWithDebugOn() {
    assertEquals("", run(() -> ByteUtils.main(null)));
    Debug.on = true;
    String bytes = run(() -> ByteUtils.main(null));
    assertTrue(bytes, bytes.startsWith("923652969 = 923652969\n-923652969 = -923652969\n"));
    assertTrue(bytes, bytes.contains("Index of \"text\" in \"aiuhgtextspiuhsa9yt4\" : 5"));
    assertTrue(bytes, bytes.contains("Last index of 'e' in \"thisisatest\" : 8"));
    String dates = run(() -> InternetDate.main(null));
    assertTrue(dates, dates.startsWith("Default: "));
    assertFalse(dates, dates.contains("bad format\n" + "bad format"));
  }

  @Test
  public void peercpURLsParse() throws Exception {
    welrovik.ding.peercp.Handler.main(new String[] { "peercp://127.0.0.1:2300/IM" });
    URL u = new URL("peercp://127.0.0.1:2300/IM");
    assertEquals("127.0.0.1", u.getHost());
    assertEquals(2300, u.getPort());
    assertEquals("/IM", u.getFile());
  }
}
