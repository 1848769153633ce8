/*
 * Base of every WhoDP datagram. messageFrom picks the subclass from the tag, lets it read its
 * first line, then runs the shared loop over key-value headers and optional content;
 * toDatagramPacket writes the same layout back out. Subclasses add their own headers by overriding
 * readIntField, readTextField and writeMoreFieldsTo, passing unknown keys up. Before an outgoing
 * message is sent, presendSetup stamps the service generation and gives it its own copy of the
 * default retry policy, which the retry methods then consult. equals and hashCode identify
 * retransmissions by class, generation, peer address and confirmation number.
 */
package welrovik.ding.whodp.messages;

import welrovik.ding.util.QueuedAction;
import welrovik.ding.whodp.ToMessageMessageHandler;
import welrovik.ding.whodp.WhoDPMessageHandler;
import welrovik.ding.whodp.WhoDPPeerAddress;
import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.sessions.Session;
import welrovik.util.ProtoVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * One WhoDP datagram, received or to be sent.
 *
 * <pre>
 * datagram   = TAG SP first-line LF *(KEY ":" value LF) [LF content]
 * TAG        = three letters for requests, the three-digit code for replies
 * first-line = "path version" (SUB, REL, VFY), "entity-id role version" (in-session),
 *              or the note of a reply
 * </pre>
 * The values of CN, WG, SQ, RE, EI and SA are four raw big-endian bytes; OF holds typed
 * " KEY=Tvalue" items (T: i int, s URL-encoded string, b t/f); content is a type tag line
 * followed by a phrame.
 */
public abstract class WhoDPMessage implements ToMessageMessageHandler {

  public static int MAX_PACKET_LENGTH = 8192;
  public static ProtoVersion WHODP_VERSION = new ProtoVersion("WDP/0.87");

  /**
   * Keys are padded with spaces on both sides so that only whole keys match; e.g. a key "C" finds
   * no " C " and is read as text.
   */
  static final String BINARY_FIELDS = " CN WG SQ RE EI SA ";

  // About 15 s of silence before a message fails: 6 tries, 0.5 s doubling to 4 s.
  static SimpleRetryPolicy defaultRetryPolicy = new SimpleRetryPolicy(6, 500, 4000);

  public WhoDPService service;
  public WhoDPPeerAddress peerAddress;
  public Session session;
  public int sequenceNumber;
  /**
   * Set when the tag is unknown or the body fails to parse; such a message still gets its service,
   * peer address and timestamp.
   */
  public boolean corrupt = false;
  /**
   * Head of a singly linked chain built by followWith.
   */
  public WhoDPMessage followupMessage;
  public QueuedAction retrier;

  /**
   * Null means no reply is expected: canBeRepliedTo tests this, and CN is then not written.
   */
  Integer confirmationNumber;
  int whodpGeneration;
  long timestamp;
  String whodpCurrent;
  String domainModel;
  boolean versionVerify = false;
  WhoDPData content;
  /**
   * Holds Integer, Boolean or String values from OF; any other type is written through toString as
   * a string item.
   */
  Hashtable otherFields = new Hashtable();
  /**
   * Null until presendSetup, and the retry methods dereference it, so presendSetup must run before
   * them.
   */
  SimpleRetryPolicy retryPolicy;

  public WhoDPMessage() {}

  public static void setDefaultRetryPolicy(SimpleRetryPolicy policy) {
    defaultRetryPolicy = policy;
  }

  //  Parsing

  /**
   * Never null: a datagram that cannot be parsed gives a message marked corrupt.
   * The receive time, not a header, is the timestamp.
   */
  public static WhoDPMessage messageFrom(DatagramPacket packet, WhoDPService service) {
    // Copies only the packet's valid range, from its offset for its length, since the backing
    // buffer can be larger than the datagram.
    byte[] data = new byte[packet.getLength()];
    System.arraycopy(packet.getData(), packet.getOffset(), data, 0, data.length);
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
    WhoDPMessage m = null;
    try {
      // An IOException while reading the tag leaves m null, so the check below marks the message
      // corrupt.
      m = messageForTag(readTag(dis));
    } catch (IOException e) {}
    if (m == null) {
      // An unknown tag becomes a corrupt ReplyMessage, so the sender's address and receive time
      // below are still filled in.
      m = new ReplyMessage();
      m.corrupt = true;
    }
    m.service = service;
    m.peerAddress = new WhoDPPeerAddress(packet.getAddress(), packet.getPort());
    m.timestamp = System.currentTimeMillis();
    // A message that is corrupt at the tag stage skips body parsing.
    if (m.corrupt) return m;
    try {
      m.readFirstLineFrom(dis);
      m.readHeadersAndContentFrom(dis);
    } catch (IOException e) {
      m.corrupt = true;
    } catch (RuntimeException e) {
      m.corrupt = true;
    }
    return m;
  }

