/*
 * Polls the data directory on a background thread and, whenever a tracked file is added, changed
 * or removed, runs one fixed sequence of steps. The steps are: publish new or modified XML study
 * files and their derived-variable files, rename data files to their ID-based names, and delete
 * repository studies whose study file is gone. Then it imports RDF files, removes orphaned archive
 * and done files, queues unindexed studies and resources for the search index, and reindexes
 * catalogs when stat or cube files changed. Callers share one instance from getInstance, and run
 * holds that instance's monitor for its whole loop. pause and resume coordinate with the loop
 * through volatile flags and a one-slot queue, while the static clearCache flag is set during
 * change detection and consumed by updateCache at the end of each cycle.
 */
package telnebex.server.service;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;

import telnebex.api.Protocol;
import telnebex.api.faster.Catalog;
import telnebex.api.faster.Study;
import telnebex.api.faster.Study3;
import telnebex.api.faster.Study4;
import telnebex.api.utils.FileUtils;
import telnebex.api.utils.StringUtils;
import telnebex.api.utils.Timer;
import telnebex.ejbean.NEOOMBean;
import telnebex.ejbean.common.EGMSResourceLocal;
import telnebex.server.admin.FileOp;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.index.LuceneIndex;
import telnebex.server.index.operations.AddResourceToIndex;
import telnebex.server.index.operations.AddStudyToIndex;
import telnebex.server.translation.ServerTranslation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Check to see if changes have been made. Then make the changes.
 */

public class StudyDeployer implements Runnable {

	private static Log logger = LogFactory.getLog(StudyDeployer.class);

	/**
	 * Cleared by shutdown; the main loop and every per-file loop test it, so a scan in progress
	 * stops early.
	 */
	volatile boolean running;
	String id;
	/**
	 * Set by setClearCache while changes are detected and reset by updateCache at the end of each
	 * processed cycle.
	 */
	static boolean clearCache;

	/**
	 * Milliseconds slept between scans, so 10 seconds.
	 */
	private static final int wait = 10*1000;
	private static StudyDeployer instance;
	
	private volatile boolean pause = false;
	
	/**
	 * Capacity-one queue used only as a wake-up signal: the paused loop blocks in take and resume
	 * offers a single token.
	 */
	ArrayBlockingQueue<String> queue = new ArrayBlockingQueue<String>(1);
	
	/**
	 * True only while the loop is blocked in take; pause and resume poll it to know when the
	 * handover has happened.
	 */
	private volatile boolean inPause = false;

	/**
	 * Lazily creates the single instance; synchronized so two concurrent first calls cannot create
	 * two deployers.
	 */
	public static synchronized StudyDeployer getInstance() {
		if (instance == null) {
		    instance = new StudyDeployer();
		}
		return instance;
	}
	
	private StudyDeployer() {
		running = true;
		clearCache = false;
	}

