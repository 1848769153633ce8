/*
 * Serves one incoming PeerCP connection on its own thread, running a handshake state machine over
 * message streams wrapped around the socket. The constructor starts the thread, and run reads
 * requests in a loop; the first request picks the handler. _handleRequest chooses a response from
 * the current state and sets an in-between state. _handleResponse then settles the next state from
 * the response code, sends the response, and either closes the message streams or hands the raw
 * streams to the handler. Secure peers exchange ID challenges both ways before OPTIONS or START,
 * while PeerCP/0.9 requests skip the ID phase.
 */
package welrovik.ding.peercp;

import welrovik.ding.client.Dinglet;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.security.Authenticator;
import welrovik.ding.security.AuthenticatorManager;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.util.Base64;
import welrovik.util.Debug;
import welrovik.util.InternetDate;
import welrovik.util.MalformedBase64SourceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.security.SecureRandom;

public class PeerCPServerConnection implements Runnable {
	
	/**
	 * Holds one of the int constants below and is changed only through _setState; the loop in run
	 * ends once it reaches a FINISH_ state.
	 */
	private int _state = DOWN;
	private Socket _sock;
	private PeerCPMessageInputStream _in;
	private PeerCPMessageOutputStream _out;
	private  InputStream _rawIn;
	private OutputStream _rawOut;
	private PeerCPHandler _handler;
	
	private DingletHarness _app;
	private boolean _runDingScope;
	private DatagramSocket _udpSocket;
	/**
	 * Random bytes sent in our Challenge header; _verifyChallengeResponse checks the peer's
	 * Response against them.
	 */
	private byte[] _sentChallenge;
	private HostedVizCard _us;
	private PeerVizCard _them;
	private Authenticator _auth;
	/**
	 * Starts true and is cleared only when a PeerCP/0.9 request takes the path with no ID phase.
	 */
	private boolean _secure = true;
	/**
	 * One generator shared by all connections in the process.
	 */
	private static SecureRandom _random = new SecureRandom();
	
	/**
	 * The values must stay 0 to 11 in a row because they index STATE_NAMES.
	 */
	public final static int DOWN=0;
	public final static int UP=1;
	public final static int CHALLENGE_RECEIVED=2;
	public final static int RESPONSE_SENT=3;
	public final static int RESPONSE_RECEIVED=4;
	public final static int ID_OK=5;
	public final static int OPTIONS_RECEIVED=6;
	public final static int START_RECEIVED=7;
	public final static int FINISH_OK=8;
	public final static int FINISH_XITION=9;
	public final static int FINISH_ERROR=10;
	public final static int FINISH_ID_BAD=11;
	
	public final static String[] STATE_NAMES = {
		"down",
		"up",
		"challenge received",
		"response sent",
		"response received",
		"id OK",
		"options received",
		"start received",
		"finish OK",
		"finish xition",
		"finish error",
		"finish id bad"
	};
	
	/**
	 * 27 bytes split into 9 groups of 3, so Base64 turns them into 36 characters with no padding.
	 */
	public final static int CHALLENGE_SIZE = 27;
	
	// cached class of the XOR authenticator, looked up lazily
	static Class xorAuthenticatorClass;
	
	
	/**
	 * The thread is started last, so run sees every field already set; _us may still be null here,
	 * and run fills it in from the first request.
	 */
	PeerCPServerConnection(Socket socket, DingletHarness harness, 
														boolean runDingScope,
														DatagramSocket udpSocket) 
	throws IOException 
	{
		_sock=socket;
		_app=harness;
		_us = harness.hostedVizCard();
		_rawIn = _sock.getInputStream();
		_rawOut= _sock.getOutputStream();
		_in = new PeerCPMessageInputStream(_rawIn, PeerCPMessageInputStream.SERVER);
		_in.setInetAddress(socket.getInetAddress());
		_out = new PeerCPMessageOutputStream(_rawOut);
		_runDingScope=runDingScope;
		_udpSocket=udpSocket;
		_setState(UP);
		new Thread(this, "PeerCPServerConnection").start();
	}
	
