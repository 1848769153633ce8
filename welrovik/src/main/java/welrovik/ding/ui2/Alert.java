/*
 * Shows notification, confirmation, error and progress panels. alertType is a bit set: its low
 * four bits choose the buttons, ERROR_TYPE chooses the error image, and CANCELLABLE adds a Cancel
 * button. layoutDialog first sets the image, then builds the content through the overridable
 * _setContentView, and then adds the buttons. The static helpers build an alert, play the alert
 * sound for errors, and show it centred on a rect, which by default is the most recent visible
 * external window or else the whole screen. Spinner alerts own a looping ImageSequence: each frame
 * callback redraws the spinner container, the sequence stops once the panel is hidden, and
 * postShow starts it again.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.util.ScreenUtils;

import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.ContainerView;
import netscape.application.DrawingSequence;
import netscape.application.DrawingSequenceOwner;
import netscape.application.ExternalWindow;
import netscape.application.ImageSequence;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.TextParagraphFormat;
import netscape.application.TextView;
import netscape.util.Hashtable;
import netscape.util.Vector;

/** An alert panel. */
public class Alert extends Dialog implements DrawingSequenceOwner {

    public static final int NOTIFY_TYPE	 = 0x0;
    public static final int CONFIRM_TYPE = 0x1;
    public static final int SPINNER_TYPE = 0x2;
    public static final int ERROR_TYPE   = 0x10;
    public static final int CANCELLABLE  = 0x20;

    /**
     * Masks the button layout out of alertType, leaving the ERROR_TYPE and CANCELLABLE flags
     * aside.
     */
    static final int TYPE_LAYOUT_MASK    = 0xf;

    static final String CONFIRM_IMAGE = "style/confirm.gif";
    static final String NOTIFY_IMAGE  = "style/notify.gif";
    static final String ERROR_IMAGE   = "style/error.gif";
    static final String SPINNER_IMAGE = "logoframes/frame1.gif";

    /**
     * Created by addSpinnerImage and redrawn on each spinner frame.
     */
    ContainerView   spinnerContainer;
    
    /**
     * Built lazily by setLogoSpinner, either through setAlertImage for spinner alerts or through
     * spinnerImage.
     */
    ImageSequence   spinner;
    Bitmap	    	alertImage;
    String	    	alertMessage;
    int			    alertType;

    public Alert() {
    	this(NOTIFY_TYPE, "");
    }

    public Alert(int aType, String aMessage) {
	alertType = aType;
	alertMessage = aMessage;
	
	setTitle("Ding! Alert");
	setResizable(false);
    }
    
    protected void layoutDialog() {
    	super.layoutDialog();
    	
    	// The image is set before the content is built, because _setContentView reads alertImage
    	// or the spinner.
    	setAlertImage(alertType);
	
    	_setContentView();

    	// Only the low four bits choose the buttons: ERROR_TYPE | CONFIRM_TYPE (0x11) masks to 0x1
    	// and gets Yes and No, while ERROR_TYPE alone (0x10) masks to 0 and gets OK.
    	switch (alertType & TYPE_LAYOUT_MASK) {
    	case NOTIFY_TYPE:
    	    setDefaultButton(addButton("OK"));
    	    break;

    	case CONFIRM_TYPE:
    	    setDefaultButton(addButton("Yes"));
    	    addButton("No");
    	    break;

    	case SPINNER_TYPE:
    	    setDefaultButton(addButton("OK"));
    	    break;

    	case ERROR_TYPE:
    	    setDefaultButton(addButton("OK"));
    	    break;
    	}

    	if ((alertType & CANCELLABLE) != 0)
    	    addButton("Cancel");
    }

    public void postShow() {
    	super.postShow();

	
    	// spinner is non-null only for spinner alerts or after spinnerImage was called, and the
    	// animation starts once the panel is showing.
    	if (spinner != null)
    	    spinner.start();
    }

    /// static convenience functions

