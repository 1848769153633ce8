/*
 * Builds and runs a dialog that shows one VizCard's properties and writes the user's edits back to
 * that card. The layout has a top row with a state glyph, a local-name field, and either peer
 * action buttons or a password button. Below that sit a scrolling "doing" view, label/value rows,
 * an optional switchlist checkbox and an OK button. Edits reach the card through the
 * TextFieldOwner and TextViewOwner callbacks, which call _applyChange. Card notices arrive through
 * notice and refresh the display through the two _updateDisplay methods. Whether the card is a
 * HostedVizCard decides which widgets exist and which fields can be edited.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.ui2.widgets.ClickableTextField;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.DingScrollGroup;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.DingTextFilter;
import welrovik.ding.ui2.widgets.DingTextView;
import welrovik.ding.ui2.widgets.Divider;
import welrovik.ding.ui2.widgets.UnicodeTextFilter;
import welrovik.ding.util.WatchableI;
import welrovik.ding.util.WatcherI;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.Debug;
import welrovik.util.ScreenUtils;

import java.util.Vector;

import netscape.application.Application;
import netscape.application.BezelBorder;
import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.ContainerView;
import netscape.application.EmptyBorder;
import netscape.application.Font;
import netscape.application.Label;
import netscape.application.Point;
import netscape.application.Range;
import netscape.application.Rect;
import netscape.application.TextField;
import netscape.application.TextFieldOwner;
import netscape.application.TextView;
import netscape.application.TextViewOwner;
import netscape.application.View;

/**
 * Dialog window that displays a subset of the properties of a {@link welrovik.ding.whodp.entities.VizCard} and
 * allows them to be edited if possible.
 */
public class VizCardPropertiesDialog extends Dialog implements WatcherI, TextViewOwner, TextFieldOwner
{
    // Commands
    private static final String CHANGE_PASSWORD_COMMAND = "Password...";
    /**
     * The OK string is passed to addButton, and performCommand dispatches on the same string, so
     * changing it changes both the button label and the command match.
     */
    private static final String OK_COMMAND = "OK";
    private static final String CANCEL_COMMAND = "Cancel";
    private static final String APPLY_COMMAND = "Apply";
    private static final String LIST_TOGGLE_COMMAND = "List";

    // Values displayed for the online status and availability attributes.
    public static final String UNKNOWN = "";
    public static final String ONLINE = "Online";
    public static final String OFFLINE = "Offline";
    public static final String AVAILABLE = "Available";
    public static final String BUSY = "Busy";
    public static final String NOT_APPLICABLE = "N/A";

    // The VizCard for which this window displays properties.
    private VizCard _card;

    // True if the card represents this Ding client.
    private boolean _ownCard = false;

    // UI elements shown in the top row.
    private ContainerView _userGlyph; // image that represents the state of the peer.
    private TextField _localName; // the peer's local alias

    // Buttons (in the case of peer cards)
    private DingButton _messageButton; // button to send IM
    private DingButton _chatButton; // button to send Chat request
    private DingButton _fileButton; // button to send File transfer request
    private DingButton _appButton; // button to send Application-launch request
    private DingButton _historyButton; // button that displays cardHistory

    // UI elements that display additional properties.
    private TextField _nickname;
    private TextField _fullName;
    private TextField _email;
    private TextField _webPage;
    private TextField _fwdAgent;
    private TextField _url;
    private TextField _status;
    private TextField _availability;
    private DingButton _passwordButton; // for changing (one's own) password.

    private DingTextView _doing;

    // Sizing constants.
    private static final int VIEW_WIDTH = 350;
    private static final int COMPONENT_HEIGHT = 20;
    private static final int LOCAL_NAME_WIDTH = 240;
    /**
     * Value fields are moved to this x inside their row, and the switchlist checkbox is padded by
     * the same amount so it lines up with the values.
     */
    private static final int VALUE_COLUMN = 100; // x position of the value column.
    private static final int VALUE_WIDTH = 250;
    private static final int LABEL_WIDTH = 90;

    private static final String MESSAGE_COMMAND = "message";
    private static final String CHAT_COMMAND = "chat";
    private static final String FILE_COMMAND = "file";
    private static final String APP_COMMAND = "app";
    private static final String HISTORY_COMMAND = "history";

    /**
     * Shared by every instance and created lazily by the first constructor call.
     */
    private static Font _labelFont = null;
    private static Font _valueFont = null;

    /**
     * Static, so only the first dialog shown in the whole application centers itself on screen.
     * Every later instance uses ScreenUtils.getNextPosition in preshow.
     */
    private static boolean _first = true;

