/*
 * Shows the user's own node with an editable text field as the second line, in place of the
 * read-only doing label, and turns off dragging from the row and dropping onto it. As the field's
 * owner the view shows a placeholder when no doing text exists, clears it and shows a bezel while
 * editing, and when editing ends writes changed text to the node's card under "doing". Model
 * updates cancel any edit in progress and refill the field, except for the "newSub" and "endSub"
 * notices.
 */
package welrovik.ding.ui2.list;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.ui2.UserNode;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.UnicodeTextFilter;
import welrovik.ding.util.WatchableI;

import netscape.application.BezelBorder;
import netscape.application.Color;
import netscape.application.DragDestination;
import netscape.application.DragSession;
import netscape.application.Font;
import netscape.application.MouseEvent;
import netscape.application.TextField;
import netscape.application.TextFieldOwner;

public class UserNodeView extends NodeView implements TextFieldOwner {
    /**
     * Placeholder shown in the field when there is no doing text; an edit starting on it clears
     * it.
     */
    public static final String EMPTY_DOING = "[Click to edit]";
    DingTextField editDoingField;

    protected void _constructSubviews() {
        super._constructSubviews();
        mainIconButton.setTip("User options");
    }

    /**
     * Runs from within the base class's _constructSubviews. The field is added at once and always
     * stays in the view, sized from the current row width minus the margins and 20 pixels high.
     */
    protected void constructSecondLine() {
        editDoingField = new DingTextField();
        editDoingField.setOwner(this);
        UnicodeTextFilter textFilter = new UnicodeTextFilter();
        editDoingField.setHorizResizeInstruction(2);
        editDoingField.setFilter(textFilter);
        editDoingField.setTransparent(true);
        editDoingField.setSingleClickSelectionPolicy(DingTextField.SELECT_ALL);
        editDoingField.setTextColor(new Color(DingPrefs.doingColor()));
        editDoingField.setFont(Font.fontNamed(DingPrefs.doingFont()));
        editDoingField.sizeTo(width() - LINE_MARGIN - SECOND_LINE_INDENT, 20);

        fillDoingField();
        addSubview(editDoingField);
    }

    public boolean mouseDown(MouseEvent evt) {
        // Commits any edit in progress before the row handles the click.
        editDoingField.completeEditing();
        return super.mouseDown(evt);
    }

    public void mouseDragged(MouseEvent event) {
        // no dragging of user
    }

    public DragDestination acceptsDrag(DragSession session, int x, int y) {
        // no dropping on the user
        return null;
    }

    public void completeEditing() {
        editDoingField.completeEditing();
    }

    /**
     * Real doing text also becomes the field's tip; the placeholder gets no tip.
     */
    void fillDoingField() {
        String doing = getDoing();
        if (doing != null && doing.length() != 0) {
            editDoingField.setStringValue(((UserNode) getNode()).doing());
            editDoingField.setTip(editDoingField.stringValue());
        } else {
            editDoingField.setStringValue(EMPTY_DOING);
            editDoingField.setTip(null);
        }
    }

    /**
     * Puts the field's bottom at the first baseline plus LINE_MARGIN plus its own height, at x
     * SECOND_LINE_INDENT with no left margin added.
     */
    protected void layoutSecondLine(int firstLineBaseline) {
        int y = firstLineBaseline + LINE_MARGIN + editDoingField.height();
        int x = SECOND_LINE_INDENT;
        _lineLayout(editDoingField, x, y);
    }

    /**
     * An update from the model discards any unfinished edit before refilling the field.
     */
    protected void updateSecondLine() {
        cancelEditing();
        fillDoingField();
    }

    public void cancelEditing() {
        editDoingField.cancelEditing();
        editDoingField.setTransparent(true);
        editDoingField.setDirty(true);
    }

    public void endEditing() {
    }

    public void notice(WatchableI observed, String aspect, Object parameter) {
        // These two notices are skipped because _updateViews would cancel the edit in progress
        // through updateSecondLine.
        if ("newSub".equals(parameter) || "endSub".equals(parameter)) {
            // do nothing
        } else {
            super.notice(observed, aspect, parameter);
        }
    }

    public void textEditingDidBegin(TextField tf) {
        if (EMPTY_DOING.equals(tf.stringValue())) {
            tf.setStringValue("");
        }
        tf.setTransparent(false);
        tf.setBorder(BezelBorder.loweredBezel());
        tf.setDirty(true);
    }

    /**
     * Text that differs from the current doing is stored on the card under "doing"; unchanged text
     * just refills the field, which brings the placeholder back when it is empty.
     */
    public void textEditingDidEnd(TextField tf, int moveTo, boolean accepted) {
        tf.setTransparent(true);
        tf.setDirty(true);
        // did the user really change the field?
        if (!tf.stringValue().equals(
                getDoing())) {
            (((UserNode) getNode())).getCard().setStringFor("doing", tf.stringValue());
        } else {
            fillDoingField();
        }
    }

    public void textWasModified(TextField tf) {
    }

    /**
     * Editing is always allowed to end.
     */
    public boolean textEditingWillEnd(TextField tf, int moveTo, boolean accepted) {
        return true;
    }
}
