package welrovik.ding.ui2;

import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.EtchedLabel;

import netscape.application.BezelBorder;
import netscape.application.Button;
import netscape.application.Color;
import netscape.application.ContainerView;
import netscape.application.Font;

/**
 * Lets the user pick one of the status colours (for example text.onlineColor) from a palette,
 * with a preview. Shaped like FontChooser: color() is the choice, or the starting colour after
 * Cancel.
 */
public class ColorChooser extends Dialog {
  private static final String PICK_CMD = "ColorChooser.pick";
  private static final String SET_CMD = "Set";
  private static final int[] LEVELS = { 0, 128, 255 };

  private Color _oldColor;
  private Color _color;
  private ContainerView _preview;

  public ColorChooser(String prefKey, DingButton button) {
    _oldColor = button.raisedColor();
    _color = _oldColor;
    setTitle("Color Chooser");
    setResizable(false);

    Font labelFont = Font.fontNamed(Font.defaultFont().family(), Font.BOLD, 14);
    startComponents();
    addComponent(new EtchedLabel("COLORS", labelFont));
    newComponentRow();
    // A palette of the 27 colours whose red, green and blue are each 0, 128 or 255, in 3 rows.
    for (int r = 0; r < 3; r++) {
      for (int g = 0; g < 3; g++) {
        for (int b = 0; b < 3; b++) {
          Button swatch = DingButton.createPushButton(0, 0, 20, 20);
          swatch.setRaisedColor(new Color(LEVELS[r], LEVELS[g], LEVELS[b]));
          swatch.setCommand(PICK_CMD);
          swatch.setTarget(this);
          addComponent(swatch);
        }
      }
      newComponentRow();
    }
    addComponent(new EtchedLabel("PREVIEW", labelFont));
    _preview = new ContainerView(0, 0, 80, 30);
    _preview.setBorder(BezelBorder.loweredBezel());
    _preview.setBackgroundColor(_color);
    addComponent(_preview);
    endComponents();

    setDefaultButton(addButton(SET_CMD));
    addButton(CANCEL_CMD);
  }

  public void performCommand(String command, Object arg) {
    if (PICK_CMD.equals(command)) {
      _color = ((Button)arg).raisedColor();
      _preview.setBackgroundColor(_color);
      _preview.setDirty(true);
    } else if (SET_CMD.equals(command)) {
      hide();
    } else {
      super.performCommand(command, arg);
    }
  }

  public void doCancel() {
    // Discards any colour picked since the dialog opened.
    _color = _oldColor;
    super.doCancel();
  }

  /** The chosen colour; never null. */
  public Color color() {
    return _color;
  }
}
