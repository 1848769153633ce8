package welrovik.ding.peercp;

/**
 * A PeerCP first line, header line or body could not be parsed.
 */
public class MalformedPCPMsgException extends Exception
{
	public MalformedPCPMsgException()
	{
		super();
	}

	public MalformedPCPMsgException(String message)
	{
		super(message);
	}
}
