package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

/** The client started as its users start it, the first time, in a folder of its own. */
public class StartTest {

  @Test(timeout = 60000)
  public void startShowsTheSplashThenAsksForAWhoDPURLAndOpensTheLoginWindow() throws Exception {
    Client c = new Client();
    // The splash stays up while the start-up sequence asks for a WhoDP URL on the first run.
    Object splash = c.shown("DingWindow");
    Object ask = c.shown("NeedWhoDPWindow");
    assertTrue(new File(c.dir, "site.cfg").isFile());
    c.press(ask, "Continue");

    Object login = c.shown("LoginWindow");
    assertEquals("whodp://", Client.call(login, "getWhodp"));
    assertTrue((Boolean) Client.call(splash, "isVisible"));
  }

  /** A scope port that is no number is left to the site's setting, and the start goes on. */
  @Test(timeout = 60000)
  public void aScopePortThatIsNoNumberLeavesTheStartGoingOn() throws Exception {
    Client c = new Client("-sp", "x");
    c.shown("NeedWhoDPWindow");
  }
}
