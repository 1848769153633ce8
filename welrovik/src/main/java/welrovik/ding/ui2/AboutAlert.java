/*
 * Builds the About panel, a specialised Alert that shows the alert message with either the product
 * key or an unregistered notice, followed by a row holding a clickable logo button. Registration
 * state comes from turning the site user's product key into a ProductKey and asking whether it is
 * valid; an invalid key also adds a Register button. Alert.layoutDialog calls the overridden
 * _setContentView, which creates the logo button, and then AboutAlert.layoutDialog makes that
 * button the default. performCommand opens the credits URL for the logo, runs the registration
 * dialog for Register and passes every other command to Alert.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Main;
import welrovik.ding.client.SiteUserInfo;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.util.PlatformUtils;
import welrovik.util.ProductKey;

import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.TextParagraphFormat;
import netscape.application.TextView;
import netscape.util.Hashtable;

/** An alert panel showing the product information and registration state of Ding. */
public class AboutAlert extends Alert {

    /**
     * Clicking the logo button sends this command; performCommand opens _welrovikURL for it.
     */
    protected static final String WELROVIK_CMD	= "welrovik";

    protected static final String _welrovikURL = "http://www.vendor.example/ding/credits.htm";
    protected TextView	    	messageTextView;
	protected DingButton 		registerButton;
	protected DingButton  		welrovikButton;

    protected static final String REGISTER_CMD = "Register";

    public AboutAlert(int alertType, String alertMessage) {
    	super(alertType, alertMessage);
    }

    /**
     * Pads 104 pixels to place the logo, then builds it as a borderless push button that targets
     * this alert; sizeToMinSize runs after setImage so the button fits the bitmap.
     */
    private void _addWelrovikLogo() {
    	addPad(104);
    
    	welrovikButton = (DingButton)DingButton.createPushButton(0, 0, 18, 18);
    	welrovikButton.setImage(Bitmap.bitmapNamed(DingPrefs.logoImage()));
    	welrovikButton.setBordered(false);
    	welrovikButton.setTarget(this);
    	welrovikButton.setCommand(WELROVIK_CMD);
    	welrovikButton.sizeToMinSize();
    	addComponent(welrovikButton);
    }

    public void performCommand(String cmdString, Object arg) {
        if (WELROVIK_CMD.equals(cmdString))
        	PlatformUtils.displayURL(_welrovikURL);
        else if (REGISTER_CMD.equals(cmdString)) {
        	(new ProductRegistrationDialog()).showModally();
        	// showModally returns only once the registration dialog is closed, and then the About
        	// panel is hidden too.
        	hide();
        }
    	else
    	    super.performCommand(cmdString, arg);
    }

	protected void _setContentView() {
		TextView view;
		
		view = new TextView(0, 0, 200, 20);
		view.setEditable(false);
		view.setSelectable(false);
		
		SiteUserInfo si = Main.getMain().getSiteUserInfo();
		ProductKey key = new ProductKey(si.getProductKey());
		
		if (!key.isValid()) {
			view.setString(super.alertMessage + "\nUNREGISTERED COPY\n");
			// The null check means only one Register button is added, even if the content is built
			// more than once.
			if (registerButton == null) {
				registerButton = (DingButton)addButton(REGISTER_CMD);
				registerButton.setTarget(this);
			}
		} else {
			view.setString(super.alertMessage + "\nProduct Key: " + key.getKey() + "\n");
		}
		view.setBackgroundColor(Color.lightGray);

		// The attribute table and paragraph format are cloned and changed as copies, then
		// installed with setDefaultAttributes, so the objects that defaultAttributes returned are
		// not modified.
		Hashtable atts = view.defaultAttributes();
		TextParagraphFormat tpf = (TextParagraphFormat)atts.get("ParagraphFormatKey");
		atts = (Hashtable)atts.clone();
		tpf = (TextParagraphFormat)tpf.clone();
		tpf.setLeftMargin(0);
		tpf.setLeftIndent(0);
		tpf.setRightMargin(0);
		
		atts.put("ParagraphFormatKey", tpf);
		view.setDefaultAttributes(atts);
		view.sizeToMinSize();
		
		startComponents();
		
		// Spinner alerts show the animated logo in place of the static alert icon.
		if (alertType() != SPINNER_TYPE)
			addIcon(super.alertImage);
		else
			addSpinnerImage();
		
		addPad(14);		
		addComponent(view);		
		newComponentRow();
		_addWelrovikLogo();			
		endComponents();
	}
    
    protected void layoutDialog() {
    	super.layoutDialog();
    	
		// By this point super.layoutDialog has set the type's own default button and has run
		// _setContentView, which created welrovikButton, so the logo button replaces that default.
		setDefaultButton(welrovikButton);
    }
}
