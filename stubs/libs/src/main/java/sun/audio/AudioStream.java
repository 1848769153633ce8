// Replacement for sun.audio (removed from the JDK), written for this project from its callers.
package sun.audio;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/** An audio file (.au, .wav, .aiff) read through javax.sound.sampled. */
public class AudioStream extends FilterInputStream {
  private final AudioInputStream ais;

  public AudioStream(InputStream in) throws IOException {
    super(in);
    try {
      ais = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
    } catch (UnsupportedAudioFileException e) {
      throw new IOException(e.getMessage());
    }
  }

  /** Reads the whole clip, as signed PCM. */
  public AudioData getData() throws IOException {
    AudioInputStream s = ais;
    AudioFormat f = s.getFormat();
    if (!AudioFormat.Encoding.PCM_SIGNED.equals(f.getEncoding())) {
      AudioFormat pcm = new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false);
      try {
        s = AudioSystem.getAudioInputStream(pcm, s);
      } catch (IllegalArgumentException e) {
        throw new IOException(e.getMessage());
      }
    }
    return new AudioData(s.getFormat(), s.readAllBytes());
  }
}