	/**
	 * Set the remote Repository to deploy into.
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Continually check the data deploy directory and deploy its contents.
	 * Deployment is only started if there are new files, or modified files.
	 */
	public synchronized void run() {
		// Size of the previous deploy list, kept only for the before/after count in the debug
		// message.
		int listSize = 0;
		// The first pass skips wasModified entirely. The second pass calls it with initiation
		// true, which fills the empty snapshot with every tracked file without flagging a cache
		// clear; after that, initiation stays false.
		boolean initiation = true;
		boolean firstTime = true;

		logger.debug("[StudyDeployer init ");

		logger.debug("Starting " + TelnebexConfig.getDataDir() + " scanning service");

		try {
			Protocol.newProtocol();
		} catch (Exception ex) {
		    logger.error(ex);
		}

		// Its execute runs on every iteration before the sleep, whether or not anything changed.
		CustomDeployer customised = new CustomDeployer(id);

		File datadir = TelnebexConfig.getDataDir();
		Hashtable<File, String> files = new Hashtable<File, String>();

		while (running) {
			
			// Parks here until resume offers a token. The finally clears both flags, so an
			// interrupt also ends the pause and the loop carries on.
			if (pause) {
				try {
					inPause = true;
					queue.take();
				} catch (InterruptedException ex) {
					logger.error(ex, ex);
				} finally {
					inPause = false;
					pause = false;
				}
			}
		    
            customised.execute();

			Thread.yield();
			// The 10-second sleep happens on every iteration, including ones that end in continue
			// because nothing changed.
			Timer.sleep(StudyDeployer.wait);

			try {
				int oldListSize = listSize;
				// The very first iteration skips change detection and always processes the whole
				// directory.
				if (!firstTime) {
					boolean wasModified = wasModified(datadir, files, initiation);
					initiation = false;
					if (!wasModified) {
						continue;
					}
				}
				firstTime = false;
				// Names come back sorted, so each check below visits files in ascending name
				// order.
				String[] deploylist = getDeployList(datadir);
				listSize = deploylist.length;
				logger.debug("Detected modification from "+oldListSize+" to "+listSize+" files in "+datadir);

				// Connection required for all deployer activities
				TelnebexClient.login();

				// getDatasets is called again before each step that uses it, so each step sees the
				// repository as left by the steps before it.
				checkNewOrModified(deploylist, getDatasets(), listSize, initiation);
				renameDataFile(null, initiation);
				checkMissing(getDatasets());
				checkImport(deploylist, listSize);
				checkOrphaned(deploylist, listSize);
				checkMissingIndex(getDatasets(), getCubes());
				updateCache();

				logger.debug("StudyDeployer set to idle.");
			}
			catch (Exception e) {
				logger.error(e, e);
				Thread.yield();
				Timer.sleep(3*1000);
			}
			catch (Error e) {
				logger.error(e, e);
				Thread.yield();
				Timer.sleep(60*1000);
			}
			finally {
			    // Runs on every iteration, including ones cut short by continue, so the status
			    // never stays stuck on publishing or unpublishing.
			    ServerStatus.setPublishing(false);
			   	ServerStatus.setUnpublishing(false);
			}
		}
		logger.debug("StudyDeployer init]");
	}


	private String[] getDeployList(File datadir) {
		String[] array = datadir.list();
		Arrays.sort(array);
		return array;
	}

	/**
	 * Only entries with an xml extension, in any case, are considered. Each study that gets
	 * published has its data files renamed straight away.
	 */
	private void checkNewOrModified(String[] deploylist, List datasets, int listSize, boolean initiation) throws Exception {
		Study study = null;
		for (int n = 0; (n < listSize) && running; ++n) {
			File ddi = new File(TelnebexConfig.getDataDir(), deploylist[n]);
			String ext = FileUtils.getExtension(ddi);
			if (ext.equalsIgnoreCase("xml")) {
				study = PublishNewOrModified(datasets, ddi, deploylist, n);
				if (study != null) {
					renameDataFile(study, initiation);
				}
			}
		}
	}
	
	/**
	 * Queues an index addition for each repository study the index lacks. A study is treated as a
	 * cube when the cube list holds its ID plus "_C1", e.g. study "S12" with cube "S12_C1". If
	 * fetching the study object fails, it is still queued with a null external ID and label.
	 */
	private void checkMissingIndex(List<String> studies, List<String> cubes) {
        
	    LuceneIndex index = LuceneIndex.getInstance();
	  
	    for (String study : studies) {
	        if (!index.containsStudy(study)) {
                
	            boolean isCube = false;
                
	            final String cubeIdLookup = study + "_C1";

	            for (String cube : cubes) {
                    if (cube.equals(cubeIdLookup)) {
                        isCube = true;
                        break;
                    }
	            }
	            
	            Study4 studyObject = null;
	            try {
	                studyObject = TelnebexClient.getStudy(study);
	            } catch (Exception ex) {
	                logger.error(ex, ex);
	            }

	            index.addToQueue(new AddStudyToIndex(TelnebexConfig.getDatasetDDI(study), study, (isCube ? cubeIdLookup : null), (studyObject != null ? studyObject.getExternalId() : null), (studyObject != null ? studyObject.getLabel() : null)));
	        }
	    }
	    
	    // Resources not attached to a study and not yet in the index are queued. An exception on
	    // one resource is logged and the rest are still checked.
	    List<String> egmsIds = TelnebexClient.getEGMSResources();
        if (egmsIds != null) {
            for (String id : egmsIds) {
                EGMSResourceLocal resource = (EGMSResourceLocal) NEOOMBean.getAnyBean("java:/comp/env/ejb/cEGMSResource", id, true);
                try {
                    if (resource.getStudy() == null) {
                        if (!index.containsResource(id)) {
                            LuceneIndex.getInstance().addToQueue(new AddResourceToIndex(resource));
                        }
                    }
                } catch (Exception ex) {
                    logger.error(ex, ex);
                }
            }
        }
        
	}

