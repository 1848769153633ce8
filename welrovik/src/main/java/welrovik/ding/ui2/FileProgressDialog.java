/*
 * Progress dialog for one file transfer. setFilename, setFilesize and bytesDone pass the
 * transfer's name, total size and bytes done to ProgressDialog's status message, maximum value and
 * progress, and several other callbacks do nothing. mayHide asks the user to confirm closing an
 * incomplete transfer and cancels it on yes. When the transfer finishes, showCloseUI answers any
 * confirm alert still open with "Yes".
 */
package welrovik.ding.ui2;

import netscape.application.Application;
import netscape.application.ExternalWindow;
import netscape.application.Rect;

public class FileProgressDialog extends ProgressDialog
{
    public static final int SUGGESTED_RESOLUTION = 300;

    public FileProgressDialog( String heading, int resolution )
    {
        super( heading, resolution );
    }

    public FileProgressDialog( String heading,  String statusMsg)
    {
        super( heading );
        setStatusMsg( statusMsg );
    }


    /**
     * Kept so showCloseUI can answer a confirm alert that is still on screen.
     */
    private Alert _closeAlert;

    public boolean mayHide()
    {
	boolean answered = isComplete();

	if ( !answered )
	{
	    Rect  wOrig = bounds();

	    _closeAlert = new Alert(Alert.CONFIRM_TYPE,
				    "End this file transfer?");
	    // Completion is checked again before blocking on the alert.
	    if ( !isComplete() )
		_closeAlert.showModally();

            answered = (_closeAlert.result() == YES_RESULT);

	    if ( !isComplete() )
	    {
		// answered && cancelled
		if ( answered )
		    doCancel();
	    }
	}

	// Hiding is allowed when the user agreed or the transfer completed while the alert was up.
	return answered || isComplete();
    }

    protected boolean addMiddleComponents()
    {
        return true;
    }

    public void setHeading(String val)
    {
    }

    public void setFilename(String val)
    {
        setStatusMsg("Transferring " + val + "...");
    }

    public void setFilesize(long val)
    {
        setMaxValue( val );
    }

    public void canCancel()
    {
    }

    public boolean isShowing()
    {
	return isVisible();
    }

    public void startTime(long t0)
    {
    }

    public void stopTime(long t)
    {
    }

    public void bytesDone(long d)
    {
        setProgress( d );
    }

    public void showCloseUI()
    {
        super.showCloseUI();

        if ( (_closeAlert != null) && _closeAlert.isVisible() )
            Application.application().performCommandLater( _closeAlert,
                                                            "Yes", null );
    }

    void sizeToFit()
    {
        super.sizeToFit();

	// A dialog still at x = 0 is centered.
	if ( bounds().x == 0 )
            center();
    }
}