    // Grows if the WhoDP URL is too wide to fit inside the default value width.
    private int _valueWidth = VALUE_WIDTH;

    /**
     * Set by textDidChange only for an own card. textEditingDidEnd(TextView) clears it, so "doing"
     * is written once per editing session and only after typing.
     */
    private boolean _doingChanged = false;

    // Input filters
    private static DingTextFilter _textFieldFilter = null;
    /**
     * Shared by all instances and created lazily, like the fonts.
     */
    private static DingTextFilter _textViewFilter = null;

    // List-on-server button
    private DingButton _listButton;

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // INITIALIZATION
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public VizCardPropertiesDialog(VizCard card)
    {
        // Initialize the card
        _card = card;
        // Any other VizCard subclass is treated as a peer card.
        _ownCard = _card instanceof HostedVizCard;

        // title uses the local name, or the full name if there is no local name
        if (_card.getLocalName() == null || _card.getLocalName().equals("")) {
            // Falls back to the full name when the local name is null or empty. A null full name
            // shows as "Info - null" through string concatenation.
            setTitle("Info - " + _card.getFullName());
        } else {
            setTitle("Info - " + _card.getLocalName());
        }

        // Only _valueFont is checked because both fonts are always assigned together. The label
        // font keeps the default family and size with style value 1.
        if (_valueFont == null) {
            _valueFont = Font.defaultFont();
            _labelFont = Font.fontNamed(_valueFont.family(), 1, _valueFont.size());
        }
        if (_textFieldFilter == null) {
            _textFieldFilter = new UnicodeTextFilter();
        }
        if (_textViewFilter == null) {
            _textViewFilter = new UnicodeTextFilter();
        }


        // Open the window with a reasonable minimum size, and create & lay out the widgets that will fill it.
        setMinSize(VIEW_WIDTH, 332);
        _createWidgets();
        watch(_card);
    }

    /**
     * Maps a widget to the card attribute key it edits, using the same keys as _apply and the
     * owner callbacks. Returns null for views that map to no attribute, such as _status.
     */
    private String _attributeForText(View view)
    {
        if (view == _fullName) {
            return "cn";
        } else if (view == _email) {
            return "mail";
        } else if (view == _nickname) {
            return "alias";
        } else if (view == _url) {
            return "whodpURL";
        } else if (view == _webPage) {
            return "http";
        } else if (view == _fwdAgent) {
            return "fwd";
        } else if (view == _localName) {
            return "localalias";
        } else if (view == _doing) {
            return "doing";
        } else {
            return null;
        }
    }