	/**
	 * A gz, gzip or done file is deleted only when none of the same-named xml, xml~error or
	 * cube-suffix files exist; e.g. "A.gz" is kept while "A.xml" exists. Per-file exceptions are
	 * logged so one bad entry doesn't stop the rest.
	 */
	private void checkOrphaned(String[] deploylist, int listSize) throws Exception {
		for (int n = 0; (n < listSize) && running; ++n) {
			try {
				File orphan = new File(TelnebexConfig.getDataDir(), deploylist[n]);
				String ext = FileUtils.getExtension(orphan);
				if (ext.equalsIgnoreCase("gz") || ext.equalsIgnoreCase("gzip") || ext.equalsIgnoreCase("done")) {
					File ddi = new File(FileOp.setExtension(orphan, "xml"));
					File malformed = new File(FileOp.setExtension(ddi, "xml~error"));
					File cube = new File(FileOp.setExtension(ddi, TelnebexConfig.NSDcubeSuffix));
					if (!ddi.exists() && !malformed.exists() && !cube.exists()) {
						logger.debug("Removing orphaned file: " + orphan);
						orphan.delete();
					}
				}
			}
			catch (Exception e) {
				logger.error(e, e);
			}
		}
	}


	/**
	 * Returns true when a tracked file is new, has a different timestamp, or has vanished from
	 * disk, and false when the directory is missing. A changed timestamp ends the scan at once,
	 * while new files don't, so several new files are all recorded in one pass.
	 */
	private boolean wasModified(File datadir, Hashtable<File, String> files, boolean initiation) {
		boolean enter = false;
		if (!datadir.exists()) {
			return false;
		}
		String[] deploylist = datadir.list();
		int listSize = deploylist.length;
		for (int n = 0; (n < listSize) && running; ++n) {
			File entry = new File(TelnebexConfig.getDataDir(), deploylist[n]);
			String ext = FileUtils.getExtension(entry);
			if (ext.equalsIgnoreCase("xml") ||
					ext.equalsIgnoreCase("xml~error") ||
					ext.equalsIgnoreCase("rdf") ||
					ext.equalsIgnoreCase("gzip") ||
					ext.equalsIgnoreCase("gz") ||
					ext.equalsIgnoreCase("dst") ||
					ext.equalsIgnoreCase("done") ||
					ext.equalsIgnoreCase("ready") ||
					ext.equalsIgnoreCase("txt") ||
					ext.equalsIgnoreCase("drv") ||
					ext.equalsIgnoreCase(TelnebexConfig.NSDstatSuffix) ||
					ext.equalsIgnoreCase(TelnebexConfig.NSDcubeSuffix)) {
				long entrymod = entry.lastModified();
				String entrymodstr = Long.toString(entrymod);
				if (files.containsKey(entry)) {
					// Timestamps are stored as decimal strings of lastModified and compared as
					// strings.
					if (!((files.get(entry)).equals(entrymodstr))) {
						logger.debug("Detected change in " + entry + " from " + files.get(entry) + " to " + entrymodstr);
						files.remove(entry);
						files.put(entry, entrymodstr);
						enter = true;
						break;
					}
				}
				else {
					files.put(entry, entrymodstr);
					enter = true;
					try {
						setClearCache(ext, initiation);
					}
					catch (Exception e) {
						logger.error(e, e);
					}
				}
				// Waits in 10 ms steps until lastModified stops changing, so a file still being
				// copied is not processed half-written; this runs for every tracked file the scan
				// reaches.
				Thread.yield();
				Timer.sleep(10);
				long entryremod = entry.lastModified();
				while (entrymod != entryremod) {
					entrymod = entryremod;
					entryremod = entry.lastModified();
					Thread.yield();
					Timer.sleep(10);
				}
			}
		}
		// Second pass drops snapshot entries whose file was deleted and counts that as a
		// modification.
		Enumeration keys = files.keys();
		while (keys.hasMoreElements()) {
			File entry = (File)keys.nextElement();
			if (!entry.exists()) {
				files.remove(entry);
				enter = true;
				try {
					setClearCache(FileOp.getExtension(entry), initiation);
				}
				catch (Exception e) {
					logger.error(e, e);
				}
			}
		}
		return enter;
	}

