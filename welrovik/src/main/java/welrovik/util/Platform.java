/*
 * Picks one platform object at class load by matching the "os.name" system property against known
 * OS names, and gives the rest of the program default behaviour that platform subclasses can
 * override. The same instance holds per-platform settings such as the editing key codes, the
 * action-modifier mask, the idle-sensing flag and the main application reference. Key-event checks
 * all go through isActionKeyEvent, so a copy, cut, paste, select-all or undo match needs both the
 * modifier mask and the stored key code to agree. displayURL starts an external browser on a
 * helper thread and waits a bounded time for the launch result.
 */
package welrovik.util;

import java.awt.Insets;
import java.io.File;
import java.util.Properties;
import java.util.StringTokenizer;

import netscape.application.KeyEvent;
import netscape.application.MouseEvent;

/**
 * Base Class for platform-specific features
 */
public class Platform {
  /**
   * Built once when the class initializes, by _determinePlatform; every use of PLATFORM shares
   * this single instance and its mutable key settings.
   */
  public final static Platform PLATFORM = _determinePlatform();

  
  public final static String SOLARIS_NAME="Solaris";
  public final static String SUNOS_NAME="SunOS";
	
  public final static String WINNT_NAME="Windows NT";
  public final static String WIN95_NAME="Windows 95";
   
  public final static String MACOS_NAME="Mac OS";
  public final static String ALT_MACOS_NAME="MacOS"; /* alternate spelling of MACOS_NAME */

  public final static String OS2_NAME="OS/2";
  public final static String MICROSOFT_NAME="Microsoft Corp.";

  WelrovikApp _mainApp;

  public final static int CR = 13;
  public final static int LF = 10;

  /**
   * Reads the system properties, records the OS name, version, architecture and Java vendor, and
   * maps the name to a subclass; names that match nothing, including a missing name, get the plain
   * base class.
   */
  private static Platform _determinePlatform() {
    Properties sysprops;

    try {
      sysprops = System.getProperties();

      if (Debug.on) {
        System.out.println("System properties:");
        sysprops.list(System.out);
	System.out.println("");
      }
    } catch (SecurityException s) {
      if (Debug.on)
      Debug.debugln(
      "### Security manager disallowed access to system properties.");
      // With no readable properties, every lookup below yields null, so the name matches nothing
      // and the base Platform is chosen.
      sysprops = new Properties();
    } catch( Exception e ) {
      if (Debug.on) {
      Debug.debugln(
      "### Unknown excepton thrown while attempting to deterime system properties.");
      Debug.debugln( "### Assuming Pure Java." );
      Debug.printException( e, true );
      }
      sysprops = new Properties();
    }

    // Properties.getProperty returns null for an absent key, and the equals calls below are
    // written constant-first so a null name is simply a non-match.
    _platformName = sysprops.getProperty("os.name");
    _platformVersion = sysprops.getProperty("os.version");
    _platformArch = sysprops.getProperty("os.arch");
    _platformVendor = sysprops.getProperty("java.vendor");

    Platform p;

    // Exact, case-sensitive string matches: both "Solaris" and "SunOS" select SolarisPlatform,
    // both Mac spellings select MacOSPlatform, and the OS/2 and vendor constants play no part
    // here.
    if (WINNT_NAME.equals(_platformName)) {
      p = new WinNTPlatform();
    }
    else if (WIN95_NAME.equals(_platformName)) {
      p = new Win95Platform();
    }
    else if (MACOS_NAME.equals(_platformName) ||
             ALT_MACOS_NAME.equals(_platformName)) {
      p = new MacOSPlatform();
    }
    else if (SOLARIS_NAME.equals(_platformName) ||
             SUNOS_NAME.equals(_platformName)) {
      p = new SolarisPlatform();
    }
    else {
      	p = new Platform();
    }

    return p;
  }

  private static String _platformName = "unknown";	
  private static String _platformVersion = "unknown";	
  private static String _platformArch = "unknown";	
  private static String _platformVendor = "unknown";	

