package welrovik.ding.chat;

import welrovik.ding.client.DingPreferences;
import welrovik.ding.client.Main;
import welrovik.ding.ui2.DingSoundSet;
import welrovik.ding.ui2.DingWindow;
import welrovik.ding.whodp.entities.HostedVizCard;

import com.objectspace.jgl.Array;
import com.objectspace.jgl.HashMap;

import java.security.SecureRandom;

import netscape.application.Size;
import netscape.application.Target;
import netscape.application.Window;
import netscape.application.WindowOwner;

/**
One chat session: its participants (through the <code>PeerLinkManager</code>),
its history and its window. Sessions are registered by session ID, which
the participants share, and by display name, which the chat composer and
displayer offer to pick from. Events reach the window on the main thread,
in the order they came.
*/
public class
ChatEngine
implements
	ChatHistoryOwner,
	Target,
	WindowOwner
{

static final String
	OPEN_WINDOW_CMD = "ChatEngine.openWindow",
	SHOW_EVENT_CMD = "ChatEngine.showEvent";

public static final Size
	BASE_CHATTER_SIZE = new Size( 420, 280 );

private static HashMap
	_sessionIDMap = new HashMap(),
	_displayNameMap = new HashMap();

private static SecureRandom
	_random = new SecureRandom();

private HostedVizCard
_user;

private PeerLinkManager
_links;

private String
_sessionID,
_displayName;

private boolean
	_private = false,
	_uiHasInited = false,
	_shutDown = false;

private ChatOptions
_options = new ChatOptions();

BaseChatter
_chatter;

ChatHistory
_history = new ChatHistory( this );

DingWindow
_window;


/**
A new session, registered under a new session ID.
*/
public
ChatEngine(
	HostedVizCard	user,
	PeerLinkManager	links )
{
	_user = user;
	_links = links;
	links.setEngine( this );
	setSessionID( Long.toString( _random.nextLong() & Long.MAX_VALUE, 36 ) );
}


public static ChatEngine
sessionForID(
	String	sessionID )
{
	if ( sessionID == null )
		return null;
	synchronized ( _sessionIDMap )
	{
		return (ChatEngine) _sessionIDMap.get( sessionID );
	}
}


public static HashMap
getSessionIDMap()
{
	return _sessionIDMap;
}


public static HashMap
getDisplayNameMap()
{
	return _displayNameMap;
}


public String
getSessionID()
{
	return _sessionID;
}


/**
Register this session under <code>sessionID</code> instead of its old ID.
*/
public void
setSessionID(
	String	sessionID )
{
	synchronized ( _sessionIDMap )
	{
		if ( _sessionID != null && _sessionIDMap.get( _sessionID ) == this )
			_sessionIDMap.remove( _sessionID );
		_sessionID = sessionID;
		if ( !_shutDown )
			_sessionIDMap.put( sessionID, this );
	}
}


public String
getDisplayName()
{
	return _displayName;
}


/**
Register this session under <code>name</code>, numbered if another
session has that name already.
*/
public void
setDisplayName(
	String	name )
{
	synchronized ( _displayNameMap )
	{
		if ( _displayName != null && _displayNameMap.get( _displayName ) == this )
			_displayNameMap.remove( _displayName );
		String	unique	= name;
		for ( int n = 2; _displayNameMap.get( unique ) != null; n++ )
			unique = name + " (" + n + ")";
		_displayName = unique;
		_displayNameMap.put( unique, this );
	}
}


public boolean
isPrivate()
{
	return _private;
}


public void
setPrivate(
	boolean	isPrivate )
{
	_private = isPrivate;
}


public HostedVizCard
getUser()
{
	return _user;
}


public PeerLinkManager
getLinkManager()
{
	return _links;
}


public ChatOptions
getOptions()
{
	return _options;
}


/**
The peers currently in the session.
*/
public Array
getPeers()
{
	return (Array) _links.getPeers();
}


public boolean
uiHasInited()
{
	return _uiHasInited;
}


/**
Open the session's window (on the main thread); later calls do nothing.
*/
public synchronized void
startup()
{
	if ( _uiHasInited || _shutDown )
		return;
	_uiHasInited = true;
	Main.getMain().performCommandInMainThread( this, OPEN_WINDOW_CMD, null, true );
}


private void
_openWindow()
{
	_chatter = BaseChatter.newChatter( _options.style, this );
	_window = new DingWindow();
	_window.setTitle( "Chat: " + getDisplayName() );
	Size	size	= _window.windowSizeForContentSize(
						BASE_CHATTER_SIZE.width, BASE_CHATTER_SIZE.height );
	_window.sizeTo( size.width, size.height );
	_window.addSubview( _chatter.getMainView() );
	_window.setOwner( this );
	_window.center();
	_window.show();
	_chatter.postshow();
}


/**
Leave the session: tell the peers, drop the links, unregister the session
and close its window.
*/
public void
shutdown()
{
	synchronized ( this )
	{
		if ( _shutDown )
			return;
		_shutDown = true;
	}
	_links.leave();
	synchronized ( _sessionIDMap )
	{
		if ( _sessionIDMap.get( _sessionID ) == this )
			_sessionIDMap.remove( _sessionID );
	}
	synchronized ( _displayNameMap )
	{
		if ( _displayName != null && _displayNameMap.get( _displayName ) == this )
			_displayNameMap.remove( _displayName );
	}
	if ( _window != null )
		_window.dispose();
}


/**
Process an event from the network.
*/
public void
handleEvent(
	ChatEvent	event )
{
	switch ( event.getEventType() )
	{
		case ChatEvent.LEAVE :
			// While the peer is still linked, dropping the link reports the leave.
			if ( getPeers().contains( event.getOrigin() ) )
			{
				_links.severLinkToPeer( event.getOrigin() );
				return;
			}
			break;

		case ChatEvent.ALERT :
			DingSoundSet.play( DingPreferences.SOUND_CHAT_ALERT_PATH );
			break;

		case ChatEvent.JOIN :
		case ChatEvent.TEXT :
			break;

		default :
			return;
	}
	_history.addEvent( event );
	_showEvent( event );
}


/**
Process an event from the local user: send it to all peers and show it.
*/
public void
handleUserEvent(
	ChatEvent	event )
{
	_links.send( event );
	_history.addEvent( event );
	_showEvent( event );
}


private void
_showEvent(
	ChatEvent	event )
{
	if ( _chatter != null )
		Main.getMain().performCommandInMainThread( this, SHOW_EVENT_CMD, event, false );
}


/**
On the main thread: open the window, or show an event in it.
*/
public void
performCommand(
	String	command,
	Object	arg )
{
	if ( command == OPEN_WINDOW_CMD )
		_openWindow();
	else
	if ( command == SHOW_EVENT_CMD )
	{
		ChatEvent	event	= (ChatEvent) arg;

		if ( event.getEventType() == ChatEvent.JOIN )
			_chatter.addPeer( event.getOrigin() );
		else
		if ( event.getEventType() == ChatEvent.LEAVE )
			_chatter.deletePeer( event.getOrigin() );
		_chatter.print( event );
	}
}


public void
print(
	ChatEvent	event )
{
	if ( _chatter != null )
		_chatter.print( event );
}


public void
historyChanged(
	ChatHistory	history )
{
	if ( _chatter != null )
	{
		_chatter.clear();
		history.print();
	}
}


// WindowOwner: closing the window leaves the session.

public boolean
windowWillShow(
	Window	window )
{
	return true;
}


public void
windowDidShow(
	Window	window )
{
}


public boolean
windowWillHide(
	Window	window )
{
	return true;
}


public void
windowDidHide(
	Window	window )
{
	shutdown();
}


public void
windowDidBecomeMain(
	Window	window )
{
}


public void
windowDidResignMain(
	Window	window )
{
}


public void
windowWillSizeBy(
	Window	window,
	Size	delta )
{
}

}
