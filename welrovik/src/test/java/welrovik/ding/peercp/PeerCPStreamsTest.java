/*
 * Writes PeerCP messages into a byte array and reads them back with PeerCPMessageInputStream. The
 * reader is in SERVER mode for requests and CLIENT mode for responses.
 */
package welrovik.ding.peercp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class PeerCPStreamsTest {
  /**
   * Serialises msg, then appends after in ISO-8859-1 so that each character becomes exactly one
   * byte.
   */
  private static byte[] wire(PeerCPMessage msg, String after) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new PeerCPMessageOutputStream(out).writeMessage(msg);
    out.write(after.getBytes("ISO-8859-1"));
    return out.toByteArray();
  }

  /** A request written by one end is read whole by the other, body and headers. */
  @Test
  public void requestReadsBackWhole() throws Exception {
    // The CRLF inside the body checks that the body is read by its length, not cut at a line
    // break.
    PeerCPRequest sent = new PeerCPRequest("START", "127.0.0.1/IM", "Hello,\r\nBob");
    sent.setHeader("Dinglet-Property-reply-to", "whodp://127.0.0.1:2301/");
    InputStream in = new ByteArrayInputStream(wire(sent, ""));
    PeerCPRequest got = (PeerCPRequest)
      new PeerCPMessageInputStream(in, PeerCPMessageInputStream.SERVER).readMessage();
    assertEquals("START", got.getMethod());
    assertEquals("127.0.0.1/IM", got.getURL());
    assertEquals("Hello,\r\nBob", got.getDataAsString());
    assertEquals("whodp://127.0.0.1:2301/", got.getHeader("Dinglet-Property-reply-to"));
  }

  /** After a 101 the connection is handed on: nothing past the response may have been read. */
  @Test
  public void nothingIsReadPastA101() throws Exception {
    // The bytes after the 101 stand for what the connection carries once it is handed on.
    InputStream raw = new ByteArrayInputStream(wire(new PeerCPResponse(101, "Accepting"), "1 hello\\n\n"));
    PeerCPResponse got = (PeerCPResponse)
      new PeerCPMessageInputStream(raw, PeerCPMessageInputStream.CLIENT).readMessage();
    assertEquals(101, got.getCode());
    // Every trailing byte must still be unread in raw, so the reader took no more than the
    // response itself.
    assertEquals("1 hello\\n\n", new String(raw.readAllBytes(), "ISO-8859-1"));
  }
}
