package telnebex.server.configuration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import telnebex.api.utils.SystemProperties;
import telnebex.api.utils.Timer;
import telnebex.server.resource.Resource;

public class AboutWindow extends JFrame  implements ActionListener {
  
	private static final long serialVersionUID = 1L;
	/**
	 * Supplies the splash image shown in the centre of the window.
	 */
	Resource resource = new Resource();
  /**
   * Built lazily by the first showSplash call; header, progressBar and ok are assigned in the same
   * call and stay null until then.
   */
  JFrame splash;
  JLabel header;
  JProgressBar progressBar;
  JButton ok;
  
  /**
   * Mode codes for showSplash: INSTALLATION and CONFIGURATION both show an indeterminate progress
   * bar, ABOUT shows the Ok button instead, and any other value shows neither.
   */
  public static final int INSTALLATION = 1;
  public static final int CONFIGURATION = 2;
  public static final int ABOUT = 3;




  void run() {
    // Set the look and feel
    String lafName = UIManager.getSystemLookAndFeelClassName();
    // A failure to set the system look and feel is ignored, leaving Swing's default look in place.
    try { UIManager.setLookAndFeel(lafName); }
    catch (Exception e) {}
    // Point the server home at the user directory
    try { TelnebexProperties.setServerHome(TelnebexConfig.getUserDir().getCanonicalPath()); }
    catch (Exception e) {}
    // Display About screen
    showSplash(INSTALLATION);
    // Monitor for config log file
    int timeout = 120;
    // The loop polls every 500 ms and counts polls, so a timeout of 120 polls gives about 60
    // seconds before it gives up.
    int duration = 0;
	while(!TelnebexConfig.getConfigLogFile().exists()) {
    	Thread.yield();
        Timer.sleep(500);
        duration++;
        if (duration >= timeout){
          // header exists here because showSplash(INSTALLATION) ran above; the message stays on
          // screen for 5 seconds before the loop ends.
          header.setText("Timed out waiting for initiation to complete!");
    	  Timer.sleep(5000);
    	  break;
        }
	}
   	// Reached both when the log file appears and after a timeout, so the process ends with status
   	// 0 in either case.
   	System.exit(0);
  }

  
  
  
  
  
  /**
   * The first call fixes the layout: the header panel is added only if that call's mode is
   * INSTALLATION, so later calls reuse the window with or without the header as first built. Every
   * call then sets the Ok button and progress bar for the given mode and shows the window.
   */
  void showSplash(int mode) {
    if (splash == null) {
      // Build header
      JPanel splashHeader = new JPanel(new GridBagLayout());
      GridBagConstraints hc = new GridBagConstraints();
      hc.insets = new Insets(3, 3, 3, 3);
      // REMAINDER makes each component the last in its row, so the components stack vertically.
      hc.gridwidth = GridBagConstraints.REMAINDER;
      hc.fill = GridBagConstraints.NONE;
      hc.weightx = 1.0;  hc.weighty = 1.0;
      hc.gridy = 1;
      header = new JLabel("Preparing initial configuration settings...", SwingConstants.CENTER);
      header.setFont(new Font("SansSerif", Font.PLAIN, 13));
      ((GridBagLayout)splashHeader.getLayout()).setConstraints(header, hc);
      splashHeader.add(header);
      // Build footer
      JLabel splashImage = new JLabel(resource.getSplash(), SwingConstants.CENTER);
      JPanel  splashFooter = new JPanel(new GridBagLayout());
      GridBagConstraints fc = new GridBagConstraints();
      fc.insets = new Insets(3, 3, 3, 3);
      fc.gridwidth = GridBagConstraints.REMAINDER;
      fc.fill = GridBagConstraints.NONE;
      fc.weightx = 1.0;  fc.weighty = 1.0;
      // Add version info
      fc.gridy = 3;
      JLabel version = new JLabel("Version " + TelnebexProperties.getVersion() + " " + TelnebexConfig.getRevision() + " (" + TelnebexConfig.getRevisionAsInt() + ")", SwingConstants.CENTER);
      version.setFont(new Font("SansSerif", Font.PLAIN, 12));
      ((GridBagLayout)splashFooter.getLayout()).setConstraints(version, fc);
      splashFooter.add(version);
      // Add copyright info
      fc.gridy = 4;
      JLabel copyright = new JLabel("Copyright", SwingConstants.CENTER);
      copyright.setFont(new Font("SansSerif", Font.PLAIN, 12));
      ((GridBagLayout)splashFooter.getLayout()).setConstraints(copyright, fc);
      splashFooter.add(copyright);
      // Create ok button
      fc.gridy = 5;
      ok = new JButton("Ok");
      ok.setActionCommand("OK");
      ok.addActionListener(this);
      // Hidden until the mode switch below decides; its OK command hides the splash in
      // actionPerformed.
      ok.setVisible(false);
      ((GridBagLayout)splashFooter.getLayout()).setConstraints(ok, fc);
      splashFooter.add(ok);
      // Create progress bar
      fc.fill = GridBagConstraints.HORIZONTAL;
      // Only the progress bar is set to fill horizontally, so it stretches across the footer while
      // the labels and button keep their natural size.
      fc.gridy = 7;
      progressBar = new JProgressBar();
      progressBar.setStringPainted(false);
      progressBar.setSize(300, 10);
      ((GridBagLayout)splashFooter.getLayout()).setConstraints(progressBar, fc);
      splashFooter.add(progressBar);
      // Build the splash window
      splash = new JFrame();
      JPanel splashPanel = new JPanel();
      splash.setContentPane(splashPanel);
      splash.getContentPane().setLayout(new BorderLayout());
      splash.setResizable(false);
      splash.setFocusable(true);
      // With no title bar, the gray line border added below is the window's only visible edge.
      splash.setUndecorated(true);
      
      splashPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
      
      if (mode == INSTALLATION) splashPanel.add(splashHeader, BorderLayout.NORTH);
      splashPanel.add(splashImage, BorderLayout.CENTER);
      splashPanel.add(splashFooter, BorderLayout.SOUTH);
      // Size the window to its preferred size and position in the center of the screen
      Dimension preferredSize = splashPanel.getPreferredSize();
      // The window takes the panel's preferred size; on Windows the bounds come from
      // Swinger.getPosition, and elsewhere setLocationRelativeTo(null) centres it on the screen.
      if (SystemProperties.isWindowsPlatform()) {
    		splash.setBounds(Swinger.getPosition(preferredSize.width, preferredSize.height));
      } else {
    		splash.setBounds( new Rectangle(preferredSize.width, preferredSize.height));
    		splash.setLocationRelativeTo(null); 
      };
    }
    // Set the behaviour for the different modes
    switch (mode) {
      case INSTALLATION:
        ok.setVisible(false);
        progressBar.setVisible(true);
        progressBar.setIndeterminate(true);
        break;
      case CONFIGURATION:
        ok.setVisible(false);
        progressBar.setVisible(true);
        progressBar.setIndeterminate(true);
        break;
      case ABOUT:
        ok.setVisible(true);
        progressBar.setVisible(false);
        progressBar.setIndeterminate(false);
        break;
      default:
        ok.setVisible(false);
        progressBar.setVisible(false);
        progressBar.setIndeterminate(false);
        break;
    }
    splash.setVisible(true);
  }

  
 
  
  
  void hideSplash() {
    if (splash != null) splash.setVisible(false);
  }



  /**
   * Shows the message as a warning dialog, disposes the splash if it was built, and ends the
   * process with status 1, so it does not return normally.
   */
  void quit(String message) {
    JOptionPane.showMessageDialog(this, "ERROR:  " + message, "Configuration Tool Message", JOptionPane.WARNING_MESSAGE);
    if (splash != null) splash.dispose();
    System.exit(1);
  }

  public void actionPerformed(ActionEvent event) {
    String command = event.getActionCommand();
    // Only the OK command is handled; splash is non-null here because the Ok button is created in
    // the same call as the splash.
    if (command.equals("OK")) splash.setVisible(false);
  }
}