	/**
	 * Derives sibling files from the dataset ID: ID.xml~error in the data directory, plus mrk,
	 * done, gzip and gz next to the dataset's DDI. If the ID can't be read, the file is moved to
	 * its name plus "~error". While publishing, the file is moved to its name plus "~" so later
	 * scans ignore it. A null result moves it back, and an exception moves it to the error file.
	 * Returns the published study or null.
	 */
	private Study PublishNewOrModified(List datasets, File ddi, String[] deploylist, int index) {
		String deployee = deploylist[index];
		String datasetID = "";
		String errors = "";
		long ddimod = 0;
		long zipmod = 0;
		File zip = null;
		File sip = null;
		File tmp = null;
		File mark = null;
		File ready = null;
		File done = null;
		File malformed = null;
		Study study = null;
		boolean published = false;

		tmp = new File(TelnebexConfig.getDataDir(), deployee + "~");
		ready = new File(FileOp.setExtension(ddi, "ready"));
		try {
			datasetID = FileOp.getID(ddi);
			malformed = new File(TelnebexConfig.getDataDir(), datasetID + ".xml~error");
			mark = new File(FileOp.setExtension(TelnebexConfig.getDatasetDDI(datasetID), "mrk"));
			done = new File(FileOp.setExtension(mark, "done"));
			zip = new File(FileOp.setExtension(mark, "gzip"));
			sip = new File(FileOp.setExtension(mark, "gz"));
			ddimod = ddi.lastModified();
			zipmod = zip.lastModified();
		}
		catch (Exception e) {
			logger.error(e, e);
			published = true;
			datasetID = "";
			malformed = new File(TelnebexConfig.getDataDir(), deployee + "~error");
			try {
				FileUtils.move(ddi, malformed);
			} catch (IOException e1) {
				logger.error(e);
			}
			errors = e.toString();
		}

		// Publishes when there is no mrk file and any of done, gzip or gz is missing, or the XML
		// is newer than the gzip; e.g. XML modified at 200 with gzip at 100 republishes.
		if (!datasetID.equals("") && !mark.exists()
				&& (!done.exists() || !zip.exists() || !sip.exists() || (ddimod > zipmod))) {
			logger.debug("Found new or modified " + ddi);
			try {
				FileUtils.move(ddi, tmp);
			} catch (IOException e1) {
				logger.error(e1);
			}
			published = true;
			ServerStatus.setContent(deployee);
			ServerStatus.setPublishing(true);

			// What happens here if this code gets picked up twice?
			if (ready.exists()) {
				ready.delete();
				while (ready.exists()) {
					Thread.yield();
					Timer.sleep(100);
				}
			}

			try {
				study = TelnebexClient.publishStudy(datasetID, tmp, id);

				if (study == null) {
					FileUtils.move(tmp, ddi);
					Object[] params = {id};
					errors = ServerTranslation.translate(234, params);
				}
				else {
					ServerStatus.setContent(study.getId());
					tmp.delete();
					if (malformed.exists()) {
					    malformed.delete();
					}
					logger.debug("Deployed dataset " + ddi);
				}
			}
			catch (Exception e) {
				logger.debug("Error deploying " + ddi);
				logger.error(e, e);
				try {
					FileUtils.move(tmp, malformed);
				} catch (IOException e1) {
					logger.error(e1);
				}
				study = null;
				errors = e.toString();
			}
		}
		else if (!datasetID.equals("") && !datasets.contains(datasetID) && !mark.exists()) {
			logger.debug("Not found existing " + datasetID);
			try {
				FileUtils.move(ddi, tmp);
			} catch (IOException e1) {
				logger.error(e1);
			}
			published = true;

			// What happens here if this code gets picked up twice?
			if (ready.exists()) {
				ready.delete();
				while (ready.exists()) {
					Thread.yield();
					Timer.sleep(100);
				}
			}

			ServerStatus.setContent(deployee);
			ServerStatus.setPublishing(true);
			try {
				study = TelnebexClient.publishStudy(datasetID, tmp, id);
				if (study == null) {
					FileUtils.move(tmp, ddi);
					Object[] params = {id};
					errors = ServerTranslation.translate(234, params);
				}
				else {
					ServerStatus.setContent(study.getId());
					tmp.delete();
					if (malformed.exists()) {
					    malformed.delete();
					}
					logger.debug("Deployed dataset " + ddi);
				}
			}
			catch (Exception e) {
				logger.debug("Error deploying " + ddi);
				try {
					FileUtils.move(tmp, malformed);
				} catch (IOException e1) {
					logger.error(e1);
				}
				study = null;
				errors = e.toString();
			}
		}
		// Variables are published only for IDs absent from the dataset list fetched before this
		// cycle's publishing began.
		if ((study != null) && !datasets.contains(datasetID)) {
			try {
				PublishVariables(study, datasetID, deploylist);
			} catch (Exception e) {
				logger.debug("Error publishing variable(s) for " + study);
				logger.error(e, e);
				errors = e.toString();
			}
		}
		// Writes the ready file whenever a publish was attempted or the ID was unreadable. It
		// holds the error text, which stays empty on success, and the code waits until the file
		// exists.
		if (published) {
			try {
				FileOp.writeFile(ready.getPath(), errors);
				while (!ready.exists()) {
					Thread.yield();
					Timer.sleep(100);
				}
			}
			catch (Exception e) {
				logger.debug("Error writing ready file: " + ready + "\n" + e.getMessage());
			}
		}
		return study;
	}

