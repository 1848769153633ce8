package welrovik.ding.dinglet;

import welrovik.ding.chat.ChatConnectionManager;
import welrovik.ding.chat.ChatEngine;
import welrovik.ding.client.Dinglet;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.ui2.ChatDisplayer;
import welrovik.util.Debug;

import java.io.InputStream;
import java.io.OutputStream;

public class ChatReceiver extends ChatDinglet {

	/**
	 *  Special flag for allowing remote peers to change our session ID
	 * if they create a new session.
	 */
	private boolean _sessionIDMayChange = false;

	/**
	 * Saves the session ID of a START request and accepts it if it asks
	 * to join a session we already have.  Otherwise the decision is left
	 * to the superclass.
	 */
	public boolean wantsMessage( PeerCPRequest req ) {
		if ( req.getMethod().equals("START") ) {
			// Handshake.
			// Save the session ID.
			_sessionID = req.getHeader(CHAT_SESSION_ID_KEY);
			// Save the action to perform.
			final String action = req.getHeader(CHAT_ACTION_KEY);
			if ( ChatDinglet.JOIN_EXISTING_ACTION.equals(action) ) {
				// Join action:  only match if we already know this session ID.
				if ( getSession() != null ) {
					// Proceed.
					return true;
				}
			}
		}
		return super.wantsMessage(req);
	}

	/**
	 * This is a blocking call, having two effects: 1) Receives and
	 * handles the rest of the request, and 2) Holds up the current
	 * downloader thread.
	 */
	public PeerCPResponse handleStartRequest( PeerCPRequest req ) {
		// First, having moved from a static request to a live chat session,
		// retrieve user profile information from the START request again.
		takePropertiesFromMessage(req);
		if ( Debug.on ) {
			Debug.debugln("ChatReceiver.handleRequest(): method["+
					    req.getMethod()+"] session["+
					    req.getHeader(CHAT_SESSION_ID_KEY)+"]");
		}
		if ( req.getMethod().equals("START") ) {
			// Get the message body.
			final String msgBody = req.getDataAsString();
			if ( msgBody != null && msgBody.length() > 0 ) {
				setMessageText(msgBody);
			}
			// Save the request for reference by take-over-streams.
			_incomingRequest = req;
			// Get the session ID.
			_sessionID = req.getHeader(CHAT_SESSION_ID_KEY);
			// Determine the action.
			final String action = req.getHeader(CHAT_ACTION_KEY);
			if ( ChatDinglet.JOIN_EXISTING_ACTION.equals(action) ) {
				// Make sure the session exists, and do the deed if present.
				if ( getSession() != null ) {
					// Carry on...
					return makeXitionProtoResponse("Join request accepted.");
				} else {
					// Return not-found response.
					return makeNotFoundResponse("Session not found.");
				}
			} else if( ChatDinglet.NEW_REQUEST_ACTION.equals(action) ) {
				// Determine and set private status of session.
				_isPrivate = req.getHeaderAsBoolean(ChatDinglet.CHAT_PRIVATE_KEY);
				// Read session ID may change flag.
				_sessionIDMayChange =
					req.getHeaderAsBoolean(
							       ChatDinglet.CHAT_SESSION_ID_MAY_CHANGE_KEY
							       );
				// Delegate to the UI bits.
				_response = null;
				addPendingTo(parent);
				// Poll until accept() or deny() sets the response.
				while ( _response == null ) {
					try {
						Thread.sleep(100);
					} catch ( InterruptedException e ) {
					}
				}
			}
			// Set private header on the response.
			_response.setHeader(ChatDinglet.CHAT_PRIVATE_KEY, _isPrivate);
			// Ensure the session ID is returned to the caller.
			_response.setHeader(ChatDinglet.CHAT_SESSION_ID_KEY, _sessionID);
			// Return the special response evaluated above in accept() or deny().
			return _response;
		}
		return makeBadRequestResponse("Chat doesn't handle OPTION requests.");
	}

	/**
	 * Link the remote peer to the session's local peer via the
	 * session's ChatConnectionManager, creating and registering a
	 * new chat engine if the session is not known yet.
	 */
	public void takeOverStreams( InputStream in, OutputStream out ) {
		if ( _sessionID == null ) {
			return;
		}
		ChatEngine chatlet = getSession();
		if ( chatlet == null ) {
			// Create and start a new chat engine with the given session ID.
			chatlet = newEngine();
			chatlet.setSessionID(_sessionID);
			registerEngine(chatlet);
		}
		chatlet.startup();
		ChatConnectionManager manager = (ChatConnectionManager)chatlet.getLinkManager();
		manager.addConnection(primaryPeerCard(), in, out);
	}

	/**
	 * If not already set, use a default message stating that this is a
	 * request for a chat session.
	 */
	public String displayText() {
		final String msgText = messageText();
		if ( msgText == null || msgText.equals("\n") || msgText.length() == 0 ) {
			setMessageText("(No subject given)");
			return "(Chat request)";
		}
		// else
		return super.displayText();
	}

	/**
	 * Additional bit added to Dinglet.openFrom():  Start the display.
	 * This is here because ChatReceiver is the dinglet actually
	 * receiving the command from the user to open the given chat
	 * session.  This can be called from a variety of places, but the
	 * dinglet itself is only opening up a single chat session.
	 */
	public void openFrom( Dinglet parent ) {
		final ChatDisplayer displayer = new ChatDisplayer(this);
		displayer.setMessageText(displayText());
		displayer.show();
		// Do the stowed away parental call...
		super.openFrom(parent);
	}

	/**
	 * Accept means:  Automatically connect.
	 */
	public void accept() {
		_response = makeXitionProtoResponse("Accepting request.");
	}

	/**
	 * Answers the pending request with a forbidden response.
	 */
	public void deny() {
		_response = makeForbiddenResponse("Denying request.");
	}

	/**
	 * True only if the requesting peer allowed us to change
	 * the session ID.
	 */
	public boolean sessionChangeAllowed() {
		return _sessionIDMayChange;
	}
}
