/*
 * Sends the data of one file to the receiving peer. send() makes a START request carrying the file
 * headers and the current session ID, and on a transition response adopts the session ID the peer
 * returns and streams the first file of _files: its name and its length, each on its own line,
 * then the raw bytes in 1024-byte chunks while a progress dialog follows along. Cancelling sets
 * the volatile _cancelled flag, which the send loop checks between chunks; theyDidCancel also
 * closes the output so a blocked write fails.
 */
package welrovik.ding.dinglet;

import welrovik.ding.peercp.PeerCPClientConnection;
import welrovik.ding.peercp.PeerCPProtocolException;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.ui2.Alert;
import welrovik.ding.ui2.FileProgressDialog;
import welrovik.util.Debug;

import com.objectspace.jgl.Array;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

class FileXferDataClient implements FileXferComponent {

	FileXferDinglet _jefe;
	Array _files;
	PeerCPClientConnection _conn;
	/**
	 * Volatile so that a change made by another thread is seen by the send loop.
	 */
	volatile boolean _cancelled = false;

	FileXferDataClient( FileXferDinglet dglt, Array files, PeerCPClientConnection control ) {
		_jefe = dglt;
		_files = files;
		_conn = control;
		if ( Debug.on ) {
			Debug.println("%% DataClient construction:\n  "+_jefe+"\n  "+_files+"\n  "+_conn);
		}
	}

	public void send() throws IOException, PeerCPProtocolException {
		final Hashtable headers = new Hashtable(11);
		_jefe.addFilesToHeaders(headers, _files);
		headers.put("FileXferSessionId", _jefe.getSessionID());
		_jefe.addPropertiesToDictionary(headers);
		// This blocks, possibly indefinitely.
		final PeerCPResponse resp = this._conn.makeStartRequest(headers);
		// Only a transition response starts the data stream; every other code only shows an alert.
		switch ( resp.getCode() ) {
			case PeerCPResponse.XITION_PROTO:
				// Set the new identifier for this transaction.
				_jefe.setSessionID(resp.getHeader("FileXferSessionId"));
				// Accept the data socket's streams.
				this.takeOverStreams(this._conn.getInputStream(), this._conn.getOutputStream());
				break;
			case PeerCPResponse.FORBIDDEN:
				Alert.error("File send request was cancelled.");
				break;
			case PeerCPResponse.NOT_FOUND:
				Alert.error("Either that user doesn't exist there or doesn't have file reception capabilities.");
				break;
			default:
				Alert.error("Unknown response from the other side.");
		}
	}

	OutputStream _outStream;

	/**
	 * Sends the name, size and contents of the first file over the given
	 * stream, showing the progress to the user.
	 */
	public void takeOverStreams(InputStream in, OutputStream out) {
		final DataOutputStream dataOut = new DataOutputStream(out);
		// Save outstream for cancellation.
		_outStream = dataOut;
		FileInputStream ip = null;
		boolean fileSend = false;
		FileProgressDialog bar = null;
		try {
			final File f = (File)_files.front();
			if ( f.exists() ) {
				if ( Debug.on ) {
					Debug.println("%% Opening "+f+" to send.");
				}
				ip = new FileInputStream(f);
				dataOut.writeBytes(f.getName());
				dataOut.write('\n');
				long size = f.length();
				bar = _jefe.getProgressReporter(f.getName(), 300);
				bar.setTitle("Sending "+f.getName()+"...");
				bar.setProgressVerb("Transferred ");
				bar.setFilesize(size);
				bar.show();
				// Write the long length and a newline.
				dataOut.writeBytes(Long.toString(size));
				dataOut.write('\n');
				// Send the file in chunks.
				final byte[] buf = new byte[1024];
				int r;
				long s = 0;
				// For a 2500-byte file the reads give 1024, 1024 and 452 bytes, so s runs 0, 1024,
				// 2048, 2500; bytesDone is called before s grows, so it reports 0, 1024 and 2048,
				// and the full length is reported after the loop.
				while ( !_cancelled && s < size ) {
					try {
						r = ip.read(buf);
					} catch (IOException e) {
						// Marks the failure as a local file read rather than a network write,
						// which picks the alert text below.
						fileSend = true;
						throw e;
					}
					if ( !_cancelled ) {
						dataOut.write(buf, 0, r);
					}
					// Update the progress bar.
					bar.bytesDone(s);
					s += r;
				}
				dataOut.flush();
			} else {
				throw new FileNotFoundException(f.getPath());
			}
			if ( Debug.on ) {
				Debug.println("%% File send done.");
			}
			if ( !_cancelled ) {
				bar.bytesDone(f.length());
				bar.showFinalStatus("File transfer complete.");
				_jefe.done();
			} else {
				bar.showFinalStatus("File transfer cancelled.");
			}
		} catch (FileNotFoundException e) {
			Alert.error("Chosen file not found to send.");
		} catch (IOException e) {
			// After a cancel the stream is closed on purpose, so the resulting error shows no
			// alert.
			if ( !_cancelled ) {
				if ( fileSend ) {
					Alert.error("Couldn't read file to send.");
				} else {
					Alert.error("Error sending file to receive.");
				}
			}
		}
		// Reached on success and on every caught error, closing the output and any opened file.
		_close(ip, dataOut);
	}

	private void _close(InputStream ip, OutputStream out) {
		if ( out != null ) {
			try {
				out.close();
			} catch (IOException e) {}
		}
		if ( ip != null ) {
			try {
				ip.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * If called, stops the send loop before the next chunk is written.
	 */
	public void weDidCancel() {
		if ( Debug.on ) {
			Debug.println("%% Helper "+this+" gets weDidCancel");
		}
		// Ensure cancel gentlemanly termination on our part.
		_cancelled = true;
		if ( Debug.on ) {
			Debug.println("%% _cancelled == "+_cancelled);
		}
	}


	/**
	 * Unlike weDidCancel, also closes the output so a write blocked on the socket ends with an
	 * IOException.
	 */
	public void theyDidCancel() {
		if ( Debug.on ) {
			Debug.println("%% Helper "+this+" gets theyDidCancel");
		}
		_cancelled = true;
		// close the send socket.
		if ( _outStream != null ) {
			try {
				_outStream.close();
			} catch ( IOException e ) {}
		}
	}

	public void done() {
		// nothing.  Just let it die.
	}
}
