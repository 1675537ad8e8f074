/*
 * Provides a Swing desktop window for editing the server's property files. It applies those
 * settings by reinstalling and restarting the server, and it can export or import a whole server
 * as a migration package. getInstance creates the single instance. Its constructor loads one
 * SettingsPanel per properties file, builds the menus, the tabs and the bottom bar, and checks the
 * licence signature. actionPerformed dispatches menu and button actions by their action-command
 * strings, and long operations run on background threads. A shared task counter, raised by
 * signalJobStarted and lowered by signalJobFinished, controls the progress bar and decides when
 * tabs, menus and the apply button are ghosted.
 */
package telnebex.server.configuration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileSystemView;

import telnebex.api.Version;
import telnebex.api.common.Server;
import telnebex.api.utils.FileUtils;
import telnebex.api.utils.SystemProperties;
import telnebex.api.utils.Timer;
import telnebex.server.MigrationExport;
import telnebex.server.admin.FileOp;
import telnebex.server.admin.TelnebexAdmin;
import telnebex.server.database.DatabaseUtils;
import telnebex.server.resource.Resource;
import telnebex.server.service.ClassExecutor;
import telnebex.server.service.CommandExecutor;
import telnebex.server.service.KeepAliveThread;
import telnebex.server.service.LicenceCheckThread;
import telnebex.server.service.TelnebexClient;
import telnebex.server.translation.ServerTranslation;
import telnebex.util.BrowserLauncher;
import telnebex.util.ExtensionFileFilter;

import net.java.dev.designgridlayout.DesignGridLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * This is the main class that controls the Telnebex Configuration Tool.
 * </p>
 *
 */
