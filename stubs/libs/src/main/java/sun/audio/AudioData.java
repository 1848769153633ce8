// Replacement for sun.audio (removed from the JDK), written for this project from its callers.
package sun.audio;

import javax.sound.sampled.AudioFormat;

/** A whole clip in memory: its format and its bytes. */
public class AudioData {
  final AudioFormat format;
  final byte[] buffer;

  AudioData(AudioFormat format, byte[] buffer) {
    this.format = format;
    this.buffer = buffer;
  }
}