	/**
	 * Collects drv files whose names start with the dataset ID plus "_VD", ordered numerically. It
	 * publishes each one whose ID is not already among the study's derived variables.
	 */
	private void PublishVariables(Study study, String datasetID, String[] deploylist) throws Exception {
		VariableComparator varcomp = new VariableComparator();
		varcomp.setId(datasetID + "_VD");
		SortedSet<String> migrated = new TreeSet<String>(varcomp);
		for (String deployee : deploylist) {
			if (deployee.endsWith(".drv") && deployee.startsWith(datasetID + "_VD")) {
				migrated.add(deployee);
			}
		}
		if (migrated.size() > 0) {
			List<String> variables = TelnebexClient.getDerivedVariables(datasetID);
			for (String deployee : migrated) {
				if (deployee.endsWith(".drv") && deployee.startsWith(datasetID + "_VD")) {
					String migratedId = FileOp.getId(deployee);
					if (!variables.contains(migratedId)) {
						File drv = new File(TelnebexConfig.getDataDir(), deployee);
						logger.debug("Publishing Variable " + drv + " to Study " + study.getID());
						TelnebexClient.PublishVariable((Study3)(Object)study, drv, migratedId, id);
					}
				}
			}
		}
	}

	/**
	 * Orders by the integer after the prefix: for IDs "S1_VD2" and "S1_VD10" it compares 2 with
	 * 10, unlike string order. A non-numeric suffix throws NumberFormatException, and equal
	 * numbers compare as 0, so the TreeSet keeps only one of them.
	 */
	class VariableComparator implements Comparator {
		private String id;
		public void setId(String id) {
			this.id = id;
		}
		public int compare(Object o1, Object o2) {
			return compare((String)o1, (String)o2);
		}
		int compare(String s1, String s2) {
			String id1 = FileOp.getId(s1);
			String id2 = FileOp.getId(s2);
			int n1 = Integer.parseInt(id1.substring(id.length()));
			int n2 = Integer.parseInt(id2.substring(id.length()));
			return n1-n2;
		}
	}

