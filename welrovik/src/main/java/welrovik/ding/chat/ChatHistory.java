package welrovik.ding.chat;

import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.Debug;
import welrovik.util.UnicodeConverter;

import com.objectspace.jgl.Array;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;

/**
<code>ChatHistory</code> maintains a list of <code>ChatEvent</code>s.
*/
public class
ChatHistory

{

private ChatHistoryOwner
_owner;

private Array
_events;


public ChatHistory()
{
	this( null );
}


public
ChatHistory(
	ChatHistoryOwner	owner )
{
	setOwner( owner );
	setEvents( null );
}


public void
setOwner(
	ChatHistoryOwner	owner )
{
	_owner = owner;
}


public ChatHistoryOwner
getOwner()
{
	return _owner;
}


public synchronized void
setEvents(
	Array					events )
{
	if ( events == null )
		_events = new Array();
	else
		_events = new Array( events );

	_notifyOwner();
}


/**
Return a copy of the current event buffer.
*/
public Array
getEvents()
{
	return new Array( _events );
}


public Enumeration
elements()
{
	return _events.elements();
}


public synchronized void
addEvent(
	ChatEvent	event )
{
	_events.add( event );
}


/**
Print the events on this <code>ChatHistory</code> to <code>owner</code>.
*/
public synchronized void
print()
{
	for ( Enumeration iter	= _events.elements(); iter.hasMoreElements(); )
	{
		ChatEvent	event	= (ChatEvent) iter.nextElement();
		
		_owner.print( event );
	}
}


/**
Print the events on this <code>ChatHistory</code> to <code>owner</code>
restricted to those pertaining to the user <code>VizCard</code> <code>viz</code>.
*/
public synchronized void
print(
	VizCard	viz )
{
	for ( Enumeration iter	= _events.elements(); iter.hasMoreElements(); )
	{
		ChatEvent	event	= (ChatEvent) iter.nextElement();
		
		if ( event.getOrigin() == null ? viz == null :
				event.getOrigin().equals( viz ) )
			_owner.print( event );
	}
}


/**
Dump the contents of the chat history buffer to the file
at the path <code>fileURL</code>.

@return <code>true</code> on success, <code>false</code> otherwise
*/
public boolean
writeTranscriptToFile(
	String	fileURL	)
{
	if ( fileURL == null )
		return false;
		
	return writeTranscriptToFile( new File( fileURL ) );
}


/**
Dump the contents of the chat history buffer to the <code>file</code>
specified in the
<code>File</code> denoted by <code>file</code>.

@param file The <code>File</code> to write to.
@return <code>true</code> on success, <code>false</code> otherwise
*/
public boolean
writeTranscriptToFile(
	File	file	)
{
	// Invariants.
	//
	if ( file == null )
		return false;

	boolean	canWrite	= true;
	
	// Write to the file now.
	//
	OutputStream	out	= null;
	
	try
	{
		out = new BufferedOutputStream(
					new FileOutputStream( file ), 16 * 1024 );

		canWrite = this.writeTranscriptToStream( out );
		
		out.close();
	}
	catch ( IOException e )
	{
		if ( Debug.on )
			Debug.printException( e, true );

		canWrite = false;
	}

	return canWrite;
}


private static UnicodeConverter
_unicode	= UnicodeConverter.HTML_CONVERTER;
	

public boolean
writeTranscriptToStream(
	OutputStream	out	)
{
	if ( out == null )
		return false;

	boolean				ok			= true;
	boolean				ownPrinter	= false;
	PrintStream			printer;

	if ( out instanceof PrintStream )
		printer = (PrintStream) out;
	else
	{
		// Wrapped here, so closed here when done.
		printer = new PrintStream( out );
		ownPrinter = true;
	}

	Array	snapshot;

	synchronized ( this )
	{
		snapshot = new Array( _events );
	}

	for ( Enumeration iter	= snapshot.elements();
			iter.hasMoreElements(); )
	{
		ChatEvent	event	= (ChatEvent) iter.nextElement();
	
		switch ( event.getEventType() )
		{
			case ChatEvent.INVALID :
				break;
					
			case ChatEvent.TEXT :
				for (
					Enumeration iter2	= event.getLines().elements();
							iter2.hasMoreElements(); )
				{
					String	text = ((ChatLine) iter2.nextElement()).toString();
					
					printer.println( _unicode.encode( text ) );
				}
				break;

			default :
				printer.println( "[" + event + "]" );
		}
		
		printer.flush();
	}

	ok = !printer.checkError();

	if ( ownPrinter )
		printer.close();

	return ok;
}


private void
_notifyOwner()
{
	if ( _owner != null )
		_owner.historyChanged( this );
}


}
