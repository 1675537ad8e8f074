package telnebex.server.service;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import telnebex.api.utils.StringUtils;
import telnebex.api.utils.XMLUtils;
import telnebex.server.configuration.ConfigurationTool;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.translation.ServerTranslation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>CommandExecutor</code> provides a boilerplate for other
 * classes that need to execute a file or wish to make calls to the
 * Operating System. In all cases that <code>CommandExecutor</code>
 * is used, a string array is sent to the OS, except where noted below.
 * The calling code is held up until the process is complete.
 */
public class CommandExecutor extends TelnebexConfig {
	/**
	 * Holds the last line read when a call failed.
	 */
	public String errorMessage = "";
	public String line;
	public String encoding;
	public String commandStr;
	public int exitCode = 0;

	StringBuffer messages;
	BufferedReader stdout, stderr;
	boolean error, logStdErr;
	private String failLine;
	ConfigurationTool configurationTool;
	public Process runTimeProcess;
	/**
	 * A case-insensitive substring match on any stderr line fails the command. The first two
	 * entries also log a message naming the user directory.
	 */
	public static String[] _ERROR_MSG = {
		"The name specified is not recognized as",
		"Bad command or file name",
		"fatal error:",
		"Error #2: The system cannot find the file specified",
		"Error #3: The system cannot find the path specified."};

	private static Log logger = LogFactory.getLog(CommandExecutor.class);

	public String getMessage() {
		return messages.toString();
		}


	/**
	 * Executes <code>executeCmd(command, null, null, null)</code>
	 * @param command command array string
	 * @return outcome
	 */
	public String executeCmd(String[] command) throws Exception {
		return executeCmd(command, null, null, null);
		}

	/**
	 * Executes <code>executeCmd(command, null, null, encoding)</code>
	 * @param command command array string
	 * @param encoding an encoding scheme
	 * @return outcome
	 */
	public String executeCmd(String[] command, String encoding) throws Exception {
		return executeCmd(command, null, null, encoding);
		}

	/**
	 * Executes <code>executeCmd(command, configurationTool, message, null)</code>
	 * @param command command array string
	 * @param configurationTool the configuration tool that is running this command
	 * @param message status message set on the configuration tool on success
	 * @return outcome
	 */
	public String executeCmd(String[] command,ConfigurationTool configurationTool,String message) throws Exception {
		return executeCmd(command, configurationTool, message, null);
		}

	/**
	 * Executes <code>executeCmd(command, configurationTool, message, encoding, true)</code>,
	 * logging stderr as errors
 	 * @param command command array string
	 * @param configurationTool the configuration tool that is running this command
	 * @param message status message set on the configuration tool on success
	 * @param encoding an encoding scheme
	 * @return outcome
	 */
	public String executeCmd(String[] command,ConfigurationTool configurationTool,String message,String encoding) throws Exception {
		return executeCmd(command, configurationTool, message, encoding, true);
		}