public class ConfigurationTool extends JFrame implements ActionListener, ChangeListener, MouseListener,
    ComponentListener {

  /**
   * Initial frame width in pixels. getInstance uses it to size the frame, to centre it
   * horizontally and to set the width of every settings panel.
   */
  private static int windowWidth = 750;

  private static final long serialVersionUID = 1L;
  private JMenuBar menuBar;
  private JLabel status;
  public JButton applyButton;
  private JCheckBox advancedModeCheck;
  private JTabbedPane mainTabbedPane;
  private JProgressBar progressBar;
  private JMenuItem menuItem;
  private JMenuItem menuServerDebug;
  private JMenuItem openObjectBrowser;
  private JCheckBoxMenuItem welcomeCheck;

  /**
   * Status text saved when the user switches tabs. stateChanged writes it back after change events
   * from menus and menu items.
   */
  private String currentStatus = "";
  private boolean licenced = false;
  /**
   * While true, stateChanged returns at once. It is set only through setIgnoreStateChange.
   */
  private boolean ignoreStateChange = false;
  /**
   * Read and cleared by the start thread in startServer. When it is true, a mail is sent through
   * SendMailTool once the server has started.
   */
  private boolean sendNotification;
  private boolean webmode = false;
  /**
   * Holds a selection requested through setAdvancedModeCheckBoxStatus before addPage has created
   * the checkbox. addPage then uses it as the checkbox's starting selection.
   */
  private boolean initialAdvancedMode = false;
  /**
   * One panel per properties file, in tab order. Index i in this list is tab i in mainTabbedPane,
   * and toggleSettingsAppliable relies on that match when it retitles tabs.
   */
  private LinkedList<SettingsPanel> pages;
  /**
   * Position of the server properties panel in pages. The constructor adds that panel first, so
   * this is 0, and getServerPanel reads it.
   */
  private int serverTabIndex = 0;

  /**
   * Singleton instance. Static main, getInstance and the background threads all use it, the
   * threads mostly as the parent of their dialogs.
   */
  static ConfigurationTool ct = null;
  /**
   * Number of jobs currently running. Only the synchronized signalJobStarted and signalJobFinished
   * change it, and the UI counts as busy while it is above zero.
   */
  private int tasksInProgress = 0;

  public static final String _DISABLE = "DISABLE";
  public static final String _ENABLE = "ENABLE";

  /**
   * Keeps the exception from a failed licence check, because checkLicence records it here instead
   * of throwing.
   */
  static Exception licenceException = null;

  /**
   * About/splash window. showSplash creates it on first use and reuses it afterwards.
   */
  public AboutWindow ipop;

  /**
   * Shared progress dialog for connecting, emptying, importing, exporting and restarting. Each
   * operation starts it and closes it with endProgressDialog.
   */
  private ProgressDialog progressDialog;
  private MigrationDialogs migrationDialogs;

  // Conf tool menu items that are not specifically connected to quickly display boxes
  // should be ghosted when the main progress bar is visible.
  private List<JMenuItem> menuItemsThatShouldBeGhostedWhenBusy = new LinkedList<JMenuItem>();
  /**
   * toggleErrorSensitiveMenuItems enables or disables these items together. The list holds the
   * whole configuration menu (a JMenu is also a JMenuItem) plus the import, export and
   * remote-debug items.
   */
  private List<JMenuItem> menuItemsToDisableWhenConfigErrors = new LinkedList<JMenuItem>();

  private static Log logger;

  /**
   * Plain file names, not paths, that deleteDataFiles keeps in the data directory when it empties
   * the server.
   */
  private Vector<String> allowedFilesInCleanDataDir;

  /**
   * Lays out the frame content in two rows: the tabbed pane on top, and below it the status,
   * progress and apply bar.
   */
  private DesignGridLayout mainLayout;

  static {
    // Set in a static initializer so that static main can log before any instance exists.
    logger = LogFactory.getLog(ConfigurationTool.class);
  }

  /**
   * <p>
   * Starts the ConfigurationTool, or only exports the server when called with "onlyExportServer".
   * </p>
   *
   * @param argv
   *          command line arguments: none, or "onlyExportServer".
   */
  public static void main(String[] argv) {

    // The only switch recognised. Any other single argument, or two or more arguments, prints the
    // usage line and exits with status 1.
    List<String> legalSwitches = new LinkedList<String>();
    legalSwitches.add("onlyExportServer");

    switch (argv.length) {
      case 0:
        // With no arguments the tool runs standalone. The keep-alive state is reset and the
        // singleton is built, which builds the whole window, and then shown.
        logger.info(ServerTranslation.translate("starting.configuration.tool"));
        TelnebexProperties.setStandAlone();
        KeepAliveThread.reset();
        getInstance();
        ct.setVisible(true);
        break;
      case 1:
        if (legalSwitches.contains(argv[0])) {
          if ("onlyExportServer".equals(argv[0])) {
            // The frame is built but kept hidden. onlyExportServer then exports and ends the JVM
            // itself.
            getInstance();
            ct.setVisible(false);
            ct.onlyExportServer();
          } else {
            printUseageAndQuit();
          }
        } else {
          printUseageAndQuit();
        }
        break;
      default:
        printUseageAndQuit();
    }
  }

  /**
   * Prints the usage line to standard output and ends the JVM with status 1, so it never returns.
   */
  public static void printUseageAndQuit() {
    System.out.println("Usage: java ConfigurationTool [onlyExportServer]");
    System.exit(1);
  }

  /**
   * Starts the server if it is not running, asks for the export type, exports, and exits with 0 on
   * success or 1 on failure. An SSL handshake failure only shows a warning, and the export is
   * still attempted. Any other start failure exits with status 1.
   */
  private void onlyExportServer() {
    ProgressDialog progressDialog = new ProgressDialog();
    try {
      if (!serverIsRunning()) {
        progressDialog.startProgressDialog("Starting the server..", null, false);
        startServer();
      }
    } catch (SSLHandshakeException se) {
      logger.error(se, se);
      JOptionPane.showMessageDialog(ct, ServerTranslation.translate("ssl.handshake.problem"),
          ServerTranslation.translate("ssl.handshake.problem"), JOptionPane.WARNING_MESSAGE);
    } catch (Exception e) {
      JOptionPane.showMessageDialog(ct, "Could not start the server!", "Error!", JOptionPane.ERROR_MESSAGE);
      logger.error(e, e);
      System.exit(1);
    } finally {
      // Closes the start dialog whether the server started, was already running, or failed.
      progressDialog.endProgressDialog();
    }
    // Created with no parent frame, because the main frame stays hidden in this mode.
    MigrationDialogs migrationDialogs = new MigrationDialogs(null);
    // Any answer other than EXPORT_TO_FOLDER selects zip export, including a dismissed dialog.
    boolean exportToFilesystemFolder = (migrationDialogs.showServerExportTypeDialog() == ExportType.EXPORT_TO_FOLDER);

    if (ct.exportServer(exportToFilesystemFolder)) {
      System.exit(0);
    } else {
      System.exit(1);
    }
  }

  /**
   * <p>
   * Returns and possibly creates the main application instance.
   * </p>
   *
   * @return a reference to the main application instance.
   */
  public static ConfigurationTool getInstance() {
    // Creates the instance lazily on first call. For example, on a 1920×1080 screen the frame
    // becomes 750×980, placed at x = 960 − 375 = 585 and y = 50.
    if (ct == null) {
      int windowOffset = 100;

      ct = new ConfigurationTool();
      Toolkit tk = Toolkit.getDefaultToolkit();
      int screenHeight = (int) tk.getScreenSize().getHeight();
      int screenWidth = (int) tk.getScreenSize().getWidth();
      ct.setSize(windowWidth, screenHeight - windowOffset);
      ct.setLocation((screenWidth / 2) - (windowWidth / 2), (windowOffset / 2));
      // The constructor fitted the panels to the frame size it had at that point, so they are
      // fitted again to the new width.
      for (SettingsPanel tab : ct.pages) {
        tab.setComponentWidthToMatchWindowWidth(windowWidth);
      }
    }

    return ct;
  }

  /**
   * Builds everything in a fixed order: layout, migration helpers, look and feel, install path
   * check, settings panels, panel fields, then licence, menus and window. Most failures are logged
   * and sent to the status line so the window still opens. A space in the install path, or a panel
   * whose fields cannot be built, ends the JVM through quit.
   */
  private ConfigurationTool() {
    setVisible(false);
    pages = new LinkedList<SettingsPanel>();

    MigrationStatusFromConfigTool migrationStatus = null;

    mainLayout = new DesignGridLayout(this);
    try {
      // If this constructor throws, the failure is logged and the progress dialog is simply not
      // attached to the migration status.
      migrationStatus = new MigrationStatusFromConfigTool();
    } catch (Exception e) {
      logger.error("MigrationStatusFromConfigTool constructor failed: " + e.getMessage());
      logger.error(e, e);
    }
    progressDialog = new ProgressDialog();

    if (migrationStatus != null) {
      migrationStatus.setProgressDialog(progressDialog);
    }
    migrationDialogs = new MigrationDialogs(this);

    // Entries of the data directory that survive emptying the server: the recycle and resource
    // directories, the sample entry, the DTD files and the readme.
    allowedFilesInCleanDataDir = new Vector<String>();
    allowedFilesInCleanDataDir.add("recycle");
    allowedFilesInCleanDataDir.add("resource");
    allowedFilesInCleanDataDir.add("sample");
    allowedFilesInCleanDataDir.add("codebook-1.01.dtd");
    allowedFilesInCleanDataDir.add("codebook-1.2.2.dtd");
    allowedFilesInCleanDataDir.add("codebook-1.3.dtd");
    allowedFilesInCleanDataDir.add("codebook-2.0.dtd");
    allowedFilesInCleanDataDir.add("readme.txt");

    // Force the JVM to use the native look and feel,
    // to conform with the OS.
    String lafName = UIManager.getSystemLookAndFeelClassName();
    // If the system look and feel cannot be set, only a warning is logged and Swing keeps its
    // default.
    try {
      UIManager.setLookAndFeel(lafName);
    } catch (Exception e) {
      logger.warn("Warning: UnsupportedLookAndFeel: " + lafName);
    }

    // Warn the user if the installation directory has a
    // space in the path!
    String err = "";
    try {
      // Any space after the first character of the canonical install path makes quit show the
      // translated message and exit with status 1.
      if (TelnebexConfig.getInstallDir().getCanonicalPath().indexOf(" ") > 0) {
        err = ServerTranslation.translate(350) + ";\n "
            + ServerTranslation.translate(351);
        quit(err);
      }
    } catch (Exception e) {
      setStatus("Warning: " + e.getMessage(), true);
      logger.error(e, e);
    }

    try {
      File serverConfig;
      // The install properties file is preferred when it exists; otherwise the instdata properties
      // file is edited.
      if (TelnebexConfig.getInstallPropertiesFile().exists()) {
        serverConfig = TelnebexConfig.getInstallPropertiesFile();
      } else {
        serverConfig = TelnebexConfig.getInstdataPropertiesFile();
      }
      File webviewConfig = TelnebexConfig.getWebviewPropertiesFile();

      // The server panel is added first, so it is tab 0 and serverTabIndex points to it.
      pages.add(new SettingsPanel(serverConfig, this, ServerTranslation.translate(869),
          KeyEvent.VK_S));
      serverTabIndex = 0;

      // The webview tab exists only when its properties file exists, so pages holds one or two
      // panels.
      if (webviewConfig.exists()) {
        pages.add(new SettingsPanel(webviewConfig, this, ServerTranslation.translate(867),
            KeyEvent.VK_W));
      }
      // Registers this frame as its own component listener so that componentResized can refit the
      // panels.
      addComponentListener(this);
    } catch (Exception e) {
      setStatus("Warning: " + e.getMessage(), true);
      logger.error(e, e);
    }

    for (SettingsPanel tab : pages) {
      try {
        // Any failure while building or validating the fields of a panel is fatal, and quit ends
        // the JVM.
        tab.buildFieldsUI();
        tab.validate();
      } catch (Exception e) {
        quit("FATAL: Could not set up the configuration tool UI. Bailing out.");
      }
    }

    try {
      // The order matters. checkLicence sets licenced before showMainWindow, whose initMenu reads
      // it for the debug item. activateMenus needs menuServerDebug, which initMenu creates.
      checkLicence();
      showMainWindow();
      activateMenus();
      // The panels are filtered and sized only after the window and tabs exist. Each panel then
      // scrolls to its first alerted or focused field.
      for (SettingsPanel tab : pages) {
        tab.filterVisibleFields();
        tab.setComponentWidthToMatchWindowWidth(getSize().getWidth());
        tab.scrollToFirstAlertedOrFocusedField();
      }
      hideSplash();
    } catch (Exception e) {
      setStatus("Warning: " + e.getMessage(), true);
      logger.error(e, e);
    }
  }

  private void checkLicence() throws Exception {
    // Only a non-blank signature is checked. Without one, licenced keeps its current value, which
    // starts as false.
    if (TelnebexProperties.getSignature().trim().length() > 0) {
      try {
        // Any exception during the check marks the tool unlicensed and is kept in
        // licenceException, not thrown.
        new LicenceCheckThread().checkLicence(TelnebexProperties.getSignature());
        licenced = true;
      } catch (Exception e) {
        licenced = false;
        licenceException = e;
      }
    }
  }

  public boolean isLicenced() {
    return licenced;
  }

  /**
   * Sets the licenced field and updates the menus accordingly.
   * @param licenced
   * @throws Exception
   */
  public void setLicenced(boolean licenced) throws Exception {
    this.licenced = licenced;
    activateMenus();
  }

  private void activateMenus() throws Exception {
    // The remote-debug item is usable only when licensed. initMenu must already have created it,
    // or this line fails on null.
    menuServerDebug.setEnabled(licenced);
  }

  /**
   * Builds the File, Server, configuration and Help menus. Items created with true go to the busy
   * list. The file transfer items and the debug item also go to the list of items disabled while
   * settings have errors.
   */
  private void initMenu() throws Exception {

    // Create a new list of items that always should be disabled when the configuration tool
    // is busy.
    // This list will be used when new components are added.
    menuItemsThatShouldBeGhostedWhenBusy = new LinkedList<JMenuItem>();

    // Checked once. The webview menu items stay disabled when this directory is missing.
    boolean webviewWebInfDirExists = TelnebexConfig.getWebviewWebInfDir().exists();

    menuBar = new JMenuBar();
    menuBar.setBorder(null);
    this.setJMenuBar(menuBar);

    JMenu menu = addMenu(ServerTranslation.translate("menu.file"), KeyEvent.VK_F);
    // These four items call importServer or exportServer through actionPerformed, each on its own
    // thread.
    JMenuItem importFromZip = addMenuItem(menu, ServerTranslation.translate("import.zip.menu.item"), "IMPORT.SERVER.FROM.ZIP", true);
    JMenuItem importFromFolder = addMenuItem(menu, ServerTranslation.translate("import.catalog.menu.item"), "IMPORT.SERVER.FROM.FOLDER", true);
    JMenuItem exportToZip = addMenuItem(menu, ServerTranslation.translate("export.zip.menu.item"), "EXPORT.SERVER.TO.ZIPFILE", true);
    JMenuItem exportToFolder = addMenuItem(menu, ServerTranslation.translate("export.catalog.menu.item"), "EXPORT.SERVER.TO.FOLDER", true);
    menu.addSeparator();
    addMenuItem(menu, ServerTranslation.translate("menu.exit"), "EXIT", KeyEvent.VK_Q, true);

    menu = addMenu(ServerTranslation.translate("menu.server"), KeyEvent.VK_E);
    // installAndStart and startServer read this checkbox to choose between opening the welcome
    // page and just connecting.
    welcomeCheck = new JCheckBoxMenuItem("");
    welcomeCheck.setText("Open web browser on server startup");
    welcomeCheck.setToolTipText(ServerTranslation.translate(343));
    welcomeCheck.setEnabled(true);
    welcomeCheck.setVisible(true);

    // On Windows the checkbox is pre-selected only before the server's first run. On other
    // platforms it starts cleared.
    if (SystemProperties.isWindowsPlatform()) {
      if (TelnebexConfig.hasNeverRun()) {
        welcomeCheck.setSelected(true);
      }
    } else {
      welcomeCheck.setSelected(false);
    }

    String remoteDebugMenuLabel = "";
    // The marker file is the only record of the debug mode. When it is present, the item offers to
    // turn debugging off.
    if (true == TelnebexConfig.getRemoteDebuggingModeMarker().exists()) {
      remoteDebugMenuLabel = ServerTranslation.translate("server.disable.debug.mode");
    } else {
      remoteDebugMenuLabel = ServerTranslation.translate("server.enable.debug.mode");
    }
    // Built directly instead of through addMenuItem, but wired to the same three listeners and
    // added to the busy list by hand.
    menuServerDebug = new JMenuItem(remoteDebugMenuLabel);
    menuServerDebug.setActionCommand("TOGGLEREMOTEDEBUG");
    menuServerDebug.addActionListener(this);
    menuServerDebug.addChangeListener(this);
    menuServerDebug.addMouseListener(this);
    menuServerDebug.setEnabled(licenced);
    menuItemsThatShouldBeGhostedWhenBusy.add(menuServerDebug);

    menu.add(welcomeCheck);
    menu.addSeparator();
    menu.add(menuServerDebug);
    menu.addSeparator();
    addMenuItem(menu, ServerTranslation.translate("menu.server.welcome"), "SERVER.WELCOME", false);
    openObjectBrowser = addMenuItem(menu, ServerTranslation.translate("menu.server.objectbrowser"),
        "SERVER.OBJECT.BROWSER", false);
    // The menuItem field is reused here as a temporary, holding whichever item was created last.
    menuItem = addMenuItem(menu, ServerTranslation.translate("menu.server.webview"), "SERVER.NESSTARLIGHT", false);
    menuItem.setEnabled(webviewWebInfDirExists);

    menu = addMenu(ServerTranslation.translate(286), KeyEvent.VK_C);
    // The entire configuration menu is greyed out while any panel has alerted entries.
    menuItemsToDisableWhenConfigErrors.add(menu);

    menuItem = addMenuItem(menu, ServerTranslation.translate("webview.header"), "LIGHT.HEADER.EDIT", false);
    menuItem.setEnabled(webviewWebInfDirExists);

    addMenuItem(menu, ServerTranslation.translate("edit.translations"), "LANGUAGES", false);
    addMenuItem(menu, ServerTranslation.translate("menu.user.management"), "SECURITY.SIMPLE", false);
    addMenuItem(menu, ServerTranslation.translate("menu.access.control.editor"), "SECURITY.ADVANCED", false);

    menu = addMenu(ServerTranslation.translate(334), KeyEvent.VK_H);
    addMenuItem(menu, ServerTranslation.translate(334), "SERVER.HELP", false);
    addMenuItem(menu, ServerTranslation.translate(339), "TELNEBEX.COM", false);
    menu.addSeparator();
    addMenuItem(menu, ServerTranslation.translate(341), "ABOUT", false);

    // These items need valid settings, so toggleErrorSensitiveMenuItems disables them while panels
    // report problems.
    menuItemsToDisableWhenConfigErrors.add(importFromZip);
    menuItemsToDisableWhenConfigErrors.add(importFromFolder);
    menuItemsToDisableWhenConfigErrors.add(exportToZip);
    menuItemsToDisableWhenConfigErrors.add(exportToFolder);
    menuItemsToDisableWhenConfigErrors.add(menuServerDebug);
  }

  /**
   * Every item gets this frame as action, change and mouse listener. actionPerformed dispatches on
   * the command string, and stateChanged and mouseExited keep the status line right.
   */
  private JMenuItem addMenuItem(JMenu menu, String title, String actionCommand, boolean addToGhostedWhenBusyList) {
    JMenuItem menuItem = new JMenuItem(title);
    menuItem.setActionCommand(actionCommand);
    menuItem.addActionListener(this);
    menuItem.addChangeListener(this);
    menuItem.addMouseListener(this);
    menu.add(menuItem);

    if (true == addToGhostedWhenBusyList) {
      menuItemsThatShouldBeGhostedWhenBusy.add(menuItem);
    }

    return menuItem;
  }

  /**
   * The mnemonic argument becomes an accelerator combined with Alt. For example, the Exit item
   * passes VK_Q, which gives Alt+Q.
   */
  private JMenuItem addMenuItem(JMenu menu, String title, String actionCommand, int mnemonic, boolean addToGhostedWhenBusyList) {
    JMenuItem menuItem = new JMenuItem(title);
    menuItem.setAccelerator(KeyStroke.getKeyStroke(mnemonic, KeyEvent.ALT_MASK));
    menuItem.setActionCommand(actionCommand);
    menuItem.addActionListener(this);
    menuItem.addChangeListener(this);
    menuItem.addMouseListener(this);
    menu.add(menuItem);

    if (true == addToGhostedWhenBusyList) {
      menuItemsThatShouldBeGhostedWhenBusy.add(menuItem);
    }

    return menuItem;
  }

  /**
   * Menus also report change and mouse-exit events, so opening or leaving a menu updates the
   * status line.
   */
  private JMenu addMenu(String title, int mnemonic) {
    JMenu mymenu = new JMenu(title);
    mymenu.addChangeListener(this);
    mymenu.addMouseListener(this);
    menuBar.add(mymenu);
    mymenu.setMnemonic(mnemonic);

    return mymenu;
  }

  ////////////////// OTHER BASIC DRAWING FUNCTIONS //////////////////

  private void showMainWindow() throws Exception {

    // The menu bar must exist before the window is shown. initMenu creates it and installs it, and
    // it is installed again here.
    initMenu();
    this.setJMenuBar(menuBar);

    // The apply button fires APPLY. actionPerformed validates every panel and then starts install.
    applyButton = new JButton(ServerTranslation.translate("apply.settings"));
    applyButton.setToolTipText(ServerTranslation.translate("apply.settings.and.restart.server"));
    applyButton.setActionCommand("APPLY");
    applyButton.addActionListener(this);
    applyButton.setMnemonic(KeyEvent.VK_A);

    this.setTitle(ServerTranslation.translate("telnebex.config.tool"));

    this.setBounds(Swinger.getPosition(550, 650));
    this.setResizable(true);
    this.setIconImages(Resource.getTelnebexServerIcons());

    // Closing the window ends the JVM through exit with status 0.
    this.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        exit();
      }
    });

    mainTabbedPane = new JTabbedPane();
    // Tabs are added in the order of pages, so tab indices match list indices.
    for (SettingsPanel tab : pages) {
      addPage(mainTabbedPane, tab, tab.getTitle(), tab.getMnemonic());
    }
    // The tabbed pane's change events arrive in stateChanged, which treats a JTabbedPane source as
    // a tab switch.
    mainTabbedPane.addChangeListener(this);

    // Starts with one punctuation space (U+2008) instead of an empty string, which keeps the label
    // from collapsing. setStatusText uses the same character for empty messages.
    status = new JLabel("\u2008", SwingConstants.LEFT);
    status.setFocusable(false);

    // Hidden until workInProgress(true). It shares column 1 with the apply button, and
    // workInProgress shows only one of the two at a time.
    progressBar = new JProgressBar();
    progressBar.setIndeterminate(false);
    progressBar.setVisible(false);
    progressBar.setFocusable(false);

    mainLayout.row().grid().add(mainTabbedPane);

    GridBagLayout bottomLayout = new GridBagLayout();
    GridBagConstraints statusFieldConstraints = new GridBagConstraints();
    statusFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
    statusFieldConstraints.gridx = 0;
    // Only the status label has a horizontal weight, so any extra width goes to it and not to the
    // button or progress bar.
    statusFieldConstraints.weightx = 0.8;
    statusFieldConstraints.anchor = GridBagConstraints.WEST;

    GridBagConstraints applyConstraints = new GridBagConstraints();
    applyConstraints.fill = GridBagConstraints.BOTH;
    applyConstraints.gridx = 1;
    applyConstraints.anchor = GridBagConstraints.SOUTH;

    JPanel bottomPanel = new JPanel();

    bottomPanel.setLayout(bottomLayout);
    bottomPanel.add(status, statusFieldConstraints);
    bottomPanel.add(progressBar, applyConstraints);
    bottomPanel.add(applyButton, applyConstraints);

    mainLayout.row().grid().add(bottomPanel);

    setVisible(true);

    // After the frame is shown, the status is cleared and the apply state is computed. Passing
    // true still leaves the button disabled if any panel has alerted entries.
    resetStatus();
    toggleSettingsAppliable(true);
  }

  /**
   * Puts the panel in a scroll pane inside a BorderLayout container. An optional checkbox placed
   * at SOUTH stays visible outside the scrolled area.
   */
  private void addPage(JTabbedPane parent, SettingsPanel panel, String title, int mnemonic) {
    JScrollPane scroller = new JScrollPane(panel);
    scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    scroller.getViewport().setOpaque(false);

    JPanel tabContainer = new JPanel(new BorderLayout());
    tabContainer.add(scroller, BorderLayout.CENTER);

    // add an optional advanced mode checkbox to the tab if there are prespecified fields we would
    // like to hide.
    if (panel.hasSimpleSettings()) {
      // The checkbox's ADVANCED action goes to the panel itself, not to actionPerformed here. Its
      // starting selection comes from initialAdvancedMode.
      advancedModeCheck = new JCheckBox();
      advancedModeCheck.setText(ServerTranslation.translate("display.advanced.server.config"));
      advancedModeCheck.setSelected(initialAdvancedMode);
      advancedModeCheck.setEnabled(initialAdvancedMode);
      advancedModeCheck.setActionCommand("ADVANCED");
      advancedModeCheck.addActionListener(panel);
      advancedModeCheck.setMnemonic(KeyEvent.VK_D);
      advancedModeCheck.setEnabled(true);
      advancedModeCheck.setBorder(new EmptyBorder(5, 5, 5, 5));
      tabContainer.add(advancedModeCheck, BorderLayout.SOUTH);
    }

    parent.addTab(title, null, tabContainer, null);
    // Gives the tab just added, the last index, its keyboard mnemonic.
    parent.setMnemonicAt(parent.getTabCount() - 1, mnemonic);
  }

  private void showSplash(int mode) {
    // Reuses an existing About window and creates one only on first use.
    if (ipop != null) {
      ipop.showSplash(mode);
    } else {
      ipop = new AboutWindow();
      ipop.showSplash(mode);
    }
  }

  /**
   * Does nothing if no splash was ever created.
   */
  private void hideSplash() {
    if (ipop != null) {
      ipop.hideSplash();
    }
  }

  /**
   * Enables the object browser item only when the server is running and reports a debug setting
   * other than "false". Any error while asking disables it. An SSL handshake failure from the
   * running check is thrown to the caller.
   */
  public void updateMenuEntries() throws SSLHandshakeException {
    if (serverIsRunning()) {
      try {
        TelnebexClient.init();
        Server server = TelnebexClient.getServerInstance();
        String debug = server.getDebug();
        openObjectBrowser.setEnabled(!debug.equals("false"));
      } catch (Exception e) {
        logger.error(e, e);
        openObjectBrowser.setEnabled(false);
      }
    } else {
      openObjectBrowser.setEnabled(false);
    }
  }

  /**
   * Performs "apply" on a new thread and returns at once. The steps are cleanup, save every panel,
   * stop the server and database if it has run before and is up, reinstall and start, wait for the
   * database directory, then revalidate the panels. Errors with a message are shown in a dialog.
   * IllegalArgumentException is only logged.
   */
  private void install() throws Exception {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {

          signalJobStarted();
          setStatus(ServerTranslation.translate("cleaning_up"), false);

          TelnebexUtils.cleanup(ct);

          setStatus(ServerTranslation.translate("applying_settings"), false);
          // save throws at the first panel that fails, and that skips every later step.
          save();
          // A server that has never run is not stopped.
          if (!TelnebexConfig.hasNeverRun() && serverIsRunning()) {
            stopServer();
            stopMariaDB();
          }
          installAndStart();
          waitForMariaDBCreation();

          // Revalidated after the restart so tab titles, the apply button and visible fields match
          // the saved values.
          for (SettingsPanel tab : pages) {
            tab.validateAllFields();
            tab.filterVisibleFields();
          }
        } catch (SSLHandshakeException se) {
          logger.error(se, se);
          JOptionPane.showMessageDialog(ct, getRootCauseOfError(se),
              ServerTranslation.translate("ssl.handshake.problem"),
              JOptionPane.WARNING_MESSAGE);
        } catch (java.lang.IllegalArgumentException iae) {
          logger.error(iae, iae);
        } catch (Exception e) {
          if (e != null && e.getMessage() != null && !"".equals(e.getMessage())) {
            JOptionPane.showMessageDialog(ct, getRootCauseOfError(e),
                ServerTranslation.translate("config.tool.message"), JOptionPane.WARNING_MESSAGE);
          }
          logger.error(e, e);
        } finally {
          // Balances the signalJobStarted at the top of this thread, whatever happened.
          signalJobFinished();
        }
      }
    }).start();
  }

  /**
   * Saves the panels in tab order. The first failure goes to the status line in red and is
   * rethrown, so later panels are not saved.
   */
  private void save() throws Exception {
    for (SettingsPanel tab : pages) {
      try {
        tab.save();
      } catch (Exception e) {
        setStatus(ServerTranslation.translate("error.saving.config") + ": " + e, true);
        throw e;
      }
    }
  }

  /**
   * Prints the message to standard error, shows a modal warning, disposes the frame and ends the
   * JVM with status 1. It never returns.
   */
  private void quit(String message) {
    System.err.println("Error: " + message);
    JOptionPane.showMessageDialog(this, "ERROR:  " + message,
        ServerTranslation.translate("config.tool.message"), JOptionPane.WARNING_MESSAGE);
    if (this != null) {
      this.dispose();
    }
    System.exit(1);
  }

  private void exit() {
    System.exit(0);
  }

  /**
   * Exports the whole server, either into a folder (using filesystem write) or into a zip file.
   *
   * @param useFilesystemFolder
   *          true to export into a folder, false to export into a zip file
   * @return true if export was successful
   */
  private boolean exportServer(boolean useFilesystemFolder) {
    // The connecting dialog covers the check that the server is running. The export is requested
    // from the running server, so a stopped server fails the export.
    progressDialog.startConnectingProgressDialog(ct);
    try {
      if (!serverIsRunning()) {
        String errorMessage = ServerTranslation.translate("server.not.running");
        // We handle it as a migration error
        migrationDialogs.showExportServerFailedMessage(errorMessage);
        
        return false;
      }
    } catch (SSLHandshakeException se) {
      progressDialog.endProgressDialog();
      String errorMessage = ServerTranslation.translate("ssl.handshake.problem");
      migrationDialogs.showExportServerFailedMessage(errorMessage);
      return false;
    }

    progressDialog.endProgressDialog();

    // A null result means the user cancelled. No message is shown, and false is returned.
    File migrationFile = getMigrationExportDestinationFromUserInput(useFilesystemFolder);

    if (migrationFile == null) {
      // Migration export was cancelled
      return false;
    }

    progressDialog.startExportServerProgressDialog(ct, migrationFile.getAbsolutePath());
    // Kept as an Integer so that null tells the finally the original timeout was never read, and
    // then nothing is restored.
    Integer originalHttpTimeout = null;
    try {
      TelnebexClient.init();
      // Creating the package keeps the server busy, so the HTTP timeout is temporarily raised to
      // the transaction timeout and put back once the export ends, whatever the outcome.
      originalHttpTimeout = TelnebexClient.getHttpTimeout();
      // The server is busy while creating the migration package,
      // so use the transaction timeout as http timeout meanwhile
      TelnebexClient.setHttpTimeout(TelnebexClient.getTransactionTimeout());
      
      Server server = TelnebexClient.getServerInstance();

      // Export
      String result;
      // A folder export makes the server write straight into the chosen folder. A zip export lets
      // the server build the package in its own location and return its path, and that file is
      // copied to the chosen destination.
      if (useFilesystemFolder) {
        result = server.GetMigrationPackage(migrationFile.getAbsolutePath(), null);
      } else {
        // The result is the path of the created package or an exception message
        result = server.GetMigrationPackage("", null);
        if (!result.startsWith("EXCEPTION:")) {
          FileOp.copyFile(new File(result), migrationFile);
        }
      }

      // The server reports failure in-band. For example, "EXCEPTION:disk full" becomes an
      // exception with the message "disk full", which the catch below shows.
      if (result.startsWith("EXCEPTION:")) {
        String error = result.substring("EXCEPTION:".length());
        throw new Exception(error);
      }

      // Restored on success here. The finally restores it again, which also covers the failure
      // paths.
      TelnebexClient.setHttpTimeout(originalHttpTimeout);

      migrationDialogs.showExportServerSuccessMessage();
    } catch (Exception e) {
      logger.error(e, e);
      // Closes the progress dialog and shows the message under the export failure title. Long
      // messages go to a temp file.
      handleExportServerException(e.getMessage());

      return false;
    } finally {
      if (originalHttpTimeout != null) {
        TelnebexClient.setHttpTimeout(originalHttpTimeout);
      }
      progressDialog.endProgressDialog();
    }

    return true;
  }

  private File getMigrationExportDestinationFromUserInput(boolean useFilesystemFolder) {
    if (useFilesystemFolder) {
      return getMigrationExportFolderFromUserInput();
    } else {
      return getMigrationExportZipFileFromUserInput();
    }
  }

  /**
   * Keeps asking until the user cancels, picks a folder that does not exist yet, or picks an
   * existing empty folder. A non-empty folder shows an error and opens the chooser again.
   */
  private File getMigrationExportFolderFromUserInput() {
    JFileChooser loader = new JFileChooser();
    loader.setCurrentDirectory(FileSystemView.getFileSystemView().getHomeDirectory());
    loader.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    loader.setAcceptAllFileFilterUsed(false);

    int returnVal;
    File folder;

    while (true) {
      returnVal = loader.showOpenDialog(this);
      if (returnVal != JFileChooser.APPROVE_OPTION) {
        // Migration export was cancelled
        return null;
      }

      folder = loader.getSelectedFile();

      if (!folder.exists()) {
        // we create folder
        try {
          // A missing folder is created, including its parents, and returned at once without the
          // emptiness check.
          folder.mkdirs();
        } catch (Exception e) {
          logger.error(e, e);
          migrationDialogs.showExportServerFailedMessage(e.toString());
          return null;
        }
        // We return it
        return folder;
      } else {
        // An existing folder must have no entries at all, hidden files included, before it is
        // accepted.
        if (folder.list().length > 0) {
          String message = ServerTranslation.translate("export.catalog.not.empty.message");
          String title = ServerTranslation.translate("export.catalog.not.empty.title");
          migrationDialogs.showErrorMessage(message, title);
          continue;
        }
      }
      break;
    }

    return folder;
  }

  /**
   * Suggests the file name from MigrationExport in the home directory. If the chosen file exists,
   * the user must confirm overwriting it; the prompt shows its name and last-modified date, and
   * any answer but Yes cancels.
   */
  private File getMigrationExportZipFileFromUserInput() {
    JFileChooser saver = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());
    saver.addChoosableFileFilter(new ExtensionFileFilter("zip", "Zip Files"));
    saver.setSelectedFile(new File(MigrationExport.getMigrationFileName()));
    int returnVal = saver.showSaveDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File migrationFile = saver.getSelectedFile();

      if (migrationFile.exists()) {
        Object[] params1 = { migrationFile.getName() };
        Object[] params2 = {
            TelnebexConfig.defaultDateFormat.format(new Date(migrationFile
                .lastModified())) };

        String msg = ServerTranslation.translate(360, params1)
            + ".\n\n"
            + ServerTranslation.translate(361, params2)
            + "?";
        if (JOptionPane.showConfirmDialog(null, msg,
            ServerTranslation.translate(363), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
          // Migration export was cancelled because the file already
          // exists
          return null;
        }
      }

      return migrationFile;
    } else {
      // Migration export was cancelled
      return null;
    }
  }

  /**
   * Closes the progress dialog first, so the error message does not end up behind it.
   */
  private void handleExportServerException(String errorMessage) {

    progressDialog.endProgressDialog();

    String title = ServerTranslation.translate("export.failure");
    showMigrationErrorMessage(errorMessage, title);
  }

  private void handleImportServerException(String errorMessage) {

    progressDialog.endProgressDialog();

    String title = ServerTranslation.translate("import.failure");
    showMigrationErrorMessage(errorMessage, title);
  }

  /**
   * A null or empty message becomes the translated unknown-error text, and "USER_CANCELED" shows
   * nothing. A message longer than 1000 characters, such as a full stack trace, is written to a
   * temp file and the dialog shows that file's path. If writing the file fails, the full text is
   * shown instead.
   */
  private void showMigrationErrorMessage(String errorMessage, String title) {
    if (errorMessage == null || errorMessage.equals("")) {
      errorMessage = ServerTranslation.translate("unknown.error");
    }

    if (!"USER_CANCELED".equals(errorMessage)) {
      if (errorMessage.length() > 1000) {
        String message = ServerTranslation.translate("file.contains.error");
        try {
          File errorFile = FileUtils.createTempFile("Exception_", ".txt");

          FileUtils.writeAll(errorFile, errorMessage);
          message += errorFile.getAbsolutePath();
          migrationDialogs.showErrorMessageWithTextArea(message, title);
        } catch (Exception e) {
          migrationDialogs.showErrorMessageWithTextArea(errorMessage, title);
        }
      } else {
        migrationDialogs.showErrorMessageWithTextArea(errorMessage, title);
      }
    }
  }

  /**
   * Imports a whole server, either from a folder (using filesystem read) or from a zip file.
   *
   * @param useFilesystemFolder
   *          true to import from a folder, false to import from a zip file
   */
  private void importServer(boolean useFilesystemFolder) throws SSLHandshakeException, Exception {

    // Flow: confirm the server runs, ask before purging a server that holds data, pick the source,
    // empty the server, then send the package. A stopped server only gets a failure message.
    progressDialog.startConnectingProgressDialog(ct);
    if (!serverIsRunning()) {
      String errorMessage = ServerTranslation.translate("server.not.running");
      progressDialog.endProgressDialog();
      migrationDialogs.showImportServerFailedMessage(errorMessage);
    } else {
      // Emptiness decides whether the user is asked. An empty server is imported into without
      // confirmation.
      boolean emptyServer = serverIsEmpty();

      // We only show an ok/cancel dialog if the server is not empty,
      // because if it is empty we don't need to stop and restart the
      // server
      // so everything is OK and we can just continue.
      if (emptyServer || migrationDialogs.okToEmptyServerDialog() == JOptionPane.OK_OPTION) {
        // User wants to import

        File migrationFile = null;
        // Depending on the mode, either folder or migrationFile is filled. The other is filled
        // later or stays unused.
        String folder = "";
        if (useFilesystemFolder) {
          folder = getMigrationImportFolderFromUserInput();
          if (folder == null) {
            // Migration import was cancelled
            return;
          }
        } else {
          migrationFile = getMigrationImportZipFileFromUserInput();
          if (migrationFile == null) {
            // Migration import was cancelled
            return;
          }
        }

        // A non-empty server is always emptied. An empty one is emptied again only when the
        // always-purge property is set.
        boolean alwaysPurge = TelnebexProperties.getAlwaysPurgeWhenImportingServer();
        if (!emptyServer) {
          // Server not empty, emptying server first
          progressDialog.startEmptyServerDialog(ct);

          // Stops the server, drops the tables, deletes the data files, restarts and reconnects.
          // This can take minutes.
          emptyServer();
        } else {
          // Server already empty, alwaysPurge=true then we empty it again
          if (alwaysPurge) {
            emptyServer();
          }
        }

        // Create file with folder as file content
        if (useFilesystemFolder) {
          // For a folder import the server receives a temp file whose content is the folder path,
          // because ImportMigrationPackage takes a File.
          migrationFile = createMigrationImportLocationFile(folder);
        }

        // The progress dialog shows the zip path or, for a folder import, the folder path read
        // back from the location file.
        String message = migrationFile.getAbsolutePath();
        if (useFilesystemFolder) {
          message = FileUtils.readAll(migrationFile);
        }
        progressDialog.startImportServerProgressDialog(ct, message);

        logger.info("Starting import procedure");

        // Import
        TelnebexClient.init();
        // Import keeps the server busy, so the HTTP timeout is raised to the transaction timeout
        // and restored in the finally even if the call throws.
        int originalHttpTimeout = TelnebexClient.getHttpTimeout();
        // The server is busy while importing the migration package,
        // so use the transaction timeout as http timeout meanwhile
        TelnebexClient.setHttpTimeout(TelnebexClient.getTransactionTimeout());
        
        String result;
        try {
          Server server = TelnebexClient.getServerInstance();

          result = server.ImportMigrationPackage(migrationFile, null);
        } finally {
          TelnebexClient.setHttpTimeout(originalHttpTimeout);
        }

        // Uses the same in-band "EXCEPTION:" convention as export. The remainder is rethrown, and
        // the calling thread shows it.
        if (result.startsWith("EXCEPTION:")) {
          String error = result.substring("EXCEPTION:".length());
          throw new Exception(error);
        }

        logger.info("Migration completed");

        progressDialog.endProgressDialog();

        migrationDialogs.showImportServerSuccessMessage();
      }
    }
  }

  /**
   * Returns the absolute path of the chosen directory, or null when the user cancels.
   */
  private String getMigrationImportFolderFromUserInput() {
    JFileChooser loader = new JFileChooser();
    loader.setCurrentDirectory(FileSystemView.getFileSystemView().getHomeDirectory());
    loader.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    loader.setAcceptAllFileFilterUsed(false);

    int returnVal = loader.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      String folder = loader.getSelectedFile().getAbsolutePath();
      return folder;
    } else {
      // Migration import was cancelled
      return null;
    }
  }

  /**
   * Returns the chosen file, or null when the chooser is cancelled.
   */
  private File getMigrationImportZipFileFromUserInput() {
    JFileChooser loader = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());
    loader.addChoosableFileFilter(new ExtensionFileFilter("zip", "Zip Files"));

    int returnVal = loader.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      return loader.getSelectedFile();
    } else {
      // Migration import was cancelled
      return null;
    }
  }

  /**
   * Writes the folder path into a new temp file named with the "Location" prefix. Any failure is
   * logged and null is returned.
   */
  private File createMigrationImportLocationFile(String folder) {
    try {
      File locationFile = FileUtils.createTempFile("Location");

      FileUtils.writeAll(locationFile, folder);

      return locationFile;
    } catch (Exception e) {
      logger.error(e, e);
      return null;
    }
  }


  /**
   * Marks the dialog as cancelled before closing it, so the dialog can tell a cancel apart from a
   * normal end.
   */
  private void handleUserCanceled() {
    progressDialog.setCanceled(true);
    progressDialog.endProgressDialog();
  }

  /**
   * Logs in to the server and asks it. Only the exact reply "1" counts as empty.
   */
  private boolean serverIsEmpty() throws Exception {
    TelnebexClient.init();
    Server server = TelnebexClient.login();
    return "1".equals(server.GetServerIsEmpty(null));
  }

  /**
   * The server is stopped first, then tables are dropped, data files deleted and the policy reset.
   * install only starts a background thread, so waitForStartup does the waiting (up to about two
   * minutes) before connecting.
   */
  private void emptyServer() throws SSLHandshakeException, Exception {
    stopServer();
    dropTables();
    deleteDataFiles();

    progressDialog.startRestartServerProgressDialog(ct);

    logger.info("Done emptying server, restarting");
    install();
    progressDialog.startConnectingProgressDialog(ct);
    waitForStartup();
    connectToServer();
  }

  /**
   * The contents of recycle and resource are emptied, but both directories stay, since their names
   * are in allowedFilesInCleanDataDir. Every other entry not in that list is deleted, each retried
   * for up to 10 seconds. The access policy is then reset.
   */
  private void deleteDataFiles() throws Exception {
    File dataDir = TelnebexConfig.getDataDir();
    File recycleDir = new File(dataDir, "recycle");
    File resourceDir = new File(dataDir, "resource");

    // Empty the recycle and resource directories, the directories themselves are kept.
    FileUtils.deleteContent(recycleDir);
    FileUtils.deleteContent(resourceDir);

    // Delete everything else in the data directory, except the files that we want to keep
    // (see allowedFilesInCleanDataDir).
    File[] files = dataDir.listFiles();
    for (File file : files) {
      if (!allowedFilesInCleanDataDir.contains(file.getName())) {
        tryToDeleteFileUntilTimeoutHasBeenReached(file, 10000);
      }
    }

    overwriteCurrentPolicyWithDefault();
  }

  /**
   * Retries recursiveDelete without pausing until it succeeds or more than timeoutInMs has passed,
   * then rethrows the last failure. With 10000, attempts continue for just over ten seconds.
   */
  private void tryToDeleteFileUntilTimeoutHasBeenReached(File file, int timeoutInMs) throws Exception {
    long startTime = System.currentTimeMillis();

    while (true) {
      try {
        FileUtils.recursiveDelete(file);
        return;
      } catch (Exception e) {
        long usedTime = System.currentTimeMillis() - startTime;
        if (usedTime > timeoutInMs) {
          throw e;
        }
      }
    }
  }

  private void dropTables() throws Exception {
    // The conversion setting is applied before connecting. The connection is closed in the finally
    // even when the drop fails.
    DatabaseUtils.setDBConversion();

    String dbName = TelnebexProperties.getProperty(TelnebexProperties.DATABASE_JDBCDATABASE);
    Connection connection = null;
    try {
      connection = DatabaseUtils.getUrlConnection();
      DatabaseUtils.dropTables(connection, dbName);
    } finally {
      DatabaseUtils.closeConnection(connection);
    }
  }

  /**
   * Copies the current policy to a .bak file, then copies the default restricted-data policy over
   * it. Both copies share one try, so a failed backup also skips the overwrite. Failures are only
   * logged.
   */
  private void overwriteCurrentPolicyWithDefault() {
    File defaultPolicyFile = new File(TelnebexConfig.getPredefinedACUPolicyDir() + "/RestrictedData_DefaultPolicy.acu");
    File currentPolicyFile = new File(TelnebexConfig.getConfigDir(), "current_policy.acu");
    File currentPolicyFileBak = new File(TelnebexConfig.getConfigDir(), "current_policy.acu.bak");

    try {
      FileOp.copyFile(currentPolicyFile, currentPolicyFileBak);
      FileOp.copyFile(defaultPolicyFile, currentPolicyFile);
    } catch (Exception e) {
      logger.error(e, e);
    }
  }

  /**
   * Maps a menu command to a URL and opens it in the browser. The object browser opens only when
   * debug-level logging is exactly "true"; otherwise that command does nothing. Failures show a
   * warning dialog.
   */
  private void web(String command) {
    try {
      if ("TELNEBEX.COM".equals(command)) {
        BrowserLauncher.openURL(TelnebexConfig.getTelnebexHomePage());
      } else if ("SERVER.HELP".equals(command)) {
        BrowserLauncher.openURL(TelnebexConfig.getServerHelpPage());
      } else if ("SECURITY.SIMPLE".equals(command)) {
        BrowserLauncher.openURL(TelnebexConfig.getAdminURL());
      } else if ("SERVER.WELCOME".equals(command)) {
        BrowserLauncher.openURL(TelnebexConfig.getCanonicalServerURL());
      } else if ("SERVER.OBJECT.BROWSER".equals(command)
          && "true".equals(TelnebexConfig.getDebugLevelLogging())) {
        BrowserLauncher.openURL(TelnebexConfig.getBrowserURL(true, TelnebexConfig.getBindServerURL()));
      } else if ("SERVER.NESSTARLIGHT".equals(command)) {
        BrowserLauncher.openURL(TelnebexConfig.getWebviewURL(TelnebexConfig.getBindServerURL()));
      }
    } catch (SSLHandshakeException se) {
      JOptionPane.showMessageDialog(this, getRootCauseOfError(se),
          ServerTranslation.translate("ssl.handshake.problem"),
          JOptionPane.WARNING_MESSAGE);
      logger.error(se);
    } catch (Exception e) {
      JOptionPane.showMessageDialog(this, getRootCauseOfError(e),
          ServerTranslation.translate("config.tool.message"), JOptionPane.WARNING_MESSAGE);
      logger.error(e);
    }
  }

  private void languages() throws Exception {
    // Only constructs the language editor; no reference to it is kept.
    new LanguageEditor();
  }

  /**
   * Toggles remote debugging mode, restarts the server and takes care of any GUI updates.
   */
  private void remoteDebuggingMode() throws Exception {
    // The marker file is the whole debug state. Turning debugging off needs no confirmation.
    // Turning it on needs the first option (OK) in getChoice.
    boolean debugAlreadyEnabled = TelnebexConfig.getRemoteDebuggingModeMarker().exists();

    // either disable or confirm that enableing is wanted, then make it so
    if (debugAlreadyEnabled || getChoice(
        ServerTranslation.translate("server.debug.enable.will.restart") + ".\n" + ServerTranslation.translate("server.debug.socket.will.open") + "?",
        new Object[] { ServerTranslation.translate("ok"), ServerTranslation.translate("cancel") })) {
      try {
        // prevent the user from attempting anything else during this operation
        signalJobStarted();

        logger.debug("Stopping server");
        stopServer();
        logger.debug("Server stopped");

        // re-enable the menu item according to the licence
        menuServerDebug.setEnabled(licenced);

        // The marker and the label change only after the server has stopped, so the restart below
        // runs in the new mode.
        if (debugAlreadyEnabled) {
          logger.debug("Disabeling remote debug");
          TelnebexConfig.getRemoteDebuggingModeMarker().delete();
          menuServerDebug.setText(ServerTranslation.translate("server.enable.debug.mode"));
        } else {
          logger.debug("Enabling remote debug");
          TelnebexConfig.getRemoteDebuggingModeMarker().createNewFile();
          menuServerDebug.setText(ServerTranslation.translate("server.disable.debug.mode"));
        }

        logger.debug("Starting server");
        startServer();
        logger.debug("Server started");
      } catch (SSLHandshakeException se) {
        logger.error(se, se);
        JOptionPane.showMessageDialog(ct, getRootCauseOfError(se),
            ServerTranslation.translate("ssl.handshake.problem"),
            JOptionPane.WARNING_MESSAGE);
      } catch (Exception e) {
        if (e.getMessage() != null && !"".equals(e.getMessage())) {
          JOptionPane.showMessageDialog(ct, getRootCauseOfError(e),
              ServerTranslation.translate("config.tool.message"), JOptionPane.WARNING_MESSAGE);
        }
        logger.error(e, e);
      } finally {
        signalJobFinished();
      }
    }
  }

  /**
   * Shows the connecting status and hands the connection step to a ClassExecutor in CONNECT mode,
   * with this frame as owner.
   */
  private void connectToServer() {
    setStatus(ServerTranslation.translate(432));

    ClassExecutor connect = new ClassExecutor(ClassExecutor.CONNECT, this);
    connect.execute();
  }

  private void openWelcomePage() throws Exception {
    openWelcomePage(true, TelnebexConfig.getCanonicalServerURL());
  }

  /**
   * The executor gets a 300000 ms (five minute) timeout and the page to open.
   */
  private void openWelcomePage(boolean waitFor, URL page) {
    setStatus(ServerTranslation.translate(433));
    ClassExecutor welcome = new ClassExecutor(ClassExecutor.WELCOME, this);
    welcome.timeout = 300000;
    welcome.page = page;
    welcome.execute();
  }

  /**
   * Whether the welcome page opens depends on the welcome checkbox.
   */
  private void installAndStart() throws Exception {
    installAndStart(welcomeCheck.isSelected());
  }

  /**
   * Runs the INSTALL target of the install scripts, waits for it to make progress, reloads version
   * properties, then opens the welcome page or just connects. The job counter brackets the whole
   * step.
   */
  private void installAndStart(boolean openWelcomePage) throws Exception {
    setStatus(ServerTranslation
        .translate("installing.telnebex.components"),
        false);
    signalJobStarted();

    InstallScripts.targets target = InstallScripts.targets.INSTALL;
    InstallScripts installer = new InstallScripts(target, this);
    installer.message = ServerTranslation.translate(435);
    installer.execute();

    try {
      // On a service setup wait until the installer is executing,
      // otherwise wait on the readme file.

      if (TelnebexConfig.isServerSetUpAsNTService()) {
        // For a Windows service setup, it polls once a second until the installer reports
        // executing. Otherwise, if the readme exists, it polls until the readme's modification
        // time changes or the installer stops executing. Without a readme it does not wait.
        while (!installer.executing) {
          Thread.yield();
          Timer.sleep(1000);
        }
      } else {
        if (TelnebexConfig.getReadMeFile().exists()) {
          long readme_mod = TelnebexConfig.getReadMeFile().lastModified();
          while (TelnebexConfig.getReadMeFile().lastModified() == readme_mod && installer.executing) {
            Thread.yield();
            Timer.sleep(1000);
          }
        }
      }
    } catch (Exception e) {
      logger.error(e, e);
    }

    // Version properties are reloaded because the install step may have replaced them.
    Version.loadProperties();

    if (openWelcomePage) {
      openWelcomePage();
    } else {
      connectToServer();
    }
    signalJobFinished();
  }

  /**
   * Acts only when the server has run before and is not running; otherwise it just logs. The start
   * runs on its own thread while this thread waits in waitForStartup. The wait throws on timeout
   * or SSL failure, and the job counter is released in the finally.
   */
  private void startServer() throws SSLHandshakeException, Exception {
    if (!TelnebexConfig.hasNeverRun() && !serverIsRunning()) {
      setStatus(ServerTranslation.translate("starting.server"), false);
      signalJobStarted();
      try {
        new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              TelnebexUtils.start(ct);
              if (sendNotification) {
                try {
                  // Cleared before sending, so each setting of the flag produces at most one
                  // notification mail.
                  sendNotification = false;
                  Object[] params = { TelnebexConfig.getBindServerURL().toString() };
                  new SendMailTool(
                      "*** " + ServerTranslation.translate(437) + " ***",
                      ServerTranslation.translate(438, params),
                      getServerPanel().getComponentValue(
                          TelnebexProperties.MAIL_FROM),
                      getServerPanel().getComponentValue(
                          TelnebexProperties.MAIL_HOST), ct);
                } catch (Exception e) {
                  if (e.getMessage() != null
                      && !"".equals(e.getMessage())) {
                    JOptionPane.showMessageDialog(ct,
                        getRootCauseOfError(e),
                        ServerTranslation.translate("config.tool.message"),
                        JOptionPane.WARNING_MESSAGE);
                  }
                }
              }
            } catch (Exception e) {
              logger.error(e, e);
            }
          }
        }).start();
        // Waits up to about two minutes for the server to answer before the menu-dependent steps
        // below.
        waitForStartup();
        if (welcomeCheck != null && welcomeCheck.isSelected()) {
          openWelcomePage();
        } else {
          connectToServer();
        }
      } finally {
        signalJobFinished();
      }
    } else {
      logger.error("Attempted to start already running server");
    }
  }

  /**
   * Only a server that has run before and is up gets a shutdown. The request runs on its own
   * thread while this thread waits in waitForShutdown, and failures are logged and rethrown. When
   * the server is not up, a leftover shutdown marker is removed.
   */
  private void stopServer() throws Exception {
    String msg = "";

    if (!TelnebexConfig.hasNeverRun() && TelnebexAdmin.serverIsUp()) {

      signalJobStarted();
      try {
        new Thread(new Runnable() {
          @Override
          public void run() {
            setStatus(ServerTranslation.translate("stopping.server"),
                false);
            try {
              TelnebexUtils.shutdown(ct);
            } catch (Exception e) {
              logger.error(e, e);
            }
          }
        }).start();
        waitForShutdown();
        msg = ServerTranslation.translate("server.stopped");
        setStatus(msg);
      } catch (SSLHandshakeException se) {
        // Writes the key text itself to the status line and then rethrows the handshake failure.
        setStatus("ssl.handshake.problem");
        logger.error(se, se);
        throw se;
      } catch (Exception e) {
        logger.error(e, e);
        throw e;
      } finally {
        signalJobFinished();
      }
    } else {
      // the server is not running, so remove any leftover shutdown marker
      msg = ServerTranslation.translate("server.not.running");
      TelnebexAdmin.removeShutdownMarker();
    }
  }

  /**
   * An SSL handshake failure is logged and rethrown. Any other exception while asking counts as
   * "not running".
   */
  private boolean serverIsRunning() throws SSLHandshakeException {
    boolean serverRunning = true;
    try {
      serverRunning = (TelnebexAdmin.serverIsUp()) ? true : false;
    } catch (SSLHandshakeException se) {
      logger.error(se, se);
      serverRunning = false;
      throw se;
    } catch (Exception e) {
      logger.error(e, e);
      serverRunning = false;
    }
    return serverRunning;
  }

  /**
   * Waits for the server to start properly up. Otherwise we can end up into situation
   * where we update the menu items too soon.
   *
   * @throws Exception
   */
  private void waitForStartup() throws SSLHandshakeException, Exception {

    // Polls once a second. After 121 failed checks the total passes 120000 ms, the progress dialog
    // is closed and a translated failure is thrown.
    int delay = 1000; // 1 seconds
    int timeout = 120000; // 120 seconds
    int duration = 0;

    logger.info("Checking if server is running");
    while (!serverIsRunning()) {
      Thread.sleep(delay);
      duration += delay;
      if (duration > timeout) {
        if (progressDialog != null) {
          progressDialog.endProgressDialog();
        }
        throw new Exception(ServerTranslation.translate("starting.server.failed"));
      }
      logger.info("Re-Checking if server is running");
    }
    logger.info("Server is running");
  }

  /**
   * <p>
   * Waits for the server to resign properly. Otherwise it may not be
   * possible to use the bind port immediately after requesting a shutdown.
   * </p>
   *
   * @throws Exception
   *           If the server did not manage to stop...
   */
  private void waitForShutdown() throws SSLHandshakeException, Exception {
    // Polls once a second. On the 20th sleep the total reaches 20000 ms and the wait fails. For a
    // Windows service setup whose service is not running, the message also names the bind port.
    // The job counter is released on timeout before throwing and on success.
    int duration = 0;
    int delay = 1000; // check every 1 seconds. shutdowns can be slow.
    int timeout = 20000; // wait no longer than 20 seconds.
    int count = 0;

    signalJobStarted();
    setStatus(ServerTranslation.translate("waiting.for.server.to.shut.down"));

    while (serverIsRunning()) {
      if (count++ > 200) {
        count = 0;
      }
      Timer.sleep(delay);
      duration += delay;
      if (duration >= timeout) {
        String msg = ServerTranslation.translate(444);
        setStatus(msg, true);
        if (TelnebexConfig.isServerSetUpAsNTService()
            && !TelnebexUtils.isServiceRunning(TelnebexConfig.getServiceName())) {
          Object[] param = { TelnebexConfig.getBindPort() };
          msg += "\n\n" + ServerTranslation.translate(445) + ".\n"
              + ServerTranslation.translate(446, param);
        }
        signalJobFinished();
        throw new Exception(msg);
      }
    }
    setStatus(ServerTranslation.translate("server.shut.down"));
    signalJobFinished();
  }

  /**
   * <p>
   * Shuts down the integrated MariaDB database server. This is only done on Windows.
   * </p>
   *
   * @throws Exception
   *           If the database server did not stop within the timeout.
   */
  private void stopMariaDB() throws Exception {
    // Applies only on Windows, with the integrated database, after the server has run before. In
    // every other case it returns at once.
    if (TelnebexConfig.hasNeverRun() || !SystemProperties.isWindowsPlatform()
        || !TelnebexConfig.isMariaDBIntegrated()) {
      return;
    }

    // check to see if the database address is free to bind to.
    if (!TelnebexUtils.canAddressBeBound(TelnebexConfig.getBindIP(),
        TelnebexConfig.getDatabasePort())) {
      signalJobStarted();

      setStatus(ServerTranslation.translate(449));
      InstallScripts shutdown = new InstallScripts(
          InstallScripts.targets.UPDATE_CATALOG_RDF, this);
      shutdown.execute();
      int duration = 0;
      int delay = 100;
      int timeout = 10000; // wait no longer than 10 seconds.
      while (!TelnebexUtils.canAddressBeBound(TelnebexConfig.getBindIP(),
          TelnebexConfig.getDatabasePort())) {
        Thread.yield();
        Timer.sleep(delay); // sleep until the database server has quit.
        duration += delay;
        if (duration >= timeout) {
          Object[] params = { TelnebexConfig.getBindIP() + ":"
              + TelnebexConfig.getDatabasePort() };
          String msg = ServerTranslation.translate(450, params);
          setStatus(msg, true);
          // On timeout, if the integrated database service is not running, the message also names
          // the database port.
          if (TelnebexConfig.isMariaDBIntegrated()
              && !TelnebexUtils
              .isServiceRunning(TelnebexConfig.getMariaDBServiceName())) {
            Object[] param = { TelnebexConfig.getDatabasePort() };
            msg += "\n\n" + ServerTranslation.translate(445) + ".\n"
                + ServerTranslation.translate(446, param);
          }
          signalJobFinished();
          throw new Exception(msg);
        }
      }

      setStatusText(ServerTranslation.translate(451));
      signalJobFinished();
    }
  }

  /**
   * Only for the integrated database. It polls once a second for up to 60 seconds for the database
   * directory. A timeout only writes a red status; nothing is thrown.
   */
  private void waitForMariaDBCreation() throws Exception {
    int duration = 0;
    int delay = 1000;
    int timeout = 60000;

    if (!TelnebexConfig.isMariaDBIntegrated()) {
      return;
    }

    signalJobStarted();
    while (!TelnebexConfig.getMariaDBDatabaseDir().exists()) {
      Thread.yield();
      Timer.sleep(delay); // sleep until the database directory has been created.
      duration += delay;
      if (duration >= timeout) {
        Object[] params = { TelnebexConfig.getMariaDBDatabaseDir() };
        String msg = ServerTranslation.translate("mariadb.timed.out",
            params);
        setStatus(msg, true);
        break;
      }
    }

    signalJobFinished();
  }


  /**
   * Flips the mode flag and clears the status on every tab switch.
   */
  private void tabChanged() {
    webmode = !webmode;
    resetStatus();
  }

  // this one is for modifying strings from other threads than the EDT thread.
  public void setStatus(String message, boolean warning) {
    // Does nothing until showMainWindow has created the label. The text goes through
    // setStatusText, which queues it on the event dispatch thread. The colour is set directly on
    // the calling thread: red for warnings, black otherwise.
    if (status != null) {
      setStatusText(message);
      if (warning) {
        status.setForeground(Color.RED);
      } else {
        status.setForeground(Color.BLACK);
      }
      logger.debug("Configtool status set to " + message);
    }
  }

  // shows a normal (non-warning) status message.
  public void setStatus(String message) {
    setStatus(message, false);
  }

  /**
   * Retitles each tab with its alert count, for example "Server (1 problem)" or "Server (3
   * problems)". Any alert in any panel forces enable to false. The apply button and the
   * error-sensitive menu items then follow the final value.
   */
  void toggleSettingsAppliable(boolean enable) {

    int globalErrors = 0;
    int tabErrors = 0;
    int tabcount = 0;

    /*
     * Number each tab with the number of warnings it contains. Display the
     * number of warnings in the tab title too. If there are warnings, then
     * don't let the user apply, and add a tip to the button.
     */
    for (SettingsPanel tab : pages) {
      tabErrors = tab.getNumAlertedEntries();
      if (tabErrors > 0) {
        globalErrors += tabErrors;
        if (mainTabbedPane != null) {
          // tabcount follows the list index, which equals the tab index because addPage added tabs
          // in pages order.
          mainTabbedPane.setTitleAt(tabcount, tab.getTitle() + " (" + tabErrors
              + " problem" + ((tabErrors > 1) ? "s)" : ")"));
        }
      } else {
        if (mainTabbedPane != null) {
          mainTabbedPane.setTitleAt(tabcount, tab.getTitle());
        }
      }
      tabcount++;
    }

    if (globalErrors > 0) {
      enable = false;
    }

    // besides the apply button, we might have other error sensitive menu items.
    toggleErrorSensitiveMenuItems(enable);

    if (applyButton != null) {
      applyButton.setEnabled(enable);
      // add a tip about the apply button if there is something about it worth knowing
      if (enable) {
        // The tooltip tells the user why the button is off: restart on apply, or errors that need
        // resolving.
        applyButton.setToolTipText(ServerTranslation.translate("apply.settings.and.restart.server"));
      } else {
        applyButton.setToolTipText(ServerTranslation.translate("fix.errors.to.apply"));
      }
    }
  }

  /**
   * <p>
   * This method is used to enable/disable menu items that require the configuration settings to be
   * error-free.
   * </p>
   *
   * @param allSettingsValid
   *          set to <code>true</code> if all settings are valid. false otherwise.
   */
  private void toggleErrorSensitiveMenuItems(boolean allSettingsValid) {
    // Items in this list track settings validity only, separately from the busy-list ghosting in
    // workInProgress.
    for (JMenuItem menuItem : menuItemsToDisableWhenConfigErrors) {
      menuItem.setEnabled(allSettingsValid);
    }
  }

  /**
   * <p>
   * Turns on and off the movement of the progress bar, which will reduce the processor load when
   * not in use.
   * </p>
   *
   * @param enable
   *          true to enable moving the progress bar, false to disable (it).
   */
  private void toggleProgressBarMovement(boolean enable) {
    // Indeterminate mode animates the bar. It is switched off when idle and stays off before the
    // bar exists.
    if (progressBar != null) {
      progressBar.setIndeterminate(enable);
    }
  }

  /**
   * <p>
   * Display the progress bar and ghost all panels and menu items to disable user interaction.
   * </p>
   */
  public synchronized void signalJobStarted() {
    // Each start must be matched by a signalJobFinished. Nested jobs simply raise the count, for
    // example 2 during a stop inside apply.
    tasksInProgress++;
    if (logger.isDebugEnabled()) {
      // An exception is thrown and caught only to read stack frame 1, which gives the caller's
      // class, method and line for the debug log.
      try {
        throw new Exception("debug");
      } catch (Exception e) {
        logger.debug("signalJobStarted() () " + tasksInProgress
            + ") from " + e.getStackTrace()[1].getClassName() + "."
            + e.getStackTrace()[1].getMethodName() + "() ["
            + e.getStackTrace()[1].getLineNumber() + "]");
      }
    }

    if (tasksInProgress > 0) {
      workInProgress(true);
    }
  }

  /**
   * <p>
   * Decreases the number of tasks in progress. When this number reaches zero, the main ConfTool GUI
   * will be recovered.
   * </p>
   */
  public synchronized void signalJobFinished() {
    // Clamped at zero, so an extra finish cannot leave a negative count that would keep the UI
    // busy. The UI is restored only when the count returns to zero.
    tasksInProgress--;
    if (logger.isDebugEnabled()) {
      try {
        throw new Exception("debug");
      } catch (Exception e) {
        logger.debug("signalJobFinished() () " + tasksInProgress
            + ") from " + e.getStackTrace()[1].getClassName() + "."
            + e.getStackTrace()[1].getMethodName() + "() ["
            + e.getStackTrace()[1].getLineNumber() + "]");
      }
    }

    if (tasksInProgress < 0) {
      tasksInProgress = 0;
    }

    if (tasksInProgress == 0) {
      workInProgress(false);
    }
  }

  /**
   * Tell the ConfigurationTool about a change in its state.
   * This may mean it is busy and should disable the apply button,
   * etc, etc.
   *
   * @param work
   *          True if work is being performed.
   */
  private void workInProgress(boolean work) {
    // The apply button and the progress bar swap visibility, so exactly one of them occupies the
    // shared cell.
    if (null != applyButton) {
      applyButton.setVisible(!work);
    }
    if (null != progressBar) {
      progressBar.setVisible(work);
    }

    // While busy this disables apply and the error-sensitive items. When the work ends it counts
    // the alerts again, so errors can keep them disabled.
    toggleSettingsAppliable(!work);
    toggleProgressBarMovement(work);

    // and ghost/unghost all panel elements
    if (mainTabbedPane != null) {
      mainTabbedPane.setEnabled(!work);
    }

    if (advancedModeCheck != null) {
      advancedModeCheck.setEnabled(!work);
    }

    // Only items registered with the busy flag are ghosted. Items such as Help stay usable while
    // work runs.
    for (JMenuItem menuItem : menuItemsThatShouldBeGhostedWhenBusy) {
      if (menuItem != null) {
        menuItem.setEnabled(!work);
      }
    }

    for (SettingsPanel tab : pages) {
      if (tab != null) {
        tab.enableAllComponents(!work);
      }
    }

    // The status is cleared only when the work ends, so progress messages stay visible while jobs
    // run.
    if (!work) {
      resetStatus(); // reset the status of operation.
    }
  }

  /**
   * <p>
   * Private worker method for setStatus. Sets the status text on the EDT thread.
   * </p>
   *
   * @param message
   *          A message to set the status JLabel to.
   */
  private void setStatusText(String message) {
    // Null or empty text becomes the same punctuation space the label starts with.
    if (message == null || "".equals(message)) {
      message = "\u2008";
    }

    // Copied into a final local so the anonymous Runnable can read it on the event dispatch
    // thread.
    final String Msg = message;
    // this needs to be enqueued so this works on the swing thread.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        if (status != null) {
          status.setText(Msg);
        }
      }
    });
  }

  /**
   * <p>
   * Since the statusText is actually stored in the jLabel (for the "main" part at least) we need to
   * access the jlabel to get its current value.
   * </p>
   *
   * @return
   *         The current text in the status JLabel, or an empty string ("") if the JLabel has not yet
   *         been initialized.
   */
  private String getStatusText() {
    if (status != null) {
      return status.getText();
    }

    return "";
  }

  /**
   * <p>
   * Sets whether state changes should be ignored.
   * </p>
   *
   * @param state
   *          true if state changes for menu/technical reasons should be ignored.
   */
  void setIgnoreStateChange(boolean state) {
    ignoreStateChange = state;
  }

  /**
   * Clears the status only when no job is running, so leaving a menu cannot erase a progress
   * message.
   */
  public void resetStatus() {
    if (tasksInProgress < 1) {
      setStatus("");
    }
  }

  /**
   * Gets the root cause of the throwable thrown.
   */
  private String getRootCauseOfError(Exception e) {
    // Delegates to FileOp so dialogs show the innermost cause rather than a wrapped message.
    return FileOp.getRootCauseOfError(e);
  }

  private boolean getChoice(String s, Object[] options) {
    // The first option is the default button. Only choosing it returns YES_OPTION (index 0). The
    // second option or closing the dialog returns false.
    int res = JOptionPane.showOptionDialog(null, s, ServerTranslation.translate("warning"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);

    return (res == JOptionPane.YES_OPTION);
  }

  /**
   * @param event
   *          -
   */
  @Override
  public void actionPerformed(ActionEvent event) {
    // Dispatches on the action command. Export and import run on new threads. Most other commands
    // run on the event thread. An exception with a non-empty message shows a warning dialog, and
    // every exception is logged.
    final String command = event.getActionCommand();

    logger.debug("Command: " + command);

    try {
      if ("EXIT".equals(command)) {
        exit();
      } else if ("EXPORT.SERVER.TO.ZIPFILE".equals(command) || "EXPORT.SERVER.TO.FOLDER".equals(command)) {

        // The folder variants share code with the zip ones and differ only in this flag.
        final boolean useFilesystemFolder = "EXPORT.SERVER.TO.FOLDER".equals(command);
        new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              signalJobStarted();
              exportServer(useFilesystemFolder);
            } catch (Exception e) {
              String message = e.getMessage();
              // A null message shows "Unknown error". "USER_CANCELED" closes the dialog silently.
              // Anything else is shown as the failure text.
              if (message == null) {
                migrationDialogs.showExportServerFailedMessage("Unknown error");
              } else if ("USER_CANCELED".equals(message)) {
                handleUserCanceled();
              } else {
                migrationDialogs.showExportServerFailedMessage(e.getMessage());
              }
            } finally {
              // The job counter is released and the progress dialog closed whatever happened
              // during the export.
              signalJobFinished();
              progressDialog.endProgressDialog();
            }
          }
        }).start();
      } else if ("IMPORT.SERVER.FROM.ZIP".equals(command) || "IMPORT.SERVER.FROM.FOLDER".equals(command)) {
        final boolean useFilesystemFolder = "IMPORT.SERVER.FROM.FOLDER".equals(command);
        new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              signalJobStarted();
              importServer(useFilesystemFolder);
            } catch (SSLHandshakeException se) {
              logger.error(se, se);
              migrationDialogs.showImportServerFailedMessage("ssl.handshake.problem");
            } catch (Exception e) {
              logger.error(e, e);
              String message = e.getMessage();
              if (message == null) {
                migrationDialogs.showImportServerFailedMessage("Unknown error");
              } else if ("USER_CANCELED".equals(message)) {
                handleUserCanceled();
              } else if ("SERVER_NOT_EMPTY".equals(message)) {
                migrationDialogs.showImportServerFailedMessage("The server is not empty!");
              } else {
                handleImportServerException(e.getMessage());
              }
            } finally {
              signalJobFinished();
              progressDialog.endProgressDialog();
            }
          }
        }).start();
      } else if ("APPLY".equals(command)) {
        // Validation stops at the first panel with alerts and releases the job without applying.
        // install returns after starting its own thread, which holds its own job, so this bracket
        // only covers validation and launch.
        signalJobStarted();

        for (SettingsPanel tab : pages) {
          tab.validateAllFields();
          if (tab.getNumAlertedEntries() > 0) {
            signalJobFinished();
            return;
          }
        }
        install();
        signalJobFinished();
      } else if ("LIGHT.HEADER.EDIT".equals(command)) {
        // Opens an editor for the light header page under a translated title.
        new WebPageEditor(TelnebexConfig.getLightHeaderPage(),
            ServerTranslation.translate(456));
      } else if ("LANGUAGES".equals(command)) {
        languages();
      } else if ("SECURITY.SIMPLE".equals(command)) {
        web(command);
      } else if ("SECURITY.ADVANCED".equals(command)) {
        runPolicyEditor();
      } else if ("TELNEBEX.COM".equals(command) || "SERVER.HELP".equals(command)
          || "SERVER.WELCOME".equals(command)
          || "SERVER.OBJECT.BROWSER".equals(command)
          || "SERVER.NESSTARLIGHT".equals(command)) {
        web(command);
      } else if ("ABOUT".equals(command)) {
        showSplash(AboutWindow.ABOUT);
      } else if ("TOGGLEREMOTEDEBUG".equals(command)) {
        remoteDebuggingMode();
      }
    } catch (Exception e) {
      if (e.getMessage() != null && !"".equals(e.getMessage())) {
        JOptionPane.showMessageDialog(ct, getRootCauseOfError(e),
            ServerTranslation.translate("config.tool.message"), JOptionPane.WARNING_MESSAGE);
      }
      logger.error(e, e);
    }
  }

  /**
   * Starts the policy editor batch file with the argument "runFromConfigTool" on a separate
   * thread, so the window stays responsive. Failures are only logged.
   */
  private void runPolicyEditor() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          File policyeditorBatFile = TelnebexConfig.getPolicyEditorBatchFile();
          String startCommand = policyeditorBatFile.getCanonicalPath();
          String[] commandArray = new String[2];
          commandArray[0] = startCommand;
          commandArray[1] = "runFromConfigTool";
          CommandExecutor commandExecutor = new CommandExecutor();
          commandExecutor.executeCmd(commandArray, null, null, null, false);
        } catch (Exception e) {
          logger.error(e, e);
        }
      }
    }).start();
  }


  /**
   * <p>
   * Tracks tab behavior and updates the status field to matcch the current active tab.
   * </p>
   *
   * @param e
   *          the change event
   */
  @Override
  public void stateChanged(ChangeEvent e) {
    // suppress state changes for technical reasons
    if (ignoreStateChange) {
      return;
    }

    // handle the state when the tabbedpane changes state
    if (e.getSource() instanceof JTabbedPane) {
      // A tab switch clears the status and remembers the label text as it is at that moment.
      // Change events from any other source write that remembered text back.
      tabChanged();
      currentStatus = getStatusText();
      return;
    } else {
      // otherwise reset the status to what it most recently was before some
      // top-level menu item or such (menubar, submenus excluded) was selected.
      setStatus(currentStatus);
    }
  }

  @Override
  public void mousePressed(MouseEvent mouseevent) {
  }

  @Override
  public void mouseReleased(MouseEvent mouseevent) {
  }

  @Override
  public void mouseClicked(MouseEvent mouseevent) {
  }

  @Override
  public void mouseEntered(MouseEvent e) {
  }

  /**
   * <p>
   * Resets the status line when the mouse leaves a menu.
   * </p>
   *
   * @param e
   *          the mouse event
   */
  @Override
  public void mouseExited(MouseEvent e) {
    resetStatus();
  }

  /**
   * startServer reads the mail sender and mail host fields from this panel.
   */
  public SettingsPanel getServerPanel() {
    return pages.get(serverTabIndex);
  }



  @Override
  public void componentHidden(ComponentEvent arg0) {
  }

  @Override
  public void componentMoved(ComponentEvent arg0) {
  }

  @Override
  public void componentResized(ComponentEvent arg0) {
    // Refits every panel to the new frame width whenever the frame is resized.
    for (SettingsPanel tab : pages) {
      tab.setComponentWidthToMatchWindowWidth(getSize().getWidth());
    }
  }

  public void setAdvancedModeCheckBoxStatus(boolean selected) {
    // Only the checkbox created last by addPage is kept in advancedModeCheck and affected here.
    if (advancedModeCheck != null) {
      advancedModeCheck.setSelected(selected);
    } else {
      // if the checkbox is not yet created, we will buffer the setting
      // and init the selected status of the checkbox as soon as it is created.
      initialAdvancedMode = selected;
    }
  }

  @Override
  public void componentShown(ComponentEvent arg0) {
  }

  public void scrollToField(SettingsPanel panel, SettingsEntry se) {
  }

  /**
   * <p>
   * Enables/ disables the [x] Disply advanced configuration options checkbox.
   * </p>
   *
   * @param b
   */
  public void setAdvancedModeCheckBoxEnabled(boolean b) {
    // A request to disable is ignored while the checkbox is unselected, so an unselected box stays
    // enabled. Enabling always applies. Without a checkbox nothing happens.
    if (b==false && advancedModeCheck!=null && advancedModeCheck.isSelected()==false) {
      // An unselected checkbox is not disabled.
      return;
    }
    if (advancedModeCheck != null) {
      advancedModeCheck.setEnabled(b);
    }
  }
}
