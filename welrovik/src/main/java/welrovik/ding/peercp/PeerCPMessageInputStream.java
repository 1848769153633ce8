package welrovik.ding.peercp;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

/**
 * Reads whole PeerCP messages off a connection: responses in the CLIENT role, requests in the
 * SERVER role. Nothing is read past the end of the message, because after a 101 response (or a
 * 911 request) the same raw stream is handed on to whoever takes over the connection.
 */
public class PeerCPMessageInputStream extends FilterInputStream
{
	public static final int CLIENT = 0;
	public static final int SERVER = 1;

	private int					_role;
	private InetAddress			_inetAddress;
	/**
	 * Unbuffered: readLine() takes the line a byte at a time.
	 */
	private DataInputStream		_dataIn;

	public PeerCPMessageInputStream(InputStream in, int role)
	{
		super(in);
		_role = role;
		_dataIn = new DataInputStream(in);
	}

	public void setInetAddress(InetAddress address)
	{
		_inetAddress = address;
	}

	public PeerCPMessage readMessage()
		throws IOException, MalformedPCPMsgException
	{
		PeerCPMessage msg;
		if (_role == SERVER)
			msg = new PeerCPRequest(_dataIn);
		else
			msg = new PeerCPResponse(_dataIn);
		msg.setInetAddress(_inetAddress);
		return msg;
	}
}
