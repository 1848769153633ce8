// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;

/**
 * Asks for a file to open (type 0) or save (type 1) with an AWT FileDialog titled title.
 * directory() ends with a separator; file() is null when cancelled.
 */
public class FileChooser {
  public static final int LOAD_TYPE = 0;
  public static final int SAVE_TYPE = 1;

  private final RootView _rootView;
  private String _title, _directory, _file;
  private final int _type;

  public FileChooser(RootView rootView, String title, int type) {
    _rootView = rootView;
    _title = title;
    _type = type;
  }

  public void setTitle(String title) { _title = title; }
  public String title() { return _title; }
  public int type() { return _type; }
  public void setDirectory(String directory) { _directory = directory; }
  public String directory() { return _directory; }
  public void setFile(String file) { _file = file; }
  public String file() { return _file; }

  /** Shows the dialog and returns when it is closed. */
  public void showModally() {
    Frame parent = AWTCompatibility.awtFrameForRootView(_rootView);
    Frame temp = parent == null ? new Frame() : null;
    FileDialog d = new FileDialog(parent != null ? parent : temp, _title,
                                  _type == SAVE_TYPE ? FileDialog.SAVE : FileDialog.LOAD);
    try {
      if (_directory != null) d.setDirectory(_directory);
      if (_file != null) d.setFile(_file);
      d.setVisible(true);
      _file = d.getFile();
      String dir = d.getDirectory();
      if (dir != null) _directory = dir.endsWith(File.separator) ? dir : dir + File.separator;
    } finally {
      d.dispose();
      if (temp != null) temp.dispose();
    }
  }
}
