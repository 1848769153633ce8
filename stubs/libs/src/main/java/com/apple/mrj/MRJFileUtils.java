// Replacement for com.apple.mrj (Macintosh Runtime for Java), written for this project from its callers.
package com.apple.mrj;

import java.io.File;
import java.io.FileNotFoundException;

public class MRJFileUtils {
  public static final MRJOSType kPreferencesFolderType = new MRJOSType("pref");

  /** The user's preferences folder (the only type asked for), with a trailing separator as MRJ gave it. */
  public static File findFolder(MRJOSType folderType) throws FileNotFoundException {
    File f = new File(System.getProperty("user.home"), "Library" + File.separator + "Preferences");
    if (!f.isDirectory()) {
      throw new FileNotFoundException("No folder of type " + folderType);
    }
    return new File(f.getPath() + File.separator);
  }
}
