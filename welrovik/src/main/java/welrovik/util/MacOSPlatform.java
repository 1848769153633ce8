/*
 * Adds Mac OS behaviour to Platform. The constructor sets edit shortcut keys and idle sensing, and
 * on first use raises the AWT event queue thread's priority and loads a native library for the
 * native methods. Other methods give zero insets, treat meta or control clicks as context-menu
 * triggers, keep files in a folder under the user preferences folder, and build short file names
 * from URLs.
 */
package welrovik.util;

import com.apple.mrj.MRJFileUtils;

import java.awt.Insets;
import java.io.File;
import java.io.FileNotFoundException;

import netscape.application.MouseEvent;

public class MacOSPlatform extends Platform {
	public static final String BASE_DIR_NAME = "Ding! Preferences";

	private static boolean _inited = false;

	public MacOSPlatform(){
		super();
		Thread.dumpStack();
		setSelectAllKey('a');
		setCopyKey('c');
		setPasteKey('v');
		setCutKey('x');
		setUndoKey('z');
		setActionMod(4);
		setIsIdleSensingSupported(true);
		if(!_inited){
			ThreadGroup tg = Thread.currentThread().getThreadGroup();
			while(tg.getParent() != null){
				tg = tg.getParent();
			}
			// Two spare slots cover threads started after activeCount; enumerate fills from index
			// 0, so the loop ends at the first null.
			Thread threads[] = new Thread[tg.activeCount()+2];
			tg.enumerate(threads);
			for (int i=0; i < threads.length; i++){
				Thread t = threads[i];
				if (t == null) { break; }
				if (t.getName().startsWith("AWT-EventQueue")){
					t.setPriority(Thread.MAX_PRIORITY);
				}
				System.out.println("Thread "+threads[i]);
			}
			try{
				// If the first library can't be linked, the low-memory one is tried; any further
				// failure is only printed, so construction still completes.
				try{
					System.loadLibrary("DingLibrary");
				}catch (UnsatisfiedLinkError e){
					System.loadLibrary("LowMemDingLibrary");
				}
			}catch(Throwable e){
				System.out.println("### Could not load MacOS library: "+e);
			}
			_inited = true;
		}
	}

	public native boolean isUserIdle();

	public native boolean displayURL(String theURL);

	public native void initialize(WelrovikApp application);

	public Insets getDefaultDialogInsets(boolean printing){
		return new Insets(0, 0, 0, 0);
	}

	public Insets getDefaultFrameInsets(boolean printing){
		return new Insets(0, 0, 0, 0);
	}
	
	public boolean isContextMenuTrigger(MouseEvent event){
		if (event.isMetaKeyDown() || event.isControlKeyDown()){
			return true;
		}else{
			return false;
		}
	}

	public String getFileBase(){
		try{
			File preferencesDir = 
				MRJFileUtils.findFolder(MRJFileUtils.kPreferencesFolderType);
				File baseDir = new File(preferencesDir, BASE_DIR_NAME);
				if(! baseDir.exists()){
					baseDir.mkdirs();
				} // end of if ()
				return baseDir.toString();
		}catch(FileNotFoundException fnfe){
					return super.getFileBase();
		} // end of try-catch
	}

	public String fileNameForWhoDPURL(String url, String extension){
		String filename;
		filename = url.substring(1+url.lastIndexOf("/"));
		// With extension ".gif" and a 20-character name, 24 exceeds 22, so the name is cut to 18
		// characters before the hex hash suffix.
		if (filename.length()+extension.length() > 22){ /* max HFS fname 31 */
			filename = filename.substring(0, 22-extension.length());
		}
		filename += "_"+Integer.toHexString(url.hashCode())+extension;
		return filename;
	}


}
