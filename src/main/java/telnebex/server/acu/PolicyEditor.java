/*
 * Provides a Swing window for editing access-control policy text, checking each edit by parsing
 * it, and applying the result to the server. The constructor checks the database, builds the
 * window and menus, loads the policy file into a styled document, and starts a timer that runs a
 * DelayedParsingTask every 250 ms. Document edits mark the file as changed and disable the apply
 * button. A successful parse copies the text to a temporary file and re-enables the button. Apply
 * copies that temporary file over the current policy, rebuilds the generated code, runs
 * UpdateManager and closes the editor. A single static frame is shared: createAndShowGUI creates
 * it only when none exists, and doExit clears it.
 */
package telnebex.server.acu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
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
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.Utilities;
import javax.swing.undo.UndoManager;

import telnebex.api.utils.FileUtils;
import telnebex.api.utils.StringUtils;
import telnebex.server.SecurityAndExtensionBeanBuilder;
import telnebex.server.acu.parser.ParserManager;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.resource.Resource;
import telnebex.server.translation.ServerTranslation;
import telnebex.util.ExtensionFileFilter;
import telnebex.util.PropertiesReader;

import org.apache.log4j.Logger;

/**
 * The frame is its own listener for keys, document changes, undoable edits, button and menu
 * commands, and window events, so each handler below can reach the editor state directly.
 */
public class PolicyEditor extends JFrame implements KeyListener, DocumentListener, UndoableEditListener, ActionListener, WindowListener {

    private static final long serialVersionUID = 1L;
    static Logger logger = Logger.getLogger(PolicyEditor.class);
    private JTextPane textPane;
    private StyledDocument doc;
    private HashMap<String, Action> actions;
    protected UndoAction undoAction;
    protected RedoAction redoAction;
    protected OpenAction open;
    protected SaveAction save;
    protected SaveAsAction saveas;
    /**
     * Collects every edit reported by undoableEditHappened, and is replaced by a fresh manager in
     * restore each time a file is loaded.
     */
    protected UndoManager undo = new UndoManager();
    /**
     * Backs the userTable, projectTable and policyFile keys, and is written back to disk only
     * through saveProperties.
     */
    private PropertiesReader properties = new PropertiesReader(new File(TelnebexConfig.getConfigDir(), "ACU.properties"));
    private Timer timer;
    /**
     * Stamped with the current time by textChanged on every insert or removal.
     */
    protected long msTimeWhenEditorTextLastWasChanged;
    /**
     * textChanged sets this to false, and the constructor sets it to true after the first load has
     * been parsed.
     */
    protected boolean editorTextParsingPerformed;
    /**
     * Serves as both the first delay and the repeat period of the timer scheduled at the end of
     * the constructor.
     */
    protected final long msParsingDelay = 250;
    protected final long MINIMUM_MS_BETWEEN_KEYSTROKES = 500;
    private JMenu fileMenu;
    private JMenu editMenu;
    private JButton applyButton;
    private JLabel lineNumberLabel;
    /**
     * Absolute path of the file shown in the editor. It drives the window title, whether Save is
     * enabled, and the policyFile property.
     */
    protected String ACUFileName;
    private JSplitPane splitPane;
    protected Vector<Thread> threads = new Vector<Thread>();
    /**
     * Holds each action registered through addAction, so that setActionsEnabled can switch them
     * all together while the server is being updated.
     */
    protected Vector<AbstractAction> actiones = new Vector<AbstractAction>();
    private JFileChooser fileChooser;
    /**
     * Static and set on every createAndShowGUI call; doExit uses it to choose between ending the
     * JVM and only disposing the window.
     */
    private static boolean standAlone = true;
    private boolean fileChanged = false;
    /**
     * Set by doExit; the constructor and createAndShowGUI check it to stop building a frame after
     * a failed database check.
     */
    private boolean exited = false;
    private SimpleAttributeSet attributes;
    private JProgressBar statusBar;
    /**
     * The single shared editor instance; launch returns it, and it is null again after doExit when
     * the editor runs embedded.
     */
    static PolicyEditor frame = null;
    /**
     * Receives the editor text each time it parses without errors, so Apply only ever copies text
     * that passed the parser.
     */
    private File temporaryACUFile = new File(TelnebexConfig.getTemporaryDir(), "policy_temp.acu");
    /**
     * The file that Apply overwrites and then parses, and also the file loaded at startup and by
     * the current-policy menu entry.
     */
    private File currentACUPolicyFile = new File(TelnebexConfig.getConfigDir(), "current_policy.acu");
    JTextArea changeLog;