    /**
     * Creates/lays out the user-property-editing widgets for this window.
     */
    private void _createWidgets()
    {
        // Components are added in rows between startComponents and endComponents, and each row
        // ends with newComponentRow.
        startComponents();

        // user glyph.
        _userGlyph = new ContainerView(0, 0, COMPONENT_HEIGHT, COMPONENT_HEIGHT);
        // _userGlyph must exist before this call, since _setUserGlyph sets its image.
        _setUserGlyph();
        _userGlyph.setBorder(EmptyBorder.emptyBorder());
        addComponent(_userGlyph);

        // local name
        _localName = new DingTextField(0, 0, LOCAL_NAME_WIDTH, COMPONENT_HEIGHT);
        _localName.setOwner(this);
        _localName.setFilter(_textFieldFilter);
        // Starts from the card's local name. For a peer, textEditingDidEnd later writes edits back
        // as "localalias".
        _localName.setStringValue(_card.getLocalName());
        _localName.setHorizResizeInstruction(2);
        // Localalias editable for peers only.
        if (_ownCard) {
            _localName.setEditable(false);
            _localName.setSelectable(true);
            _localName.setBackgroundColor(Color.lightGray);
            _localName.setSelectionColor(Color.white);
            _localName.setBorder(EmptyBorder.emptyBorder());
        }

        // Add message, chat, file-transfer and history buttons for peer's card
        if (!_ownCard) {
            _messageButton = (DingButton)DingButton.createPushButton(0, 0, COMPONENT_HEIGHT, COMPONENT_HEIGHT);
            _messageButton.setImage(Bitmap.bitmapNamed(DingPrefs.imImage()));
            _messageButton.setCommand(MESSAGE_COMMAND);
            _messageButton.setTarget(this);
            _messageButton.setTip("Send an Instant Message to this user");
            // These three buttons are enabled only while "on" is true. Both _updateDisplay methods
            // re-apply this on every change.
            _messageButton.setEnabled(_card.boolFor("on"));
            _messageButton.setHorizResizeInstruction(1);

            _chatButton = (DingButton)DingButton.createPushButton(0, 0, COMPONENT_HEIGHT, COMPONENT_HEIGHT);
            _chatButton.setImage(Bitmap.bitmapNamed(DingPrefs.chatImage()));
            _chatButton.setCommand(CHAT_COMMAND);
            _chatButton.setTarget(this);
            _chatButton.setTip("Send a chat request to this user");
            _chatButton.setEnabled(_card.boolFor("on"));
            _chatButton.setHorizResizeInstruction(1);

            _fileButton = (DingButton)DingButton.createPushButton(0, 0, COMPONENT_HEIGHT, COMPONENT_HEIGHT);
            _fileButton.setImage(Bitmap.bitmapNamed(DingPrefs.fileImage()));
            _fileButton.setCommand(FILE_COMMAND);
            _fileButton.setTarget(this);
            _fileButton.setTip("Send a file to this user");
            _fileButton.setEnabled(_card.boolFor("on"));
            _fileButton.setHorizResizeInstruction(1);

            // Where peer chat history is viewed and deleted.
            _historyButton = (DingButton)DingButton.createPushButton(0, 0, COMPONENT_HEIGHT, COMPONENT_HEIGHT);
            _historyButton.setImage(Bitmap.bitmapNamed("history.gif"));
            _historyButton.setCommand(HISTORY_COMMAND);
            _historyButton.setTarget(this);
            _historyButton.setTip("View/clear this user's history");
            _historyButton.setHorizResizeInstruction(1);

            // Lay things out in a row: userGlyph, localName, messageButton, chatButton, fileButton, historyButton
            int pad = VIEW_WIDTH - 15 - _userGlyph.width() - _messageButton.width() - _chatButton.width() - _fileButton.width() - _historyButton.width();
            _localName.sizeTo(Math.max(0, pad), _localName.bounds.height);
            addComponent(_localName);
            addComponent(_messageButton);
            addComponent(_chatButton);
            addComponent(_fileButton);
            addComponent(_historyButton);
        } else { // ownCard
            // password-change button
            _passwordButton = (DingButton)DingButton.createPushButton(0, 0, COMPONENT_HEIGHT, COMPONENT_HEIGHT);
            _passwordButton.setTitle(CHANGE_PASSWORD_COMMAND);
            _passwordButton.setCommand(CHANGE_PASSWORD_COMMAND);
            _passwordButton.setTarget(this);
            _passwordButton.setTip("Change password");
            _passwordButton.sizeToMinSize();
            _passwordButton.setHorizResizeInstruction(1);

            // lay out the row: userGlyph, localName, padding, passwordButton
            _localName.sizeToMinSize();
            int hpad = VIEW_WIDTH - _localName.width() - _passwordButton.width() - _userGlyph.width() - 6;
            addComponent(_localName);
            if (hpad > 0) {
                addPad(hpad);
            }
            addComponent(_passwordButton);
        }

        newComponentRow();

        // status line
        ContainerView arrowView = new ContainerView(0, 0, COMPONENT_HEIGHT, COMPONENT_HEIGHT);
        arrowView.setImage(Bitmap.bitmapNamed("style/doingArrow.gif"));
        arrowView.setBorder(EmptyBorder.emptyBorder());
        addComponent(arrowView);

        // Sets the scroll area height. With a char height of 14 the height is 3 * (2 + 14) = 48
        // px.
        int lines = 3;
        int defaultFontSize = Font.defaultFont().fontMetrics().charHeight();
        _doing = new DingTextView(0, 0, 0, 0);
        _doing.setOwner(this);
        _doing.setSuppressReturnKey(true);
        // Routes this view's commands to performCommand. Its "nextView" branch asserts that the
        // sender is _doing.
        _doing.setTarget(this);
        // The initial text may be replaced next: _displayCardNormal rewrites it, and
        // _displayCardError replaces it only when the card has an error message.
        String doingString = _card.stringFor("doing");
        if (doingString != null) {
            _doing.setString(doingString);
        }
        // Status line for this Ding client is editable.
        if (_ownCard) {
            _doing.setFilter(_textViewFilter);
            _doing.setEditable(true);
            _doing.setBackgroundColor(Color.white);
        } else { // for peers.
            _doing.setEditable(false);
            _doing.setSelectable(true);
            _doing.setBackgroundColor(Color.lightGray);
            _doing.setSelectionColor(Color.white);
        }
        // A card in error shows a red ERROR line in place of its doing text.
        if (_card.isErroneous()) {
            _displayCardError();
        } else {
            _displayCardNormal();
        }

        // The scroll area takes the row width minus the arrow and a 5 px gap: 350 - 25 = 325 with
        // a 20 px arrow.
        DingScrollGroup scrollGroup = new DingScrollGroup(0, 0, VIEW_WIDTH - (arrowView.width() + 5), lines*(2 + defaultFontSize));
        scrollGroup.setHorizScrollBarDisplay(0);
        scrollGroup.setVertScrollBarDisplay(2);
        scrollGroup.setBorder(BezelBorder.loweredBezel());
        // The background matches editability: white for the own card, grey for peers, the same as
        // _doing.
        scrollGroup.scrollView().setBackgroundColor(_ownCard ? Color.white : Color.lightGray);
        scrollGroup.scrollView().setBuffered(true);
        scrollGroup.scrollView().setContentView(_doing);
        scrollGroup.setHorizResizeInstruction(2);
        scrollGroup.setVertResizeInstruction(16);
        addComponent(scrollGroup);

        newComponentRow();

        // horizontal divider
        View divider = Divider.raisedDivider(0, 0, VIEW_WIDTH);
        divider.setHorizResizeInstruction(2);
        divider.setVertResizeInstruction(8);
        addComponent(divider);

        // Starts with an 8 px margin and adds the pixel width of the URL text in the value font,
        // so the URL row can grow past VALUE_WIDTH.
        int valueWidth = 8;
        valueWidth = valueWidth + _valueFont.fontMetrics().stringWidth(_card.getWhodpURL().toString());
        if (valueWidth > _valueWidth) {
            _valueWidth = valueWidth;
        }

        // Profile rows are editable only for the own card. WhoDP, online status and availability
        // are always read-only.
        _fullName = _addLabelAndValue("Full Name:", _card.stringFor("cn"), _ownCard);
        _email = _addLabelAndClickableValue("Email:", _card.stringFor("mail"), _ownCard);
        ((ClickableTextField) _email).setClickValue("mailto:" + _email.stringValue());
        _nickname = _addLabelAndValue("Nickname:", _card.stringFor("alias"), _ownCard);
        _webPage = _addLabelAndClickableValue("Web:", _card.stringFor("http"), _ownCard);
        _fwdAgent = _addLabelAndValue("Secretary:", _card.stringFor("fwd"), _ownCard);
        _url = _addLabelAndValue("WhoDP:", _card.getWhodpURL().toString(), false);
        _status = _addLabelAndValue("Online status:", _card.boolFor("on") ? ONLINE : OFFLINE, false);
        _availability = _addLabelAndValue("Availability:", _card.boolFor("on") ? (_card.isAvailable()? AVAILABLE : BUSY) : NOT_APPLICABLE, false);

        newComponentRow();

        // List at Switchboard checkbutton for this client's own card
        if (_ownCard && _card.hasKey("switchlist")) {
            _listButton = (DingButton) DingButton.createCheckButton( 0, 0, 86 * 2, COMPONENT_HEIGHT - 4 );
            _listButton.setTitle ( "List at Switchboard?" );
            _listButton.setState(_card.boolFor("switchlist"));
            _listButton.setTarget (this);
            _listButton.setCommand ( LIST_TOGGLE_COMMAND );
            _listButton.setVertResizeInstruction ( 8 );
            // Padding by VALUE_COLUMN puts the checkbox under the value column.
            addPad ( VALUE_COLUMN );
            addComponent ( _listButton );
            newComponentRow();
        }

        // horizontal divider
        divider = Divider.raisedDivider(0, 0, VIEW_WIDTH);
        divider.setHorizResizeInstruction(2);
        divider.setVertResizeInstruction(8);
        addComponent(divider);
        addYPad(5);

        endComponents();

        // Cause 'Return' (or 'Enter') to trigger OK button action.
        setDefaultButton(addButton(OK_COMMAND));
    }


