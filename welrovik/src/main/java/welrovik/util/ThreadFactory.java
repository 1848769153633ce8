package welrovik.util;

/**
 * Lets an embedding program make the threads LoggerService runs on.
 */
public interface ThreadFactory {
  public Thread newThread(Runnable r);
}
