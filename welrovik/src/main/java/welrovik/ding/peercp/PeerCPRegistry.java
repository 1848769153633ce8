package welrovik.ding.peercp;

import welrovik.ding.scope.server.TSpawner;
import welrovik.util.Debug;

import com.objectspace.jgl.HashMap;

import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Enumeration;

/**
 * This class maintains the PeerCPHandler objects registered for sending
 * and for receiving PeerCP messages, keyed by message name.
 *
 * We are implemented as a class of all static methods.  A handler is
 * registered either as an instance, or as a Class that is instantiated
 * on each lookup.
 *
 * A lookup matches any registered name that the requested event name
 * ends with.
 */
public abstract class PeerCPRegistry
{//{{{
	/**
	 * Each map holds either a PeerCPHandler instance or a Class per name. Registering a name again
	 * replaces the earlier entry.
	 */
	private static HashMap _recvHandlers = new HashMap();
	private static HashMap _sendHandlers = new HashMap();

	// The scope spawner is handed sockets through scopeSpawn().
	private static TSpawner scopeSpawner;
	
	public static void setScopeSpawner(TSpawner spawner) {
		scopeSpawner = spawner;
	}
	
	/**
	 * This does nothing until setScopeSpawner() has been called.
	 */
	public static void scopeSpawn(Socket socket, DatagramSocket udpSocket) {
		if(scopeSpawner != null)
			scopeSpawner.handleSocket(socket, udpSocket);
	}

	/**
	 * Plain setHandler registers for sending, and getReceivingHandler() also falls back to these
	 * entries.
	 */
	public static void setHandler(String event, PeerCPHandler handler)
	{//{{{
		if (Debug.on)
			Debug.println("Registering instance of "+handler.getClass()+
						  " for sending "+event);
		_sendHandlers.put(event, handler);
	}//}}}

	/**
	 * A Class is instantiated on every lookup, so each caller gets a new handler. It needs an
	 * accessible no-argument constructor.
	 */
	public static void setHandler(String event, Class  handler)
	{//{{{
		if (Debug.on)
			Debug.println("Registering "+handler+" for sending "+event);
		_sendHandlers.put(event, handler);
	}//}}}

	public static void setSendingHandler(String event, PeerCPHandler handler)
	{
		setHandler(event, handler);
	}
	
	public static void setSendingHandler(String event, Class handler) {
		setHandler(event, handler);
	}

	public static void setReceivingHandler(String event, PeerCPHandler aHandler)
	{//{{{
		if (Debug.on)
			Debug.println("Registering instance of "+aHandler.getClass()+
						  " for receiving "+event);
		_recvHandlers.put(event, aHandler);
	}//}}}

	public static void setReceivingHandler(String event, Class  handler)
	{//{{{
		if (Debug.on)
			Debug.println("Registering "+handler+" for receiving "+event);
		_recvHandlers.put(event, handler);
	}//}}}

	/**
	 * Yes if you were wondering, getHandler() is the same as getSendingHandler()
	 */
	public static PeerCPHandler getHandler(String event)
	{
		return getSendingHandler(event);
	}

	public static PeerCPHandler getSendingHandler(String event)
	{
		return _getHandler(event, _sendHandlers);
	}

	public static PeerCPHandler getReceivingHandler(String event)
	{
		// A receiving entry always takes precedence over a sending entry for the same event.
		PeerCPHandler handler = _getHandler(event, _recvHandlers);
		if (handler == null)
		{
			// PeerCP makes the assumption that any sending handlers will
			// handle receiving the message too.
			handler = _getHandler(event, _sendHandlers);
		}
		return handler;
	}

	private static PeerCPHandler _getHandler(String event, HashMap handlerSet)
	{//{{{
		// take the handler registered under a name that the event name
		// ends with; the last match found wins
		Enumeration funcs = handlerSet.keys();
		String msgName;
		Object  handler = null;
		// Example: the name "START" matches the events "START" and "/x/START". When several names
		// match, the winner follows map enumeration order, not registration order.
		while (funcs.hasMoreElements())
		{
			msgName = (String)funcs.nextElement();
			if (event.endsWith(msgName))
				handler = handlerSet.get(msgName);
		}

		// if it is registered as a Class, instantiate it
		if (handler instanceof Class)
		{
			try {
				handler = ((Class)handler).newInstance();
			}
			catch(InstantiationException ex)	// can't create a handler
			{
				// A failed instantiation gives null, the same as no match.
				handler = null;
				if (Debug.on) Debug.printException(ex, true);
			}
			catch (IllegalAccessException ex)	// i.e. constructor not accessible
			{
				handler = null;
				if (Debug.on) Debug.printException(ex, true);
			}
		}

		// cast it to a handler; a ClassCastException is not caught
		return (PeerCPHandler)handler;
	}//}}}

}//}}}