    /*
     * Builds the editor window: a text pane for the policy rules above a log
     * area, a status bar with the caret position and an apply button, and the
     * file and edit menus. The current policy file is loaded and parsed
     * periodically while it is edited.
     */
    public PolicyEditor() {
        super(ServerTranslation.translate("access.control.editor"));
        String lafName = UIManager.getSystemLookAndFeelClassName();

        // ensureDbIsWorking may call doExit, which sets exited. The constructor then returns
        // before any component exists, and createAndShowGUI drops the half-built frame.
        ensureDbIsWorking();
        if (exited) {
            return;
        }

        // The timer is created only after the database check, so the null check in doExit covers
        // the early exit.
        timer = new Timer();

        try {
            UIManager.setLookAndFeel(lafName);
        } catch (Exception e) {
            logger.warn("Warning: UnsupportedLookAndFeel: " + lafName);
        }

        // set up editor pane.
        textPane = new JTextPane();
        textPane.setCaretPosition(0);
        textPane.setMargin(new Insets(5, 5, 5, 5));
        textPane.addKeyListener(this);
        JScrollPane scrollPane = new JScrollPane(textPane);
        scrollPane.setPreferredSize(new Dimension(800, 400));

        changeLog = new JTextArea(5, 30);
        changeLog.setEditable(false);
        JScrollPane scrollPaneForLog = new JScrollPane(changeLog);
        scrollPaneForLog.setPreferredSize(new Dimension(800, 200));

        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollPane, scrollPaneForLog);
        splitPane.setOneTouchExpandable(true);
        JPanel statusPane1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JPanel statusPane2 = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        JPanel statusPane = new JPanel(new BorderLayout());

        statusBar = new JProgressBar();
        statusBar.setMinimum(0);
        statusBar.setMaximum(100);

        applyButton = new JButton(ServerTranslation.translate("save.and.close"));
        applyButton.setActionCommand("APPLY");
        applyButton.addActionListener(this);
        applyButton.setMnemonic(KeyEvent.VK_A);
        statusPane2.add(statusBar);
        lineNumberLabel = new JLabel();
        statusPane1.add(lineNumberLabel);
        lineNumberLabel.setText("1 : 1");
        statusPane1.add(applyButton);

        // The east side holds the caret position label and the apply button; the west side holds
        // the progress bar.
        statusPane.add(statusPane1, BorderLayout.EAST);
        statusPane.add(statusPane2, BorderLayout.WEST);

        getContentPane().add(splitPane, BorderLayout.CENTER);
        getContentPane().add(statusPane, BorderLayout.SOUTH);

        // create a Filechooser
        createChooser();
        // index the text pane's actions by name for the edit menu
        createActionTable(textPane);

        // construct the menubar
        fileMenu = createFileMenu();
        editMenu = createEditMenu();
        JMenuBar mb = new JMenuBar();
        mb.add(fileMenu);
        mb.add(editMenu);
        setJMenuBar(mb);

        mb.setEnabled(false);
        // Both branches go through setFile, which loads the file and stores its path in
        // properties. loadCurrentPolicyFile runs last, so the editor always ends up showing
        // current_policy.acu.
        String filename = getOpenInEditorPolicyFile();
        if ((filename != null) && (filename.length() != 0)) {
            File f = new File(filename);
            setFile(f.getAbsolutePath());
        }
        loadCurrentPolicyFile();

