/*
 * Collects a registration key typed into four filtered text fields, with dash labels between them.
 * When OK is pressed, the four parts are joined into one dash-separated string and checked through
 * ProductKey. A valid key is stored in the site user info, written out, and the dialog is hidden.
 * An invalid key shows an error alert and leaves the dialog open so it can be corrected.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.Main;
import welrovik.ding.client.SiteUserInfo;
import welrovik.ding.ui2.widgets.DingHtmlView;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.DingTextFilter;
import welrovik.util.PlatformUtils;
import welrovik.util.ProductKey;

import netscape.application.Button;
import netscape.application.Color;
import netscape.application.FontMetrics;
import netscape.application.Label;

public class ProductRegistrationDialog extends Dialog {
	
	private static final String EXPLANATORY_TEXT =
		"<b>Ding!</b> is free for non-commercial use. Paid registration is " +
		"only required for support and commercial use. Please enter "+
		"your registration code below. If you don't know your registration " +
		"code contact Welrovik or your <b>Ding! Switchboard</b> administrator.";
	
	private static final String DASH = "-";
	
	private DingTextField _field1;
	private DingTextField _field2;
	private DingTextField _field3;
	private DingTextField _field4;
	
	public ProductRegistrationDialog() {
		setTitle("Ding! Product Registration");
		startComponents();

		DingHtmlView dhv = new DingHtmlView(0, 0, 300, 100);
		dhv.setString(EXPLANATORY_TEXT);
		dhv.setEditable(false);
		dhv.sizeToMinSize();
		dhv.setBackgroundColor(Color.lightGray);
		addComponent(dhv);

		newComponentRow();
		
		_field1 = new DingTextField();
		_field1.setEditable(true);
		// The first part allows at most 8 hexadecimal characters, in either case.
		_field1.setFilter(new DingTextFilter(8, "0123456789abcdefABCDEF"));
		FontMetrics fm = _field1.font().fontMetrics();
		int padding = 10;
		int h = fm.charHeight();
		// Each field is sized to its widest allowed text plus 10 pixels of padding, with the
		// height taken from the same font's character height. For example, if "FFFFFFFF" measures
		// 48 pixels, this field becomes 58 pixels wide.
		_field1.sizeTo(padding + fm.stringWidth("FFFFFFFF"), h);
		addComponent(_field1);
		addComponent(new Label(DASH, null));
		_field2 = new DingTextField();
		_field2.setEditable(true);
		_field2.setFilter(new DingTextFilter(4, "0123456789abcdefABCDEF"));
		_field2.sizeTo(padding + fm.stringWidth("FFFF"), h);
		addComponent(_field2);
		addComponent(new Label(DASH, null));
		_field3 = new DingTextField();
		_field3.setEditable(true);
		// The third part is a single ASCII letter.
		_field3.setFilter(new DingTextFilter(1, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"));
		_field3.sizeTo(padding + fm.stringWidth("Z"), h);
		addComponent(_field3);
		addComponent(new Label(DASH, null));
		_field4 = new DingTextField();
		_field4.setEditable(true);
		// The fourth part allows at most five decimal digits.
		_field4.setFilter(new DingTextFilter(5, "0123456789"));
		_field4.sizeTo(padding + fm.stringWidth("99999"), h);
		addComponent(_field4);
		
		endComponents();

		Button b = addButton("OK");
		setDefaultButton(b);

		addButton("Cancel");

		setResizable(false);
	}
	
	//
	// Dialog overrides
	//

	public void performCommand(String command, Object sender) {
		if (command.equals("OK")) {
			SiteUserInfo sui = Main.getMain().getSiteUserInfo();
			// The parts are joined in field order with a dash between each pair. For example,
			// "1234abcd", "00FF", "q" and "12345" give "1234abcd-00FF-q-12345". Empty fields still
			// add their dashes.
			StringBuffer sb = new StringBuffer(String.valueOf(_field1.stringValue())).
								append(DASH).append(_field2.stringValue()).
								append(DASH).append(_field3.stringValue()).
								append(DASH).append(_field4.stringValue());
			ProductKey key = new ProductKey(sb.toString());
			// Only a valid key is saved and persisted; the dialog closes only on that path.
			if (key.isValid()) {
				sui.setProductKey(key.getKey());
				sui.writeData();
				hide();
			}
			else {
				Alert.error("The key you entered, "+key.getKey()+" does not appear to be valid.");
			}
		}
		else {
			super.performCommand(command, sender);
		}
	}
	
	public void postShow() {
		// Keyboard focus starts in the first key field. On platforms other than Unix, the dialog
		// is raised twice, at both the view level and the AWT window level.
		_field1.setFocusedView();
		if (!PlatformUtils.isUnix()) {
			this.moveToFront();
			this.getAWTWindow().toFront();
			this.moveToFront();
			this.getAWTWindow().toFront();
		}
	}
}
