package welrovik.util;

/**
 * The application the Platform classes ask when the OS ends the session.
 */
public interface WelrovikApp {
  /** false cancels the end of the session */
  public boolean sessionMayEnd();
  public void endSession();
}
