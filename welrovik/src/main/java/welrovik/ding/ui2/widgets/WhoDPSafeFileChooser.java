package welrovik.ding.ui2.widgets;

import welrovik.ding.client.Main;
import welrovik.ding.whodp.WhoDPService;
import welrovik.util.Debug;

import netscape.application.Application;
import netscape.application.EventLoop;
import netscape.application.FileChooser;
import netscape.application.RootView;

/** 
  * FileChooser that detaches the WhoDP service's event loop while it is
  * shown modally, and remembers the last directory chosen.
  */
public class WhoDPSafeFileChooser extends FileChooser
{   
    /**
     * Looked up at construction; the running application must be a Main.
     */
    private WhoDPService _whodpService = 
        ((Main)Application.application()).getWhoDPService();

    /**
     * Static, so it is shared by every chooser in the process.
     */
    private static String _lastDirectory = null;

    public WhoDPSafeFileChooser(RootView parent, String directory, int mode) 
    {
        super(parent, directory, mode);
    }

    // Starts in the last directory used and keeps the WhoDP event loop
    // unset while the dialog is up.
    public void showModally()
    {
        if (_lastDirectory != null){
            super.setDirectory(_lastDirectory);
        }

        if (Debug.on) Debug.println("Showing FileChooser, " + 
                                    "directory is " + directory() +
                                    ", file is " + file());

        if (Debug.on) Debug.println("whodpsfc.unsetting whodp event loop");
        // The previous loop is kept and restored after the modal dialog returns.
        EventLoop whodpEventLoop = _whodpService.setEventLoop(null);

        if (Debug.on) Debug.println("whodpsfc.showing");
        super.showModally();

        if (Debug.on) Debug.println("whodpsfc.setting whodp event loop");
        _whodpService.setEventLoop(whodpEventLoop);

        // A null directory keeps the previously remembered one.
        if (directory() != null) _lastDirectory = directory();
    }
}
