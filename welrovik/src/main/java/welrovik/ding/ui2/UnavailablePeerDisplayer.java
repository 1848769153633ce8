/*
 * Shows a fixed-size dialog for an unavailable-peer event, with the peer's nickname, a read-only
 * message and Delete and Cancel buttons. constructContent lays out the rows using the
 * EventDisplayer building calls, and postShow then sets the addressee from the peer card's host
 * and port. Delete asks the dinglet to remove the associated peer and closes the window.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.dinglet.UnavailablePeerDinglet;
import welrovik.ding.ui2.widgets.DingHtmlView;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.EtchedLabel;

import netscape.application.Bitmap;
import netscape.application.Font;

/**
 * Shows an event dinglet about a peer that is unavailable, and offers
 * to delete the associated peer.
 */
public class UnavailablePeerDisplayer
extends EventDisplayer
{
  public static final String DELETE_CMD = "Delete";

  /**
   * Create a displayer with no dinglet.
   */
  public UnavailablePeerDisplayer()
  { super();
    setResizable(false);
  }

  /**
   * Create a new displayer to show the dinglet.
   * @param dinglet Model
   */
  public
  UnavailablePeerDisplayer(UnavailablePeerDinglet dinglet)
  { super(dinglet);
    setResizable(false);
  }

  public void postShow()
  { super.postShow();
    // Needs a dinglet to be set, because its primary peer card is read here without a null check.
    setAddressee(dinglet.primaryPeerCard().getHostNPort());
  }

  public void addMessageArea()
  { messageArea = new DingHtmlView(0, 0, 300, 125);
    if((dinglet != null) && (dinglet.messageText() != null))
      messageArea.setString(dinglet.messageText());
    messageArea.sizeToMinSize();
    addComponent(messageArea);
    messageArea.setBackgroundColor(backgroundColor());
    messageArea.setEditable(false);
  }

  public String getTitle()
  { return("Non-existent WhoDP...");
  }

  public Bitmap getIcon()
  { return Bitmap.bitmapNamed(DingPrefs.unavailableImage());
  }

  protected boolean defaultKeepState()
  { return(false);
  }

  public void
  constructContent()
  { startComponents();
    addWideFromField();
    newComponentRow();
    addMessageArea();
    endComponents();
    // Delete becomes the default button. Cancel is not handled here and goes through
    // performCommand to the superclass.
    setDefaultButton(addButton(DELETE_CMD));
    addButton("Cancel");
  }

  public void addWideFromField()
  { String header = "From:";
    // With no dinglet, DefaultAddressee is shown in place of the peer's nickname.
    String addressee = (dinglet == null) ? DefaultAddressee
      : dinglet.primaryPeerCard().stringFor("nickname");
    EtchedLabel headerView = new EtchedLabel();
    headerView.setFont(Font.fontNamed(headerView.font().name(),
                                      Font.BOLD, 14));
    headerView.setStringValue(header);
    nameView = new DingTextField(0, 0, 225, 16);
    nameView.setStringValue(addressee);
    nameView.setTransparent(true);
    nameView.setEditable(false);
    nameView.setSelectable(false);
    addIcon(getIcon());
    addPad(6);
    addComponent(headerView);
    addComponent(nameView);
  }

  public void
  performCommand(String commandString, Object arg)
  { if(DELETE_CMD.equals(commandString))
    { ((UnavailablePeerDinglet)dinglet).deleteAssociatedPeer();
      dispose();
      return;
    }
    super.performCommand(commandString, arg);
  }
}
