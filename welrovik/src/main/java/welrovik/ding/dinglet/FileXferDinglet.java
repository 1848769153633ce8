/*
 * Implements the file-transfer dinglet, whose instances take one of two roles, control or data. On
 * the sending side a control instance holding the selected files is sent on a background thread
 * through a control client helper. startDataClient registers the control instance under a session
 * id and spawns a data-role instance that streams the files. On the receiving side
 * handleStartRequest picks a helper by whether the request carries a session id: a control server
 * for the opening request, or a data server that finds its control instance through the static
 * session registry. Cancels, stream takeover and accept or deny are forwarded to the current
 * helper.
 */
package welrovik.ding.dinglet;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.peercp.PeerCPClientConnection;
import welrovik.ding.peercp.PeerCPHandler;
import welrovik.ding.peercp.PeerCPProtocolException;
import welrovik.ding.peercp.PeerCPRegistry;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.peercp.PeerOfflineException;
import welrovik.ding.ui2.Alert;
import welrovik.ding.ui2.FileComposer;
import welrovik.ding.ui2.FileDisplayer;
import welrovik.ding.ui2.FileProgressDialog;
import welrovik.ding.ui2.ProgressAdmirer;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.Debug;
import welrovik.util.Phrame;
import welrovik.util.ProtocolVersionMismatchException;

import com.objectspace.jgl.Array;
import com.objectspace.jgl.Container;
import com.objectspace.jgl.HashMap;
import com.objectspace.jgl.Pair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import netscape.application.Bitmap;

// dinglet for file xfer command protos

public class FileXferDinglet extends Dinglet implements ProgressAdmirer, Runnable
{

    //////////////////////////////////
    //// Class constants

    public static final String DINGLET_TYPE = "FILEXFER";
    public static final String DINGLET_KIND = "File Transfer";

    public static final String FILENAME_KEY = "filename";

    /**
     * Header naming the transfer session; its presence on a start request marks a data connection.
     */
    public static final String SESSION_ID = "FileXferSessionId";
    /**
     * Per-file headers are these prefixes plus a counter starting at 1, e.g. Filename1 and
     * Filesize1 for the first file.
     */
    public static final String FILENAME_PREFIX = "Filename";
    public static final String FILESIZE_PREFIX = "Filesize";

    public static final String CANCEL_MSG = "cancel";
    public static final String DONE_MSG = "done";

    //////////////////////////////////
    //// Instance vars

    // fields for UI control

    protected FileProgressDialog progress; // the progress reporting bar for user

    protected File myFile; // File object for transmission

    protected String myFilename; // filename as typed
    /**
     * Decimal byte count as received; openFrom shows it divided by 1024.
     */
    protected String _myFileSize; // file size as a string

    // fields for control

    private static HashMap _sessions = new HashMap();

    private static final boolean CONTROL = true;
    private static final boolean DATA = false;

    /**
     * CONTROL instances drive the transfer and DATA instances carry the bytes; only the private
     * constructor sets DATA.
     */
    boolean _type = CONTROL;

    /**
     * Role-specific helper created in handleStartRequest or _dosend; the cancel and stream methods
     * call it without a null check.
     */
    FileXferComponent _helper;
    /**
     * Links between the paired control and data instances of one session, used to relay cancels
     * and done.
     */
    FileXferDinglet _controlChannel;
    FileXferDinglet _dataChannel;

    /**
     * Files to send, either File objects from setFilename or name and size Pairs;
     * addFilesToHeaders accepts both kinds.
     */
    Array _files;
    String _sessionID;
    String _saveDir = ".";
    /**
     * Null or empty means the data server uses the last component of the sender's name.
     */
    String _saveFileName;

    /**
     * Class cached by install so it is resolved only on the first call.
     */
    static Class fileXferDingletClass;

    ///////////////////////////////
    //// Constructors          ////
    ///////////////////////////////

    public FileXferDinglet()
    {
        super();

    }

    /**
     * Creates the data-role instance for startDataClient; the lookup here also removes from the
     * registry the control instance just registered under sessionID, linking the two.
     */
    private FileXferDinglet(Array files, PeerVizCard recipient, String sessionID)
    {
        if (Debug.on)
            Debug.println("%% Constructing a FileXferDinglet for a DataClient role: "+this);
        _files = files;
        _type = DATA;
        _sessionID = sessionID;
        _controlChannel = locateControlDingletForSession(sessionID);
        primaryPeer = recipient;
    }

