package welrovik.ding.dinglet;

import welrovik.ding.peercp.PeerCPClientConnection;
import welrovik.ding.peercp.PeerCPProtocolException;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.ui2.Alert;
import welrovik.ding.ui2.DingletStatus;
import welrovik.ding.ui2.ProgressAdmirer;
import welrovik.util.Debug;

import com.objectspace.jgl.Array;

import java.io.IOException;
import java.util.Hashtable;

/**
 * FileXferControlClient handles the controlConnection connection before
 * the data client connects and after the data client has finished.  The
 * latter part is especially important because it allows either side of
 * that series of connections (note: data connections are serial) to
 * cancel the transfer.
 */
class FileXferControlClient extends FileXferController implements FileXferComponent,
		ProgressAdmirer {

	FileXferDinglet _jefe;
	Array _files;
	PeerCPClientConnection _conn;
	
	FileXferControlClient( FileXferDinglet boss, Array files, PeerCPClientConnection conn ) {
		_jefe = boss;
		_files = files;
		_conn = conn;
	}

	public FileXferDinglet getBoss() {
		return _jefe;
	}
	
	public void send() {
		final Hashtable headers = new Hashtable(11);
		// Add file entries and properties to the headers.
		_jefe.addFilesToHeaders(headers, _files);
		_jefe.addPropertiesToDictionary(headers);
		// Send it.
		try {
			// Let the user know what's going on while the other side decides.
			DingletStatus stat = new DingletStatus("FileXfer request status");
			stat.notifyOnCancel(this);
			stat.show();
			PeerCPResponse resp;
			try {
				resp = _conn.makeStartRequest(headers, _jefe.messageText());
			} finally {
				// Hide the progress dialog.
				stat.hide();
			}
			if ( resp != null ) {
				switch ( resp.getCode() ) {
					case PeerCPResponse.XITION_PROTO:
						// Start the data client with the session ID from the response.
						final String xferID = resp.getHeader("FileXferSessionId");
						_jefe.startDataClient(xferID);
						// Take over the control connection's streams.
						takeOverStreams(_conn.getInputStream(), _conn.getOutputStream());
						break;
					case PeerCPResponse.FORBIDDEN:
						Alert.notify("File send request was denied.");
						break;
					case PeerCPResponse.NOT_FOUND:
						_jefe.sendFailedError();
						break;
					default:
						Alert.error("Unknown response from the other side.");
				}
			} else if ( Debug.on ) {
				Debug.println("%% Request cancelled.");
				// controlConnection cancels itself, so nothing else is needed here
				// to wrap this up.
			}
		} catch ( IOException e ) {
			if ( Debug.on ) {
				Debug.printException(e, true);
			}
			Alert.error("A network error has occurred. (tcp)");
		} catch ( PeerCPProtocolException e ) {
			if ( Debug.on ) {
				Debug.printException(e, true);
			}
			Alert.error("A network error has occurred. (peercp)");
		}
	}

	// Calls cancel() on the connection.
	public void actionCancelled() {
		if ( _conn != null ) {
			_conn.cancel();
		}
	}
}
