/*
 * Runs two policy-editor checks: a test-mode parse of the shipped default policy, and a save
 * through SaveAction that is made to fail. The failing save aims at a path beneath ACU.properties,
 * which is a regular file, so the file cannot be created and the editor must log the translated
 * unable.to.save text.
 */
package telnebex.server.acu;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JFileChooser;

import org.junit.Test;

import telnebex.api.utils.FileUtils;
import telnebex.server.acu.parser.ParserManager;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.service.TableControl;
import telnebex.server.translation.ServerTranslation;

public class PolicyEditorParsingTest {

  /** The editor's syntax check (test mode) on the shipped default policy. */
  @Test
  public void checksThePolicyText() throws Exception {
    // The policy is read from the configured predefined-policy directory, so this test depends on
    // the installation layout, not on test resources.
    String policy = FileUtils.readAll(new File(TelnebexConfig.getPredefinedACUPolicyDir(),
        "RestrictedData_DefaultPolicy.acu"));
    ParserManager.getManager().setTest(true);
    ParserManager.getManager().parseString(policy);
    assertNotNull(ParserManager.getManager().getResult().value);
  }

  /** A save that fails is reported in the editor's log (under a display, with the database). */
  @Test
  public void aFailedSaveIsReported() throws Exception {
    TelnebexProperties.isRunTime = true;
    new TableControl().init();
    File settings = new File(TelnebexConfig.getConfigDir(), "ACU.properties");
    // The settings text is kept so the finally block can write it back whatever happens while the
    // editor is open.
    String kept = FileUtils.readAll(settings);
    PolicyEditor editor = PolicyEditor.launch();
    try {
      new SaveAction(new JFileChooser(), editor, "save", false).write(new File(settings, "policy.acu"));
      assertTrue(editor.changeLog.getText(), editor.changeLog.getText().contains(ServerTranslation.translate("unable.to.save")));
    } finally {
      // Runs even when the assertion fails: the editor is closed first, then the kept settings
      // text is written back.
      editor.windowClosing(null);
      FileUtils.writeAll(settings, kept);
    }
  }
}