	/**
	 * Ensure all file names are fixed.
	 * Fix each Datafile independantly.
	 * If any two Datafiles would result in the same file name,
	 * do not rename either.
	 */
	private void renameDataFile(Study study, boolean initiation) throws Exception {
		// Keyed by current file name, each entry maps to the data directory path ID plus the
		// name's original-case extension. When two datafile IDs share one current name, the second
		// lands in duplicates and neither is renamed.
		Hashtable<File, File> uniques = new Hashtable<File, File>();
		Hashtable<File, File> duplicates = new Hashtable<File, File>();
		Hashtable files = TelnebexClient.GetDatafileIDs(study);

		Enumeration ids = files.keys();

		while (ids.hasMoreElements()) {
			String datafileID = (String)ids.nextElement();
			String datafileName = (String)files.get(datafileID);
			// Entries with a blank ID or blank name are skipped.
			if (StringUtils.isWhitespace(datafileID) ||
					StringUtils.isWhitespace(datafileName)) {
				continue;
			}
			String ext = FileOp.getCaseExtension(datafileName);
			File oldfile = new File(TelnebexConfig.getDataDir(), datafileName);
			File newfile = new File(TelnebexConfig.getDataDir(), datafileID + "." + ext);
			if (uniques.get(oldfile) == null) {
				uniques.put(oldfile, newfile);
			}
			else {
				duplicates.put(oldfile, newfile);
				if (initiation) {
					logger.debug("Detected duplicate file name: "+oldfile + " for: " + newfile);
				}
			}
		}
		ids = uniques.keys();
		while (ids.hasMoreElements()) {
			File oldfile = (File)ids.nextElement();
			if (duplicates.get(oldfile) == null) {
				renameFile(oldfile, uniques.get(oldfile));
			}
		}
	}

	/**
	 * Acts only if the old file exists and its name differs from the target ignoring case; an
	 * existing target is deleted first so the move replaces it.
	 */
	private void renameFile(File oldfile, File newfile) throws Exception{
		if (oldfile.exists() && !(oldfile.getName().equalsIgnoreCase(newfile.getName()))) {
			if (newfile.exists()) {
				newfile.delete();
			}

			FileUtils.move(oldfile, newfile);

			logger.debug("Moved " + oldfile + " to " + newfile);
		}
	}


	/**
	 * Removes from the repository each study whose DDI file is no longer on disk. A failed delete
	 * is logged and followed by a 3-second wait before the next study.
	 */
	private void checkMissing(List<String> studies) throws Exception {
		Iterator<String> datasetIt = studies.iterator();
		while (running && datasetIt.hasNext()) {
			String datasetID = datasetIt.next();
			File ddi = TelnebexConfig.getDatasetDDI(datasetID);
			if (!ddi.exists()) {
				logger.debug("Repository member " + datasetID + " not found in " + TelnebexConfig.getDataDir());
				logger.debug("Removing " + datasetID + " from repository");
				try {
					ServerStatus.setUnpublishing(true);
					ServerStatus.setContent(datasetID);

					TelnebexClient.deleteStudy(id, datasetID);

				}
				catch (Exception e) {
					logger.error(e, e);
					Thread.yield();
					Timer.sleep(3*1000);
				}
			}
		}
	}