    /**
     * Put up a modal confirm dialog.
     * @param message the question to pose
     * @param urgent whether to show it as an error and play the alert sound
     */
    public static boolean confirm(String message, boolean urgent, Rect expandFrom) {
	// An urgent confirm uses ERROR_TYPE | CONFIRM_TYPE, which gives the error image with Yes and
	// No buttons, and it plays the alert sound before showing.
	Alert alert;
    	int n;
    	
    	if (!urgent) {
    	    alert = new Alert(CONFIRM_TYPE, message);
    	} else {
    	    alert = new Alert(ERROR_TYPE | CONFIRM_TYPE, message);
    	    
    	    DingSoundSet ss = DingSoundSet.getDingSoundSet();
    	    ss.play(DingPrefs.alertSound());
    	}
    	
    	if (expandFrom != null) {
    	    alert.showCenteredAt(expandFrom.midX(), expandFrom.midY(), true);
    	} else {
    	    alert.showModally();
    	}

    	// The result is read after the show call returns; only YES_RESULT gives true, and any
    	// other result, such as No or Cancel, gives false.
    	n = alert.result();
    	return (n == YES_RESULT);
    }

    public static boolean confirm(String message, boolean urgent) {
    	return confirm(message, urgent, null);
    }

    public static boolean confirm(String message, Rect expandFrom) {
    	return confirm(message, false, expandFrom);
    }

    public static boolean confirm(String message) {
    	return confirm(message, false, _getPreferredCenterInRect());
    }

    /**
     * Put up a modal notification dialog.
     * @param message the message to show
     * @param expandFrom the point where the dialog starts off small
     */
    public static void notify(String message, Rect expandFrom) {
    	Alert a;

    	a = new Alert(NOTIFY_TYPE, message);
		
    	if (expandFrom != null) {
    	    a.showCenteredAt(expandFrom.midX(), expandFrom.midY(), true);
    	} else {
    	    a.showModally();
    	}
    }

    public static void notify(String message) {
    	notify(message, _getPreferredCenterInRect());
    }

    /**
     * Put up a non-modal progress dialog with a spinner image.
     * @param message what the op is busy doing
     * @param expandFrom the point where the dialog starts off small
     */
    public static void spinNotify(String message, Rect expandFrom) {
    	Alert a;

    	a = new Alert(SPINNER_TYPE, message);
	
	
    	if (expandFrom != null) {
    	    // Passes false and uses show() where the other helpers use showModally(), so the call
    	    // returns at once and the progress panel stays open.
    	    a.showCenteredAt(expandFrom.midX(), expandFrom.midY(), false);
    	} else {
    	    a.show();
    	}
    }

    public static void spinNotify(String message) {
    	spinNotify(message, _getPreferredCenterInRect());
    }

    /**
     * Put up a modal error dialog.
     * @param message the error message to pose
     * @param expandFrom the point where the dialog starts off small
     */
    public static void error(String message, Rect expandFrom) {
    	Alert a;

    	a = new Alert(ERROR_TYPE, message);
	
    	DingSoundSet ss = DingSoundSet.getDingSoundSet();
	
    	// The sound plays before the error panel is shown.
    	ss.play(DingPrefs.alertSound());

    	if (expandFrom != null) {
    	    a.showCenteredAt(expandFrom.midX(), expandFrom.midY(), true);
    	} else {
    	    a.showModally();
    	}
    }

    public static void error(String message) {
    	error(message, _getPreferredCenterInRect());
    }

    /// accessors
    public Bitmap alertImage() {
    	return alertImage;
    }

    public void setLogoSpinner() {
		ImageSequence seq;
		
		seq = new ImageSequence();
	
		// A forward loop over 12 frames starting from SPINNER_IMAGE; making this alert the owner
		// routes the frame callbacks to drawingSequenceFrameChanged.
		seq.setPlaybackMode(DrawingSequence.FORWARD_LOOP);
		seq.setOwner(this);
		seq.addImagesFromName(Alert.SPINNER_IMAGE, 12);
	
		seq.setFrameRate(122);
		spinner = seq;
    }

