package welrovik.ding.chat;

import welrovik.ding.client.PeerVizCard;
import welrovik.ding.whodp.entities.VizCard;

import java.net.MalformedURLException;
import java.util.Enumeration;

/**
One line of the chat protocol: the event type code, a space, and the
argument, with backslashes and line breaks escaped so that the line holds
no newline. The argument is the text for <code>TEXT</code> (the lines'
<code>ChatLine.getText()</code> one after another) and the new peer's WhoDP
URL for <code>CONNECT</code>; it is empty for the other types.
*/
public class
ChatProtocolMessage
{

private int
_type;

private String
_argument;

/**
Parse a received line.
*/
public
ChatProtocolMessage(
	String	transmission )
{
	int	space	= transmission.indexOf( ' ' );

	try
	{
		_type = Integer.parseInt(
			space < 0 ? transmission : transmission.substring( 0, space ) );
	}
	catch ( NumberFormatException e )
	{
		_type = ChatEvent.INVALID;
	}
	_argument = space < 0 ? "" : _unescape( transmission.substring( space + 1 ) );
}


private
ChatProtocolMessage(
	int		type,
	String	argument )
{
	_type = type;
	_argument = argument;
}


public static ChatProtocolMessage
newMessage(
	ChatEvent	event )
{
	String	argument	= "";

	if ( event.getEventType() == ChatEvent.TEXT )
	{
		StringBuffer	text	= new StringBuffer();

		for ( Enumeration iter = event.getLines().elements(); iter.hasMoreElements(); )
			text.append( ((ChatLine) iter.nextElement()).getText() );
		argument = text.toString();
	}
	else
	if ( event.getEventType() == ChatEvent.CONNECT )
		argument = event.getConnectPeer().getWhodpURL().toString();

	return new ChatProtocolMessage( event.getEventType(), argument );
}


public String
getArgument()
{
	return _argument;
}


/**
The line to send, without its line end.
*/
public String
getTransmission()
{
	return _type + " " + _escape( _argument );
}


/**
The event this message carries, coming from <code>from</code>.
*/
public ChatEvent
toEvent(
	VizCard	from )
{
	switch ( _type )
	{
		case ChatEvent.TEXT :
			return new ChatEvent( from, _argument );

		case ChatEvent.CONNECT :
			try
			{
				return new ChatEvent( from, PeerVizCard.cardFor( _argument ) );
			}
			catch ( MalformedURLException e )
			{
				return new ChatEvent( from, ChatEvent.INVALID );
			}

		default :
			return new ChatEvent( from, _type );
	}
}


private static String
_escape(
	String	s )
{
	StringBuffer	out	= new StringBuffer( s.length() );

	for ( int i = 0; i < s.length(); i++ )
	{
		char	c	= s.charAt( i );

		if ( c == '\\' )
			out.append( "\\\\" );
		else
		if ( c == '\n' )
			out.append( "\\n" );
		else
		if ( c == '\r' )
			out.append( "\\r" );
		else
			out.append( c );
	}
	return out.toString();
}


private static String
_unescape(
	String	s )
{
	StringBuffer	out	= new StringBuffer( s.length() );

	for ( int i = 0; i < s.length(); i++ )
	{
		char	c	= s.charAt( i );

		if ( c == '\\' && i + 1 < s.length() )
		{
			c = s.charAt( ++i );
			if ( c == 'n' )
				c = '\n';
			else
			if ( c == 'r' )
				c = '\r';
		}
		out.append( c );
	}
	return out.toString();
}

}
