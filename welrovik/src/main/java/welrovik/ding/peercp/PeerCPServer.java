package welrovik.ding.peercp;

import welrovik.ding.client.DingletHarness;
import welrovik.util.ByteUtils;
import welrovik.util.Debug;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * PeerCPServer listens on one port for PeerCP connections and hands
 * each accepted connection to a PeerCPServerConnection.
 */
public class PeerCPServer implements Runnable
{//{{{
	public static final int DEFAULT_PEERCP_PORT = 2222;

	private int						_port;
	private URL						_serverBase;
	private ServerSocket 			_server;
	private InetAddress				_prefAddress;
	private DingletHarness 			_app;
	private volatile boolean		_keepRunning;
	private boolean 				_runDingScope;
	private DatagramSocket 			_udpSocket;
	private Thread					_daemonThread;

	// ** PUBLIC INTERFACE **
	public PeerCPServer(int port, DingletHarness app, boolean runDingScope, DatagramSocket udpSocket)
		throws IOException
	{
		this(port, app, runDingScope, udpSocket, null);
	}

	public PeerCPServer(int port,
						DingletHarness app,
						boolean runDingScope,
						DatagramSocket udpSocket,
						InetAddress prefAddress)
		throws IOException
	{
		Handler.install();

		_prefAddress = prefAddress;
		_port = port;

		// With no preferred address the socket listens on every local address; otherwise it binds
		// to that address alone, with a backlog of 50.
		if (_prefAddress == null)
		{
			// listen to all available local addresses
			_server = new ServerSocket(_port);
		}
		else
		{
			// listen to just the specified address
			_server = new ServerSocket(_port, 50, _prefAddress);
		}
		_app = app;
		_keepRunning = true;
		_runDingScope = runDingScope;
		_udpSocket = udpSocket;
		if (_app == null && Debug.on)
			Debug.debugln("HEY! Someone's handing in a NULL DingletHarness to the PeerCPServer!");
		updateServerBase();
		if (Debug.on) Debug.debugln("PeerCP server up on port "+port);
	}

	public void updateServerBase()
	{
		String host;

		try {
			host = null;
			if (_prefAddress == null)
			{
				host = ByteUtils.ipStringFor(InetAddress.getLocalHost().getAddress());
			}
			else
			{
				host = ByteUtils.ipStringFor(_prefAddress.getAddress());
			}
			if (_port != DEFAULT_PEERCP_PORT)
				host += ":"+Integer.toString(_port);
			// A failed local host lookup or a malformed URL both arrive as IOException, which
			// leaves _serverBase at its earlier value, null on the first call.
			_serverBase = new URL("peercp://"+host);
			if (Debug.on) Debug.debugln("PeerCPServer.updateServiceBase() to "+host);
		}
		catch (java.io.IOException ex)
		{
			if (Debug.on) Debug.debugln("@@@ PeerCPServer.updateServerBase() IOException");
		}
	}

	public int getPort()
	{
		return _port;
	}

	public URL getServerBase()
	{
		return _serverBase;
	}

	public boolean isRunning()
	{
		// This is false before startup() and again once run() has returned.
		if (_daemonThread != null && _daemonThread.isAlive())
			return true;
		else
			return false;
	}

	public void startup()
	{
		_daemonThread = new Thread(this);
		_daemonThread.setName("PeerCPDaemon");
		_daemonThread.start();
	}

	public void shutdown()
	{
		// Closing the socket ends the blocked accept(); the port is free for a restart once the
		// accepting thread has let go of it.
		_keepRunning = false;
		try {
			// The pending accept() throws once the socket closes; the loop catches that, sees
			// _keepRunning is false and ends, and the join waits at most 2000 ms for it.
			_server.close();
			if (_daemonThread != null) _daemonThread.join(2000);
		} catch (IOException e) {
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Accepts connections until shutdown() is called.
	 */
	public void run()
	{
		Socket sock = null;

		while(_keepRunning)
		{
			try {
				// Clearing sock first keeps the catch block from closing a socket that an earlier
				// pass already handed to a connection.
				sock = null;
				sock = _server.accept();
				if (Debug.on) Debug.println("PeerCP connection received from "+sock.getInetAddress().getHostAddress());
				new PeerCPServerConnection(sock, _app, _runDingScope, _udpSocket);
			}
			catch (IOException ex)
			{
				if (Debug.on) Debug.debugln("PeerCPServer exception:"+ex.getClass().getName()+"\nmessage: "+ex.getMessage());
				if (sock != null)
				{
					try { sock.close(); } catch (IOException ignored) {}
				}
			}
		}
		if (Debug.on) Debug.debugln("PeerCP server shutdown on port "+_port);
	}

}//}}}
