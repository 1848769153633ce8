/*
 * Sends one HTTP/1.0 form POST over a raw socket and reports the outcome to the user through
 * Alert. The server, script path and port are fixed at construction, with port 80 unless given,
 * and each call to post opens, uses and closes its own socket.
 */
package welrovik.ding.ui2;

import welrovik.util.Debug;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * A class that sends an HTTP POST to a server with CGI-encoded arguments.
 *
 */
public class CGIPost
{
	private String _cgiScript;
	private String _server;
	private int _port;

    /**
     * Uses the default HTTP port 80.
     */
    public CGIPost(String server, String cgiScript)
	{
		_cgiScript = cgiScript;
		_server = server;
		_port = 80;
    }

    public CGIPost(String server, String cgiScript, int port)
	{
		_cgiScript = cgiScript;
		_server = server;
		_port = port;
    }
    
    public void post(String name, String email, String to, 
					 String whodp, String message)
	{
		Socket sock = null;
		DataInputStream in = null;
		PrintWriter out = null;

		// The five values are joined into the body exactly as given, with no encoding of '&', '='
		// or spaces.
		String postData = "To=" + to + "&Name=" + name + "&Email=" + 
			email +	"&Whodp=" + whodp + "&Message=" + message;
		
		// A null recipient skips the whole request silently, with no alert.
		if (to != null) { 
			try {
				//-----[Connect to Switchboard]--------------------------
				sock = new Socket(_server, _port);
				in = new DataInputStream (sock.getInputStream());
				out = new PrintWriter(sock.getOutputStream());
					
				//-----[Send Message]------------------------------------
				System.out.flush(); // remove buffered data
				String msg = "POST " + _cgiScript + " HTTP/1.0" + "\r\n" ;
				msg += "Content-type: application/x-www-form-urlencoded" +
					"\r\n";
				// The length is counted in chars of the body, without the CRLF that follows it.
				msg += "Content-length: " + postData.length() + 
					"\r\n" + "\r\n"; // need the second CRLF
				msg += postData + "\r\n";

				if (welrovik.util.Debug.on)
					welrovik.util.Debug.println(msg);
				out.println(msg);
				out.flush();
				
				String line = in.readLine();
				// For a status line such as "HTTP/1.0 200 OK", chars 9 to 14 are "200 OK"; shorter
				// or other lines count as failure.
				if (line != null && line.length() >= 15 &&
					line.substring(9,15).compareTo("200 OK") == 0) {
					if (welrovik.util.Debug.on) welrovik.util.Debug.println("HTTP Response: " + line);
					Alert.notify("Your message has been sent");
				} else {
					if (welrovik.util.Debug.on) 
						welrovik.util.Debug.println("post in CGIpost failed, line " + line);
					System.out.println("POST FAILED");
					Alert.notify("Send failed");
				}
				
			} catch(IOException e){
				System.err.println(e);
				Alert.notify("Send failed");
			} finally {
				// Closing the socket here runs on success, bad status and IOException alike.
				if (sock != null) {
					try { sock.close(); } catch (IOException e) { }
				}
			}
		}
    }
}