        // The first load has just been parsed inside restore, so the text starts out counted as
        // parsed.
        editorTextParsingPerformed = true;
        addLineNumbers();
        // Paint the caret position on every move. The timer is scheduled last, once textPane, doc
        // and the log exist.
        timer.schedule(new DelayedParsingTask(this), msParsingDelay, msParsingDelay);
    }

    /**
     * If the parser manager reports no working database connection, an error dialog is shown and
     * doExit runs. In stand-alone mode that ends the JVM.
     */
    private void ensureDbIsWorking() {
        boolean dbOk = ParserManager.getManager().checkDbConnection();
        if (!dbOk) {
            JOptionPane.showMessageDialog(this, "The db connection failed! Try clicking \"Apply Settings\" and run the \"Access Control Policy Editor\" again.",
                    "Error", JOptionPane.ERROR_MESSAGE);
            doExit();
        }
    }

    public void saveProperties() {
        properties.store();
    }

    public void setUserTable(String value) {
        properties.setProperty("userTable", value);
    }

    public void setProjectTable(String value) {
        properties.setProperty("projectTable", value);
    }

    public void setOpenInEditorPolicyFile(String value) {
        properties.setProperty("policyFile", value);
    }

    public String getUserTable() {
        return properties.getProperty("userTable");
    }

    private String getOpenInEditorPolicyFile() {
        return properties.getProperty("policyFile");
    }

    protected void addAction(AbstractAction act) {
        actiones.add(act);
    }

    protected void enableActions() {
        setActionsEnabled(true);
    }

    protected void disableActions() {
        setActionsEnabled(false);
    }

    /**
     * Disabling the actions also resets the progress bar to 0 and makes it indeterminate, which
     * signals that work is running; enabling stops the animation.
     */
    private void setActionsEnabled(boolean b) {
        int size = actiones.size();
        for (int i = 0; i < size; i++) {
            AbstractAction act = actiones.elementAt(i);
            act.setEnabled(b);
        }
        if (!b) {
            setStatusBar(0);
            startStatusBar();
        } else {
            stopStatusBar();
        }
    }

    private void setStatusBar(int value) {
        statusBar.setValue(value);
    }

    private void startStatusBar() {
        statusBar.setIndeterminate(true);
    }

    private void stopStatusBar() {
        statusBar.setIndeterminate(false);
    }

    private JMenu createEditMenu() {
        JMenu menu = new JMenu(ServerTranslation.translate("edit"));
        JMenuItem menuItem = null;
        menu.setMnemonic('E');

        // Undo and redo are bound to ctrl Z and ctrl Y. Only redoAction is registered with
        // addAction, so only redo is switched by setActionsEnabled.
        undoAction = new UndoAction(this);
        undoAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("ctrl Z"));
        menu.add(undoAction);
        redoAction = new RedoAction(this);
        redoAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("ctrl Y"));
        menu.add(redoAction);
        addAction(redoAction);
        menu.addSeparator();

        // These actions comes from the DefaultEditorKit.
        Action action = getActionByName(DefaultEditorKit.cutAction);
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("ctrl X"));
        menuItem = menu.add(action);
        menuItem.setText("Cut");

        action = getActionByName(DefaultEditorKit.copyAction);
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("ctrl C"));
        menuItem = menu.add(action);
        menuItem.setText("Copy");

        action = getActionByName(DefaultEditorKit.pasteAction);
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("ctrl V"));
        menuItem = menu.add(action);
        menuItem.setText("Paste");

        menu.addSeparator();
        action = getActionByName(DefaultEditorKit.selectAllAction);
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("ctrl A"));
        menuItem = menu.add(action);
        menuItem.setText("Select All");

        return menu;
    }

    protected JMenu createFileMenu() {
        JMenu menu = new JMenu(ServerTranslation.translate("menu.file"));
        menu.setMnemonic('F');
        open = new OpenAction(fileChooser, this);
        menu.add(open);
        addAction(open);

        save = new SaveAction(fileChooser, this);
        menu.add(save);
        addAction(save);

        saveas = new SaveAsAction(fileChooser, this);
        menu.add(saveas);
        addAction(saveas);

        menu.addSeparator();

        LoadPolicyAction lpa = new LoadPolicyAction(this, ServerTranslation.translate("open") + " "
                + ServerTranslation.translate("current.policy"), currentACUPolicyFile);
        menu.add(lpa);
        JMenu policySubmenu = new JMenu(ServerTranslation.translate("predifined.policies"));
        menu.add(policySubmenu);
        // ensure that files with default in their name appear first in the menu
        List<File>policyFiles=new ArrayList<File>();
        List<File>nonDefaultPolicyFiles=new ArrayList<File>();
        // Only names ending in .acu or .ACU are listed. The whole path is lowercased and searched
        // for "default", so for example Default_Strict.acu goes into the first group and is listed
        // before every other file.
        for (File acuFile : TelnebexConfig.getPredefinedACUPolicyDir().listFiles()) {
            if (acuFile.getName().endsWith(".acu") || acuFile.getName().endsWith(".ACU")) {
                if(acuFile.toString().toLowerCase().contains("default")){
                    policyFiles.add(acuFile);
                } else {
                    nonDefaultPolicyFiles.add(acuFile);
                }
            }
        }
        // Files whose path holds "default" come first, in listFiles order, followed by the rest in
        // the same order.
        policyFiles.addAll(nonDefaultPolicyFiles);
        
        for(File acuFile : policyFiles){
            lpa = new LoadPolicyAction(this, getOpenACUFileMenuEntryTitle(acuFile), acuFile);
            policySubmenu.add(lpa);
            addAction(lpa);
        }
        menu.addSeparator();
        JMenuItem exit = new JMenuItem("Quit", KeyEvent.VK_Q);
        exit.setActionCommand("EXIT");
        exit.addActionListener(this);
        menu.add(exit);
        return menu;
    }

    /**
     * Builds the menu text from the first line that starts with POLICYTITLE after trimming. For
     * example, POLICYTITLE = "Strict" gives Strict: everything after the first '=' is kept,
     * trimmed and stripped of quotes. The result is prefixed with the translated "open" text. If
     * reading fails, the file name is used instead.
     */
    private String getOpenACUFileMenuEntryTitle(File acuFile) {
        String title = acuFile.getName();
        try {
            FileReader fr = new FileReader(acuFile);
            BufferedReader btr = new BufferedReader(fr);
            String titleLine = "";
            // The loop stops at a line starting with POLICYTITLE. If a file has none, the loop
            // ends at the end of the file and the menu entry falls back to the file name.
            while (!titleLine.startsWith("POLICYTITLE")) {
                String line = btr.readLine();
                if (line == null) {
                    break;
                }
                titleLine = line.trim();
            }
            if (titleLine.startsWith("POLICYTITLE")) {
                title = titleLine.substring(titleLine.indexOf('=') + 1).trim();
                title = title.replace("\"", "");
            }
            fr.close();
        } catch (Exception e) {
            logger.error(e, e);
        }
        title = ServerTranslation.translate("open") + " " + title;
        return title;
    }

    private void addLineNumbers() {
        // Update the row and column label whenever the caret moves
        textPane.addCaretListener(new CaretListener() {

            public void caretUpdate(CaretEvent e) {
                int row = getRow(e.getDot(), (JTextComponent) e.getSource());
                int column = getColumn(e.getDot(), (JTextComponent) e.getSource());
                lineNumberLabel.setText(row + " : " + column);
            }
        });
    }// addLineNumbers

    /*
     * Get the row number at the caret location.
     */
    private static int getRow(int pos, JTextComponent editor) {
        // Walks backwards one row at a time. Each step jumps to the row start and then one
        // character before it, until the offset drops below 1. For "ab\ncd" at pos 4: getRowStart
        // gives 3, so offs becomes 2 and rn becomes 1; getRowStart(2) gives 0, so offs becomes -1
        // and rn becomes 2. Rows are counted on screen, so a wrapped line counts as several rows.
        int rn = (pos == 0) ? 1 : 0;
        try {
            int offs = pos;
            while (offs > 0) {
                offs = Utilities.getRowStart(editor, offs) - 1;
                rn++;
            }
        } catch (BadLocationException e) {
            logger.error(e, e);
        }
        return rn;
    }

    /*
     * Get the column number at the caret location.
     */
    private static int getColumn(int pos, JTextComponent editor) {
        // Column is the distance from the start of the row plus one. For "ab\ncd" at pos 4, the
        // row start is 3, so the column is 2. A position that cannot be mapped gives -1.
        try {
            return pos - Utilities.getRowStart(editor, pos) + 1;
        } catch (BadLocationException e) {
            logger.error(e, e);
        }
        return -1;
    }

    @Override
    public void keyTyped(KeyEvent e) {
        return;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Handles ctrl combinations typed in the text pane. Ctrl-S writes only while Save is
        // enabled, which is the case only for files in the user-defined policy directory.
        if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0) {
            if (e.getKeyCode() == KeyEvent.VK_Z) {
                if (undo.canUndo()) {
                    undo.undo();
                }
            } else if (e.getKeyCode() == KeyEvent.VK_Y) {
                if (undo.canRedo()) {
                    undo.redo();
                }
            } else if (e.getKeyCode() == KeyEvent.VK_S) {
                if (save.isEnabled()) {
                    save.write(getCurrentOpenACUFile());
                }
            } else if (e.getKeyCode() == KeyEvent.VK_Q) {
                doExit();
            }
        }
    }

    /**
     * Detaches the listeners from the old document, so edits to it no longer mark changes or feed
     * the undo manager, before attaching them to the new one.
     */
    private void setNewDoc(StyledDocument newdoc) {
        if (doc != null) {
            doc.removeDocumentListener(this);
            doc.removeUndoableEditListener(this);
        }

        doc = newdoc;
        textPane.setStyledDocument(doc);
        doc.addUndoableEditListener(this);
        doc.addDocumentListener(this);
    }

    private void createChooser() {
        fileChooser = new JFileChooser(TelnebexConfig.getConfigDir());
        fileChooser.addChoosableFileFilter(new ExtensionFileFilter("txt", ServerTranslation.translate("text.files")));
        fileChooser.addChoosableFileFilter(new ExtensionFileFilter("acu", ServerTranslation.translate("acu.rule.files")));
        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setDialogTitle(ServerTranslation.translate("select.rule.file"));
        fileChooser.setMultiSelectionEnabled(false);
    }

    private void clearLog() {
        changeLog.setForeground(Color.BLACK);
        changeLog.setText("");
    }

    protected void log(String msg) {
        changeLog.setForeground(Color.BLACK);
        writeLog(msg);
    }

    /**
     * Each line of msg starts on a new row prefixed with [hh:mm:ss]. Blank lines add only the line
     * break. For example "a\n\nb" gives three rows, and only the first and third are stamped.
     */
    private void writeLog(String msg) {
        String[] lines = msg.split("\n");
        for (String line : lines) {
            Date now = new Date(System.currentTimeMillis());
            changeLog.append("\n");
            if (line.trim().length() > 0) {
                String hours = getTwoDigitNumber(now.getHours());
                String minutes = getTwoDigitNumber(now.getMinutes());
                String seconds = getTwoDigitNumber(now.getSeconds());
                changeLog.append("[" + hours + ":" + minutes + ":" + seconds + "] ");
                changeLog.append(line);
            }
        }
    }

    /**
     * Pads single digits, so 7 becomes "07" and 12 stays "12".
     */
    private String getTwoDigitNumber(int number) {
        if (number < 10) {
            return "0" + number;
        }
        return "" + number;
    }

    protected void error(String msg) {
        // JTextArea has one foreground colour, so the whole log turns red, not just this message.
        changeLog.setForeground(Color.RED);
        writeLog(msg);
    }

    protected String getCurrentOpenACUFileName() {
        return ACUFileName;
    }

    protected File getCurrentOpenACUFile() {
        return new File(getCurrentOpenACUFileName());
    }

    /**
     * Stores the name, updates Save, persists the path, and only then reloads. restore reads
     * ACUFileName, so the order matters.
     */
    protected void setFile(String file) {
        ACUFileName = file;
        updateSaveAction();
        setOpenInEditorPolicyFile(file);
        saveProperties();
        restore();
    }

    /**
     * Same bookkeeping as setFile, but leaves the document, title and Save state untouched.
     */
    private void setFileNoDisplayUpdate(String file) {
        ACUFileName = file;
        setOpenInEditorPolicyFile(file);
        saveProperties();
    }

    protected void updateSaveAction() {
        save.setEnabled(currentPolicyFileIsFromUserDefinedPoliciesDir());
    }

    private boolean currentPolicyFileIsFromUserDefinedPoliciesDir() {
        File policyFile = new File(ACUFileName);
        return fileIsFromUserdefinedACUDir(policyFile);
    }

    /**
     * Compares the parent directory's absolute path with the user-defined policy directory as
     * exact strings, so a file in a subfolder of that directory does not match.
     */
    protected boolean fileIsFromUserdefinedACUDir(File file) {
        String fileCatalog = file.getParentFile().getAbsolutePath();
        String configCatalog = TelnebexConfig.getUserDefinedCUPolicyDir().getAbsolutePath();
        return fileCatalog.equals(configCatalog);
    }

    public void loadCurrentPolicyFile() {
        File currentPolicyFile = new File(TelnebexConfig.getConfigDir(), "current_policy.acu");
        setFile(currentPolicyFile.getAbsolutePath());
    }

    /**
     * Reloads and reparses the file, clears the changed mark, and resets the title, which also
     * removes any asterisk. Undo history from the previous document is discarded, and both undo
     * and redo are disabled.
     */
    public void restore() {
        initDocument(ACUFileName);
        setFileChanged(false);
        this.setTitle(ServerTranslation.translate("access.control.editor") + " - " + ACUFileName);

        undo = new UndoManager();
        undoAction.setEnabled(false);
        redoAction.setEnabled(false);
    }

    public void setFileChanged(boolean b) {
        // The asterisk is appended only on the change from false to true, so repeated edits do not
        // stack markers.
        if (!fileChanged && b) {
            setTitle(getTitle() + " * ");
        }
        fileChanged = b;
    }

    public boolean isFileChanged() {
        return fileChanged;
    }

    protected String getText() {
        return textPane.getText();
    }

    protected void initDocument(String file) {
        logger.debug("loading policy file " + file);
        clearLog();
        if (attributes == null) {
            attributes = initAttributes();
        }
        StyledDocument doc = new DefaultStyledDocument();
        // The text is inserted before setNewDoc attaches the listeners, so loading a file neither
        // marks it as changed nor creates undo edits.
        load(doc, getLines(read(file)));
        setNewDoc(doc);
        parseEditorText();
    }

    private void load(StyledDocument doc, String[] lines) {
        int len = lines.length;
        try {
            for (int i = 0; i < len; i++) {
                // Each piece is appended at the current end of the document with the shared
                // monospace attributes.
                doc.insertString(doc.getLength(), lines[i], attributes);
            }

        } catch (BadLocationException ble) {
            error(ServerTranslation.translate("could.not.insert.initial.text"));
        } catch (Exception e) {
            error(ServerTranslation.translate("could.not.insert.initial.text"));
        }
    }
