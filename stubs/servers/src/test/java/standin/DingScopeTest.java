package standin;

import static org.junit.Assert.*;

import org.junit.Test;

import welrovik.ding.scope.client.ProbeFirewall;
import welrovik.ding.scope.client.ScopeClientMain;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

public class DingScopeTest {

  static int freePort() throws IOException {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  @Test
  public void everyLegPassesAgainstTheScopeServer() throws Exception {
    int port = freePort();
    DingScopeServer.start(port);
    String result = ProbeFirewall.runTest("127.0.0.1", port, freePort(), false);
    assertEquals("TCPOUT:P UDPBACK:P TCPIN:P UDPIN:P NAT:N", result);
  }

  @Test
  public void nothingListeningFailsTheOutgoingLeg() throws Exception {
    String result = ProbeFirewall.runTest("127.0.0.1", freePort(), freePort(), false);
    assertEquals("TCPOUT:F", result);
  }

  @Test
  public void theTestWindowCountsThePacketsRead() throws Exception {
    int port = freePort();
    DingScopeServer.start(port);
    ScopeClientMain.runningAsApplet = false;
    ScopeClientMain.SERVER = "127.0.0.1";
    ScopeClientMain.FAR_TCP_PORT = ScopeClientMain.FAR_UDP_PORT = port;
    ScopeClientMain window = new ScopeClientMain();
    window.run();
    assertEquals("UDP packets read: 3", window.newText[1]);
    assertEquals("Result: TCPOUT:P UDPBACK:P TCPIN:P UDPIN:P NAT:N", window.newText[2]);
  }

  @Test
  public void standaloneTestInBatchModeWritesItsResultFile() throws Exception {
    int port = freePort();
    DingScopeServer.start(port);
    File result = File.createTempFile("scope", ".txt");
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "welrovik.ding.scope.client.MainFrame",
        "--server=127.0.0.1", "--port=" + port, "--batchmode", "--resultfile=" + result)
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    assertEquals(0, p.waitFor());
    assertEquals("TCPOUT:P UDPBACK:P TCPIN:P UDPIN:P NAT:N",
        new String(Files.readAllBytes(result.toPath())).trim());
  }
}
