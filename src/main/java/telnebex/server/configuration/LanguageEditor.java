/*
 * Provides a Swing editor for translation files: a tree lists the server and webview language
 * directories, and the selected file's text is edited in a text area beside it. Every source file
 * gets a sibling .ansi working copy holding the readable text; save writes that copy in the file's
 * own encoding and rewrites the source file in ISO-8859-1 with non-Latin-1 values escaped.
 * currentNode ties the tree selection to save, undo and search, and each LanguageNode keeps its
 * unsaved text and caret position, so edits survive switching files until they are saved or
 * undone.
 */
package telnebex.server.configuration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import telnebex.api.utils.StringUtils;
import telnebex.api.utils.SystemProperties;
import telnebex.server.admin.FileOp;
import telnebex.server.resource.Resource;
import telnebex.server.translation.ServerTranslation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LanguageEditor extends TelnebexConfig implements TreeSelectionListener, KeyListener, ActionListener {

  /**
   * Set only by main; when true, closing the window or pressing Close ends the process instead of
   * disposing the window.
   */
  private static boolean ExitOnClose = false;
  /**
   * Last search term, kept between searches so the next prompt starts with it.
   */
  private String expression = "";
  private JFrame editor;
  private JTextArea languageText;
  private JTree tree;
  JButton saveButton;
  JButton undoButton;
  /**
   * Node whose text is in languageText; null until the first file is selected, and Save, Undo and
   * Search do nothing while it is null.
   */
  private LanguageNode currentNode;
  private static Log logger = LogFactory.getLog(LanguageEditor.class);
  

  public static void main(String[] args) {
    setStandAlone();
    ExitOnClose = true;
    boolean exit = true;
    // The switch has only a default branch, so every argument count opens the editor; exit is
    // cleared on success so the open window keeps the process running, and a failed construction
    // ends it with status 1.
    switch (args.length) {
      default:
        try {
          new LanguageEditor();
          exit = false;
        }
        catch (Exception e) {
          logger.error(e,e);
          if (exit) System.exit(1);
        }
    }
    if (exit) System.exit(0);
  }




  public LanguageEditor() throws Exception {
    browse();
  }

  public void browse() throws Exception {
	  
	  new Resource();

	  
    DefaultMutableTreeNode root = new DefaultMutableTreeNode(ServerTranslation.translate("edit.translations"));
    DefaultTreeModel treeModel = new DefaultTreeModel(root);
    tree = new JTree(treeModel);
    tree.addTreeSelectionListener(this);
    tree.setShowsRootHandles(true);
    JScrollPane treeScroll = new JScrollPane(tree);
    treeScroll.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15), BorderFactory.createLineBorder(Color.GRAY)));

    languageText = new JTextArea();
    languageText.setFont(new Font("SansSerif", Font.PLAIN, 12));
    languageText.setEditable(true);
    languageText.setLineWrap(false);
    languageText.setWrapStyleWord(false);
    languageText.setFocusable(true);
    languageText.addKeyListener(this);
    JScrollPane textScroll = new JScrollPane(languageText);
    textScroll.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15), BorderFactory.createLineBorder(Color.GRAY)));

    JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    splitPane.setLeftComponent(treeScroll);
    splitPane.setRightComponent(textScroll);
    // The tree gets the first 500 pixels of the window width.
    splitPane.setDividerLocation(500);


    saveButton = new JButton(ServerTranslation.translate("save"));
    saveButton.setActionCommand("SAVE");
    saveButton.addActionListener(this);
    saveButton.setToolTipText(ServerTranslation.translate(ServerTranslation.translate(855)));
    // Save and Undo start disabled; typing, or selecting a file with unsaved changes, enables
    // them.
    saveButton.setEnabled(false);
    undoButton = new JButton(ServerTranslation.translate("undo"));
    undoButton.setActionCommand("UNDO");
    undoButton.addActionListener(this);
    undoButton.setToolTipText(ServerTranslation.translate(266));
    undoButton.setEnabled(false);
    JButton searchButton = new JButton(ServerTranslation.translate(955));
    searchButton.setActionCommand("SEARCH");
    searchButton.addActionListener(this);
    searchButton.setToolTipText(ServerTranslation.translate(956));
    searchButton.setEnabled(true);
    JButton closeButton = new JButton(ServerTranslation.translate(495));
    closeButton.setActionCommand("CLOSE");
    closeButton.addActionListener(this);
    closeButton.setToolTipText(ServerTranslation.translate(856));

    JPanel buttonPane = new JPanel();
    buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
    buttonPane.add(Box.createHorizontalGlue());
    buttonPane.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
    buttonPane.add(saveButton);
    buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
    buttonPane.add(undoButton);
    buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
    buttonPane.add(searchButton);
    buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
    buttonPane.add(closeButton);


    editor = new JFrame();
    if (ExitOnClose) {
      editor.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }
    else {
      editor.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }
    editor.setTitle("Language Pack Editor");
    editor.setIconImages(Resource.getTelnebexServerIcons());
    editor.getContentPane().add(splitPane, BorderLayout.CENTER);
    editor.getContentPane().add(buttonPane, BorderLayout.SOUTH);
    editor.pack();
    
    if (SystemProperties.isWindowsPlatform()) {
  		editor.setBounds(Swinger.getPosition(1024, 700));
    } else {
  		editor.setBounds( new Rectangle(1024, 700));
  		editor.setLocationRelativeTo(null); 
    };
    // The tree's two top branches are the server and webview language directories, labelled with
    // their canonical paths; expandTree then opens every node so all files are visible at once.
    DefaultMutableTreeNode server = new DefaultMutableTreeNode(getServerLanguagesDir().getCanonicalPath());
    root.add(server);
    buildtree(getServerLanguagesDir().listFiles(), server);
    DefaultMutableTreeNode client = new DefaultMutableTreeNode(getWebviewLanguagesDir().getCanonicalPath());
    root.add(client);
    buildtree(getWebviewLanguagesDir().listFiles(), client);
    expandTree(root);
    editor.setVisible(true);
  }


  /**
   * Recurses into directories and turns each other file into a leaf holding a LanguageNode. Files
   * with the ansi extension are skipped because they are the working copies of the others, so each
   * pair appears once.
   */
  private void buildtree(File[] files, DefaultMutableTreeNode parent) throws Exception {
    for (File file : files) {
      File unicode = file;
      if (!(unicode.isDirectory()) && FileOp.getExtension(unicode).equals("ansi")) continue;
      if (unicode.isDirectory()) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(unicode.getCanonicalPath());
        parent.add(node);
        buildtree(unicode.listFiles(), node);
      }
      else {
        String encoding = FileOp.getEncoding(unicode);
        // The working copy is the same path with the extension replaced by ansi; it is made by
        // copying the source file only when absent, so earlier edits kept in it survive.
        File ansi = new File(FileOp.setExtension(unicode, "ansi"));
        // Ensure ansi language file exists
        if (!ansi.exists()) {
          FileOp.copyFile(unicode, ansi);
        }
        boolean encoded;
        if (encoding == null) {
          logger.error("No encoding was specified in language file: " + unicode);
          // Default the encoding to the system encoding 
          encoding = System.getProperty("file.encoding");
          logger.debug("Defaulting to system value: " + encoding);
          encoded = false;
        }
        else {
          encoded = true;
        }
        // The working copy, not the source file, supplies the text shown for editing.
        String value = FileOp.fileToString(ansi, encoding);
        if (!(encoded)) {
          // Add the default encoding header
          value = "encoding = " + encoding + "\n\n" + value;
        }
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(new LanguageNode(encoding, value, unicode, ansi));
        parent.add(node);
      }
    }
  }



  /**
   * depthFirstEnumeration visits every node, and each node's path is expanded, so the whole tree
   * opens.
   */
  private void expandTree(DefaultMutableTreeNode root) {
    Enumeration<TreeNode> e = root.depthFirstEnumeration();
    while (e.hasMoreElements()) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
      tree.expandPath(new TreePath(node.getPath()));
    }
  }



  /**
   * Per-file edit state: value is the text currently held for the file, original is the text as
   * last loaded or saved, and position is the caret to restore when the file is selected again.
   * update makes value the new baseline and undo returns to it.
   */
  private class LanguageNode {

    private String encoding;
    private String value;
    private String original;
    private File unicode;
    private File ansi;
    private int position = 0;

    private LanguageNode(String encoding, String value, File unicode, File ansi) {
      this.encoding = encoding;
      this.value = value;
      this.original = value;
      this.unicode = unicode;
      this.ansi = ansi;
    }

    private String getEncoding() {
      return encoding;
    }

    private void setValue(String value) {
      this.value = value;
    }

    private String getValue() {
      return value;
    }

    private File getUnicode() {
      return unicode;
    }

    private File getAnsi() {
      return ansi;
    }

    private void setPosition(int position) {
      this.position = position;
    }

    private int getPosition() {
      return position;
    }

    private void update() {
      original = value;
    }

    private void undo() {
      value = original;
    }

    private boolean hasChanged() {
      return !(value.equals(original));
    }

    /**
     * Unlike hasChanged, compares the live text area rather than value, so the answer depends on
     * which file's text is on screen when it is called.
     */
    private boolean canUndo() {
      String text = languageText.getText();
      return !(text.equals(original));
    }



    /**
     * Supplies the leaf's label in the tree: display name, a colon, then the file name.
     */
    public String toString() {
      return FileOp.getDisplayName(unicode) + ": " + unicode.getName();  
    }
  }




  /**
   * Writes the edited text twice: unchanged to the working copy in the node's encoding, and
   * rebuilt line by line to the source file; then the text becomes the node's new baseline and
   * both buttons are disabled.
   */
  private void save() throws Exception {
    String text = languageText.getText();
    /*
     * 1. Update LanguageNode and write ansi file.
     */
    currentNode.setValue(text);
    FileOp.writeFile(currentNode.getAnsi(), text, currentNode.getEncoding());
    /*
     * 2. write unicode
     */
    StringBuffer properties = new StringBuffer();
    // StringTokenizer drops empty tokens, so blank lines are not written to the source file.
    StringTokenizer pt = new StringTokenizer(text, "\n");
    while (pt.hasMoreTokens()) {
      String line = pt.nextToken();
      // Lines without = pass through unchanged. Otherwise the split is at the first =, so a=b=c
      // gives key a and value b=c, written as a = b=c with both sides trimmed.
      int pos = line.indexOf("=");
      if (pos < 0) {
        properties.append(line + "\n");
      }
      else {
        String key = line.substring(0, pos).trim();
        String value = line.substring(pos+1).trim();
        // Values outside ISO Latin-1 are escaped so the result can be stored in ISO-8859-1 below.
        if (!StringUtils.isISOLatin1(value)) {
          value = StringUtils.unicodeEscape(value);
        }
        properties.append(key);
        properties.append(" = ");
        properties.append(value + "\n");
      }
    }
    FileOp.writeFile(currentNode.getUnicode(), properties.toString(), "ISO-8859-1");
    currentNode.update();
    saveButton.setEnabled(false);
    undoButton.setEnabled(false);
  }



  private void undo() throws Exception {
    currentNode.undo();
    languageText.setText(currentNode.getValue());
    // The restored text may be shorter than the stored caret position, so Math.min clamps it; for
    // example a stored position of 120 with 80 characters of text puts the caret at 80.
    languageText.setCaretPosition(Math.min(currentNode.getPosition(), languageText.getDocument().getLength()));
    languageText.requestFocusInWindow();
    undoButton.setEnabled(false);
  }



  private void search() throws Exception {
    String lastExpression = "";
    String message; 
    boolean found = false;
    while (expression != null) {
      // The prompt is prefilled with the current term; an empty answer re-prompts, and Cancel
      // returns null and ends the loop.
      expression = JOptionPane.showInputDialog(editor, ServerTranslation.translate(957) + ":", expression);
      if ("".equals(expression)) continue;
      if (expression == null) break;
      // Case-insensitive by upper-casing both strings, and starting one character past the caret;
      // select leaves the caret at the end of the match, so each round moves on to the next
      // occurrence.
      int position = languageText.getText().toUpperCase().indexOf(expression.toUpperCase(), languageText.getCaretPosition()+1);
      if (position < 0) {
        // Message 958 is used once at least one match was found in this search, 959 when none was.
        if (found) {
          message = ServerTranslation.translate(958) + ".";
        }
        else {
          message = ServerTranslation.translate(959) + ".";
        }
        JOptionPane.showMessageDialog(editor, message, ServerTranslation.translate(955), JOptionPane.INFORMATION_MESSAGE);
        break;
      }
      languageText.setCaretPosition(position);
      languageText.select(position, position + expression.length());
      languageText.requestFocusInWindow();
      found = true;
      if (expression != null) lastExpression = expression;
    }
    // Resets expression to the last term that was found, or to empty if none was; Cancel left it
    // null, which would otherwise keep the while loop from running on the next search.
    expression = lastExpression;
  }



  // TreeSelectionListener Interface
  public void valueChanged(TreeSelectionEvent event) {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode)event.getPath().getLastPathComponent();
    LanguageNode langnode = (node.getUserObject() instanceof LanguageNode) ? (LanguageNode)node.getUserObject() : null;
    // Only leaves holding a LanguageNode switch the editor; the root and directory nodes are
    // ignored. The outgoing node first stores the on-screen text and caret, so unsaved edits are
    // kept in memory.
    if (node.isLeaf() && langnode != null) {
      if (currentNode != null) {
        currentNode.setValue(languageText.getText());
        currentNode.setPosition(languageText.getCaretPosition());
      }
      languageText.setText(langnode.getValue());
      languageText.setCaretPosition(langnode.getPosition());
      languageText.requestFocusInWindow();
      currentNode = langnode;
      // canUndo runs after the text area was loaded with this node's value, so here it gives the
      // same answer as hasChanged.
      if (langnode.hasChanged()) {
        if (langnode.canUndo()) {
          undoButton.setEnabled(true);
        }
        saveButton.setEnabled(true);
      }
      else {
        undoButton.setEnabled(false);
        saveButton.setEnabled(false);
      }
    }
  }






  // KeyListener Interface
  public void keyTyped(KeyEvent e) {
    // Any typed key enables both buttons, whether or not the text actually changed.
    saveButton.setEnabled(true);
    undoButton.setEnabled(true);
  }



  public void keyPressed(KeyEvent e) {}



  public void keyReleased(KeyEvent e) {}






  // ActionListener Interface
  public void actionPerformed(ActionEvent event) {
    String command = event.getActionCommand();
    logger.debug("Command: " + command);
    // Save errors are shown in a dialog, while Undo and Search errors are only logged.
    if (command.equals("CLOSE")) {
      if (ExitOnClose) {
        System.exit(0);
      }
      else {
        editor.dispose();
      }
    }
    else if (command.equals("SAVE")) {
      if (currentNode != null) {
        try {
          save();
        }
        catch (Exception e) {
          logger.error(e,e);
          JOptionPane.showMessageDialog(editor, e.toString(), ServerTranslation.translate("save"), JOptionPane.ERROR_MESSAGE);
        }
      }
    }
    else if (command.equals("UNDO")) {
      if (currentNode != null) {
        try {
          undo();
        }
        catch (Exception e) {
          logger.error(e,e);
        }
      }
    }
    else if (command.equals("SEARCH")) {
      if (currentNode != null) {
        try {
          search();
        }
        catch (Exception e) {
          logger.error(e,e);
        }
      }
    }
  }
}
