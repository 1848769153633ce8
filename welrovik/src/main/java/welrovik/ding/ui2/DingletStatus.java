package welrovik.ding.ui2;

import welrovik.ding.ui2.widgets.EtchedLabel;

import netscape.application.Button;
import netscape.application.ContainerView;
import netscape.application.DrawingSequence;
import netscape.application.DrawingSequenceOwner;
import netscape.application.Font;
import netscape.application.ImageSequence;

/**
*  this is the base class for busy showing dialogs
*  init with a title and an optional dialog width
*/
public class DingletStatus extends Dialog implements DrawingSequenceOwner
{
   /**
    * Stays null until notifyOnCancel. Without it, Cancel only closes the dialog.
    */
   protected ProgressAdmirer pa;
   ContainerView icon;
   public ImageSequence seq;
   protected int width = 300;
   protected EtchedLabel msgText;
   protected Button cancelButton;
   protected Button hideButton;
   private boolean _complete = false;

   public DingletStatus( String title ) 
   {	
	   this(title, 300);
   }

   public DingletStatus( String title, int statusWidth ) 
   {  
	  width = statusWidth;
	  this.setTitle( title );

	    ImageSequence s = new ImageSequence();
	    s.setPlaybackMode( DrawingSequence.FORWARD_LOOP );
	    s.setOwner( this );
	    seq = s;

	    s.addImagesFromName( "logoframes/frame1.gif", 12 );
	    s.setFrameRate(122);
	    s.setResetOnStop(true);

	    icon = new ContainerView(0,0,32+2,32+2);
	    icon.setImage(s);
	    msgText = new EtchedLabel( 90,25,16,125);
	    msgText.setFont(new Font("Helvetica",Font.BOLD,12));
	    msgText.setTransparent(true);
	    msgText.setEditable(false);
	    this.setStatusMsg("Waiting for your party to answer ...");

	    return;
   }

   protected void layoutDialog() 
   {
   	super.layoutDialog();

   	this.startComponents();
   	    this.addComponent(icon);
	    this.addPad(12);
    	    this.addComponent(msgText);
   	this.endComponents();

   	// Button titles double as the command names tested in performCommand, so they must match those
   	// strings.
   	cancelButton = this.addButton("Cancel");
   	hideButton = this.addButton("Hide");
   }

   public void postShow() 
   { 
	    seq.start();
   }

   public void performCommand(String commandName, Object clientData)
   {
	   if ("Cancel".equals(commandName)) {
		   // The listener is told only before completion. After showCloseUI the button reads "OK"
		   // and _complete blocks the notification.
		   if (!_complete && (pa != null)) {
		       pa.actionCancelled();
		   }
		   super.performCommand(commandName, clientData);
		   return;
	   }
	   if ("Hide".equals(commandName)) {
		   // Hide closes the dialog without notifying pa.
		   hide();
	   }
	   super.performCommand(commandName, clientData);
   }

   public void setStatusMsg( String s )
   {
	   msgText.setStringValue( s );
	   msgText.setDirty(true);
	   msgText.draw();
   }

    /**
     * Any component that wants to enable the 'Cancel' button on the status
     * dialog can register itself using this interface.  The actionCancelled()
     * method will be invoked on the registered object when the cancel
     * function is performed.
     * 
     * @param pa
     */
   public void notifyOnCancel( ProgressAdmirer pa )
   {
	   this.pa = pa;
   }

   public void showCloseUI() 
   {
       seq.reset();	// final view state
       icon.draw();
       cancelButton.setTitle("OK");
       // From here on, Cancel no longer reaches pa.actionCancelled().
       _complete = true;
   }

   /**
    * sets the msg text and redraws
    * 
    * @param s
    */
   public void showFinalStatus(String s)
   {
	   // Stops the animation, shows the message, then switches to the closing buttons.
	   seq.stop();
	   setStatusMsg(s);
	   showCloseUI();
   }

   void sizeToFit() {
       super.sizeToFit();
       // Enforces width as a minimum. Example: a fitted width of 240 with width 300 becomes 300.
       if (bounds().width < width) {
        sizeTo(width, bounds().height);
       }
       if (bounds().x == 0) {
        // Center a window that is still at the left screen edge.
        center();
       }
   }
    
    public void drawingSequenceFrameChanged( DrawingSequence seq )
    {
        // Once the dialog is hidden the sequence stops; postShow starts it again.
        if (!isVisible()) {
            seq.stop();
            return;
        }
        // The icon is redrawn on every frame so the animation shows.
        icon.draw();
    }

    public void drawingSequenceCompleted(DrawingSequence seq)
    {
        icon.draw();
    }

}
