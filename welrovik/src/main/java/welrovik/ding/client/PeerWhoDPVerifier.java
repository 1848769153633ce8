/*
 * Checks where WhoDP messages come from: any message other than a subscribe request passes, and a
 * subscribe request passes only when its sender URL resolves to a card and it carries a peer
 * address, whose IP is then recorded as that card's published-to IP.
 */
package welrovik.ding.client;

import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.WhoDPVerifier;
import welrovik.ding.whodp.messages.SubscribeMessage;
import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.util.Debug;

import java.net.MalformedURLException;

public class PeerWhoDPVerifier extends WhoDPVerifier {

	public PeerWhoDPVerifier(WhoDPService service)
	{
		super(service);
	}

	public boolean verifyOriginator(WhoDPMessage message)
	{
		// record the source IP address of a subscribe request on the sender's card
		if (message instanceof SubscribeMessage) {
			try {
				PeerVizCard pvc;
				// cardFor creates and interns a card for an unknown sender, so a first subscribe
				// also registers the peer; a null sender gives null and rejection.
				if ((pvc = PeerVizCard.cardFor(message.getWhodpFrom())) == null
						|| message.peerAddress == null)
				{
					if (Debug.on) Debug.debugln("PeerWhoDPVerifier: received bad address("
							+ message.peerAddress + ") for PVC(" + pvc + ")");
					return false;
				}
				pvc.setPublishedToIP(message.peerAddress.ip);
			} catch (MalformedURLException ex) {
				if (Debug.on) Debug.debugln("### PeerWhoDPVerifier.verifyOriginator(): malformed URL ["
							+ message.getWhodpFrom() + "]");
				return false;
			}
		}
		return true;
	}

}
