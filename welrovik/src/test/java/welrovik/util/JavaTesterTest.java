/*
 * Runs JavaTester's main in a child JVM via run and checks its output: the report file written for
 * one path argument, and the usage text for other argument counts.
 */
package welrovik.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class JavaTesterTest {

  /**
   * Uses this JVM's own java binary, so the child's version and vendor match the properties the
   * tests compare against.
   */
  private String run(String... args) throws Exception {
    List<String> cmd = new ArrayList<String>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
        new File(JavaTester.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
        JavaTester.class.getName()));
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // Reading to end of stream before waitFor keeps a full pipe from stalling the child.
    String out = new String(p.getInputStream().readAllBytes());
    assertTrue(p.waitFor(30, TimeUnit.SECONDS));
    return out;
  }

  @Test
  public void writesJavaVersionAndVendorToReportFile() throws Exception {
    File report = File.createTempFile("javatest", ".txt");
    report.deleteOnExit();
    run(report.getPath());
    String text = new String(Files.readAllBytes(report.toPath()));
    // Lines must end with CRLF on any host.
    assertTrue(text, text.contains("Java Runtime Version: " + System.getProperty("java.version") + "\r\n"));
    assertTrue(text, text.contains("Java Runtime Vendor: " + System.getProperty("java.vendor") + "\r\n"));
  }

  @Test
  public void printsUsageOnWrongArgumentCount() throws Exception {
    // Zero and two arguments, either side of the accepted one.
    for (String[] args : new String[][] {{}, {"a", "b"}}) {
      String out = run(args);
      assertTrue(out, out.contains("Invalid Number of Arguments"));
      assertTrue(out, out.contains("Usage:"));
    }
  }
}