    /////////////////////////////////////
    /// Generalized dinglet maintenance
    /////////////////////////////////////

    // Cancellation

    public void actionCancelled()
    {
        if (Debug.on)
            Debug.println("%% FileXferDinglet received actionCancelled");
        // Tells each linked instance and then this one, so a cancel from the dialog reaches both
        // the control and data helpers; each weDidCancel only notifies its own helper.
        if (_controlChannel != null)
            _controlChannel.weDidCancel();
        if (_dataChannel != null)
            _dataChannel.weDidCancel();
        weDidCancel();
    }

    public void weDidCancel()
    {
        if (Debug.on)
            Debug.println("_type "+_type+" gets weDidCancel");
        _helper.weDidCancel();
    }

    public void theyDidCancel()
    {
        if (Debug.on)
            Debug.println("_type "+_type+" gets theyDidCancel");
        // Only a control instance relays a peer's cancel to its data instance, whose own
        // theyDidCancel then only notifies its helper because it is DATA.
        if (_type == CONTROL)
            if (_dataChannel != null)
                _dataChannel.theyDidCancel();
        _helper.theyDidCancel();
    }

    ////////////////////////////////////
    // PeerCPHandlers
    ////////////////////////////////////

    public void takeOverStreams (InputStream in, OutputStream out)
    {
        _helper.takeOverStreams(in, out);
    }

    public PeerCPResponse handleOptionsRequest (PeerCPRequest msg)
    {
        return null;
    }

    // handleStartRequest -- the control protocol get a "now please start file xfer"

    public PeerCPResponse handleStartRequest (PeerCPRequest msg)
    {
        // process the message
        takePropertiesFromMessage(msg);

        // find out what kind of handler to make
        
        if (msg.getHeader(FileXferDinglet.SESSION_ID) != null)
        {
            if (Debug.on)
                Debug.println("%% Making a FileXferDataServer helper.");
            _helper = new FileXferDataServer(this);
        }
        else
        {
            if (Debug.on)
                Debug.println("%% Making a FileXferControlServer helper.");
            _helper = new FileXferControlServer(this);
        }

        // return answer
        return ((PeerCPHandler) _helper).handleStartRequest(msg);
    }
    
    ////////////////////////////////////
    // DingletCPClient Methods
    ////////////////////////////////////

    public void send()
    {
        // send returns at once; run performs the blocking connection and send on the new thread.
        new Thread(this).start();
    }

    public void run()
    {
        _dosend();
    }

    public void openFrom(Dinglet prevDinglet)
    {
        // place properties in inspector
        FileDisplayer inspector = new FileDisplayer(this);
        inspector.setMessageText(messageText());
        if (myFilename != null)
            inspector.setFilename(myFilename);
        else
            inspector.setFilename("unknown");

        if (_myFileSize != null)
        {
            // Shown in whole kilobytes rounded down, e.g. 1536 bytes displays as 1; a size that is
            // not a number throws NumberFormatException.
            long parsed = Long.parseLong(_myFileSize);
            inspector.setFileSizeString(Long.toString(parsed / 1024));
        }
        else
            inspector.setFileSizeString("??");

        inspector.show();
        super.openFrom(prevDinglet);
    }

    public void _dosend()
    {
        // Nothing is sent until setFilename or the data constructor has supplied files.
        if (_files == null || _files.size() <= 0)
        {
            Alert.error("Must select a file first.");
            return;
        }

        // Synchronous
        PeerCPClientConnection cpclient = null;
        try
        {
            cpclient = makeClientConnection();

            // The role set at construction picks the client helper, which is stored in _helper
            // before its send runs so cancels reach it meanwhile.
            if (_type == DATA)
            {
                if (Debug.on)
                    Debug.println("%% Making a FileXferDataClient helper.");
                _helper = new FileXferDataClient(this,_files,cpclient);
                ((FileXferDataClient) _helper).send();
            }
            else
            {
                if (Debug.on)
                    Debug.println("%% Making a FileXferControlClient helper.");
                _helper = new FileXferControlClient(this,_files,cpclient);
                ((FileXferControlClient) _helper).send();
            }

        }
        catch (PeerOfflineException peeroffline)
        {
            sendFailedError();
        }
        catch (MalformedURLException badaddr)
        {
            Alert.error("This peer's address is corrupted.");
        }
        catch (IOException ioe)
        {
            sendFailedError();
        }
        catch (PeerCPProtocolException peerprot)
        {
            sendFailedError();
        }
        catch (ProtocolVersionMismatchException mismatch)
        {
            Alert.error("The receiver's version of Ding! is incompatible with yours.");
        }

    }
    /////////////////////////////////////////
    //// Generalizations of DingletSupport 
    //// methods for use by subclasses
    /////////////////////////////////////////

