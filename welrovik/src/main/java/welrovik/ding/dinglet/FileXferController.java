/*
 * Runs the control-connection side of a file transfer once the handshake is done: takeOverStreams
 * blocks reading one line from the peer, marking the transfer done on "done" or passing "cancel"
 * to the boss dinglet, then closes both streams. weDidCancel and done send those same words to the
 * peer, and the shared _cancelled and _done flags tell takeOverStreams that an IOException from
 * the closed streams is expected and should raise no alert.
 */
package welrovik.ding.dinglet;

import welrovik.ding.ui2.Alert;
import welrovik.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class FileXferController {
	
	public abstract FileXferDinglet getBoss();
	
	DataOutputStream _out;
	DataInputStream _in;
	
	boolean _cancelled = false;
	boolean _done = false;

	/**
	 * Blocks the calling thread until one line, the end of the stream or an error arrives; only
	 * one message is ever read before both streams are closed.
	 */
	public void takeOverStreams(InputStream in, OutputStream out) {
		_in = new DataInputStream(in);
		_out = new DataOutputStream(out);
		try {
			// Watch for other asynchronous communication... namely, a
			// cancel request from the remote side.
			String ack = _in.readLine();
			if ( ack != null ) {
				if ( ack.equals("done") ) {
					// done
					_done = true;
					if ( Debug.on ) {
						Debug.println(getClass().getName()+" received done.");
					}
				} else if ( ack.equals("cancel") ) {
					if ( Debug.on ) {
						Debug.println(getClass().getName()+" received cancel");
					}
					// Call theyDidCancel() on the dinglet.
					getBoss().theyDidCancel();
				}
			}
		} catch (IOException e) {
			// After a cancel or completion the streams have been closed,
			// so an error is expected then.
			if ( !_cancelled && !_done ) {
				if ( Debug.on ) {
					Debug.printException(e, true);
				}
				Alert.error("Network error on file transfer.");
			}
		} finally {
			if ( _in != null ) {
				try {
					_in.close();
				} catch (IOException e) {}
			}
			if ( _out != null ) {
				try {
					_out.close();
				} catch (IOException e) {}
			}
		}
	}

	public void weDidCancel() {
		if ( Debug.on ) {
			Debug.println("Helper "+this+" gets weDidCancel");
		}
		_cancelled = true;
		// Send cancel message to the other side.
		_writeMessage("cancel");
	}

	public void theyDidCancel() {
		if ( Debug.on ) {
			Debug.println("Helper "+this+" gets theyDidCancel");
		}
		_cancelled = true;
		if ( _out != null ) {
			try {
				_out.close();
			} catch ( IOException e ) {}
		}
	}

	public void done() {
		_done = true;
		_writeMessage("done");
		if ( _out != null ) {
			try {
				_out.close();
			} catch ( IOException e ) {}
		}
		if ( _in != null ) {
			try {
				_in.close();
			} catch ( IOException e ) {}
		}

	}
	
	/**
	 * Writes the word with no newline and then closes and clears _out, so the peer's readLine gets
	 * the text when the stream ends; any later call sends nothing.
	 */
	private void _writeMessage(String msg) {
		if ( _out != null ) {
			try {
				_out.writeBytes(msg);
			} catch (IOException e) {
				if ( Debug.on ) {
					Debug.printException(e, true);
				}
			} finally {
				try {
					if ( _out != null ) {
						_out.close();
					}
				} catch (IOException e) {}
				_out = null;
			}
		}
	}
}
