/*
 * Abstract dialog for composing and sending a dinglet; outgoing history rules come from
 * EventDialog. addAddressee builds a "To" row whose button shows the dinglet's primary peer.
 * Clicking the button opens the parent's popup menu, retargeted here, and picking an entry arrives
 * as an "Address-To" command that sets the peer and refreshes the button. Send runs doSend: it
 * checks the addressee, then subclass validation, disposes the dialog and calls sendDinglet.
 * sendDinglet copies form data into the dinglet, records the message area size, sends, and saves
 * history.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.EtchedLabel;
import welrovik.ding.ui2.widgets.TreeNode;
import welrovik.util.Debug;

import java.util.Vector;

import netscape.application.Bitmap;
import netscape.application.Button;
import netscape.application.Color;
import netscape.application.Font;
import netscape.application.Rect;
import netscape.application.TextField;
import netscape.application.View;

abstract public class EventComposer extends EventDialog
    implements PopupMenuProviderI
{
    public static final String SEND_CMD  = "Send";
    public static final String CLEAR_CMD = "Clear";

    /**
     * Set by setNodes; FileComposer.postShow reads it and treats each element as a PeerVizCard.
     */
    Vector nodes;
    /**
     * Created only in addAddressee; _updateAddresseeView uses it without a null check, so
     * addAddressee must run before any "Address-To" command arrives.
     */
    private DingButton _addresseeView;

    public EventComposer()
    {
    }

    public EventComposer(Dinglet di)
    {
        super( di );
    }

    public void postShow() {
	super.postShow();
    }

    public void addToField()
    {
	addAddressee("To:");
    }

    public void addAddressee(String title)
    {
        EtchedLabel to = new EtchedLabel();
        // Keeps the label's current font family but forces bold at 14 points.
        to.setFont( Font.fontNamed( to.font().name(), Font.BOLD, 14 ) );
        to.setStringValue( title );

        _addresseeView = (DingButton)(DingButton.createIconBarButton(0,0,2,2));
        // Makes the button call getMenu below for its popup.
        _addresseeView.setMenuProvider( this );
        _addresseeView.setImagePosition( 0 );
        // Filled in before the button is added, so its minSize already reflects the current
        // addressee.
        _updateAddresseeView();

        addIcon( getIcon() );
        addPad  ( 6 );
        addComponent( to );
        addComponent( _addresseeView );
    }

    public PopupMenu getMenu()
    {
        // Borrows the menu from the dinglet's parent, which must implement PopupMenuProviderI or
        // the cast throws; retargeting it to this composer sends the chosen entry to
        // performCommand here.
        PopupMenu menu = ((PopupMenuProviderI)(dinglet.parent())).getMenu();
        menu.setTarget( this );
        return menu;
    }

    private void _updateAddresseeView()
    {
        // With no primary peer, the button shows a prompt in the offline color and font with no
        // image.
        if ( dinglet.primaryPeerCard() == null )
        {
            _addresseeView.setImage( null );
            _addresseeView.setTitleColor( new Color(DingPrefs.offlineColor()) );
            _addresseeView.setFont ( Font.fontNamed( DingPrefs.offlineFont() ));
            _addresseeView.setTitle( "[click here to address]" );
        } else {
            // A throwaway PeerNode for the card supplies the same image, color, font and text a
            // tree node for that peer would show.
            VizCardNode node =
                new PeerNode( null, dinglet.primaryPeerCard() );
            _addresseeView.setImage    ( node.getImage() );
            _addresseeView.setTitleColor( node.getColor() );
            _addresseeView.setFont     ( node.getFont() );
            _addresseeView.setTitle    ( node.getText() );
        }
        // Width follows the content's minimum width; height is fixed at 20.
        _addresseeView.sizeTo( _addresseeView.minSize().width, 20 );
    }

    public void preshow() {
        super.preshow();
        if ( keepSelector != null )
        {
            Debug.println("EventComposer.bounds().width ="+bounds().width);
            Debug.println("keepSelector.width() ="+keepSelector.width());
            Debug.println("keepSelector.bounds() ="+keepSelector.bounds());
            // Right-aligns the keep selector 3 pixels inside the dialog's right edge, keeping its
            // y; e.g. dialog width 400 and selector width 60 give x = 337.
            keepSelector.
                moveTo( bounds().width - 3 - keepSelector.width(),
                        keepSelector.bounds().y );
            Debug.println("EventComposer.bounds().width ="+bounds().width);
            Debug.println("keepSelector.width() ="+keepSelector.width());
            Debug.println("keepSelector.bounds() ="+keepSelector.bounds());
        }
    }


    /**
     * Return false to keep the dialog open; doSend calls it only after the addressee check passes.
     */
    abstract protected boolean validateDingletData();
    /**
     * Must copy the form's fields into the dinglet; sendDinglet calls it just before sending.
     */
    abstract protected void setDingletData();

    public void performCommand(String cmdStr, Object arg)
    {
        if ( "Address-To".equals(cmdStr) )
        {
            // The argument must be a TreeNode whose model is a PeerVizCard, or the casts throw.
            dinglet.setPrimaryPeer( (PeerVizCard)((TreeNode)arg).getModel() );
            _updateAddresseeView();
        } else if ( SEND_CMD.equals(cmdStr) )
        {
            doSend();
        } else if ( CLEAR_CMD.equals(cmdStr) )
        {
            doClear();
        } else
            super.performCommand( cmdStr, arg );
    }


    public void doSend()
    {
        // Either failed check returns with the dialog still open and nothing sent.
        if ( dinglet.primaryPeerCard() == null )
        {
            Alert.notify( "You must enter an addressee." );
            return;
        } else if ( !validateDingletData() )
            return;

        setFinalizingEvent( true );

        dispose();
        sendDinglet();
    }

    public void doClear()
    {
        if ( Alert.confirm( "Clear the message area?" ))
            clearMessageArea();
    }


    /**
     * Send the current Dinglet, and possibly place an instance
     * of it in the outbox history store.
     */
    public void sendDinglet()
    {
        // Set again because sendDinglet is public and can be called without going through doSend.
        setFinalizingEvent( true );

        if ( dinglet != null )
        {
            setDingletData();

            // Saves the message area's pixel size as strings, which EventDialog.preshow reads back
            // to size a dialog showing this dinglet.
            if ( messageScroller != null )
            {
                Rect r = messageScroller.bounds();
                dinglet.setProperty( MESSAGE_DISPLAY_WIDTH,
                                     String.valueOf(r.width) );
                dinglet.setProperty( MESSAGE_DISPLAY_HEIGHT,
                                     String.valueOf(r.height) );
            }

            dinglet.send();

            // isIncoming is false here, so this stores the dinglet in history only when the keep
            // selector is checked.
            saveHistory( true );
        }
    }

    protected Bitmap keeperImage() {
	return Bitmap.bitmapNamed( DingPrefs.outboxImage() );
    }

    /**
     * False sends updateHistory down its outbox branch and keeps setAddressee from adding the
     * unverified suffix.
     */
    protected boolean isIncoming() {
	return false;
    }

    public void setNodes(Vector nodes) {
        this.nodes = nodes;
    }

    public Vector getNodes() {
        return nodes;
    }
}