  private int _copyKey = 3; // Ctrl-C
  private int _selectAllKey = 1; // Ctrl-A
  private int _pasteKey = 22; // Ctrl-V
  private int _cutKey = 24; // Ctrl-X
  private int _undoKey = 26; // Ctrl-Z
  /**
   * Bit mask tested against an event's modifiers in isActionKeyEvent; any single shared bit makes
   * the event an action-key event.
   */
  private int _actionMod = 10;

  /**
   * Stays false on this class unless something calls setIsIdleSensingSupported.
   */
  private boolean _isIdleSensingSupported = false;

/* 
 * Typically this method is a no-op that returns false.  Subclasses will override
 * as necessary.
 */
  public boolean isUserIdle() {
    return(false);
  }

/* 
 * No-op method that always says the internet is available.
 * Subclasses will override as necessary.
 */
  public boolean isInternetAvailable() {
    return(true);
  }

/* 
 * Launches the browser named by the DING_BROWSER system property with the
 * given URL. Returns false if no browser is configured or launching fails.
 */
  public boolean displayURL(String s) {
    Process p = null;

    // An unset or empty DING_BROWSER makes the method return false without starting anything.
    String browserExe = System.getProperties().getProperty( "DING_BROWSER" );
    if ( browserExe == null || browserExe.equals( "" ) )
      return false;

    try {
      File f = new File( browserExe );

      // readability is probed but not required
      f.canRead();

      // The property is split on whitespace and the URL becomes the last argument; for example
      // "browser -new" with URL "u" gives the command array ["browser", "-new", "u"].
      StringTokenizer st = new StringTokenizer( browserExe );
      String[] cmd = new String[st.countTokens() + 1];
      int i = 0;
      while (st.hasMoreTokens())
        cmd[i++] = st.nextToken();
      cmd[i] = s;

      // exec runs on its own thread, and join waits at most 5000 ms; if the launch has not
      // finished by then, whatever status holds at that moment (false unless run has set it) is
      // returned.
      SimpleRunnable r = new SimpleRunnable( cmd );
      Thread t = new Thread(r);
      t.start();
	  t.join(5000);
	  return r.status;
    } catch (Exception e) {
      return false;
    } finally {
      p = null;
    }
  }

/* 
 * Private class used to start process.
 */
  private class SimpleRunnable 
		implements Runnable {

		/**
		 * Set by run: true once exec has returned a started process, false if exec threw; it says
		 * nothing about the browser's later exit.
		 */
		public boolean status;
		public String execStr;
		public String[] execArgs;

		public SimpleRunnable( String e ) {
			execStr = e;
			return;
		}

		public SimpleRunnable( String[] a ) {
			execArgs = a;
			return;
		}
		
  		/**
  		 * Prefers the argument array when one was given, so arguments containing spaces reach the
  		 * process intact; otherwise the single command string is passed to exec.
  		 */
  		public void run(){
			try{
				if (execArgs != null)
					Runtime.getRuntime().exec(execArgs);
				else
					Runtime.getRuntime().exec(execStr);
				status = true;
			}catch(Exception e){
				status = false;
			}
		}
	}


/* 
 * Notes the port used by Ding! on localhost. No-op here;
 * subclasses override as necessary.
 */
  public void noteDingPort(int port) {
  }

/* 
 * Tells the platform whether or not the main window must always be
 * on top. No-op here.
 */
  public void setMainWindowAlwaysOnTop(boolean always) {
  }

/* 
 * Notify platform of session end. No-op here.
 */
  public void endSession() {
  }


  /**
   * Records the application through setMainApp, so getMainApp returns null until this or
   * setMainApp has run.
   */
  public void initialize(WelrovikApp app) {
    if (Debug.on) {
      Debug.println("###INITIALIZING Platform.");
    }

    setMainApp(app);
  }

  /**
   * The base rule treats any mouse event with the meta key held as a context-menu request.
   */
  public boolean isContextMenuTrigger(MouseEvent e) {
    return e.isMetaKeyDown();
  }

  /**
   * Returns the raw key code as a char for action-key events and the zero char otherwise, so
   * callers can test for 0 to mean no shortcut.
   */
  public char getActionChar(KeyEvent e) {
    if (isActionKeyEvent(e))
      return (char)e.key;
    return (char)0;
  }