    public static void install ()
    {
        // Registers this class as the handler for the FILEXFER type, resolving and caching the
        // Class on the first call.
        PeerCPRegistry.setHandler(DINGLET_TYPE,
                                  fileXferDingletClass != null ? fileXferDingletClass : (fileXferDingletClass = classForName("welrovik.ding.dinglet.FileXferDinglet")));
    }

    public String dingletType ()
    {
        return DINGLET_TYPE;
    }
            
    public Bitmap getIcon ()
    { 
        return Bitmap.bitmapNamed(DingPrefs.fileImage());
    }

    public String dingletKind ()
    {
        return DINGLET_KIND;
    }

    public void compose (DingletHarness dh, Vector peerCards)
    {
        FileComposer composer = new FileComposer(dh, this);
        Vector singleton = new Vector();
        // With no peer selected the composer opens unaddressed, as the chat composer does.
        if (primaryPeer != null) singleton.addElement(primaryPeer);
        composer.setNodes(singleton);
        composer.show();
    }

    // establish a connection (no-op)
    public void initiate (VizCard recipient)
    {
    }

    // establish a connection (no-op)
    public void initiate (Container recipients)
    {
    }

    /**
     * Called on a control instance once a session id exists: it registers itself under that id,
     * builds a data-role instance with the same files and peer, links it as its data channel and
     * sends it on its own thread.
     */
    void startDataClient(String sessionID)
    {
        _sessionID = sessionID;

        registerControlDingletForSession(sessionID);

        // make the data dinglet
        FileXferDinglet data = new FileXferDinglet(_files, primaryPeer, sessionID);
        data.setParent(parent());

        // tell control dinglet about data dinglet
        setDataDinglet(data);

        // start it up
        data.send();
    }

    public String getSaveDir()
    {
        return _saveDir;
    }

    public String getSaveFileName()
    {
        return _saveFileName;
    }

    public void setSaveFileName(String name)
    {
        _saveFileName = name;
    }

    public void setSaveDir(String dir)
    {
        _saveDir = dir;
    }

    public void makePending()
    {
        addPendingTo(parent);
    }

    void setControlDinglet(FileXferDinglet control)
    {
        _controlChannel = control;
    }
    
    /**
     * A data instance forwards done to its control instance; a control instance passes it on only
     * when its helper is a FileXferController.
     */
    public void done()
    {
        if (_controlChannel != null)
            _controlChannel.done();
        else 
        {
            if (_helper instanceof FileXferController)
                ((FileXferController) _helper).done();
        }
        return;
    }

    /**
     * Builds one Pair of name and Long size per Filename header whose matching Filesize header
     * exists, e.g. Filename2=a.txt with Filesize2=42 gives (a.txt, 42); order follows the header
     * enumeration, and null is returned when nothing matches.
     */
    public Array getFilePairsFromRequest (PeerCPRequest msg)
    {
        Enumeration keys = msg.getHeaders().keys();

        Array result = null;

        String key;
        int plen = FILENAME_PREFIX.length();
        while (keys.hasMoreElements())
        {
            key = (String) keys.nextElement();

            // found a filename

            if (key.startsWith(FILENAME_PREFIX))
            {
                // get correct size

                String countS = key.substring(plen);
                String name = msg.getHeader(key);
                String size = msg.getHeader(FILESIZE_PREFIX + countS);
                if (Debug.on)
                    Debug.println("%% Found file "+countS+" info: "+name+" ("+size+"bytes) ");

                // A filename without a size header is skipped.
                if (size != null)
                {
                    if (result == null)
                        result = new Array();
                    result.add(new Pair (name, Long.valueOf(size)));
                }
            }
        }
        return result;
    }

    void setSessionID(String id)
    {
        _sessionID = id;
    }
    
    String getSessionID()
    {
        return _sessionID;
    }

