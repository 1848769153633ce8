// Replacement for sun.audio (removed from the JDK), written for this project from its callers.
package sun.audio;

import java.io.ByteArrayInputStream;

/** An InputStream over a clip in memory that keeps the clip's format. */
public class AudioDataStream extends ByteArrayInputStream {
  final AudioData data;

  public AudioDataStream(AudioData data) {
    super(data.buffer);
    this.data = data;
  }
}
