import static org.junit.Assert.*;

import java.io.*;
import org.junit.Test;

public class HarnessTest {

  @Test
  public void noClassNamePrintsUsage() throws Exception {
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "Harness").redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor());
    assertTrue(out, out.startsWith("Usage: java Harness <classname>"));
  }
}
