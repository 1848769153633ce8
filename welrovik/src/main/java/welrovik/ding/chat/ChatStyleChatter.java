/*
 * Lays out a chat window with the transcript at the top left, the peer list at the right and the
 * input line across the bottom, all sized from BASE_MAIN_SIZE. ChatEngine, on the main thread,
 * calls addPeer or deletePeer for join and leave events and then print; on a history change it
 * calls clear before the history is printed again. Each peer-list row carries its VizCard as data,
 * which is how later updates find that row.
 */
package welrovik.ding.chat;

import welrovik.ding.ui2.widgets.ChatInputView;
import welrovik.ding.ui2.widgets.DingScrollGroup;
import welrovik.ding.whodp.entities.VizCard;

import netscape.application.BezelBorder;
import netscape.application.Color;
import netscape.application.ContainerView;
import netscape.application.ListItem;
import netscape.application.ListView;
import netscape.application.ScrollBar;
import netscape.application.TextView;
import netscape.application.View;

/**
The "Chat" style of chat window: the transcript, the list of peers at its
right, and the input line below.
*/
public class
ChatStyleChatter
extends
	BaseChatter
{

static final int
	PEER_LIST_WIDTH	= 120,
	INPUT_HEIGHT	= 24;

private ContainerView
_main;

private DingScrollGroup
_transcriptScroller;

TextView
_transcript;

ListView
_peerList;


public
ChatStyleChatter()
{
	// tw and th leave room for the gap plus the peer-list width at the right, and for the gap plus
	// the input height below, so the other views placed flush with the right and bottom edges
	// never overlap the transcript.
	int	w	= BASE_MAIN_SIZE.width,
		h	= BASE_MAIN_SIZE.height,
		tw	= w - PEER_LIST_WIDTH - GAP.width,
		th	= h - INPUT_HEIGHT - GAP.height;

	_main = new ContainerView( 0, 0, w, h );
	_main.setHorizResizeInstruction( 2 );
	_main.setVertResizeInstruction( 16 );

	_transcriptScroller = new DingScrollGroup( 0, 0, tw, th );
	_transcriptScroller.setHorizScrollBarDisplay( 0 );
	_transcriptScroller.setVertScrollBarDisplay( 2 );
	_transcriptScroller.setBorder( new BezelBorder( 2, Color.lightGray ) );
	_transcriptScroller.scrollView().setBackgroundColor( Color.white );
	// The transcript content is 20 narrower than its scroller, as the peer list is at its own
	// scroller.
	_transcript = new TextView( 0, 0, tw - 20, th );
	_transcript.setEditable( false );
	_transcriptScroller.setContentView( _transcript );
	_transcriptScroller.setHorizResizeInstruction( 2 );
	_transcriptScroller.setVertResizeInstruction( 16 );
	_main.addSubview( _transcriptScroller );

	// Starting at w - PEER_LIST_WIDTH with width PEER_LIST_WIDTH, this scroller ends exactly at
	// the right edge, GAP.width past the transcript.
	DingScrollGroup	peerScroller	=
						new DingScrollGroup( w - PEER_LIST_WIDTH, 0, PEER_LIST_WIDTH, th );
	peerScroller.setHorizScrollBarDisplay( 0 );
	peerScroller.setVertScrollBarDisplay( 2 );
	peerScroller.setBorder( new BezelBorder( 2, Color.lightGray ) );
	_peerList = new ListView( 0, 0, PEER_LIST_WIDTH - 20, th );
	peerScroller.setContentView( _peerList );
	peerScroller.setHorizResizeInstruction( 1 );
	peerScroller.setVertResizeInstruction( 16 );
	_main.addSubview( peerScroller );

	// The input line spans the full width, below both scrollers.
	ChatInputView	input	= new ChatInputView( 0, h - INPUT_HEIGHT, w, INPUT_HEIGHT );
	input.setHorizResizeInstruction( 2 );
	input.setVertResizeInstruction( 8 );
	_main.addSubview( input );
	setInput( input );
}


public String
getStyle()
{
	return CHAT_STYLE;
}


public View
getMainView()
{
	return _main;
}


public boolean
showsPeerList()
{
	return true;
}


/**
Append the event to the transcript: text as its lines, other events in
brackets.
*/
public void
print(
	ChatEvent	event )
{
	// Text events are appended as their string with nothing added; every other event gets brackets
	// and a newline here.
	if ( event.getEventType() == ChatEvent.TEXT )
		_transcript.appendString( event.toString() );
	else
		_transcript.appendString( "[" + event + "]\n" );

	// Scrolls to the end after each append so the newest line shows; skipped when the scroller has
	// no vertical bar.
	ScrollBar	bar	= _transcriptScroller.vertScrollBar();
	if ( bar != null )
		bar.setScrollPercent( 1.0f );
}


public void
clear()
{
	_transcript.setString( "" );
}


public void
addPeer(
	VizCard	peer )
{
	// A card already listed is ignored, so repeated joins never add a duplicate row.
	if ( _indexOfPeer( peer ) >= 0 )
		return;
	ListItem	item	= _peerList.addItem();
	item.setTitle( peer.getLocalName() );
	item.setData( peer );
	_peerList.draw();
}


public void
deletePeer(
	VizCard	peer )
{
	int	index	= _indexOfPeer( peer );
	if ( index >= 0 )
	{
		_peerList.removeItemAt( index );
		_peerList.draw();
	}
}


public void
peerInfoChanged(
	VizCard	peer )
{
	int	index	= _indexOfPeer( peer );
	if ( index >= 0 )
	{
		_peerList.itemAt( index ).setTitle( peer.getLocalName() );
		_peerList.draw();
	}
}


private int
_indexOfPeer(
	VizCard	peer )
{
	// Rows match by object identity of their data, not by equals; -1 means the card is not listed.
	for ( int i = 0; i < _peerList.count(); i++ )
		if ( _peerList.itemAt( i ).data() == peer )
			return i;
	return -1;
}

}
