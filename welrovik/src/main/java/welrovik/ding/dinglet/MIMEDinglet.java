/*
 * Handles incoming "MIME" requests whose body holds tag records that point at WhoDP URLs, and
 * turns each new one into a queued add-peer action. install() registers the class with
 * PeerCPRegistry under DINGLET_TYPE. handleStartRequest copies the request properties and passes
 * the body text to processMIMEBody, a static method that walks the parsed tags one at a time.
 * send() does nothing here.
 */
package welrovik.ding.dinglet;

import welrovik.ding.client.Dinglet;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.peercp.PeerCPRegistry;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.util.ActionEvent;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.Debug;
import welrovik.util.XMLishTagParser;

import com.objectspace.jgl.Container;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;

import netscape.application.Application;
import netscape.application.Bitmap;

public class MIMEDinglet extends Dinglet
{
	public static final String DINGLET_TYPE = "MIME";
	public static final String DINGLET_KIND = "MIME Handler";
	
	public static void install()
	{
		// The Class is looked up once and cached in mimeDingletClass, and later calls reuse it. A
		// class that cannot be found surfaces as NoClassDefFoundError.
		PeerCPRegistry.setHandler(DINGLET_TYPE, mimeDingletClass != null ?
											mimeDingletClass : 
											(mimeDingletClass = classForName("welrovik.ding.dinglet.MIMEDinglet")));
	}

	public String dingletType()
	{
		return DINGLET_TYPE;
	}
	
	public String dingletKind()
	{
		return DINGLET_KIND;
	}
	
	public MIMEDinglet()
	{
		// Ties each instance to the running application, which must be a Main or the cast throws
		// ClassCastException.
		setParent((Main) Application.application());
	}

	// Dinglet methods
	
	public void initiate(VizCard pvc){}
	public void initiate(Container le){}
	public boolean wantsMessage(PeerCPRequest req)
	{
		return true;
	}
	public PeerCPResponse handleOptionsRequest(PeerCPRequest req)
	{ return makeBadRequestResponse("MIMEDinglet doesn't do OPTIONS requests"); }

	/** Take properties from message and process its body. */
	public PeerCPResponse handleStartRequest(PeerCPRequest req)
	{
		takePropertiesFromMessage(req);
		byte[] data = req.getData();
		// Null and zero-length bodies skip parsing but still get an OK reply. The bytes become
		// text through the platform default charset.
		if (data != null && data.length > 0)
		{
			processMIMEBody(new String(data));
		}
		else
		{
			if (Debug.on)
			{
				Debug.println("Empty file. Doing nothing.");
			}
		}	
		return new PeerCPResponse(PeerCPResponse.OK);
	}

	public static void processMIMEBody(String mimeBody)
	{
		XMLishTagParser parser = new XMLishTagParser(mimeBody);
		Dictionary h;
		String whodpURL;
		// parseNextTag gives one tag's attributes as a Dictionary and null at the end. Only DING
		// and GROUP tags are acted on, and any other tag is passed over silently.
		while ((h = parser.parseNextTag()) != null)
		{
			if (h.get("DING") != null)
			{
				Main ma = (Main) Application.application();
				// A DING tag is skipped when it lacks WHODP or names the current WhoDP.
				if ((whodpURL = (String) h.get("WHODP")) != null && !whodpURL.equals(ma.getCurrentWhoDP()))
				{
					try
					{
						PeerVizCard pvc = ma.findPeer(new URL(whodpURL));
						// A subscribed peer only gets a notice, named by cn or by localURI when cn
						// is absent. Any other peer is added later through the event loop, not
						// inline.
						if (pvc != null && pvc.isSubscribed())
						{
							String displayName = pvc.stringFor("cn");
							if (displayName == null)
							{
								displayName = pvc.localURI();
							}
							ma.alertNotify(new StringBuffer("You're already watching ")
			                                    .append(displayName).toString());
						}
						else
						{
							ma.eventLoop().addEvent(new ActionEvent(new AddPeerAction(ma, whodpURL, false)));
						}
					}
					catch (MalformedURLException e)
					{
						// The URL constructor throws this for a bad string, and the loop then goes
						// on to the next tag.
						ma.alertError("Corrupted WhoDP shortcut file.");
						if (Debug.on){Debug.printException(e,true);}
					}
				}
				else
				{
					if (Debug.on)
					{
						Debug.println("No WhoDP entry in data, or got whoDP for user");
					}
				}
			}
			else if (h.get("GROUP") != null)
			{
				if (Debug.on) {Debug.println("Group tag. Not yet implemented.");}
			}
		}
	}
	
	public void takeOverStreams(InputStream in, OutputStream out) {}

	public void send()
	{
	}
	
	public Bitmap getIcon()
	{
		return null;
	}

	/** Loads a class by name.
	@exception NoClassDefFoundError If the class cannot be found. */
	static Class classForName(String className)
	{
		try {return Class.forName(className);}
		catch (ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}
	}
	
	static Class mimeDingletClass;
}