    ////////////////////////////////////////////////////////////
    private TextField _addLabelAndValue(String labelString, String value, boolean isEditable)
    {
        // Non-clickable variant of the four-argument method.
        return _addLabelAndValue(labelString, value, isEditable, false);
    }

    /**
     * Adds one label/value pair to this window, with the value shown in a clickable TextField.
     */
    private TextField _addLabelAndClickableValue(String labelString, String value, boolean isEditable)
    {
        // Used for the Email and Web rows.
        return _addLabelAndValue(labelString, value, isEditable, true);
    }

    /**
     * Adds one label/value row to this window and returns the TextField that shows the value.
     * @param isClickable use a ClickableTextField, which is clickable only when the value is not editable.
     * @return the new TextField
     */
    private TextField _addLabelAndValue(String labelString, String value, boolean isEditable, boolean isClickable)
    {
        // Each row opens its own component row, so callers need no newComponentRow before calling.
        // The caller must still end the last row.
        newComponentRow();

        // The container holds the label and value field side by side. It is added as one
        // component.
        View valueLine = new View();

        // The leading space keeps the label text off the row's left edge.
        Label label = new Label(" " + labelString, _labelFont);
        label.setJustification(2);
        label.sizeTo(LABEL_WIDTH, Math.max(COMPONENT_HEIGHT, label.height()));
        // null becomes "", so a missing attribute shows an empty field rather than failing in
        // setStringValue.
        if (value == null) {
            value = "";
        }

        TextField valueField;
        
        // This is the TextField that displays the value, which may be editable.
        if (isClickable) {
            // A clickable field is clickable only when read-only, so the own card's editable Email
            // and Web fields behave as plain inputs.
            valueField = new ClickableTextField(0, 0, _valueWidth, COMPONENT_HEIGHT);
            ((ClickableTextField) valueField).setClickable(!isEditable);
        } else {
            valueField = new DingTextField(0, 0, _valueWidth, COMPONENT_HEIGHT);
        }

        valueField.setOwner(this);
        valueField.setFont(_valueFont);
        valueField.setStringValue(value);
        // Editable fields keep the _valueWidth width and stretch with the window. Read-only fields
        // shrink to their text and stay a fixed size.
        if (isEditable) { // Create editable value TextField.
            valueField.setEditable(true);
            valueField.setFilter(_textFieldFilter);
            valueField.setHorizResizeInstruction(2);
        } else { // Create non-editable value TextField.
            valueField.setEditable(false);
            valueField.setSelectable(true);
            valueField.setBorder(EmptyBorder.emptyBorder());
            valueField.setBackgroundColor(Color.lightGray);
            valueField.setSelectionColor(Color.white);
            valueField.sizeToMinSize();
            valueField.setHorizResizeInstruction(0);
        }
        // Label and field both take the taller of the two heights, so their text rows line up.
        int height = Math.max(valueField.height(), label.height());
        valueField.moveTo(VALUE_COLUMN, label.y());
        valueLine.setVertResizeInstruction(8);
        valueLine.setHorizResizeInstruction(2);
        label.sizeTo(label.width(), height);
        valueField.sizeTo(valueField.width(), height);
        valueLine.sizeTo(VALUE_COLUMN + valueField.width() + 2, height);
        valueLine.addSubview(label);
        valueLine.addSubview(valueField);
        // The row's final size spans the whole view width at the field's height, and that is the
        // size addComponent receives.
        valueLine.sizeTo(VIEW_WIDTH, valueField.height());
        addComponent(valueLine);

        return valueField;
    }



    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // CALLBACKS
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void _applyChange(String attr, String value)
    {
        // Skips null values and values already equal to the card's. For example, an unchanged
        // nickname "bo" produces no setStringFor call.
        if (value != null && !value.equals(_card.stringFor(attr))) {
            _card.setStringFor(attr, value);
        }
    }

