/*
 * Dialog for editing one status font. The constructor reads the font from the button's title and
 * records the status key, then _setContentView builds lists of installed font names, fixed sizes
 * and styles, a preview field and a default-settings check button. Clicking a list item sends its
 * title as a command to performCommand, which changes one of currentFont, currentSize or
 * currentStyle and calls _apply to redraw the preview and rebuild selectedFont. Set hides the
 * dialog and leaves the choice in selectedFont, read through font(), while doCancel puts back the
 * font captured at construction.
 */
package welrovik.ding.ui2;

import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.EtchedLabel;

import com.objectspace.jgl.Container;
import com.objectspace.jgl.Sequence;
import com.objectspace.jgl.adapters.ObjectArray;

import java.awt.Toolkit;
import java.util.Enumeration;

import netscape.application.BezelBorder;
import netscape.application.Button;
import netscape.application.ContainerView;
import netscape.application.ExternalWindow;
import netscape.application.Font;
import netscape.application.ListView;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.View;

/**
 * This class allows a user to set the font, point size and style of one of the status fonts (ie: text.onlineFont).
 */

public class FontChooser extends Dialog implements Target {

  private static final String MONOSPACED="Monospaced";
  private static final String DIALOG="Dialog";
  private static final String DIALOG_INPUT="DialogInput";
  private static final String SANS_SERIF="SansSerif";
  private static final String SERIF="Serif";
  /**
   * Font family names from the AWT toolkit, loaded once for the class; the font list is built from
   * this sequence, and performCommand treats a command as a font name only if it is in it.
   */
  private static final Sequence fontNames = new ObjectArray(Toolkit.getDefaultToolkit().getFontList());
  private static final String TEN="10";
  private static final String TWELVE="12";
  private static final String FOURTEEN="14";
  private static final String SIXTEEN="16";
  private static final String EIGHTEEN="18";
  private static final String TWENTY="20";
  private static final String BOLD="Bold";
  private static final String ITALIC="Italic";
  private static final String PLAIN="Plain";
  private static final String BOLD_ITALIC="Bold_Italic";
  private Button _setButton;
  private DingTextField _demoField;
  private DingButton _defaultButton;
  private static final String DIALOG_TITLE="Font Chooser";
  private static final String FONT_NAME_LABEL="FONT NAMES";
  private static final String FONT_STYLE_LABEL="FONT STYLES";
  private static final String FONT_SIZE_LABEL="FONT SIZES";
  private static final String DEMO_TEXT_LABEL="FONT PREVIEW";
  private static final String SET_COMMAND="Set";
  private static final String DEFAULT_COMMAND="Set to Default Settings";
  private static final String DEMO_STRING="Demo Font";

  private static final String NAME_TIP = "Select a font";
  private static final String STYLE_TIP = "The extra features to the font";
  private static final String SIZE_TIP = "The size to make the font";
  private static final String DEMO_TIP = "Sample view of the font according to the selected features";
  private static final String DEFAULT_TIP = "Check this box if you want to revert to the default text settings";

  public ListView fontMenu,sizeMenu,styleMenu;
  /**
   * selectedFont is what font() returns; oldFont keeps the construction-time font so doCancel can
   * restore it.
   */
  public Font selectedFont,oldFont;
  /**
   * Working copy of the choice; each list click changes one of these, and _apply then rewrites all
   * three together.
   */
  public String currentFont;
  public int currentSize,currentStyle;
  public Font font,labelFont;
  /**
   * Status key such as text.onlineFont, read only by defaultSetting to pick the default font.
   */
  public String statusFont;


  /**
   * The font to edit is parsed from the button's title, while the font parameter is the status
   * key; the current fields must be set before _setContentView because the lists preselect rows
   * and the preview is drawn from them.
   */
  public FontChooser(String font, DingButton button) {
	selectedFont = Font.fontNamed(button.title());
	oldFont = selectedFont;
	currentFont = selectedFont.name();
	currentSize = selectedFont.size();
	currentStyle = selectedFont.style();
	labelFont = Font.fontNamed(Font.defaultFont().family(), Font.BOLD, 14);
	this.setResizable(false);
	this.setTitle(DIALOG_TITLE);
	statusFont = font;
	_setContentView();
  }


  /**
   * Components are added in display order, with newComponentRow between rows; addDemoBox must run
   * before any _apply, which writes to the preview field, and all three lists must exist before
   * defaultSetting selects rows in them.
   */
  private void _setContentView() {
	  startComponents();
	  addFontLabel();
	  addSizeLabel();
	  newComponentRow();
	  addFontMenu();
	  addSizeMenu();
	  newComponentRow();
	  addStyleLabel();
	  addDemoLabel();
	  newComponentRow();
	  addStyleMenu();
	  addDemoBox();
	  newComponentRow();
	  defaultText();
	  endComponents();
	  addSetButton();
	  addButton("Cancel");
      rootView().setBuffered(true);
  }
  
