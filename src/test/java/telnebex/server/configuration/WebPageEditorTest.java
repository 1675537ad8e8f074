package telnebex.server.configuration;

import static org.junit.Assert.assertFalse;

import java.awt.event.WindowEvent;
import java.io.File;

import org.junit.Test;

import telnebex.api.utils.FileUtils;

public class WebPageEditorTest {

  /** Closing the editor from the title bar (under a display) removes its preview copy, as its exit button does. */
  @Test
  public void closingTheWindowRemovesThePreview() throws Exception {
    File page = File.createTempFile("telnebex", ".html");
    page.deleteOnExit();
    FileUtils.writeAll(page, "<html></html>");
    File preview = new File(page.getParentFile(), "~" + page.getName());
    FileUtils.writeAll(preview, "<html></html>");

    WebPageEditor editor = new WebPageEditor(page, "page");
    editor.dispatchEvent(new WindowEvent(editor, WindowEvent.WINDOW_CLOSING));

    assertFalse(preview.exists());
  }
}