	/**
	 * Each rdf file is paired with the dst file of the same base name; per-file exceptions are
	 * logged.
	 */
	private void checkImport(String[] deploylist, int listSize) throws Exception {
		for (int n = 0; (n < listSize) && running; ++n) {
			try {
				File rdf = new File(TelnebexConfig.getDataDir(), deploylist[n]);
				String ext = FileUtils.getExtension(rdf);
				if (ext.equalsIgnoreCase("rdf")) {
					checkImport(rdf, new File(FileOp.setExtension(rdf, "dst")));
				}
			}
			catch (Exception e) {
				logger.error(e, e);
			}
		}
	}

	/**
	 * Imports only when the rdf is newer than the dst; a missing dst gives lastModified 0, so it
	 * always imports. On success the rdf goes to the recycle directory and properties are
	 * reloaded; on failure it is renamed to rdf~error. Afterwards any remaining rdf is recycled
	 * and the dst deleted.
	 */
	private void checkImport(File importRdf, File importDst) throws Exception {
		if (importRdf.exists()) {
			File importRec = new File(TelnebexConfig.getDataRecycleDir(), importRdf.getName());
			long impmod = importRdf.lastModified();
			long dstmod = importDst.lastModified();
			if (impmod > dstmod) {
				File err = new File(importRdf.getPath() + "~error");
				try {
				    logger.debug("[Importing " + importRdf.getPath());
				    ServerStatus.setContent(importRdf.getName());
					ServerStatus.setPublishing(true);
					TelnebexClient.Import(id, importRdf);
					FileOp.moveFile(importRdf, importRec);
					TelnebexProperties.reloadProperties();
					if (err.exists()) {
					    err.delete();
					}
					logger.debug("Imported " + importRdf.getPath() + "]");
				}
				catch (Exception e) {
					FileUtils.move(importRdf, err);
					logger.error(e, e);
				}
			}
			if (importRdf.exists()) {
				FileOp.moveFile(importRdf, importRec);
			}
			if (importDst.exists()) {
			    importDst.delete();
			}
		}
	}

	/**
	 * When flagged, reindexes every catalog the server returns; the flag is reset either way.
	 */
	public void updateCache() throws Exception {
		if (StudyDeployer.clearCache) {
			List catalogs = TelnebexClient.getServerInstance().getCatalogs();
			if (catalogs != null) {
				for (Object catalog1 : catalogs) {
					Catalog catalog = (Catalog)catalog1;
					TelnebexClient.ReindexCatalog(catalog);
				}
			}
		}
		StudyDeployer.clearCache = false;
	}

	/**
	 * Flags a cache clear only for stat- or cube-suffix files, and never during initiation.
	 */
	public void setClearCache(String ext, boolean initiation) throws Exception {
		if (!initiation &&
				(ext.equalsIgnoreCase(TelnebexConfig.NSDstatSuffix) ||
				 ext.equalsIgnoreCase(TelnebexConfig.NSDcubeSuffix))) {
			StudyDeployer.clearCache = true;
		}
	}

	public static List<String> getDatasets() throws Exception {
		return TelnebexClient.getDatasets();
	}
	
	public static List<String> getCubes() throws Exception {
        return TelnebexClient.getCubes();
    }	

	/**
	 * Returns the repository's default catalog ID as reported by the client, not the stored id.
	 */
	public String getId() throws Exception {
		return TelnebexClient.getDefaultCatalogID(id);
	}

	public boolean isRunning() {
	    return running;
	}

	public void shutdown() {
		running = false;
	}

	/**
	 * Blocks the caller until the loop reaches its pause check at the top of the next iteration,
	 * which can take a full processing cycle. Interrupts are logged and the wait continues.
	 */
	public void pause() {
		pause = true;
		//wait for deployment to pause
		while (!inPause) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				logger.error(ex, ex);
			}
		}
	}

	/**
	 * Does nothing unless the loop is parked. Otherwise it offers the wake-up token and blocks
	 * until the loop has left the pause.
	 */
	public void resume() {
		if (!inPause) return;
		queue.offer("start");
		//wait for deployment to start
		while (inPause) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				logger.error(ex, ex);
			}
		}
		pause = false;
	}
	
}
