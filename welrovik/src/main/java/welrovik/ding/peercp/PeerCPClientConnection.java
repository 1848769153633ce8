package welrovik.ding.peercp;

import welrovik.ding.security.Authenticator;
import welrovik.ding.security.AuthenticatorManager;
import welrovik.ding.whodp.entities.GuestedVizCard;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.Base64;
import welrovik.util.Debug;
import welrovik.util.MalformedBase64SourceException;
import welrovik.util.ProtocolVersionMismatchException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A connection to a PeerCP server over TCP.
 * <p>
 * Manages a series of PeerCPRequest and PeerCPResponse messages over a TCP
 * socket between two vizcards (each process's hosted cards are passed in, so
 * this can be used in a multi-host wrapper context such as DING).
 */

public class PeerCPClientConnection
{
    /* persistent state */
    private PeerCPMessageInputStream _in;

    private PeerCPMessageOutputStream _out;

    private InputStream _rawIn;

    private OutputStream _rawOut;

    private HostedVizCard _us; /* our vizcard we host */

    private VizCard _them; /* the recipient agent's card we cache */

    private Authenticator _auth;

    private String _targetFile = "";

    /* state */
    private int _state = 0;

    private int _endCode;

    private boolean _cancelled = false;

    private boolean _autoNegotiate = false;

    private PeerCPRequest _sentRequest;

    private Dictionary _negOptions;

    private static SecureRandom _random = new SecureRandom();

    // false when the peer was reached without authentication (PeerCP/0.9)
    private boolean _secure = true;

    public static final int CHALLENGE_SIZE = 27;

    public static final boolean NO_AUTHENTICATION_HACK = true;

    // the various states
    public static final int UP = 0;

    public static final int CHALLENGE_SENT = 1;

    public static final int CHALLENGE_RECEIVED = 2;

    public static final int RESPONSE_SENT = 3;

    public static final int OPTIONS_SENT = 4;

    public static final int ID_OK = 5;

    public static final int START_SENT = 6;

    public static final int FINISH_OK = 7;

    public static final int FINISH_ERROR = 8;

    public static final int FINISH_XITION = 9;

    public static final int FINISH_ID_BAD = 10;

    public static final String[] STATE_NAMES =
        { "start", "challenge_sent", "challenge_received", "response_sent", "options_sent",
            "id_ok", "start_sent", "finish_ok", "finish_error", "finish_xition", "finish_id-bad", };

    /**
     * Constructs a new PeerCP connection to the given vizcard with no socket
     * timeout.
     * <p>
     * This connects to the peer and sends the ID challenge.
     * 
     * @param t
     *            the vizcard of the intended recipient of this connection
     * @param us
     *            the hosted vizcard of this agent instance
     * @param targetFile
     *            the URI of the requested resource on the other agent
     *            instance
     * @throws IOException
     *             a generic TCP-level error
     * @exception PeerOfflineException
     *                the peer has no known PeerCP address
     * @exception MalformedURLException
     *                the peer's PeerCP URL is malformed
     * @exception ProtocolVersionMismatchException
     *                our version and their version are incompatible
     */
    public PeerCPClientConnection(VizCard t, HostedVizCard us, String targetFile)
        throws IOException, PeerOfflineException, MalformedURLException,
        ProtocolVersionMismatchException
    {
        this(t, 0, us, targetFile);
    }

