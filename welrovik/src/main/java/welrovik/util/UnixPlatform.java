package welrovik.util;

import java.io.File;

import netscape.application.KeyEvent;

public abstract class UnixPlatform extends Platform {
  public static long _nativeDingFrameHandle;

  //{{{ Instance variables
  private boolean _trayIconEnabled;
  private boolean _nativeWindowCreated;
  private Thread _nativeWindowThread;
  private int _pasteKey2;
  //}}}
  
  public UnixPlatform() {
    super();
    if (Debug.on) Debug.println("###CONSTRUCTED UnixPlatform().");
    _trayIconEnabled = false;
    _nativeWindowCreated = false;
    // Idle sensing is off here; a subclass may turn it on.
    setIsIdleSensingSupported(false);
  }

  //{{{ Callbacks from C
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
  //}}}
  
  public void endSession() {
  }

  public void initialize(WelrovikApp app) {
    super.initialize(app);
    if (Debug.on) Debug.println("###INITIALIZING UnixPlatform.");
  }

  //{{{ Accessing keystrokes on Unix
  public char getActionChar(KeyEvent e) {
    char result;
    
    // For example, 3 + 96 = 99, which is 'c'.
    if (isActionKeyEvent(e)) {
      // map the control character back to its lower-case letter
      result = (char)(e.key + 96);
    }
    else {
      result = 0;
    }
    
    return result;
  }
  //}}}

  //{{{ Key bindings
  public boolean isPasteKey(KeyEvent event) {
    boolean result;
    
    // The second paste key is 0 unless set.
    if (isActionKeyEvent(event) && 
        (event.key == getPasteKey() || event.key == getPasteKey2())) {
      result = true;
    }
    else {
      result = false;
    }
    
    return result;
  }

  public void setPasteKey2(int key) {
    _pasteKey2 = key;
  }

  public int getPasteKey2() {
    return _pasteKey2;
  }
  //}}}
  
  //{{{ File names and URLs on the client's file system
  public String getFileBase() {
    // With user.home /home/u this gives /home/u/.ding.
    return System.getProperty("user.home") +
           File.separator +
           ".ding";
  }

  public String getFileNameAsURL(String name) {
    // An absolute path /a/b gives "file:/a/b".
    return "file:" + name;
  }

  public String getURLAsFileName(String url) {
    // Strips five characters without checking the prefix. A URL shorter than "file:" throws
    // StringIndexOutOfBoundsException.
    return url.substring("file:".length(), url.length());
  }
  //}}}
}
