package welrovik.ding.peercp;

import welrovik.util.Debug;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * PeerCPResponse is a PeerCP response to a PCP request.
 */
public class PeerCPResponse  extends PeerCPMessage
{
	// ++++++ LEGAL PEERCP RESPONSES ++++++
	/**
	 * Transition to another protocol.
	 */
	public static final int XITION_PROTO = 101;

	/**
	 * Basic acknowledgement.
	 */
	public static final int OK = 200;

	/**
	 * Basic, fine acknowledgement.
	 * Synonym of 'OK'
	 */
	public static final int OK_DONE = OK;

	/**
	 * Basic acknowledgement; the connection is kept open for
	 * another request.
	 */
	public static final int OK_KEEP_OPEN = 201;

	/**
	 * Positive acknowledgement.
	 */
	public static final int ACCEPTED = 202;

	/**
	 * Bad request.  The server could not understand the request.
	 */
	public static final int BAD_REQUEST = 400;

	/**
	 * Bad credentials.
	 */
	public static final int BAD_CREDENTIALS = 402;

	/**
	 * Forbidden activity.
	 */
	public static final int FORBIDDEN = 403;

	/**
	 * Requested resource does not exist.
	 */
	public static final int NOT_FOUND = 404;

	/**
	 * Requested activity declined at current time.
	 */
	public static final int NOT_ACCEPTED = 406;

	/**
	 * Internal error on the server.
	 */
	public static final int INTERNAL_SERVER_ERROR = 500;

	// ------ LEGAL PEERCP RESPONSES ------

	private int _code;
	/**
	 * _code and _resStr must stay without initializers, since parseFirstLine() sets them during
	 * super(in).
	 */
	private String _resStr;

	// ** PUBLIC INTERFACE **

	/**
	 * Construct a PeerCP response from the data on a stream.
	 */
	PeerCPResponse(DataInputStream in)
		throws MalformedPCPMsgException, IOException
	{
		super(in);
	}

	public PeerCPResponse(int code)
	{
		// This gives an empty phrase and an empty body.
		this(code, "");
	}

	public PeerCPResponse(int code, String resStr)
	{
		this(code, resStr, new byte[0]);
	}

	public PeerCPResponse(int code, String resStr, byte[] data)
	{
		super(data);
		_code = code;
		_resStr = resStr;
	}

	// ----- PROTECTED HELPERS -----
	protected void parseFirstLine(String firstLine)
		throws MalformedPCPMsgException
	{//{{{
		// Example: "200 OK PeerCP/0.91" gives code 200, message "OK" and minor version 91. A line
		// holding only a code leaves the message empty and keeps the 0.91 defaults.
		StringTokenizer tokMe = new StringTokenizer(firstLine);
		String smallTok = null;
		try
		{
			_code = Integer.parseInt(tokMe.nextToken());
		}
		catch (RuntimeException noTokEx)
		{
			// a bad request
			if (Debug.on) Debug.println("### Errored line: "+firstLine);
			throw new MalformedPCPMsgException(firstLine);
		}

		StringBuffer temp = new StringBuffer();
		while (tokMe.hasMoreTokens())
		{
			smallTok = tokMe.nextToken();
			// Only the last token is tried as a version, and earlier tokens go into the message.
			if (tokMe.hasMoreTokens())
				temp.append(smallTok).append(' ');
			else	// get the protocol version
			{
				try {
					_parseProto(smallTok);
				}
				catch (MalformedPCPMsgException mpcpEx)
				{
					// If we get here, the last token is part of the phrase
					// rather than a protocol version, as sent by an older
					// PeerCP that put no version on the first line of the
					// response; treat the message as PeerCP/0.9.
					temp.append(smallTok);
					// Example: in "200 OK" the last token "OK" fails as a version, so the message
					// is "OK" and the version is PeerCP/0.9.
					_protoMinorVers = 9;
					_protoString = "PeerCP/0.9";
				}
			}
		}
		_resStr = temp.toString().trim();
	}//}}}

	protected String formFirstLine()
	{
		// With an empty message this gives "200  PeerCP/0.91". The tokenizer in parseFirstLine()
		// skips the double space.
		return _code+" "+_resStr+" "+_protoString;
	}

	public int getCode()
	{
		return _code;
	}

	public String getMessage()
	{
		return _resStr;
	}

}
