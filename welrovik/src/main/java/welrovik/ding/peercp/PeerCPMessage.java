package welrovik.ding.peercp;

import welrovik.ding.client.DingletHarness;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.Debug;
import welrovik.util.InternetDate;
import welrovik.util.UnicodeConverter;

import com.objectspace.jgl.HashMap;
import com.objectspace.jgl.HashMapIterator;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;

import netscape.application.Application;

/**
 * PeerCPMessage is the root of a small hierarchy of PeerCP messages,
 * finished off by PeerCPRequest and PeerCPResponse.
 * Essential constants for sending and parsing well-formed PeerCP messages.
 * HTTP is the prototype for the simple PeerCP protocol.
 * Here we define the syntactically legal PCP headers plus some 
 * definition strings for application functionality.
 */
public abstract class PeerCPMessage
{//{{{
	/**
	 * These defaults describe PeerCP/0.91. A parsed first line overwrites the version fields
	 * through _parseProto().
	 */
	protected String				_proto = "PeerCP";
	protected int						_protoMajorVers;
	protected int						_protoMinorVers = 91;
	protected String				_protoString = "PeerCP/0.91";
	private static UnicodeConverter _unicode = UnicodeConverter.HTML_CONVERTER;

	// ++++++ LEGAL PEERCP HEADERS ++++++
	public static final String		VERSION = "PeerCP/0.91";
	public static final String		CONTENT_LENGTH = "Content-Length";
	public static final String		REQUESTOR = "Requestor";
	public static final String		TARGET_WHODP = "Target-WhoDP-URL";
	public static final String		TARGET_PEERCP = "Target-PeerCP-URL";
	public static final String		DATE = "Date";
	public static final String		CHALLENGE = "Challenge";
	public static final String		RESPONSE = "Response";
	public static final String		SESSION_ID = "Session-ID";
	// ------ LEGAL PEERCP HEADERS ------

	private static final String		CRLF = "\r\n";

	protected HashMap				_headers;
	protected byte[]				_data;
	/**
	 * This is set when the object is built. For a message read off a stream, that is when parsing
	 * began, not when the Date header says it was sent.
	 */
	protected Date					_arriveTime = new Date();
	private InetAddress				_inetAddress;	// source or dest

	// ** PUBLIC INTERFACE **
	public PeerCPMessage()
	{
		_headers = new HashMap();
		// The body starts empty, not null. A stream message with no Content-Length header keeps
		// this empty array.
		_data = new byte[0];
	}

	public PeerCPMessage(byte[] data)
	{
		this();
		_data = data;
	}

	public PeerCPMessage(String data)
	{
		this();
		// The text goes through the HTML converter before it becomes bytes, and getDataAsString()
		// decodes it the same way.
		data = _unicode.encode(data);
		_data = data.getBytes();
	}

	/**
	 * Construct a PeerCP message from the data on a stream.
	 */
	PeerCPMessage(DataInputStream in)
		throws MalformedPCPMsgException, IOException
	{
		this();
		String		firstLine = null;

		// The order is fixed: the first line, then header lines up to the first empty line, then
		// exactly Content-Length bytes of body.
		firstLine = in.readLine();
		// A stream that is already at its end is an IOException, not a malformed message.
		if (firstLine == null)
		{
			throw new IOException("No data to read");
		}
		parseFirstLine(firstLine);
		boolean foundEndOfHeaders = false;
		do {
			String aHeader = in.readLine();
			if (aHeader != null)
			{
				if (aHeader.length() == 0)
				{
					foundEndOfHeaders = true;
				}
				else if (!_addHeader(aHeader))
				{
					// A header with no colon, or with nothing but whitespace after the colon,
					// rejects the whole message.
					throw new MalformedPCPMsgException(aHeader);
				}
			}
			else
			{
				// end of stream: no more headers will come
				foundEndOfHeaders = true;
			}
		} while (!foundEndOfHeaders);

		_readData(in);
	}

	protected abstract void parseFirstLine(String currLine)
		throws MalformedPCPMsgException;

	/**
	 * @returns	the response status line, or the request line
	 */
	protected abstract String formFirstLine();