        /**
	 * Runs a command on the Operating System and waits for it to finish.
	 * If an encoding is given, only the first element of the command is
	 * executed and the rest is written to the process's standard input
	 * in that encoding.
	 * @param command command array string
	 * @param configurationTool the configuration tool that is running this command
	 * @param message status message set on the configuration tool on success
	 * @param encoding an encoding scheme
	 * @param logStdErr whether any strings written to stderr should be logged as errors
	 * @return standard output of the command
	 */
	public String executeCmd(String[] command, ConfigurationTool configurationTool,
				 String message, String encoding, boolean logStdErr) throws Exception {
	// A null tool keeps the one set by an earlier call.
	if(configurationTool != null)
		this.configurationTool = configurationTool;
	this.encoding = encoding;
	this.logStdErr = logStdErr;
	// Per-call state is reset because one instance can run several commands.
	messages = new StringBuffer();
	line = "";
	stdout = null;
	stderr = null;
	exitCode = 0;
	error = false;
	failLine = "";
    commandStr = StringUtils.arrayToString(command,"\"", "\"", " ");
    String msg = "Exec=" + commandStr;
	logger.info(msg);
	try {
	    // With an encoding, only command[0] is executed and the other elements go to standard
	    // input.
	    if(encoding != null)
			runTimeProcess = Runtime.getRuntime().exec(new String[] {command[0]},null,TelnebexProperties.getServerHome());
		else
			runTimeProcess = Runtime.getRuntime().exec(command,null,TelnebexProperties.getServerHome());
		System.out.flush();
		System.err.flush();
		if(encoding != null) {
			/*
			 * With an encoding, the command arguments are passed
			 * on standard in instead of on the command line.
			 */
			BufferedWriter in = new BufferedWriter(
			     new OutputStreamWriter(runTimeProcess.getOutputStream(), encoding));
			// Joins the arguments from element 1 on, each quoted and separated by spaces.
			String encmd = StringUtils.arrayToString(command, "\"", "\"", " ", 1);
			in.write(encmd, 0, encmd.length());
			in.flush();
			// Closing standard input marks the end of the arguments for the process.
			in.close();
			}
		// Need to do stderr and stdout at the same time
		Thread errThread = new Thread(new Runnable() {
			public void run() {
				try {
					readStdErr();
					}
				catch(Exception e) {
					error = true;
					}
				}
			});
		errThread.start();
		readStdOut();
		logger.info("Waiting for process...");
		runTimeProcess.waitFor();
		errThread.join();
		logger.info("Process exited!");
		if(runTimeProcess!=null) {
			try {
				exitCode = runTimeProcess.exitValue();
				}
			catch (IllegalThreadStateException ie){
			}
			}

		if(messages.length()>0)
		    logger.info(messages.toString());

		// Fails on a non-zero exit, or when the stderr thread stopped on an error or a trapped
		// message.
		if(exitCode!=0 || error) {
		    if(exitCode!=0) {
			logger.error("Fatal Process Exit "+exitCode+"...");
			}

		    throw new Exception(ServerTranslation.translate(96)+":\n"+commandStr);
		    }
		}
	catch (Exception e) {
		// Any failure, including the one thrown above, reaches the caller only as the translated
		// message with the command.
		errorMessage = failLine;
		line = ServerTranslation.translate(96)+":\n"+commandStr;
	   	throw new Exception(line);
		}
	// The status message is set only when the command succeeded.
	setStatus(message);
	return messages.toString();
	}

	private void readStdErr() throws Exception {
		if(encoding != null) {
			stderr = new BufferedReader(new InputStreamReader(runTimeProcess.getErrorStream(), encoding));
			} else {
				stderr = new BufferedReader(new InputStreamReader(runTimeProcess.getErrorStream()));
				}
		logger.debug("Reading stderr...");
		String errLine;
		Exception trapped = null;
		try {
			while ((errLine = stderr.readLine()) != null) {
				
				if ( errLine.trim().length() > 0 )
				{
					if (logStdErr)
						logger.error("Error while executing \""+commandStr+"\" :"+errLine);
					if (trapped == null) {
						failLine = errLine;
						try {
							trapError(errLine);
							}
						catch (Exception e) {
							trapped = e;
							}
						}
			    }
			    
			}
			}
		finally {
			stderr.close();
			}
		if (trapped != null) throw trapped;
	    }

	private void readStdOut() throws IOException {
		if(encoding != null) {
			stdout = new BufferedReader(new InputStreamReader(runTimeProcess.getInputStream(), encoding));
			} else {
				stdout = new BufferedReader(new InputStreamReader(runTimeProcess.getInputStream()));
				}
		logger.debug("Reading stdout...");
		while ((line = stdout.readLine()) != null) {
			if ( line.trim().length() > 0 )
				messages.append(line+"\n");
		    }
		stdout.close();
	    }


	/**
	 * Throws an exception if the line contains one of the known
	 * OS error messages.
	 */
	public void trapError(String line) throws Exception {
		// Example: a line "bad command or file name" matches entry 1, logs message 97 with the
		// user directory, then throws.
		if(line == null) return;
		for(int x=0;x<_ERROR_MSG.length;x++) {
		    if(line.toUpperCase().indexOf(_ERROR_MSG[x].toUpperCase())>=0) {
		        if(x<=1) {
    		        Object[] params = {getUserDir().getPath()};
    	       	    String msg = ServerTranslation.translate(97, params);
    	       	    logger.error(line+"\n"+msg);
		            }
		        else
		            logger.error(line);
		        throw new Exception(line);
		        }
		    }
		}