    /**
     * Constructs a new PeerCP connection to the given vizcard, with the given
     * timeout set on the socket.
     * 
     * @param t
     *            the vizcard of the intended recipient of this connection
     * @param timeout
     *            the timeout in seconds for this connection
     * @param us
     *            the hosted vizcard of this agent instance
     * @param targetFile
     *            the URI of the requested resource on the other agent
     *            instance
     * @throws IOException
     *             a generic TCP-level error
     * @exception PeerOfflineException
     *                the peer has no known PeerCP address
     * @exception MalformedURLException
     *                the peer's PeerCP URL is malformed
     * @exception ProtocolVersionMismatchException
     *                our version and their version are incompatible
     */
    public PeerCPClientConnection(VizCard t, int timeout, HostedVizCard us,
        String targetFile) throws IOException, PeerOfflineException, MalformedURLException,
        ProtocolVersionMismatchException
    {
        if (Debug.on) {
            Debug.assertElseThrow(t != null && us != null && targetFile != null,
                "null argument to PeerCPClientConnection");
        }

        _targetFile = targetFile;
        _them = t;
        _us = us;

        _auth = AuthenticatorManager.getAuthenticator(_them);
        // hack to not use authentication if we're XOR'ing
        if (_auth == null
            && Authenticator.getAuthClass().equals(
                classForName("welrovik.ding.security.XORAuthenticator").getName())) {
            _auth = Authenticator.makeAuthenticator();
            AuthenticatorManager.setAuthenticator(_them, _auth);
            if (Debug.on) Debug.println("!!!!!!!!!!!  No authentication!");
        }

        String uri = t.stringFor("pcp");
        // fall back to the guest's PeerCP URL plus its local URI
        if (uri == null && t instanceof GuestedVizCard) {
            uri = ((GuestedVizCard) t).getPeercpUrl() + t.localURI();
        }
        if (Debug.on) Debug.println("%% PeerURL is " + uri);
        if (uri != null && uri.length() > 0) {
            URL url = new URL(uri);
            _connect(url, timeout);
            try {
                PeerCPResponse resp = makeAuthRequest();
                if (resp.getCode() == PeerCPConstants.BAD_REQUEST) {
                    if (resp.getMinorVersion() == 9 && resp.getMajorVersion() == 0) {
                        // peer speaks PeerCP/0.9: reconnect and skip
                        // authentication
                        _connect(url, timeout);
                        if (Debug.on)
                            Debug.println("Backing down to PeerCP/0.9 and reconnecting...");
                        _secure = false;
                        _setState(ID_OK);
                    } else {
                        String vs =
                            "PeerCP/" + resp.getMajorVersion() + '.' + resp.getMinorVersion();
                        throw new ProtocolVersionMismatchException(vs);
                    }
                }
            } catch (PeerCPProtocolException pex) {
                if (Debug.on) Debug.printException(pex, true);
                shutdown();
                throw new IOException(pex.getMessage());
            } catch (IOException ioex) {
                shutdown();
                throw ioex;
            }
        } else
            throw new PeerOfflineException();
    }

    private void _connect(URL htUrl, int timeout) throws IOException
    {
        int port = htUrl.getPort();
        if (port == -1) port = PeerCPConstants.DEFAULT_PEERCP_PORT;

        Socket s = new Socket(htUrl.getHost(), port);
        s.setSoTimeout(timeout * 1000);

        _rawIn = s.getInputStream();
        _rawOut = s.getOutputStream();

        // set peer information in the message stream, for
        // more informative exceptions
        _in = new PeerCPMessageInputStream(_rawIn, PeerCPMessageInputStream.CLIENT);
        _in.setInetAddress(s.getInetAddress());

        _out = new PeerCPMessageOutputStream(_rawOut);
    }

    /**
     * Sends an ID request carrying a random Base64-encoded challenge over the
     * socket made in the constructor, and handles the resulting exchange.
     * 
     * @throws IOException
     *             for low-level IO socket problems
     * @throws PeerCPProtocolException
     *             the protocol is at fault
     */
    public PeerCPResponse makeAuthRequest() throws PeerCPProtocolException, IOException
    {
        Hashtable table = new Hashtable(5);

        byte[] chall = new byte[CHALLENGE_SIZE];
        _random.nextBytes(chall);
        byte[] chall64 = Base64.encode(chall);
        table.put(PeerCPConstants.CHALLENGE, new String(chall64));

        return sendRequest(PeerCPConstants.ID, table, null);
    }

