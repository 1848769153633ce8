package welrovik.ding.client;

import welrovik.util.Config;
import welrovik.util.ConfigBadPathException;
import welrovik.util.Debug;
import welrovik.util.Phrame;

import com.objectspace.jgl.Array;
import com.objectspace.jgl.algorithms.Sorting;

import java.io.File;
import java.net.URLEncoder;
import java.util.Enumeration;

/**
 * Site preferences shared by all users, kept in site.cfg.
 */
public class SiteUserInfo extends Config {

   /**
    * Name of the default file containing Fhwk/UI and Ding site preferences
    * that are shared by all users.  This file also holds last-login-name-history.
    */
   public static final String DEFAULT_SITE_USER_INFO = "site.cfg";
   /* Obsolete name of site-user-info file. */
   public static final String OBSOLETE_SITE_USER_INFO = "site.users";
   /*
    * Paths constants.
    */
   public static final String LAST_LOGIN = "lastLogin";
   public static final String SUPPRESS_DINGSCOPE = "suppressDingScope";
   /*
    * Nodes and keys.
    */
   public static final String DEFAULT_USER = "user";
   /**
    * Obsolete node, read only during migration, after which _migrate removes it along with
    * LAST_LOGIN.
    */
   public static final String ALL_LOGINS = "allLogins";
   /**
    * Holds a Phrame of login Phrames, each with user, url and timestamp keys; setLastLogin keeps
    * one entry per user and URL pair.
    */
   public static final String LOGINS = "logins";
   /**
    * Same text as DEFAULT_USER, so a user whose encoded name is "user" shares the default user's
    * login and suppression entries.
    */
   public static final String USER = "user";
   public static final String URL = "url";
   public static final String TIMESTAMP = "timestamp";
   public static final String SCOPE_HOST_PATH = "DingScopeHost";
   public static final String DEFAULT_SCOPE_HOST = "scope.vendor.example";
   public static final String SCOPE_PORT_PATH = "DingScopePort";
   public static final String DEFAULT_SCOPE_PORT = "2222";
   public static final String SCOPE_RESULTS_PATH = "DingScopeResults";
   public static final String DEFAULT_SCOPE_RESULTS = "Ding! Scope not yet run";
   public static final String PRODUCT_KEY = "productKey";
   public static final String DOCUMENTATION_BASE_PATH = "DocumentationURLs";
   /**
    * The version part is "v" + "2" + "0" + "b1" + "" = "v20b1", which URL encoding leaves
    * unchanged. The value ends in "&Type=", so each default below only appends its type name.
    */
   public static final String DEFAULT_DOCUMENTATION_BASE_URL =
                                 "http://www.vendor.example/cgi-bin/redirect.cfm"
                                 + "?Product=Ding"
                                 + "&Version="
                                 + URLEncoder.encode("v"
                                                     + Version.MAJOR_VERSION
                                                     + Version.MINOR_VERSION
                                                       + Version.BETA_VERSION
                                                       + Version.ALPHA_VERSION)
                                 + "&Type=";
   /**
    * Nested one level under DOCUMENTATION_BASE_PATH via Config.SEPARATOR; the other help paths
    * follow the same pattern.
    */
   public static final String LOGIN_HELP_PATH = DOCUMENTATION_BASE_PATH
                                                + Config.SEPARATOR + "LoginHelp";
   /**
    * For example, this ends in "&Version=v20b1&Type=LoginHelp".
    */
   public static final String DEFAULT_LOGIN_HELP_URL =
                                DEFAULT_DOCUMENTATION_BASE_URL + "LoginHelp";
   public static final String JAVAVM_HELP_PATH = DOCUMENTATION_BASE_PATH
                                                 + Config.SEPARATOR
                                                   + "JavaVMHelp";
   public static final String DEFAULT_JAVAVM_HELP_URL =
                                 DEFAULT_DOCUMENTATION_BASE_URL + "JavaVMHelp";
   public static final String USER_GUIDE_PATH = DOCUMENTATION_BASE_PATH
                                                + Config.SEPARATOR + "UserGuide";
   public static final String DEFAULT_USER_GUIDE_URL =
                                 DEFAULT_DOCUMENTATION_BASE_URL + "UserGuide";
   public static final String DING_SCOPE_HELP_PATH = DOCUMENTATION_BASE_PATH
                                                     + Config.SEPARATOR
                                                       + "DingScopeHelp";
   public static final String DEFAULT_DING_SCOPE_HELP_URL =
                                 DEFAULT_DOCUMENTATION_BASE_URL + "DingScopeHelp";
   /* These next are arguably redundant with above. */
   public static final String REGISTRATION_URL_PATH = "registrationURL";
   /**
    * Uses the same redirect base with Type=Registration, even though its path is not under
    * DOCUMENTATION_BASE_PATH.
    */
   public static final String DEFAULT_REGISTRATION_URL =
                                 DEFAULT_DOCUMENTATION_BASE_URL + "Registration";
   public static final String REGISTRATION_URL_NAME_PATH = "registrationURLName";
   public static final String DEFAULT_REGISTRATION_URL_NAME = "Examplesoft";
   public static final String REGISTRATION_URL_INFO_PATH = "registrationURLInfo";
   public static final String DEFAULT_REGISTRATION_URL_INFO = "Free for evaluation"
                                                              + " and noncommercial"
                                                              + " use!";
   /** Path of the alternate registration setting. */
   public static final String ALTERNATE_REGISTRATION_PATH = "alternateRegistration";

