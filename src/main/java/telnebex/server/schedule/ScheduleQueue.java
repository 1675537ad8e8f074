/*
 * Holds ScheduleDeployer tasks grouped by their scheduled GMT date and runs each group on a
 * background thread once that time has passed in server local time. offer() adds a task, replacing
 * any queued task with the same id, and starts the runner thread if it is not running. Every 10
 * seconds the runner visits the dates in ascending order and sorts each due list. It then runs
 * that list's tasks one at a time, refreshes caches, marks RDF data stale and drops the emptied
 * date. The static queueHash is shared by all callers; structural changes happen under this
 * instance's monitor.
 */
package telnebex.server.schedule;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;

import telnebex.api.utils.Timer;
import telnebex.ejbean.NEOOMBean;
import telnebex.ejbean.NEOOMMainBean;
import telnebex.rdf.RDFDB;
import telnebex.server.service.ServerStatus;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>ScheduleQueue</code> is a utility to process Schedulers
 * on different Datasets/Studys. This will allow the system to publish
 * multiple studys with the same update schedule.
 *
 */
public class ScheduleQueue {

private static ScheduleQueue scheduleQueue = new ScheduleQueue();
/**
 * Key is the GMT schedule date; each list holds every deployer due at that moment, in offer order
 * until the runner sorts it.
 */
private static Hashtable<Date,LinkedList<ScheduleDeployer>> queueHash = new Hashtable<>();
/**
 * Set true by offer() before the thread starts, so further offers while the runner lives start no
 * second thread; stopQueue() clears it to end the loop.
 */
private boolean running = false;
/**
 * Counts due batches currently being published; isActive() reports whether it is non-zero.
 */
private int activeThreads = 0;
private static Log logger = LogFactory.getLog(ScheduleDeployer.class);

public static ScheduleQueue getInstance() {
    return scheduleQueue;
    }

private Runnable queueRunner = new Runnable() {
    public void run() {
        running = true;
        while(running) {
            // Wait between checks of the queue
            Timer.sleep(10000);

            Date now = new Date();
            // The keys are copied into an array so offers and removals during publishing do not
            // disturb this pass; sorting runs the earliest schedules first.
            Set<Date> keys = queueHash.keySet();
            Date[] dates = new Date[keys.size()];
            dates = keys.toArray(dates);
            Arrays.sort(dates);
            for(Date date:dates) {
                // Convert GMT to server local
                Date scheduleDate = NEOOMMainBean.gmtToLocal(date);
                if(now.after(scheduleDate)) {
                    logger.debug("Starting schedule ("+scheduleDate.toString()+")");
                    LinkedList<ScheduleDeployer> q;
                    synchronized(ScheduleQueue.this) {
                        q = queueHash.get(date);
                        // The date can vanish between the snapshot and here if removeEntry() or
                        // clear() emptied it, so it is skipped.
                        if(q==null) {
                            continue;
                            }
                        // Sorting under the lock keeps offer() from adding to the list mid-sort.
                        Collections.sort(q);
                        }
                    try {
                        activeThreads++;
                        NEOOMBean.openWriteOp();
                        // TODO: provide translation
                        ServerStatus.setContent("Publishing schedule for: "+scheduleDate.toString());
                        ServerStatus.setPublishing(true);
                        while(q.size()>0) {
                            ScheduleDeployer deploy;
                            synchronized(ScheduleQueue.this) {
                                // Each task is polled under the lock because offer() and
                                // removeEntry() may change this list while earlier tasks run; null
                                // means it was emptied meanwhile.
                                deploy = q.pollFirst();
                                }
                            if(deploy==null) {
                                break;
                                }
                            logger.debug("Starting scheduled deployment of "+deploy.id);
                            try {
                                deploy.run();
                                } catch(RuntimeException ex) {
                                    logger.error("Scheduled deployment of "+deploy.id+" failed", ex);
                                }
                            }
                        } finally {
                            ServerStatus.setPublishing(false);
                            // Quickly and dirty refresh cache
                            NEOOMMainBean.setCacheToClearOnly();
                            NEOOMMainBean.clearCache();
                            // No matter what happens in above we assume site has all changes to the point published
                            RDFDB.markAllAsStale();
                            synchronized(ScheduleQueue.this) {
                                // The date is dropped only if its list is empty and still the
                                // mapped one. A task offered during publishing leaves the list
                                // non-empty, and a new list made after removal is kept.
                                if(q.isEmpty() && queueHash.get(date)==q) {
                                    queueHash.remove(date);
                                    }
                                }
                            activeThreads--;
                            }
                    logger.debug("All schedules for "+scheduleDate.toString()+" launched");
                    }
                }
            // Stop when nothing is left to publish
            synchronized(ScheduleQueue.this) {
                // With no dates left the loop ends; the next offer() restarts a runner thread.
                if(queueHash.size()<1) {
                    stopQueue();
                    }
                }
            }
        }
    };

/**
 * A deployer whose id is already queued is first removed, so re-offering it with a new date moves
 * it rather than queuing it twice.
 */
synchronized public void offer(ScheduleDeployer deployer) {
    LinkedList<ScheduleDeployer> q = null;
    Date date = deployer.getDate();

    if(getQueuedScheduleDeployers().containsKey(deployer.id)) {
        removeEntry(deployer.id, "ScheduleQueue.offer()");
        }

    if(queueHash.containsKey(date)) {
        q = queueHash.get(date);
        logger.debug("Adding "+deployer.id+"to existing schedule for "+date.toString());
        }
    else {
        q = new LinkedList<ScheduleDeployer>();
        queueHash.put(date, q);
        logger.debug("Making new schedule for "+date.toString()+" and populating it with "+deployer.id);
        }
    q.add(deployer);
    if(!running) {
        running = true;
        Thread queueRunnerThread = new Thread(queueRunner);
        queueRunnerThread.start();
        }
    }

/**
 * Flattens every date's list into one id-to-deployer table built fresh on each call; a later entry
 * with the same id overwrites an earlier one.
 */
synchronized public  Hashtable<String,ScheduleDeployer> getQueuedScheduleDeployers() {
    Hashtable<String,ScheduleDeployer> h = new Hashtable<String,ScheduleDeployer>();
    for(Enumeration<LinkedList<ScheduleDeployer>> e=queueHash.elements(); e.hasMoreElements();) {
        LinkedList<ScheduleDeployer> q = e.nextElement();
        for(ScheduleDeployer ds : q) {
            h.put(ds.id,ds);
            }
        }
    return h;
    }

/**
 * Within each date the last deployer with this id is removed. Any date whose list ends up empty is
 * also dropped, even if it held no match.
 */
synchronized public  void removeEntry(String id, String caller) {
    for(Enumeration<Date> e=queueHash.keys(); e.hasMoreElements();) {
        Date d = e.nextElement();
        LinkedList<ScheduleDeployer> q = queueHash.get(d);
        ScheduleDeployer found = null;
        for(ScheduleDeployer ds : q) {
            if(ds.id.equals(id)) {
                found = ds;
                }
            }
        if(found!=null) {
            q.remove(found);
            logger.debug("Removing "+found.id+" from queue ("+d.toString()+"). Called from "+caller);
            }
        if(q.size()==0) {
            queueHash.remove(d);
            }
        }
    }

/**
 * Only clears the flag; the runner finishes its current sleep and pass before exiting.
 */
public void stopQueue() {
    running = false;
    }

public boolean isActive() {
    if(activeThreads==0) {
        return false;
        }
    return true;
    }

/**
 * Ids are snapshotted first, then each is removed; a task already polled by the runner still runs.
 */
synchronized public void clear() {
    Hashtable<String,ScheduleDeployer> h = getQueuedScheduleDeployers();
    for(Enumeration<String> e=h.keys(); e.hasMoreElements();) {
        String id = e.nextElement();
        removeEntry(id, "ScheduleQueue.clear()");
        }
    }
}
