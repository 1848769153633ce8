/*
 * Presence-dictionary content for WhoDP messages: read from a phrame on the input stream, written
 * after the superclass's part as a phramish container, and applied to an entity wrapped in a new
 * ReplicatedDict.
 */
package welrovik.ding.whodp.messages;

import welrovik.ding.util.PhrameConverter;
import welrovik.ding.util.ReplicatedDict;
import welrovik.ding.whodp.entities.WhoDPEntity;
import welrovik.util.Phrame;

import com.objectspace.jgl.Array;
import com.objectspace.jgl.Container;
import com.objectspace.jgl.HashMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A whole presence dictionary as content.
 */
public class DictDumpData extends WhoDPData {

  HashMap dict;

  public DictDumpData(HashMap dict) {
    this.dict = dict;
  }

  public DictDumpData(DataInputStream dis) throws IOException {
    // The converter builds dictionaries as ReplicatedDict and lists as Array.
    Container c = new PhrameConverter(new ReplicatedDict(), new Array()).dephrame(new Phrame(dis));
    // an empty phrame comes back as a list
    dict = (c instanceof HashMap) ? (HashMap)c : new ReplicatedDict();
  }

  public HashMap getDict() {
    return dict;
  }

  public void applyTo(WhoDPEntity e) {
    // The entity is given a new ReplicatedDict built from dict, not the HashMap itself.
    e.acceptStateDict(new ReplicatedDict(dict));
  }

  public void writeTypeTag(DataOutputStream dos) throws IOException {
    dos.writeBytes("DictDump\n");
  }

  public void writeTo(DataOutputStream dos) throws IOException {
    // The superclass part is written before the dictionary.
    super.writeTo(dos);
    PhrameConverter.writeContainerToPhramishStream(dict, dos);
  }

}