	/**
	 * Only entries whose key and value are both Strings are added.
	 * @returns the number of entries added.
	 */
	public int addHeaders(Dictionary headers)
	{
		int				nHeaders = 0;
		Object			key, value;
		for (Enumeration k = headers.keys(); k.hasMoreElements(); )
		{
			key = k.nextElement();
			value = headers.get(key);
			// Entries of any other type are skipped and not counted.
			if (key instanceof String && value instanceof String)
			{
				setHeader((String)key, (String)value);
				nHeaders++;
			}
		}
		return nHeaders;
	}

	public Dictionary getHeaders()
	{
		return _headers;
	}

	public InetAddress getInetAddress()
	{
		return _inetAddress;
	}

	public String toString()
	{
		// This uses bare newlines, so it is for display only. writeOnStream() produces the CRLF
		// wire form.
		return (formFirstLine()+'\n'+_dumpHeaders()+'\n'+new String(_data));
	}

	/**
	 * @returns the time that the message was SENT, according to the
	 * "Date:" header.
	 */
	public Date getSendTime()
	{
		return (InternetDate.parse(getHeader(DATE)));
	}

	/**
	 * @returns the time at which the message was received.
	 */
	public Date getArriveTime()
	{
		return _arriveTime;
	}

	public String getHeader(String key)
	{
		if (key == null) return null;
		return (String)(_headers.get(key));
	}

	public boolean getHeaderAsBoolean(String key)
	{
		// A missing header reads as false, as does any value other than "true" in any case.
		return Boolean.valueOf((String)(_headers.get(key))).booleanValue();
	}

	public void setHeader(String key, String value)
	{
		// A null key or value is ignored, not stored.
		if (key != null && value != null)
			_headers.put(key, value);
	}

	public void setHeader(String key, int value)
	{
		if (key != null)
			_headers.put(key, Integer.toString(value));
	}

	public void setHeader(String key, boolean value)
	{
		if (key != null)
			_headers.put(key, (value ? Boolean.TRUE : Boolean.FALSE).toString());
	}

	public void removeHeader(String key)
	{
		if (key != null)
			_headers.remove(key);
	}

	public byte[] getData()
	{
		return _data;
	}

	public String getDataAsString()
	{
		if (_data != null)
		{
			String dataString = new String(_data);
			return _unicode.decode(dataString);
		}
		else
			return null;
	}

	public void setData(byte[] data)
	{
		_data = data;
	}

	public PeerVizCard getRequestor()
	{
		PeerVizCard	requestor = null;
		try {
			requestor = PeerVizCard.cardFor(new URL(getHeader(REQUESTOR)));
		}
		catch (MalformedURLException urlEx)
		{
			if (Debug.on) Debug.printException(urlEx);
		}
		return requestor;
	}

	void setInetAddress(InetAddress address)
	{
		_inetAddress = address;
	}

	void writeOnStream(DataOutputStream out)
		throws IOException
	{
		// clean up headers
		setHeader(CONTENT_LENGTH, _data == null ? 0 : _data.length);
		// Like Content-Length above, Date and Requestor are recomputed on each write and replace
		// any value the caller set. They must be set before _dumpHeaders() runs.
		setHeader(DATE, currentDateString());
		DingletHarness app = (DingletHarness)Application.application();
		if (app != null)
		{
			VizCard card = app.hostedVizCard();
			if (card != null && card.getWhodpURL() != null)
				setHeader(REQUESTOR, card.getWhodpURL().toString());
		}

		// write out the message
		out.writeBytes(formFirstLine());
		out.writeBytes(CRLF);
		out.writeBytes(_dumpHeaders());
		// Each header line already ends in CRLF, so this one adds the empty line that the stream
		// constructor stops on.
		out.writeBytes(CRLF);
		if (_data != null && _data.length > 0)
		{
			out.write(_data);
		}
	}

	// ** PROTECTED HELPERS **

