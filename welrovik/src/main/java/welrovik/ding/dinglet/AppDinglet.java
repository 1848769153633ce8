/*
 * Launches a configured external application on both machines of a peer exchange and coordinates
 * the two launches with one-line text commands. The sending side runs _doSend on its own thread:
 * it sends a start request carrying the app ID, and when the peer answers with a protocol switch
 * it takes over the raw connection streams and waits in waitToInitiate. The receiving side answers
 * in handleStartRequest, later sends its decision with doAccept, doNotAccept or doUnknownApp, and
 * launches its own copy once the sender replies "proceed". Handlers are registered per app under
 * "APP/<id>", the same string dingletType() returns.
 */
package welrovik.ding.dinglet;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.client.Main;
import welrovik.ding.peercp.PeerCPClientConnection;
import welrovik.ding.peercp.PeerCPProtocolException;
import welrovik.ding.peercp.PeerCPRegistry;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.peercp.PeerOfflineException;
import welrovik.ding.ui2.Alert;
import welrovik.ding.ui2.AppComposer;
import welrovik.ding.ui2.AppDisplayer;
import welrovik.ding.ui2.DingletStatus;
import welrovik.ding.ui2.ProgressAdmirer;
import welrovik.ding.util.ReplicatedDict;
import welrovik.ding.util.WatchableSet;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.Config;
import welrovik.util.ProtocolVersionMismatchException;

import com.objectspace.jgl.Array;
import com.objectspace.jgl.Container;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
 AppDinglet = launch a locally configured external application on
 both ends of a Ding.
 Each app has an ID string that maps onto a command line in the
 "externalapps" preferences.
 */

public class AppDinglet extends Dinglet implements Runnable, ProgressAdmirer {
	public static final String DINGLET_TYPE = "APP";
	public static final String DINGLET_KIND = "External Application";

	/**
	 * Property key that carries the sender's app ID in the start request; handleStartRequest reads
	 * it back with getProperty.
	 */
	public static final String APP_ID_KEY = "appID";
	public static final String SESSION_KEY = "session";
	//between the machines
	public static final String ACCEPT_CMD = "session";
	public static final String DENY_CMD = "deny";
	public static final String CANCEL_CMD = "cancel";
	public static final String PROCEED_CMD = "proceed";
	public static final String UNKNOWN_CMD = "unknown";
	/**
	 * Written by doExecError when a local launch fails; each side raises an alert when it reads
	 * this line.
	 */
	public static final String EXEC_ERROR = "exec error";
	public static final String EXEC_OK = "exec ok";

	/**
	 * Filled by initApps with the IDs listed under "externalapps"; each call replaces it with a
	 * fresh set.
	 */
	public static WatchableSet appIDs;

	protected PeerCPClientConnection _connection;
	protected PeerCPRequest _incomingRequest;
	protected PeerCPResponse _response;
	protected String _appID;
	String appName;
	InputStream _inStream;
	OutputStream _outStream;
	DingletStatus statusDialog;
	/**
	 * Set by actionCancelled, or in doAccept when the sender's cancel line arrives; waitToInitiate
	 * checks it after its blocking read, so a send cancelled while waiting launches nothing.
	 */
	boolean cancelled = false;

	public boolean isToBeKeptOnRecipt()
	{
		return DingPrefs.inboxKeepApps();
	}

	/**
	 * The cancel line is written only once streams have been taken over after the protocol switch;
	 * before that, cancelling and shutting the connection is all that happens. statusDialog must
	 * already exist, which holds because _doSend creates it before registering this object as its
	 * cancel listener.
	 */
	public void	actionCancelled()	{
        if (_outStream != null) {
            PrintWriter ps = new PrintWriter(_outStream, true);
            ps.println(CANCEL_CMD);
        }
		cancelled = true;
		if (_connection != null) {
			_connection.cancel();
			_connection.shutdown();
		}
		statusDialog.hide();
	}

    /**
     * Any exception while listing gives an empty enumeration, not null.
     */
    public static Enumeration appIDs()
    {
		try{
        	return Config.getConfig().list("externalapps");
		}
		catch(Exception e){
		}
			
		return(new Array().elements());
    }

