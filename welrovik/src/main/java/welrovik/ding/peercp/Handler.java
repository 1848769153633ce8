package welrovik.ding.peercp;

import welrovik.util.Debug;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Properties;

/**
 * URL stream handler for the "peercp" protocol. It only registers the
 * protocol; it cannot open connections. Use PeerCPClientConnection to talk to
 * a peer.
 */

public class Handler extends URLStreamHandler
{

    /**
     * Installs the PeerCP handler by adding its package prefix to the system
     * property <tt>java.protocol.handler.pkgs</tt>.
     */
    public static void install()
    {
        Properties prop = System.getProperties();
        String currPkgs = prop.getProperty("java.protocol.handler.pkgs");

        // If no other protocols have been installed, set the property
        // to contain the name of the PeerCP handler package. Otherwise
        // put the PeerCP handler package in front, unless it is already there.
        if (currPkgs == null)
            currPkgs = "welrovik.ding";
        else if (currPkgs.indexOf("welrovik.ding") == -1)
            currPkgs = "welrovik.ding|" + currPkgs;

        prop.put("java.protocol.handler.pkgs", currPkgs);
        System.setProperties(prop);
    }

    /**
     * Hook for the URL class factory for PeerCP.
     */
    public Handler()
    {
        if (Debug.on) Debug.debugln("Made a PeerCP URLStreamHandler");
    }


    /*
     * Opening a connection through a URL is not supported; this always
     * returns null. Use PeerCPClientConnection instead.
     */
    protected URLConnection openConnection(URL u) throws IOException
    {
        return null;
    }

    /**
     * Demo method: installs the handler and prints the parts of each URL given.
     */
    public static void main(String args[]) throws Exception
    {
        install();
        if (args.length < 1)
        {
            System.out.println("must supply a URL.");
            return;
        }
        for (int c = 0; c < args.length; c++)
        {
            URL u = new URL(args[c]);
            String m = "host: " + u.getHost();
            if (Debug.on) Debug.println(m);
            m = "port: " + u.getPort();
            if (Debug.on) Debug.println(m);
            m = "file: " + u.getFile();
            if (Debug.on) Debug.println(m);
            m = "proto: " + u.getProtocol();
            if (Debug.on) Debug.println(m);
        }
    }
}
