package welrovik.ding.ui2;

import welrovik.ding.client.Main;

import java.awt.FileDialog;
import java.awt.Window;

import netscape.util.Vector;

/**
 * A test answering the alerts and file choosers shown to the user whose classes it runs in.
 */
public class Prompts {
  /** The message of an alert shown within ms, which is then dismissed with OK; null if none. */
  public static String take(long ms) throws InterruptedException {
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
      Vector windows = Main.getMain().externalWindows();
      for (int i = 0; i < windows.size(); i++) {
        Object w = windows.elementAt(i);
        if (w instanceof Alert && ((Alert) w).isVisible()) {
          Main.getMain().performCommandLater((Alert) w, Dialog.OK_CMD, null);
          return ((Alert) w).alertMessage;
        }
      }
    }
    return null;
  }

  /** Picks dir/name in the next file chooser shown. */
  public static void chooseFile(final String dir, final String name) {
    Thread t = new Thread() {
      public void run() {
        try {
          for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (Window w : Window.getWindows()) {
              if (w instanceof FileDialog && w.isShowing()) {
                FileDialog d = (FileDialog) w;
                d.setDirectory(dir);
                d.setFile(name);
                d.setVisible(false);
                // A hide that lands before the dialog's modal loop has begun leaves that loop
                // waiting; disposing the dialog ends it. showModally disposes it once it returns.
                Thread.sleep(200);
                if (d.isDisplayable()) d.dispose();
                return;
              }
            }
          }
        } catch (InterruptedException e) {
        }
      }
    };
    t.setDaemon(true);
    t.start();
  }
}
