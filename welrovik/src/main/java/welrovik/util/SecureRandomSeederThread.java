package welrovik.util;

import java.security.SecureRandom;

/**
 * Low-priority thread that exists solely to instantiate a SecureRandom and
 * ask it for some random bytes so that the expensive initialization has
 * already occurred when random bytes are needed later.
 */
public class SecureRandomSeederThread extends Thread {
  public SecureRandomSeederThread() {
    setName("SecureRandomSeederThread");
    // Must stay at or above Thread.MIN_PRIORITY, or setPriority throws IllegalArgumentException.
    setPriority(currentThread().getPriority() - 2);    
  }
  
  public void run() {
    SecureRandom r = new SecureRandom();
    byte[] bytes = new byte[32];
    // The bytes are discarded; only the cost of seeding matters.
    r.nextBytes(bytes);
  }
}
