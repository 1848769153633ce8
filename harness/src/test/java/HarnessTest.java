/*
 * Runs the Harness class in a child JVM, started from this JVM's own java binary and classpath,
 * and checks what it prints. Each test passes arguments through harness(), which collects the
 * child's merged output, requires exit code 0 and returns the text for the assertions.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.util.*;
import org.junit.Test;

public class HarnessTest {

  private String harness(String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "Harness"));
    command.addAll(Arrays.asList(args));
    // Merging stderr into stdout means stack traces from the child also end up in the returned
    // text and in failure messages.
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    // The whole output is read before waitFor, so the child cannot stall on a full pipe.
    String out = new String(p.getInputStream().readAllBytes());
    // The output is the assertion message, so a nonzero exit shows what the child printed.
    assertEquals(out, 0, p.waitFor());
    return out;
  }

  @Test
  public void noClassNamePrintsUsage() throws Exception {
    String out = harness();
    assertTrue(out, out.startsWith("Usage: java Harness <classname>"));
  }

  // The self-tests and the URL parser print their results as started through Harness.
  @Test
  public void selfTestsPrintTheirResults() throws Exception {
    String bytes = harness("welrovik.util.ByteUtils");
    assertTrue(bytes, bytes.contains("923652969 = 923652969\n-923652969 = -923652969\n"));
    assertTrue(bytes, bytes.contains("Index of \"text\" in \"aiuhgtextspiuhsa9yt4\" : 5"));
    assertTrue(bytes, bytes.contains("Last index of 'e' in \"thisisatest\" : 8"));
    String dates = harness("welrovik.util.InternetDate");
    assertTrue(dates, dates.contains("Default: "));
    // Fails only when "bad format" appears on two consecutive lines.
    assertFalse(dates, dates.contains("bad format\n" + "bad format"));
    String url = harness("welrovik.ding.peercp.Handler", "peercp://127.0.0.1:2300/IM");
    assertTrue(url, url.contains("host: 127.0.0.1\nport: 2300\nfile: /IM\nproto: peercp\n"));
  }

  // Given a class name alone, the program's main gets an empty argument list, not null.
  @Test
  public void aClassNameAloneHandsAnEmptyArgumentList() throws Exception {
    // An uncaught exception would give a nonzero exit, which harness() rejects. So this passes
    // only if main prints its message for the empty list.
    String url = harness("welrovik.ding.peercp.Handler");
    assertTrue(url, url.contains("must supply a URL."));
  }
}
