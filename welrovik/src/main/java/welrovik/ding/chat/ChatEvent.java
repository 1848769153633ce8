package welrovik.ding.chat;

import welrovik.ding.client.PeerVizCard;
import welrovik.ding.whodp.entities.VizCard;

import com.objectspace.jgl.Array;

import java.util.Enumeration;

/** 
Represents chat notifications sent from one or more peers to other
peers of an active chat.
*/public class
ChatEvent
{

public static final int
	
	INVALID		= 0,
	TEXT		= 1,
	JOIN		= 2,
	LEAVE		= 3,
	ALERT		= 4,
	CONNECT		= 5
	
;


private VizCard	_origin;

private int		_type		= INVALID;

private Object	_data;


public 
ChatEvent(
	VizCard	origin,
	int		event )
{
	switch ( event )
	{
		case JOIN :
		case LEAVE :
		case ALERT :
			break;
			
		default :
			event = INVALID;
	}
	
	_init( origin, event, null );
}


/**
A <code>ChatEvent</code> that requests a connect to a new peer.
*/
public 
ChatEvent(
	VizCard		origin,
	PeerVizCard	newPeer )
{
	_init( origin, CONNECT, newPeer );
}


/**
A plain text <code>ChatEvent</code>.

@param origin Generator of the event.
@param text Text content of the event, which may be null.
*/
public
ChatEvent(
	VizCard	origin,
	String	text )
{
	_init( origin, TEXT, ChatLine.linesFromText( origin, text ) );
}


/**
A plain text <code>ChatEvent</code> holding a single line.

@param line The line; its origin becomes the origin of the event.
*/
public
ChatEvent(
	ChatLine	line )
{
	Array	lines	= new Array();
	
	lines.add( line );
	
	_init( line.getOrigin(), TEXT, lines );
}


private void
_init(
	VizCard	origin,
	int		type,
	Object	data	)
{
	_origin	= origin;
	_type	= type;
	_data	= data;
}


public int
getEventType()
{
	return _type;
}


public VizCard
getOrigin()
{
	return _origin;
}


public Object
getData()
{
	return _data;
}


public PeerVizCard
getConnectPeer()
{
	return
		_type == CONNECT ?
			(PeerVizCard) _data : null ;
}


public Array
getLines()
{
	return
		_type == TEXT ?
			(Array) _data : null ;
}


/**
Create a <code>String</code> rendering this <code>ChatEvent</code>.
*/
public String
toString()
{
	String	 visual	= "";
	
	switch ( _type )
	{
		case INVALID :
			visual = "Invalid event.";
			break;
			
		case CONNECT :
			visual =
				getOrigin().getLocalName() + " requests a connect to " +
					getConnectPeer().getLocalName() +
					".";
			break;

		case LEAVE :
			visual = getOrigin().getLocalName() + " has left.";
			break;
			
		case JOIN :
			visual = getOrigin().getLocalName() + " has joined.";
			break;
			
		case ALERT :
			visual = getOrigin().getLocalName() + " goes ding!";
			break;
			
		case TEXT :
			for (
				Enumeration iter	= getLines().elements();
					iter.hasMoreElements();
					)
			{
				ChatLine	chatLine	= (ChatLine) iter.nextElement();
				
				visual += chatLine + "\n";
			}
			break;
	}
	
	return visual;
}


}