	/**
	 * Both the old and the new state index STATE_NAMES in the debug line, so any state outside 0
	 * to 11 would throw there.
	 */
	private void _setState(int newState) {
		if (Debug.on)
			Debug.println("PEERCP SERVER STATE CHANGE : "+STATE_NAMES[_state]+" --> "+STATE_NAMES[newState]);
		_state=newState;
	}
	public void run() {
		if (Debug.on)
			Debug.println("server conn thread started");
		
		do {
			try {
				PeerCPRequest request = (PeerCPRequest)_in.readMessage();
				
				// The handler is chosen once, from the first request's URL; a Dinglet handler also
				// gets the harness as parent and the Requestor header's card as primary peer.
				if (_handler==null) {
					if (Debug.on)
						Debug.println("Getting handler for "+request.getURL());
					_handler=PeerCPRegistry.getReceivingHandler(request.getURL());
					if( _handler instanceof Dinglet) {
						((Dinglet)_handler).setParent(_app);
						((Dinglet)_handler).setPrimaryPeer(
								PeerVizCard.cardFor(request.getHeader("Requestor"))
						);
					}
				}
				
				// _sendResponse reads _us for the Requestor header, so the Target-WhoDP-URL header
				// is used when the harness gave no card.
				if (_us==null) {
					_us = HostedVizCard.cardFor(
							request.getHeader("Target-WhoDP-URL")
					);
					if (_us==null && Debug.on) 
						Debug.println("### Bad.  Can't get our HostedVizCard.  Stuff's gonna break.");
				}
				
				// The socket goes to the registry and the thread returns without calling shutdown,
				// so the streams stay open.
				if (_runDingScope && request.getMethod().equals("911")) {
					PeerCPRegistry.scopeSpawn(_sock, _udpSocket);
					return;
				}
					
				// A PeerCPProtocolException from _handleResponse also ends up here, and it ends
				// the connection with INTERNAL_SERVER_ERROR.
				try {
					_handleRequest(request);
				}
				catch (Exception e) {
					if (Debug.on) {
						Debug.println("### FATAL ERROR IN PEERCP");
						Debug.println("Request: "+request);
						Debug.println("State: "+STATE_NAMES[_state]);
						Debug.printException(e, true);
					}
					_fatalError(PeerCPResponse.INTERNAL_SERVER_ERROR);
				}
			}
			catch (MalformedPCPMsgException e) {
				_fatalError(PeerCPResponse.BAD_REQUEST);
			}
			catch (IOException e) {
				if (Debug.on) 
					Debug.printException(e, true);
				_fatalError(PeerCPResponse.INTERNAL_SERVER_ERROR);
			}
		}
		while (_state!=FINISH_ID_BAD && _state!= FINISH_XITION && _state!=FINISH_OK && _state!=FINISH_ERROR);
	}
	
	/**
	 * FINISH_ERROR is set in finally, so the loop in run stops even if sending fails; once
	 * shutdown has cleared _out, nothing more is sent.
	 */
	private void _fatalError(int code) {
		try {
			if (_out!=null)
				_sendResponse(new PeerCPResponse(code));
		}
		catch (IOException e) {
			if (Debug.on)
				Debug.printException(e, true);
		}
		finally {
			_setState(FINISH_ERROR);
			shutdown();
		}
	}
	
	
	/**
	 * Only UP, RESPONSE_SENT and ID_OK accept requests; any other state answers BAD_REQUEST.
	 */
	private void _handleRequest(PeerCPRequest request) 
			throws PeerCPProtocolException,	IOException 
	{
		PeerCPResponse response=null;
		boolean badRequest=false;
		
		switch (_state) {
			case UP:
				// start handshake
				if (request.getMethod().equals("ID")) {
					// The authenticator is looked up for the peer named in the Requestor header.
					_them = PeerVizCard.cardFor(request.getHeader("Requestor"));
					_auth = AuthenticatorManager.getAuthenticator(_them);

					
					// hack -- if we're using XORAuthenticator AND
					// we don't have one for this peer, make a default
					// one and register it.
					if (_auth==null 
						&& Authenticator.getAuthClass().equals(
								(xorAuthenticatorClass != null ? xorAuthenticatorClass : ( xorAuthenticatorClass = classForName("welrovik.ding.security.XORAuthenticator"))).getName()
								)
							) 
					{
						// When none is registered and the configured class is the XOR
						// authenticator, a default one is made and registered for this peer, so
						// later lookups for it find one.
						_auth = Authenticator.makeAuthenticator();
						if (Debug.on) Debug.println("!!!!!!!!!!!  No authentication!");
						AuthenticatorManager.setAuthenticator(_them, _auth);
					}
					// Answers the peer's challenge and issues our own in the same response.
					response=_makeChallengeResponse(request);
					_setState(CHALLENGE_RECEIVED);
				}
				else if (((request.getMinorVersion()==9 || 
				   			request.getMinorVersion()==90) &&
					 request.getMajorVersion()==0)) 
				{
					// hack--backwards compatibility to PeerCP/0.9
					// which was entirely insecure anyhow.
					_secure=false;
					// Major 0 with minor 9 or 90 counts as PeerCP/0.9, and the Dinglet handler is
					// marked as not authenticated.
					if (_handler instanceof Dinglet) { 
						if (Debug.on) Debug.println("Setting Dinglet authenticated flag false");
						((Dinglet)_handler).setAuthenticated(false);
					}
					if (Debug.on) Debug.println("Backing down to PeerCP/0.9 w/ no ID phase...");
					// The same request is handled again under ID_OK, so it must be OPTIONS or
					// START, or it gets BAD_REQUEST. The inner call sends its own response, and
					// this call's response stays null.
					_setState(ID_OK);
					// recursive call, sucka!
					_handleRequest(request);
					
				}
				else {
					if (Debug.on)
						Debug.println("### Bad request\n\t"+
												"++Current state: "+STATE_NAMES[_state]+"\n\t"+
												"Request method: "+request.getMethod()+"\n\t"+
												"Request version: "+request.getMajorVersion()+
												"."+request.getMinorVersion()+"\n\t"+
												"Stack version: "+"PeerCP/0.91");
					badRequest=true;
				}
				break;
			
			case RESPONSE_SENT:
				// The second ID request carries the peer's answer to the challenge we sent.
				if (request.getMethod().equals("ID")) {
					response=_verifyChallengeResponse(request);
					_setState(RESPONSE_RECEIVED);
				}
				else
					badRequest=true;
				break;
			
			case ID_OK:
				if (request.getMethod().equals("OPTIONS")) {
					response=_checkOptions(request);
					_setState(OPTIONS_RECEIVED);
				}
				else if (request.getMethod().equals("START")) {
					// The state is set before the handler runs, so the handler's response code
					// decides among XITION, OK and error.
					_setState(START_RECEIVED);
					response=_handler.handleStartRequest(request);
				}
				else
					badRequest=true;
				break;
				
			default:
				badRequest=true;
				break;
				
		}
		
		if (badRequest) {
			response = new PeerCPResponse(PeerCPResponse.BAD_REQUEST);
		}
		
		// Null only after the 0.9 path, whose inner call has already sent a response.
		if (response!=null) 
			_handleResponse(response);
	}

