/*
 * A queued action that reads the whitespace-separated URLs in the card's "groupURLs" field,
 * downloads each body as text and passes it to MIMEDinglet.processMIMEBody. A malformed or
 * unreachable URL is skipped and the loop continues, and cancelled always returns false.
 */
package welrovik.ding.client;

import welrovik.ding.dinglet.MIMEDinglet;
import welrovik.ding.util.QueuedAction;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

public class HitGroupURLsAction extends QueuedAction {

    Main _mainInstance;
    HostedVizCard _vizCard;

    public HitGroupURLsAction(Main mainInstance, HostedVizCard vizCard) {
	_mainInstance = mainInstance;
	_vizCard = vizCard;
    }

    public void doIt() {
	// fetch each URL in the groupURLs field and process the body
	// as MIME
	String groupURLs = _vizCard.stringFor("groupURLs");
	if (groupURLs == null)
	    return;
	StringTokenizer tokens = new StringTokenizer(groupURLs);
	while (tokens.hasMoreTokens()) {
	    try {
		String tok = tokens.nextToken();
		URL url = new URL(tok);
		InputStream is = url.openStream();
		try {
		InputStreamReader rdr = new InputStreamReader(is);
		char buf[] = new char[256];
		StringBuffer sb = new StringBuffer();
		int len;
		// Reads at most 255 chars per call, decoding with the platform default charset, until read
		// returns -1.
		while ((len = rdr.read(buf, 0, buf.length-1)) >= 0) {
		    sb.append(buf, 0, len);
		}
		Debug.println("URL " + tok + " said " + sb);
		MIMEDinglet.processMIMEBody(new String(sb));
		} finally {
		    // The stream is closed even if processing the body throws.
		    is.close();
		}
	    } catch (MalformedURLException e) {
	    } catch (IOException e) {
	    }
	}
    }

    public boolean cancelled() {
	return false;
    }
}