  /**
   * Like the other editing-key checks below, this first requires the action modifier and only then
   * compares the key against the stored, settable code.
   */
  public boolean isCopyKey(KeyEvent e) {
    if (!isActionKeyEvent(e)) {
      return false;
    }
    if (e.key == getCopyKey())
      return true;
    return false;
  }

  public boolean isSelectAllKey(KeyEvent e) {
    if (!isActionKeyEvent(e)) {
      return false;
    }
    if (e.key == getSelectAllKey())
      return true;
    return false;
  }

  public boolean isPasteKey(KeyEvent e) {
    if (!isActionKeyEvent(e)) {
      return false;
    }
    if (e.key == getPasteKey())
      return true;
    return false;
  }

  public boolean isCutKey(KeyEvent e) {
    if (!isActionKeyEvent(e)) {
      return false;
    }
    if (e.key == getCutKey())
      return true;
    return false;
  }

  public boolean isUndoKey(KeyEvent e) {
    if (!isActionKeyEvent(e)) {
      return false;
    }
    if (e.key == getUndoKey())
      return true;
    return false;
  }

  /**
   * Accepts either carriage return or line feed, with no modifier check, so both line-ending keys
   * count as Return.
   */
  public boolean isReturnKey(KeyEvent e) {
    if ((e.key == CR) ||
	(e.key == LF)) {
      return true;
    }
    return false;
  }

  protected boolean isActionKeyEvent(KeyEvent e) {
    // Uses a bitwise AND rather than equality, so extra modifiers held alongside a mask bit still
    // count.
    if ((e.modifiers & getActionMod()) > 0) {
      return true;
    }
    return false;
  }

  /**
   * These setters change only this instance; the is...Key checks read the new codes through the
   * getters on their next call.
   */
  public void setCopyKey(int key) {
    _copyKey = key;
  }

  public int getCopyKey() {
    return _copyKey;
  }

  public void setSelectAllKey(int key) {
    _selectAllKey = key;
  }

  public int getSelectAllKey() {
    return _selectAllKey;
  }

  public void setPasteKey(int key) {
    _pasteKey = key;
  }

  public int getPasteKey() {
    return _pasteKey;
  }

  public void setCutKey(int key) {
    _cutKey = key;
  }

  public int getCutKey() {
    return _cutKey;
  }

  public void setUndoKey(int key) {
    _undoKey = key;
  }

  public int getUndoKey() {
    return _undoKey;
  }

  public void setActionMod(int actionMod) {
    _actionMod = actionMod;
  }

  public int getActionMod() {
    return _actionMod;
  }

  public void setIsIdleSensingSupported(boolean flag) {
    _isIdleSensingSupported = flag;
  }
  
  public boolean getIsIdleSensingSupported() {
    return _isIdleSensingSupported;
  }

  public void setMainApp(WelrovikApp app) {
    _mainApp = app;
  }

  public WelrovikApp getMainApp() {
    return _mainApp;
  }

  public Insets getDefaultDialogInsets(boolean withTitle) {
    // Top inset is 45 with a title bar and 25 without, with 3 on each other side;
    // getDefaultFrameInsets uses the same values.
    return new Insets((withTitle ? 45 : 25), 3, 3, 3);
  }

  public Insets getDefaultFrameInsets(boolean withTitle) {
    return new Insets((withTitle ? 45 : 25), 3, 3, 3);
  }

  public String getFileBase() {
    // The JVM's current working directory, taken from the "user.dir" property.
    return System.getProperty("user.dir");
  }

  public String fileNameForWhoDPURL(String url, String suffix) {
    String s = url;

    if (s.startsWith("whodp://")) {
      s = s.substring("whodp://".length());
    }
    s = s + suffix;
    s = s.replace(File.separatorChar, '_');
    return s;
  }
 
  public String getFileNameAsURL(String file) {
    return "file://" + file.replace(File.separatorChar, '/');
  }

  public String getURLAsFileName(String testURL) {
    return testURL.substring("file:".length(), testURL.length());
  }

  /* return whether this platform + app supports resize of modals */
  public boolean supportsResizableModals() {
    // The base platform allows resizable modal dialogs; subclasses may report otherwise.
    return true;
  }
}
