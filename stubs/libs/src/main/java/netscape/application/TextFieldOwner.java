// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/**
 * Owner of a TextField. The end reasons are 0 tab, 1 back-tab, 2 return, 3 focus lost or
 * completeEditing().
 */
public interface TextFieldOwner {
  void textEditingDidBegin(TextField textField);
  boolean textEditingWillEnd(TextField textField, int endCondition, boolean contentsChanged);
  void textEditingDidEnd(TextField textField, int endCondition, boolean contentsChanged);
  void textWasModified(TextField textField);
}