// load

    private String read(String file) {

        String content = "";
        try {
            FileInputStream fis = new FileInputStream(new File(file));
            byte[] bytes;
            try {
                bytes = new byte[fis.available()];
                fis.read(bytes);
            } finally {
                fis.close();
            }
            content = new String(bytes);
        } catch (Exception ex) {
            error(ex.toString());
        }
        // Drop carriage returns so that only "\n" separates lines in the text pane

        return StringUtils.replace(content, "\r", "");
    }

    private String[] getLines(String content) {
        // With returnDelims set to true, each newline is its own token: "a\n\nb" gives a, \n, \n,
        // b. Appending the tokens in order rebuilds the text exactly, and empty content gives an
        // empty array.
        StringTokenizer ls = new StringTokenizer(content, "\n", true);
        Vector<String> lines = new Vector<String>();
        while (ls.hasMoreTokens()) {
            String next = ls.nextToken();
            lines.addElement(next);
        }

        return lines.toArray(new String[0]);
    }

    private SimpleAttributeSet initAttributes() {
        SimpleAttributeSet attrs = new SimpleAttributeSet();
        StyleConstants.setFontFamily(attrs, "New Courier");
        StyleConstants.setFontSize(attrs, 14);
        return attrs;
    }

    private void createActionTable(JTextComponent textComponent) {
        actions = new HashMap<String, Action>();
        Action[] actionsArray = textComponent.getActions();
        for (Action action : actionsArray) {
            actions.put((String) action.getValue(Action.NAME), action);
        }
    }

    private Action getActionByName(String name) {
        return actions.get(name);
    }

    /**
     * Runs the parser in test mode on the whole editor text. Only a clean parse writes the
     * temporary file and enables Apply; any exception disables Apply and shows the parser message.
     */
    protected void parseEditorText() {

        clearLog();
        log("Parsing ACU Rules");

        String text = getText();
        try {

            ParserManager.getManager().setTest(true);
            ParserManager.getManager().parseString(text);
            log("Parsing done without errors");
            saveToTempFile();
            applyButton.setEnabled(true);
        } catch (Exception e) {
            applyButton.setEnabled(false);
            error(ServerTranslation.translate("unable.to.parse") + ": " + e.getMessage());
        }
    }

    /**
     * Overwrites the temporary file with the current text, encoded with the platform default
     * charset.
     */
    private void saveToTempFile() throws Exception {
        if (temporaryACUFile.exists()) {
            temporaryACUFile.delete();
        }
        FileOutputStream fileout = new FileOutputStream(temporaryACUFile);
        try {
            String text = getText();
            byte[] bytes = text.getBytes();
            fileout.write(bytes);
        } finally {
            fileout.close();
        }
    }

    public void disableGUI() {
        fileMenu.setEnabled(false);
        editMenu.setEnabled(false);
        textPane.setEnabled(false);
    }

    public void enableGUI() {
        fileMenu.setEnabled(true);
        editMenu.setEnabled(true);
        textPane.setEnabled(true);
    }

    protected static boolean isStandAlone() {
        return standAlone;
    }

    /**
     * Does nothing when a frame already exists, so launch then returns the open editor. The
     * divider is set after the frame is visible, giving 90% of the height to the text.
     */
    private static void createAndShowGUI(boolean sa) {
        standAlone = sa;
        if (null == frame) {
            frame = new PolicyEditor();
            if (frame.exited) {
                frame = null;
                return;
            }
            frame.addWindowListener(frame);
            frame.setIconImages(Resource.getTelnebexServerIcons());
            frame.pack();
            frame.setLocation(100, 100);
            frame.setVisible(true);
            frame.splitPane.setDividerLocation(.9);
            // Closing the window is left to windowClosing, so every close goes through doExit.
            frame.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        }
    }

    public static void main(String args[]) {
        createAndShowGUI(true);
    }

    /**
     * Returns null when the database check made the constructor exit.
     */
    public static PolicyEditor launch() {
        createAndShowGUI(false);
        return frame;
    }

    /**
     * Any insert or removal disables Apply until the text parses again, and records when the
     * change happened.
     */
    private void textChanged(DocumentEvent e) {

        setFileChanged(true);
        applyButton.setEnabled(false);
        editorTextParsingPerformed = false;
        msTimeWhenEditorTextLastWasChanged = new Date().getTime();
    }

    @Override
    public void changedUpdate(DocumentEvent arg0) {
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        textChanged(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        textChanged(e);
    }

    @Override
    public void undoableEditHappened(UndoableEditEvent e) {
        // Records the edit and refreshes the enabled state of the undo and redo menu items from
        // the updated manager.
        undo.addEdit(e.getEdit());
        undoAction.updateUndoState();
        redoAction.updateRedoState();
        setFileChanged(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // EXIT comes from the Quit menu item and APPLY from the apply button; any other command is
        // ignored.
        if (e.getActionCommand().equals("EXIT")) {
            doExit();
        } else if (e.getActionCommand().equals("APPLY")) {

            try {
                // Copies the last parsed text over the current policy and regenerates from it.
                // On failure the error is shown and the editor stays open without updating the server.
                FileUtils.copy(temporaryACUFile, currentACUPolicyFile);
                SecurityAndExtensionBeanBuilder.createProxyCode(false);
                SecurityAndExtensionBeanBuilder.createExtension(false);
                ParserManager.getManager().parse(currentACUPolicyFile);
            } catch (Exception e1) {
                logger.error(e1, e1);
                error(ServerTranslation.translate("unable.to.update.server") + ": " + e1);
                return;
            }

            updateServerAndCloseEditor();
        }
    }

    /**
     * A result of -1 from UpdateManager means failure and its message is logged in red. Both
     * outcomes then show the deploy warning and close the editor. Only an exception keeps the
     * editor open, restoring the file name, the changed flag, the actions and the GUI.
     */
    private void updateServerAndCloseEditor() {

        int result = 0;
        String currentPolicyFile = getCurrentOpenACUFileName();
        boolean wasFileChanged = fileChanged;
        boolean done = false;
        clearLog();
        disableActions();
        disableGUI();

        log(ServerTranslation.translate("updating.server"));

        try {
            result = UpdateManager.getManager().update();
            done = result != -1;
            if (done) {
                log(UpdateManager.getManager().getMessage());
            } else {
                error(UpdateManager.getManager().getMessage());
            }
            JOptionPane.showMessageDialog(this, "The new ACU rules have not been deployed yet.\nPlease click \"Apply Settings\" in the configuration tool main window to deploy the new ACU rules", "Warning", JOptionPane.WARNING_MESSAGE);
            doExit();
        } catch (Exception ex) {
            error(ServerTranslation.translate("unable.to.update.server") + ": " + ex);
            setFileNoDisplayUpdate(currentPolicyFile);
            fileChanged = wasFileChanged;
            enableActions();
            enableGUI();
            updateSaveAction();
            logger.error(ex, ex);
        }
    }

    @Override
    public void windowActivated(WindowEvent arg0) {
    }

    @Override
    public void windowClosed(WindowEvent arg0) {
    }

    @Override
    public void windowClosing(WindowEvent arg0) {
        doExit();
    }

    /**
     * Cancels the parsing timer and persists properties before leaving. In stand-alone mode
     * System.exit ends the JVM, so the line clearing frame only takes effect when the editor is
     * embedded.
     */
    private void doExit() {
        try {
            exited = true;
            if (timer != null) {
                timer.cancel();
            }
            saveProperties();
            if (isStandAlone()) {
                System.exit(0);
            } else {
                dispose();
            }
            frame = null;
        } catch (Exception ex) {
            logger.error(ex, ex);
        }

    }

    @Override
    public void windowDeactivated(WindowEvent arg0) {
    }

    @Override
    public void windowDeiconified(WindowEvent arg0) {
    }

    @Override
    public void windowIconified(WindowEvent arg0) {
    }

    @Override
    public void windowOpened(WindowEvent arg0) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
        return;
    }
}// PolicyEditor