	/**
	 * Maps the pair of state and code to the next state. For example, RESPONSE_RECEIVED with
	 * FORBIDDEN becomes FINISH_ID_BAD, the response is sent, and shutdown runs.
	 */
	private void _handleResponse(PeerCPResponse response) throws PeerCPProtocolException, IOException {
		// TODO: handle all response codes!
		int code = response.getCode();
		boolean badState=false;
		switch(_state) {
			// Non-OK codes fall through and are judged the same way as in RESPONSE_RECEIVED.
			case CHALLENGE_RECEIVED:
				if (code==PeerCPResponse.OK) {
					_setState(RESPONSE_SENT);
					break;
				}
				// otherwise fall through to the response-received handling
			case RESPONSE_RECEIVED:
				switch (code) {
					case PeerCPResponse.OK:
						_setState(ID_OK);
						break;
					case PeerCPResponse.NOT_FOUND:
						_setState(FINISH_ERROR);
						break;
					case PeerCPResponse.BAD_CREDENTIALS:
					case PeerCPResponse.FORBIDDEN:
						_setState(FINISH_ID_BAD);
						break;
					default:
						badState=true;
				}
				break;
			// Any code other than FORBIDDEN or NOT_FOUND returns to ID_OK, so more OPTIONS
			// requests or a START may follow.
			case OPTIONS_RECEIVED:
				switch (code) {
					case PeerCPResponse.FORBIDDEN:
					case PeerCPResponse.NOT_FOUND:
						_setState(FINISH_ERROR);
						break;
					default:
						_setState(ID_OK);
				}
				break;
			case START_RECEIVED:
				switch(response.getCode()) {
					case PeerCPResponse.XITION_PROTO:
						_setState(FINISH_XITION);
						break;
					case PeerCPResponse.OK:
						_setState(FINISH_OK);
						break;
					case PeerCPResponse.FORBIDDEN:
					case PeerCPResponse.NOT_FOUND:
						_setState(FINISH_ERROR);
						break;
					default:
						badState=true;
				}
				break;
			// Reached, for example, from UP after a bad request; BAD_REQUEST ends the connection.
			default:
				if (code==PeerCPResponse.BAD_REQUEST)
					_setState(FINISH_ERROR);
				else
					badState=true;
				break;
		}
		
		if (badState || response==null )
			response = new PeerCPResponse(PeerCPResponse.INTERNAL_SERVER_ERROR);
		_sendResponse(response);
		
		// The response goes out before the streams are handed off or closed. The exception comes
		// last, so run's catch calls _fatalError with _out already null.
		if (_state==FINISH_XITION) 
			_stepAside();
		else if (badState || _state==FINISH_ERROR || _state==FINISH_OK || _state==FINISH_ID_BAD) 
			shutdown();
			
		if (badState)
			throw new PeerCPProtocolException("Bad state change, current state: "+STATE_NAMES[_state]+", response code: "+code);
	}

