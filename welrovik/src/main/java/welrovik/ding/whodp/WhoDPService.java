package welrovik.ding.whodp;

import welrovik.ding.scope.server.USpawner;
import welrovik.ding.util.ActionEvent;
import welrovik.ding.util.PhrameConverter;
import welrovik.ding.util.QueuedAction;
import welrovik.ding.whodp.datamodel.PersonalPresence;
import welrovik.ding.whodp.entities.GuestedVizCard;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.ding.whodp.entities.Publishable;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.ding.whodp.entities.WhoDPEntity;
import welrovik.ding.whodp.messages.DepublishMessage;
import welrovik.ding.whodp.messages.DesubscribeMessage;
import welrovik.ding.whodp.messages.PingMessage;
import welrovik.ding.whodp.messages.RelinquishMessage;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.ResumeMessage;
import welrovik.ding.whodp.messages.SessionInitiatingMessage;
import welrovik.ding.whodp.messages.SubscribeMessage;
import welrovik.ding.whodp.messages.UnsubscribeMessage;
import welrovik.ding.whodp.messages.UpdateMessage;
import welrovik.ding.whodp.messages.VerifyMessage;
import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.ding.whodp.sessions.Session;
import welrovik.util.ByteUtils;
import welrovik.util.Config;
import welrovik.util.ConfigBadPathException;
import welrovik.util.Debug;
import welrovik.util.Logger;
import welrovik.util.Phrame;
import welrovik.util.ProtoVersion;
import welrovik.util.ScheduledItem;
import welrovik.util.SchedulingQueue;

import com.objectspace.jgl.HashMap;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;

import netscape.application.EventLoop;

/**
 * A WhoDPService is a whodp protocol engine running over UDP.
 * 
 * It reads incoming whodp packets, queues them for processing, and
 * dispatches them to its entity, peer and message managers.  Packets
 * that belong to the scope engine are handed to the scope spawner.
 */


