/*
 * Plays sound files named by preference labels from a scheme subdirectory of the sounds folder in
 * the working directory, and lists the available schemes. One shared instance holds the base URL
 * of that folder; play builds a URL from the base, the current scheme and the name stored for a
 * label, then hands it to SimpleSoundPlayer. getSound and setSound read and write sound names
 * through DingPrefs.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.util.Debug;
import welrovik.util.PlatformUtils;

import com.objectspace.jgl.Array;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Plays Ding sounds by label from the current sound scheme.
 */
public class DingSoundSet {
    private static DingSoundSet _defaultSoundSet = null;

    public static final String SOUND_DEFAULT_SCHEME    = "default";

    public static final String SOUND_CONNECT_URL       = "connect.au";
    public static final String SOUND_DISCONNECT_URL    = "disconnect.au";
    public static final String SOUND_AVAILABLE_URL     = "available.au";
    public static final String SOUND_BUSY_URL          = "busy.au";
    public static final String SOUND_DING_URL          = "ding.au";
    public static final String SOUND_BUSY_DING_URL     = "busyDing.au";
    public static final String SOUND_ALERT_URL         = "alert.au";
    public static final String SOUND_CHAT_ALERT_URL    = "chatAlert.au";

    private String      _urlBase;
        
    private DingSoundSet(boolean soundsOn) {
        try {
            // If this fails, the error is logged only when debugging is on and _urlBase stays
            // unset.
            _urlBase = PlatformUtils.getFileNameAsURL(System.getProperty("user.dir")+"/sounds");
        } catch (Exception e) {
            if (Debug.on) {
                Debug.println("Sound exception: " + e);
            }
        }
        // Writes the flag into the preferences when the set is created, which happens once.
        DingPrefs.setSoundsOn(soundsOn);
    }

    public static DingSoundSet getDingSoundSet() {
        if (_defaultSoundSet == null) {
            _defaultSoundSet = new DingSoundSet(DingPrefs.soundsOn());
        }
        // init runs on every call, not only when the set is created, and its body is empty.
        _defaultSoundSet.init();
        return _defaultSoundSet;
    }

    public void init() {
    }
    
    /**
     * Returns the names of the subdirectories of the sounds folder; File.list returns null when
     * the folder is missing or unreadable, and that yields an empty Array.
     */
    public static Array getSchemes() {
		String soundsDirString =
			System.getProperty("user.dir") + File.separator + "sounds";
    	File soundsDir = new java.io.File(soundsDirString); 
    	Array soundSchemes = new Array();
        
		String children[] = soundsDir.list();
		if (children == null) {
			return soundSchemes;
		}
		for(int i=0; i < children.length; i++)
		{
			File schemeFile = new File(soundsDirString + File.separator +
									   children[i]);
			if (schemeFile.isDirectory()) {
				soundSchemes.add(children[i]);
			}
		}

		return soundSchemes;
	}
        
    public static void play(String label) {
    	// Runs before the soundsOn check, so the first play creates the set first.
    	DingSoundSet soundSet = getDingSoundSet();
    	if (!DingPrefs.soundsOn()) {
    		return;
    	}
        // Example: with scheme "default" and no stored name for the label ding.au, the name falls
        // back to ding.au, becomes default/ding.au and then base/default/ding.au; a stored name
        // that already starts with default/ is not prefixed again.
        String prefix = DingPrefs.soundScheme() + "/";
        
        String name = DingPrefs.getString(label);
        
        if (name == null) {
            name = label;
        }
        if (!name.startsWith(prefix)) {
            name = prefix + name;
        }
        String fullName = soundSet._urlBase + "/" + name;

        try {
        	SimpleSoundPlayer.playSoundFromURL(new URL(fullName));
        }  catch (MalformedURLException e) {
            if (Debug.on) {
            	Debug.debugln("Bad sound URL: " + fullName);
            }
            if (Debug.on) {
            	Debug.printException(e);
            }
        }
    }
        
    public static String getSound(String label) {
        return DingPrefs.getString(label);
    }
        
    /**
     * Changes the name that play looks up for this label from its next call on.
     */
    public static void setSound(String label, String name) {
        DingPrefs.putString(label, name);
    }
}
