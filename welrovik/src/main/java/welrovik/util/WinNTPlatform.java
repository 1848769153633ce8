package welrovik.util;

/***********************************************************************************
* WinNTPlatform
*
* Extends Win32Platform to add native support for idle-time detection.
*/

 public class WinNTPlatform extends Win32Platform

{
	
 /******************************************************************************
 * WinNTPlatform::static initializer
 * Loads the native [lib/ding] library that implements isUserIdle().
 * Load failures are only reported on the console.
 */

 static
 {
  // Errors are caught too: a missing library raises UnsatisfiedLinkError, which would otherwise
  // fail class initialization.
  try
   {System.loadLibrary("lib/ding");}
   catch (Error e) {System.out.println("###ERROR WinNT: "+e);}
   catch (Exception e) {System.out.println("###EXCEPTION WinNT: "+e);}
 }

//======================
 public native boolean isUserIdle();

/******************************************************************************
* WinNTPlatform::Constructor
*
* Loads the native library again and marks idle sensing as supported.
*/

  public WinNTPlatform()
    {
    // Repeating a load that already succeeded in this class loader has no effect.
    try {System.loadLibrary("lib/ding");}
    catch (Exception e) {System.out.println("###EXCEPTION WinNT: "+e);}
    catch (Error e) {System.out.println("###ERROR WinNT: "+e);}
    // Set whatever the outcome of both loads.
    setIsIdleSensingSupported(true);

    }
    
}
