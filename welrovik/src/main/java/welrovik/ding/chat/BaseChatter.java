package welrovik.ding.chat;

import welrovik.ding.ui2.widgets.ChatInputView;
import welrovik.ding.ui2.widgets.ChatInputViewTarget;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.Debug;

import com.objectspace.jgl.Array;
import com.objectspace.jgl.HashMap;

import netscape.application.Size;
import netscape.application.View;

/**
Base class for chatters, our UI components for chat.
*/
public abstract class
BaseChatter

implements
	ChatInputViewTarget

{

/**
String constant returned by the chatter for its style.
*/
public static final String
	CHAT_STYLE = "Chat"

;

/**
String constant for the talk style.
*/
public static final String	TALK_STYLE	= "Talk";

// ----------------------------------------------------
// Constants
// ----------------------------------------------------

static final Size	
	BASE_MAIN_SIZE	= ChatEngine.BASE_CHATTER_SIZE,
	GAP				= new Size( 3, 6 ),
	MARGIN			= GAP
;

// ----------------------------------------------------
// Style variables
// ----------------------------------------------------

static HashMap	_classToStyleMap	= null;
static Array	_availableStyles	= null;

// Cached class of the default chat style.
static Class	chatStyleChatterClass;



private static void
_setupStyles()
{
	_classToStyleMap = new HashMap();
	_availableStyles = new Array();
	
	// Add pre-coded styles.
	_addStyle( CHAT_STYLE,
		(chatStyleChatterClass != null) ?
			chatStyleChatterClass :
			(chatStyleChatterClass =
				BaseChatter.classForName(
					"welrovik.ding.chat.ChatStyleChatter" )) );
}


private static void
_addStyle(
	String	style,
	Class	styleClass )
{
	_classToStyleMap.put( style, styleClass );
	if ( !_availableStyles.contains( style ) )
		_availableStyles.add( style );
}


private static Class
_getClassForStyle(
	String	style )
{
	if ( _classToStyleMap == null )
		_setupStyles();

	Class		styleClass =
					(Class) _classToStyleMap.get( style );
	
	if ( styleClass == null )
		styleClass = (Class) _classToStyleMap.get( CHAT_STYLE );
	
	return styleClass;
}


public static Array
getAvailableStyles()
{
	if ( _availableStyles == null )
		_setupStyles();

	return _availableStyles;
}


public static BaseChatter
newChatter(
	String 		style,
	ChatEngine	engine )
{
	BaseChatter	chatter	= newChatter( style );
	
	chatter.setEngine( engine );
	
	return chatter;	
}


public static BaseChatter
newChatter(
	String	style )
{
	try
	{
		return (BaseChatter) _getClassForStyle( style ).newInstance();
	}
	catch ( IllegalAccessException e )
	{
		return null;
	}
	catch ( InstantiationException e )
	{
		return null;
	}
}


/**
Return a String constant for the style of chat window.
The only one pre-defined is <code>CHAT_STYLE</code>.
*/
public abstract String
getStyle();

private ChatInputView	_input;

private Array			_inputHistory = new Array();

private ChatEngine		_engine;

private ChatOptions 	_options;

/**
Return the <code>ChatEngine</code> for this <code>BaseChatter</code>.
*/
public ChatEngine getEngine()
{
	return _engine;
}


/**
Set the <code>ChatEngine</code> to process chat for this
<code>BaseChatter</code>.
*/
public void
setEngine(
	ChatEngine	engine )
{
	if ( _engine == engine )
		return;
		
	_engine = engine;
}


/**
Return the <code>ChatOptions</code> for the <code>ChatEngine</code> to which
this <code>BaseChatter</code> is tied.

The implementation of this method assumes that there is a <code>ChatEngine</code>
in place to provide the answer.

@see ChatEngine
@see ChatOptions
*/
public ChatOptions getOptions()
{
	return getEngine().getOptions();
}


/**
Perform the required actions to take ownership of a
<code>ChatInputView</code> and implement all required interface.
*/
protected final void
setInput(
	ChatInputView	view )
{
	if ( _input == view )
		return;
		
	if ( _input != null )
		_input.setInputTarget( null );
		
	if ( (_input = view) != null )
		_input.setInputTarget( this );
}


/**
Retrieve the <code>ChatInputView</code> that is installed in this
<code>BaseChatter</code>.
*/
public final ChatInputView
getInput()
{
	return _input;
}


/**
Process a completed input line from the installed
<code>ChatInputView</code>.
*/
public void
inputLineCompleted(
	ChatInputView	input,
	String			message )
{
	getEngine().handleUserEvent(
		new ChatEvent( getEngine().getUser(), message ) );
}


/**
Process an input <code>bell</code> request from the installed
<code>ChatInputView</code>.
*/
public void
inputBell(
	ChatInputView	input )
{
	getEngine().handleUserEvent(
		new ChatEvent( getEngine().getUser(), ChatEvent.ALERT ) );
}


/**
Print an event to the display for this <code>BaseChatter</code>.
*/
public abstract void
print(
	ChatEvent	event );
	
	
/**
Print a string to the debug output.
*/
public void
print(
	String	line )
{
	if ( Debug.on )
	Debug.print( line );
}


/**
Add a peer to the peer list.
This method is here in case the <code>BaseChatter</code> display
includes a peer list of some form.
*/
public abstract void
addPeer(
	VizCard	peer );

/**
Delete a peer from the peer list.
This method is here in case the <code>BaseChatter</code> display
includes a peer list of some form.
*/public abstract void
deletePeer(
	VizCard	peer );


/**
Update the information in the peer list about the peer
represented by <code>peer</code>.
This method is here in case the <code>BaseChatter</code> display
includes a peer list of some form.
*/
public abstract void
peerInfoChanged(
	VizCard	peer );

/**
Inform caller as to whether this <code>BaseChatter</code> has an
interface that displays a list of peers.
By default the answer is <code>false</code>.
*/
public boolean
showsPeerList()
{
	return false;
}


/**
Force showing the peer list for peer list styles.
This will do nothing for interfaces that do not show a peer list,
i.e., for which <code>showsPeerList()</code> returns <code>false</code>.
*/
public void
showPeerList()
{

}


/**
Force hiding the peer list for peer list styles.
This will do nothing for interfaces that do not show a peer list,
i.e., for which <code>showsPeerList()</code> returns <code>false</code>.
*/
public void
hidePeerList()
{

}


/**
Any setup that must occur after the window is shown is
placed here; by default the input view receives the focus.
*/
public void
postshow()
{
	_input.setFocusedView();
}


/**
Return the main user interface view for this <code>BaseChatter</code>.
*/
public abstract View
getMainView();


/**
Clear the chat display, but maintain history.
*/public abstract void
clear();


/**
Clear the chat display and history for the given user <code>VizCard</code>.
*/
public void
clear(
	VizCard	viz )
{
}


// ----------------------------------------------------
// Non-public protocol
// ----------------------------------------------------

static Class
classForName(
	String	className )
{
	try
	{
		return Class.forName( className );
	}
	catch ( ClassNotFoundException e )
	{
		throw new NoClassDefFoundError( e.getMessage() );
	}
}

}
