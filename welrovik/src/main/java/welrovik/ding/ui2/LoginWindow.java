/*
 * Modal login dialog that collects a WhoDP URL, a password and a save-password choice. The
 * constructor lays out labelled fields in rows and then adds Login, Cancel and Help buttons.
 * Callers seed and focus the fields with showModally(String, String, boolean), and once it returns
 * they read getWhodp, getPassword, getSavePassword, cancelPressed and registerPressed.
 * performCommand routes button and menu commands; the arrow button posts a menu of recent URLs,
 * and picking one fills the URL field and moves focus to the password field.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.Main;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.EtchedLabel;
import welrovik.util.Phrame;
import welrovik.util.PlatformUtils;
import welrovik.util.ScreenUtils;

import java.util.Enumeration;

import netscape.application.Bitmap;
import netscape.application.Font;
import netscape.application.Point;
import netscape.application.Rect;

public class LoginWindow extends Dialog {
    final String DIALOG_TITLE	 	= "Ding! Login";
   
    final String WHODP_TIP		= "Your whodp URL, i.e. - whodp://server.example/pat";
    final String WHODP_LABEL_TEXT	= "WhoDP URL:";
    EtchedLabel _whodpLabel;
    DingTextField _whodpField;
    DingButton _whodpMenuButton;
    PopupMenu _whodpMenu;

    public final static String NEW_USER_CMD = "(New user)";
    public final static String WHODP_MENU_POST_CMD = "whodpMenuPost";     
    public final static String WHODP_MENU_SELECT_CMD = "whodpMenuSelect";

    final String PASSWORD_TIP		= "Your login password";
    final String PASSWORD_LABEL_TEXT	= "Password:";
    EtchedLabel _passwordLabel;
    DingTextField _passwordField;

    final String PASSWORD_BUTTON_TIP	= "Save your password (not recommended for multi-user systems)";
    final String PASSWORD_BUTTON_TEXT	= "Save Password?";
    DingButton _savePasswordButton;

    final String REGISTER_BUTTON_TIP   	= "Obtain a personal WhoDP URL if you do not already have one";
    final String REGISTER_BUTTON_TEXT	= "Register";
    DingButton _registerButton;
    public final static String REGISTER_CMD = "Register";
    /**
     * doRegister sets this result before hiding, so registerPressed can tell a register exit apart
     * from OK or Cancel.
     */
    public final static int REGISTER_RESULT = 3;

    public final static String HELP_CMD = "Help";
    /**
     * This is static, so each new LoginWindow overwrites it at the end of construction; the Help
     * command opens whatever value it holds.
     */
    protected static String _loginHelpURL;

    public final static int MRU_LIST_MAX = 7;

    protected Main mainApp;
    
    public LoginWindow(Main theMainApp) {
    	super();
	
	mainApp = theMainApp;
	
	setTitle(DIALOG_TITLE);
	
	// the whodp url field:
	_whodpLabel = new EtchedLabel(WHODP_LABEL_TEXT);
	_whodpLabel.setFont(Font.fontNamed(_whodpLabel.font().name(), Font.BOLD, 14));
	_whodpLabel.setTip(WHODP_TIP);
	
	_whodpField = new DingTextField(0, 0, 300, 20);

	_whodpMenuButton = (DingButton)DingButton.createPushButton(0, 0, 18, 18);
	_whodpMenuButton.setImage(Bitmap.bitmapNamed("style/downarrow.gif"));
	_whodpMenuButton.setCommand(WHODP_MENU_POST_CMD);
	_whodpMenuButton.setTarget(this);
	_whodpMenuButton.setDefaultTabbing(false);
	
	// the password field:
	_passwordLabel = new EtchedLabel(PASSWORD_LABEL_TEXT);
	_passwordLabel.setFont(Font.fontNamed(_passwordLabel.font().name(), Font.BOLD, 14));
	_passwordLabel.setTip(PASSWORD_TIP);

	_passwordField = new DingTextField(0, 0, 300, 20);
	_passwordField.setDrawableCharacter('*');
	
	// the save password button:
	_savePasswordButton = (DingButton)DingButton.createCheckButton(0, 0, 115, 20);
	_savePasswordButton.setTitle(PASSWORD_BUTTON_TEXT);
	_savePasswordButton.sizeToMinSize();
	_savePasswordButton.setTip(PASSWORD_BUTTON_TIP);	

    	// the register button:
	_registerButton = (DingButton)DingButton.createPushButton(0, 0, 115, 20);
	_registerButton.setTitle(REGISTER_BUTTON_TEXT);
	_registerButton.sizeToMinSize();
	_registerButton.setTip(REGISTER_BUTTON_TIP);	
	_registerButton.setCommand(REGISTER_CMD);
	_registerButton.setTarget(this);

	// now build the window:
	startComponents();
	
	// first the user info:
	addComponent(_whodpLabel);
	addComponent(_whodpField);
	// On Mac OS the recent-URL arrow button is left out of the layout.
	if (!PlatformUtils.isMacOS())
	    addComponent(_whodpMenuButton);
	newComponentRow();

	addPad(14);
	addComponent(_passwordLabel);
	addComponent(_passwordField);
	newComponentRow();

	newComponentRow();
	addPad(20);
	addComponent(_savePasswordButton);

	newComponentRow();

	endComponents();

	// set the default button to the login button:
	setDefaultButton(addButton("Login", "OK"));
	addButton("Cancel", "Cancel");

	addButton("Help", HELP_CMD);
	
	rootView().setBuffered(true);

	_loginHelpURL = mainApp.getSiteUserInfo().getLoginHelpURL();
    }
    
    public void showModally(String pastWhodpField, String pastPasswordField, boolean pastSavePasswordChecked) {
	if ("".equals(pastWhodpField.trim()))
	{
		pastWhodpField = "whodp://";
		setWhodp(pastWhodpField);	
	}
	else
	{
		setWhodp(pastWhodpField);
	}
	if ("".equals(pastPasswordField.trim()))
	{
		setPassword(null);
	}
	else
	{
		setPassword(pastPasswordField);
	}
	setSavePassword(pastSavePasswordChecked);

	if (pastWhodpField.equals("whodp://"))
	{	
	    _whodpField.setFocusedView();
	    
	    _whodpField.setInsertionPoint(_whodpField.charCount());
	}
	else
	{
	    _passwordField.setFocusedView();
	    
	    _passwordField.setInsertionPoint(_passwordField.charCount());
	}
	
	showModally();
    }


    public void performCommand(String command, Object parm) {
        if (REGISTER_CMD.equals(command))
	    { doRegister(); return; }
        else if (HELP_CMD.equals(command))
	    { PlatformUtils.displayURL(_loginHelpURL); return; }
	else if (WHODP_MENU_POST_CMD.equals(command))
	    { _postWhodpMenu(); return; }
	else if (NEW_USER_CMD.equals(command))
	    {
		if (NeedWhoDPWindow.obtainWhoDPURL(false, Main.getMain().getSiteUserInfo()))
		    { setWhodp("whodp://"); }
	    }
	else if (WHODP_MENU_SELECT_CMD.equals(command))
	    {
		 // parm is the chosen PopupMenuItem, and its label is the recent URL itself.
		 setWhodp(((PopupMenuItem)parm).getLabel());
		 _passwordField.setFocusedView();
	    }
	else super.performCommand(command, parm);
   
        
    }

    // Post whichever WhoDP URLs have been used recently

    private void _postWhodpMenu()
    {
	_whodpMenu = new PopupMenu();
	_whodpMenu.setFont(_whodpField.font());

	_whodpMenu.setEtched(false);

	Enumeration es = Main.getMain().getSiteUserInfo().getLoginsByRecency();			// Just the recent ones

	// i counts only the items added, so skipped duplicates don't use up MRU_LIST_MAX slots; recent
	// logins a, a, b give a menu of a, then b.
	for(int i=0; i<MRU_LIST_MAX && es.hasMoreElements(); )
	{
	    Phrame recentLogin = (Phrame)es.nextElement();

	    String url = (String)recentLogin.get("url");

	    if (_whodpMenu.itemNamed(url) != null) continue;

	    new PopupMenuItem(_whodpMenu, null, url, WHODP_MENU_SELECT_CMD);

	    i++;
	}

	new PopupMenuItem(_whodpMenu, null, NEW_USER_CMD);

	_whodpMenu.setTarget(this);

	Rect menuBounds = _whodpMenu.getBounds();

	// This is the span from the field's left edge to the arrow button's right edge; the menu is
	// widened to at least this so it covers both.
	int currWidth = _whodpMenuButton.x() + _whodpMenuButton.width() - _whodpField.x();

	if (menuBounds.width < currWidth)
	    _whodpMenu.setMinWidth(currWidth);

	// Now, where to post?

	Point postLoc = ScreenUtils.convertToAbsolute(_whodpMenuButton.width()-_whodpMenu.getBounds().width, _whodpMenuButton.height(), _whodpMenuButton);

	Main.getMain().modalPopupMenuSession(_whodpMenu, postLoc.x, postLoc.y);
    }


    public void doRegister() {

        setResult(REGISTER_RESULT);

	hide();
    }

    public String getWhodp() {
		return _whodpField.stringValue().trim();
    }
    
    public void setWhodp(String whodp) {
		_whodpField.setStringValue(whodp);
    }
    
    public String getPassword() {
	return _passwordField.stringValue().trim();
    }

    public void setPassword(String password) {
	_passwordField.setStringValue(password);
    }

    public boolean getSavePassword() {
		return _savePasswordButton.state();
    }

    public void setSavePassword(boolean savePassword) {
		_savePasswordButton.setState(savePassword);
    }

    public boolean cancelPressed() {
		// CANCEL_RESULT comes from Dialog; any other result, including REGISTER_RESULT, counts as
		// not cancelled.
		if (result() != CANCEL_RESULT)
		    return false;
		
		return true;
    }

    public boolean registerPressed() {
        if (result() != REGISTER_RESULT)
		    return false;

        return true;
    }
}