	/** hmmm... this is rather auth-specific
	 */
	private PeerCPResponse _makeChallengeResponse(PeerCPRequest request) {
		PeerCPResponse response=null;
		
		if (Debug.on) 
			Debug.assertElseThrow(request!=null, "Null PeerCPRequest");
		
		if (Debug.on) 
			Debug.assertElseThrow(_us != null, "The local receiver has not been set up");
		
		if (Debug.on) 
			Debug.assertElseThrow(_auth!=null,"The authenticator is null for "+_us.localURI());
		
		try {
			// A malformed Base64 challenge becomes BAD_REQUEST instead of an exception.
			byte [] responseBytes = _auth.respondToChallenge(
					Base64.decode( request.getHeader("Challenge").getBytes())
			);
			response=new PeerCPResponse(PeerCPResponse.OK);
			response.setHeader("Response", new String( Base64.encode(responseBytes)));
			// A fresh challenge is made for each connection and kept for the next ID request.
			_sentChallenge = new byte[CHALLENGE_SIZE];
			_random.nextBytes(_sentChallenge);
			response.setHeader("Challenge", new String( Base64.encode(_sentChallenge)));
		}
		catch (MalformedBase64SourceException e) {
			response=new PeerCPResponse(PeerCPResponse.BAD_REQUEST,
			"Challenge was not in Base64 encoding.");
		}
		
		return response;
	}
	
	private PeerCPResponse _verifyChallengeResponse(PeerCPRequest request) {
		PeerCPResponse response=null;
		try {
			// FORBIDDEN on a mismatch leads _handleResponse to FINISH_ID_BAD.
			boolean authenticated = _auth.verifyResponse(
					_sentChallenge,
					Base64.decode(
						request.getHeader("Response")
					)
			); 
			if (authenticated) 
				response=new PeerCPResponse(PeerCPResponse.OK);
			else {
				response=new PeerCPResponse(PeerCPResponse.FORBIDDEN);
			}
		}
		catch (MalformedBase64SourceException e) {
			response = new PeerCPResponse(PeerCPResponse.BAD_REQUEST, "Response was not valid Base64");
		}
		
		return response;
	}
	
	/**
	 * Options go to the handler unchecked, and its code decides whether ID_OK resumes.
	 */
	private PeerCPResponse _checkOptions(PeerCPRequest request) {
			
		// TODO  check options in headers
		
		return _handler.handleOptionsRequest(request);
	}
	
	/**
	 * Drops the message wrappers without closing them, so the raw socket streams stay open for the
	 * handler; _rawIn and _rawOut are kept for getInputStream and getOutputStream.
	 */
	private void _stepAside() {
		_in=null;
		_out=null;
		if (_handler!=null) 
			_handler.takeOverStreams(_rawIn, _rawOut);
	}
	/**
	 * Closes the message wrappers and clears all four stream fields, ignoring close errors.
	 */
	private void shutdown() {
		if (_in!=null) {
			try { _in.close(); } catch (IOException e) {}
		}
		if (_out!=null) {
			try { _out.close(); } catch (IOException e) {}
		}
		_in=null;
		_out=null;
		_rawIn=null;
		_rawOut=null;
		
	}
	
	/** adds Date header, etc. */
	private void _sendResponse(PeerCPResponse response) throws IOException {
		
		// Every response gets a Date header, our Requestor URL from _us, and a Content-Length when
		// it carries a body.
		response.setHeader("Date", InternetDate.format());
		
		// add our own WhoDP URL as the Requestor header
		
		response.setHeader("Requestor", _us.getWhodpURL().toString());
		
		if (response.getData()!=null)
			response.setHeader("Content-Length",response.getData().length);
		
		_out.writeMessage(response);
	}
	
	// TODO: add a crypto pass over everything to get stuff underneath transitions
	public boolean isSecure() {
		return _secure;
	}
	
	/**
	 * The raw streams are given out only after a START answered with XITION_PROTO.
	 */
	public InputStream getInputStream() 
											throws PeerCPProtocolException
	{
		if (_state==FINISH_XITION)
			return _rawIn;
		else
			throw new PeerCPProtocolException(
				"A protocol transition has not been negotiated. Current state is "+
				 STATE_NAMES[_state]
			);
	}
	public OutputStream getOutputStream() 
											throws PeerCPProtocolException
	{
		if (_state==FINISH_XITION)
			return _rawOut;
		else
			throw new PeerCPProtocolException(
				"A protocol transition has not been negotiated. Current state is "+
				 STATE_NAMES[_state]
			);
	}


     /**
      * Turns the checked lookup failure into a NoClassDefFoundError, so a missing class surfaces
      * as an Error at the caller.
      */
     static Class classForName(String name) {
      try { return Class.forName(name); }
      catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }
}