    private void _setState(int s)
    {
        if (Debug.on) {
            Debug.println("" + "PEERCP CLIENT STATE CHANGE : " + STATE_NAMES[_state] + " --> "
                + STATE_NAMES[s]);
        }
        _state = s;
    }

    /**
     * Sends a START request with the given additional headers and data.
     * 
     * @param headers
     *            headers to add to the START message, may be null
     * @param data
     *            the data to send, may be null
     * @exception PeerCPProtocolException
     *                there has been a protocol problem
     * @exception IOException
     *                for all low-level IO socket problems
     */
    public PeerCPResponse makeStartRequest(Dictionary headers, byte[] data)
        throws PeerCPProtocolException, IOException
    {
        return sendRequest(PeerCPConstants.START, headers, data);
    }

    /**
     * Sends a START request with the given headers and the string data encoded
     * as ISO-8859-1.
     * 
     * <pre>
     * PeerCPClientConnection peercon = new PeerCPClientConnection(vc, card, &quot;&quot;);
     * PeerCPResponse pr = peercon.makeStartRequest(null);
     * </pre>
     * 
     * @param headers
     *            headers to add to the START message, may be null
     * @param data
     *            the data to send
     * @exception PeerCPProtocolException
     *                there has been a protocol problem
     * @exception IOException
     *                for all low-level IO socket problems
     */
    public PeerCPResponse makeStartRequest(Dictionary headers, String data)
        throws PeerCPProtocolException, IOException
    {
        return makeStartRequest(headers, data.getBytes("8859_1"));
    }

    /**
     * Sends a START request with no data.
     * 
     * @param headers
     *            the optional headers to send along with the request
     * @exception PeerCPProtocolException
     *                there has been a protocol problem
     * @exception IOException
     *                for all low-level IO socket problems
     */
    public PeerCPResponse makeStartRequest(Dictionary headers)
        throws PeerCPProtocolException, IOException
    {
        return makeStartRequest(headers, (byte[]) null);
    }

    /**
     * Sends an OPTIONS request to the peer with the options presented as
     * name/value String headers.
     * 
     * @param dict
     *            a set of optional name/value header pairs
     * @param autoneg
     *            if <i>true</i>, a NOT_ACCEPTED response makes this connection
     *            resend the request without the rejected options
     * @exception PeerCPProtocolException
     *                there has been a protocol problem
     * @exception IOException
     *                if there is an underlying IO error
     */
    public PeerCPResponse makeOptionsRequest(Dictionary dict, boolean autoneg)
        throws PeerCPProtocolException, IOException
    {
        _autoNegotiate = autoneg;
        return sendRequest(PeerCPConstants.OPTIONS, dict, null);
    }

    /**
     * Sends a PeerCP request for the target file with the given headers and
     * optional body data, adding the Requestor and target headers.
     * 
     * @param method
     *            the request method, such as ID, OPTIONS or START
     * @param headers
     *            headers to include with the request, may be null
     * @param data
     *            the octets to include as the body of the request, may be null
     * @exception PeerCPProtocolException
     *                there has been a protocol problem
     * @exception IOException
     *                for all low-level IO socket problems
     */
    PeerCPResponse sendRequest(String method, Dictionary headers, byte[] data)
        throws PeerCPProtocolException, IOException
    {
        if (Debug.on) {
            Debug.assertElseThrow(_us != null, "Our hostedvizcard is null!");
            Debug.assertElseThrow(_them != null, "Their (receiver) hostedvizcard is null!");
            Debug.assertElseThrow(
                _us.getWhodpURL() != null && _them.getWhodpURL() != null,
                "Either sender or receive has null whodp URL!!!");
        }
        PeerCPRequest req = new PeerCPRequest(method, _getTargetURI());
        if (headers != null) req.addHeaders(headers);
        req.setHeader(PeerCPConstants.REQUESTOR, _us.getWhodpURL().toString());
        req.setHeader(PeerCPConstants.TARGET_WHODP, _them.getWhodpURL().toString());
        req.setHeader(PeerCPConstants.TARGET_PEERCP, _them.stringFor("pcp"));
        if (data != null && data.length > 0) req.setData(data);
        return _handleRequest(req);
    }

