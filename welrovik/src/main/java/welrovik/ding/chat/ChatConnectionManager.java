package welrovik.ding.chat;

import welrovik.ding.client.DingletHarness;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.dinglet.ChatDinglet;
import welrovik.ding.dinglet.ChatSender;
import welrovik.ding.ui2.Alert;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.Debug;

import com.objectspace.jgl.Array;
import com.objectspace.jgl.Container;
import com.objectspace.jgl.InvalidOperationException;
import com.objectspace.jgl.Queue;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
Coordinates and routes incoming and outgoing chat events over network
connections.
*/
public class
ChatConnectionManager

implements

	PeerLinkManager,
	Runnable

{

private class
_TargetedMessage

{

Object	target, object;

_TargetedMessage(
	Object	target,
	Object	object )
{
	this.target = target;
	this.object = object;
}


public String
toString()
{
	return
		"[target=" + target + ", object=" + object + "]";
}

}


static final int
	
	TEXT		= 1,
	JOIN		= 2,
	LEAVE		= 3,
	ALERT		= 4,
	CONNECT		= 5

;

private ChatEngine
_engine;

private Array
	_connections = new Array();

private DingletHarness
_harness;

private Queue
_outgoingQueue = new Queue();

private Thread
_outgoingThread;

private boolean
_active = false;


/**
Initializes a newly created <code>ChatConnectionManager</code>.
*/
public 
ChatConnectionManager(
	DingletHarness	harness )
{
	_harness = harness;
}


public void
run()
{
	_TargetedMessage	targetedMessage	= null;

	// Send unsent queued messages from before we were alive.
	while ( (targetedMessage = _dequeMessage()) != null )
		_send( targetedMessage.target, targetedMessage.object );
		
	// Send messages ongoing while we are alive.
	while ( _active )
	{
		synchronized ( _outgoingQueue )
		{
			try
			{
				// Only wait if nothing was queued since the last look.
				if ( _outgoingQueue.isEmpty() )
					_outgoingQueue.wait();
			}
			catch ( InterruptedException e )
			{}
		}
		
		// Send newly queued messages.
		while ( (targetedMessage = _dequeMessage()) != null )
			_send( targetedMessage.target, targetedMessage.object );
	}
}


/**
Set the chat engine responsible for processing inbound chat data (and
generating this outbound data).
*/
public void
setEngine(
	ChatEngine	engine )
{
	_engine = engine;
}


/**
Return the installed <code>ChatEngine</code> from which all inbound
chat events are routed and chat events are broadcast.
*/
public ChatEngine
getEngine()
{	
	return _engine;
}


/**
Return a copy of the current peer connection set.
*/
public Container
getPeers()
{
	Array	peers	= new Array();
	
	for ( Enumeration iter	= ((Array) _connections.clone()).elements(); iter.hasMoreElements(); )
	{
		ChatConnection	conn	= (ChatConnection) iter.nextElement();
		
		if ( conn.isAlive() )
			peers.add( conn.getPeer() );
	}
	
	return peers;
}


/**
Close down the connection to the <code>peer</code>, if one exists.
*/
public void
severLinkToPeer(
	VizCard	peer )
{
	ChatConnection	conn = _connectionForPeer( peer );

	if ( conn != null )
		removeConnection( conn );
}


/**
Queues a chat event for the live connection to <code>peer</code>,
if one exists.
*/
public void
send(
	VizCard		peer,
	ChatEvent	chatEvent )
{
	ChatConnection	peerConn	= _connectionForPeer( peer );
	
	if ( peerConn != null )
		_queueMessage( peerConn, chatEvent );
}


/**
Queues a chat event for the given connections.
*/
public void
send(
	Container	peerConnections,
	ChatEvent	chatEvent )
{
	_queueMessage( peerConnections, chatEvent );
}


/**
Queues a chat event for all peers.
*/
public void
send(
	ChatEvent	chatEvent )
{
	_queueMessage( null, chatEvent );
}


/**
Send a <code>LEAVE</code> message to all peers,
remove all peers, and disable the <code>ChatConnectionManager</code>
from any future activity.
*/
public void
leave()
{
	send( new ChatEvent( _engine.getUser(), ChatEvent.LEAVE ) );

	// Disconnect all peers (from a copy: removing from the live list skips the next one).
	Enumeration	peerConns	= ((Array) _connections.clone()).elements();
	
	while ( peerConns.hasMoreElements() )
		removeConnection( (ChatConnection) peerConns.nextElement() );
	
	_active = false;
}


/**
Process the event <code>chatOperation</code>; it might be a real event embedded in a
<code>ChatProtocolMessage</code>.

@param chatOperation <code>ChatProtocolMessage</code> or <code>ChatEvent</code>
to send to the <code>target</code>.
*/
private void
_send(
	Object	target,
	Object	chatOperation )
{
	ChatProtocolMessage	message	= null;
	
	if ( chatOperation instanceof ChatProtocolMessage )
		message = (ChatProtocolMessage) chatOperation;
	else
	if ( chatOperation instanceof ChatEvent )
		message = ChatProtocolMessage.newMessage( (ChatEvent) chatOperation );
	else
	{
		if ( Debug.on )
			Debug.debugln(
				"###ChatConnectionManager._send(): " +
					"Unknown object:" + chatOperation );
					
		return;
	}
	
	// Send to the targeted connections.
	try
	{
		if ( target == null )
		{
			// Send to everyone.
			for ( Enumeration connections	= ((Array) _connections.clone()).elements(); connections.hasMoreElements(); )
			{
				ChatConnection	peerConnection =
									(ChatConnection) connections.nextElement();
					
				if ( peerConnection.isAlive() )
					_sendImmediately( peerConnection, message );
				else
					removeConnection( peerConnection );
			}
		}
		else
		{
			if ( target instanceof ChatConnection )
				_sendImmediately( (ChatConnection) target, message );
			
			if ( target instanceof Container )
				for (  Enumeration iter	= ((Container) target).elements();
							iter.hasMoreElements(); )
					_sendImmediately(
						(ChatConnection) iter.nextElement(), message );
		}
	}
	catch ( IndexOutOfBoundsException e )
	{
		// The connection list changed while sending; drop the message.
		return;
	}
}


private void
_sendImmediately(
	ChatConnection			peerConnection,
	ChatProtocolMessage		message )
{
	peerConnection.sendOutgoing( message.getTransmission() );
}


/**
Handle an incoming line.
*/
void
handleIncoming(
	ChatConnection	peerConnection,
	String			protocolString )
{
	ChatProtocolMessage	message	=
							new ChatProtocolMessage( protocolString );
	ChatEvent			event	=
							message.toEvent( peerConnection.getPeer() );

	if ( _engine == null )
		return;

	// CONNECT requests are handled here rather than passed to the engine.
	if ( event.getEventType() == ChatEvent.CONNECT )
	{
		// Validate the connect request.
		if ( _connectionForPeer( event.getConnectPeer() ) == null )
		{
			// Make sure the connect peer is not us!
			if ( event.getConnectPeer().whodpURL()
					.equals( _engine.getUser().whodpURL() ) )
				return;

			// The node which receives a connect request makes the
			// connect attempt to the given peer.
			ChatSender		connector	=
									new ChatSender();

			connector.setParent( _harness );
			connector.setPrimaryPeer( event.getConnectPeer() );
			connector.setSessionID( _engine.getSessionID() );

			if ( connector.connect( ChatDinglet.JOIN_EXISTING_ACTION ) == false )
			{
				if ( Debug.on )
					Debug.debugln( "###Received CONNECT for " +
						message.getArgument() +
						" but failed to connect." );
						
				// Only alert if this peer is not the one that failed last.
				if ( event.getConnectPeer().equals( _lastFailedConnectPeer ) == false )
				{
					_lastFailedConnectPeer = event.getConnectPeer();

					Alert.notify(
						"Could not connect to " +
						_lastFailedConnectPeer.getLocalName() + " who has joined " +
						peerConnection.getPeer().getLocalName() + "." );

					return;
				}
			}
		}
	}
	else
		_engine.handleEvent( event );
}


public void
addConnection(
	PeerVizCard	peer,
	InputStream	in,
	OutputStream	out )
{
	ChatConnection	conn	= _connectionForPeer( peer );
	
	if ( conn != null )
	{
		if ( conn.isAlive() )
		{
			if ( Debug.on )
				Debug.debugln( "###ChatConnectionManager.addConnection(): " +
					"tried to create second connection to peer" );
			
			return;
		}
		else
		{
			if ( Debug.on )
				Debug.debugln(
					"###ChatConnectionManager.addConnection(): " +
					"had dead connection to peer" );
					
			cleanupConnections();
		}
	}

	addConnection( new ChatConnection( this, peer, in, out ) );
}


/**
Add a connection to be managed by the <code>ChatConnectionManager</code>.

@param connection A <code>ChatConnection</code>; if null, it's a no-op.
*/
public synchronized void
addConnection(
	ChatConnection	connection )
{
	if ( connection == null )
		return;
		
	if ( _outgoingThread == null )
	{
		_outgoingThread = new Thread( this, "Outgoing Chat Thread" );
		_outgoingThread.setDaemon( true );
	}
	// Active before the thread starts: it ends at once if it finds us inactive.
	_active = true;
	if ( _outgoingThread.isAlive() == false )
		_outgoingThread.start();

	if ( _connections.contains( connection ) )
		return;

	synchronized ( _connections )
	{
		_connections.add( connection );
	}

	connection.start();

	if ( Debug.on )
		Debug.debugln( "ChatConnectionManager.addConnection(): to " +
			connection.getPeer().getLocalName() );

	// Announce arrival.
	// This tells the local chat engine some user has joined.
	if ( _engine != null )
		_engine.handleEvent(
			new ChatEvent( connection.getPeer(), ChatEvent.JOIN ) );

	// Then ask the peers to connect to the new peer.
	if ( _engine != null )
		send( new ChatEvent( _engine.getUser(), connection.getPeer() ) );
}


public ChatConnection
_connectionForPeer(
	VizCard	peer )
{
	for ( Enumeration iter	= ((Array) _connections.clone()).elements();
			iter.hasMoreElements(); )
	{
		ChatConnection	conn	= (ChatConnection) iter.nextElement();
		
		if ( conn.isAlive() && peer.equals( conn.getPeer() ) )
			return conn;
	}
	
	return null;
}	


/**
Remove a connection from peer management.
@param connection A <code>ChatConnection</code>
*/
public void
removeConnection(
	ChatConnection	connection )
{
	try
	{
		if ( !_connections.contains( connection ) )
			return;
	}
	catch ( IndexOutOfBoundsException e )
	{
		// Go on and attempt the removal anyway.
	}

	synchronized ( _connections )
	{
		_connections.remove( connection );
		connection.close();
	
		if ( _engine != null )
			_engine.handleEvent(
					new ChatEvent( connection.getPeer(), ChatEvent.LEAVE ) );
	}
}


public void
cleanupConnections()
{
	synchronized ( _connections )
	{
		Enumeration
			connections	= ((Array) _connections.clone()).elements();
	
		for ( ; connections.hasMoreElements(); )	
		{
			ChatConnection	c	= (ChatConnection) connections.nextElement();
			
			if ( c.isAlive() == false )	
				// Stream is dead, cleanup connection.
				removeConnection( c );
		}
	}
}


private void
_queueMessage(
	Object	target,
	Object	object )
{
	if ( object == null )
		return;

	synchronized ( _outgoingQueue )
	{
		_outgoingQueue.push( new _TargetedMessage( target, object ) );
		_outgoingQueue.notifyAll();
	}
}


private _TargetedMessage
_dequeMessage()
{
	_TargetedMessage	message	= null;
		
	synchronized ( _outgoingQueue )
	{
		try
		{
			message = (_TargetedMessage) _outgoingQueue.pop();
		}
		catch ( InvalidOperationException e )
		{
			message = null;
		}
	}
		
	return message;
}


private VizCard
_lastFailedConnectPeer;

}
