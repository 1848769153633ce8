package welrovik.util;

import java.io.File;

import netscape.application.KeyEvent;

public abstract class Win32Platform extends Platform implements Runnable {
  /**
   * Set from native code through setNativeDingFrameHandle and passed to every tray call. It is 0
   * until then.
   */
  public static long _nativeDingFrameHandle;
  
  //{{{ Instance variables
  private boolean _trayIconEnabled;
  private boolean _nativeWindowCreated;
  private Thread _nativeWindowThread;
  private int _pasteKey2;
  //}}}
  
  public Win32Platform() {
    super();

    _trayIconEnabled = false;
    _nativeWindowCreated = false;
  
    // on win32, there is an alternate paste key
    setSelectAllKey(1);
    setCopyKey(3);
    setPasteKey(22);
    // Checked alongside 22 by isPasteKey.
    setPasteKey2(1025);
    setCutKey(24);
    setUndoKey(26);
    setActionMod(2);
  }

  //{{{ Native messages
  public native void setTrayIconFrameNative(long handle, int frame);
  public native void setTrayIconTipNative(long handle, String tip);
  public native void createAndRunNativeDingFrameWindow();
  public native void enableTrayIconNative(long nativeDingFrameHandle);
  public native void disableTrayIconNative(long nativeDingFrameHandle);
  public native boolean displayURL(String url);
  public native boolean isInternetAvailable();
  public void doNoteDingPort(int port) {
     noteDingPort(port);
  }
  public native void noteDingPort(int port);
  public native void setMainWindowAlwaysOnTop(boolean alwaysOnTop);
  //}}}
  
  //{{{ Callbacks from C
  public void setNativeDingFrameHandle(long handle) {
    _nativeDingFrameHandle = handle;
  }
  
  /**
   * On some OS's, perform special handling/quit sequence in the event
   * double-quit is asserted; e.g. on Macs, perform the minimize action
   * rather than a full quit.
   *
   * @return true if system as a whole should shut down; otherwise false
   */
  public boolean sessionMayEndCallback() {
    if (getMainApp().sessionMayEnd()) {
      System.out.println("Session May End");
      return true;
    }
    else {
      System.out.println("Session May Not End");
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
  
  public void initialize(WelrovikApp app) {
    super.initialize(app);
    // Starts the native window thread. The handle arrives later, via the callback.
    _createNativeWindow();
  }

  public void endSession() {
    disableTrayIcon();
  }

  //{{{ Native window creation
  private void _createNativeWindow() {
    // The guard keeps this to one thread. _nativeWindowCreated means the thread was started, not
    // that the window exists.
    if (!_nativeWindowCreated && _nativeWindowThread == null) {
      _nativeWindowThread = new Thread(
                               this,
                               this.getClass().getName() + " Thread");
      
      // daemon, so this thread does not keep the program alive
      _nativeWindowThread.setDaemon(true);
      
      _nativeWindowThread.start();
      
      _nativeWindowCreated = true;
    }
  }
  //}}}
  
  //{{{ Tray icon services
  public void enableTrayIcon() {
    if (!_nativeWindowCreated) {
      _createNativeWindow();
    }
    
    try {
      // This fixed pause is the only wait before the handle is used.
      Thread.sleep(1000);   // give native ding window time to setup
    }
    catch (Exception e) {
      Debug.debugln("Exception: " + e);
    }
    
    try {
      enableTrayIconNative(_nativeDingFrameHandle);
    }
    catch (Error e) {
      System.out.println("###ERROR: " + e);
    }
    catch (Exception e) {
      System.out.println("###EXCEPTION: " + e);
    }
    // Set even when the native call threw, so disableTrayIcon will still attempt the native
    // disable.
    _trayIconEnabled = true;
  }

  public void disableTrayIcon() {
    try {
      // Skips the native call when the icon was never enabled. The flag is cleared only after the
      // native call returns.
      if (!_trayIconEnabled) return;
      
      disableTrayIconNative(_nativeDingFrameHandle);
      _trayIconEnabled = false;
    }
    catch (Error e) {
      System.out.println("###ERROR: " + e);
    }
    catch (Exception e) {
      System.out.println("###EXCEPTION: " + e);
    }
  }
  
  public void setTrayIconFrame(int frame) {
    try {
      // Native failures such as UnsatisfiedLinkError are printed, not propagated.
      setTrayIconFrameNative(_nativeDingFrameHandle, frame);
    }
    catch (Error e) {
      System.out.println("###ERROR: " + e);
    }
    catch (Exception e) {
      System.out.println("###EXCEPTION: " + e);
    }
  }
  
  public void setTrayIconTip(String tip) {
    try {
      setTrayIconTipNative(_nativeDingFrameHandle, tip);
    }
    catch (Error e) {
      System.out.println("###ERROR: " + e);
    }
    catch (Exception e) {
      System.out.println("###EXCEPTION: " + e);
    }
  }
  //}}}

  public char getActionChar(KeyEvent e) {
    if (isActionKeyEvent(e)) {
      // map the control character back to its lower-case letter
      return (char)(e.key + 96);
    }
    
    // Non-action keys give 0.
    return 0;
  }
  
  //{{{ isPasteKey() method
  public boolean isPasteKey(KeyEvent event) {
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
  
  public void run() {
    try {
      // Runs for the life of the native window. The daemon thread does not keep the program alive.
      createAndRunNativeDingFrameWindow();
    }
    catch (Exception e) {
      System.out.println("###EXCEPTION Win32: "+e);
    }
    catch (Error e) {
      System.out.println("###ERROR Win32: "+ e);
    }
  }
  
  //{{{ File names and URLs on the client's file system
  public String fileNameForWhoDPURL(String url, String suffix) {
    String s2 = url;
    String file_name;
    
    if (s2.startsWith("whodp://")) {
      s2 = s2.substring("whodp://".length());
    }
    file_name = s2 + suffix;
    file_name = file_name.replace(':', '+');
    file_name = file_name.replace('/', '_');
    
    return file_name;
  }

  public String getFileNameAsURL(String name) {
    String url;
    
    url = name.replace(File.separatorChar, '/');
    // C:\dir\f becomes "file:/C:/dir/f".
    url = "file:/" + url;
    
    return url;
  }

  public String getURLAsFileName(String url) {
    String name;
    
    // Reverses getFileNameAsURL and also accepts '|' for the drive colon: "file:/C|/dir/f" gives
    // C:\dir\f.
    name = url.substring("file:/".length(), url.length());
    name = name.replace('|', ':');
    name = name.replace('/', File.separatorChar);
    
    return name;
  }
  //}}}
}