  // Puts the given list m into a grooved ContainerView at (x, y).
  private void _createContainer(ListView m,int x,int y,int w, int h){
	ContainerView cv = new ContainerView(0,0,w,h);
	cv.addSubview(m);
	cv.setTransparent(true);
	cv.setBorder(BezelBorder.groovedBezel());
	this.addComponent(cv);
	cv.moveTo(x,y);
  }
  // Adds an etched label with a tip at (x, y).
  private void _makeLabel(String s, String tip, int x, int y){
	EtchedLabel ol = new EtchedLabel(s, labelFont);
	ol.setTip(tip);
	addComponent(ol);
	ol.moveTo(x,y);
  }
  // Adds 1 item to a menu
  private void _addMenuItem(ListView list, String s, int row, String family, int style, int size)
  {
	// row must be the index the new item lands at, that is the list's count before adding; the
	// command equals the title so performCommand can dispatch on the displayed text.
	list.addItem();
	list.itemAt(row).setTitle(s);
	list.itemAt(row).setCommand(s);
	list.itemAt(row).setFont(Font.fontNamed(family, style, size));
  }


  public void defaultText() {
      _defaultButton = (DingButton) DingButton.createCheckButton(0,0,200,20);
      _defaultButton.setTitle(DEFAULT_COMMAND);
      _defaultButton.setTip(DEFAULT_TIP);
      _defaultButton.setCommand(DEFAULT_COMMAND);
      _defaultButton.setTarget(this);
      addComponent(_defaultButton);
  }



  public void addFontLabel(){
	 _makeLabel(FONT_NAME_LABEL, NAME_TIP, 0, 0);
  }



  public void addFontMenu(){
  int fontStyle=Font.PLAIN;
  int fontSize=12;
  String s="";

  fontMenu=new ListView(0,0,90,87);
  fontMenu.setTarget(this);
  int i=0;

  // Each installed family is shown in its own face at 12 point plain, and the row equal to
  // currentFont is preselected; i tracks the row index that _addMenuItem needs.
  for (Enumeration e = fontNames.elements(); e.hasMoreElements();) {
	s=(String)e.nextElement();
	_addMenuItem(fontMenu, s, i, s, fontStyle, fontSize);
	if(currentFont.equals(s)) fontMenu.selectItemAt(i);
	i++;
  }
  _createContainer(fontMenu,0,20,90,87);
  }



  public void addSizeLabel(){
	  _makeLabel(FONT_SIZE_LABEL, SIZE_TIP, 115, 0);
  }



  public void addSizeMenu(){
	final int[] sizes={
            10,
            12,
            14,
            16,
            18,
            20
	  };

	final String[] sizeNames={
            TEN,
            TWELVE,
            FOURTEEN,
            SIXTEEN,
            EIGHTEEN,
            TWENTY
	  };

  final String font=SANS_SERIF;
  final int style=Font.PLAIN;


  sizeMenu=new ListView(0,0,80,140);
  sizeMenu.setTarget(this);

  // sizes and sizeNames are parallel arrays; each item is drawn in SansSerif at its own size, so
  // row 2 reads 14 at 14 point. Only a currentSize from 10 to 20 in steps of 2 gets a preselected
  // row.
  for(int i=0;i<=sizes.length-1;i++) {
	  _addMenuItem(sizeMenu,sizeNames[i], i, font, style, sizes[i]);
	  if(currentSize==sizes[i]) sizeMenu.selectItemAt(i);
  }

  // Row height follows the largest size so every item fits
  sizeMenu.setRowHeight(sizeMenu.itemAt(sizeNames.length-1).minHeight());
  _createContainer(sizeMenu,115,20,80,140);
  }











  public void addStyleLabel(){
    _makeLabel(FONT_STYLE_LABEL, STYLE_TIP, 0, 120);
  }



  public void addStyleMenu(){
	final int[] styles={
		Font.PLAIN,
		Font.BOLD,
		Font.ITALIC
	};

	final String[] styleNames={
		PLAIN,
		BOLD,
		ITALIC
	};

	final String font=SANS_SERIF;
	final int size=12;

	styleMenu=new ListView(0,0,95,53);
	styleMenu.setTarget(this);

	for(int i=0;i<=styles.length-1;i++) _addMenuItem(styleMenu, styleNames[i], i, font, styles[i], size);

	// The row index selected is the font's style value itself, so this matches the Plain, Bold,
	// Italic row order only as far as those constants equal 0, 1 and 2.
	styleMenu.selectItemAt(selectedFont.style());
	_createContainer(styleMenu,0,140,95,53);
 }



  public void addDemoLabel(){
	  _makeLabel(DEMO_TEXT_LABEL, DEMO_TIP, 115, 170);
 }