    public ImageSequence spinnerImage() {
		// Builds the sequence on first use and then keeps returning the same one.
		if (spinner == null)
		    setLogoSpinner();
		return spinner;
    }

    public void addSpinnerImage() {
		
    	// A 34 by 34 container holds the spinner, followed by a 14-pixel gap before the message.
    	spinnerContainer = new ContainerView(0, 0, 34, 34);
    	spinnerContainer.setImage(spinnerImage());
    	addComponent(spinnerContainer);
    	addPad(14);
    }

    public void setAlertImage(Bitmap anImage) {
    	alertImage = anImage;
    }

    public void setAlertImage(int alertType) {
    	// The error bit takes priority; otherwise the full type is switched on, so a combination
    	// such as CONFIRM_TYPE | CANCELLABLE (0x21) falls to default and gets the notify image.
    	if ((alertType & ERROR_TYPE) != 0) {
    	    setAlertImage(Bitmap.bitmapNamed(ERROR_IMAGE));
    	} else {
    	    switch (alertType) {
    	    default:
    	    case NOTIFY_TYPE:
    		setAlertImage(Bitmap.bitmapNamed(NOTIFY_IMAGE));
    		break;

    	    case CONFIRM_TYPE:
    		setAlertImage(Bitmap.bitmapNamed(CONFIRM_IMAGE));
    		break;

    	    case SPINNER_TYPE:
    		// Spinner alerts get no bitmap, so alertImage keeps its earlier value.
    		setLogoSpinner();
    		break;
    	    }
    	}
    }

    public String alertMessage() {
    	return alertMessage;
    }

    public void setAlertMessage(String aMessage) {
    	alertMessage = aMessage;
    }

    public int alertType() {
    	return alertType;
    }

    public void setAlertType(int aType) {
    	alertType = aType;
    }

    protected void _setContentView() {
    	TextView view;
		
		view = new TextView(0, 5, 100, 20);
		view.setEditable(false);
		view.setSelectable(false);
		view.setString(alertMessage);
    
		view.setBackgroundColor(Color.lightGray);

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
		
		// Widens the view 20 pixels at a time and refits its height until it is at least three
		// times as wide as it is tall; a 100 by 60 view grows to 120 wide and is then refit, and
		// so on until the ratio reaches 3.
		while ((view.width() / (double)view.height()) < 3) {
			view.sizeTo(view.width() + 20, view.height());
			view.sizeToMinSize();
		}
    
		startComponents();
		if (alertType() != SPINNER_TYPE) {	
			addIcon(alertImage());
		} else {
			addSpinnerImage();
		}
		addComponent(view);
		endComponents();
    }


    private static Rect _getPreferredCenterInRect() {
		Application app = Application.application();
		Vector externalWindows = app.externalWindows();
		int i = externalWindows.size();
	
		// Walks the external windows from last to first and returns the bounds of the first
		// visible one found.
		while (i-- > 0) {
			ExternalWindow window = (ExternalWindow) externalWindows.elementAt(i);
		
			if (window.isVisible())
				return window.bounds();
		}
	
		// With no visible window, the whole screen is used as the centring rect.
		Size screenSize = ScreenUtils.getScreenSize();
		return new Rect(0, 0, screenSize.width, screenSize.height);
    }
    
    public void drawingSequenceCompleted(DrawingSequence seq) {
    }

    /// update view whenever the spinner image changes
    public void drawingSequenceFrameChanged(DrawingSequence seq) {
    	// Once the panel is no longer visible the sequence stops; postShow starts it again.
    	if (!isVisible()) {
    	    // Stopping here ends the frame callbacks while the panel is hidden; postShow restarts
    	    // the sequence.
    	    seq.stop();
    	    return;
    	}
    	spinnerContainer.draw();
    }
    
}