    /**
     * An exception partway through the listing ends the loop and keeps the IDs added so far.
     */
    static void initApps()
    {
        appIDs = new WatchableSet();		
		Config conf = Config.getConfig();
		
		try {
			String appid;
			for (Enumeration apps = conf.list("externalapps"); 
					apps.hasMoreElements(); ) {
				appid = (String)apps.nextElement();
				appIDs.add(appid);
				AppShortcut.shortcutForID(appid);
			}
		} catch (Exception e) { }
    }

	//protocol
	public void initiate( VizCard peer ) { }
	public void initiate( Container peers ) { }

	/**
	 * Also looks up appName from this ID's config entry, so set the ID before any alert text that
	 * uses appName.
	 */
	public void setAppID( String id ) 
	{
		_appID = id;
		appName = new AppShortcut(id).logicalName();
	}
	
	public String getAppName() {
		return appName;
	}

	public String appID() { return( _appID ); }
    
	/**
	 * The caller returns at once; _doSend runs on the new thread while the status dialog shows
	 * progress.
	 */
	public void send()
	{
		Thread t = new Thread(this);
		t.start();
	}
	
	public void run()
	{
		_doSend();
	}
	public boolean cancelled()
	{
		return cancelled;
	}
	/**
	 * True when reading this ID's config entries threw; handleStartRequest answers that case with
	 * a bad-request response.
	 */
	public boolean isBogus()
	{
		return new AppShortcut(_appID).bogus();
	}	
	/**
	 * Receiver side: announces acceptance, then blocks for one line from the sender. "proceed"
	 * launches the local copy with the accept arguments, and a failed launch makes AppShortcut
	 * write "exec error" back. "cancel", "exec error", any other text and end of stream (null)
	 * only raise alerts. Streams must already be taken over.
	 */
	public void doAccept()
	{
		PrintWriter ps=new PrintWriter(_outStream,true);
		ps.println(ACCEPT_CMD);
		
		try{
			BufferedReader br=new BufferedReader(new InputStreamReader(_inStream));
			String s=br.readLine();
			if(PROCEED_CMD.equals(s)){
				AppShortcut ascut = new AppShortcut(_appID);
				ascut.setParent(this);
				ascut.accept(primaryPeer);
			}
			else if (CANCEL_CMD.equals(s)) {
				Alert.notify(primaryPeerCard().getLocalName()+" cancelled the "+appName+" request.");
				cancelled = true;
			}
			else if (EXEC_ERROR.equals(s)) {
				Alert.error(primaryPeerCard().getLocalName()+" could not execute "+appName);
			}
			else {
				Alert.error("Error accepting app connection from "+ 
						primaryPeerCard().getLocalName());
			}
		}
		catch(Exception e){
			e.printStackTrace();
			Alert.error("Error accepting app connection from "+ 
					primaryPeerCard().getLocalName());
		}
	}
	public void doNotAccept()
	{
		PrintWriter ps=new PrintWriter(_outStream,true);
		ps.println(DENY_CMD);
	}
	public void doUnknownApp()
	{
		PrintWriter ps=new PrintWriter(_outStream,true);
		ps.println(UNKNOWN_CMD);
	}
    
	/**
	 * Sender side after the protocol switch: on "session" it launches the local copy with the init
	 * arguments and only then writes "proceed". If that launch fails, doExecError has already
	 * written "exec error", so that is the first line the receiver reads. One more line is then
	 * read for the receiver's own launch result. The connection is shut down on every path.
	 */
	void waitToInitiate()
	{
		String cmd;
		try{
			BufferedReader br=new BufferedReader(new InputStreamReader(_inStream));
			cmd=br.readLine();
			// Hidden as soon as any reply arrives, cancelled or not.
			statusDialog.hide();
			if( !cancelled ) {
				if( SESSION_KEY.equals(cmd) )
				{
					AppShortcut ascut = new AppShortcut(_appID);
					ascut.setParent(this);
					ascut.initiate(primaryPeer);
					PrintWriter ps=new PrintWriter(_outStream,true);
					ps.println(PROCEED_CMD);
					
					br = new BufferedReader(new InputStreamReader(_inStream));
					cmd = br.readLine();
					if (EXEC_ERROR.equals(cmd))
						Alert.notify(primaryPeerCard().getLocalName()+
								" couldn't launch "+appName);
				}
				else if( cmd.equals(DENY_CMD) )
				{
					Alert.notify(appName+" connection was denied by "+
							primaryPeerCard().getLocalName() );
				}
				else if( cmd.equals(UNKNOWN_CMD) )
				{
					Alert.notify(appName+" is not available to "+
							primaryPeerCard().getLocalName() );
				}
			}
		}
		catch(Exception e){
			Alert.error("Problem initiating app: " + e);
		}
		_connection.shutdown();
	}
    