  public void addDemoBox(){
	_demoField=new DingTextField(0,145,122,30);
	_demoField.setStringValue(DEMO_STRING);
	_demoField.setFont(Font.fontNamed(currentFont,currentStyle,currentSize));
	addComponent(_demoField);
	_demoField.moveTo(115,190);
  }



  public void  addSetButton(){
	// addButton returns the new button, and its target is set here so clicks reach performCommand.
	_setButton = addButton(SET_COMMAND);
	_setButton.setTarget(this);
  }

/**
 * Branches are tested in order: Set, then installed font names, then size labels, style labels,
 * Cancel and the default check button. Font names come before size labels, so a family named like
 * a size would be taken as a font. Each list branch changes one field and keeps the others: with
 * Serif Bold 12 chosen, clicking 16 redraws the preview in Serif Bold 16. Unmatched commands go to
 * the superclass.
 */
public void performCommand(String command, Object potentialSender){
    if (SET_COMMAND.equals(command)) {
    // Set only hides the dialog; the choice stays in selectedFont for callers of font().
    font();
    hide();
    } else if (fontNames.contains(command)) {
    currentFont=command;
    _apply(currentFont,currentStyle,currentSize);
    } else if (TEN.equals(command)){
    currentSize=10;
    _apply(currentFont,currentStyle,currentSize);
    } else if (TWELVE.equals(command)) {
    currentSize=12;
    _apply(currentFont,currentStyle,currentSize);
    } else if (FOURTEEN.equals(command)) {
    currentSize=14;
    _apply(currentFont,currentStyle,currentSize);
    } else if (SIXTEEN.equals(command)) {
    currentSize=16;
    _apply(currentFont,currentStyle,currentSize);
    } else if (EIGHTEEN.equals(command)) {
    currentSize=18;
    _apply(currentFont,currentStyle,currentSize);
    } else if (TWENTY.equals(command)) {
    currentSize=20;
    _apply(currentFont,currentStyle,currentSize);
    } else if (BOLD.equals(command)) {
    currentStyle=Font.BOLD;
    _apply(currentFont,currentStyle,currentSize);
    } else if (ITALIC.equals(command)) {
    currentStyle=Font.ITALIC;
    _apply(currentFont,currentStyle,currentSize);
    } else if (PLAIN.equals(command)) {
    currentStyle=Font.PLAIN;
    _apply(currentFont,currentStyle,currentSize);
    }else if (BOLD_ITALIC.equals(command)){
    currentStyle=3;
    _apply(currentFont,currentStyle,currentSize);
    } else if ("Cancel".equals(command)) {
    super.performCommand(command,potentialSender);
    } else if (DEFAULT_COMMAND.equals(command)){
    defaultSetting();
    } else {
    super.performCommand(command, potentialSender);
    }
}



  /**
   * Returns the selected font.
   */
  public Font font(){
    return selectedFont;
  }



  /**
   * Applies a given font, style and size to the demo field.
   */
  private void _apply(String font, int style, int size){
	// The preview uses Font.fontNamed and selectedFont the Font constructor, both with the same
	// family, style and size; the current fields are synced so later single-field changes start
	// from this font.
	_demoField.setFont(Font.fontNamed(font, style, size));
	selectedFont = new Font( font, style, size);
	currentFont = font;
	currentStyle = style;
	currentSize = size;
 }






  /**
   * Sets the menu to the correct selection when <Default> is checked.
   */
public void defaultSetting(){
	// The online, busy and offline keys reset to Serif Bold 12 and doingFont to Serif Italic 12,
	// selecting style row 1 or 2 and size row 1, which is 12; any other key changes nothing. Every
	// press of the check button runs this, whether it ends up checked or not.
	if(statusFont.equals("text.onlineFont")){
	  _apply(SERIF,Font.BOLD, 12);
	  fontMenu.selectItemAt(fontNames.indexOf(SERIF));
	  styleMenu.selectItemAt(1);
	  sizeMenu.selectItemAt(1);
	}
  else if(statusFont.equals("text.busyFont")){
	  _apply(SERIF,Font.BOLD, 12);
	  fontMenu.selectItemAt(fontNames.indexOf(SERIF));
	  styleMenu.selectItemAt(1);
	  sizeMenu.selectItemAt(1);
	}
  else if(statusFont.equals("text.offlineFont")){
	  _apply(SERIF,Font.BOLD, 12);
	  fontMenu.selectItemAt(fontNames.indexOf(SERIF));
	  styleMenu.selectItemAt(1);
	  sizeMenu.selectItemAt(1);
	}
  else if (statusFont.equals("text.doingFont")){
	  _apply(SERIF,Font.ITALIC, 12);
	  fontMenu.selectItemAt(fontNames.indexOf(SERIF));
	  styleMenu.selectItemAt(2);
	  sizeMenu.selectItemAt(1);
	}
}



  public void doCancel() {
  // Restores the font read at construction, so font() no longer reports changes made in the
  // dialog.
  selectedFont = oldFont;
  hide();
  }

}
