package telnebex.server.analysis;

import java.io.File;
import java.util.Vector;

import telnebex.server.admin.FileOp;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.service.CommandExecutor;
import telnebex.server.translation.ServerTranslation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CubeEngine extends TelnebexConfig {
  // The time out value for cube tables, in seconds.
  public static String _timeout = "600";

  private static Log logger = LogFactory.getLog(CubeEngine.class);

  /**
   * Converts the seconds string to milliseconds, so "600" gives 600000. A non-numeric value throws
   * NumberFormatException.
   */
  public static int getCubeTimeout() {
    // Return the timeout in milliseconds
    return Integer.parseInt(_timeout) * 1000;
  }

  /**
   * Execute a list of Cube commands...
   *
   * @param command
   * @param script
   * @param dstFile
   * @return The output of the executed commands.
   * @throws Exception
   */
  public static Object executeCubeOp(String[] command, String script, File dstFile) throws Exception {
    Object output = null;
    // Setup a command executor
    CommandExecutor cmdExecutor = new CommandExecutor();
    //Execute the list of commands
    try {
      output = cmdExecutor.executeConsole(command, script, dstFile);
    } catch (Exception e) {
      // With a zero exit code the exception is reported here. With a non-zero code it is dropped
      // so that the switch below reports the more specific cause.
      String msg = ServerTranslation.translate(0) + ": " + cmdExecutor.errorMessage;
      if (cmdExecutor.getExitCode() == 0) throw new Exception(msg);
    }
    // Check for any error codes.
    int exitValue = cmdExecutor.getExitCode();

    // Each known exit code maps to a translated message, and codes 53 and 1008 share one message.
    // Unknown codes are reported as "num. <code>".
    if (exitValue != 0) {
      String errMsg;
      switch (exitValue) {
        case 1:
          errMsg = ServerTranslation.translate(3);
          break;  //cantOpenCube
        case 2:
          errMsg = ServerTranslation.translate(43);
          break;  //cantImportCube
        case 30:
          errMsg = ServerTranslation.translate(44);
          break; //cantExportCube
        case 31:
          errMsg = ServerTranslation.translate(10);
          break; //cantOpenTable
        case 33:
          errMsg = ServerTranslation.translate(45);
          break; //cantExportFile
        case 34:
          errMsg = ServerTranslation.translate(13);
          break; //cantConstructTable
        case 36:
          errMsg = ServerTranslation.translate(15);
          break; //cantOpenTableNameException
        case 37:
          errMsg = ServerTranslation.translate(16);
          break; //cantConstructTableNameException
        case 51:
          errMsg = ServerTranslation.translate(19);
          break; //cantFindCubeVarNameException
        case 52:
          errMsg = ServerTranslation.translate(20);
          break; //cantFindCubeDimNameException
        case 53:
          errMsg = ServerTranslation.translate(21);
          break; //cantConstructCubeDimException
        case 1001:
          errMsg = ServerTranslation.translate(46);
          break; //wrongNumberOfArguments
        case 1002:
          errMsg = ServerTranslation.translate(47);
          break; //wrongNumberOfDerivedArguments
        case 1003:
          errMsg = ServerTranslation.translate(48);
          break; //missingVariableNameException
        case 1004:
          errMsg = ServerTranslation.translate(29);
          break; //severeMemoryError
        case 1005:
          errMsg = ServerTranslation.translate(49);
          break; //badSummaryStatistic
        case 1006:
          errMsg = ServerTranslation.translate(24);
          break; //AllMissingDataException
        case 1007:
          errMsg = ServerTranslation.translate(25);
          break; //SumOfFrequenciesException
        case 1008:
          errMsg = ServerTranslation.translate(21);
          break; //cantConstructCubeDimException
        default:
          errMsg = "num. " + exitValue;
      }
      throw new Exception(ServerTranslation.translate(0) + ": " + errMsg);
    }
    return output;
  }

  /**
   * Synchronized so that no two callers run the unique-name lookup at the same time.
   */
  private static synchronized String generateUniqeCubeName() throws Exception {
    return telnebex.server.admin.FileOp.getUniqueFile(null, "Cube-", null).getName();
  }

  /**
   * Execute the cube creator program.
   *
   * @param program
   * @param f
   * @param name
   * @return A file array of two: the first is the info, the second the Cube.
   * @throws Exception
   */
  public static File[] executeCubeCreator(String program, File f, String name) throws Exception {
    // Switches start with '-' where the path separator is '/', and with '/' otherwise.
    String switchChar = (File.separator.equals("/")) ? "-" : "/";
    String fileSeparator = File.separator;
    String outDir = telnebex.server.configuration.TelnebexConfig.getTemporaryDir().toString();
    String tmpDir = TelnebexConfig.getTemporaryDir().toString() + fileSeparator + "cube";
    // Create the tmp directory for the cube creator 
    File dir = new File(tmpDir);
    if ((!dir.exists()) || dir.isFile()) {
      dir.mkdir();
    }
    // Create a unique name for the cube if needed
    if ((name == null) || name.equals("")) {
      name = generateUniqeCubeName();
    }
    // Create the return value 
    File[] result = null;

    // Setup the arguments vector
    CommandExecutor cmdExecutor = new CommandExecutor();
    //Execute the list of commands
    Vector command = new Vector();
    command.add(program);
    command.add(switchChar + "outDir=" + outDir);
    command.add(switchChar + "tmpDir=" + tmpDir);
    command.add(switchChar + "destName=" + name);
    // The input is passed by canonical path so that the external program does not depend on the
    // server's working directory.
    command.add(switchChar + "publish=" + f.getCanonicalPath());

    try {
      cmdExecutor.executeConsole((String[]) command.toArray(new String[0]));
    } catch (Exception e) {
      String msg = ServerTranslation.translate(0) + ": " + cmdExecutor.errorMessage;
      // A zero exit code with an exception is fatal. Otherwise the error is only logged, and the
      // exit code is checked below.
      if (cmdExecutor.getExitCode() == 0) throw new Exception(msg);
      logger.error(msg);
    } finally {
      // Runs on success and failure alike. File.delete removes a directory only if the program
      // left it empty.
      dir.delete();  // delete the temporary directory "cube"
    }

    // Check for any error codes.
    int exitValue = cmdExecutor.getExitCode();
    if (exitValue != 0) {
      String errMsg;
      switch (exitValue) {
        case 1:
          errMsg = ServerTranslation.translate(3);
          break; //cantOpenCube
        case 2:
          errMsg = ServerTranslation.translate(4);
          break; //usage
        default:
          errMsg = "num. " + exitValue;
      }
      throw new Exception(ServerTranslation.translate(0) + ": " + errMsg);
    } else {
      // Success! Create the returnedFile array.
      result = new File[2];
      // The expected outputs in outDir are <name>.xml and <name>_C1.<cube suffix>. For example,
      // Cube-7 gives Cube-7.xml and Cube-7_C1.<suffix>.
      result[0] = new File(outDir + System.getProperty("file.separator") + name + ".xml");
      result[1] = new File(outDir + System.getProperty("file.separator") + name + "_C1." + TelnebexConfig.NSDcubeSuffix);
      // Both files must exist even when the exit code is 0. A missing file is reported by name.
      if (!result[0].exists()) {
        throw new Exception(ServerTranslation.translate(0) + ": " + ServerTranslation.translate(50) +
                " " + name + ".xml");
      } else if (!result[1].exists()) {
        throw new Exception(ServerTranslation.translate(0) + ": " + ServerTranslation.translate(50) +
                " " + name + "_C1." + TelnebexConfig.NSDcubeSuffix);
      }
    }

    return result;
  }
}