  /**
   * Collects bytes up to the first space. Returns null at end of stream, at a newline, or when a
   * fifth character precedes the space; e.g. "PNG " gives "PNG", while "PNG\n" gives null.
   */
  static String readTag(DataInputStream dis) throws IOException {
    StringBuffer tag = new StringBuffer();
    int c;
    while ((c = dis.read()) != ' ') {
      if (c == -1 || c == '\n' || tag.length() > 3) return null;
      tag.append((char)c);
    }
    return tag.toString();
  }

  /**
   * Request tags map to new subclass instances. Any other tag must be three characters that parse
   * as an integer and becomes a ReplyMessage with that code; e.g. "404" gives replyCode 404, while
   * "4x4" and "40" give null.
   */
  static WhoDPMessage messageForTag(String tag) {
    if (tag == null) return null;
    if (tag.equals("SUB")) return new SubscribeMessage();
    if (tag.equals("UNS")) return new UnsubscribeMessage();
    if (tag.equals("UPD")) return new UpdateMessage();
    if (tag.equals("PNG")) return new PingMessage();
    if (tag.equals("DSB")) return new DesubscribeMessage();
    if (tag.equals("DEP")) return new DepublishMessage();
    if (tag.equals("REL")) return new RelinquishMessage();
    if (tag.equals("RES")) return new ResumeMessage();
    if (tag.equals("VFY")) return new VerifyMessage();
    try {
      if (tag.length() != 3) return null;
      ReplyMessage r = new ReplyMessage();
      r.replyCode = Integer.parseInt(tag);
      return r;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * By default the first line is skipped; subclasses that carry data there override this.
   */
  public void readFirstLineFrom(DataInputStream dis) throws IOException {
    dis.readLine();
  }

  /**
   * Each header is KEY ':' value. A lone LF where a key would start ends the headers, and the rest
   * is content; reaching end of stream first means there is no content.
   */
  public void readHeadersAndContentFrom(DataInputStream dis) throws IOException {
    int c;
    while ((c = dis.read()) != -1) {
      if (c == '\n') {
        setContent(WhoDPData.readFrom(dis));
        return;
      }
      StringBuffer key = new StringBuffer();
      for (; c != ':'; c = dis.read()) {
        // A key cut off by end of stream or a newline before ':' makes the whole datagram corrupt.
        if (c == -1 || c == '\n') throw new EOFException();
        key.append((char)c);
      }
      String k = key.toString();
      if (BINARY_FIELDS.indexOf(" " + k + " ") >= 0) {
        // Binary values are exactly four big-endian bytes, and the following read consumes the LF
        // after them, so a value byte equal to LF is never taken as a line end.
        int value = dis.readInt();
        dis.read();
        readIntField(k, value);
      } else {
        String value = dis.readLine();
        // readLine gives null only at end of stream; passing the empty string instead keeps
        // handlers from seeing null.
        readTextField(k, (value == null) ? "" : value);
      }
    }
  }

  /**
   * Unknown binary keys are ignored; subclasses check their own keys first and pass the rest up
   * here.
   */
  protected void readIntField(String key, int value) {
    if (key.equals("CN")) confirmationNumber = new Integer(value);
    else if (key.equals("WG")) setWhodpGeneration(value);
    else if (key.equals("SQ")) sequenceNumber = value;
  }

  /**
   * VV is a flag: its presence alone sets versionVerify, whatever its value.
   */
  protected void readTextField(String key, String value) throws IOException {
    if (key.equals("WF")) setWhodpFrom(value);
    else if (key.equals("VW")) setVerifyWhodp(value);
    else if (key.equals("DN")) domainModel = value;
    else if (key.equals("VV")) versionVerify = true;
    else if (key.equals("WC")) whodpCurrent = value;
    else if (key.equals("OF")) readOtherFields(value);
  }

  /**
   * Items are space-separated KEY=Tvalue. Items with no key before '=' or nothing after it are
   * skipped. 'i' parses an Integer, 'b' is true only for "t", and any other type letter is
   * URL-decoded as a string; e.g. " RA=i30 PN=shi%20there" gives RA=30 and PN="hi there".
   */
  void readOtherFields(String value) throws IOException {
    StringTokenizer st = new StringTokenizer(value, " ");
    while (st.hasMoreTokens()) {
      String item = st.nextToken();
      int eq = item.indexOf('=');
      if (eq < 1 || eq + 1 >= item.length()) continue;
      String k = item.substring(0, eq);
      char type = item.charAt(eq + 1);
      String v = item.substring(eq + 2);
      if (type == 'i') otherFields.put(k, Integer.valueOf(v));
      else if (type == 'b') otherFields.put(k, Boolean.valueOf(v.equals("t")));
      else otherFields.put(k, URLDecoder.decode(v, "UTF-8"));
    }
  }

  //  Writing

  public DatagramPacket toDatagramPacket() {
    // An IOException is swallowed, and the packet holds whatever was written; peerAddress must be
    // set before this is called.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    try {
      // Writes the tag, a space, then the first line, in the order readTag and readFirstLineFrom
      // expect.
      dos.writeBytes(methodTag());
      dos.writeBytes(" ");
      writeFirstLineTo(dos);
      writeHeadersAndContentTo(dos);
      dos.flush();
    } catch (IOException e) {}
    byte[] b = bos.toByteArray();
    return new DatagramPacket(b, b.length, peerAddress.ip, peerAddress.port);
  }

  public void writeFirstLineTo(DataOutputStream dos) throws IOException {
    // The default first line is empty, so the tag's space is followed directly by LF.
    dos.writeBytes("\n");
  }

  /**
   * Writes CN only if set, WG always, then subclass fields, WC and OF. The empty line and content
   * come only when content exists; readHeadersAndContentFrom takes that empty line as the end of
   * the headers.
   */
  public void writeHeadersAndContentTo(DataOutputStream dos) throws IOException {
    if (getConfirmationNumber() != null) writeIntField("CN", getConfirmationNumber().intValue(), dos);
    writeIntField("WG", getWhodpGeneration(), dos);
    writeMoreFieldsTo(dos);
    writeTextField("WC", getWhodpCurrent(), dos);
    if (!otherFields.isEmpty()) writeOtherFieldsTo(dos);
    if (getContent() != null) {
      dos.writeBytes("\n");
      writeData(dos);
    }
  }

  /** Fields of subclasses, written after CN and WG. */
  protected void writeMoreFieldsTo(DataOutputStream dos) throws IOException {}

  protected void writeIntField(String key, int value, DataOutputStream dos) throws IOException {
    dos.writeBytes(key + ":");
    dos.writeInt(value);
    dos.writeBytes("\n");
  }

  protected void writeTextField(String key, String value, DataOutputStream dos) throws IOException {
    // Null values are skipped, so optional text headers need no check at the call sites.
    if (value == null) return;
    dos.writeBytes(key + ":" + value + "\n");
  }

  /**
   * Produces "OF: K1=Tv1 K2=Tv2" and an LF. Hashtable order is unspecified, so item order can
   * vary; the ':' comes from preWriteOtherFieldsTo.
   */
  public void writeOtherFieldsTo(DataOutputStream dos) throws IOException {
    dos.writeBytes("OF");
    preWriteOtherFieldsTo(dos);
    for (Enumeration e = otherFields.keys(); e.hasMoreElements();) {
      String key = (String)e.nextElement();
      writeTypedFieldTo(key, otherFields.get(key), dos);
    }
    dos.writeBytes("\n");
  }

  public void preWriteOtherFieldsTo(DataOutputStream dos) throws IOException {
    dos.writeByte(':');
  }

  /**
   * E.g. Integer 30 under RA writes " RA=i30", and Boolean false under X writes " X=bf". Other
   * values are URL-encoded behind 's', so no space separator appears inside a value.
   */
  public void writeTypedFieldTo(String key, Object value, DataOutputStream dos) throws IOException {
    dos.writeBytes(" " + key + "=");
    if (value instanceof Integer) dos.writeBytes("i" + value);
    else if (value instanceof Boolean) dos.writeBytes(((Boolean)value).booleanValue() ? "bt" : "bf");
    else dos.writeBytes("s" + URLEncoder.encode(value.toString(), "UTF-8"));
  }

  public void writeData(DataOutputStream dos) throws IOException {
    getContent().writeTo(dos);
  }

  //  Identity

  public abstract String methodTag();

  public abstract void dispatchTo(WhoDPMessageHandler handler);

  public Integer getConfirmationNumber() {
    return confirmationNumber;
  }

  public void setConfirmationNumber(int n) {
    confirmationNumber = new Integer(n);
  }

  public int getSequenceNumber() {
    return sequenceNumber;
  }

  public int getWhodpGeneration() {
    return whodpGeneration;
  }

  public void setWhodpGeneration(int generation) {
    whodpGeneration = generation;
  }

  public long getTimestamp() {
    return timestamp;
  }

  /** Equal messages are retransmissions of one another: the reply cache relies on this. */
  public boolean equals(Object o) {
    // Classes must match exactly. Session, content and sequence number take no part.
    if (!(o instanceof WhoDPMessage) || o.getClass() != getClass()) return false;
    WhoDPMessage m = (WhoDPMessage)o;
    return (m.getWhodpGeneration() == getWhodpGeneration())
      && ((peerAddress == null) ? m.peerAddress == null : peerAddress.equals(m.peerAddress))
      && ((confirmationNumber == null) ? m.confirmationNumber == null
                                       : confirmationNumber.equals(m.confirmationNumber));
  }

  public int hashCode() {
    // Uses the same class and fields as equals, so equal messages land in the same hash bucket.
    return getClass().hashCode() ^ getWhodpGeneration()
      ^ ((peerAddress == null) ? 0 : peerAddress.hashCode())
      ^ ((confirmationNumber == null) ? 0 : confirmationNumber.hashCode());
  }

  public String displayString() {
    return methodTag() + " CN=" + confirmationNumber + " " + peerAddress
      + " seq=" + sequenceNumber;
  }

  //  Fields

  public String getWhodpFrom() {
    // No WF is kept at this level; the WF and VW cases of readTextField reach hooks that do
    // nothing here.
    return null;
  }

  public void setWhodpFrom(String whodpFrom) {}

  public void setVerifyWhodp(String verifyWhodp) {}

  public String getWhodpCurrent() {
    return whodpCurrent;
  }

  public void setWhodpCurrent(String url) {
    whodpCurrent = url;
  }

  public WhoDPData getContent() {
    return content;
  }

  public void setContent(WhoDPData data) {
    content = data;
  }

  public String getDomainModel() {
    return domainModel;
  }

  public boolean getVersionVerify() {
    return versionVerify;
  }

  public Object getOtherField(String key) {
    return otherFields.get(key);
  }

  public void setOtherField(String key, Object value) {
    otherFields.put(key, value);
  }

  public void clearOtherField(String key) {
    otherFields.remove(key);
  }

  //  Versions

  public ProtoVersion getWhodpVersion() {
    return WHODP_VERSION;
  }

  /** The version negotiated by the session, if any, else the message's own. */
  public ProtoVersion effectiveVersion() {
    if (session != null) return session.getWhodpVersion();
    return getWhodpVersion();
  }

  public boolean effectiveVersionAfter(String version) {
    return effectiveVersion().laterThan(new ProtoVersion(version));
  }

  public boolean versionMismatch() {
    return false;
  }

  //  Reliability

  public void presendSetup() {
    // Needs a non-null service. Each call starts the retry count over by taking a fresh copy of
    // the default policy.
    setWhodpGeneration(service.whodpGeneration);
    retryPolicy = defaultRetryPolicy.copy();
  }

  public boolean wantsAnotherRetry() {
    // Delegates to this message's own policy copy, so retries of one message never advance
    // another's count.
    return retryPolicy.wantsAnotherRetry();
  }

  public long nextRetryInterval() {
    return retryPolicy.nextRetryInterval();
  }

  public void postResend() {
    retryPolicy.postResend();
  }

  /** No reply came after every retry. */
  public void sendFailed() {
    // A final failure counts as communication death of the session; UNS and RES override this to
    // end their sessions normally.
    if (session != null) session.communicationFailedDeath();
  }

  /** Appends m at the end of the chain of messages to send after this one. */
  public void followWith(WhoDPMessage m) {
    // Walks to the tail, so repeated calls queue messages in call order.
    WhoDPMessage last = this;
    while (last.followupMessage != null) last = last.followupMessage;
    last.followupMessage = m;
  }

  //  Replies and dispatch

  public boolean canBeRepliedTo() {
    // Only a message that carries a CN gets a reply; ReplyMessage overrides this to false.
    return getConfirmationNumber() != null;
  }

  public ReplyMessage badVersionReply() {
    ReplyMessage r = ReplyMessage.replyFor(this, 505, "version not supported");
    // WV tells the peer which version to speak; AssumptionSession downgrades only when a 505 lacks
    // WV.
    r.setWhodpVersion(WHODP_VERSION);
    return r;
  }

  public ReplyMessage badRequestReply() {
    return ReplyMessage.replyFor(this, 400, "bad request");
  }

  /** The reply to this message, once MessageManager has matched it. */
  public void replyMessage(ReplyMessage reply) {
    // The base class only pops the message from its session; request types override this to act on
    // the reply code.
    if (session != null) session.popMessage(this);
  }

  /** Role of the session that must handle this message. */
  public Object relativeRole() {
    // Null means no particular role; InSessionMessage derives one from its first line or its
    // session.
    return null;
  }

  public boolean isSessionless() {
    return false;
  }

}
