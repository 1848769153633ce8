/*
 * Base type for message payloads. readFrom reads a one-line type tag and builds the matching
 * subclass, whose constructor reads its own body from the same stream. On output, writeTo writes
 * the subclass's tag, and subclasses are expected to add their body after it.
 */
package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.BadWDPMsgFmtException;
import welrovik.ding.whodp.entities.WhoDPEntity;
import welrovik.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class WhoDPData {
	public abstract void applyTo(WhoDPEntity e);
	public static WhoDPData readFrom(DataInputStream dis) throws IOException
	{
		String typeTag = dis.readLine();
		WhoDPData temp;
		// Tags must match exactly, including case.
		if(typeTag.equals("DictDump")) {
			temp = new DictDumpData(dis);
		} else if (typeTag.equals("RepliDelta")) {
			temp = new RepliDeltaData(dis);
		} else {
			if(Debug.on) Debug.debugln("=================");
			if(Debug.on) Debug.debugln(typeTag);
			if(Debug.on) Debug.debugln("=================");
			if(Debug.on) Debug.printStack();
			if(Debug.on) Debug.debugln("=================");
			throw new BadWDPMsgFmtException();
		}
		return temp;
	}
	public void writeTo(DataOutputStream dos) throws IOException {
		writeTypeTag(dos);
	}
	public abstract void writeTypeTag(DataOutputStream dos) throws IOException;
}