    /*
     * Writes the request and reads the peer's response.
     */
    private PeerCPResponse _writeRequest(PeerCPRequest req) throws IOException
    {
        PeerCPResponse resp = null;
        try {
            _out.writeMessage(req);
            resp = (PeerCPResponse) _in.readMessage();
        } catch (IOException ex) {
            // swallow errors if caused by cancelling
            if (!_cancelled) throw ex;
        }
        return resp;
    }

    private PeerCPResponse _handleRequest(PeerCPRequest req) throws PeerCPProtocolException,
        IOException
    {
        if (Debug.on) Debug.assertElseThrow(req != null, "null request");
        PeerCPResponse resp = null;
        PeerCPRequest resps = null;
        boolean errcode = false;
        String type = req.getMethod();

        switch (_state) {
        case UP:
            if (type.equals(PeerCPConstants.ID)) {
                resp = _writeRequest(req);
                _setState(CHALLENGE_SENT);
            } else
                errcode = true;
            break;
        case CHALLENGE_RECEIVED:
            if (type.equals(PeerCPConstants.ID)) {
                resp = _writeRequest(req);
                _setState(RESPONSE_SENT);
            } else
                errcode = true;
            break;
        case ID_OK:
            if (type.equals(PeerCPConstants.START)) {
                resp = _writeRequest(req);
                _setState(START_SENT);
            } else if (type.equals(PeerCPConstants.OPTIONS)) {
                resp = _writeRequest(req);
                _setState(OPTIONS_SENT);
            } else
                errcode = true;
            break;
        default:
            if (Debug.on) Debug.println("### Got PeerCP request while waiting on response.");
            errcode = true;
        }
        if (errcode)
            throw new PeerCPProtocolException(""
                + "###Bad state transition, state: " + STATE_NAMES[_state] + " request type: "
                + req.getMethod());
        _sentRequest = req;
        if (resp != null) {
            resps = _handleResponse(resp);
            if (resps != null) {
                resp = _handleRequest(resps);
            }
        }

        return resp;
    }