	/**
	 * Reports a failed local launch to the peer; AppShortcut calls this through its parent
	 * reference.
	 */
	void	doExecError()
	{
		PrintWriter ps = new PrintWriter(_outStream, true);
		ps.println(EXEC_ERROR);
	}
	void	handleExecError()
	{}
	
	/**
	 * Shows a cancellable status dialog, stops before connecting when the peer card's "on" flag is
	 * false, then sends a start request with the app ID among its properties. Only a
	 * protocol-switch reply continues the exchange; other codes end with an alert, and the finally
	 * block hides the dialog on every path.
	 */
	void _doSend()
	{
		statusDialog = new DingletStatus("Connecting to " + 
				primaryPeerCard().getLocalName()+" with "+ appName);
		statusDialog.notifyOnCancel(this);
		statusDialog.show();
		try{
			if( !primaryPeer.boolFor("on") )
			{
				statusDialog.hide();
				throw(new PeerOfflineException(primaryPeer.getLocalName()+" has gone offline."));
			}
			
			_connection=makeClientConnection();
			getRequestURL();
			PeerCPResponse response;
			setProperty(APP_ID_KEY,_appID);
			Hashtable properties=new Hashtable(11);
			addPropertiesToDictionary(properties);
			response=_connection.makeStartRequest(properties,messageText());
			// A null response ends the send with no alert; the finally block still hides the
			// dialog.
			if(response==null)
				return;
			switch(response.getCode()){
				case PeerCPResponse.XITION_PROTO:
					{
						// the peer switched protocols; continue over the raw streams
						takeOverStreams( _connection.getInputStream(), _connection.getOutputStream() );
						waitToInitiate();
					}
					break;
				// This is what handleStartRequest returns when the app ID's config entries cannot
				// be read.
				case PeerCPResponse.BAD_REQUEST:
					{
						statusDialog.hide();
						Alert.notify(primaryPeer.getLocalName() + " is not configured to use "+appName);
					}
					break;
				case PeerCPResponse.FORBIDDEN:
				case PeerCPResponse.NOT_FOUND:
					{
						statusDialog.hide();
						Alert.notify(primaryPeer.getLocalName() + " is using a version of Ding! that does not support External Applications. ");
					}
					break;
				case PeerCPResponse.INTERNAL_SERVER_ERROR:
					{
						statusDialog.hide();
						Alert.notify("An error ocurred on the receiving machine.");
					}
				default: break;
			}
		}
		catch( PeerOfflineException e )
		{
			sendFailedError();
		}
		catch( MalformedURLException e )
		{
			Alert.error("This peer's address is corrupted.");
		}
		catch( IOException e )
		{
			Alert.error("A network error has occurred.");
		}
		catch( PeerCPProtocolException e )
		{
			sendFailedError();
		}
		catch( ProtocolVersionMismatchException e )
		{
			Alert.notify("The receiver is running an incompatible version of Ding!");
		}
		finally
		{
			statusDialog.hide();
		}
	}
    
	/**
	 * Receiver side: copies the request's properties and message, takes the app ID from them and
	 * adds itself to the parent's pending list before checking the ID. A readable config entry
	 * gets a protocol-switch response carrying "session"; the user's actual decision is sent later
	 * over the streams.
	 */
	public PeerCPResponse handleStartRequest( PeerCPRequest request )
	{
		takePropertiesFromMessage(request);
		String msg=request.getDataAsString();
		setMessageText(msg!=null?msg:"");
		String id=getProperty(APP_ID_KEY);
		setAppID(id);
        addPendingTo(parent);
		if( isBogus() )
		{
			return(makeBadRequestResponse("App not supported"));
		}
		else
		{
			return(makeXitionProtoResponse(SESSION_KEY));
		}
	}
    
