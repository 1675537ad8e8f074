/*
 * Modal login dialog that collects a username and password and records whether the user confirmed
 * them. Callers show it, which blocks until OK with both fields filled or Cancel hides it, then
 * read isOk and the trimmed field values.
 */
package telnebex.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginDialog extends JDialog {

  JTextField username = new JTextField(20);
  JPasswordField password = new JPasswordField(20);

  public LoginDialog(Frame parent) {

    // The third argument makes the dialog modal, so showing it blocks the caller until hide()
    // runs.
    super(parent, "Login", true);

    getContentPane().setLayout(new BorderLayout());

    JLabel user = new JLabel("USERNAME");
    JLabel PWD = new JLabel("PASSWORD");
    password.setEchoChar('@');

    JButton ok = new JButton("OK");
    JButton cancel = new JButton("Cancel");

    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ok();
      }
    });

    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        OK = false;
        hide();
      }
    });


    JPanel userPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    JPanel passPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.CENTER));

    // Zero rows with one column stacks the three panels vertically, one per row.
    JPanel center = new JPanel(new GridLayout(0, 1));

    userPane.add(user);
    userPane.add(username);
    
    passPane.add(PWD);
    passPane.add(password);

    buttonPane.add(ok);
    buttonPane.add(cancel);

    center.add(userPane);
    center.add(passPane);
    center.add(buttonPane);

    getContentPane().add(center, BorderLayout.CENTER);
    setLocationRelativeTo(parent);

    pack();

 }

  /**
   * Set true only by ok() after both fields pass, and set false by Cancel; closing the window
   * another way leaves the last value in place.
   */
  boolean OK = false;

  public boolean isOk() {
    return OK;
  }

  public String getUsername() {
    return username.getText().trim();
  }

  public String getPassword() {
    return new String(password.getPassword()).trim();
  }

  /**
   * Leaves the dialog open when either trimmed field is empty, so input of only spaces, such as "
   * ", counts as empty.
   */
  void ok() {
    String user = username.getText().trim();
    if(user.equals(""))
      return;
    
    String pwd = new String(password.getPassword()).trim();
    if(pwd.equals(""))
      return;
    
    OK = true;
    hide();
  }

}