	/**
	 * Runs a command and waits for it to finish
	 * @param command command array string
	 */
	public void executeConsole(String[] command) throws Exception {
		line = "";
		messages = new StringBuffer();
		stdout = null;
		stderr = null;
		exitCode = 0;
		error = false;
		String cmd = StringUtils.arrayToString(command,"\"", "\"", " ");
		String msg = "Exec=" + cmd;
		logger.info(msg);
		try {
			runTimeProcess = Runtime.getRuntime().exec(command,null,TelnebexProperties.getServerHome());
			System.out.flush();
			System.err.flush();
			stderr = new BufferedReader(new InputStreamReader(runTimeProcess.getErrorStream()));
			logger.debug("Reading stderr...");
			new Thread(new Runnable() {
				public void run() {
					try {
						while ((line = stderr.readLine()) != null) {
						    if(line.trim().length()>0) messages.append(line+"\n");
						    }
						stderr.close();
						}
					catch(Exception e) {
						error = true;
						}
					}
				}).start();
				
			if(error)
		       	    throw new Exception(ServerTranslation.translate(96)+":\n"+cmd);

			stdout = new BufferedReader(new InputStreamReader(runTimeProcess.getInputStream()));
			logger.debug("Reading stdout...");
			String outLine;
			while ((outLine = stdout.readLine()) != null) {
				if(outLine.trim().length()>0) messages.append(outLine+"\n");
				}
			stdout.close();
			logger.info("Waiting for process...");
			runTimeProcess.waitFor();
			logger.info("Process exited!");
			if(runTimeProcess!=null) {
				try {
					exitCode = runTimeProcess.exitValue();
					}
				catch (IllegalThreadStateException ie){
					}
				}

			if(exitCode!=0) {
				logger.error("Fatal Process Exit "+exitCode+"...");
				if(messages.length()>0) logger.error(messages.toString());
		       	    	throw new Exception(ServerTranslation.translate(96)+":\n"+cmd);
				}
			}
		catch (Exception e) {
			errorMessage = messages.toString();
			line = ServerTranslation.translate(96)+":\n"+cmd;
			throw new Exception(line);
			}
		}

	/**
	 * Runs a command with a script written to its standard input
	 * @param command command array string
	 * @param script script command
	 * @return outcome
	 */
	public Object executeConsole(String[] command, String script) throws Exception {
		line = "";
		messages = new StringBuffer();
		stdout = null;
		stderr = null;
		exitCode = 0;
		error = false;
		String cmd = StringUtils.arrayToString(command,"\"", "\"", " ");
	    String msg = "Exec=" + cmd + " " + script;
		logger.info(msg);
		try {
			runTimeProcess = Runtime.getRuntime().exec(command,null,TelnebexProperties.getServerHome());
			System.out.flush();
			System.err.flush();

			BufferedWriter in = new BufferedWriter(
			     new OutputStreamWriter(runTimeProcess.getOutputStream()));
			in.write(script, 0, script.length());
			in.flush();
			// Closing standard input tells the process that the script is complete.
			in.close();

			stderr = new BufferedReader(new InputStreamReader(runTimeProcess.getErrorStream()));
			logger.debug("Reading stderr...");
			new Thread(new Runnable() {
				public void run() {
					try {
						while ((line = stderr.readLine()) != null) {
						    if(line.trim().length()>0) messages.append(line+"\n");
						    }
						stderr.close();
						}
					catch(Exception e) {
						error = true;
						}
					}
				}).start();
				
			if(error)
		       	    throw new Exception(ServerTranslation.translate(96)+":\n"+cmd+" "+script);

			stdout = new BufferedReader(new InputStreamReader(runTimeProcess.getInputStream(), XMLUtils.defaultEncoding));
			logger.debug("Reading stdout...");
			// Stdout is read to its end before waitFor, so the process cannot block on a full
			// pipe.
			while ((line = stdout.readLine()) != null) {
				if(line.trim().length()>0) messages.append(line+"\n");
				}
			stdout.close();
			logger.info("Waiting for process...");
			runTimeProcess.waitFor();
			logger.info("Process exited!");
			if(runTimeProcess!=null) {
				try {
					exitCode = runTimeProcess.exitValue();
					}
				catch (IllegalThreadStateException ie){
					}
				}

			if(exitCode!=0) {
				logger.error("Fatal Process Exit "+exitCode+"...");
				if(messages.length()>0) logger.error(messages.toString());
		       	    	throw new Exception(ServerTranslation.translate(96)+":\n"+cmd+" "+script);
				}
			}
		catch (Exception e) {
			errorMessage = messages.toString();
			line = ServerTranslation.translate(96)+":\n"+cmd+" "+script;
			throw new Exception(line);
			}

		return messages.toString();

		}

