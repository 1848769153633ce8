/*
 * Abstract base for a message that opens a session, holding the target entity, protocol version,
 * generation and optional sender, verification and domain strings. readFirstLineFrom parses a
 * first line of the form "target version". The write methods emit that line using
 * effectiveVersion() rather than the stored version, then colon-tagged header lines, then a blank
 * line and the content. The WF, VW and DN headers appear only when their values are non-null, and
 * the VV block appears only when the effective version passes the WDP/0.84 check.
 */
package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.sessions.Session;
import welrovik.util.ProtoVersion;

import com.objectspace.jgl.HashMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public abstract class SessionInitiatingMessage extends WhoDPMessage{
	String targetEntityString;
	String whodpFrom;
	String verifyWhodp;
	ProtoVersion whodpVersion = WHODP_VERSION;
	boolean versionVerify = false;
	int whodpGeneration;
	public String displayString()
	{
		return super.displayString()+" "+whodpVersion.toString();
	}
	/**
	 * Any difference from WHODP_VERSION counts as a mismatch, whether the received version is
	 * older or newer.
	 */
	public boolean versionMismatch()
	{
		if(WHODP_VERSION.equals(whodpVersion)) return false;
		return true;
	}
	public Object relativeRole()
	{
		return Session.SERVER_ROLE;
	}
	public int getWhodpGeneration() {
		return whodpGeneration;
	}
	public void setWhodpGeneration(int whodpGeneration) {
		this.whodpGeneration = whodpGeneration;
	}
	public String getTargetEntityString()
	{
		return targetEntityString;
	}
	public void setTargetEntityString(String str)
	{
		this.targetEntityString=str;
	}
	
	public String getWhodpFrom()
	{
		return whodpFrom;
	}

	public void setWhodpFrom(String whodpFrom) {
		this.whodpFrom = whodpFrom;
	}
	public String getVerifyWhodp() {
		return verifyWhodp;
	}
	public void setVerifyWhodp(String verifyWhodp) {
		this.verifyWhodp = verifyWhodp;
	}
	public ProtoVersion getWhodpVersion() {
		return whodpVersion;
	}
	public void setWhodpVersion(String v) {
		whodpVersion = new ProtoVersion(v);
	}
	public void setVersionVerify(boolean versionVerify)
	{
		this.versionVerify = versionVerify;
	}
	public boolean isSessionless()
	{
		return true;
	}
	public void readFirstLineFrom(DataInputStream dis) throws IOException
	{
		// The line is split on whitespace: "entity1 WDP/0.9" sets the target to "entity1" and
		// parses "WDP/0.9" as the version. Extra tokens are ignored, and fewer than two tokens
		// makes nextToken throw NoSuchElementException.
		StringTokenizer st = new StringTokenizer(dis.readLine());
		targetEntityString = st.nextToken();
		setWhodpVersion(st.nextToken());
	}
	public void writeFirstLineTo(DataOutputStream dos) throws IOException{
		dos.writeBytes(getTargetEntityString());
		dos.writeBytes(" ");
		dos.writeBytes(effectiveVersion().toString());
		dos.writeBytes("\n");
	}
	public void writeHeadersAndContentTo(DataOutputStream dos) throws IOException {
		dos.writeBytes("CN:");
		// writeInt emits four binary bytes, not decimal text, so a reader must use readInt after
		// the "CN:" prefix; the same holds for WG below.
		dos.writeInt(getConfirmationNumber());
		dos.writeBytes("\n");
		dos.writeBytes("WG:");
		dos.writeInt(getWhodpGeneration());
		dos.writeBytes("\n");
		if(getWhodpFrom()!=null){
			dos.writeBytes("WF:");
			dos.writeBytes(getWhodpFrom());
			dos.writeBytes("\n");
		}
		if(getVerifyWhodp()!=null) {
			dos.writeBytes("VW:");
			dos.writeBytes(getVerifyWhodp());
			dos.writeBytes("\n");
		}
		if(getDomainModel()!=null)
		{
			dos.writeBytes("DN:");
			dos.writeBytes(getDomainModel());
			dos.writeBytes("\n");
		}
		// Versions after WDP/0.84 carry the extra typed fields
		if(effectiveVersionAfter("WDP/0.84"))
		{
			dos.writeBytes("VV:\n");
			writeOtherFieldsTo(dos);
			
		}
		// The empty line separates the headers from the body; with no content, neither the
		// separator nor any data is written.
		if(getContent()!=null) {
			dos.writeBytes("\n");
			writeData(dos);
		}
	}
	
	/**
	 * Writes ':' and then adds the SW typed field only when the service reports a non-null
	 * software value.
	 */
	public void preWriteOtherFieldsTo(DataOutputStream dos) throws IOException
	{
		dos.writeByte(':');
		if(service.getSoftware()!=null)
			writeTypedFieldTo("SW", service.getSoftware(), dos);
	}
	public HashMap getSuggestedFields()
	{
		// The result is non-null only for dictionary-dump content; other content types and missing
		// content both give null.
		if(getContent() instanceof DictDumpData)
		{
			return ((DictDumpData)getContent()).getDict();
		} else return null;
	}
}
