package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Main;
import welrovik.ding.dinglet.IMDinglet;

import netscape.application.Bitmap;

/**
 * The window for a received instant message: the sender, the message and Reply / OK.
 */
public class IMDisplayer extends EventDisplayer
{
    public IMDisplayer( IMDinglet dinglet )
    {
        super( dinglet );
    }

    public String getTitle()
    {
        return "Instant Message...";
    }

    public Bitmap getIcon()
    {
        return Bitmap.bitmapNamed( DingPrefs.imImage() );
    }

    protected boolean defaultKeepState()
    {
        return DingPrefs.inboxKeepIMs();
    }

    public void constructContent()
    {
        startComponents();
        addFromField();
        addPad( 125 );
        addKeepSelector();
        newComponentRow();

        addMessageArea();
        endComponents();

        // The message is shown as a reply block headed by the sender and the time it was sent.
        messageArea.setEditable( false );
        messageArea.setReply( dinglet.getTimeStamp(), dinglet.primaryPeerCard().getLocalName(),
                              dinglet.messageText() );

        addButton( REPLY_CMD );
        setDefaultButton( addButton( OK_CMD ) );
    }

    public void performCommand( String command, Object arg )
    {
        if ( REPLY_CMD.equals( command ) )
            doReply();
        else
            super.performCommand( command, arg );
    }

    /**
     * Closes this window as OK does and opens a composer to the sender, quoting this message.
     */
    public void doReply()
    {
        doPositive();
        IMDinglet reply = new IMDinglet();
        reply.setPrimaryPeer( dinglet.primaryPeerCard() );
        reply.setParent( Main.getMain() );
        IMComposer composer = new IMComposer( reply );
        composer.setReply( dinglet.getTimeStamp(), dinglet.primaryPeerCard().getLocalName(),
                           dinglet.messageText() );
        composer.show();
    }
}