    /**
     * Applies the changes in this window to the represented user card.
     */
    private void _apply()
    {
        // Ends any edit in progress before the values are read.
        _localName.completeEditing();
        _fullName.completeEditing();
        _email.completeEditing();
        _nickname.completeEditing();
        _url.completeEditing();
        _webPage.completeEditing();
        _fwdAgent.completeEditing();

        // User card editing enabled only if user's own card.
        if (_ownCard) {
            // Newlines become spaces, so "a\nb" is stored as "a b".
            _applyChange("doing", _doing.string().replace('\n', ' ')); // newlines become spaces in the doing attribute
            _applyChange("cn", _fullName.stringValue());
            _applyChange("mail", _email.stringValue());
            _applyChange("alias", _nickname.stringValue());
            _applyChange("whodpURL", _url.stringValue());
            _applyChange("http", _webPage.stringValue());
            _applyChange("fwd", _fwdAgent.stringValue());
        } else {
            // For a peer only the local alias is compared, against getLocalName, and written when
            // it differs.
            if (!_localName.stringValue().equals(_card.getLocalName())) {
                _applyChange("localalias", _localName.stringValue());
            }
        }
    }

    /**
     * Sets the user glyph according to transistory card state.
     */
    private void _setUserGlyph()
    {
        // Precedence runs: error states first (denied, retries exceeded, still recovering), then
        // online with availability, then connected but offline, then connecting, then unknown. A
        // card that is both erroneous and "on" shows an error image.
        Bitmap img;

        if (_card.isErroneous()) {
            if (_card.isDenied()) { // connection denied
                img = Bitmap.bitmapNamed(DingPrefs.userDeniedImage());
            } else if (_card.retriesExceeded()) { // Gave up connecting!
                img = Bitmap.bitmapNamed(DingPrefs.userErrorImage());
            } else { // Trying to recover from communication error
                img = Bitmap.bitmapNamed(DingPrefs.userConnectErrorImage());
            }
        } else if (_card.boolFor("on")) { // peer is online
            if (_card.isAvailable()) { // peer is available
                img = Bitmap.bitmapNamed(DingPrefs.userImage());
            } else {
                img = Bitmap.bitmapNamed(DingPrefs.userBusyImage());
            }
        } else if (_card.isConnected() && !_card.isOnline()) {
            img = Bitmap.bitmapNamed(DingPrefs.userOffImage());
        } else if (_card.isConnecting()) {
            img = Bitmap.bitmapNamed(DingPrefs.userConnectingImage());
        } else {
            img = Bitmap.bitmapNamed(DingPrefs.userUnknownImage());
        }
        _userGlyph.setImage(img);
    }