	/**
	 * Runs a command with a script written to its standard input and
	 * checks that it produced the result file
	 * @param command command array string
	 * @param script script command
	 * @param resultFile the expected result file
	 * @return outcome result file
	 */
	public File executeConsole(String[] command, String script, File resultFile) throws Exception {
		line = "";
		messages = new StringBuffer();
		stdout = null;
		stderr = null;
		exitCode = 0;
		error = false;
		String cmd = StringUtils.arrayToString(command,"\"", "\"", " ");
		// Kept apart because resultFile may be set to null before the catch builds its message.
		String resultPath = resultFile.getPath();
		String msg = "Exec=" + cmd + " " + resultFile.getPath() + " " + script;
		logger.info(msg);
		
		try {
			runTimeProcess = Runtime.getRuntime().exec(command,null,TelnebexProperties.getServerHome());
			System.out.flush();
			System.err.flush();

			BufferedWriter in = new BufferedWriter(
			     new OutputStreamWriter(runTimeProcess.getOutputStream()));
			in.write(script, 0, script.length());
			in.flush();
			in.close();

			stderr = new BufferedReader(new InputStreamReader(runTimeProcess.getErrorStream()));
			logger.debug("Reading stderr...");
			new Thread(new Runnable() {
				public void run() {
					try {
						while ((line = stderr.readLine()) != null) {
						    if(line.trim().length()>0) messages.append(line+"\n");
						    }
						stderr.close();
						}
					catch(Exception e) {
						error = true;
						}
					}
				}).start();
				
			if(error)
		       	    throw new Exception(ServerTranslation.translate(96)+":\n"+cmd+" "+resultFile.getPath()+" "+script);

			stdout = new BufferedReader(new InputStreamReader(runTimeProcess.getInputStream()));
			logger.debug("Reading stdout...");
			String outLine;
			while ((outLine = stdout.readLine()) != null) {
				if(outLine.trim().length()>0) messages.append(outLine+"\n");
				}
			stdout.close();
			logger.info("Waiting for process...");
			runTimeProcess.waitFor();
			logger.info("Process exited!");
			if(runTimeProcess!=null) {
				try {
					exitCode = runTimeProcess.exitValue();
					}
				catch (IllegalThreadStateException ie){
					}
				}

			if(exitCode!=0) {
				logger.error("Fatal Process Exit "+exitCode+"...");
				if(messages.length()>0) logger.error(messages.toString());
		       	    	throw new Exception(ServerTranslation.translate(96)+":\n"+cmd+" "+resultFile.getPath()+" "+script);
				}

			// A missing path or a directory fails with message 99.
			if(resultFile.exists()) {
				if(!resultFile.isFile()) resultFile = null;
				}
			else
				resultFile = null;
			if(resultFile == null) {
				Object[] params = {cmd};
		       	    	throw new Exception(ServerTranslation.translate(99, params));
				}
			}
		catch (Exception e) {
			errorMessage = messages.toString();
			line = ServerTranslation.translate(96)+":\n"+cmd+" "+resultPath+" "+script;
			throw new Exception(line);
			}

		return resultFile;
		}

	public int getExitCode() {
	    return exitCode;
	    }

	public void setStatus(String message) {
	    // Without a configuration tool this does nothing.
	    if(configurationTool != null) configurationTool.setStatus(message);
	    }

}
