/*
 * Builds and shows a dialog window with buttons. Components are laid out row by row with
 * startComponents, addComponent, newComponentRow and endComponents, in that order, and the
 * finished rows become the content view inside a DialogView that also holds the buttons and an
 * optional status area. The show methods record position and modality in DisplayOptions, which
 * preshow then uses to lay out, size and place the window. The standard button commands map to
 * doPositive, doNegative and doCancel, and each of these stores a result code and hides the
 * window.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.Main;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.ShuttleButton;
import welrovik.util.Debug;

import com.objectspace.jgl.Array;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.util.Enumeration;

import netscape.application.AWTCompatibility;
import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Button;
import netscape.application.Color;
import netscape.application.ContainerView;
import netscape.application.EmptyBorder;
import netscape.application.Event;
import netscape.application.EventLoop;
import netscape.application.Font;
import netscape.application.ImageSequence;
import netscape.application.Label;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.TextFieldOwner;
import netscape.application.View;

/** A dialog window.
  */
public class Dialog extends DingWindow implements Target, TextFieldOwner {

  public static final String OK_CMD = "OK";
  public static final String YES_CMD = "Yes";
  public static final String CANCEL_CMD = "Cancel";
  public static final String NO_CMD = "No";
  public static final String HIDE_CMD = "hide";

  private static final String SHOW_CMD =     "Dialog._show"     .intern();
  private static final String SET_MIN_SIZE_CMD = "Dialog._setMinSize".intern();

  public static final int NO_RESULT = 0;   // for "No"
  public static final int OK_RESULT = 1;   // for "OK" and "Yes" with multiple buttons
  public static final int YES_RESULT = OK_RESULT;
  public static final int CANCEL_RESULT = 2;
  public static final int HIDE_RESULT = CANCEL_RESULT;

  public static final int HORIZ_MARGIN = 3;   // horizontal space between items
  public static final int VERT_MARGIN = 6;   // vertical space between items
  protected Image icon;
  protected boolean layoutRequired = true;
  public int result;
  /**
   * Placement for the next show: an x or y of -1 keeps the window's current coordinate, and center
   * treats x and y as the window's midpoint instead of its corner.
   */
  class DisplayOptions {
    boolean modal = false;
    boolean center = false;
    int x = -1;
    int y = -1;
    DisplayOptions() {
    }
    DisplayOptions(boolean modal) {
	this.modal = modal;
    }
    DisplayOptions(int x, int y, boolean modal) {
	this(modal);
	this.x = x;
	this.y = y;
    }
    DisplayOptions(int x, int y, boolean modal, boolean center) {
	this(x,y,modal);
	this.center = center;
    }
    public String toString() {
	return "[x=" + x + ", y=" + y + ", modal:" + modal + ", center:" + center + "]";
    }
  }
  private DialogView _dialogView;
  private DisplayOptions _options;
  /**
   * Holds the components collected since startComponents; the row layout methods synchronize on
   * it.
   */
  private Array _subviewsToAdd = new Array();
  private int _nextX;
  private int _nextY;
  private int _rowHeight;
  private int _contentWidth;
  private int _contentHeight;
  private Label _status;

  public Dialog() {
    setBackgroundColor(Color.lightGray);
    _dialogView = new DialogView();
    // The dialog view fills the root view and grows and shrinks with it.
    _dialogView.sizeTo(rootView().bounds().width, rootView().bounds().height);
    _dialogView.moveTo(0,0);
    _dialogView.setDialog(this);
    _dialogView.setHorizResizeInstruction(View.WIDTH_CAN_CHANGE);
    _dialogView.setVertResizeInstruction(View.HEIGHT_CAN_CHANGE);
    rootView().setBuffered(true);
  }

  public Button addButton(Button b) {
    dialogView().addButton(b);
    b.setTarget(this);
    layoutRequired = true;
    return b;
  }

  public Button addButton(String title, String command) {
    ShuttleButton b = DingButton.createShuttleButton(0,0,30,20);
    b.setTitle(title);
    b.setCommand(command);
    b.sizeToMinSize();
    return addButton(b);
  }

  /**
   * Using the title as the command lets titles such as "OK" or "Cancel" reach the matching
   * handlers in performCommand.
   */
  public Button addButton(String title) {
    return addButton(title, title);
  }

  public void setDefaultButton(Button defaultButton) {
    _dialogView.setDefaultButton(defaultButton);
    // The default button is recorded in two places: in DialogView, for getDefaultButton and
    // textEditingDidEnd, and as the root view's default selection.
    rootView().setDefaultSelectedView(defaultButton);
  }

  public Button getDefaultButton() {
      return _dialogView.getDefaultButton();
  }

  public void addStatusArea(String initialContent) {
    Font font = Font.defaultFont();
    Font font2 = Font.fontNamed(font.family(), font.style(), font.size() - 2 );
    _status = new Label(initialContent, font2);
    _status.setJustification(0);
    _status.sizeToMinSize();
    dialogView().addStatusArea(_status);
    layoutRequired = true;
  }

  public void addStatusArea() {
    addStatusArea("");
  }

