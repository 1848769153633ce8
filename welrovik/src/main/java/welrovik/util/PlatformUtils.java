/*
 * Offers static shortcuts to one platform object of its own, which a static initializer creates
 * from the same "os.name" matching that Platform uses but as a separate instance from
 * Platform.PLATFORM. Nearly every method forwards to that object. Some calls guard the forwarded
 * call and turn errors into logged defaults; the others let exceptions propagate. The Win32 tray
 * methods do nothing unless the object is a Win32Platform.
 */
package welrovik.util;

import java.awt.Insets;

import netscape.application.KeyEvent;
import netscape.application.MouseEvent;

/**
 * Convenience Class for platform-specific checks
 */
public abstract class PlatformUtils {
  public final static String SOLARIS_NAME="Solaris";

  public final static String WINNT_NAME="Windows NT";
  public final static String WIN95_NAME="Windows 95";

  public final static String MACOS_NAME="Mac OS";
  public final static String ALT_MACOS_NAME="MacOS"; /* alternate spelling of MACOS_NAME */

  public final static String OS2_NAME="OS/2";
  public final static String MICROSOFT_NAME="Microsoft Corp.";

  /**
   * Start as "unknown", but are replaced by the raw property values in the static block, which can
   * be null when a property is absent.
   */
  private static String _platName = "unknown";
  private static String _platVers = "unknown";
  private static String _platArch = "unknown";
  private static String _platVendor = "unknown";

  private static Platform _platform;

  static {
    // Runs once when the class is first used; if anything here throws, _platform stays null and
    // the unguarded forwarders below throw NullPointerException.
    try {
      _platName = System.getProperty("os.name");
      _platVers = System.getProperty("os.version");
      _platArch = System.getProperty("os.arch");
      _platVendor = System.getProperty("java.vendor");

      Debug.debugln("System property java.vendor is <"+
                    System.getProperty("java.vendor")+">");

      Debug.debugln( 	"Platform=" + _platName + 
			" version=" + _platVers +
      			" arch=" + _platArch );

      if (WINNT_NAME.equals(_platName)) {
        _platform = new WinNTPlatform();
      }
      else if (WIN95_NAME.equals(_platName)) {
        _platform = new Win95Platform();
      }
      else if (MACOS_NAME.equals(_platName) ||
               ALT_MACOS_NAME.equals(_platName)) {
        _platform = new MacOSPlatform();
      }
      else if (SOLARIS_NAME.equals(_platName)) {
        _platform = new SolarisPlatform();
      }
      else {
        _platform = new Platform();
      }
    } catch (Exception e) {
      if (Debug.on) {
        Debug.printException(e, true);
      }
    }
  }

  public static String getPlatformName() {
    return _platName;
  }

  public static String getPlatformVersion() {
    return _platVers;
  }

  public static String getPlatformArch() {
    return _platArch;
  }

  /**
   * Any Throwable from platform setup is logged and dropped, so the caller continues even when
   * initialization failed.
   */
  public static void initialize(WelrovikApp app) {
    try {
      _platform.initialize(app);
    } catch (Throwable t) {
      Debug.debugln("###Platform Initialization failure: " + t);
    }
  }

  /**
   * Type tests on the chosen object, so each is true only when the selected class is, or extends,
   * the named type.
   */
  public static boolean isUnix() {
    return _platform instanceof UnixPlatform;
  }

  public static boolean isWin32() {
    return _platform instanceof Win32Platform;
  }

  public static boolean isWin95() {
    return _platform instanceof Win95Platform;
  }

  public static boolean isMacOS() {
    return _platform instanceof MacOSPlatform;
  }

  public static boolean isContextMenuTrigger(MouseEvent e) {
    return _platform.isContextMenuTrigger(e);
  }

  public static boolean isCopyKey(KeyEvent e) {
    return _platform.isCopyKey(e);
  }

  public static boolean isSelectAllKey(KeyEvent e) {
    return _platform.isSelectAllKey(e);
  }

  public static boolean isPasteKey(KeyEvent e) {
    return _platform.isPasteKey(e);
  }

  public static boolean isCutKey(KeyEvent e) {
    return _platform.isCutKey(e);
  }

