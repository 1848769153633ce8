package welrovik.ding.peercp;

import welrovik.ding.client.PeerVizCard;
import welrovik.util.Debug;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * PeerCPRequest is a PeerCP action request.
 */
public class PeerCPRequest  extends PeerCPMessage
{//{{{
	/**
	 * These fields have no initializers because parseFirstLine() sets them inside the super
	 * constructor. An initializer would run afterwards and wipe the parsed values.
	 */
	String	_method;
	String	_url;
	// ++++++ LEGAL PEERCP METHODS ++++++
	public static final String ID = "ID";
	public static final String OPTIONS = "OPTIONS";
	public static final String START = "START";
	// ------ LEGAL PEERCP METHODS ------

	// ** PUBLIC INTERFACE **
	public PeerCPRequest(String method, String URI)
	{
		_method = method;
		_url = URI;
	}

	public PeerCPRequest(String method, String URI, byte[] data)
	{
		super(data);
		_method = method;
		_url = URI;
	}

	public PeerCPRequest(String method, String URI, String data)
	{
		super(data);
		_method = method;
		_url = URI;
	}


	/**
	 * Construct a PeerCP request from the data on a stream.
	 */
	PeerCPRequest(DataInputStream in)
		throws MalformedPCPMsgException, IOException
	{
		super(in);
	}

	public String getURL()
	{
		return _url;
	}

	public String getMethod()
	{
		return _method;
	}

	/**
	 * @returns the PeerVizCard of the message sender, taken from the
	 * Requestor header, or null if there is no such header.
	 */
	public PeerVizCard getRequestor()
	{
		String uriString = getHeader(REQUESTOR);
		// A missing header gives null without any attempt to build a URL.
		if (uriString == null) return null;
		PeerVizCard	requestor = null;
		try {
			requestor = PeerVizCard.cardFor(new URL(uriString));
		}
		catch (MalformedURLException urlEx)
		{
			if (Debug.on) Debug.printException(urlEx);
		}
		return requestor;
	}

	// ----- PROTECTED HELPERS -----
	protected void parseFirstLine(String firstLine)
		throws MalformedPCPMsgException
	{//{{{
		if (Debug.on) Debug.println("first line: "+firstLine);
		if (firstLine == null)
			throw new MalformedPCPMsgException("Empty first line!!");

		// The method and URL are required. The version token is optional and keeps the 0.91
		// defaults when absent. Tokens after the third are ignored.
		StringTokenizer tokMe = new StringTokenizer(firstLine);
		try
		{
			_method = tokMe.nextToken();
			_url = tokMe.nextToken();
			_chopUp(_url);
		}
		catch (NoSuchElementException noTokEx)
		{
			if (Debug.on) Debug.println("### Errored line: "+firstLine);
			throw new MalformedPCPMsgException(firstLine);
		}

		if (tokMe.hasMoreTokens())
			_parseProto(tokMe.nextToken());
	}//}}}

	protected String formFirstLine()
	{
		// Example: "START /x PeerCP/0.91".
		return _method+" "+_url+" "+_protoString;
	}


	// ----- PRIVATE HELPERS -----
	private void _chopUp(String url)
	{
		// TODO
	}

}//}}}
