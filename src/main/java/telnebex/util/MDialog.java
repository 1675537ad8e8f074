/*
 * Modal confirmation dialog with a message, OK and Cancel, whose result is read from isOK after it
 * closes. A message set with setMessage lasts for one showing, because setVisible restores the
 * default text each time it runs.
 */
package telnebex.util;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MDialog extends Dialog implements ActionListener {

 JFrame frame;

 public MDialog(JFrame frame) {

   super(frame,"Update model",  true);
   this.frame = frame;
   createPanel();

 }

 String message_1 = "Do you want to update the CVS files?";

 JLabel message = new JLabel(message_1);

 public void setMessage(String message) {
   this.message.setText(message);
   this.isError = true;
 }

 JButton cancel = new JButton("Cancel");
 JButton ok     = new JButton("OK");

 void createPanel() {

   setLayout(new BorderLayout());

   ok.addActionListener(this);
   cancel.addActionListener(this);

   JPanel center = new JPanel(new GridLayout(2, 1, 10,10));
   JPanel msg = new JPanel(new FlowLayout(FlowLayout.CENTER));
   msg.add(message);
   center.add(msg);

   JPanel bottom = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
   bottom.add(ok);
   bottom.add(cancel);

   add(center, BorderLayout.CENTER);
   add(bottom, BorderLayout.SOUTH);

   pack();

 }

 
  /**
   * For a modal dialog show() blocks until the dialog is hidden, so the reset below runs both from
   * the inner setVisible(false) and again when the outer show returns, leaving the next showing
   * with the default message.
   */
  public void setVisible(boolean b) {
    setLocationRelativeTo(frame);
    if(b) {
      super.show();
    } else {
      super.hide();
    }
    if(isError) {
      isError = false;
    }
    
    message.setText(message_1);
    
  }

  public void actionPerformed(ActionEvent e) {
    if(e.getSource() == ok) {
      copy = true;
      setVisible(false);
    }
    if(e.getSource() == cancel) {
      copy = false;
      setVisible(false);
    }

  }

  /**
   * copy holds the last button choice: true for OK, false for Cancel.
   */
  boolean isError, copy = false;

  public boolean isOK() {
    return copy;
  }

}