    /**
     * Updates one attribute in the UI.
     */
    private void _updateDisplay(String attr)
    {
        // The glyph is refreshed on every attribute notice, because any attribute may have come
        // with a state change.
        _setUserGlyph();
        // Change in online status due to transitions from connected to connecting, error, or unknown state.
        if (attr == "status") {
            if (_card.isErroneous()) {
                _displayCardError();
            } else {
                _displayCardNormal();
            }
        } else {
            // Update single corresponding attribute displayed in UI.
            if (attr.equals("on")) {
                _status.setStringValue(_card.boolFor("on")? ONLINE : OFFLINE);
                _availability.setStringValue(_card.boolFor("on") ? (_card.isAvailable()? AVAILABLE : BUSY) : NOT_APPLICABLE);
                if (!_ownCard) {
                    _messageButton.setEnabled(_card.boolFor("on"));
                    _chatButton.setEnabled(_card.boolFor("on"));
                    _fileButton.setEnabled(_card.boolFor("on"));
                }
            } else if (attr.equals("asince")) {
                _availability.setStringValue(_card.boolFor("on") ? (_card.isAvailable()? AVAILABLE : BUSY) : NOT_APPLICABLE);
            } else {
                // A null value leaves the field unchanged, and attribute keys not listed below are
                // ignored.
                String value = _card.stringFor(attr);
                if (value != null) {
                    if (attr.equals("localalias")) {
                        _localName.setStringValue(value);
                    } else if (attr.equals("doing")) {
                        _doing.setString(value);
                    } else if (attr.equals("cn")) {
                        _fullName.setStringValue(value);
                    } else if (attr.equals("mail")) {
                        // The mailto target is kept in step with the displayed address.
                        _email.setStringValue(value);
                        ((ClickableTextField) _email).setClickValue("mailto:" + value);
                    } else if (attr.equals("alias")) {
                        _nickname.setStringValue(value);
                    } else if (attr.equals("whodpURL")) {
                        _url.setStringValue(value);
                    } else if (attr.equals("http")) {
                        _webPage.setStringValue(value);
                    } else if ("fwd".equals(attr)) {
                        _fwdAgent.setStringValue(value);
                    }
                }
            }
        }
    }

    /**
     * Updates all displayed attributes of this card according to current values.
     */
    private void _updateDisplay()
    {
        // Full refresh. It applies the same rules as the single-attribute version, and each null
        // attribute leaves its field unchanged.
        _setUserGlyph();
        _status.setStringValue(_card.boolFor("on") ? ONLINE : OFFLINE);
        if (!_ownCard) {
            _messageButton.setEnabled(_card.boolFor("on"));
            _chatButton.setEnabled(_card.boolFor("on"));
            _fileButton.setEnabled(_card.boolFor("on"));
        }
        _availability.setStringValue(_card.boolFor("on") ? (_card.isAvailable() ? AVAILABLE : BUSY) : NOT_APPLICABLE);

        String value = _card.stringFor("localalias");
        if (value != null) {
            _localName.setStringValue(value);
        }
        
        value = _card.stringFor("doing");
        if (value != null) {
            _doing.setString(value);
        }

        value = _card.stringFor("cn");
        if (value != null) {
            _fullName.setStringValue(value);
        }
        value = _card.stringFor("mail");
        if (value != null) {
            _email.setStringValue(value);
            ((ClickableTextField) _email).setClickValue("mailto:" + value);
        }
        value = _card.stringFor("alias");
        if (value != null) {
            _nickname.setStringValue(value);
        }
        value = _card.stringFor("whodpURL");
        if (value != null) {
            _url.setStringValue(value);
        }
        value = _card.stringFor("http");
        if (value != null) {
            _webPage.setStringValue(value);
        }
        value = _card.stringFor("fwd");
        if (value != null) {
            _fwdAgent.setStringValue(value);
        }
    }