    /**
     * The composer opens only when listing "externalapps" returns non-null; null and exceptions
     * both give the same notice. Either way a new instance then replaces this one as the
     * registered handler.
     */
    public void compose(DingletHarness harness,Vector peers)
	{
		try {
			if (Config.getConfig().list("externalapps") != null) {
				AppComposer ac = new AppComposer(harness, this);
				ac.show();
            }
			else {
				Alert.notify("You have no external apps "+
							 "defined in your preferences.");
            }
        }
		catch (Exception e) {
			Alert.notify("You have no external apps "+
						 "defined in your preferences.");
        }
		registerFreshHandlerInstance();
    }
    
    public void openFrom(Dinglet d)
	{
		AppDisplayer ad = new AppDisplayer(d);
		ad.setDinglet(d);
		ad.show();
		registerFreshHandlerInstance();
		super.openFrom(d);
	}
	
	/**
	 * Later incoming requests of type "APP/<id>" go to a new instance with the same app ID instead
	 * of this one and its stream and cancel state.
	 */
	public void registerFreshHandlerInstance()
	{
		AppDinglet freshInstance = new AppDinglet();
		freshInstance.setAppID(appID());
		PeerCPRegistry.setHandler(freshInstance.dingletType(), freshInstance);
	}

	/**
	 * Must run before doAccept, waitToInitiate or actionCancelled's cancel line, which all read or
	 * write these streams.
	 */
	public void takeOverStreams( InputStream in, OutputStream out )
	{
		_inStream=in;
		_outStream=out;
	}

	/**
	 * One handler per configured ID, registered under "APP/<id>" to match dingletType().
	 * appDingletClass is loaded only once; a missing class raises NoClassDefFoundError.
	 */
	public static void install() 
	{
        initApps();
        Enumeration apps = appIDs();
        String id;
        if (apps != null) {
            if (appDingletClass == null) {
                appDingletClass = 
                    classForName("welrovik.ding.dinglet.AppDinglet");
            }
            for (; apps.hasMoreElements(); ) {
                id = (String) apps.nextElement();
                String type = "APP/"+id;
                AppDinglet appdl = new AppDinglet();
                appdl.setAppID(id);
                PeerCPRegistry.setHandler(type, appdl);
            }
        }
	}

	static Class appDingletClass=null;

	/**
	 * Publishes one key "APP/<id>" with an empty value per configured app under "cap" on the
	 * hosted card.
	 */
	public void makePublishedCaps()
	{
		initApps();
        Enumeration apps = appIDs();
        String id;
		ReplicatedDict capDict = new ReplicatedDict();
		if( apps != null ) {
			for(; apps.hasMoreElements(); ) {
				id = (String)apps.nextElement();
				capDict.add("APP/"+id,"");
			}
		}
		Main.getMain().hostedVizCard().prezInfo().put("cap",capDict);
	}

	public netscape.application.Bitmap getIcon()
	{
		AppShortcut ascut = new AppShortcut(_appID);
		String iconName = ascut.getIconName();
		return netscape.application.Bitmap.bitmapNamed(iconName);
	}
	
	public AppDinglet(){ 
		super();
	}

	public AppDinglet(DingletHarness dh) {
		super(dh);
	}
	
	public String dingletKind() { return( DINGLET_KIND ); }

	public String dingletType() { 
		return( DINGLET_TYPE+"/"+_appID ); 
	}
    
	/**
	 * Converts the checked ClassNotFoundException into NoClassDefFoundError, so callers need no
	 * handler.
	 */
	static Class classForName( String c )
	{
		Class a=null;
		
		try{
			a = Class.forName(c);
		}
		catch(ClassNotFoundException e){
			throw(new NoClassDefFoundError(e.getMessage()));
		}
		
		return(a);
	}
    
}
