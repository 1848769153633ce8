/*
 * Receives one file over a raw stream on the data side of a file transfer. handleStartRequest
 * pairs this helper with the control dinglet registered under the request's session id. It links
 * the two dinglets, takes the control side's save directory and reads the file list from the
 * request headers. takeOverStreams then reads a name line, a length line and that many bytes into
 * the save directory, showing progress in a dialog. weDidCancel and theyDidCancel both set a
 * volatile flag that the copy loop checks between reads, so a cancel from another thread stops the
 * transfer at the next chunk.
 */
package welrovik.ding.dinglet;

import welrovik.ding.peercp.PeerCPHandler;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.ui2.Alert;
import welrovik.ding.ui2.FileProgressDialog;
import welrovik.util.Debug;

import com.objectspace.jgl.Array;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;


/**
 * Helper created by the owning FileXferDinglet when a start request carries a session id; the
 * dinglet forwards start, stream and cancel calls here.
 */
class FileXferDataServer implements PeerCPHandler, FileXferComponent
{
    /**
     * File name and size pairs parsed from the start request headers; null if no filename header
     * had a matching size header.
     */
    Array _filePairs;

    FileXferDinglet _jefe;
    FileProgressDialog _prog;
    /**
     * Set by either cancel method, possibly on another thread, and read by the copy loop; volatile
     * so the loop sees the change.
     */
    volatile boolean _cancelled = false;

    /**
     * Save directory with a trailing separator, prefixed to the save name; while empty, the output
     * file is resolved against the working directory.
     */
    String dname = "";

    /**
     * Control dinglet matched by session id in handleStartRequest; takeOverStreams reads the
     * chosen save file name from it.
     */
    FileXferDinglet _controlChannel;

    FileXferDataServer (FileXferDinglet dinglet)
    {
        _jefe = dinglet;
    }

    public boolean wantsMessage (PeerCPRequest msg)
    {
        return true;
    }

    public PeerCPResponse handleOptionsRequest (PeerCPRequest msg)
    {
        return _jefe.makeBadRequestResponse("FileXferDinglet doesn't handle "
                                            + msg.getMethod() + " requests.");
    }

    public PeerCPResponse handleStartRequest (PeerCPRequest msg)
    {
        String myid = msg.getHeader(FileXferDinglet.SESSION_ID);

        // find the control channel

        _controlChannel = FileXferDinglet.locateControlDingletForSession(myid);
        // The lookup also removes the session from the registry, so a second start request with
        // the same id finds nothing and gets a not-found response.
        if (_controlChannel != null && _controlChannel.getSessionID().equals(myid))
        {
            // for dealing with control side, get xfer status window to close

            _controlChannel.setDataDinglet(_jefe);

            // link back to the control dinglet and take its save-to dir

            _jefe.setControlDinglet((_controlChannel));
            // Copying the directory here, before the streams are taken over, fixes where the
            // output file will be written.
            setSaveDir(_controlChannel.getSaveDir());

            // find out what files are encoded...
            
            _filePairs = _jefe.getFilePairsFromRequest(msg);
            return _jefe.makeXitionProtoResponse(null);
        }

        return _jefe.makeNotFoundResponse(null);
    }

    // the last component of a sender-supplied name, whichever separator it uses
    private static String baseName (String name)
    {
        // File.getName drops everything up to the platform separator, and the extra cut drops the
        // other style too: on a '/' platform "dir\\sub\\a.txt" is kept whole by getName, then the
        // backslash cut leaves "a.txt".
        String base = new File(name).getName();
        int cut = Math.max(base.lastIndexOf('/'), base.lastIndexOf('\\'));
        return base.substring(cut + 1);
    }

    public void setSaveDir (String dir)
    {
        if (Debug.on)
            Debug.println("%% Setting save dir to " + dir);

        // The save name is concatenated directly, so a separator is appended when missing, e.g.
        // "/tmp" becomes "/tmp/" where the separator is '/'.
        if (!dir.endsWith(File.separator))
            dir = dir + File.separator;

        dname = dir;
    }

