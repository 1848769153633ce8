/*
 * Abstract base for a resizable dialog that shows one dinglet. The constructor stores the dinglet,
 * sets the title and minimum size, then calls the subclass's constructContent, which assembles
 * rows from the helpers here: addressee label, keep-copy check button and an HTML message area in
 * a scroll group. preshow enlarges the dialog so the message area regains a size saved as dinglet
 * properties, clamped to the dialog's min and max size. OK and cancel both end the dialog; OK and
 * saveHistory call updateHistory, which adds or removes the dinglet in the peer's history store
 * based on direction and the keep selector.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;
import welrovik.ding.client.HistoryStore;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.DingHtmlView;
import welrovik.ding.ui2.widgets.DingScrollGroup;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.EtchedLabel;

import java.util.Date;

import netscape.application.BezelBorder;
import netscape.application.Bitmap;
import netscape.application.Button;
import netscape.application.Color;
import netscape.application.ExternalWindow;
import netscape.application.Font;
import netscape.application.Rect;
import netscape.application.ScrollBar;
import netscape.application.ScrollGroup;
import netscape.application.Size;
import netscape.application.TextField;
import netscape.application.TextView;
import netscape.application.View;

abstract public class EventDialog extends Dialog
{
    /**
     * Applied as the dialog's minimum size in the constructor, and so also acts as a lower bound
     * in preshow through minSize().
     */
    public static final Size  MIN_SIZE = new Size(200,150);
    public static final String REPLY_CMD = "Reply";

    /**
     * Name shown by addAddressee when the dialog has no dinglet.
     */
    public static String DefaultAddressee="Unknown";

    /**
     * Keys for the message area size in pixels, stored as decimal strings;
     * EventComposer.sendDinglet writes them and preshow reads them.
     */
    public static final String MESSAGE_DISPLAY_WIDTH="message.display.width";
    public static final String MESSAGE_DISPLAY_HEIGHT="message.display.height";

    //
    // View Members
    //

    protected Dinglet dinglet;
    protected DingHtmlView     messageArea;
    protected DingScrollGroup  messageScroller;
    /**
     * Stays null unless addKeepSelector runs; isKeeper is then false and setIsKeeper does nothing.
     */
    protected DingButton       keepSelector;
    protected DingTextField    nameView;

    /**
     * Set by doCancel and by a composer's send; read only through isFinalizingEvent.
     */
    private boolean _finalizingEvent = false;

    //
    // Public interface
    //

    public EventDialog()
    {
    this(null);
    }

    public EventDialog(Dinglet dinglet)
    {
        setDinglet( dinglet );

        // Calls the subclass override during construction, before the subclass constructor's body
        // has run.
        setTitle( getTitle() );
        setResizable( true );
	setMinSize( MIN_SIZE.width, MIN_SIZE.height );

        // Runs last, after the dinglet is stored, so content builders can read it; it still runs
        // before any subclass constructor body.
        constructContent();
    }


    protected void layoutDialog()
    {
        super.layoutDialog();
    }

    /**
     * Adjust window size before displaying, so the message area gets
     * the display size stored in the dinglet, within the min and max sizes.
     */
    public void preshow()
    {
        super.preshow();

        // Only resizes when the scroller sits in this dialog's own view tree and there is a
        // dinglet to read sizes from.
        if ( (messageScroller != null) &&
             (messageScroller.rootView() == rootView()) &&
             (dinglet != null) )
        {
            // Figure out how much extra space we need inside
            // this dialog, to do in full justice to its message area.

            String v1, v2;

            int    mdWidth = 0, mdHeight = 0;

            // A non-numeric stored value makes Integer.valueOf throw NumberFormatException.
            if ( (v1=dinglet.getProperty(MESSAGE_DISPLAY_WIDTH)) != null )
                mdWidth = Integer.valueOf(v1).intValue();
            if ( (v2=dinglet.getProperty(MESSAGE_DISPLAY_HEIGHT)) != null )
                mdHeight = Integer.valueOf(v2).intValue();

            // With neither size stored, or both zero or negative, the dialog keeps its current
            // size.
            if ( (mdWidth > 0) || (mdHeight > 0) )
            {
                // Set desired width & height for overall dialog,
                // but apply those caps and also minima of minWidth & minHeight.

                Rect  me     = bounds();
                Size  minDim = minSize();
                Size  maxDim = maxSize();
                Rect  ms     = messageScroller.bounds();

                // The space the dialog uses around the scroller; adding it to the wanted scroller
                // size gives the dialog size.
                int diffX = me.width  - ms.width;
                int diffY = me.height - ms.height;

                // if width is <= 0, the message scroller is in control
                if (mdWidth <= 0) mdWidth = ms.width;
                // ditto for height
                if (mdHeight <= 0) mdHeight = ms.height;

                // Example: dialog 400x300 with scroller 318x125 gives diff 82x175; stored width
                // 500 and no height gives 582x300 before the max caps, and min 200x150 changes
                // nothing.
                int    newX = Math.max(minDim.width,  mdWidth  + diffX);
                int    newY = Math.max(minDim.height, mdHeight + diffY);

                newX = Math.min(newX, maxDim.width);
                newY = Math.min(newY, maxDim.height);

                sizeTo( newX, newY );
                // Resizing can push the window past the screen edge, so it is repositioned
                // afterwards.
                adjustPositionOnscreen();
            }
        }
    }


    //
    // Addressee / Address related stuff
    //

    public void addAddressee(String title)
    {
        String name = DefaultAddressee;
        if ( dinglet != null )
        {
            // With a dinglet, its primary peer card is read directly, so that card must be set.
            name =
                dinglet.primaryPeerCard().getLocalName() +
                (dinglet.isAuthenticated() ? "" : " (unverified)");
        }

        EtchedLabel to = new EtchedLabel();
        to.setFont( Font.fontNamed( to.font().name(), Font.BOLD, 14 ) );
        to.setStringValue( title );
        // Read-only, transparent field; addressee() reads it back and setAddressee overwrites it.
        nameView = new DingTextField(0,0,120,16);
        nameView.setStringValue( name );
        nameView.setTransparent( true );
        nameView.setEditable( false );
        nameView.setSelectable( false );

        addIcon( getIcon() );
        addPad  ( 6 );
        addComponent( to );
        addComponent( nameView );
    }



    //
    // Message Area related stuff
    //

    public void addKeepSelector()
    {
	Bitmap  trashBitmap = Bitmap.bitmapNamed( DingPrefs.trashImage() );

        keepSelector = (DingButton)DingButton.createCheckButton(0,0,100,16);

        // The trash bitmap is the button's image and keeperImage its alt image.
        keepSelector.setAltImage( keeperImage() );
        keepSelector.setImage( trashBitmap );
        // Sized after both images are set so its minimum size covers them.
        keepSelector.sizeToMinSize();

        keepSelector.setState( defaultKeepState() );

        // Lets the left margin grow on resize so the button stays at the right edge.
        keepSelector.setHorizResizeInstruction( View.LEFT_MARGIN_CAN_CHANGE );
        keepSelector.setTip("Keep a Copy");
	keepSelector.setTarget( this );
	// Disabled for reconstituted dinglets, which updateHistory also skips; this line needs a
	// non-null dinglet.
	keepSelector.setEnabled( !dinglet.isReconstituted() );
        addComponent( keepSelector );
    }


    public void addMessageArea()
    {
        messageScroller = new DingScrollGroup(0,0,318,125);
        messageScroller.setHorizScrollBarDisplay( 0 );
        messageScroller.setVertScrollBarDisplay( 2 );
        messageScroller.setBorder( new BezelBorder( BezelBorder.GROOVED,
                                                    Color.lightGray ));
        // Only the message text is loaded from the dinglet; an absent message leaves the view
        // empty.
        messageScroller.scrollView().setBackgroundColor( Color.white );
        messageScroller.setBuffered( true );
        messageArea = new DingHtmlView(0,0,200,100);
        messageScroller.setContentView( messageArea );

        if ( (dinglet != null) && (dinglet.messageText() != null) )
            setMessage( dinglet.messageText() );

        messageScroller.setHorizResizeInstruction( View.WIDTH_CAN_CHANGE );
        messageScroller.setVertResizeInstruction( View.HEIGHT_CAN_CHANGE );
        addComponent( messageScroller );

        // Focus goes to the message area only when it accepts typing.
        if ( messageArea.isEditable() )
            messageArea.setFocusedView();

	messageArea.setTarget( this );
    }

    public void moveMessageAreaInsertionPointToEnd()
    {
        messageArea.moveInsertionPointToEnd();
    }

    public void scrollMessageAreaToEnd()
    {
        ScrollBar sb = messageScroller.vertScrollBar();
        // No vertical scroll bar means nothing to scroll, so the call is skipped.
        if ( sb != null )
            sb.setScrollPercent(1.0f);
    }

    public void setReply( Date date, String messageId, String oldStuff )
    {
        messageArea.setReply( date, messageId, oldStuff );
    }

    public void performCommand( String command, Object arg )
    {
	// OK goes through doPositive, so history is updated before the dialog closes.
	if ( "OK".equals( command ) )
            doPositive();
	else if ( (arg != null) && ( arg == keepSelector ))
	    keepSelector.setTip(keepSelector.state() ? "Keep a Copy" :
                                "Discard Copy");
	else
	    super.performCommand( command, arg );
    }


    public void doCancel()
    {
        // Flag is set before the superclass closes the dialog.
        setFinalizingEvent( true );
        super.doCancel();
    }

    public void doPositive()
    {
	updateHistory();
        super.doPositive();
    }

    public void saveHistory(boolean confirmKeep)
    {
	// Does the same as updateHistory, whatever confirmKeep is.
	updateHistory();
    }

    public void updateHistory()
    {
        // Does nothing without a dinglet or for a reconstituted dinglet.
        if ( (dinglet != null) && !dinglet.isReconstituted() )
        {
            if ( isIncoming() )
            {
                HistoryStore  hStore = HistoryStore.getHistoryFile(
                    dinglet.primaryPeerCard() );

                // Unchecked removes the dinglet; checked stores it only if absent, so a dinglet
                // already in the store is not added twice.
                if ( !isKeeper() )
                    hStore.remove( dinglet );
                else if ( !hStore.contains( dinglet ) )
                {
                    // Direction is recorded on the dinglet before it is stored.
                    dinglet.setIncoming( isIncoming() );
                    dinglet.storeOn( hStore );

                }
            } else {
                // outbox
                if ( isKeeper() )
                {
                    dinglet.setIncoming( isIncoming() );
                    dinglet.storeOn( HistoryStore.getHistoryFile(
                        dinglet.primaryPeerCard() ) );
                }
	    }
        }
    }

    //
    // Accessors
    //

    public Dinglet dinglet()
    {
        return dinglet;
    }

    public void setDinglet( Dinglet d )
    {
	dinglet = d;
    }

    public String message()
    {
        // Leading and trailing whitespace is dropped from the returned text.
        return messageArea.string().trim();
    }

    public void setMessage(String m)
    {
        messageArea.setString(m);
    }

    public String addressee()
    {
        return nameView.stringValue().trim();
    }


    public void  setAddressee(String name)
    {
	String modifier = "";

        // The unverified suffix is only added for incoming, unauthenticated dinglets.
        if ( (dinglet != null) && isIncoming() )
            modifier = (dinglet.isAuthenticated()) ? "" : " (unverified)";
        nameView.setStringValue(name+modifier);
    }

    public boolean  isKeeper()
    {
        if ( (keepSelector != null) && keepSelector.state() )
            return true;
        return false;
    }

    public void     setIsKeeper( boolean  flag )
    {
        if ( keepSelector != null)
            keepSelector.setState( flag );
    }

    /**
     * Set an internal state which indicates if this
     * creates some sort of finalizing event (like send).
     */
    public void setFinalizingEvent( boolean flag )
    {
        _finalizingEvent = flag;
    }

    public boolean isFinalizingEvent()
    {
        return _finalizingEvent;
    }


    public void clearMessageArea()
    {
        setMessage("");
    }


    abstract protected String getTitle();
    abstract protected Bitmap getIcon();
    abstract protected boolean defaultKeepState();
    abstract protected Bitmap keeperImage();
    abstract protected void   constructContent();
    abstract protected boolean isIncoming();
}
