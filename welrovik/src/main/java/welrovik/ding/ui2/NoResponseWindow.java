/*
 * An error alert shown after a login gets no answer from the switchboard. The caller shows it and
 * then asks retryPressed or testNetworkPressed. Both return false after Cancel, because only Retry
 * and Test Network record the command before hiding.
 */
package welrovik.ding.ui2;

/**
 * Shown when the switchboard did not answer a login: Retry, Test Network or Cancel.
 */
public class NoResponseWindow extends Alert {
  public static final String RETRY_CMD = "Retry";
  public static final String TEST_NETWORK_CMD = "Test Network";

  /**
   * The command of the last Retry or Test Network press; null if neither was pressed.
   */
  private String _pressed;

  public NoResponseWindow() {
    super(ERROR_TYPE, "Login failed: no response from Switchboard.");
    setTitle("Ding! Login");
  }

  protected void layoutDialog() {
    setAlertImage(alertType());
    _setContentView();
    setDefaultButton(addButton(RETRY_CMD));
    addButton(TEST_NETWORK_CMD);
    addButton(CANCEL_CMD);
  }

  public void performCommand(String command, Object arg) {
    if (RETRY_CMD.equals(command) || TEST_NETWORK_CMD.equals(command)) {
      _pressed = command;
      hide();
    } else {
      super.performCommand(command, arg);
    }
  }

  public boolean retryPressed() {
    return RETRY_CMD.equals(_pressed);
  }

  public boolean testNetworkPressed() {
    return TEST_NETWORK_CMD.equals(_pressed);
  }
}
