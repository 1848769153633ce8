package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.WhoDPMessageHandler;
import welrovik.util.ProtoVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A numeric-status answer to a request, e.g. "200 " or "404 improper name".
 * Besides the note it may carry: RE (the CN answered), EI (entity ID), WC (current location),
 * WR (permanent new location, 301), WV (the version the replier speaks, 505), SA (salt), OF
 * items (RA retry-after seconds, MN/MX refresh and expiry ms, PN priority note) and content.
 */
public class ReplyMessage extends WhoDPMessage {

  public int replyCode = 200;
  public WhoDPMessage originalMessage;

  Integer targetMessageNumber;
  String note;
  Integer entityID;
  String whodpRedirect;
  ProtoVersion whodpVersion;
  Integer salt;

  ReplyMessage() {}

  /** A 200 reply to m, to be sent back to where m came from. */
  public ReplyMessage(WhoDPMessage m) {
    service = m.service;
    peerAddress = m.peerAddress;
    targetMessageNumber = m.getConfirmationNumber();
    originalMessage = m;
    if (service != null) whodpGeneration = service.whodpGeneration;
  }

  static ReplyMessage replyFor(WhoDPMessage m, int code, String note) {
    ReplyMessage r = new ReplyMessage(m);
    r.replyCode = code;
    r.note = note;
    return r;
  }

  public static ReplyMessage notFoundFor(WhoDPMessage m) {
    return replyFor(m, 404, "not found");
  }

  public static ReplyMessage accessDeniedFor(WhoDPMessage m) {
    return replyFor(m, 403, "access denied");
  }

  public static ReplyMessage badVersionFor(SessionInitiatingMessage m) {
    return m.badVersionReply();
  }

  /** A copy of this (template) reply, addressed as the answer to m. */
  public ReplyMessage cloneFor(WhoDPMessage m) {
    ReplyMessage r = replyFor(m, replyCode, note);
    r.entityID = entityID;
    r.whodpRedirect = whodpRedirect;
    r.whodpVersion = whodpVersion;
    r.salt = salt;
    r.whodpCurrent = whodpCurrent;
    r.content = content;
    r.otherFields.putAll(otherFields);
    return r;
  }

  public String methodTag() {
    return Integer.toString(replyCode);
  }

  public void dispatchTo(WhoDPMessageHandler handler) {
    handler.replyMessage(this);
  }

  public boolean canBeRepliedTo() {
    return false;
  }

  public boolean isSessionless() {
    return true;
  }

  public String displayString() {
    return super.displayString() + " RE=" + targetMessageNumber;
  }

  //  Fields

  public Integer getTargetMessageNumber() {
    return targetMessageNumber;
  }

  public String getNote() {
    return note;
  }

  public void setNote(String note) {
    this.note = note;
  }

  public Integer getEntityID() {
    return entityID;
  }

  public void setEntityID(Integer id) {
    entityID = id;
  }

  public String getWhodpRedirect() {
    return whodpRedirect;
  }

  public void setWhodpRedirect(String url) {
    whodpRedirect = url;
  }

  /** The version the replier speaks; null if it did not say. */
  public ProtoVersion getWhodpVersion() {
    return whodpVersion;
  }

  public void setWhodpVersion(ProtoVersion v) {
    whodpVersion = v;
  }

  public int getSalt() {
    return (salt == null) ? 0 : salt.intValue();
  }

  public void setSalt(int salt) {
    this.salt = new Integer(salt);
  }

  //  Wire

  public void readFirstLineFrom(DataInputStream dis) throws IOException {
    String line = dis.readLine();
    if (line != null && line.length() > 0) note = line;
  }

  public void writeFirstLineTo(DataOutputStream dos) throws IOException {
    dos.writeBytes(((note == null) ? "" : note) + "\n");
  }

  protected void writeMoreFieldsTo(DataOutputStream dos) throws IOException {
    if (targetMessageNumber != null) writeIntField("RE", targetMessageNumber.intValue(), dos);
    if (entityID != null) writeIntField("EI", entityID.intValue(), dos);
    if (salt != null) writeIntField("SA", salt.intValue(), dos);
    writeTextField("WR", whodpRedirect, dos);
    if (whodpVersion != null) writeTextField("WV", whodpVersion.toString(), dos);
  }

  protected void readIntField(String key, int value) {
    if (key.equals("RE")) targetMessageNumber = new Integer(value);
    else if (key.equals("EI")) entityID = new Integer(value);
    else if (key.equals("SA")) salt = new Integer(value);
    else super.readIntField(key, value);
  }

  protected void readTextField(String key, String value) throws IOException {
    if (key.equals("WR")) whodpRedirect = value;
    else if (key.equals("WV")) whodpVersion = new ProtoVersion(value);
    else super.readTextField(key, value);
  }

}
