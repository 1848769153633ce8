// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/** Owner of a TextView, told about user edits, selection changes and clicked links. */
public interface TextViewOwner {
  void attributesWillChange(TextView textView, Range range);
  void attributesDidChange(TextView textView, Range range);
  void linkWasSelected(TextView textView, Range range, String url);
  void selectionDidChange(TextView textView);
  void textEditingDidBegin(TextView textView);
  void textEditingDidEnd(TextView textView);
  void textWillChange(TextView textView, Range range);
  void textDidChange(TextView textView, Range range);
}
