package welrovik.ding.whodp;

import java.net.InetAddress;

/**
 * The UDP endpoint of a peer WhoDP service. Equal addresses (ip and port) name the same peer.
 */
public class WhoDPPeerAddress {

  public InetAddress ip;
  public int port;

  public WhoDPPeerAddress(InetAddress ip, int port) {
    this.ip = ip;
    this.port = port;
  }

  public boolean equals(Object o) {
    if (!(o instanceof WhoDPPeerAddress)) return false;
    WhoDPPeerAddress a = (WhoDPPeerAddress)o;
    return (port == a.port) && ip.equals(a.ip);
  }

  public int hashCode() {
    return ip.hashCode() ^ port;
  }

  public String toString() {
    return ip.getHostAddress() + ":" + port;
  }

}
