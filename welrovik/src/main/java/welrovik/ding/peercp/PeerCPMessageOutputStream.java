package welrovik.ding.peercp;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes whole PeerCP messages on a connection, each one flushed as it is written.
 */
public class PeerCPMessageOutputStream extends FilterOutputStream
{
	private DataOutputStream	_dataOut;

	public PeerCPMessageOutputStream(OutputStream out)
	{
		super(out);
		_dataOut = new DataOutputStream(new BufferedOutputStream(out));
	}

	public void writeMessage(PeerCPMessage msg)
		throws IOException
	{
		msg.writeOnStream(_dataOut);
		_dataOut.flush();
	}
}
