package welrovik.ding.ui2;

import welrovik.ding.ui2.widgets.DingButton;

import java.util.Vector;

import netscape.application.Button;
import netscape.application.Color;
import netscape.application.ContainerView;
import netscape.application.Label;
import netscape.application.Size;
import netscape.application.View;

/**
 * The single root content of every Dialog: the content view at the top, the row of buttons at
 * the bottom right and the optional status label at the bottom left, in the rest of that row. It
 * keeps the default button (Return) and the active toggle button (Space) for DingRootView.
 */
public class DialogView extends ContainerView {
  public static final int MARGIN = 8;   // around the content and below the buttons
  public static final int GAP = 6;      // between two buttons

  View contentView;
  private Size _contentSize = new Size(0, 0);
  private Vector _buttons = new Vector();
  private Label _status;
  private Button _defaultButton;
  private Button _activeToggleButton;

  public DialogView() {
    super(0, 0, 0, 0);
    setBackgroundColor(Color.lightGray);
  }

  /**
   * Joins the dialog's window at once, so that views can take the focus before it is shown.
   */
  public void setDialog(Dialog dialog) {
    if (superview() == null) {
      dialog.addSubview(this);
    }
  }

  public void setContentView(View view) {
    if (contentView != null) {
      contentView.removeFromSuperview();
    }
    contentView = view;
    // The size the content was laid out at is its minimum; later it may grow with the window.
    _contentSize = new Size(view.width(), view.height());
    view.moveTo(MARGIN, MARGIN);
    addSubview(view);
  }

  public void addButton(Button b) {
    _buttons.addElement(b);
    // Buttons stay at the bottom right when the window grows.
    b.setHorizResizeInstruction(View.LEFT_MARGIN_CAN_CHANGE);
    b.setVertResizeInstruction(View.TOP_MARGIN_CAN_CHANGE);
    addSubview(b);
  }

  public void addStatusArea(Label status) {
    if (_status != null) {
      _status.removeFromSuperview();
    }
    _status = status;
    status.setHorizResizeInstruction(View.WIDTH_CAN_CHANGE);
    status.setVertResizeInstruction(View.TOP_MARGIN_CAN_CHANGE);
    addSubview(status);
  }

  private int _buttonRowWidth() {
    int w = 0;
    for (int i = 0; i < _buttons.size(); i++) {
      w += ((View)_buttons.elementAt(i)).width() + (i > 0 ? GAP : 0);
    }
    return w;
  }

  private int _bottomRowHeight() {
    int h = (_status != null) ? _status.height() : 0;
    for (int i = 0; i < _buttons.size(); i++) {
      h = Math.max(h, ((View)_buttons.elementAt(i)).height());
    }
    return h;
  }

  /**
   * The size of this view needed to show content of the given size with the buttons and the
   * status area.
   */
  public Size sizeForContentSize(int w, int h) {
    int rowWidth = _buttonRowWidth() + (_status != null ? _status.width() + GAP : 0);
    int rowHeight = _bottomRowHeight();
    return new Size(Math.max(w, rowWidth) + 2 * MARGIN,
                    h + 2 * MARGIN + (rowHeight > 0 ? rowHeight + MARGIN : 0));
  }

  public Size minSize() {
    return sizeForContentSize(_contentSize.width, _contentSize.height);
  }

  public void layoutSubviews() {
    // Buttons made bold as default may need more room than when they were sized.
    for (int i = 0; i < _buttons.size(); i++) {
      Button b = (Button)_buttons.elementAt(i);
      if (b.width() < b.minSize().width) b.sizeTo(b.minSize().width, b.height());
    }
    Size min = minSize();
    sizeTo(min.width, min.height);
    int rowHeight = _bottomRowHeight();
    int rowY = height() - MARGIN - rowHeight;
    if (contentView != null) {
      contentView.moveTo(MARGIN, MARGIN);
      contentView.sizeTo(width() - 2 * MARGIN,
                         height() - 2 * MARGIN - (rowHeight > 0 ? rowHeight + MARGIN : 0));
    }
    int x = width() - MARGIN - _buttonRowWidth();
    for (int i = 0; i < _buttons.size(); i++) {
      View b = (View)_buttons.elementAt(i);
      b.moveTo(x, rowY + (rowHeight - b.height()) / 2);
      x += b.width() + GAP;
    }
    if (_status != null) {
      // The status label takes the rest of the row, so that text set later shows.
      _status.sizeTo(width() - 2 * MARGIN - _buttonRowWidth() - (_buttons.isEmpty() ? 0 : GAP),
                     _status.height());
      _status.moveTo(MARGIN, rowY + (rowHeight - _status.height()) / 2);
    }
    setDirty(true);
  }

  public void setDefaultButton(Button b) {
    if (b == _defaultButton) return;
    if (_defaultButton instanceof DingButton) ((DingButton)_defaultButton).setEmphasis(false);
    _defaultButton = b;
    if (b instanceof DingButton) ((DingButton)b).setEmphasis(true);
  }

  public Button getDefaultButton() {
    return _defaultButton;
  }

  public void setActiveToggleButton(Button b) {
    _activeToggleButton = b;
  }

  public Button getActiveToggleButton() {
    return _activeToggleButton;
  }

  /** The button after (or before) current in tab order, wrapping round; null without buttons. */
  public Button nextButton(Button current, boolean forward) {
    int n = _buttons.size();
    if (n == 0) return null;
    int i = _buttons.indexOf(current);
    if (i < 0) return (Button)_buttons.elementAt(forward ? 0 : n - 1);
    return (Button)_buttons.elementAt((i + (forward ? 1 : n - 1)) % n);
  }
}