  public static boolean isUndoKey(KeyEvent e) {
    return _platform.isUndoKey(e);
  }

  public static boolean isReturnKey(KeyEvent e) {
    return _platform.isReturnKey(e);
  }

  public static char getActionChar(KeyEvent e) {
    return _platform.getActionChar(e);
  }

  public static boolean isIdleSensingSupported() {
    return _platform.getIsIdleSensingSupported();
  }

  /**
   * A failed check counts as not idle.
   */
  public static boolean isUserIdle() {
    try {
      return _platform.isUserIdle();
    } catch (Throwable t) {
      Debug.debugln("###User idle check failed: "+t);
      return false;
    }
  }

  /**
   * Any Error or Exception counts as the internet being available, matching the base default of
   * true.
   */
  public static boolean isInternetAvailable() {
    try {
      return _platform.isInternetAvailable();
    } catch (Error e) {
      System.out.println("###ERROR: "+e);
      return(true);
    } catch (Exception e) {
      System.out.println("###EXCEPTION: "+e);
      return(true);
    }
  }

  /**
   * Any failure, including a null _platform, is logged and reported as false.
   */
  public static boolean displayURL(String url) { 
    try {
      return _platform.displayURL(url);
    } catch (Throwable t) {
      Debug.debugln("### Could not display URL: " + t);
      return false;
    }
  }

  /**
   * Errors are printed to standard output instead of the debug log and then ignored.
   */
  public static void noteDingPort(int port) { 
    try {
      _platform.noteDingPort(port);
    } catch (Error e) {
      System.out.println("###ERROR: "+e);
    } catch (Exception e) {
      System.out.println("###EXCEPTION: "+e);
    }
  }

  public static void setMainWindowAlwaysOnTop(boolean always) { 
    try {
      _platform.setMainWindowAlwaysOnTop(always);
    } catch (Error e) {
      System.out.println("###ERROR: "+e);
    } catch (Exception e) {
      System.out.println("###EXCEPTION: "+e);
    }
  }

  public static void win32EnableTrayIcon() {
    // Returns early unless the object is a Win32Platform, which keeps the cast below from failing.
    if (!isWin32()) {
      return;
    }

    ((Win32Platform)_platform).enableTrayIcon();
  }

  public static void win32SetTrayIconTip(String iconTip) {
    if (!isWin32()) {
      return;
    }

    ((Win32Platform)_platform).setTrayIconTip(iconTip);
  }

  public static void win32SetTrayIconFrame(int wantedFrame) {
    if (!isWin32()) {
      return;
    }

    ((Win32Platform)_platform).setTrayIconFrame(wantedFrame);
  }

  /**
   * Not guarded: exceptions from the platform reach the caller.
   */
  public static void endSession() {
    _platform.endSession();
  }

  /**
   * Decides from the stored OS name rather than the object's type: false for either Mac spelling
   * and true otherwise, including a null name.
   */
  public static boolean displaysMenuBarInWindow() {
    if (MACOS_NAME.equals(_platName) ||
        ALT_MACOS_NAME.equals(_platName)) {
      return false;
    }
    return true;
  }

  public static Insets getDefaultDialogInsets(boolean withTitle) {
    return _platform.getDefaultDialogInsets(withTitle);
  }

  public static Insets getDefaultFrameInsets(boolean withTitle) {
    return _platform.getDefaultFrameInsets(withTitle);
  }

  public static String getFileBase() {
    return _platform.getFileBase();
  }

  public static String fileNameForWhoDPURL(String url, String suffix) {
    return _platform.fileNameForWhoDPURL(url, suffix);
  }

  /**
   * Same as calling the two-argument form with an empty suffix.
   */
  public static String fileNameForWhoDPURL(String url) {
    return fileNameForWhoDPURL(url, "");
  }

  public static String getFileNameAsURL(String file) {
    return _platform.getFileNameAsURL(file);
  }

  /**
   * Forwards without checks, so the platform's assumptions about a leading "file:" prefix and a
   * length of at least five carry over.
   */
  public static String getURLAsFileName(String testURL) {
    return _platform.getURLAsFileName(testURL);
  }

  /* return whether this platform + app supports resize of modals */
  public static boolean supportsResizableModals() {
    return _platform.supportsResizableModals();
  }
}