    /**
     * Display the error message in red in the status bar.
     */
    private void _displayCardError()
    {
        // With no message the doing area keeps its current text and colour.
        String errorMessage = _card.errorMessage();
        if (errorMessage == null) {
            return;
        }
        _doing.setTextColor(Color.red);
        _doing.setString("ERROR: " + errorMessage);
    }

    /**
     * Display the "doing" attribute value in black in the status bar.
     */
    private void _displayCardNormal()
    {
        // Resets the colour after an error, and writes "" when "doing" is missing so stale error
        // text is cleared.
        _doing.setTextColor(Color.black);
        String doingValue = _card.stringFor("doing");
        if (doingValue != null) {
            _doing.setString(doingValue);
        } else {
            _doing.setString("");
        }
    }

    ////////////////////////////////////////////////////////////
    // Open a compose window for a specific communication.  Ask user to confirm sending to busy peers.
    // -----------------------------------------------
    private void _composeDing ( String composeType )
    {
        // Offline peers get an error alert. Busy peers get a confirmation first. The compose
        // window receives a one-element vector holding this card and a position derived from this
        // dialog's bounds.
        if ( _card.boolFor( "on" ) ) {
            if ( _card.isAvailable ( ) || Alert.confirm ( "Selected peer is currently busy.\nSend the Ding! anyway?" ) ) {
                Vector peerCards = new Vector();
                peerCards.addElement ( _card );
                Point p = ScreenUtils.getNextPosition ( bounds( ) );
                (( Main ) Application.application ( )).composeDing ( composeType, peerCards, p.x, p.y );
            }
        } else {
            Alert.error ( "Selected peer is currently offline." );
        }
    }

    ////////////////////////////////////////////////////////////
    public void performCommand(String commandName, Object target)
    {
        // Clearing focus finishes any field still being edited before the dialog hides. Edits are
        // written by the textEditingDidEnd callbacks, not here.
        if (commandName.equals(OK_COMMAND)) {
            // Ensures that description TextFields aren't currently in editing mode.
            rootView().setFocusedView(null);

            // After ignore the hidden dialog gets no more card notices.
            hide();
            ignore(_card);

        } else if (commandName.equals(CANCEL_COMMAND)) {
            // Cancel only hides and stops watching. Changes already written by the owner callbacks
            // stay on the card.
            hide();
            ignore(_card);

        } else if (commandName.equals(MESSAGE_COMMAND)) {
            // Each button passes its own compose-type string to _composeDing.
            _composeDing ( "IM" );

        } else if (commandName.equals(CHAT_COMMAND)) {
            _composeDing ( "CHAT" );

        } else if (commandName.equals(FILE_COMMAND)) {
            _composeDing ( "FILEXFER" );

        } else if (commandName.equals(APP_COMMAND)) {
            _composeDing ( "APP" );

        } else if (commandName.equals(HISTORY_COMMAND)) {
            (new HistoryWindow((PeerVizCard)_card)).show();

        } else if (commandName.equals("returnKey")) {
            // Return in _doing moves focus to Full Name and selects its text. In any other text
            // view it selects all of that view's text.
            if (target instanceof TextView) {
                TextView tv = (TextView)target;
                if (tv == _doing) {
                    _fullName.setFocusedView();
                    _fullName.selectText();
                } else {
                    tv.selectRange(new Range(0, tv.length()));
                }
            }

        } else if (commandName.equals("nextView")) {
            // The check runs only when Debug.on is set.
            if (Debug.on) {
                Debug.assert_(target instanceof DingTextView && ((DingTextView)target) == _doing, "The sender of this command does not appear to be the doing field!");
            }
            // Only the own card jumps from _doing to Full Name.
            if (_ownCard) {
                _fullName.setFocusedView();
                _fullName.selectText();
            }

        } else if (commandName.equals(CHANGE_PASSWORD_COMMAND)) {
            (new ChangePasswordDialog(_card.getWhodpURL())).show();

        } else if (commandName.equals(LIST_TOGGLE_COMMAND)) {
            // Writes "switchlist" only when the checkbox state differs from the card's value.
            if (_listButton.state() != _card.boolFor("switchlist")) {
                _card.setBoolFor("switchlist", _listButton.state());
            }

        } else {
            // Commands not handled here go to Dialog.
            super.performCommand(commandName, target);
        }
    }