    /**
     * Walks _files in order, numbering entries from 1 and writing a name and size header for each;
     * entries that are neither File nor Pair are skipped without using a number.
     */
    public void addFilesToHeaders(Dictionary headers, Array files)
    {
        Enumeration en = _files.elements();
        int counter = 0;
        
        // for each selected file
        Object nextFile;
        while (en.hasMoreElements())
        {
            String name = "";
            String size = ""; 
             
            // get correct name and size
            nextFile = en.nextElement();

                if (nextFile instanceof File)
                {
                    File peek = (File) nextFile;
                    name = peek.getName();
                    // A File's size is its current length on disk when the headers are built.
                    size = Long.toString(peek.length());
                    counter++;
                    headers.put(FILENAME_PREFIX + counter, name);
                    headers.put(FILESIZE_PREFIX + counter, size);
                }
                else if (nextFile instanceof Pair)
                {
                    name = ((Pair) nextFile).first.toString();
                    size = ((Pair) nextFile).second.toString();

                    counter++;
                    headers.put(FILENAME_PREFIX + counter, name);
                    headers.put(FILESIZE_PREFIX + counter, size);
                }
        }
        return;
    }

    // control dinglets are registered under their session id so we can match
    // one up when a new client connects with this id

    static FileXferDinglet locateControlDingletForSession (String session)
    {
        // The entry is removed on lookup, so only the first caller gets the control instance; a
        // null session returns null.
        if (session != null)
            return (FileXferDinglet) _sessions.remove(session);
        else
            return null;
    }

    void registerControlDingletForSession (String session)
    {
        // A later registration under the same id replaces the earlier instance.
        _sessions.put(session, this);
    }

    void setDataDinglet(FileXferDinglet dataDinglet)
    {
        _dataChannel = dataDinglet;
    }

    public void setFilename(String filename)
    {
        if (Debug.on)
            Debug.println("Filename set to "+filename);
        File check = new File(filename);

        // on the receiving side the file is not expected to exist locally

        if (!(_helper instanceof FileXferControlServer || _helper instanceof FileXferDataServer))
        {
            if (!check.exists())
            {
                Alert.error("No such file.");
                return;
            }
        }

        // make array of files to send
        _files = new Array();

        // add file to it
        _files.add(check);

        // record that we're being started with a file
        myFilename = filename; // for report back to Inspector
    }

    public void setFileSize(String size)
    {
        _myFileSize = size;
    }

    public String getFilename()
    {
        return myFilename;
    }

    // UI controls of helpers

    public void accept()
    {
        // Only a control-server instance can accept; any other role just logs the call when
        // debugging.
        if (_helper instanceof FileXferControlServer)
        {
            FileXferControlServer control = (FileXferControlServer) _helper;
            control.didAccept(true);
        }
        else 
            if (Debug.on)
                Debug.println("### accept is being called on a non-controlserver FileXferDinglet!"); 
    }

    public void deny()
    {
        if (Debug.on)
            Debug.println("%% User refused file send. Will alert sender.");

        // Like accept, but passes false to the control server; other roles ignore it.
        if (_helper instanceof FileXferControlServer)
        {
            FileXferControlServer control = (FileXferControlServer) _helper;
            control.didAccept(false);
        }
    }

    // lazily creates the progress window for this transfer

    public FileProgressDialog getProgressReporter(String name, int filesize)
    {
        // name and filesize take effect only on the first call; later calls return the same
        // dialog unchanged. The dialog reports cancellation to this dinglet.
        if (progress == null)
        {
                progress = new FileProgressDialog("File Transfer Status:", 300);
                progress.setFilename(name);
                progress.notifyOnCancel(this);
                progress.setFilesize(filesize);
        }
            
        return progress;
    }
        
    ////////////////////////////
    // Serialization support ////
    ////////////////////////////
        
    public Phrame toPhrame()
    {
        Phrame x = super.toPhrame();
        // The filename is stored only when set, so fromPhrame reads back null when it was not
        // saved.
        if (myFilename != null)
        {
            x.set(FILENAME_KEY, myFilename);
            if (Debug.on)
                Debug.println("Saved FileXferDinglet filename "+myFilename+" from myFilename");
        }
        return x;
    }

    public void fromPhrame(Phrame x)
    {
        super.fromPhrame(x);
        // Only the display name is restored here; the file list and size are not set.
        myFilename = (String) x.get(FILENAME_KEY);
    }

    ////////// General private secondary methods

    // should our received document be open or closed in the inbox?
    public boolean isToBeKeptOnReceipt()
    {
        return DingPrefs.inboxKeepFiles();
    }

    // maps dingletype to dinglet's Class
    static Class classForName(String arg)
    {
        try { return Class.forName(arg); }
        catch (ClassNotFoundException e)
        { 
            // Turns the checked exception into an error so install needs no throws clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
