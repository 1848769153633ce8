/*
 * A Win32 platform that loads the native ding library and turns on idle sensing, which uses the
 * native isUserIdle.
 */
package welrovik.util;

public class Win95Platform extends Win32Platform {
  static {
    // Load failures are printed rather than rethrown, so the class still initializes and the error
    // shows only when a native method is called.
    try { 
      System.loadLibrary("lib/ding");
    }
    catch (java.lang.Error e) { 
      System.out.println("###ERROR Win95: "+e);
    }
    catch (java.lang.Exception e) { 
      System.out.println("###EXCEPTION Win95: "+e);
    }
  }

  public Win95Platform() {
    super();

    try { 
      System.loadLibrary("lib/ding");
    }
    catch (java.lang.Error e) { 
      System.out.println("###ERROR Win95: "+e);
    }
    catch (java.lang.Exception e) { 
      System.out.println("###EXCEPTION Win95: "+e);
    }
    
    setIsIdleSensingSupported(true);
  }
  
  public native boolean isUserIdle();
}