  public void setStatusArea(String content) {
      // Does nothing when the content is null or the dialog has no status area.
      if (_status != null && content != null) {
	  _status.setTitle(content);
      }
  }
  public void clearStatusArea() {
    setStatusArea("");
  }

  public void startComponents() {
    synchronized (_subviewsToAdd) {
      _nextX = 0;
      _nextY = 0;
      _rowHeight = 0;
      _contentWidth = 0;
      _contentHeight = 0;
      _subviewsToAdd.clear();
    }
  }

  public void addComponent(View component) {
    synchronized (_subviewsToAdd) {
      // Places the component at the cursor and advances the cursor by its width plus HORIZ_MARGIN.
      // With a 100-by-16 component followed by a 50-by-20 one, the second lands at x 103, leaving
      // the cursor at 156 and the row height at 20.
      component.moveTo(_nextX, _nextY);
      _nextX += component.width() + HORIZ_MARGIN;
      _rowHeight = Math.max(_rowHeight, component.height());
      _subviewsToAdd.add(component);
      // Text fields report their editing to this dialog, which lets the default button fire.
      if (component instanceof TextField) {
	  ((TextField)component).setOwner(this);
      }
    }
  }

  public void newComponentRow() {
    synchronized (_subviewsToAdd) {
      // Ends a row. The content width becomes the widest row so far, trailing margin included, and
      // both the height and the next y grow by the tallest item plus VERT_MARGIN, so a 20-pixel
      // row adds 26.
      _contentWidth = Math.max(_contentWidth, _nextX);
      _contentHeight += _rowHeight + VERT_MARGIN;
      _nextY += _rowHeight + VERT_MARGIN;
      _nextX = 0;
      _rowHeight = 0;
    }
  }

  public void endComponents() {
    synchronized (_subviewsToAdd) {
      View contentView = new View();
      contentView.setHorizResizeInstruction(View.WIDTH_CAN_CHANGE);
      contentView.setVertResizeInstruction(View.HEIGHT_CAN_CHANGE);

      // Closes the last row the same way newComponentRow does, then sizes the content view to the
      // collected extents.
      _contentWidth = Math.max(_contentWidth, _nextX);
      _contentHeight += _rowHeight + VERT_MARGIN;
      contentView.sizeTo(_contentWidth, _contentHeight);

      for (Enumeration e = _subviewsToAdd.elements(); e.hasMoreElements(); ) {
        View component = (View) e.nextElement();
        contentView.addSubview(component);
      }
      setContentView(contentView);
    }
  }

  public void addIcon(Bitmap bitmap) {
    addIcon((netscape.application.Image)bitmap);
  }
  public void addIcon(ImageSequence icon) {
    addIcon((netscape.application.Image)icon);
  }
  public void addIcon(netscape.application.Image icon) {
    ContainerView view = new ContainerView(0, 0, 100, 100);
    view.setImage(icon);
    view.setBorder(EmptyBorder.emptyBorder());
    // The icon's view is sized to the image, whereas addImage keeps a fixed 70-by-40 view.
    view.sizeTo(icon.width(), icon.height());
    addComponent(view);
  }

  public void addImage(netscape.application.Image image) {
    ContainerView view = new ContainerView(0, 0, 70, 40);
    view.setImage(image);
    view.setBorder(null);
    addComponent(view);
  }

  public void addPad(int pixels) {
    _nextX += pixels;
  }

  public void addYPad(int pixels) {
    _nextY += pixels;
  }

  public int result() {
    return result;
  }
  public void setResult(int value) {
    result = value;
  }

  public View contentView() {
    return dialogView().contentView;
  }

  public void setContentView(View view) {
    // The dialog view is resized to fit the content before it is installed; then the window is
    // fitted and a new layout is requested.
    Size windowSize = dialogView().sizeForContentSize(view.bounds.width, view.bounds.height);
    dialogView().sizeTo(windowSize.width, windowSize.height);
    dialogView().setContentView(view);
    sizeToFit();
    layoutRequired = true;
  }

  public Image iconImage() {
    return icon;
  }

  public void setIconImage(Bitmap image) {
    icon = AWTCompatibility.awtImageForBitmap(image);
  }

  public DialogView dialogView() {
    return _dialogView;
  }

  public void setMinSize(int w, int h) {
    // The minimum size is set on the main thread; performCommand recognizes the interned constant
    // by identity and calls _setMinSize.
    Main.getMain().performCommandInMainThread(this, SET_MIN_SIZE_CMD, new Size(w, h), true);
  }
  private void _setMinSize(Size reqDim) {
    Size dim = dialogView().minSize();
    dim.width += 8;   // room for the window frame, more when a menu is present
    dim.height += menu() == null ? 25 : 45;
    int w = reqDim.width;
    int h = reqDim.height;
    // For example, a 200-by-100 view minimum with no menu becomes 208 by 125, so a request for 150
    // by 150 yields 208 by 150.
    super.setMinSize(Math.max(w, dim.width), Math.max(h, dim.height));
  }