    public void takeOverStreams (InputStream in, OutputStream out)
    {
        // The stream carries two text lines, the name and then the decimal byte count, followed by
        // the raw file bytes.
        DataInputStream log = new DataInputStream(in);
        boolean fileproblem = false;
        FileOutputStream dout = null;
        File ofile = null;

        try
        {
            // read filename (the save name comes from the control channel, if set)
            String name = log.readLine();
            if (Debug.on)
                Debug.println("%% Read " + name + " for name");

            // A save name chosen on the control side wins; otherwise the sender's name is cut down
            // to its last component.
            String savename = _controlChannel.getSaveFileName();
            if ((savename == null || savename.length() == 0) && name != null)
                savename = baseName(name);

            // read file length
            String flen = log.readLine();
            if (Debug.on)
                Debug.println("%% Read " + flen + " for length");

            byte[] buf = null;

            // If either line is missing because the stream ended early, nothing is written and
            // only a debug message is printed.
            if (name != null && flen != null)
            {
                // A length that is not a decimal number throws NumberFormatException, which the
                // IOException handler below does not catch.
                long len = Long.parseLong(flen);

                // start UI
                _prog = _jefe.getProgressReporter(name, 500);
                _prog.setTitle("Receiving "+name+"...");
                _prog.setProgressVerb("Received");
                _prog.setFilesize(len);
                _prog.show();

                // open file
                ofile = new File (dname + savename);

                try
                {
                    dout = new FileOutputStream(ofile);
                }
                catch (IOException e)
                {
                    // Marking a disk failure here makes the handler below report a write error
                    // rather than a lost connection.
                    fileproblem = true;
                    throw (e);
                }

                // create a buffer
                buf = new byte[1024];

                // transfer data
                long xferred = 0;
                int bread = 0;

                if (Debug.on)
                    Debug.println("%% Reading file of " + len + " bytes");

                // Reads up to 1024 bytes at a time until len bytes have arrived or a cancel is
                // seen; any single read may return fewer bytes.
                while (xferred < len && !_cancelled)
                {
                    // read log
                    bread = log.read(buf);

                    // sender closed the connection before the whole file arrived
                    if (bread < 0)
                        throw new EOFException();

                    // write xfered data from log to file
                    try
                    {
                        // Rechecked because a cancel can arrive during the blocking read; the
                        // chunk just read is then dropped.
                        if (!_cancelled)
                            dout.write(buf, 0, bread);
                    }
                    catch (IOException e)
                    {
                        fileproblem = true;
                        _prog.showFinalStatus("Could not write to file.");
                        throw (e);
                    }

                    _prog.bytesDone(xferred);
                    xferred += bread;
                }

                // Closed here so the file is complete before the success message or a deletion
                // attempt.
                dout.flush();
                dout.close();

                // update progress
                if (!_cancelled)
                {
                    _prog.bytesDone(len);
                    _prog.showFinalStatus("Saved to " + ofile.getAbsolutePath());
                }
                else
                {
                    _prog.showFinalStatus("File transfer was cancelled.");
                    // On cancel the user chooses whether to remove the partly written file.
                    if (ofile != null)
                        if (Alert.confirm("Delete partial file?"))
                            if (!ofile.delete())
                                Alert.error("Could not delete file.");
                }

            }
            else
            {
                if (Debug.on)
                    Debug.println("### Unable to read necessary info "
                                  + "from the sender.");
            }

        }
        catch (IOException e)
        {
            // After a cancel, I/O errors are not reported to the user.
            if (!_cancelled)
            { 
                if (Debug.on)
                    Debug.printException(e, true);
        
                if (!fileproblem)
                {
                    if (_prog != null)
                        _prog.showFinalStatus("Network connection was lost.");
                    Alert.error("Network connection was lost.");
                }
                else
                {
                    if (_prog != null)
                        _prog.showFinalStatus("Error writing file to disk.");
                    Alert.error("Error writing file to disk.");
                }
            }
        }

        // The streams are closed whatever the outcome, and close failures are ignored.
        try
        {
            if (log != null)
                log.close();
        }
        catch (IOException e)
        {
        }

        try
        {
            if (out != null)
                out.close();
        }
        catch (IOException e)
        {
        }

        try
        {
            // dout may already be closed after a finished copy; closing a FileOutputStream again
            // has no further effect.
            if (dout == null)
                return;
            else 
                dout.close();
        }
        catch (IOException e)
        {
        }
        
    }

    // only called if our actions lead to cancellation
    public void weDidCancel()
    {
        if (Debug.on)
            Debug.println("Helper" + this + " gets weDidCancel");
        // Only sets the flag; the copy loop stops at its next check.
        _cancelled = true;
    }

    // only called if theirs leads to cancellation
    public void theyDidCancel()
    {
        if (Debug.on)
            Debug.println("Helper" + this + " gets theyDidCancel");
        _cancelled = true;
    }

    public void done()
    {
    }

}
