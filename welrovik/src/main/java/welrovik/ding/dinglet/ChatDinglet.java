/*
 * Base dinglet for chat requests: it holds the session ID and privacy flag and builds ChatEngine
 * instances. install registers ChatReceiver as the class for incoming "CHAT" requests and
 * ChatSender as the class for sending them, loading each class once and caching it in a static
 * field. The protocol entry points here throw NoSuchMethodError, so only the overrides in the
 * registered classes are meant to run; newEngine creates engines and registerEngine starts them.
 */
package welrovik.ding.dinglet;

import welrovik.ding.chat.ChatConnectionManager;
import welrovik.ding.chat.ChatEngine;
import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.peercp.PeerCPClientConnection;
import welrovik.ding.peercp.PeerCPRegistry;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.whodp.entities.VizCard;

import com.objectspace.jgl.Container;
import com.objectspace.jgl.HashMap;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import netscape.application.Bitmap;

public class ChatDinglet extends Dinglet {
    public static final String DINGLET_TYPE = "CHAT";
    public static final String DINGLET_KIND = "Chat";
    
	public static String NEW_REQUEST_ACTION = "RQST";
	public static String JOIN_EXISTING_ACTION = "JOIN";

	protected static String CHAT_SESSION_ID_KEY = "Chat-Session-ID";
	protected static String CHAT_ACTION_KEY = "Chat-Action";
	protected static String CHAT_PRIVATE_KEY = "Chat-Private";
	protected static String CHAT_SESSION_ID_MAY_CHANGE_KEY = 
        "Chat-Session-ID-May-Change";
    
	protected PeerCPClientConnection _connection;
    protected PeerCPRequest _incomingRequest;
    /**
     * volatile, so a response stored by one thread is visible to others without locking.
     */
    protected volatile PeerCPResponse _response;
	protected String _sessionID;
	protected boolean _isPrivate = false;
    
	public PeerCPResponse handleStartRequest(PeerCPRequest request) {
		throw(new NoSuchMethodError("This method is implemented by ChatReceiver."+
							" Why is it getting called here?"));
	}

	/**
	 * Any request routed here gets a bad-request response that names its method.
	 */
	public PeerCPResponse handleOptionsRequest(PeerCPRequest request) {
		return(makeBadRequestResponse("ChatDinglet doesn't handle "+
									  request.getMethod()+" requests."));
	}
    
	public void takeOverStreams(InputStream in, OutputStream out) {
		throw(new NoSuchMethodError("This method is implemented by ChatReceiver."+
							" Why is it getting called here?"));
	}

	/**
	 * Each class is loaded on the first install only; a missing class raises NoClassDefFoundError.
	 */
	public static void install() {
		PeerCPRegistry.setReceivingHandler(DINGLET_TYPE,
								(chatReceiverClass != null ? chatReceiverClass :
			      	   (chatReceiverClass = classForName("welrovik.ding.dinglet.ChatReceiver"))));
		PeerCPRegistry.setSendingHandler(DINGLET_TYPE,
										 (chatSenderClass != null ? chatSenderClass :
			       (chatSenderClass=classForName("welrovik.ding.dinglet.ChatSender"))));
	}
	
	public String dingletType() { return(DINGLET_TYPE); }

	public Bitmap getIcon(){
		return (Bitmap.bitmapNamed(DingPrefs.chatImage()));
	}

	public String dingletKind() { return(DINGLET_KIND); }

    public void initiate(VizCard peer) { }
    public void initiate(Container peers) { }
    
	public void send() {
		throw(new NoSuchMethodError("This method is implemented by ChatSender."+
							" Why is it getting called here?"));
	}

	public void openFrom(Dinglet d) {
		super.openFrom(d);
	}

	public void compose(DingletHarness dh,Vector peers) {
		throw(new NoSuchMethodError("This method is implemented by ChatSender."+
							" Why is it getting called here?"));
	}
    
	/**
	 * The display name is set only when a primary peer card exists. The privacy flag is copied as
	 * a value, so a later setPrivate on this dinglet does not change an engine already built.
	 */
	public ChatEngine newEngine() {
		ChatEngine engine = new ChatEngine(parent.hostedVizCard(),
										   new ChatConnectionManager(parent));
		    if( primaryPeerCard() != null )
		        engine.setDisplayName(primaryPeerCard().getLocalName());
		    engine.setPrivate(_isPrivate);
		return engine;
	}

	/**
	 * Depends on _sessionID being set first; the lookup goes to ChatEngine by that ID.
	 */
	public ChatEngine getSession() {
		return ChatEngine.sessionForID(_sessionID);
	}
    
	public void registerEngine(ChatEngine eng) {
		eng.startup();
	}
    
	/**
	 * Returns a new engine that has not been started; startup happens in registerEngine.
	 */
	public ChatEngine newRegisteredEngine() {
		return newEngine();
	}
    
    public HashMap getDisplayNameMap() {
		return ChatEngine.getDisplayNameMap();
	}
    
    public HashMap getSessionIDMap() {
		return ChatEngine.getSessionIDMap();
	}
    
    public void setSessionID(String s) {
		_sessionID = s;
	}
    
    public String getSessionID() {
		return _sessionID;
	}
    
    public void setPrivate(boolean b) {
		_isPrivate = b;
	}
    
    public boolean isPrivate() {
		return _isPrivate;
	}

	public boolean isToBeKeptOnReceipt()
	{
		return DingPrefs.inboxKeepChatRequests();
	}

	/**
	 * Same conversion as in AppDinglet: a missing class becomes the unchecked
	 * NoClassDefFoundError.
	 */
	static Class classForName(String clazz) {
		try {
			return(Class.forName(clazz));
		} catch (ClassNotFoundException e) {
			throw(new NoClassDefFoundError(e.getMessage()));
		}
	}
	static Class chatReceiverClass=null;
	static Class chatSenderClass=null;
}
