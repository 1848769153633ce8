/*
 * An abstract progress dialog showing an animated icon, an etched status label and a progress bar
 * above a Cancel button. Subclasses insert extra rows through three hook methods that layoutDialog
 * calls in a fixed order. Status text is not set directly: setStatusMsg queues a command that
 * performCommand later applies to the label. Cancelling notifies a registered ProgressAdmirer
 * unless the action has already been marked complete, which happens on cancel or through
 * showCloseUI.
 */
package welrovik.ding.ui2;

import welrovik.ding.ui2.widgets.EtchedLabel;
import welrovik.ding.ui2.widgets.ProgressBar;

import netscape.application.Application;
import netscape.application.Button;
import netscape.application.ContainerView;
import netscape.application.DrawingSequence;
import netscape.application.DrawingSequenceOwner;
import netscape.application.ImageSequence;

public abstract class ProgressDialog extends Dialog 
	implements DrawingSequenceOwner {
		
	/**
	 * performCommand compares this by reference, so the queued command must pass this same field
	 * instance.
	 */
	private String SET_STATUS_MSG_CMD = "ProgressDialog._setStatusMsg".intern();
	
	private ImageSequence seq;
	private ContainerView icon;
	
	protected long maxValue = 100;
	protected ProgressAdmirer pa;
	protected ProgressBar bar;
	protected EtchedLabel msgText;
	private boolean _complete = false;
	protected Button cancelButton;
	protected int width;
	private String _progressVerb = "";

	public ProgressDialog() {
	}
	
	public ProgressDialog(String title) {
		this(title,300);
	}
	
	public ProgressDialog(String title, int width) {
		this.width = width;
		setTitle(title);
		
		msgText = new EtchedLabel();
	    msgText.setTransparent(true);
		msgText.setEditable(false);
		
		seq = new ImageSequence();
		seq.setPlaybackMode(1);
		seq.setOwner(this);
		
		// Twelve animation frames are loaded, starting from the named first frame.
		seq.addImagesFromName("logoframes/frame1.gif",12);
		
		seq.setFrameRate(122);
		seq.setResetOnStop(true);
		
		icon = new ContainerView(0,0,34,34);
		icon.setImage(seq);
		
		// The bar is 20 pixels narrower than the dialog width given to the constructor.
		bar = new ProgressBar(0, 0, this.width - 20, 16);
		bar.setBuffered(true);
	}
	
	protected void layoutDialog() {
		super.layoutDialog();
		// Rows are built top to bottom: the optional top row, the icon with padding and the
		// message, an optional middle row, the bar, and an optional bottom row. A hook returns
		// true only when it added components that need a row break after them.
		startComponents();
		
		if (addTopComponents()) {
			newComponentRow();
		}
		
		addComponent(icon);
		addPad(12);
		addComponent(msgText);
		
		if (addMiddleComponents()) {
			newComponentRow();
		}
		
		addComponent(bar);
		
		if (addBottomComponents()) {
			newComponentRow();
		}
		
		endComponents();
		
		cancelButton = addButton("Cancel");
	}
	
	protected boolean addTopComponents() {
		return false;
	}
	
	protected boolean addMiddleComponents() {
		return false;
	}
	
	protected boolean addBottomComponents() {
		return false;
	}
	
	public void performCommand(String cmd, Object o) {
		if ( SET_STATUS_MSG_CMD == cmd ) {
			_setStatusMsg((String)o);
		} 
		else if ( "hide".equals(cmd) ) {
			hide();
		}
		else {
			super.performCommand(cmd,o);
		}
	}
	
	public void doCancel() {
		// The admirer is notified at most once, and only if the action is still running. Setting
		// _complete afterwards makes a repeated cancel silent.
		if (!_complete && pa != null) {
			pa.actionCancelled();
		}
		_complete = true; // Done.
		super.doCancel();
	}
	
	public void setMaxValue(long maxValue) {
		this.maxValue = maxValue;
		bar.setMaxValue(this.maxValue);
	}
	
	public long getMaxValue() {
		return this.maxValue;
	}
	
	public void setProgress(long position) {
		// The status text is rebuilt only when the bar's reported percent changes, so small steps
		// that leave the percent unchanged queue no label update.
		int oldPercent = bar.getPercent();
		bar.setValue(position);
		
		if (oldPercent != bar.getPercent()) {
			setStatusMsg(composeProgressString());
		}
	}
	
	protected String composeProgressString() {
		// With the verb "Copying" at 42 percent this gives "Copying 42%". With the default empty
		// verb it gives " 42%".
		return _progressVerb + " " + bar.getPercent() + "%";
	}
	
	public void setProgressVerb(String verb) {
		if (verb == null)
			verb = "";
		_progressVerb = verb;
	}
	
	public void setStatusMsg(String msg) {
		Application.application().performCommandLater(this, SET_STATUS_MSG_CMD, msg);
	}	
	
	private void _setStatusMsg(String msg) {
		msgText.setStringValue(msg);
		msgText.setDirty(true);
	}
	
	public void notifyOnCancel(ProgressAdmirer pa) {
		this.pa = pa;
	}
	
	public void showCloseUI() {
		// The animation is reset and redrawn. Cancel becomes OK, and marking the action complete
		// stops a later cancel from notifying the admirer.
		seq.reset();
		icon.draw();
		cancelButton.setTitle("OK");
		cancelButton.setCommand("OK");
		_complete = true;
	}
	
	public void showFinalStatus(String finalMsg) {
		// The animation stops before the final message is queued and the close controls appear.
		seq.stop();
		setStatusMsg(finalMsg);
		showCloseUI();
	}
	
	//
	// Drawing Sequence callbacks
	//
	
	public void drawingSequenceFrameChanged(DrawingSequence sequence) {
		icon.draw();
	}
	
	public void drawingSequenceCompleted(DrawingSequence sequence) {
		icon.draw();
	}



	/**
	 * @return whether the action is complete.
	 */
	public boolean isComplete() {
		return _complete;
	}
	
}
