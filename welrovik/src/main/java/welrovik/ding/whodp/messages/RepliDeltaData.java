/*
 * Wraps one RepliDelta as message content. On the wire it is the delta's frame, turned into a
 * phrame and written after the "RepliDelta" type tag line. When it is applied, the delta goes to
 * the presence info of a card.
 */
package welrovik.ding.whodp.messages;

import welrovik.ding.util.PhrameConverter;
import welrovik.ding.util.RepliDelta;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.ding.whodp.entities.WhoDPEntity;
import welrovik.util.Phrame;

import com.objectspace.jgl.Container;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Dictionary;

/**
 * One replication delta of a presence dictionary as content.
 */
public class RepliDeltaData extends WhoDPData {

  RepliDelta delta;

  public RepliDeltaData(RepliDelta delta) {
    this.delta = delta;
  }

  public RepliDeltaData(DataInputStream dis) throws IOException {
    // The phrame must dephrame to a Dictionary; anything else throws a ClassCastException, which
    // messageFrom turns into a corrupt message.
    delta = new RepliDelta((Dictionary)PhrameConverter.staticDephrame(new Phrame(dis)));
  }

  public RepliDelta getDelta() {
    return delta;
  }

  /**
   * Only a VizCard can take the delta; any other entity fails the cast.
   */
  public void applyTo(WhoDPEntity e) {
    ((VizCard)e).prezInfo().applyRepli(delta);
  }

  public void writeTypeTag(DataOutputStream dos) throws IOException {
    dos.writeBytes("RepliDelta\n");
  }

  public void writeTo(DataOutputStream dos) throws IOException {
    super.writeTo(dos);
    PhrameConverter.enphrame((Container)delta.toDeltaFrame()).writeToStream(dos);
  }

}