	/**
	 * Parses the given string of the form <proto>/<major>.<minor> into
	 * the protocol name and its major and minor version numbers.
	 */
	protected void _parseProto(String protoAndVersion)
		throws MalformedPCPMsgException
	{//{{{
		_protoString = protoAndVersion;
		int versionStart = protoAndVersion.indexOf('/');
		if (versionStart == -1)
		{
			if (Debug.on) Debug.println("### Errored protocol: "+protoAndVersion);
			throw new MalformedPCPMsgException("protocol: "+protoAndVersion);
		}
		_proto = protoAndVersion.substring(0, versionStart);

		// Example: "PeerCP/0.91" gives proto "PeerCP", major 0, minor 91. The minor is the digits
		// after the dot, so "0.9" gives 9.
		versionStart += 1;
		int minorVerStart = protoAndVersion.substring(versionStart).indexOf('.');
		if (minorVerStart == -1)
		{
			if (Debug.on) Debug.println("### Errored protocol: "+protoAndVersion);
			throw new MalformedPCPMsgException("protocol: "+protoAndVersion);
		}

		// minorVerStart counts from the character after the slash, so versionStart is added back.
		try {
			_protoMajorVers =
				new Integer(protoAndVersion.substring(versionStart,
													  versionStart+minorVerStart));
			_protoMinorVers =
				new Integer(protoAndVersion.substring(versionStart+minorVerStart+1));
		}
		catch (NumberFormatException nfEx)
		{
			throw new MalformedPCPMsgException("protocol: "+protoAndVersion);
		}
	}//}}}

	/**
	 * Sets the protocol version of this message.
	 * The given string is formed like 'PeerCP/0.91'.
	 */
	public void setVersion(String protoVers)
	{
		try {
			_parseProto(protoVers);
		}
		catch (MalformedPCPMsgException ex)
		{
			if (Debug.on) Debug.println(
				"Attempt to set version of a PeerCP message to a bad version : "
				+protoVers);
		}
	}

	public int getMajorVersion()
	{
		return _protoMajorVers;
	}
	public int getMinorVersion()
	{
		return _protoMinorVers;
	}

	// ** PRIVATE HELPERS **
	private String currentDateString()
	{
		return (InternetDate.format());
	}

	private String _dumpHeaders()
	{
		StringBuffer		dumpStr = new StringBuffer();

		// Each header is written as "Key: value" plus CRLF, in map order. With no headers the
		// result is an empty string.
		for ( HashMapIterator itr = _headers.begin(); !itr.atEnd(); itr.advance())
		{
			// header
			dumpStr.append(itr.key().toString());
			dumpStr.append(": ");
			dumpStr.append(itr.value().toString());
			dumpStr.append(CRLF);
		}
		return dumpStr.toString();
	}

	private boolean _addHeader(String headerLine)
	{
		try {
			// Example: "Date:  Mon" gives key "Date" and value "Mon". The key is not trimmed. For
			// "Date:" the whitespace scan runs past the end, charAt throws, and the line is
			// rejected.
			int colon = headerLine.indexOf(':');
			if (colon != -1)
			{
				String keyStr =  headerLine.substring(0, colon);

				// skip past the whitespace
				do
				{
					colon += 1;
				} while (Character.isWhitespace(headerLine.charAt(colon)));

				String valueStr = headerLine.substring(colon);
				_headers.add(keyStr, valueStr);
				return true;
			}
		}
		catch (StringIndexOutOfBoundsException oobEx)
		{}

		return false;
	}

	private void _readData(DataInputStream  in)
		throws IOException, MalformedPCPMsgException
	{
		String clString = getHeader(CONTENT_LENGTH);
		// With no Content-Length header, no body is read and _data keeps its value from the
		// constructor.
		if (clString != null)
		{
			// The length must not be negative. Zero gives an empty body.
			int	contentLength;
			try {
				contentLength = Integer.parseInt(clString);
			}
			catch (NumberFormatException nfEx)
			{
				throw new MalformedPCPMsgException(CONTENT_LENGTH+": "+clString);
			}
			if (contentLength < 0)
			{
				throw new MalformedPCPMsgException(CONTENT_LENGTH+": "+clString);
			}
			// grow the body as the bytes arrive rather than trusting the
			// declared length for the allocation
			int chunkSize = Math.min(contentLength, 8192);
			ByteArrayOutputStream body = new ByteArrayOutputStream(chunkSize);
			if (contentLength > 0)
			{
				byte[] chunk = new byte[chunkSize];
				int bytesRead;
				while (contentLength > 0)
				{
					// read() may return fewer bytes than asked, so the loop keeps going until the
					// declared count is reached.
					bytesRead = in.read(chunk, 0, Math.min(contentLength, chunk.length));
					if (bytesRead == -1)
					{
						// The stream ended before Content-Length bytes arrived.
						throw new MalformedPCPMsgException();
					}
					body.write(chunk, 0, bytesRead);
					contentLength -= bytesRead;
				}
			}
			_data = body.toByteArray();
		}
	}
}//}}}
