package welrovik.ding.peercp;

/**
 * The peer has no usable PeerCP address, or has gone offline.
 */
public class PeerOfflineException extends Exception
{
	public PeerOfflineException()
	{
		super();
	}

	public PeerOfflineException(String message)
	{
		super(message);
	}
}