   /**
    * Checks only for site.cfg under the file base; a leftover site.users alone makes this return
    * false.
    */
   public static boolean exists() {
      boolean exists = false;
      File sui = new File(Main.getFileBase() + File.separator + DEFAULT_SITE_USER_INFO);
      if(sui != null && sui.exists()) {
         exists = true;
      }
      return exists;
   }

   /**
    * Constructor 0 that reads site.cfg information from a binary-object file.
    *
    * <br><br>
    * @param fileName
    *               String representing the name of the file to read.
    */
   public SiteUserInfo(String fileName) {
      // Does not run _migrate, so _migrate can use this constructor to read site.users without
      // recursing.
      super(null, null, fileName);
   }

   /**
    * Constructor 1, the default constructor,
    * reads site.cfg information from a binary-object file.
    * Run a migration from site.users, if any, and
    * site.cfg, if necessary.
    */
   public SiteUserInfo() {
      // The super call must come first, so the file name is fixed before the directory is checked
      // or created.
      super(null, null, Main.getFileBase() + File.separator + DEFAULT_SITE_USER_INFO);
      File dirFile = new File(Main.getFileBase());
      if(!dirFile.exists()) {
         // A failure here is only logged when debugging; migration still runs and writeData may
         // fail to save.
         if(!dirFile.mkdirs()) {
            // couldn't create it
            if(Debug.on) {
               Debug.println("Unable to create site profile directory " + Main.getFileBase());
            }
         }
      }
      // Runs on every default construction. The obsolete nodes are removed once they are
      // converted, so later runs find nothing to convert.
      _migrate();
   } // end of SiteUserInfo constructor 1