    private PeerCPRequest _handleResponse(PeerCPResponse resp) throws PeerCPProtocolException
    {
        if (Debug.on) Debug.assertElseThrow(resp != null, "null response");
        boolean errcode = false;
        PeerCPRequest req = null;

        states:
        switch (_state) {
        case CHALLENGE_SENT:
            switch (resp.getCode()) {
            case PeerCPConstants.OK:
                try {
                    if (_verifyChallengeResponse(resp)) {
                        _setState(CHALLENGE_RECEIVED);
                        req = _makeChallengeResponse(resp);
                    } else
                        _setState(FINISH_ID_BAD);
                } catch (MalformedBase64SourceException e) {
                    if (Debug.on) {
                        Debug.println(
                            "Received challenge response, " + "but response was not Base64");
                    }
                    _setState(FINISH_ERROR);
                }
                break;
            case PeerCPConstants.BAD_REQUEST:
            case PeerCPConstants.NOT_FOUND:
            case PeerCPConstants.FORBIDDEN:
            case PeerCPConstants.INTERNAL_SERVER_ERROR:
                _setState(FINISH_ERROR);
                break;
            default:
                errcode = true;
            }
            break;
        case RESPONSE_SENT:
            switch (resp.getCode()) {
            case PeerCPConstants.OK:
                _setState(ID_OK);
                break;
            case PeerCPConstants.BAD_REQUEST:
            case PeerCPConstants.NOT_FOUND:
            case PeerCPConstants.INTERNAL_SERVER_ERROR:
                _setState(FINISH_ERROR);
                break;
            case PeerCPConstants.FORBIDDEN:
                _setState(FINISH_ID_BAD);
                break;
            default:
                errcode = true;
            }
            break;
        case START_SENT:
            switch (resp.getCode()) {
            case PeerCPConstants.XITION_PROTO:
                _setState(FINISH_XITION);
                break;
            case PeerCPConstants.OK:
                _setState(FINISH_OK);
                break;
            case PeerCPConstants.BAD_REQUEST:
            case PeerCPConstants.FORBIDDEN:
            case PeerCPConstants.NOT_FOUND:
            case PeerCPConstants.INTERNAL_SERVER_ERROR:
                _setState(FINISH_ERROR);
                break;
            case PeerCPConstants.NOT_ACCEPTED:
                // accepted silently from a PeerCP/0.9 peer, otherwise
                // treat this as a regular old error
                if (resp.getMinorVersion() == 9 && resp.getMajorVersion() == 0) {
                    ;
                } else
                    errcode = true;
                break;
            default:
                errcode = true;
            }
            break;
        case OPTIONS_SENT:
            switch (resp.getCode()) {
            case PeerCPConstants.OK:
                // they agreed to everything
                break;
            case PeerCPConstants.BAD_REQUEST:
            case PeerCPConstants.FORBIDDEN:
            case PeerCPConstants.NOT_FOUND:
            case PeerCPConstants.INTERNAL_SERVER_ERROR:
                _setState(FINISH_ERROR);
                break states;
            case PeerCPConstants.NOT_ACCEPTED:
                if (_autoNegotiate) {
                    // resend the request without the rejected options
                    req = _stripOptions(resp);
                }
                break;
            default:
                errcode = true;
                break states;
            }
            _setState(ID_OK);
            _negOptions = resp.getHeaders();
            break;
        default:
            errcode = true;
        }
        if (errcode)
            throw new PeerCPProtocolException(""
                + "###Bad state transition, is " + STATE_NAMES[_state] + " response code is "
                + resp.getCode());
        if (_state == FINISH_ID_BAD || _state == FINISH_OK || _state == FINISH_ERROR) {
            // the connection is finished
            _endCode = _state;
            shutdown();
        } else if (_state == FINISH_XITION) {
            // hand over the raw streams, dropping the message streams
            _endCode = _state;
            stepAside();
        }
        return req;
    }

    /**
     * Returns the headers of the peer's response to the last accepted OPTIONS
     * request, or null if none.
     */
    public Dictionary getNegotiatedOptions()
    {
        return _negOptions;
    }

    /**
     * Returns the target URI: the peer's short ID followed by the target file,
     * separated by a single '/'.
     */
    private String _getTargetURI()
    {
        // target URIs start with the peer's short ID
        StringBuffer uri = new StringBuffer(_them.shortID());
        if (!_targetFile.startsWith("/")) uri.append('/');
        uri.append(_targetFile);
        return uri.toString();
    }

    /*
     * Returns an ID request carrying our response to the peer's challenge.
     * Throws if the challenge was not valid Base64.
     */
    private PeerCPRequest _makeChallengeResponse(PeerCPResponse resp) throws PeerCPProtocolException
    {
        // decode the challenge, answer it with the authenticator and
        // send the answer back Base64-encoded
        try {
            byte[] chall = Base64.decode(resp.getHeader(PeerCPConstants.CHALLENGE));
            if (chall != null) {
                PeerCPRequest req = new PeerCPRequest(PeerCPConstants.ID, _getTargetURI());
                byte[] response = _auth.respondToChallenge(chall);
                req.setHeader(PeerCPConstants.RESPONSE, new String(Base64.encode(response)));
                return req;
            } else
                throw new PeerCPProtocolException("" + "No challenge found "
                    + "in response to our challenge.");
        } catch (MalformedBase64SourceException bex) {
            if (Debug.on) Debug.println("PeerCP challenge not Base64");
            throw new PeerCPProtocolException("PeerCP challenge not Base64");
        }
    }

