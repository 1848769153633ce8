/*
 * A fixed-size form for recommending Ding! to a friend. The user's name ("cn"), e-mail ("mail")
 * and WhoDP URL come from the HostedVizCard given at construction, while the friend's address and
 * the message are typed in. Send hides the dialog and posts all five values through CGIPost to the
 * host and path of MainWindow.TELL_PEER_URL, each one URL-encoded.
 */
package welrovik.ding.ui2;

import welrovik.ding.ui2.widgets.DingScrollGroup;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.EtchedLabel;
import welrovik.ding.whodp.entities.HostedVizCard;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import netscape.application.BezelBorder;
import netscape.application.Color;
import netscape.application.Font;
import netscape.application.TextView;

/**
 * Tells a friend about Ding!: the friend's e-mail address and a message are posted to the
 * vendor's form with the user's name, e-mail and WhoDP URL.
 */
public class TellPeerDialog extends Dialog {
  public static final String SEND_CMD = "Send";

  private HostedVizCard _card;
  private DingTextField _toField;
  private TextView _messageView;

  public TellPeerDialog(HostedVizCard myCard) {
    _card = myCard;
    setTitle("Tell a Friend");
    setResizable(false);

    EtchedLabel toLabel = new EtchedLabel("Friend's e-mail:");
    toLabel.setFont(Font.fontNamed(toLabel.font().name(), Font.BOLD, 14));
    _toField = new DingTextField(0, 0, 220, 20);
    EtchedLabel messageLabel = new EtchedLabel("Message:");
    messageLabel.setFont(toLabel.font());
    _messageView = new TextView(0, 0, 330, 80);
    DingScrollGroup scroller = new DingScrollGroup(0, 0, 350, 84);
    scroller.setHorizScrollBarDisplay(0);
    scroller.setVertScrollBarDisplay(2);
    scroller.setBorder(new BezelBorder(2, Color.lightGray));
    scroller.setContentView(_messageView);

    startComponents();
    addComponent(toLabel);
    addComponent(_toField);
    newComponentRow();
    addComponent(messageLabel);
    newComponentRow();
    addComponent(scroller);
    endComponents();

    setDefaultButton(addButton(SEND_CMD));
    addButton(CANCEL_CMD);
  }

  /**
   * Focus goes to the address field once the dialog is up, so the friend's address can be typed at
   * once.
   */
  public void postShow() {
    super.postShow();
    _toField.setFocusedView();
  }

  public void performCommand(String command, Object arg) {
    if (SEND_CMD.equals(command)) {
      doSend();
    } else {
      super.performCommand(command, arg);
    }
  }

  public void doSend() {
    URL form;
    try {
      form = new URL(MainWindow.TELL_PEER_URL);
    } catch (MalformedURLException e) {
      // If the form URL cannot be parsed, Send does nothing and the dialog stays open.
      return;
    }
    hide();
    // The arguments go in this order: the user's name, the user's e-mail, the friend's address
    // with surrounding blanks trimmed, the WhoDP URL and the message. Each is form-encoded, so a
    // space becomes "+".
    new CGIPost(form.getHost(), form.getFile())
      .post(URLEncoder.encode(_card.stringFor("cn")), URLEncoder.encode(_card.stringFor("mail")),
            URLEncoder.encode(_toField.stringValue().trim()),
            URLEncoder.encode(_card.getWhodpURL().toString()),
            URLEncoder.encode(_messageView.string()));
  }
}
