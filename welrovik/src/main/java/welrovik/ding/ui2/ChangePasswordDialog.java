package welrovik.ding.ui2;

import welrovik.ding.client.PeerVizCard;
import welrovik.ding.peercp.PeerCPClientConnection;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.DingTextFilter;
import welrovik.ding.ui2.widgets.EtchedLabel;
import welrovik.ding.whodp.entities.HostedVizCard;

import java.awt.Window;
import java.net.URL;
import java.util.Hashtable;

import netscape.application.AWTCompatibility;
import netscape.application.Font;

/**
 * An ExternalWindow for changing user passwords.
 */
public 
class ChangePasswordDialog extends Dialog 
{
		
	/** 
	 * Switchboard's URL
	 *
	 */
	private String _switchboard;

	/**
	 * The user whose password is to be changed
	 *
	 */
	private String _user;

	/**
	 * The user's URL
	 *
	 */
	private URL _userURL;

	/**
	 * This Window's title
	 *
	 */
	private static final String DIALOG_TITLE = "Change Password for ";
	
	/** 
	 * The maximum password length
	 *
	 */
	private static final int PASSWORD_LENGTH = 20;

	/**
	 * The label for the old password text field 
	 *
	 */
	private static final String OLD_PASSWORD_LABEL_TEXT = "Old Password:";
		
	/**
	 * The tip for the old password text field 
	 *
	 */
	private static final String OLD_PASSWORD_TIP = "Type your old password";

	/**
	 * Failure message for the old password text field 
	 *
	 */
	private static final String OLD_PASSWORD_INVALID = "The value you typed for Old Password is invalid!";

	/**
	 * The label for the old password text field 
	 *
	 */
	EtchedLabel _oldPasswordLabel;
	/**
	 * The old password text field
	 *
	 */
	DingTextField _oldPasswordField;
	
	/**
	 * The label for the new password text field 
	 *
	 */
	private static final String NEW_PASSWORD_LABEL_TEXT = "New Password:";
		
	/**
	 * The tip for the new password text field 
	 *
	 */
	private static final String NEW_PASSWORD_TIP = "Type your newpassword";

	/**
	 * Failure message for the new password text field 
	 *
	 */
	private static final String NEW_PASSWORD_EMPTY = "You have not selected a new password!";

	/**
	 * The label for the new password text field 
	 *
	 */
	EtchedLabel _newPasswordLabel;
	
	/**
	 * The new password text field
	 *
	 */
	DingTextField _newPasswordField;
	
	/**
	 * The label for the new password verify text field 
	 *
	 */
	private static final String NEW_PASSWORD_VERIFY_LABEL_TEXT = "Verify New Password:";
		
	/**
	 * The tip for the new password verify text field 
	 *
	 */
	private static final String NEW_PASSWORD_VERIFY_TIP = "Re-type your new password";

	/**
	 * Failure message for the new password verify text field 
	 *
	 */
	private static final String NEW_PASSWORD_VERIFY_EMPTY = "You have not verified your password!";

	/**
	 * The label for the new password verify text field 
	 *
	 */
	EtchedLabel _newPasswordVerifyLabel;
	
	/**
	 * The new password verify text field
	 *
	 */
	DingTextField _newPasswordVerifyField;

	/**
	 * Failure message for when passwords do not match
	 *
	 */
	private static final String PASSWORDS_DONT_MATCH = "The new password you verified does not match the new password you typed!";

	/**
	 * PeerCP request header and form constants
	 *
	 */
	private static final String CONTENT_TYPE_TAG = "CONTENT_TYPE"; 
	private static final String CONTENT_TYPE_VALUE = "application/x-www-form-urlencoded";
	private static final String USER_URI = "User-uri";
	private static final String OLD_TAG = "old";
	private static final String NEW_TAG = "new";
	private static final String CIPHER_TAG = "cipher"; 

	/**
	 * The failure message to be displayed
	 *
	 */
	private static final String CONNECTION_ERROR_MESSAGE = 
	"Unable to contact Switchboard to change password. See release notes for more info.";

    /**
     * Creates a new ChangePasswordDialog with the specified User.
     *
	 * @param user URL
     * @see		java.net.URL
     */
	public 
	ChangePasswordDialog(URL user) 
	{
		// Store target urls
		int port = user.getPort();
		_switchboard = user.getProtocol() + "://" +
		user.getHost() +
		(port < 0 ? "" : ":" + port) +
		"/";
		_userURL = user;
		_user = _userURL.getFile().substring(1);

		// Set the title
		setTitle(DIALOG_TITLE + _user);

		// Create the old password field
		Font font = Font.
		fontNamed(Font.defaultFont().family(),
			  Font.BOLD, 14);
		int width = PASSWORD_LENGTH * 10;
		int height = 20;
		_oldPasswordLabel = new EtchedLabel(OLD_PASSWORD_LABEL_TEXT, font);
		_oldPasswordLabel.setTip(OLD_PASSWORD_TIP);
		_oldPasswordField = new DingTextField(0, 0, width, height);
		_oldPasswordField.
		setFilter(new DingTextFilter(PASSWORD_LENGTH));
		_oldPasswordField.setDrawableCharacter('*');
		
		// Create the new password field
		_newPasswordLabel = new EtchedLabel(NEW_PASSWORD_LABEL_TEXT, font);
		_newPasswordLabel.setTip(NEW_PASSWORD_TIP);
		_newPasswordField = 
		new DingTextField(0, 0, width, height);
		_newPasswordField.
		setFilter(new DingTextFilter(PASSWORD_LENGTH));
		_newPasswordField.
		setDrawableCharacter('*');

		// Create the new password verify field
		_newPasswordVerifyLabel = new EtchedLabel(NEW_PASSWORD_VERIFY_LABEL_TEXT, font);
		_newPasswordVerifyLabel.setTip(NEW_PASSWORD_VERIFY_TIP);
		_newPasswordVerifyField = new DingTextField(0, 0, width, height);
		_newPasswordVerifyField.setFilter(new DingTextFilter(PASSWORD_LENGTH));
		_newPasswordVerifyField.setDrawableCharacter('*');

		// Construct the Dialog
		startComponents();

		// Align the button prompts and textfields
		int offset = _newPasswordVerifyLabel.width() + 5;
		 
		// Add the user password fields
		addComponent(_oldPasswordLabel);
		addComponent(_oldPasswordField);
		_oldPasswordField.moveTo(offset, _oldPasswordField.y());
		newComponentRow();
		addComponent(_newPasswordLabel);
		addComponent(_newPasswordField);
		_newPasswordField.moveTo(offset, _newPasswordField.y());
		newComponentRow();
		addComponent(_newPasswordVerifyLabel);
		addComponent(_newPasswordVerifyField);
		_newPasswordVerifyField.
		moveTo(offset, _newPasswordVerifyField.y());
		endComponents();

		// Add the buttons
		setDefaultButton(addButton("OK"));
		addButton("Cancel");	

		// Set the focus to the old password field
		_oldPasswordField.setFocusedView();

		// Turn on double buffering
		rootView().setBuffered(true);
    }
    