  public void performCommand(String command, Object param) {
    if (OK_CMD.equals(command) || YES_CMD.equals(command)) {
      doPositive();
    } else if (NO_CMD.equals(command)) {
      doNegative();
    } else if (CANCEL_CMD.equals(command)|| HIDE_CMD.equals(command)) {
      doCancel();
    } else if (command == SET_MIN_SIZE_CMD) {
      _setMinSize((Size) param);
    } else {
      super.performCommand(command, param);
    }
  }

  public void doPositive() {
    setResult(OK_RESULT);
    hide();
  }

  public void doNegative() {
    setResult(NO_RESULT);
    hide();
  }

  public void doCancel() {
    setResult(CANCEL_RESULT);
    hide();
  }

  public void sizeTo(int width, int height) {
    Dimension awtBounds = AWTCompatibility.awtToolkit().getScreenSize();
    // A size larger than the screen in either direction is dropped without any change.
    if (width > awtBounds.width || height > awtBounds.height) {
      return;
    }
    super.sizeTo(width, height);
  }

  public void show() {
    show(false);
  }

  public void showModally() {
    show(true);
  }

  /**
   * Processes every queued event right after a modal show. A NullPointerException from one event
   * is swallowed, logged only in debug mode, and draining continues.
   */
  private void _emptyEvents() {
	EventLoop loop = Application.application().eventLoop();
	while (loop.peekNextEvent() != null) {
	    Event event = loop.getNextEvent();
	    try {
		loop.processEvent(event);
	    } catch (NullPointerException ex) {
		if (Debug.on) {
		    Debug.debugln("IGNORED");
		}
	    }
	}
  }

  public void show(boolean modal) {
    _show(new DisplayOptions(modal));
  }

  public void showAt(int x, int y) {
    showAt(x, y, false);
  }

  public void showAt(int x, int y, boolean modal) {
    _show(new DisplayOptions(x, y, modal));
  }

  public void showCenteredAt(int x, int y) {
    showCenteredAt(x, y, false);
  }
  public void showCenteredAt(int x, int y, boolean modal) {
    _show(new DisplayOptions(x, y, modal, true));
  }
  /**
   * The options must be stored before showing, since preshow reads them to position the window.
   */
  private void _show(DisplayOptions options) {
    _options = options;
    if (_options.modal) {
	super.showModally();
	_emptyEvents();
    } else {
	super.show();
    }
  }

  public void preshow() {
    super.preshow();
    if (_dialogView.superview() == null) {
	addSubview(_dialogView);
    }
    layoutDialog();
    // Layout runs only while layoutRequired is set, which happens when a button, a status area or
    // new content is added.
    _calculateLayout();
    int x = 0;
    int y = 0;
    Rect r = bounds();
    x = _options.x >= 0 ? _options.x : r.x;
    y = _options.y >= 0 ? _options.y : r.y;
    // Centering shifts the window by half its size, clamped at 0: showCenteredAt(400, 300) on a
    // 200-by-100 window moves it to 300, 250.
    if (_options.center) {
	x = Math.max(0, x - (r.width / 2));
	y = Math.max(0, y - (r.height / 2));
    }
    moveTo(x, y);
    adjustPositionOnscreen();
  }

  protected void layoutDialog() {
  }

  public void postshow() {
    super.postshow();
    postShow();
  }

  public void postShow() {
  }

  private void _calculateLayout() {
    if (!layoutRequired) {
      return;
    }
    layoutRequired = false;
    dialogView().layoutSubviews();
    sizeToFit();
  }

  void sizeToFit() {
    Size minSize = minSize();
    setMinSize(minSize.width, minSize.height);
    Component awtWindow = this.getAWTWindow();
    Insets insets = getAWTInsets();
    Rect dialogBounds = dialogView().bounds();
    // The window size is the dialog view plus the AWT frame insets, so a 300-by-200 view with
    // insets of 4 on each side and 23 on top gives 308 by 227.
    Size size = new Size
	(dialogBounds.width + insets.left + insets.right,
	 dialogBounds.height + insets.top + insets.bottom);
    if (awtWindow != null) {
      awtWindow.setSize(size.width, size.height);
    }
    // Switching to margin resizing keeps the window resize from stretching the dialog view; width
    // and height resizing are restored afterwards.
    dialogView().setHorizResizeInstruction(View.RIGHT_MARGIN_CAN_CHANGE);
    dialogView().setVertResizeInstruction(View.BOTTOM_MARGIN_CAN_CHANGE);
    sizeTo(size.width, size.height);
    dialogView().setHorizResizeInstruction(View.WIDTH_CAN_CHANGE);
    dialogView().setVertResizeInstruction(View.HEIGHT_CAN_CHANGE);
    if (bounds().x == 0) {
      center();
    }
  }

  public void textEditingDidBegin(TextField textField) {
  }

  public void textEditingDidEnd(TextField textField, int reason,
  boolean command) {
    // When editing ends with reason code 2 and a default button is present, that button's command
    // is sent.
    if(reason == 2 && getDefaultButton() != null){
      getDefaultButton().sendCommand();
    }
  }

  public boolean textEditingWillEnd(TextField textField, int reason,
  boolean command) {
    return true;
  }

  public void textWasModified(TextField textField) {
  }



}
