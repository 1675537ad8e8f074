/*
 * Runs one installation step on a separate thread, chosen by the target passed to the constructor.
 * INSTALL runs the install batch file with the argument apply through CommandExecutor, and
 * UPDATE_CATALOG_RDF runs the catalog.rdf.copy target of the Ant build file install.xml in the
 * config directory. Failures are logged and may be reported in a warning dialog, and the inherited
 * executing flag is cleared when the run ends.
 */
package telnebex.server.configuration;

import java.io.File;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JOptionPane;

import telnebex.server.admin.FileOp;
import telnebex.server.service.CommandExecutor;
import telnebex.server.translation.ServerTranslation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class InstallScripts extends TelnebexThread {

	
  	private static final String CATALOG_RDF_COPY = "catalog.rdf.copy";
	/**
	 * Set at construction; run dispatches on it and logs an error for any value it does not
	 * handle.
	 */
	public targets antTarget;
  	
  	public enum targets {
  		INSTALL, UPDATE_CATALOG_RDF
  	}

	private static Log logger = LogFactory.getLog(InstallScripts.class);	

	protected InstallScripts(targets target, ConfigurationTool configurationTool ) {
		super();
		this.antTarget = target;
		this.configurationTool = configurationTool;
	}
	
	/**
	 * Synchronized, so overlapping calls on the same instance run one after the other. The
	 * argument list passed on is always empty, so the executed command is the batch file path
	 * followed by apply.
	 */
	@Override
	public synchronized void run() {
		 LinkedList<String> shellScriptArguments = new LinkedList<String>();
		 logger.debug("[ScriptExecutor " + antTarget);
		 
		try {
		
			switch (antTarget) {
			case INSTALL:
				runInstallShellScript(shellScriptArguments);
				break;
			case UPDATE_CATALOG_RDF:
				runInstallAntScript(CATALOG_RDF_COPY);
				break;
			default:
				logger.error("Unknown ant target called");
				break;
			}
		
		}catch(Exception e) {
			logger.error(e,e);
			// The dialog is shown only for exceptions carrying a non-empty message; the rest are
			// only logged.
			if (e.getMessage() != null && e.getMessage().length() > 0) {
				JOptionPane.showMessageDialog(null,FileOp.getRootCauseOfError(e),ServerTranslation.translate(375) + "!",JOptionPane.WARNING_MESSAGE);
			}
		}
		executing=false;
		logger.debug("ScriptExecutor ]");
	}

	private void runInstallShellScript(LinkedList<String> arguments) throws Exception {
		executing = true;
		CommandExecutor executor = new CommandExecutor();
		Vector<String> command = new  Vector<String>();
		command.add(TelnebexConfig.getInstallBatchFile().getPath());
		
		if (null != arguments && arguments.size() > 0) {
			command.addAll(arguments);
		}
		// apply is always the last argument, placed after any extra arguments.
		command.add("apply");
		executor.executeCmd(command.toArray(new String[] {}), configurationTool , message);
		executing=false;
	}
	
	
	private  void runInstallAntScript(String target) throws Exception {
		if(target == null) target = "";
		File buildFile = new File(TelnebexConfig.getConfigDir(),"install.xml");
		Project p = new Project();
		p.fireBuildStarted();
		p.setUserProperty("ant.file", buildFile.getAbsolutePath());
		p.init();
		ProjectHelper helper = ProjectHelper.getProjectHelper();
		p.addReference("ant.projectHelper", helper);	
		helper.parse(p,buildFile);
		
		// If executeTarget throws, fireBuildFinished is skipped and the exception reaches the
		// handler in run.
		p.executeTarget(target);
		p.fireBuildFinished(null);
	}

}
