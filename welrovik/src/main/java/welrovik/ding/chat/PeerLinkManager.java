package welrovik.ding.chat;

import welrovik.ding.whodp.entities.VizCard;

import com.objectspace.jgl.Container;

/**
The links of one chat session to its other participants, as the
<code>ChatEngine</code> uses them.
*/
public interface
PeerLinkManager
{

public void
setEngine(
	ChatEngine	engine );

public ChatEngine
getEngine();

/**
The peers currently linked.
*/
public Container
getPeers();

public void
severLinkToPeer(
	VizCard	peer );

public void
send(
	VizCard		peer,
	ChatEvent	chatEvent );

public void
send(
	Container	peerConnections,
	ChatEvent	chatEvent );

/**
Send to all linked peers.
*/
public void
send(
	ChatEvent	chatEvent );

/**
Tell the peers we leave, and drop all links.
*/
public void
leave();

}