public class WhoDPService 
	implements Runnable, WhoDPMessageHandler {

	public static int MAX_PACKET_LENGTH = WhoDPMessage.MAX_PACKET_LENGTH;
	
	public static int DEFAULT_WHODP_PORT = 2222;

	
	// WhoDP protocol versions supported by this implementation.
	public static ProtoVersion WHODP_VERSION_EARLIEST
		= new ProtoVersion("WDP/0.83");

	public static ProtoVersion WHODP_VERSION_LATEST
		= new ProtoVersion("WDP/0.87");


	public static final String LOGGER_SERVICE = "whodpMisc";
	
	String software;            // name and version number for this whodp client
	public EntityManager entityManager;
	public PeerManager peerManager;
	public MessageManager messagesManager;
	public WhoDPVerifier verifier;
	public WhoDPExpirationPolicy expirationPolicy;
	private Thread _readLoop;  		// receives incoming packets
	private Thread _doLoop;			// service internal actions
	public SchedulingQueue doQ;
	private WhoDPServiceWatcher watcher;

	/** services space engine integration */
	private USpawner scopeSpawner;
	
	/** socket for sending and receiving whodp packets. */
	DatagramSocket socket;
	int port;
	InetAddress _prefAddr;

	/* the base URL by which the WhoDP service
	 * publishes itself to the rest of the world.
	 */
	public URL serviceBase;
	// string form of the service base, used as a prefix for whodp URIs
	private String publicBase;

	/* HostedVizCard: the identity this WhoDPService presents
	 * on the whodp network.
	 */
	HostedVizCard whodpIdentity;


	// In network message contexts, this number identifies the
	// "generation" of this particular WhoDPService.
	public int whodpGeneration;

	private void setGeneration() {	
		// creation timestamp in seconds since 1970
		this.whodpGeneration = (int) (System.currentTimeMillis() / 1000);
	}
	


	public HostedVizCard getWhodpIdentity() {
		return this.whodpIdentity;
	}


	public void setWhodpIdentity(HostedVizCard v) {
		this.whodpIdentity = v;
	}
	


	// An event loop anchor, since QueuedActions may produce events
	// in the scope tender and other places
	private EventLoop _eventLoop;
	
	
	// The service-wide default state values.  A HashMap
	// of prezInfo values.
	private HashMap _defaultPrezInfo;
	
	
	/*** Initialization/Finalization ***/
	public void setPublicBase(String publicBase) {
		this.publicBase = publicBase.toLowerCase();
		try {
			this.serviceBase = new URL(this.publicBase);
		}
		catch (MalformedURLException e) {
			if (Debug.on) Debug.printException(e);
		}
	}
	

	
	
	public String getPublicBase() {
		return this.publicBase;
	}
	
	
	
	public void setSoftware(String software) {
		this.software = software;
	}
	
	
	public String getSoftware() {
		return this.software;
	}
	
	
	
	
	


	/** 
	 * Create a Service on the default port.
	 */
	public WhoDPService() {
		super();
		this.initialize();
	}


	/** Create a Service on the requested port. */
	public WhoDPService(int port) {
		super();
		this.port = port;
		this.initialize();
	}


	/** the most normal Service constructor:
	 * specify the port and the watcher */
	public WhoDPService(int port, WhoDPServiceWatcher w) {
		super();
		this.port = port;
		this.watcher = w;
		this.initialize();
	}


	/** Create a Service on the default port with a watcher. */
	public WhoDPService(WhoDPServiceWatcher w) {
		super();
		this.watcher = w;
		this.initialize();
	}


	public WhoDPService(int port, InetAddress pa, WhoDPServiceWatcher w) {
		super();
		this._prefAddr = pa;
		this.port = port;
		this.watcher = w;
		this.initialize();
	}


	public void initialize() {
		Handler.install();

		this.entityManager = new EntityManager(this);
		this.peerManager = new PeerManager(this);
		this.messagesManager = new MessageManager(this);
		this.expirationPolicy = new NeverExpiresPolicy(this);
		this.verifier = new WhoDPVerifier(this);

		try {
			String host = null;
			URL newURL;
			if (this._prefAddr == null) {
				byte[] localIPBytes = InetAddress.getLocalHost().getAddress();
				host = ByteUtils.ipStringFor(localIPBytes);
			} else {
				byte[] localIPBytes = this._prefAddr.getAddress();
				host = ByteUtils.ipStringFor(localIPBytes);
			}
			
			if (this.port != 0 && this.port != DEFAULT_WHODP_PORT)
				host = host + ":" + Integer.toString(this.port);
			else
				this.port = DEFAULT_WHODP_PORT;
			
			// WhoDP: always convert host part to lowercase
			if (host != null) host = host.toLowerCase();

			newURL = new URL("whodp://" + host);
			this.serviceBase = newURL;				
			this.publicBase = this.serviceBase.toString();
								
		} catch (IOException ohno) {
			if (Debug.on) Debug.debugln("@@@ WhoDPService::initialize IOException");
			return;
		}
	}

	

	/**
	 * Apply the prezInfo defaults of this service to the specified entity.
	 * 
	 * @param card An entity or potential entity.
	 */
	public void applyDefaultPrezInfoTo(VizCard card) {
		if (_defaultPrezInfo == null) {
			try {
				Object base = Config.getConfig().getObject("whodp.defaultState");
				_defaultPrezInfo = (HashMap) (new PhrameConverter()).dephrame((Phrame) base);
			} catch (ClassCastException ex) {
				_defaultPrezInfo = new HashMap();
			} catch (ConfigBadPathException ex) {
				_defaultPrezInfo = new HashMap();
			}
		}
		
		if (_defaultPrezInfo.size() == 0) return;
		
		PersonalPresence.mergeDictsSubmissive(card.prezInfo(), _defaultPrezInfo);
	}
	
	
	
	public void setScopeSpawner(USpawner spawner) {
		this.scopeSpawner = spawner;
	}
	




	public boolean isRunning() {
		// running only while both loops are alive
		if (this._readLoop == null) return false;
		if (this._doLoop == null) return false;
		if (!this._readLoop.isAlive()) return false;
		if (!this._doLoop.isAlive()) return false;
		return true;
	}

	public int getPort() {
		return port;
	}

	

	public void addPublishable(Publishable p) {
		this.entityManager.add(p);
		if (this.isRunning()) this.whodpLog(ENTITY_ADDED_LIVE, p, null);
	}
	
	
	public void removePublishable(Publishable p) {
		this.entityManager.remove(p);
	}
	
	
	
	public boolean hasEntityAtPath(String pathString) {
		if (this.entityManager.entityAtPath(pathString) == null) return false;
		else return true;
	}
	
	
	
	
	public WhoDPEntity entityAtPath(String pathString) {
		return this.entityManager.entityAtPath(pathString);
	}
	
	
	
	
	public void addSession(Session session) {
		// note PeerManager delegation
		this.peerManager.addSession(session);
	}
	
	
	
	
	public void sessionConcluded(Session session) {
		this.removeSession(session);		// note the convenient delegation here
	}
	
	
	
	public void removePeer(WhoDPPeer peer) {
		this.peerManager.removePeer(peer);
	}
	
	
	
	
	public void removeSession(Session session) {
		this.peerManager.removeSession(session);
	}
	
	
	
	
	public long lastPeerActivity(WhoDPPeerAddress peerAddress) {
		return this.peerManager.lastPeerActivity(peerAddress);
	}
	
	
	
	public Session getSessionForMessage(WhoDPMessage message) {
		return null;
	}
	
	
	
	
	public URL serviceBase() {
		return this.serviceBase;
	}
	
	
	
	
	public DatagramSocket getDatagramSocket() {
		return this.socket;
	}
	
	
	
	public void beUserAgent() {
	}
	
	
	
	
	public void bePublishAuthority() {
	}
	
	
	
	/**
	 * Get the event loop for WhoDP events.  
	 * 
	 * When an event loop is set, queued actions are posted to it
	 * instead of being performed on the do loop.
	 * 
	 * @return The current event loop, or null.
	 */
	public synchronized EventLoop getEventLoop() {
		return _eventLoop;
	}
	
	
	
	/**
	 * This function is synchronized: see the documentation of the getter.
	 * @param eventLoop
	 * @return The previous event loop.
	 */
	public synchronized EventLoop setEventLoop(EventLoop eventLoop) {
		EventLoop rv = _eventLoop;
		_eventLoop = eventLoop;
		return rv;
	}
	
	
	
	public void startup()
		throws IOException 
	{
		
		// note creation generation number
		this.setGeneration();
		
		this.doQ = new SchedulingQueue();
		
		if (this._prefAddr == null) {
			this.socket = new DatagramSocket(this.port);
		} else {
			this.socket = new DatagramSocket(this.port, this._prefAddr);
		}

		if (Debug.on) {
			Debug.debugln("WhoDPService started on port "
				+ this.port);
		}

		this._readLoop = new Thread(this);
		this._readLoop.setName("WhoDP read loop");
		int pri = this._readLoop.getPriority();
		this._readLoop.setPriority(pri + 2);

		this._doLoop = new Thread(this);
		this._doLoop.setName("WhoDP do loop");
		pri = this._doLoop.getPriority();
		this._doLoop.setPriority(pri + 1);

		// start both loops
		this._readLoop.start();
		this._doLoop.start();
		
		this.noteStartOfService();
		this.whodpLog(SERVICE_STARTUP, Integer.toString(this.port));
	}




	public void shutdown() {
		// Closing the socket ends the read loop; stopping it could kill it before it frees the port.
		this.socket.close();
		this._doLoop.stop();
		this.doQ.cleanup();
		try { this._readLoop.join(2000); } catch (InterruptedException e) {}
	}






	public void run() {
		String loopname = Thread.currentThread().getName();
		
		try {
			if (Thread.currentThread() == this._readLoop) {
				this.readLoop();
				return;
			}

			if (Thread.currentThread() == this._doLoop) {
				this.doLoop();
				return;
			}
			
			if (Debug.on) Debug.debugln("@@@ WhoDPService::run bad thread");
			
		} catch (IOException ohno) {
			if (Debug.on) Debug.debugln("@@@ WhoDPService::run " + loopname + " loop died");
		}
	}





	public void readLoop()
		throws IOException 
	{
		
		WhoDPMessage message = null;
		byte buffer[] = new byte[MAX_PACKET_LENGTH];
		
		while (true) {
			DatagramPacket packet =
				new DatagramPacket(buffer, MAX_PACKET_LENGTH);

			try {
				this.socket.receive(packet);
			} catch (IOException ohno) {
				if (Debug.on) Debug.printException(ohno);
				// shutdown() closed the socket
				if (this.socket.isClosed()) return;
				continue;
			}

			if (buffer[0] == '9' && buffer[1] == '1' && buffer[2] == '1') {
				// oop.  this is not a whodp packet.
				if (this.scopeSpawner != null) this.scopeSpawner.handlePacket(packet, this.socket);
				continue;
			}
			
			// Parse the packet into a whodp message
			try {
				message = this.messageFromPacket(packet);	
	
				if (message.corrupt) {
					if (Debug.on) Debug.debugln("WhoDPService.readLoop() corrupt message:"
						+ message.displayString());
					
					this.handleCorruptMessage(message);
					continue;	// but don't do anything else with the message
				}
				
				// split the message for immediate processing
				if (this.immediateProcessing(message) == false) doQ.push(new IncomingWDPMsgAction(message));

			} catch (RuntimeException e) {
				if (Debug.on) Debug.printException(e);
				if (message != null) {
					if (Debug.on) Debug.debugln("@@@ partial message: " 
							+ message.displayString());
				} else {
					if (Debug.on) Debug.debugln("@@@ no partial message");
				}
				if (Debug.on) Debug.debugln("@@@ \u0007 readLoop continuing");
				message = null;
			}
		}
	}


	private boolean immediateProcessing(WhoDPMessage taskMessage)	
	{
		return this.messagesManager.immediateProcessing(taskMessage);
	}


	private void handleCorruptMessage(WhoDPMessage message) {
	
		if (!message.canBeRepliedTo())
			// be quiet same as if you didn't hear anything at all
			return;

		// first test for a protocol version violation,
		// and if so report the version mismatch;
		// if not, just send a bad request reply.

		if (message.versionMismatch()) {
			this.resendSimple(message.badVersionReply());
		} else {
			this.resendSimple(message.badRequestReply());
		}
	}
	



	protected synchronized WhoDPMessage messageFromPacket(DatagramPacket packet) {
		
		return WhoDPMessage.messageFrom(packet, this);
	}
	
	
	
	
	public void doLoop() throws IOException {
		
		while (true) {
			QueuedAction action = (QueuedAction) this.doQ.pop();
			
			if (action.cancelled() == true) {
				continue;
			}
			
			EventLoop eventLoop;
			if ((eventLoop = this.getEventLoop()) != null) {
				// hand the action to the event loop when one is set
				eventLoop.addEvent(new ActionEvent(action));
			} else {
				try {
					action.doIt();	
				} catch (RuntimeException e) {
					if (Debug.on) Debug.printException(e);
					if (Debug.on) Debug.debugln("@@@ \u0007 doLoop continuing");
				}
			}
		}
	}
	
	


	
	/** 
	 * Handle a received message:
	 *  discard it if the message manager is panicked,
	 *  answer from the reply cache if it is a duplicate,
	 *  otherwise note peer activity and dispatch the message.
	 */
	
	public void receiveMessage(WhoDPMessage message)
	{
		// proactive protocol silence if panicked
		if (this.messagesManager.panic(message)) {
			if (Debug.on) Debug.debugln("PANIC discard: " + message.displayString());
			return;
		}
		
		// WhoDP-intrinsic dedup
		if (this.messagesManager.tryReplyCache(message)) return;
		
		this.notePeerActivity(message);
		message.dispatchTo(this);
	}
	
	

	
	
	// -------------dispatched messages-----------------------------


	
	
	
	
	
	


	public void subscribeMessage(SubscribeMessage message) {
		if (this.versionCheck(message)) return;
		this.entityManager.subscribeMessage(message);
	}
	
	
	
	
	public void relinquishMessage(RelinquishMessage message) {
		if (this.versionCheck(message)) return;
		
		this.entityManager.relinquishMessage(message);
	}




	public void verifyMessage(VerifyMessage message) {
		this.entityManager.verifyMessage(message);
	}
	
	
	
	
	public void unsubscribeMessage(UnsubscribeMessage message) {
		this.peerManager.unsubscribeMessage(message);
	}
	
	
	
	
	public void resumeMessage(ResumeMessage message) {
		this.peerManager.resumeMessage(message);
	}
	
	
	
	public void pingMessage(PingMessage message) {
		this.peerManager.pingMessage(message);
	}
	
	
	
	
	public void updateMessage(UpdateMessage message) {
		this.peerManager.updateMessage(message);
	}
	
	
	
	
	public void desubscribeMessage(DesubscribeMessage message) {
		this.peerManager.desubscribeMessage(message);
	}
	
	
	
	
	public void depublishMessage(DepublishMessage message) {
		this.peerManager.depublishMessage(message);
	}
	
	
	
	
	public void replyMessage(ReplyMessage message) {
		this.messagesManager.replyMessage(message);
	}
	
	
	
	
	
	// note the return value is true when there is a version problem
	private boolean versionCheck(SessionInitiatingMessage message) {
	
		if (WHODP_VERSION_EARLIEST.laterThan(message.getWhodpVersion())) {
			this.resendSimple(ReplyMessage.badVersionFor(message));
			return true;
		}
	
		if (message.getVersionVerify() && WHODP_VERSION_LATEST.earlierThan(message.getWhodpVersion())) {
			this.resendSimple(ReplyMessage.badVersionFor(message));
			return true;
		}
	
		return false;
	}
	

	
	
	public void notePeerActivity(WhoDPMessage message) {
		this.peerManager.notePeerMessage(message);
	}
	
	
	
	
	public synchronized void sendSimple(WhoDPMessage message) {
		this.messagesManager.cacheReply((ReplyMessage) message);
		this.send(message);
	}
	
	
	
	
	public synchronized void resendSimple(WhoDPMessage message) {
		this.send(message);
	}
	
	
	








	public synchronized void sendConfirming(WhoDPMessage message) {
		message.presendSetup();
		this.messagesManager.send(message);
	}
	
	
	
	
	
	private void send(WhoDPMessage message) {
		DatagramPacket packet = message.toDatagramPacket();
		
		try
		{
			this.socket.send(packet);
		}
		catch (IOException ohno)
		{
			if (Debug.on) Debug.debugln("@@@ WhoDPService::send IOException");
			return;
		}
	}
	
	
	
	
	public void scheduleAction(QueuedAction action, long millis) {
		this.doQ.schedule(action, millis);
	}
	
	
	
	public void scheduleAction(ScheduledItem item) {
		this.doQ.schedule(item);
	}
	
	
	
	private static final String USE_LOG_SERVICE = "whodp";
	

	public void whodpLog(Object prefix, WhoDPEntity entity, InetAddress peerAddress)
	{
		String loggerService = USE_LOG_SERVICE;
		
		String str = (String) prefix + " ";
		if (entity != null) {
			str += entity.localURI() + " ";
		} else {
			str += "<unknown>" + " ";
		}
		if (peerAddress != null) {
			str += peerAddress.getHostAddress();
		} else {
			str += "<unknown>";
		}
			
		Logger.getLogger().log(loggerService, str);
	}
	

	public void whodpLog(Object prefix, String str2, InetAddress peerAddress)
	{
		String loggerService = USE_LOG_SERVICE;

		String str = (String) prefix + " ";
		if (str2 != null) {
			str += str2 + " ";
		} else {
			str += "<unknown>" + " ";
		}
		if (peerAddress != null) {
			str += peerAddress.getHostAddress();
		} else {
			str += "<unknown>";
		}
			
		Logger.getLogger().log(loggerService, str);
	}
	

	public void whodpLog(Object prefix, String str2)
	{
		String loggerService = USE_LOG_SERVICE;
		String str = (String) prefix + " ";
		if (str2 != null) str += str2;
		Logger.getLogger().log(loggerService, str);
	}


	
	// generic definitions of logging identifying tokens
	public static final Object RELINQUISH_BEGIN = "REL    ";
	public static final Object RELINQUISH_NOT_FOUND = "rel 404";
	public static final Object RELINQUISH_UNAUTHORIZED = "rel 401";

	public static final Object RELINQUISH_END_BY_REQUEST = "RES    ";
	public static final Object RELINQUISH_END_BY_ERROR = "res err";
	public static final Object RELINQUISH_END_BY_REPOSSESSION = "res rep";

	public static final Object SERVICE_STARTUP = "STARTED";
	public static final Object ENTITY_ADDED_LIVE = "LIVEADD";

	


	public WhoDPServiceWatcher getWatcher() {
		return this.watcher;
	}
	

	

	
	// Defer to watcher object (&delegation)
	
	
	public void relinquishStart(GuestedVizCard entity) {
		if (this.watcher != null) this.watcher.relinquishStart(entity);
	}


	public void relinquishEndRequest(GuestedVizCard entity) {
		if (this.watcher != null) this.watcher.relinquishEndRequest(entity);
	}
	

	public void relinquishEndError(GuestedVizCard entity) {
		if (this.watcher != null) this.watcher.relinquishEndError(entity);
	}


	public void relinquishEndRepossess(GuestedVizCard entity) {
		if (this.watcher != null) this.watcher.relinquishEndRepossess(entity);
	}


	public void noteStartOfService() {
		if (this.watcher != null) this.watcher.serviceStart();
	}

};
