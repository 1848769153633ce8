/*
 * A modal confirm alert explaining how to get a WhoDP URL, with the registration site's name and
 * details taken from SiteUserInfo or its defaults. obtainWhoDPURL builds the alert, blocks in
 * showModally and then reads _continue. performCommand sets _continue only for Register and
 * Continue, so any other way of closing leaves it false. layoutDialog supplies the buttons:
 * Register, Continue, and either Quit or Cancel.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.SiteUserInfo;
import welrovik.util.PlatformUtils;

/**
 * Explains that a personal WhoDP URL is needed and offers to register for one.
 */
public class NeedWhoDPWindow extends Alert {
  public static final String REGISTER_CMD = "Register";
  public static final String CONTINUE_CMD = "Continue";

  private SiteUserInfo _info;
  private boolean _firstTime;
  private boolean _continue;

  /**
   * Private, so the only way to show the window and read its result is obtainWhoDPURL.
   */
  private NeedWhoDPWindow(boolean firstTime, SiteUserInfo info) {
    super(CONFIRM_TYPE, "You need a personal WhoDP URL to use Ding!\n\n"
          + "Press Register to obtain one from "
          + info.get(SiteUserInfo.REGISTRATION_URL_NAME_PATH,
                     SiteUserInfo.DEFAULT_REGISTRATION_URL_NAME) + ":\n"
          + info.get(SiteUserInfo.REGISTRATION_URL_INFO_PATH,
                     SiteUserInfo.DEFAULT_REGISTRATION_URL_INFO)
          + "\n\nIf you already have one, press Continue and enter it to log in.");
    setTitle("WhoDP URL Needed");
    _info = info;
    _firstTime = firstTime;
  }

  /**
   * Shows the window modally. Returns true to go on to the login, false for Quit or Cancel.
   */
  public static boolean obtainWhoDPURL(boolean firstTime, SiteUserInfo info) {
    NeedWhoDPWindow w = new NeedWhoDPWindow(firstTime, info);
    w.showModally();
    // Still false unless Register or Continue was pressed; Quit, Cancel or closing leaves the
    // default.
    return w._continue;
  }

  protected void layoutDialog() {
    setAlertImage(alertType());
    _setContentView();
    setDefaultButton(addButton(REGISTER_CMD));
    addButton(CONTINUE_CMD);
    // On first run the cancel button is titled Quit, but it still sends CANCEL_CMD to the base
    // class.
    addButton(_firstTime ? "Quit" : CANCEL_CMD, CANCEL_CMD);
  }

  public void performCommand(String command, Object arg) {
    if (REGISTER_CMD.equals(command)) {
      // Register opens the registration page in the browser and still counts as continuing, so the
      // login follows.
      PlatformUtils.displayURL(_info.getRegistrationURL());
      _continue = true;
      hide();
    } else if (CONTINUE_CMD.equals(command)) {
      _continue = true;
      hide();
    } else {
      super.performCommand(command, arg);
    }
  }
}
