/*
 * An EventComposer subclass for composing and sending an IMDinglet. constructContent lays out a To
 * field, a keep selector, the message area and Send, Clear and Cancel buttons. An empty message
 * fails validation. setDingletData copies the text into the dinglet, and doSend also records the
 * message area's size. Closing with unsent text asks whether to send it first.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.dinglet.IMDinglet;

import netscape.application.Bitmap;
import netscape.application.Rect;

/*
 * The IMComposer brings up a window in which an IM is composed and sent.
 */
public class IMComposer extends EventComposer
{
    //~ Constructors --------------------------------------------------------------------------------------------------------------------------------------

    public IMComposer()
    {
        ;
    }

    public IMComposer( IMDinglet dinglet )
    {
        super( dinglet );
    }

    //~ Methods -------------------------------------------------------------------------------------------------------------------------------------

    // ----------------------------------------------------------------------------------------------
    // -- Overridden AppKit methods
    // ----------------------------------------------------------------------------------------------

    /*
     * Ask whether to send an unsent message before closing
     */
    public boolean mayHide()
    {
        // Closing is allowed without asking when the dinglet is reconstituted, the event is
        // finalizing, or there is no text.
        if( ( dinglet() != null && dinglet.isReconstituted() )
            || ( isFinalizingEvent() )
            || ( message()
                 .length() == 0 ) )
        {
            return( true );
        }

        Dialog cd = new Alert( Alert.CONFIRM_TYPE | Alert.CANCELLABLE,
                               "Send out the instant message before closing?" );
        Rect r = bounds();
        cd.showCenteredAt( r.midX(), r.midY(), true );
        int response = cd.result();
        // Yes sends the message and then closes. Cancel keeps the window open. Any other answer
        // closes without sending.
        if( response == YES_RESULT )
        {
            sendDinglet(); // send if OK
        }
        if( response == CANCEL_RESULT )
        {
            return( false ); // just cancel if cancel button
        }
        return( true );
    }

    public void postShow()
    {
        super.postShow();
    }

    public void performCommand( String command,
                                Object arg )
    {
        if( "hide".equals( command ) )
        {
            hide();
        }
        else
        {
            super.performCommand( command, arg );
        }
    }

    // ----------------------------------------------------------------------------------------------
    // -- Overridden EventComposer methods
    // ----------------------------------------------------------------------------------------------

    /**
     * Set the width and height info in the Dinglet
     */
    public void doSend()
    {
        // The cast requires the dinglet to be an IMDinglet. The message area's size is stored
        // before the superclass send runs.
        IMDinglet ding = (IMDinglet)dinglet;
        ding.setRecWidth( messageArea.width() );
        ding.setRecHeight( messageArea.height() );
        super.doSend();
    }

    protected boolean validateDingletData()
    {
        // An empty message shows an error and returns false, so nothing is sent.
        if( message().length() == 0 )
        {
            Alert.error( "Please enter a message." );
        }
        return( message().length() > 0 ? true : false );
    }

    public void setDingletData()
    {
        // When there is no dinglet, the text is not stored anywhere.
        if( dinglet != null )
        {
            ( (IMDinglet)dinglet ).setMessageText( message() );
        }
    }

    public String getTitle()
    {
        // ### internationalize
        return( "Send Instant Message..." );
    }

    public Bitmap getIcon()
    {
        return( Bitmap.bitmapNamed( DingPrefs.imImage() ) );
    }

    /**
     * IM is initialized to the Outbox setting.
     */
    protected boolean defaultKeepState()
    {
        // The keep selector starts from the outbox preference for IMs.
        return( DingPrefs.outboxKeepIMs() );
    }

    protected Bitmap keeperImage()
    {
        return( Bitmap.bitmapNamed( DingPrefs.outboxImage() ) );
    }

    public void constructContent()
    {
        // The To field, padding and keep selector form the first row. newComponentRow puts the
        // message area on its own row. The buttons are added after endComponents.
        startComponents();
        addToField();
        addPad( 125 );
        addKeepSelector();
        this.newComponentRow();

        addMessageArea();
        endComponents();

        addButton( "Send" );
        addButton( "Clear" );
        addButton( "Cancel" );
    }
}
