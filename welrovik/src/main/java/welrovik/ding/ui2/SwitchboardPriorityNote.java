package welrovik.ding.ui2;

/**
 * Shows the switchboard's priority note with an OK button.
 */
public class SwitchboardPriorityNote extends Alert {

  public SwitchboardPriorityNote(String note) {
    super(NOTIFY_TYPE, note);
    setTitle("Message from Switchboard");
  }
}
