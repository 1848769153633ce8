package welrovik.ding.peercp;

/**
 * A PeerCP exchange broke the protocol: a request or response out of turn, or streams asked for
 * before a protocol transition.
 */
public class PeerCPProtocolException extends Exception
{
	public PeerCPProtocolException(String message)
	{
		super(message);
	}
}
