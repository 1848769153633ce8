package welrovik.util;

import java.util.StringTokenizer;

import netscape.application.KeyEvent;

public class SolarisPlatform extends UnixPlatform {
  /**
   * This static field is separate from the same-named field in UnixPlatform.
   */
  public static long _nativeDingFrameHandle;

  //{{{ Instance variables
  private boolean _trayIconEnabled;
  private boolean _nativeWindowCreated;
  private Thread _nativeWindowThread;
  /**
   * These private fields hide UnixPlatform's own. The paste-key accessors below use this class's
   * copy.
   */
  private int _pasteKey2;
  //}}}
  
  public SolarisPlatform() {
    super();
    _trayIconEnabled = false;
    _nativeWindowCreated = false;

    if (Debug.on) Debug.println("###CONSTRUCTED SolarisPlatform().");

    // control characters for ctrl-c, ctrl-v and ctrl-x
    setCopyKey(3);
    setPasteKey(22);
    setCutKey(24);
    setIsIdleSensingSupported(false);
  }

  public void initialize(WelrovikApp app) {
    super.initialize(app);
    if (Debug.on) Debug.println("###INITIALIZING SolarisPlatform.");

    // Failure is only logged; initialize returns normally either way.
    if(!initializeX())
      {
      if (Debug.on) Debug.println("###INITIALIZING X failed.");
      return;
      }                
    else
      {
      if (Debug.on) Debug.println("###INITIALIZING X succeeded.");
      }
  }
  
  //{{{ initializeX() method
  public native boolean initializeX();
  //}}}
  
  public native boolean isUserIdle();
  
  /**
   * On some OS's, perform special handling/quit sequence in the event
   * double-quit is asserted; e.g. on Macs, perform the minimize action
   * rather than a full quit.
   *
   * @return true if system as a whole should shut down; otherwise false
   */
  public boolean sessionMayEndCallback() {
    if (getMainApp().sessionMayEnd()) {
      return true;
    }
    else {
      return false;
    }
  }
  
  /**
   * On some OS's, perform special handling/quit sequence in the event
   * double-quit is asserted; e.g. on Macs, perform the minimize action
   * rather than a full quit.
   */
  public void endSessionCallback() {
    getMainApp().endSession();
  }

  /**
   * Does nothing on this platform.
   */
  public void endSession() {
  }

  //{{{ displayURL() method
  public boolean displayURL(String url) {
    // True when DING_BROWSER is unset; false if exec fails.
    boolean result = true;
    String browser = System.getProperties().getProperty("DING_BROWSER");
    
    if (browser != null && !browser.equals("")) {
      try {
        // DING_BROWSER is split on whitespace and the URL becomes the last argument. "browser
        // -new" runs {"browser", "-new", url}. Arguments containing spaces cannot be expressed.
        StringTokenizer tokens = new StringTokenizer(browser);
        int count = tokens.countTokens();
        
        if (count > 0) {
          String[] command = new String[count + 1];
          int i = 0;
          
          while (tokens.hasMoreTokens()) {
            command[i++] = tokens.nextToken();
          }
          command[i] = url;
          
          // The process is neither waited for nor read.
          Runtime.getRuntime().exec(command);
        }
      }
      catch (Exception e) {
        // probably file not found
        result = false;
      }
    }
    
    return result;
  }
  //}}}
  
  public char getActionChar(KeyEvent e) {
    // Ctrl-V arrives as 22, and 22 + 96 = 118, which is 'v'.
    if (isActionKeyEvent(e)) {
      // map the control character back to its lower-case letter
      return (char) (e.key + 96);
    }
    else {
      return 0;
    }
  }
  
  //{{{ isPasteKey() method
  public boolean isPasteKey(KeyEvent event) {
    // The second paste key is 0 until setPasteKey2 is called.
    if (isActionKeyEvent(event) && 
        (event.key == getPasteKey() || event.key == getPasteKey2())) {
      return true;
    }
    else {
      return false;
    }
  }
  //}}}

  //{{{ setPasteKey2() method
  public void setPasteKey2(int key) {
    _pasteKey2 = key;
  }
  //}}}

  //{{{ getPasteKey2() method
  public int getPasteKey2() {
    return _pasteKey2;
  }
  //}}}
  
  /**
   * Resizable modals are not supported on this platform.
   */
  public boolean supportsResizableModals() {
    // Always false here.
    return false;
  }
}
