package welrovik.ding.peercp;

import java.io.IOException;

/**
 * A PeerCP first line, header line or body could not be parsed. It is an IOException: the client
 * connection reads responses where only IOException is handled.
 */
public class MalformedPCPMsgException extends IOException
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
