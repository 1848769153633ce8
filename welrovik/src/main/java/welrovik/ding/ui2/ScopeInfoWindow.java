package welrovik.ding.ui2;

import welrovik.ding.ui2.widgets.DingButton;
import welrovik.util.PlatformUtils;

import netscape.application.View;

/**
 * Tells that the network test against the scope server failed. Help opens the help page, Retry
 * runs the test again (neither quitPressed nor ignorePressed), Ignore goes on, Quit ends the
 * program. A check box turns the test at startup off.
 */
public class ScopeInfoWindow extends Alert {
  public static final String HELP_CMD = "Help";
  public static final String RETRY_CMD = "Retry";
  public static final String IGNORE_CMD = "Ignore";
  public static final String QUIT_CMD = "Quit";

  private String _helpURL;
  private DingButton _suppressButton;
  private String _pressed;

  public ScopeInfoWindow(String scopeHost, int scopePort, String helpURL) {
    super(ERROR_TYPE, "Communication with\n" + scopeHost + ":" + scopePort
          + "\nfailed the network test.\n\nA firewall may keep peers from reaching you.");
    setTitle("Ding! Scope");
    _helpURL = helpURL;
    _suppressButton = (DingButton)DingButton.createCheckButton(0, 0, 260, 16);
    _suppressButton.setTitle("Don't run this test at startup");
    _suppressButton.sizeToMinSize();
  }

  public void setSuppressFirewallCheck(boolean suppress) {
    _suppressButton.setState(suppress);
  }

  public boolean getSuppressFirewallCheck() {
    return _suppressButton.state();
  }

  protected void layoutDialog() {
    setAlertImage(alertType());
    _setContentView();
    addButton(HELP_CMD);
    setDefaultButton(addButton(RETRY_CMD));
    addButton(IGNORE_CMD);
    addButton(QUIT_CMD);
  }

  /** The alert's message with the check box below it. */
  protected void _setContentView() {
    super._setContentView();
    View content = contentView();
    _suppressButton.moveTo(0, content.height());
    content.sizeTo(Math.max(content.width(), _suppressButton.width()),
                   content.height() + _suppressButton.height() + VERT_MARGIN);
    content.addSubview(_suppressButton);
    setContentView(content);
  }

  public void performCommand(String command, Object arg) {
    if (HELP_CMD.equals(command)) {
      PlatformUtils.displayURL(_helpURL);
    } else if (RETRY_CMD.equals(command) || IGNORE_CMD.equals(command)
               || QUIT_CMD.equals(command)) {
      _pressed = command;
      hide();
    } else {
      super.performCommand(command, arg);
    }
  }

  public boolean quitPressed() {
    return QUIT_CMD.equals(_pressed);
  }

  public boolean ignorePressed() {
    return IGNORE_CMD.equals(_pressed);
  }
}
