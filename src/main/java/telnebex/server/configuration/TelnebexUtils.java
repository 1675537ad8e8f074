/*
 * Static helpers for the server configuration tool. They run the start, stop and cleanup batch
 * files and the service executable through CommandExecutor. They also pick a free port or service
 * name, parse the converter's list of formats, and format the current time. The class extends
 * TelnebexConfig, so the config getters and getProperty are called unqualified.
 * isServiceInstalled, isServiceRunning and getNextFreeService all rely on getServiceStatus, which
 * reads the service executable's "-status" output.
 */
package telnebex.server.configuration;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import telnebex.server.service.CommandExecutor;
import telnebex.server.service.LocalReboot;
import telnebex.server.translation.ServerTranslation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TelnebexUtils extends TelnebexConfig {

   final static String _WITHDEBUG = "debug";

   static Process process;

   static StringBuffer errs;

   static BufferedReader err;

   private static Log logger = LogFactory.getLog(TelnebexUtils.class);

   /**
    * Does nothing unless the container is JBoss. Otherwise it runs the run batch file and passes
    * the tool and message to the executor for progress reporting.
    */
   public static void start(ConfigurationTool configurationTool)
         throws Exception {
      if (containerIsJBoss()) {
         String message = "Server is starting. . .";
         String startcmd = TelnebexConfig.getRunBatchFile().getCanonicalPath();
         CommandExecutor cmd = new CommandExecutor();
         Vector<String> command = new Vector<String>();
         command.add(startcmd);
         cmd.executeCmd(command.toArray(new String[0]), configurationTool,
               message);
      }
   }

   /**
    * Runs LocalReboot on a new thread and returns at once, without waiting for the reboot.
    */
   public static void reboot(String home) throws Exception {
      LocalReboot reboot = new LocalReboot(home);
      Thread rebootthread = new Thread(reboot);
      rebootthread.start();
   }

   /**
    * Unlike start and cleanup, this is not limited to JBoss. If the stop file's path cannot be
    * resolved, the error is logged and no command is run.
    */
   public static void shutdown(ConfigurationTool configurationTool)
         throws Exception {
      String message = "Server is stopping. . .";
      String stopcmd = null;
      try {
         stopcmd = TelnebexConfig.getStopBatchFile().getCanonicalPath();
      } catch (IOException e) {
         logger.error(e, e);
      }
      if (null != stopcmd) {
         CommandExecutor cmd = new CommandExecutor();
         Vector<String> command = new Vector<String>();
         command.add(stopcmd);
         cmd.executeCmd(command.toArray(new String[0]), configurationTool,
               message);
      }

   }

   public static void cleanup(ConfigurationTool configurationTool)
         throws Exception {
      TelnebexUtils.cleanup(null, configurationTool);
   }

   /**
    * A non-null command replaces the default cleanup file, but the default path is still resolved
    * first, so an IOException there is thrown either way.
    */
   public static void cleanup(File command, ConfigurationTool configurationTool)
         throws Exception {
      if (containerIsJBoss()) {
         String message = "Uninstalling services. . .";
         String cleanup = TelnebexConfig.getCleanupBatchFile()
               .getCanonicalPath();
         if (command != null) {
            cleanup = command.getPath();
         }
         CommandExecutor cmd = new CommandExecutor();
         cmd.executeCmd(new String[] {cleanup}, configurationTool, message);
      }
   }

   /**
    * Returns oldPort if it is free. Otherwise, if oldPort is one of the common HTTP ports, it
    * tries the other common ports in order. After that it scans upward from oldPort. For example,
    * if 8080 is taken it tries 80, 88 and 8888, then 8080, 8081 and so on. Hashtable.contains
    * matches values, so takenPorts must hold the port strings as values.
    */
   public static String getNextFreePort(String ip,
         Hashtable<String, String> takenPorts, int oldPort) throws Exception {
      int port = oldPort;
      String portString = Integer.toString(port);
      LinkedHashMap<String, String> commonHttpPorts = new LinkedHashMap<String, String>();
      commonHttpPorts.put("80", "80");
      commonHttpPorts.put("88", "88");
      commonHttpPorts.put("8080", "8080");
      commonHttpPorts.put("8888", "8888");
      if (((false == takenPorts.contains(Integer.toString(port)))
            && canAddressBeBound(ip, portString))) {
         return portString;
      }
      if (commonHttpPorts.containsKey(portString)) {
         commonHttpPorts.remove(portString);
         Iterator<String> iter = commonHttpPorts.values().iterator();
         while (iter.hasNext()) {
            String httpPort = iter.next();
            if ((false == takenPorts.contains(httpPort))
                  && canAddressBeBound(ip, httpPort)) {
               return httpPort;
            }

         }
      }
      // The scan stops before getMaximumPort. If no port passes, the loop ends with portString set
      // to the last port checked.
      for (; port < TelnebexConfig.getMaximumPort(); port++) {
         portString = Integer.toString(port);
         logger.debug("Checking availability of " + ip + ":" + portString);
         if ((false == takenPorts.contains(Integer.toString(port)))
               && canAddressBeBound(ip, portString)) {
            logger.debug("Success! Using " + ip + ":" + portString);
            break;
         }
      }
      return portString;
   }

   /**
    * Tests a port by binding a ServerSocket to the address and closing it at once. Any failure
    * returns false: an unknown host, a non-numeric port or a port already in use.
    */
   public static boolean canAddressBeBound(String IP, String port) {
      ServerSocket socket = null;
      try {
         socket = new ServerSocket(Integer.parseInt(port), 0, InetAddress
               .getByName(IP));
         socket.setReuseAddress(true);
         socket.close();
         return true;
      } catch (Exception e) {
         return false;
      } finally {
         // Fallback close if not yet closed.
         try {
            if (socket != null)
               socket.close();
         } catch (Exception ex) {
            // No exception handling required here
         }
      }
   }

   /**
    * Strips a trailing "(n)" and then tries name(0), name(1) and so on up to name(998), returning
    * the first that is not installed. For example, "Svc(2)" gives pos1 3 and pos2 6, so
    * substring(0, 6 - 6 + 3) is "Svc". If all 999 names are taken it returns an empty string.
    */
   public static String getNextFreeService(String oldService) throws Exception {
      int extension = 0;
      int max = 999;
      // remove number in oldName (restore to original name)
      if (oldService.matches(".+\\((.+)\\)$")) {
         int pos1 = oldService.indexOf("(");
         int pos2 = oldService.indexOf(")") + 1;
         oldService = oldService.substring(0, oldService.length() - pos2
               + pos1);
      }
      // loop
      String service = (oldService + "(" + extension + ")");
      while (extension < max) {
         logger.debug("Checking for existance of nt service '" + service + "'");
         if (isServiceInstalled(service) == false) {
            logger.debug("Success! Using '" + service + "'");
            break;
         }
         service = (oldService + "(" + (++extension) + ")");
      }
      if (extension == max) {
         service = "";
      }
      return service;
   }

   // Permission is assumed if querying the service status does not fail
   public static boolean isUserPrivelegedToControlServices() {
      boolean permission = false;
      try {
         CommandExecutor cmd = new CommandExecutor();
         cmd.executeCmd(new String[] {
               TelnebexConfig.getTelnebexServiceExe().getPath(), "-status",
               getProperty(TelnebexConfig.SERVER_NTSERVICENAME)});
         permission = true;
      } catch (Exception e) {
         logger.error(e, e);
      }
      return permission;
   }

   public static boolean isServiceInstalled(String service) {
      // A status of 0 also stands for a failed query, so a service whose status cannot be read
      // counts as not installed.
      if (getServiceStatus(service) > 0) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean isServiceRunning(String service) {
      if (getServiceStatus(service) == 4) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Reads the single character one space after "Status:". For example, "Status: 4 (service is
    * running)" gives 4. Any exception, including output without that prefix or a character that is
    * not a digit, leaves the result 0.
    */
   public static int getServiceStatus(String service) {
      int status = 0;
      try {
         CommandExecutor cmd = new CommandExecutor();
         String out = cmd.executeCmd(new String[] {
               TelnebexConfig.getTelnebexServiceExe().getPath(), "-status",
               service});
         // out should look like this: "Status: 4 (service is running)"
         String exp = "Status:";
         int pos = 0;
         if ((pos = out.indexOf(exp)) >= 0) {
            status = Integer.parseInt(out.substring(
                  pos + exp.length() + 1, pos + exp.length() + 2));
         }
      } catch (Exception e) {
         // let it return 0
      }
      return status;
   }

   /**
    * Runs the converter with "queryFormat" and keeps each line that has a label, comment,
    * extension and format, separated by ";". Tokens after the fourth are ignored, and the arrays
    * keep the order label, comment, extension, format. If no line qualifies, it throws the
    * translated message 72.
    */
   public static Vector<String[]> getFormats() throws Exception {
      Vector<String[]> formats = new Vector<String[]>();
      CommandExecutor executor = new CommandExecutor();
      String result = (executor.executeCmd(new String[] {
            TelnebexConfig.getConverterExe().getPath(), "queryFormat"}));
      String extension = "";
      String format = "";
      String label = "";
      String comment = "";
      StringTokenizer lines = new StringTokenizer(result, "\n");
      while (lines.hasMoreTokens()) {
         String line = lines.nextToken();
         // The four fields are reset per line, so a line with fewer fields is skipped.
         // StringTokenizer also drops empty fields, so ";;" shifts the later values left.
         extension = "";
         format = "";
         label = "";
         comment = "";
         int count = 0;
         StringTokenizer types = new StringTokenizer(line, ";");
         while (types.hasMoreTokens()) {
            String token = types.nextToken();
            if (count == 0) {
               label = token;
            } else if (count == 1) {
               comment = token;
            } else if (count == 2) {
               extension = token;
            } else if (count == 3) {
               format = token;
            }
            count++;
         }
         if (((label.length() != 0) && (comment.length() != 0)
               && (extension.length() != 0) && (format.length() != 0))) {
            logger.debug("adding " + label + " " + comment + " " + format + " "
                  + extension);
            String[] frmt = {label, comment, extension, format};
            formats.add(frmt);
         }
      }
      if (formats.size() == 0) {
         throw new Exception(ServerTranslation.translate(72));
      }
      return formats;
   }

   /**
    * Timestamp.toString gives "yyyy-mm-dd hh:mm:ss" followed by "." and the fraction of a second.
    * Cutting at the last "." leaves the date and time to whole seconds.
    */
   public static String getCreationDate() throws Exception {
      String sqlDate = new Timestamp(new Date().getTime())
            .toString();
      int millisecsIndex = sqlDate.lastIndexOf(".");
      return sqlDate.substring(0, millisecsIndex);
   }

   /**
    * On failure it logs the message and throws a new exception that carries only the executor's
    * own message, without the original cause.
    */
   public static String run(String[] command) throws Exception {
      CommandExecutor executor = new CommandExecutor();
      try {
         return executor.executeCmd(command);
      } catch (Exception e) {
         logger.error("execute error: " + e.getMessage());
         throw new Exception(executor.getMessage());
      }
   }
}
