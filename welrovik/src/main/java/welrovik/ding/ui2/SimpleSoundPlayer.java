/*
 * Plays a sound from a URL without blocking the caller: each playSoundFromURL call starts a new
 * thread, whose run reads the clip and passes its data to the shared audio player.
 */
package welrovik.ding.ui2;

import welrovik.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import sun.audio.AudioDataStream;
import sun.audio.AudioPlayer;
import sun.audio.AudioStream;

/**
 *  A class for playing sounds from URL's.
 */
class SimpleSoundPlayer extends Thread
{
  URL sound;

  public static void playSoundFromURL(URL url)
  { (new SimpleSoundPlayer(url)).start();
  }

  SimpleSoundPlayer(URL u)
  { sound = u ;
  }

  public void run() 
  { try
    { InputStream stream = sound.openConnection().getInputStream();
      try
      { AudioStream as = new AudioStream(stream) ;
        // getData reads the whole clip into memory first, so the finally block can close the
        // connection.
        AudioPlayer.player.start(new AudioDataStream(as.getData())) ;
      }
      finally
      { stream.close() ;
      }
    }
    catch(IOException e)
    { if(Debug.on)
        Debug.printException(e);
    }
  }
}
