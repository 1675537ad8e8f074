/*
 * Opens the LanguageEditor, finds its visible frame by title among all AWT frames, and uses tree()
 * to reach the JTree inside it. The root's first child must be the server languages directory, and
 * that node's first child the English messages file.
 */
package telnebex.server.configuration;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import org.junit.Test;

/** The language editor (under a display) lists the server's language files. */
public class LanguageEditorTest {

  /**
   * Depth-first search that returns the first JTree found. Components that are not Containers
   * contribute no children, and null means no JTree in the subtree.
   */
  static JTree tree(Component c) {
    if (c instanceof JTree)
      return (JTree) c;
    for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
      JTree t = tree(child);
      if (t != null)
        return t;
    }
    return null;
  }

  @Test
  public void theTreeHoldsTheServerLanguageFiles() throws Exception {
    TelnebexConfig.getWebviewLanguagesDir().mkdirs(); // the webview's folder, which is not in this repo
    new LanguageEditor();
    Frame editor = null;
    for (Frame frame : Frame.getFrames())
      if ("Language Pack Editor".equals(frame.getTitle()) && frame.isVisible())
        editor = frame;
    // If no visible frame has the title, editor stays null, tree(null) returns null and this line
    // throws a NullPointerException.
    TreeModel model = tree(editor).getModel();
    Object server = model.getChild(model.getRoot(), 0);
    assertEquals(TelnebexConfig.getServerLanguagesDir().getCanonicalPath(), server.toString());
    assertEquals("English: messages_en.properties", model.getChild(server, 0).toString());
    editor.dispose();
  }
}
