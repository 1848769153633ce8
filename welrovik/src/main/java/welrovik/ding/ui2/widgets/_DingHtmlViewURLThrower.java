package welrovik.ding.ui2.widgets;

import welrovik.ding.ui2.Alert;
import welrovik.util.Debug;
import welrovik.util.PlatformUtils;

import netscape.application.Application;
import netscape.application.Target;

/**
  * Spawns an external web browser to view a URL link that is clicked in
  * DingHtmlView. Implementing the runnable interface allows it to run
  * itself off the main thread so the user interface is not blocked while
  * the browser is launched. The Target interface allows it to show an
  * alert to the user if the URL is not thrown correctly.
  */

class _DingHtmlViewURLThrower implements Runnable, Target {

    private static final String SHOW_ALERT_CMD = "showAlert";
    private String _url;
    
    /**
     * _url stays null until throwURL(String) sets it.
     */
    public _DingHtmlViewURLThrower() {
    }

    public _DingHtmlViewURLThrower(String url) {
        _url = url;
    }

    public void throwURL(String url) {
        _url = url;
        throwURL();
    }

    public void throwURL() {
        // Each call starts a new thread, which reads _url when it runs.
        new Thread(this, "DingHtmlViewURLThread").start();
    }
    
    // Target implementation
    public void performCommand(String cmd, Object obj) {
        // Compared by reference; string literals are interned, so an equal literal also matches.
        if (cmd == SHOW_ALERT_CMD) {
            Alert.error("Couldn't spawn external browser");
        }
    }

    // Runnable implementation
    public void run() {
        try {
            // Failures are logged when Debug.on, and the user is alerted.
            if (!PlatformUtils.displayURL(_url)) {
                Application.application().performCommandLater(this, SHOW_ALERT_CMD, null);
            }
        } catch (Exception e) {
            if (Debug.on) {
                Debug.debugln("### _DingHtmlViewURLThread exception: " + e);
            }
        }
    }

}