    /**
     * The first time, centers this window on screen and records that as the initial position.  After that, a window
     * that is not visible is moved to the next position given by ScreenUtils.
     */
    public void preshow()
    {
        // The first show centers the window and records that spot as the initial position for
        // later windows.
        super.preshow();
        if (_first) {
            Rect r = ScreenUtils.centerOnscreen(bounds());
             // center on screen and save work area location
            ScreenUtils.setInitialPosition(new Point( r.x, r.y ));
            moveTo( r.x, r.y );
            _first = false;
        } else if (!this.isVisible()) {
            Point p = ScreenUtils.getNextPosition(bounds());
            moveTo(p.x, p.y);
        }
    }


    ////////////////////////////////////////////////// TextFieldOwner

    // Unused TextFieldOwner methods
    public void textEditingDidBegin(TextField textField) { }
    public void textWasModified(TextField textField) { }
    /**
     * Returning true lets every edit end, so no field blocks leaving it.
     */
    public boolean textEditingWillEnd(TextField textField, int action, boolean changed) { return true; } // always accept

    /**
     * Writes an edited TextField value back to the corresponding card attribute.
     */
    public void textEditingDidEnd(TextField textField, int action, boolean changed)
    {
        // Unchanged edits are skipped. For the own card the five profile fields are written, and
        // for a peer only the local name. The URL field is never written here.
        if (!changed) {
            return; // nothing changed
        }

        // User card editing enabled only if user's own card.
        if (_ownCard) {
            if (textField == _fullName) {
                _applyChange("cn", _fullName.stringValue() );
            } else if (textField == _email) {
                _applyChange("mail", _email.stringValue());
            } else if (textField == _nickname) {
                _applyChange( "alias", _nickname.stringValue());
            } else if (textField == _webPage) {
                _applyChange("http", _webPage.stringValue());
            } else if (textField == _fwdAgent) {
                _applyChange("fwd", _fwdAgent.stringValue());
            }
        } else if (textField == _localName){
            _applyChange( "localalias", _localName.stringValue() );
        }
    }
    
    ////////////////////////////////////////////////// TextViewOwner
    
    public void attributesDidChange(TextView textView, Range charRange) { }
    public void attributesWillChange(TextView textView, Range charRange) { }
    public void linkWasSelected(TextView textView, Range charRange, String url) { }
    public void selectionDidChange(TextView textView) { }
    public void textEditingDidBegin(TextView textView) { }
    public void textWillChange(TextView textView, Range oldRange) { }
    /**
     * Only the own card's _doing marks a change, so a peer's read-only view never triggers a
     * write.
     */
    public void textDidChange(TextView textView, Range newRange)
    {
        if (_ownCard) {
            if (textView == _doing) {
                _doingChanged = true;
            }
        }
    }
    
    public void textEditingDidEnd(TextView textView)
    {
        // The flag is cleared before the write, so the change is applied once per editing session.
        if (_doingChanged) {
            _doingChanged = false;
            _applyChange("doing", _doing.string().replace('\n', ' ')); // newlines become spaces in the doing attribute
        }
    }

    ////////////////////////////////////////////////// WatcherI
    /**
     * VizCard state change callback, triggered on certain events to cause the responding card to update.
     */
    public void notice(WatchableI watchable) { }
    /**
     * Delegates to the one-argument notice, which does nothing.
     */
    public void notice(WatchableI watchable, String what) { notice(watchable); }
    public void notice(WatchableI watchable, String what, Object param)
    {
        // The parameter carries the changed attribute name. "prezInfo" triggers a full refresh,
        // and "status" switches the doing area. Every other value of what, including these two,
        // reaches the else branch, which ends in the empty one-argument notice.
        if (what.equals("prezInfoChange")) {
            _updateDisplay((String)param); 
        }
        if (what.equals("prezInfo")) {
            _updateDisplay();
        }
        if (what.equals("status")) {
            _updateDisplay("status");
        } else {
            notice(watchable, what);
        }
    }
    /**
     * Forwards to the two-argument notice, so it updates no display.
     */
    public void wiseNotice(WatchableI watchable, String what, Object param) { notice(watchable, what); }

    public void watch(WatchableI watchable)
    {
        // Only VizCard watchables are registered. Others are ignored, and ignore mirrors this for
        // removal.
        if (watchable instanceof VizCard) {
            ((VizCard)watchable).addWatcher(this);
        }
    }
    public void ignore(WatchableI watchable)
    {
        if (watchable instanceof VizCard) {
            ((VizCard)watchable).removeWatcher(this);
        }
    }
}
