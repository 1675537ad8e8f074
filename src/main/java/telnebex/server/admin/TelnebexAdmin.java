package telnebex.server.admin;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.SSLHandshakeException;

import telnebex.api.utils.FileUtils;
import telnebex.api.utils.ThreadInfo;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.service.Shutdown;
import telnebex.util.VoidOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TelnebexAdmin extends TelnebexConfig {

    private static Log logger = LogFactory.getLog(TelnebexAdmin.class);

    
    /**
     * Any existing target is deleted first so the move replaces it. A missing target just makes
     * delete return false.
     */
    public static void saveFile(String datasetID, String fileID, File sourcefile, String extension) throws IOException {
    	File datafile = TelnebexConfig.getDataFile(datasetID,fileID,extension);
        logger.debug("Saving data file: " + datafile + " (from source file "
                + sourcefile + ")");
        datafile.delete();
    	telnebex.api.utils.FileUtils.move(sourcefile, datafile);
    }
    
    
    public static void saveScheduleFile(String datasetID, String fileID,
 File sourceFile, String extension)
            throws IOException {
        File datafile = TelnebexConfig.getScheduleDataFile(datasetID,fileID, extension);
        logger.debug("Saving data file: " + datafile);
        datafile.delete();
        telnebex.api.utils.FileUtils.move(sourceFile, datafile);
        
    }


    public static void saveFile(String datasetID, File sourceFile, String extension) throws IOException {
        File datafile = TelnebexConfig.getDatasetFile(datasetID,extension);
        logger.debug("Saving data file: " + datafile);
        datafile.delete();
        telnebex.api.utils.FileUtils.move(sourceFile, datafile);
    }

    public static void saveScheduleFile(String datasetID, File sourceFile, String extension) throws IOException {
        File datafile = TelnebexConfig.getScheduleDatasetFile(datasetID, extension);
        logger.debug("Saving data file: " + datafile);
        datafile.delete();
        telnebex.api.utils.FileUtils.move(sourceFile, datafile);
    }

    /***************************************************************************
     * Method that removes the dataset DDI file from the repository.
     * 
     * @param catalogID
     *                catalog ID.
     * @param datasetID
     *                dataset ID.
     */
    public static void removeDataset(String catalogID, String datasetID) throws Exception {
        // Only the DDI file is removed here. Data files go through removeAllDataFiles.
        logger.debug("[removeDataset " + datasetID);
        File ddi = getDatasetDDI(datasetID);
        if (ddi.exists()) {
            ddi.delete();
            logger.debug("Removed " + datasetID);
        }
        logger.debug("removeDataset " + datasetID + " ]");
    }


    /**
     * Method that removes all data files associated with a dataset.
     */
    public static void removeAllDataFiles(String datasetID) {
        logger.debug("Removing " + datasetID + " data files");
        // A leftover "<id>.xml~error" keeps every data file of the dataset in place.
        File malformed = new File(getDataDir(), datasetID + ".xml~error");
        if (malformed.exists()) {
            logger.debug(malformed + " found, not removing data files");
            return;
        }
        Enumeration files = getAllDataFiles(datasetID).elements();
        while (files.hasMoreElements()) {
            File file = (File) files.nextElement();
            logger.debug("Removing file: " + file);
            file.delete();
        }
    }

    /**
     * Method that returns a vector of all the data files associated with a
     * dataset. The vector may be empty but should not be null.
     * 
     * @param datasetID
     *                The dataset id.
     * @return a vector of data files associated with this dataset.
     */
    public static Vector<File> getAllDataFiles(String datasetID) {
        Vector<File> files = new Vector<File>();
        File dir = getDataDir();
        File scheduleDir = getDataScheduleDir();
        if (!dir.exists() && !scheduleDir.exists()) {
            return files;
        }
        String[] dirlist = dir.list();
        String[] scheduleDirList = scheduleDir.list();
        // a missing directory lists as null
        int numFiles = dirlist != null ? dirlist.length : 0;
        for (int i = 0; i < numFiles; i++) {
            if (dirlist[i].indexOf(datasetID + ".") == 0 ||
                dirlist[i].indexOf(datasetID + "_") == 0)
                files.add(new File(dir, dirlist[i]));
        }
        numFiles = scheduleDirList != null ? scheduleDirList.length : 0;
        for (int i = 0; i < numFiles; i++) {
            if (scheduleDirList[i].indexOf(datasetID + ".") == 0 ||
                scheduleDirList[i].indexOf(datasetID + "_") == 0)
                files.add(new File(scheduleDir, scheduleDirList[i]));
        }
        return files;
    }


    /*******************************************************************************************************************
     * This method performs a number of cleanup task in the relevant
     * directories.
     * 
     * It removes temporary files created by login servlet.
     * 
     * Handles errors internally with an error log printout.
     */
    public static void cleanup() {
        logger.debug("[TelnebexConfig cleanup");

        // One try covers all three steps, so a failure in one skips the steps after it. The
        // failure is only logged.
        try {
            logger.debug("Telnebex Server version: " + TelnebexProperties.getVersion());
            logger.debug("Telnebex Server revision: " + getRevision() + " (" + TelnebexConfig.getRevisionAsInt() + ")");
            emptyTemporaryDir();
            emptyWebTemp();
            cleanDataDir();
        } catch (Exception e) {
            logger.error(e,e);
        }

        logger.debug("TelnebexConfig cleanup]");
    }

    public static void emptyTemporaryDir() throws Exception {
        logger.debug("[emptyTemporaryDir");

        // empty our special temporary dir.
        FileOp.empty(getTemporaryDir().getPath());

        File jboss_tmp = TelnebexConfig.getTemporaryDir();
        FileOp.empty(jboss_tmp.getPath());

        logger.debug("emptyTemporaryDir]");
    }

    public static void emptyWebTemp() throws Exception {
        logger.debug("[emptyWebTemp");

        FileOp.empty(getWebAccessibleTempDir().getPath(),"index.html");

        // temporary files of the login servlet
        File login_dir = new File(getWebTelnebexDir(), "login");
        FileOp.empty(login_dir.getPath());

        logger.debug("emptyWebTemp]");
    }

    public static void cleanDataDir() throws Exception {
        String[] deploylist = getDataDir().list();
        if (deploylist == null) {
            return;
        }
        int listSize = deploylist.length;
        for (int n = 0; n < listSize; n++) {
            File entry = new File(getDataDir(), deploylist[n]);
            String ext = FileUtils.getExtension(entry);
            // Interrupted or failed files are copied to the recycle directory with the trailing
            // "~" or "~error" stripped, so "d1.xml~error" becomes "d1.xml". This must precede the
            // delete below, which removes the same extensions.
            if (ext.equalsIgnoreCase("xml~") || ext.equalsIgnoreCase("xml~error") || ext.equalsIgnoreCase("rdf~error")) {
                FileOp.copyFile(entry, new File(getDataRecycleDir(), deploylist[n].replaceAll("~error$", "").replaceAll(
                    "~$", "")));
            }
            if (ext.equalsIgnoreCase("mrk") || 
                    ext.equalsIgnoreCase("xml~") || 
                    ext.equalsIgnoreCase("xml~error") ||
                    ext.equalsIgnoreCase("rdf~error") ||
                    ext.equalsIgnoreCase("ready") ||
                    ext.equalsIgnoreCase("inx") || 
                    ext.equalsIgnoreCase("ddiskeleton") ||
                    ext.equalsIgnoreCase("varindex")) {
                entry.delete();
            }
            // Entries are renamed, not recompressed: .zip becomes .gzip and .sip becomes .gz.
            if (ext.equalsIgnoreCase("zip")) {
                File zip = new File(FileOp.setExtension(entry, "gzip"));
                telnebex.api.utils.FileUtils.move(entry, zip);
            }
            if (ext.equalsIgnoreCase("sip")) {
                File zip = new File(FileOp.setExtension(entry, "gz"));
                telnebex.api.utils.FileUtils.move(entry, zip);
            }
        }
    }


    /***************************************************************************
     * Method that clears ThreadInfo, writes the shutdown marker and shuts
     * down the server.
     */
    public static void shutdown() throws Exception {
        logger.debug("[shutdown");

        shutdown(true, false, false);

        logger.debug("shutdown]");

    }

    /**
     * Method that clears ThreadInfo, removes the shutdown marker and shuts
     * down the server so that it reboots.
     */
    public static void reboot() throws Exception {
        logger.debug("[reboot");

        shutdown(false, true, false);

        logger.debug("reboot]");
    }

    /**
     * Method that clears ThreadInfo, writes the install update marker and
     * shuts down the server so that it is updated.
     */
    public static void update() throws Exception {
        logger.debug("[update");

        shutdown(false, false, true);

        logger.debug("update]");
    }

    // this is the implementation adopted by the shutdown, reboot and update
    // methods. it takes
    // booleans indicating which action to take (one of the "major" actions
    // above).
    public static void shutdown(boolean shutdown, boolean reboot, boolean update) throws Exception {
        ThreadInfo.clearCache();
        if (shutdown) {
            writeShutdownMarker();
        } else if (reboot) {
            // remove the shutdown file. if the file does not exist this call
            // does nothing
            removeShutdownMarker();
        } else if (update) {
            writeUpdateMarker();
        }
        Shutdown executor = new Shutdown();
        Thread shutdownthread = new Thread(executor);
        shutdownthread.start();
    }

    /**
     * Method that writes the shutdown marker file and then waits until the
     * file exists.
     */
    public static void writeShutdownMarker() throws Exception {

        // write the shutdown marker file and wait until it exists
        File shutdown = TelnebexConfig.getShutdownFile();
        FileOp.writeFile(shutdown.getPath(), shutdown.getName() + " shutdown marker file.");

        // Returns only once the marker is visible, so it exists before the Shutdown thread is
        // started.
        while (!shutdown.exists()) {
        }
        return;
    }

    /**
     * Method that checks if the shutdown marker file exists and if it does
     * remove it, then exits.
     */
    public static void removeShutdownMarker() throws Exception {

        // get the shutdown marker file,
        // if it exist remove it. Fail if it cannot be removed.
        File shutdown = TelnebexConfig.getShutdownFile();
        if (shutdown.exists() && !shutdown.delete()) {
            throw new IOException("Could not remove shutdown marker " + shutdown);
        }
        // Returns only once the marker is gone, so a reboot never starts while it is still
        // present.
        while (shutdown.exists()) {
        }
        return;
    }

    public static void writeUpdateMarker() throws Exception {
        File install = TelnebexConfig.getInstallFile();
        FileOp.writeFile(install.getPath(), install.getName() + " install update marker file.");

        // Returns only once the install marker is visible, before the Shutdown thread is started.
        while (!install.exists()) {
        }
        return;
    }

    /**
     * Only HTTP 200 counts as up. Any other status, or an IOException, means down.
     */
    private static boolean serverIsRunningOn(String ip, String port, String protocol) throws SSLHandshakeException {
        String ADDRESSTOCHECK = "/obj/cServerHome/ServerHome";
        boolean serverUp = false;
        try {
            URL toCheck = new URL(protocol+"://" +ip + ":" + port + ADDRESSTOCHECK); 
            HttpURLConnection connection = (HttpURLConnection) toCheck.openConnection();
            int response = connection.getResponseCode(); 
            connection.disconnect();
            if (response == HttpURLConnection.HTTP_OK) {
                logger.debug("Connection is up: "+ toCheck);
                serverUp = true;
            } else {
                logger.debug("Connection is down: "+ toCheck);
            }
        } catch (javax.net.ssl.SSLHandshakeException se) {
            // pass handshake failures on to the caller
            throw se;
        } catch (IOException e) {
            logger.debug("Connection is down: "+ip+":"+port);
        } 

        return serverUp;
    }

    /**
     * This also returns true when neither http nor https is enabled.
     */
    public static boolean serverIsDown() throws SSLHandshakeException {
        return(!serverIsUp());
    }

    /**
     * Check if the server is up by requesting the server home page over
     * https if enabled, otherwise over http.
     * 
     * @return true if the server answers with HTTP 200
     */
    public static boolean serverIsUp() throws SSLHandshakeException {
        String port = "";
        String protocol = "";
        String ip = getBindIP();

        // the port depends on whether the ssl connectors is enabled or not
        if (secureSocketsEnabled()) {
            // try connecting using https
            port = getBindSecurePort();
            protocol = "https";
        } else if (nonSecureSocketsEnabled()) {
            port = getBindPort();
            protocol = "http";
        } else {
            // neither https nor http is enabled.
            logger.error("Neither http nor https enabled. Giving up.");
            return false;
        }
        return serverIsRunningOn(ip, port, protocol);
    }

    /**
     * "true" restores savedOut as System.out. "false" sends System.out to a stream that discards
     * output. Any other value changes nothing.
     */
    public static void setDebug( String debug, PrintStream savedOut ) throws Exception {
        
        if(debug.equalsIgnoreCase(PROPERTY_TRUE)){
            // Flushing first makes pending output reach the stream being replaced.
            System.out.flush();
            System.setOut(savedOut);
            setProperty(TelnebexProperties.SERVER_DEBUG, PROPERTY_TRUE);
        } else if (debug.equalsIgnoreCase(PROPERTY_FALSE)){
            System.out.flush();
            savedOut = System.out;
            System.setOut(new PrintStream(new VoidOutputStream()));
            setProperty(SERVER_DEBUG, PROPERTY_FALSE);
        }
    }
}
