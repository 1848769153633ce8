package welrovik.ding.chat;

import welrovik.ding.client.PeerVizCard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
The live link to one peer of a chat, over the streams of a PeerCP
connection after its protocol transition. Lines go both ways in UTF-8;
each received line is handed to the <code>ChatConnectionManager</code>,
and the end of the stream removes the link from it.
*/
public class
ChatConnection
implements
	Runnable
{

private ChatConnectionManager
_manager;

private PeerVizCard
_peer;

private InputStream
_in;

private OutputStream
_out;

private Writer
_writer;

private volatile Thread
_reader;

private volatile boolean
_closed = false;


public
ChatConnection(
	ChatConnectionManager	manager,
	PeerVizCard				peer,
	InputStream				in,
	OutputStream			out )
{
	_manager = manager;
	_peer = peer;
	_in = in;
	_out = out;
	try
	{
		_writer = new OutputStreamWriter( out, "UTF-8" );
	}
	catch ( IOException e )
	{
		_closed = true;
	}
}


public PeerVizCard
getPeer()
{
	return _peer;
}


public void
start()
{
	Thread	reader	= new Thread( this, "Chat Connection" );

	reader.setDaemon( true );
	reader.start();
	_reader = reader;
}


/**
Open, and not yet at its end: the manager lists a connection before it
starts it.
*/
public boolean
isAlive()
{
	return !_closed && (_reader == null || _reader.isAlive());
}


public void
run()
{
	try
	{
		BufferedReader	lines	=
							new BufferedReader( new InputStreamReader( _in, "UTF-8" ) );
		String			line;

		while ( (line = lines.readLine()) != null )
			_manager.handleIncoming( this, line );
	}
	catch ( IOException e )
	{}
	finally
	{
		// The peer is gone (or we closed the link).
		_manager.removeConnection( this );
	}
}


/**
Send one line to the peer; a failed write closes the link.
*/
public synchronized void
sendOutgoing(
	String	transmission )
{
	if ( _closed )
		return;
	try
	{
		_writer.write( transmission );
		_writer.write( '\n' );
		_writer.flush();
	}
	catch ( IOException e )
	{
		close();
	}
}


public void
close()
{
	_closed = true;
	try
	{
		_in.close();
	}
	catch ( IOException e )
	{}
	try
	{
		_out.close();
	}
	catch ( IOException e )
	{}
}

}