   /**
    * Migrate obsolete site.users to site.cfg;
    * try to recover corrupt site.cfg from site.users with unencoded names
    */
   private void _migrate() {
      // try to migrate data from site.users
      String oldFileName = Main.getFileBase() + File.separator + OBSOLETE_SITE_USER_INFO;
      File oldFile = new File(oldFileName);
      if(oldFile.exists()) {
         // This reads the old file with the one-argument constructor, so it gets no migration of
         // its own.
         SiteUserInfo oldInfo = new SiteUserInfo(oldFileName);
         // A corrupt old file is skipped entirely, but it is still deleted below.
         if(!oldInfo._isCorrupt()) {
            Enumeration allLogins = oldInfo._getAllLogins();
            while(allLogins != null && allLogins.hasMoreElements()) {
               // Entries from the flat all-logins list have no owner, so they are recorded under
               // the default user.
               setLastLogin(DEFAULT_USER, (String)allLogins.nextElement());
            }
            try {
               Enumeration slLogins = oldInfo.list(LAST_LOGIN);
               while(slLogins.hasMoreElements()) {
                  String login = (String)slLogins.nextElement();
                  // Per-user entries are copied only for users with no login yet, so logins
                  // already in site.cfg win over site.users.
                  if(getLastLogin(login) == null) {
                     setLastLogin(login, oldInfo.get(LAST_LOGIN + Config.SEPARATOR + login));
                  }
               }
            } catch(ConfigBadPathException e) {
               if(Debug.on) {
                  Debug.printException(e, true);
               }
               if(Debug.on) {
                  Debug.debugln("IGNORED");
               }
            }
         } // end if(!oldInfo._isCorrupt())
         // blow up old file
         oldFile.delete();
      } // end if(oldFile.exists())
      // From here on, the same conversion runs on this file's own obsolete nodes, whether or not
      // site.users existed.
      Enumeration allLogins = _getAllLogins();
      while(allLogins != null && allLogins.hasMoreElements()) {
         setLastLogin(DEFAULT_USER, (String)allLogins.nextElement());
      }
      try {
         // Each converted entry is stamped with the current time, so migrated logins lose their
         // original order. Entries stamped in the same second tie.
         Enumeration slLogins = list(LAST_LOGIN);
         while(slLogins.hasMoreElements()) {
            String login = (String)slLogins.nextElement();
            setLastLogin(login, get(LAST_LOGIN + Config.SEPARATOR + login));
         }
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e, true);
         }
         if(Debug.on) {
            Debug.debugln("IGNORED");
         }
      }
      try {
         // Removing both obsolete nodes after conversion keeps the next construction from
         // converting them again.
         remove(ALL_LOGINS);
         remove(LAST_LOGIN);
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e, true);
         }
         if(Debug.on) {
            Debug.debugln("IGNORED");
         }
      }
      // Saves the converted data and any defaults, even when nothing changed.
      writeData();
   } // end _migrate

   /**
    * Corrupt only when the last recorded version is "unknown" and the current user name changes
    * under URL encoding. For example, "a b" becomes "a+b". The file's own contents are not
    * inspected.
    */
   private boolean _isCorrupt() {
      boolean corrupt = false;
      if(Main.getMain().getLastVersion().equals("unknown")) {
         if(!Main.getUserName().equals(URLEncoder.encode(Main.getUserName()))) {
            corrupt = true;
         }
      }
      return corrupt;
   }

   /**
    * Sets the default entries for this site.cfg object.
    * Override in subclasses or instances to specify different default
    * entries.
    */
   public void setDefaults() {
      // Runs first so the parent's defaults are in place before the ones below are added or
      // replaced.
      super.setDefaults();
      try {
         // Defaults are stored as written, as are non-empty URLs passed to the setters below, and
         // the getters return the stored text unchanged.
         put(REGISTRATION_URL_PATH, DEFAULT_REGISTRATION_URL);
         put(REGISTRATION_URL_NAME_PATH, DEFAULT_REGISTRATION_URL_NAME);
         put(REGISTRATION_URL_INFO_PATH, DEFAULT_REGISTRATION_URL_INFO);
         put(SCOPE_HOST_PATH, DEFAULT_SCOPE_HOST);
         put(SCOPE_PORT_PATH, DEFAULT_SCOPE_PORT);
         put(SCOPE_RESULTS_PATH, DEFAULT_SCOPE_RESULTS);
         // An empty login list, so elements(LOGINS) has a node to read before any login is
         // recorded.
         put(LOGINS, new Phrame());
         put(JAVAVM_HELP_PATH, DEFAULT_JAVAVM_HELP_URL);
         put(LOGIN_HELP_PATH, DEFAULT_LOGIN_HELP_URL);
         put(DING_SCOPE_HELP_PATH, DEFAULT_DING_SCOPE_HELP_URL);
         put(USER_GUIDE_PATH, DEFAULT_USER_GUIDE_URL);
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e);
         }
         if(Debug.on) {
            Debug.debugln("IGNORED");
         }
      }
   } // end of setDefaults

   /**
    * Method :-getScopeHost()
    *
    * <br><br>Overview
    * get host for obtaining and uploading Ding Scope.
    *
    * <br>Out
    * return host to use for Ding Scope,
    * return null if no Ding Scope host specified
    */
   public String getScopeHost() {
      String host = null;
      try {
         // Returns null only when the path lookup throws. Otherwise it is the stored text or the
         // default.
         host = get(SCOPE_HOST_PATH);
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e);
         }
         if(Debug.on) {
            Debug.debugln("getScopeHost returns " + host);
         }
      }
      return host;
   } // end of getScopeHost

   /**
    * Method :-setScopeHost()
    *
    * <br><br>Overview
    * set host for obtaining and uploading Ding Scope.
    * Empty or null restores the default host.
    *
    * <br>In
    * host where to get http for downloading and uploading Ding Scope
    */
   public void setScopeHost(String host) {
      try {
         if(host != null && !host.equals("")) {
            put(SCOPE_HOST_PATH, host);
         } else {
            put(SCOPE_HOST_PATH, DEFAULT_SCOPE_HOST);
         }
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e);
         }
         if(Debug.on) {
            Debug.debugln("IGNORED");
         }
      }
   } // end of setScopeHost

   /**
    * Method :-getScopePort()
    * Port for obtaining and uploading Ding Scope.
    *
    * <br>Out
    * return port to use for Ding Scope
    * return 0 if no Ding Scope port specified
    *
    */
   public int getScopePort() {
      int port = 0;
      try {
         // Stored text that is no decimal int counts as no port. The default "2222" gives 2222.
         port = Integer.valueOf(get(SCOPE_PORT_PATH)).intValue();
      } catch(NumberFormatException e) {
         if(Debug.on) {
            Debug.printException(e);
         }
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e);
         }
         if(Debug.on) {
            Debug.debugln("getScopePort returns null");
         }
      }
      return port;
   } // end of getScopePort

   /**
    * Method :-setScopePort()
    *
    * <br><br>Overview
    * set port for obtaining and uploading Ding Scope.
    * Empty or null restores the default port.
    *
    * <br>In
    * port where to get http port for downloading and uploading Ding Scope
    */
   public void setScopePort(String port) {
      try {
         if(port != null && !port.equals("")) {
            // Stored as given and not checked here; getScopePort reads a non-numeric port as no
            // port.
            put(SCOPE_PORT_PATH, port);
         } else {
            put(SCOPE_PORT_PATH, DEFAULT_SCOPE_PORT);
         }
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e);
         }
         if(Debug.on) {
            Debug.debugln("IGNORED");
         }
      }
   } // end of setScopePort

   /**
    * Method :-getScopeResults()
    *
    * <br><br>Overview
    * return description of the most recent Ding Scope results.
    *
    * <br>Out
    * return results from most recent Ding Scope run,
    * return null if no results are available
    */
   public String getScopeResults() {
      String results = null;
      try {
         results = get(SCOPE_RESULTS_PATH);
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e);
         }
         if(Debug.on) {
            Debug.debugln("getScopeResults returns " + results);
         }
      }
      return results;
   } // end of getScopeResults

   /**
    * Method :-setScopeResults()
    *
    * <br><br>Overview
    * set results from most recent Ding Scope run.
    * Empty or null restores the default text.
    *
    * <br>In
    * results from most recent use of Ding Scope
    */
   public void setScopeResults(String results) {
      try {
         if(results != null && !results.equals("")) {
            put(SCOPE_RESULTS_PATH, results);
         } else {
            put(SCOPE_RESULTS_PATH, DEFAULT_SCOPE_RESULTS);
         }
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e);
         }
         if(Debug.on) {
            Debug.debugln("IGNORED");
         }
      }
   } // end of setScopeResults

   /**
    * Method :-getSuppressDingScope(String)
    *
    * <br><br>Overview
    * return user-specific setting to inhibit automatic run of Ding! Scope.
    *
    * <br>In
    * name of user whose suppression setting to consult
    *
    * <br>Out
    * return suppression setting specific to that user,
    * return null if no suppression setting available for that user
    */
   public String getSuppressDingScope(String userName) {
      String results = null;
      try {
         if(userName != null && !userName.equals("")) {
            // The name is encoded so the key matches the one setSuppressDingScope stores for the
            // same user.
            String encodedName = URLEncoder.encode(userName);
            results = get(SUPPRESS_DINGSCOPE + Config.SEPARATOR + encodedName);
         } else {
            // A null or empty name maps to the shared "user" key.
            results = get(SUPPRESS_DINGSCOPE + Config.SEPARATOR + DEFAULT_USER);
         }
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e);
         }
         if(Debug.on) {
            Debug.debugln("getSuppressDingScope returns " + results);
         }
      }
      return results;
   } // end of getSuppressDingScope(String)

   /**
    * Like getSuppressDingScope(String) except uses the
    * "current" user.
    *
    * <br>Out
    * return setting to inhibit Ding! Scope run by current user,
    * return null if not yet setup
    */
   public String getSuppressDingScope() {
      return getSuppressDingScope(Main.getUserName());
   } // end of getSuppressDingScope()

   /**
    * Method :-setSuppressDingScope()
    *
    * <br><br>Overview
    * set whether to inhibit Ding! Scope run in a user-specific manner.
    *
    * <br>In
    * name of user whose setting to set
    * setting for that user
    */
   public void setSuppressDingScope(String userName, String setting) {
      try {
         if(userName != null && !userName.equals("")) {
            String encodedName = URLEncoder.encode(userName);
            // The setting itself is stored as given, with no default substituted.
            put(SUPPRESS_DINGSCOPE + Config.SEPARATOR + encodedName, setting);
         } else {
            put(SUPPRESS_DINGSCOPE + Config.SEPARATOR + DEFAULT_USER, setting);
         }
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e);
         }
         if(Debug.on) {
            Debug.debugln("IGNORED");
         }
      }
   } // end of setSuppressDingScope(String, String)

   /**
    * Method :-getRegistrationURL()
    *
    * <br><br>Overview
    * return configured registrationURL.
    *
    * <br>out
    * return configured registrationURL
    * return null registrationURL not yet configured.
    *
    */
   public String getRegistrationURL() {
      String url = null;
      try {
         url = get(REGISTRATION_URL_PATH);
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e);
         }
         if(Debug.on) {
            Debug.debugln("getRegistrationURL returns " + url);
         }
      }
      return url;
   } // end of getRegistrationURL

   /**
    * Method :-setRegistrationURL()
    *
    * <br><br>Overview
    * set registrationURL, stored as given.
    * Empty or null restores the default URL.
    *
    * <br>In
    * registrationURL to use
    */
   public void setRegistrationURL(String url) {
      try {
         if(url != null && !url.equals("")) {
            put(REGISTRATION_URL_PATH, url);
         } else {
            put(REGISTRATION_URL_PATH, DEFAULT_REGISTRATION_URL);
         }
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e);
         }
         if(Debug.on) {
            Debug.debugln("setRegistrationURL: bad config path");
         }
      }
   } // end of setRegistrationURL

   /**
    * Method :-getLoginHelpURL()
    *
    * <br><br>Overview
    * return URL for login help.
    *
    * <br>out
    * return URL for login help.
    * return null if login help not specified.
    *
    */
   public String getLoginHelpURL() {
      String url = null;
      try {
         url = get(LOGIN_HELP_PATH);
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e);
         }
         if(Debug.on) {
            Debug.debugln("getLoginHelpURL returns " + url);
         }
      }
      return url;
   } //  end of getLoginHelpURL

   /**
    * Method :-setLoginHelpURL()
    *
    * <br><br>Overview
    * set login help URL, stored as given.
    * Empty or null restores the default URL.
    *
    * <br>In
    * URL for login help, if any
    */
   public void setLoginHelpURL(String url) {
      try {
         if(url != null && !url.equals("")) {
            put(LOGIN_HELP_PATH, url);
         } else {
            put(LOGIN_HELP_PATH, DEFAULT_LOGIN_HELP_URL);
         }
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e);
         }
         if(Debug.on) {
            Debug.debugln("setLoginHelpURL: bad config path");
         }
      }
   } // end of setLoginHelpURL

   /**
    * Method :-getJavaVMHelpURL()
    *
    * <br><br>Overview
    * return URL for Java VM help.
    *
    * <br>out
    * return URL for Java VM help.
    * return null if Java VM help not specified.
    *
    */
   public String getJavaVMHelpURL() {
      String url = null;
      try {
         url = get(JAVAVM_HELP_PATH);
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e);
         }
         if(Debug.on) {
            Debug.debugln("getJavaVMHelpURL returns " + url);
         }
      }
      return url;
   } //  end of getJavaVMHelpURL

   /**
    * Method :-setJavaVMHelpURL()
    *
    * <br><br>Overview
    * set Java VM help URL, stored as given.
    * Empty or null restores the default URL.
    *
    * <br>In
    * URL for Java VM help, if any
    */
   public void setJavaVMHelpURL(String url) {
      try {
         if(url != null && !url.equals("")) {
            put(JAVAVM_HELP_PATH, url);
         } else {
            put(JAVAVM_HELP_PATH, DEFAULT_JAVAVM_HELP_URL);
         }
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e);
         }
         if(Debug.on) {
            Debug.debugln("setJavaVMHelpURL: bad config path");
         }
      }
   } // end of setJavaVMHelpURL

   /**
    * Method :-getUserGuideURL()<br>
    * return URL for getting user guide.
    *
    * @return URL for user guide, null if not available
    */
   public String getUserGuideURL() {
      String url = null;
      try {
         url = get(USER_GUIDE_PATH);
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e);
         }
         if(Debug.on) {
            Debug.debugln("getUserGuideURL returns " + url);
         }
      }
      return url;
   } //  end of getUserGuideURL

   /**
    * Method :-setUserGuideURL()<br>
    * set user guide URL.
    *
    * @param url URL of user guide, if any
    */
   public void setUserGuideURL(String url) {
      try {
         if(url != null && !url.equals("")) {
            put(USER_GUIDE_PATH, url);
         } else {
            put(USER_GUIDE_PATH, DEFAULT_USER_GUIDE_URL);
         }
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e);
         }
         if(Debug.on) {
            Debug.debugln("setUserGuideURL: bad config path");
         }
      }
   } // end of setUserGuideURL

   /**
    * Method :-getDingScopeHelpURL()<br>
    * return URL for getting ding! scope help.
    *
    * @return URL for ding! scope help, null if not available
    */
   public String getDingScopeHelpURL() {
      String url = null;
      try {
         url = get(DING_SCOPE_HELP_PATH);
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e);
         }
         if(Debug.on) {
            Debug.debugln("getDingScopeHelpURL returns " + url);
         }
      }
      return url;
   } //  end of getDingScopeHelpURL

   /**
    * Method :-setDingScopeHelpURL()<br>
    * set ding! scope help URL.
    *
    * @param url URL of docs for Ding Scope, if any
    */
   public void setDingScopeHelpURL(String url) {
      try {
         if(url != null && !url.equals("")) {
            put(DING_SCOPE_HELP_PATH, url);
         } else {
            put(DING_SCOPE_HELP_PATH, DEFAULT_DING_SCOPE_HELP_URL);
         }
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e);
         }
         if(Debug.on) {
            Debug.debugln("setDingScopeHelpURL: bad config path");
         }
      }
   } // end of setDingScopeHelpURL

   /**
   * Method :-getLastLogin<br><br>
   *
   * Get URL of the last time a user logged on.
   * Logins are kept as Phrames each consisting of
   * <ul>
   * <li>user <String/> username
   * <li>url <String/> login
   * <li>timestamp <Integer/> time at which login used
   * </ul>
   *
   * <br>In	String userName
   * <br>that user's userName, null or blank "" indicates the default user
   *
   * <br>Out	String url
   * <br>URL of the most recent login for that user,
   * return null if no last login
   *
   */
   public String getLastLogin(String userName) {
      String lastLogin = null;
      String user;
      if(userName != null && !userName.equals("")) {
         // The name is encoded the same way as in setLastLogin, so lookups match the stored user
         // field.
         user = URLEncoder.encode(userName);
      } else {
         user = DEFAULT_USER;
      }
      try {
         Enumeration elements = elements(LOGINS);
         // Starts at 0 and the comparison is strict, so entries stamped 0 or earlier are never
         // chosen. On a tie, the first entry in list order is kept.
         long mostRecent = 0;
         while(elements.hasMoreElements()) {
            Phrame login = (Phrame)elements.nextElement();
            if(user.equals(login.get(USER))) {
               // Every login must have an Integer timestamp; setLastLogin always sets one.
               long timestamp = ((Integer)login.get(TIMESTAMP)).longValue();
               if(timestamp > mostRecent) {
                  mostRecent = timestamp;
                  lastLogin = (String)login.get(URL);
               }
            }
         }
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e, true);
         }
         if(Debug.on) {
            Debug.debugln("SiteUserInfo.getLastLogin(\"" + userName + "\") returns " + lastLogin);
         }
      }
      return lastLogin;
   } // end getLastLogin

   /**
   * Like getLastLogin(String) except no argument and thus
   * gets default login for current user.
   */
   public String getLastLogin() {
      return getLastLogin(Main.getUserName());
   }

   /**
   * Method :-setLastLogin<br><br>
   *
   * Records a login of the user at the URL, stamped with the current time.
   *
   * <br>In	String userName,
   * <br>URL where user logged on
   */
   public void setLastLogin(String userName, String url) {
      String user;
      if(userName != null && !userName.equals("")) {
         user = URLEncoder.encode(userName);
      } else {
         user = DEFAULT_USER;
      }
      Phrame login = null;
      try {
         Enumeration elements = elements(LOGINS);
         while(login == null && elements.hasMoreElements()) {
            Phrame candidate = (Phrame)elements.nextElement();
            // The url must be non-null here. Matching on both user and URL means a repeat login
            // refreshes the existing entry instead of adding a duplicate.
            if(user.equals(candidate.get(USER)) && url.equals(candidate.get(URL))) {
               login = candidate;
            }
         }
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e, false);
         }
         if(Debug.on) {
            Debug.debugln("NOT an error");
         }
      }
      // If no entry matched, or the list couldn't be read, a new entry is added. Either way, the
      // entry then gets the current time in whole seconds. For example, 1,000,000,000,000 ms
      // becomes 1,000,000,000.
      if(login == null) {
         login = new Phrame();
         login.set(USER, user);
         login.set(URL, url);
         try {
            add(LOGINS, login);
         } catch(ConfigBadPathException e) {
            if(Debug.on) {
               Debug.printException(e, true);
            }
            if(Debug.on) {
               Debug.debugln("logins entry in site.cfg appears to be corrupted!");
            }
         }
      }
      // timestamp in seconds
      login.set(TIMESTAMP, new Integer((int)(System.currentTimeMillis() / 1000)));
   } // end setLastLogin

   /**
   * Set last-login URL entry for current user with user's login.
   */
   public void setLastLogin(String url) {
      setLastLogin(Main.getUserName(), url);
   }

   /**
   * Method :-_getAllLogins<br><br>
   *
   * Gets the obsolete list of all logins, no matter
   * what user was logged in; used only for migration.
   *
   * <br>Out
   * <br>return elements of the saved list of logins,
   * <br>return null if no saved logins
   *
   */
   private Enumeration _getAllLogins() {
      Enumeration allLogins = null;
      try {
         // A missing node gives null rather than an empty enumeration; callers check for null
         // before iterating.
         Phrame all = (Phrame)getObject(ALL_LOGINS);
         if(all != null) {
            allLogins = all.elements();
         }
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e, false);
         }
         if(Debug.on) {
            Debug.debugln("NOT an error");
         }
      }
      return allLogins;
   } // end of _getAllLogins

   /**
   * Method :-getLogins<br><br>
   *
   * Gets all logins ever performed on this application, no matter
   * what user was logged in.
   *
   * <br>Out
   * <br>return Phrames of the saved logins,
   * <br>return null if the logins entry can't be read
   *
   */
   public Enumeration getLogins() {
      Enumeration logins = null;
      try {
         Phrame loginList = (Phrame)getObject(LOGINS);
         // Each element is one login Phrame with user, url and timestamp keys.
         logins = loginList.elements();
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e);
         }
         if(Debug.on) {
            Debug.debugln("Returning null");
         }
      }
      return logins;
   } // end of getLogins

   /**
   * Gets all logins sorted by LoginComparator,
   * or null if the logins entry can't be read.
   */
   public Enumeration getLoginsByRecency() {
      Enumeration loginEnum = null;
      // Sorting uses this copy, so the stored list order is left as it is.
      Array loginsByWhen = new Array();
      try {
         loginEnum = elements(LOGINS);
         while(loginEnum.hasMoreElements()) {
            loginsByWhen.add((Phrame)loginEnum.nextElement());
         }
         // The order depends entirely on LoginComparator; this method adds no ordering of its own.
         Sorting.sort(loginsByWhen, new LoginComparator());
         loginEnum = loginsByWhen.elements();
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e, true);
            Debug.debugln("SiteUserInfo.getLoginsByRecency() returns " + loginEnum);
         }
      }
      return loginEnum;
   }

   /**
    * Gets product key, if any, recorded for this product.
    */
   public String getProductKey() {
      String key = null;
      try {
         key = get(PRODUCT_KEY);
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e);
         }
         // A missing key is expected before a product key is first set.
         if(Debug.on) {
            Debug.debugln("This is not an error.");
         }
      }
      return key;
   } // end getProductKey

   /**
    * Sets key for this product.
    */
   public void setProductKey(String key) {
      try {
         // Stored as given, without URL encoding and without a default for null or empty input.
         put(PRODUCT_KEY, key);
      } catch(ConfigBadPathException e) {
         if(Debug.on) {
            Debug.printException(e, true);
         }
         if(Debug.on) {
            Debug.debugln("IGNORED");
         }
      }
   } // end setProductKey

} //end of class SiteUserInfo
