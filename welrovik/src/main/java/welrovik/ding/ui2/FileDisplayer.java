/*
 * Shows an incoming file offer and sends the sender an answer through the FileXferDinglet.
 * constructContent builds the layout, and the caller then fills the name, size and message through
 * the setters. The buttons and posthide share the _answered flag, so posthide refuses only an
 * offer that has not yet been answered. An offer reopened from history starts out answered, with
 * both buttons disabled.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.dinglet.FileXferDinglet;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.EtchedLabel;

import netscape.application.Bitmap;
import netscape.application.Button;
import netscape.application.Font;

/**
 * The incoming file offer: sender, file name, size and message, with Accept and Refuse. The
 * sender waits for an answer, so closing the window any other way refuses the file.
 */
public class FileDisplayer extends EventDisplayer
{
    /**
     * Each button is added with one of these strings, and performCommand matches the same string
     * to pick the answer.
     */
    public static final String ACCEPT_CMD = "Accept";
    public static final String REFUSE_CMD = "Refuse";

    // No initializers: constructContent runs inside the superclass constructor.
    private DingTextField _filenameField;
    private DingTextField _fileSizeField;
    /**
     * True once an answer has been sent, or from the start for a reconstituted offer; posthide
     * refuses the file only while this is false.
     */
    private boolean _answered;

    public FileDisplayer( FileXferDinglet dinglet )
    {
        super( dinglet );
    }

    protected String getTitle()
    {
        return "Incoming File...";
    }

    protected Bitmap getIcon()
    {
        return Bitmap.bitmapNamed( DingPrefs.fileImage() );
    }

    protected boolean defaultKeepState()
    {
        return DingPrefs.inboxKeepFiles();
    }

    protected void constructContent()
    {
        startComponents();
        addFromField();
        addPad( 20 );
        _fileSizeField = _addField( "Size:", 50 );
        addPad( 20 );
        addKeepSelector();
        newComponentRow();

        addPad( 25 );
        _filenameField = _addField( "Filename:", 200 );
        newComponentRow();

        addMessageArea();
        messageArea.setEditable( false );
        endComponents();

        Button accept = addButton( ACCEPT_CMD );
        Button refuse = addButton( REFUSE_CMD );
        // A file offer seen again from history can no longer be answered.
        if ( dinglet.isReconstituted() )
        {
            accept.setEnabled( false );
            refuse.setEnabled( false );
            _answered = true;
        }
    }

    /**
     * Adds a bold 14-point label and a read-only, unselectable, transparent field 16 pixels high
     * to the current row. The field is returned so the setters can fill it later.
     */
    private DingTextField _addField( String title, int width )
    {
        EtchedLabel label = new EtchedLabel( title );
        label.setFont( Font.fontNamed( label.font().name(), Font.BOLD, 14 ) );
        DingTextField field = new DingTextField( 0, 0, width, 16 );
        field.setTransparent( true );
        field.setEditable( false );
        field.setSelectable( false );
        addComponent( label );
        addComponent( field );
        return field;
    }

    public void setMessageText( String text )
    {
        // The text is shown as a reply block headed by the offer's time stamp and the sender's
        // local name.
        messageArea.setReply( dinglet.getTimeStamp(), dinglet.primaryPeerCard().getLocalName(),
                              text );
    }

    public void setFilename( String filename )
    {
        _filenameField.setStringValue( filename );
    }

    public void setFileSizeString( String kilobytes )
    {
        // The string is shown as given with "KB" appended, so "12" reads "12KB"; no conversion is
        // done.
        _fileSizeField.setStringValue( kilobytes + "KB" );
    }

    public void performCommand( String command, Object arg )
    {
        if ( ACCEPT_CMD.equals( command ) )
            _answer( true );
        else if ( REFUSE_CMD.equals( command ) )
            _answer( false );
        else
            super.performCommand( command, arg );
    }

    private void _answer( boolean accept )
    {
        // This is set before dispose, so that posthide, if it runs while the window closes, finds
        // the offer answered and adds no refusal to this answer.
        _answered = true;
        dispose();
        updateHistory();
        if ( accept )
            ((FileXferDinglet)dinglet).accept();
        else
            ((FileXferDinglet)dinglet).deny();
    }

    /**
     * Closing or cancelling the window without an answer refuses the file.
     */
    public void posthide()
    {
        // Reached on every hide. Only an unanswered offer is refused here, and the flag is set
        // first so a second hide sends nothing more.
        super.posthide();
        if ( !_answered )
        {
            _answered = true;
            ((FileXferDinglet)dinglet).deny();
        }
    }
}
