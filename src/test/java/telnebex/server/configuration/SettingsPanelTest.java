/*
 * Drives SettingsPanel directly from a temporary properties file, and through the server panel of
 * the ConfigurationTool instance in the tests that need a display. Values are changed with
 * setComponentValue and checked by calling validate on the matching settings entry. Tests that
 * change the shared server panel put back the original values and validate them again in finally,
 * so later tests see the panel as it was.
 */
package telnebex.server.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

import telnebex.api.utils.FileUtils;
import telnebex.server.translation.ServerTranslation;

public class SettingsPanelTest {

  /** A settings tab read from its file: placeholders filled in, the container combo keeps its value. */
  @Test
  public void readsTheSettingsOfATab() throws Exception {
    File file = File.createTempFile("telnebex", ".properties");
    file.deleteOnExit();
    // @server.home@ is a placeholder that the panel fills with the canonical install directory, so
    // the expected data directory is that directory plus data.
    FileUtils.writeAll(file, "jboss.bind.address=127.0.0.1\nserver.container=jboss\n"
        + "server.datadirectory=@server.home@/data\n");

    SettingsPanel panel = new SettingsPanel(file, null, "Server", 'S');

    // Both sides pass through File.getPath, so the separator matches the platform.
    assertEquals(new File(TelnebexConfig.getInstallDir().getCanonicalPath(), "data").getPath(),
        panel.getComponentValue(TelnebexProperties.SERVER_DATADIRECTORY));
    assertEquals("jboss", panel.getComponentValue(TelnebexProperties.SERVER_CONTAINER));
  }

  /** The server tab of the configuration tool (under a display): its database fields validate against the database. */
  @Test
  public void onlyTheLicenceIsInErrorOnTheServerTab() throws Exception {
    SettingsPanel server = ConfigurationTool.getInstance().getServerPanel();
    assertTrue(server.getSettingsEntry(TelnebexProperties.SIGNATURE).isAlerted()); // no licence is shipped
    // Exactly one alerted entry, the signature, means every other field on the tab, database
    // fields included, validated.
    assertEquals(1, server.getNumAlertedEntries());
  }

  /** A port moved twice frees the first new value for another setting. */
  @Test
  public void aPortMovedTwiceIsFreeAgain() throws Exception {
    SettingsPanel server = ConfigurationTool.getInstance().getServerPanel();
    String web = server.getComponentValue(TelnebexProperties.SERVER_PORT_BIND);
    String invoker = server.getComponentValue(TelnebexProperties.JBOSS_JRMP_INVOKER_PORT);
    try {
      // The web port moves to 18380, then to 18381, then the invoker port takes 18380. Its
      // validate passes only if the panel released 18380 when the web port moved again.
      server.setComponentValue(TelnebexProperties.SERVER_PORT_BIND, "18380");
      server.validate(server.getSettingsEntry(TelnebexProperties.SERVER_PORT_BIND));
      server.setComponentValue(TelnebexProperties.SERVER_PORT_BIND, "18381");
      server.validate(server.getSettingsEntry(TelnebexProperties.SERVER_PORT_BIND));
      server.setComponentValue(TelnebexProperties.JBOSS_JRMP_INVOKER_PORT, "18380");
      server.validate(server.getSettingsEntry(TelnebexProperties.JBOSS_JRMP_INVOKER_PORT));
    } finally {
      server.setComponentValue(TelnebexProperties.SERVER_PORT_BIND, web);
      server.validate(server.getSettingsEntry(TelnebexProperties.SERVER_PORT_BIND));
      server.setComponentValue(TelnebexProperties.JBOSS_JRMP_INVOKER_PORT, invoker);
      server.validate(server.getSettingsEntry(TelnebexProperties.JBOSS_JRMP_INVOKER_PORT));
    }
  }

  /** With the shared database (the default) the database port is still checked. */
  @Test
  public void aDatabasePortMustBeANumber() throws Exception {
    SettingsPanel server = ConfigurationTool.getInstance().getServerPanel();
    String port = server.getComponentValue(TelnebexProperties.DATABASE_PORT);
    // A non-numeric port must make validate throw IllegalArgumentException with the translated
    // port message. fail() raises an AssertionError, which this catch does not take.
    server.setComponentValue(TelnebexProperties.DATABASE_PORT, "x");
    try {
      server.validate(server.getSettingsEntry(TelnebexProperties.DATABASE_PORT));
      fail();
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(ServerTranslation.translate("please.enter.valid.port")));
    } finally {
      // Restoring and validating again leaves the entry in a valid state for the other tests on
      // the same panel.
      server.setComponentValue(TelnebexProperties.DATABASE_PORT, port);
      server.validate(server.getSettingsEntry(TelnebexProperties.DATABASE_PORT));
    }
  }
}