    /**
     * When OK was pushed
     *
     * @see Dialog#doPositive()
     */
    public void
    doPositive()
    {
		if (_validated()) {
			setResult(OK_RESULT);
			hide();
		} else {
			Window w = AWTCompatibility.awtWindowForExternalWindow(this);
			w.toFront();
		}
    }

    /**
     * When Cancel was pushed
     *
     * @see Dialog#doCancel()
     */
    public void
    doCancel()
    {
		setResult(CANCEL_RESULT);
		hide();
    }

	private PeerCPClientConnection 
	_establishPeerCPConnection() 
	{
		
		try {
			// Create switchboardCard
			URL switchboardURL = new URL(_switchboard);
			PeerVizCard switchboardCard = PeerVizCard.cardFor(switchboardURL);
			HostedVizCard userCard = HostedVizCard.cardFor(_userURL); 

			// Connection to Switchboard
			return 
			new PeerCPClientConnection(switchboardCard,
						   userCard,
						   "passwd");

		} catch (Exception e) {
			if (welrovik.util.Debug.on)
			welrovik.util.Debug.printStack();
			if (welrovik.util.Debug.on) 
			welrovik.util.Debug.printException(e);
			return null;
		}
	}

	private PeerCPResponse 
	_submit()
	{
			PeerCPClientConnection connection = 
			_establishPeerCPConnection();
			if (connection != null) {

			// Construct MIME header
			String oldCipher = 
			welrovik.security.Cipher.md5Hex(_oldPasswordField.stringValue().trim());
			String newCipher = 
			welrovik.security.Cipher.md5Hex(_newPasswordField.stringValue().trim());

			String mime = CIPHER_TAG + "=" +
			welrovik.security.Cipher.getVersion() + "&" +
			OLD_TAG + "=" + 
			oldCipher + "&" +
			NEW_TAG + "=" + 
			welrovik.security.Cipher.encrypt(newCipher,
							  oldCipher);

				// Make the PeerCP request
				PeerCPResponse response = null;

				Hashtable header = new Hashtable(5);
				header.put(CONTENT_TYPE_TAG, CONTENT_TYPE_VALUE);
				header.put(USER_URI, _user);

				try {
					response = connection.makeStartRequest(header, mime);
					connection.shutdown();
				} catch (Exception e) {
					if (welrovik.util.Debug.on) welrovik.util.Debug.printException(e);
					try {
						connection.shutdown();
					} catch (Exception ignored) {
					}

					// Connection error
					response = new PeerCPResponse(PeerCPResponse.BAD_REQUEST, CONNECTION_ERROR_MESSAGE);

				}

				return response;

			} else {

				// Connection error
				return 
				new PeerCPResponse(PeerCPResponse.BAD_REQUEST, CONNECTION_ERROR_MESSAGE);

			}

	}

	private boolean 
	_validated()
	{
		// Check value of OLD_PASSWORD_TIP textfield
		if (_oldPasswordField.isEmpty()) {
				Alert.error(ChangePasswordDialog.OLD_PASSWORD_INVALID);
				return false;
		}
		
		// Check value of NEW_PASSWORD_TIP textfield
		if (_newPasswordField.isEmpty()) {
				Alert.error(ChangePasswordDialog.NEW_PASSWORD_EMPTY);
				return false;
		}

		// Check value of NEW_PASSWORD_VERIFY_TIP textfield
		if (_newPasswordVerifyField.isEmpty()) {
				Alert.error(ChangePasswordDialog.NEW_PASSWORD_VERIFY_EMPTY);
				return false;
		}

		// Check strings' equality
		if (!_newPasswordField.stringValue().
			equals(_newPasswordVerifyField.stringValue())) {	
			Alert.error(ChangePasswordDialog.PASSWORDS_DONT_MATCH);
				return false;
		}

		// Send change password request to user's switchboard
		PeerCPResponse response = _submit();
		
		// Notify user
		switch(response.getCode()) {
			case PeerCPResponse.OK:
				Alert.notify(response.getMessage());
				hide();
				return true;
			case PeerCPResponse.ACCEPTED:
				Alert.notify(response.getMessage());
				hide();
				return true;
			default:
				Alert.error(response.getMessage());
				return false;
		}
	}
}