    private PeerCPRequest _stripOptions(PeerCPResponse resp) throws PeerCPProtocolException
    {

        if (_sentRequest == null || !_sentRequest.getMethod().equals(PeerCPConstants.OPTIONS)) {
            throw new PeerCPProtocolException("No sent OPTIONS request.");
        }

        Enumeration removers = resp.getHeaders().keys();
        while (removers.hasMoreElements()) {
            _sentRequest.removeHeader((String) removers.nextElement());
        }
        return _sentRequest;
    }

    /*
     * Checks the peer's Response header against the Challenge header of the
     * ID request we sent. Throws if either is missing or no ID request was
     * sent.
     */
    private boolean _verifyChallengeResponse(PeerCPResponse resp) throws PeerCPProtocolException,
        MalformedBase64SourceException
    {
        String errm = null;
        if (_sentRequest == null || !_sentRequest.getMethod().equals(PeerCPConstants.ID)) {
            errm = "No ID request found to match with ID response.";
        } else {
            byte[] chall = Base64.decode(_sentRequest.getHeader(PeerCPConstants.CHALLENGE));
            byte[] response = Base64.decode(resp.getHeader(PeerCPConstants.RESPONSE));
            if (chall == null || response == null) {
                errm = "No challenge found in sent ID request.";
            } else {
                return _auth.verifyResponse(chall, response);
            }
        }
        if (errm != null) {
            throw new PeerCPProtocolException(errm);
        }

        return false;
    }

    /**
     * Cancels the connection; IO errors caused by this are swallowed.
     */
    public void cancel()
    {
        _cancelled = true;
        shutdown();
    }

    /**
     * Returns the peer this connection is communicating with.
     */
    public VizCard getPeer()
    {
        return _them;
    }

    /**
     * Returns the final state the connection ended in (one of the FINISH
     * states), or 0 if it has not ended.
     */
    public int getLastCode()
    {
        return _endCode;
    }

    /**
     * The raw input stream, available only after a protocol transition.
     */
    public InputStream getInputStream() throws PeerCPProtocolException
    {
        if (_state == FINISH_XITION)
            return _rawIn;
        else
            throw new PeerCPProtocolException(""
                + "PeerCP has not negotiated a protocol transition." + " (state=" + STATE_NAMES[_state]
                + ")");
    }

    /**
     * The raw output stream, available only after a protocol transition.
     */
    public OutputStream getOutputStream() throws PeerCPProtocolException
    {
        if (_state == FINISH_XITION)
            return _rawOut;
        else
            throw new PeerCPProtocolException(""
                + "PeerCP has not negotiated a protocol transition." + " (state=" + STATE_NAMES[_state]
                + ")");
    }

    /**
     * Returns the state the connection is currently in. See the individual
     * state values for more information.
     */
    public int getState()
    {
        return _state;
    }

    /**
     * Returns whether the connection was authenticated.
     */
    public boolean isSecure()
    {
        return _secure;
    }

    /**
     * Returns whether the TCP connection is still alive.
     */
    public boolean isTCPUp()
    {
        if (_state == FINISH_OK || _state == FINISH_ERROR || _state == FINISH_ID_BAD)
            return false;
        else
            return true;
    }

    /**
     * Returns true if the TCP connection is alive and has not transitioned
     * away from PeerCP.
     */
    public boolean isPeerCPUp()
    {
        return (isTCPUp() && _state != FINISH_XITION);
    }

    /**
     * Drops the PeerCP message streams without closing them.
     */
    public void stepAside()
    {
        _out = null;
        _in = null;
    }

    /**
     * Closes the PeerCP message streams, ignoring IO errors, and drops them.
     */
    public void shutdown()
    {
        if (_in != null) {
            try {
                _in.close();
            } catch (IOException e) {
                ;
            }
        }
        if (_out != null) {
            try {
                _out.close();
            } catch (IOException e) {
                ;
            }
        }
        stepAside();
    }

    static Class classForName(String cname)
    {
        try {
            return Class.forName(cname);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
