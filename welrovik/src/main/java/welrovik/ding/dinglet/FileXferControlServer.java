package welrovik.ding.dinglet;

import welrovik.ding.peercp.PeerCPHandler;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.ui2.Alert;
import welrovik.ding.ui2.widgets.WhoDPSafeFileChooser;
import welrovik.util.Debug;
import welrovik.util.PlatformUtils;

import com.objectspace.jgl.Array;
import com.objectspace.jgl.Pair;

import java.io.File;
import java.io.OutputStream;
import java.security.SecureRandom;

import netscape.application.Application;

class FileXferControlServer extends FileXferController implements PeerCPHandler, FileXferComponent {

	Array _filePairs;
	FileXferDinglet _jefe;
	File placeDir;
	Object sem = new Object();
	private volatile PeerCPResponse _stowedResponse;
	private OutputStream _out;

	FileXferControlServer( FileXferDinglet boss ) {
		_jefe = boss;
	}
	
	public FileXferDinglet getBoss() {
		return _jefe;
	}
	
	public boolean wantsMessage( PeerCPRequest req ) {
		// This is us, folks.
		return true;
	}

	/**
	 * FileXfer only handles START requests.
	 */
	public PeerCPResponse handleOptionsRequest( PeerCPRequest req ) {
		return _jefe.makeBadRequestResponse("FileXfer doesn't do OPTIONS request");
	}

	public PeerCPResponse handleStartRequest( PeerCPRequest req ) {
		if ( "START".equals(req.getMethod()) ) {
			// Retrieve the filenames and size pairs from the request headers.
			_filePairs = this._jefe.getFilePairsFromRequest(req);
			// Save the message body as the intro message.
			final byte[] data = req.getData();
			if ( data != null && data.length > 0 ) {
				final String msg = new String(data);
				_jefe.setMessageText(msg);
			}
			// Prompt the user...
			if ( _filePairs != null ) {
				// % Note to implementers:  We need to be able to handle a
				// Collection of Pairs.  Trouble is that for the filename to
				// display in the Alert dialogue, we have to use the Collection
				// accessor front().
				final Pair pair = (Pair)_filePairs.front();
				if ( pair != null && (pair.first instanceof String) ) {
					// Set the data in this dinglet.
					_jefe.setFilename(pair.first.toString());
					_jefe.setFileSize(pair.second.toString());
				}
				// Set this instance pending with its parent.
				_jefe.makePending();
				// Poll until didAccept() stows a response.
				while ( _stowedResponse == null ) {
					try {
						Thread.sleep(100);
					} catch ( InterruptedException e ) {
					}
				}
			} else {
				return _jefe.makeBadRequestResponse("No files were specified in the request.");
			}
		} else {
			return _jefe.makeBadRequestResponse("FileXferDinglet doesn't handle "
					+req.getMethod()+" requests.");
		}
		return this._stowedResponse;
	}

	public void didAccept( boolean ok ) {
		if ( !ok ) {
			// clear garbage.
			_stowedResponse = _jefe.makeForbiddenResponse("File transfer not accepted.");
		} else {
			// For Platform safety, we need to call this
			// FileChooser instead of via the dinglet float support
			// (WhoDPDinglet.modalChooser())
			WhoDPSafeFileChooser chooser =
				new WhoDPSafeFileChooser(
					Application.application().mainRootView(),
					"Save file...", WhoDPSafeFileChooser.SAVE_TYPE
				);
			if ( !PlatformUtils.isWin32() ) {
	    			// Deeply unsatisfactory under *Windows*
				chooser.setDirectory(System.getProperty("user.home"));
			}
			chooser.setFile((String)((Pair)_filePairs.front()).first);
			chooser.showModally();
			String d = chooser.directory();
			if ( d != null && chooser.file() != null ) {
				// test 'exists'
				File f = new File(d);
				if ( !f.exists() || !f.isDirectory() ) {
					Alert.error("That's not a valid directory.");
					didAccept(ok);
					return;
				}
				// Set the new place into the receiver.
				_jefe.setSaveDir(d);
				// Also set the chosen file name.
				_jefe.setSaveFileName(chooser.file());
				if ( Debug.on ) {
					Debug.println("%% dir as returned from FileChooser: "+d);
				}
	
				// Build a response and set the incoming requests status to the
				// response marked additionally with a connection ID.
				final PeerCPResponse resp = _jefe.makeXitionProtoResponse(null);
				// Create a new non-negative connection id.
				final String connID = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE);
				resp.setHeader("FileXferSessionId", connID);
				// Set these on the dinglet itself.
				_jefe.setSessionID(connID);
				_jefe.registerControlDingletForSession(connID);
				_stowedResponse = resp;
			} else {
				// clear garbage.
				_stowedResponse = _jefe.makeForbiddenResponse("File transfer not accepted.");
			}
		}
	}
}
