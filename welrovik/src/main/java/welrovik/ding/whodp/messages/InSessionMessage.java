package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.sessions.Session;
import welrovik.util.ProtoVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * A message within an established session. Its first line names the entity ID the session was
 * negotiated for, the role (C or S) of the receiving session, and the version; SQ carries its
 * sequence number.
 */
public abstract class InSessionMessage extends WhoDPMessage {

  public Integer targetEntityID;
  Object targetRole;
  ProtoVersion whodpVersion;

  public Object relativeRole() {
    if (targetRole != null) return targetRole;
    if (session == null) return null;
    return (session.relativeRole() == Session.SERVER_ROLE) ? Session.CLIENT_ROLE : Session.SERVER_ROLE;
  }

  public ProtoVersion getWhodpVersion() {
    return (whodpVersion == null) ? WHODP_VERSION : whodpVersion;
  }

  public void readFirstLineFrom(DataInputStream dis) throws IOException {
    StringTokenizer st = new StringTokenizer(dis.readLine());
    targetEntityID = Integer.valueOf(st.nextToken());
    targetRole = st.nextToken().equals("S") ? Session.SERVER_ROLE : Session.CLIENT_ROLE;
    whodpVersion = new ProtoVersion(st.nextToken());
  }

  public void writeFirstLineTo(DataOutputStream dos) throws IOException {
    Integer id = targetEntityID;
    if (id == null && session != null) id = session.getEntityID();
    dos.writeBytes(id + " " + (relativeRole() == Session.SERVER_ROLE ? "S" : "C")
                   + " " + effectiveVersion() + "\n");
  }

  protected void writeMoreFieldsTo(DataOutputStream dos) throws IOException {
    writeIntField("SQ", sequenceNumber, dos);
  }

  public String displayString() {
    return super.displayString() + " EI=" + targetEntityID + " " + relativeRole();
  }

  /** Pops the session; anything but 200 is the peer's error. */
  public void replyMessage(ReplyMessage reply) {
    if (session == null) return;
    session.popMessage(this);
    if (reply.replyCode != 200) session.peerError(reply);
  }

}
