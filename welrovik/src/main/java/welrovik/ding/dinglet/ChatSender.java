package welrovik.ding.dinglet;

import welrovik.ding.chat.ChatConnectionManager;
import welrovik.ding.chat.ChatEngine;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.peercp.PeerCPProtocolException;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.peercp.PeerOfflineException;
import welrovik.ding.ui2.Alert;
import welrovik.ding.ui2.ChatComposer;
import welrovik.ding.ui2.DingletStatus;
import welrovik.ding.ui2.ProgressAdmirer;
import welrovik.util.Debug;
import welrovik.util.ProtocolVersionMismatchException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Vector;

public class ChatSender extends ChatDinglet implements Runnable,
		ProgressAdmirer {

	// Exception in connecting or negotiating.
	private Exception _sendException;
	// The action the spawned thread requests: a new session, or a join by requestJoinSession().
	private String _action = ChatDinglet.NEW_REQUEST_ACTION;

	/**
	 * Save and connect, then modify the address book entry with the new session
	 * ID if a successful connection was made.
	 */
	public boolean connect( final String action ) {
		// Clear and create the exception.
		_sendException = null;
		try {
			// Connect to the peer.
			_connection = makeClientConnection();
		} catch ( PeerOfflineException e ) {
			sendFailedError();
			return false;
		} catch ( MalformedURLException e ) {
			Alert.error("This peer's address is corrupted.");
			return false;
		} catch ( IOException e ) {
			_sendException = e;
			if ( Debug.on ) {
				Debug.debugln("ChatSender.connect(): IOException caught");
			}
			return false;
		} catch ( ProtocolVersionMismatchException e ) {
			Alert.error("The receiver's software is not compatible with this version.");
			return false;
		}
		final ChatEngine session = getSession();
		// Retrieve the message text from this dinglet.  If none, just
		// send the empty string for the message body.
		final String msgBody = ( this.messageText() == null )? "" : this.messageText();
		// Get set for a callout.
		final Hashtable headers = new Hashtable(7);
		// Write the session ID.
		headers.put(ChatDinglet.CHAT_SESSION_ID_KEY, _sessionID);
		// Write the action to process.
		headers.put(ChatDinglet.CHAT_ACTION_KEY, action);
		// Write the privacy status.
		headers.put(
			    ChatDinglet.CHAT_PRIVATE_KEY,
			    ((_isPrivate)? Boolean.TRUE : Boolean.FALSE).toString());
		// Only allow the remote end to set our session ID if this is
		// not a private session and the session's UI has not been
		// initialized yet.
		headers.put(
			    ChatDinglet.CHAT_SESSION_ID_MAY_CHANGE_KEY,
			    ((_isPrivate || session.uiHasInited())? Boolean.FALSE : Boolean.TRUE).toString());
		// Add profile info to the dictionary.
		super.addPropertiesToDictionary(headers);
		// Save the response.
		_response = null;
		try {
			_response = _connection.makeStartRequest( headers, msgBody );
		} catch ( PeerCPProtocolException e ) {
			_sendException = e;
			_response = null;
		} catch ( IOException e ) {
			_sendException = e;
			_response = null;
		}
		// Check for errors in PeerCP.
		if ( _response != null && _response.getCode() == PeerCPResponse.XITION_PROTO ) {
			// Get the stuff.
			try {
				// Get the remote session ID, which the remote peer may have
				// changed if allowed.
				final String remoteSessID = _response.getHeader(ChatDinglet.CHAT_SESSION_ID_KEY);
				if ( _isPrivate || session.uiHasInited() ) {
					// The session ID may not change here, so the IDs had better match.
					if ( remoteSessID != null && !remoteSessID.equals(_sessionID) ) {
						// Debug this condition.
						if ( Debug.on ) {
							Debug.debugln("###ChatSender.connect(): Remote peer returned bad session ID.");
						}
					}
				} else if ( remoteSessID != null && !remoteSessID.equals(_sessionID) ) {
					// Take over the session ID assigned by the remote peer.
					_sessionID = remoteSessID;
					if ( getSession() == null ) {
						session.setSessionID(_sessionID);
					} else {
						// Someone remote sent us a bogus request.  Let's coast.
						if ( Debug.on ) {
							Debug.debugln("###ChatSender.connect(): Remote peer returned new session ID already corresponding to one of mine.");
						}
					}
				}
				// The peer must support private chat if _isPrivate at this point.
				if ( _isPrivate && !_response.getHeaderAsBoolean(ChatDinglet.CHAT_PRIVATE_KEY) ) {
					Alert.notify(
						     this.primaryPeerCard().getLocalName()+
						     " does not seem to have a version"+
						     " of Ding! support private chat"+
						     " sessions. Cancelling privacy."
						     );
					session.setPrivate(false);
				}
				// Start the engine using the connections.
				session.startup();
				// Make the available connections available to the chat link manager.
				ChatConnectionManager cLM = (ChatConnectionManager)session.getLinkManager();
				final InputStream chatStream = _connection.getInputStream();
				final OutputStream chatOStream = _connection.getOutputStream();
				cLM.addConnection(this.primaryPeerCard(), chatStream, chatOStream);
				return true;
			} catch ( PeerCPProtocolException e ) {
				if ( Debug.on ) {
					Debug.debugln("ChatDinglet.connect(): could not retrieve streams after XITION_PROTO");
				}
				if ( Debug.on ) {
					Debug.printException(e, true);
				}
			}
		}
		return false;
	}

	/**
	 * Opens a chat composer for the given recipients.
	 */
	public void compose( DingletHarness harness, Vector recips ) {
		final ChatComposer composer = new ChatComposer(harness, this);
		// Notify the composer of the peers chosen by the user for responses to
		// be sought.
		composer.setNodes(recips);
		// Show the window.
		composer.show();
	}

	/**
	 * Do the actual request transaction on a separate thread.
	 */
	public void send() {
		if ( getSession() == null ) {
			// This register creates a new session ID for us here.
			_sessionID = newRegisteredEngine().getSessionID();
		}
		// Spawn a thread to do the actual connecting.
		(new Thread(this)).start();
	}

	/**
	 * Called by the newly spawned thread to do the actual connecting.
	 */
	public void run() {
		_doSend();
	}

	/**
	 * The actual send...
	 * Show the progress dialog and with lots of errorhandling connect and send.
	 */
	private void _doSend() {
		// Display the window while connecting.
		final DingletStatus stat = new DingletStatus("Chat: Connecting to "+
				primaryPeerCard().getLocalName());
		stat.notifyOnCancel(this);
		stat.show();
		// Do the thing.
		final boolean success = this.connect(_action);
		// Close the status window.
		stat.hide();
		if ( !success ) {
			final ChatEngine session = getSession();
			// If not successful and the session's UI never started, shut
			// the engine down.
			if ( !session.uiHasInited() ) {
				session.shutdown();
			}
			// What caused the error?
			if ( _response != null ) {
				// Request denied.
				requestDenied();
			} else if ( _sendException != null ) {
				// Network error of some sort.
				requestErrored();
			} // else Assume Alert has given warnings already.
		}
	}

	/**
	 * Notifies the user that the request was declined.
	 */
	public void requestDenied() {
		Alert.error("Your chat request was denied.");
	}

	/**
	 * Notifies the user of a network or remote app error.
	 */
	public void requestErrored() {
		Alert.error(
				"A remote or network error occured while waiting for response: "+
				_sendException.getMessage());
	}

	/**
	 * Sends a chat request for the given session ID on a new thread.
	 */
	public void requestJoinSession( String ID ) {
		_sessionID = ID;
		_action = ChatDinglet.JOIN_EXISTING_ACTION;
		(new Thread(this)).start();
	}

	/**
	 * Implement ProgressAdmirer action cancelled.
	 */
	public void actionCancelled() {
		if ( _connection != null ) {
			_connection.cancel();
		}
	}
}
