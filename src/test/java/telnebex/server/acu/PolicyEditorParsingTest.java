package telnebex.server.acu;

import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.junit.Test;

import telnebex.api.utils.FileUtils;
import telnebex.server.acu.parser.ParserManager;
import telnebex.server.configuration.TelnebexConfig;

public class PolicyEditorParsingTest {

  /** The editor's syntax check (test mode) on the shipped default policy. */
  @Test
  public void checksThePolicyText() throws Exception {
    String policy = FileUtils.readAll(new File(TelnebexConfig.getPredefinedACUPolicyDir(),
        "RestrictedData_DefaultPolicy.acu"));
    ParserManager.getManager().setTest(true);
    ParserManager.getManager().parseString(policy);
    assertNotNull(ParserManager.getManager().getResult().value);
  }
}
