// Replacement for sun.audio (removed from the JDK), written for this project from its callers.
package sun.audio;

import java.io.InputStream;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays clips asynchronously, each on its own daemon thread, so sounds may overlap. Where there
 * is no sound device, or the stream cannot be played, it does nothing.
 */
public class AudioPlayer {
  public static final AudioPlayer player = new AudioPlayer();

  private AudioPlayer() { }

  public void start(final InputStream in) {
    Thread t = new Thread("AudioPlayer") {
      public void run() { play(in); }
    };
    t.setDaemon(true);
    t.start();
  }

  private static void play(InputStream in) {
    try {
      AudioInputStream s = in instanceof AudioDataStream
          ? new AudioInputStream(in, ((AudioDataStream) in).data.format, AudioSystem.NOT_SPECIFIED)
          : AudioSystem.getAudioInputStream(in);
      AudioFormat f = s.getFormat();
      SourceDataLine line = AudioSystem.getSourceDataLine(f);
      line.open(f);
      line.start();
      byte[] b = new byte[4096];
      int n;
      while ((n = s.read(b)) > 0) line.write(b, 0, n - n % Math.max(1, f.getFrameSize()));
      line.drain();
      line.close();
    } catch (Exception e) {
      // No sound device, or nothing playable: stay quiet.
    }
  }
}
