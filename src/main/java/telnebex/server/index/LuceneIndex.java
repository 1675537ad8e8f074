/*
 * Maintains an on-disk Lucene search index through a single background thread, which this class
 * is. Callers hand add-study, add-resource and delete operations to addToQueue. The thread waits
 * until nothing has been queued for 30 seconds, then takes operations one at a time and writes
 * each into a temporary index. Whenever the queue is drained, it merges that temporary index into
 * the main index and starts a fresh temporary one. The shared searcher is reopened after every
 * operation. The lookup methods combine search hits with the operation in progress and the ones
 * still queued, and a stored version document decides whether the index must be recreated.
 */
package telnebex.server.index;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import telnebex.ejbean.common.EGMSResourceLocal;
import telnebex.ejbean.common.ServerMainBean;
import telnebex.ejbean.faster.StudyLocal;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.index.handlers.LuceneSectionHandler;
import telnebex.server.index.handlers.LuceneStudyHandler;
import telnebex.server.index.handlers.LuceneVariableHandler;
import telnebex.server.index.operations.AddResourceToIndex;
import telnebex.server.index.operations.AddStudyToIndex;
import telnebex.server.index.operations.DeleteFromIndex;
import telnebex.server.index.operations.IndexOperation;
import telnebex.server.index.operations.StopOperation;
import telnebex.server.index.parser.ParseDDI;
import telnebex.server.service.TelnebexClient;
import telnebex.server.service.ServerStatus;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexModifier;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.TermQuery;

/**
 * Extending Thread makes the singleton its own indexer; the private constructor calls start, so
 * getInstance is the only way the thread is created and started.
 */
public class LuceneIndex extends Thread {

    /**
     * Cleared by shutdown; run checks it in the loop and the add/delete paths check it before
     * merging, so after shutdown an in-flight operation is not merged into the main index.
     */
    volatile boolean running = true;
    /**
     * Unbounded, so put never blocks callers; the indexer thread consumes it with take while
     * containsStudy and containsResource iterate it from caller threads.
     */
    LinkedBlockingQueue<IndexOperation> queue = new LinkedBlockingQueue<IndexOperation>();
    private static LuceneIndex thisInstance;
    /**
     * Cached searcher on the main index only, opened lazily by getSearcher; validateIndex and
     * clearIndex close it and set it to null so the next search reopens it.
     */
    private Searcher indexSearcher;
    /**
     * Id and delete flag of the operation the indexer is handling right now; set in
     * addTheCurrentOperationToTheIndex and markThreadAsDeleteOperationAndPerformDelete, cleared
     * afterwards, and read by the contains methods.
     */
    private String currentId;
    private boolean isDelete;
    /**
     * Set true when run returns; shutdown polls it to know the thread has stopped.
     */
    private volatile boolean hasRunEnded;
    /**
     * Written into the version document; a stored value that differs makes validateIndex fail at
     * startup, and the index is recreated.
     */
    private final String VERSION = "4";
    /**
     * Time of the last addToQueue call; it starts at 0, so the first wait check passes at once.
     */
    private volatile long lastQueueOpMillis;

    public static final int STUDY = 0;
    public static final int CUBE = 1;
    public static final int VARIABLE = 2;
    public static final int RESOURCE = 3;
    public static final int STUDY_CUBE_RESOURCE = 4;
    /**
     * Quiet period in milliseconds that must pass after the last enqueue before the thread takes
     * anything.
     */
    private static final long QUEUE_WAIT_DURATION = 30000;
    private static Log logger = LogFactory.getLog(LuceneIndex.class);

    /**
     * Creates a new Lucene Index if the old one is empty or does not contain
     * the correct version, and starts the indexing thread.
     * 
     */
    private LuceneIndex() {
        // Starts true so that if the dataset lookup throws, the index is treated as empty and
        // recreated.
        boolean empty = true;
        IndexWriter writer;
        try {
            try {
                List<String> datasets = TelnebexClient.getDatasets();
                // Zero or one dataset both count as empty; for example a list of size 1 sets empty
                // to true.
                empty = (datasets.size() < 2);
                // in this case there is no dataset on the server
                // so the index must be recreated
            } catch (Exception e) {
                logger.error(e, e);
            }

            // The folder is created first so the emptiness check can list it; a folder with no
            // files also forces recreation.
            File indexFolder = getIndexFolder();
            indexFolder.mkdirs();
            boolean isEmpty = isFolderEmpty(indexFolder);
            if (isEmpty)
                empty = true;

            if (!empty) {
                // Validation searches the main index, so it runs only when the index is believed
                // to hold data.
                boolean valid = validateIndex();
                if (!valid) {
                    empty = true;
                }
            }

            // With create true the writer discards any existing index; with false it opens the
            // existing one.
            writer = getWriter(empty);

            if (empty) { // the index has to be recreated
                Document document = new Document();
                // Stored untokenized so the exact TermQuery on type=version in validateIndex
                // matches it.
                document.add(new Field("type", "version", Field.Store.YES, Field.Index.UN_TOKENIZED));
                document.add(new Field("version", VERSION, Field.Store.YES, Field.Index.UN_TOKENIZED));
                writer.addDocument(document);
                optimizeIndex(writer);
            }

            // The writer is closed before the thread starts so the indexer and later merges can
            // take the write lock.
            writer.close();
            this.start();
            super.setPriority(Thread.NORM_PRIORITY - 2);
        } catch (Exception e) {
            logger.error(e, e);
        }
    }

    /**
     * Requires exactly one type=version document and compares its version field with VERSION; any
     * parse or I/O error counts as invalid. The finally block always closes and clears the cached
     * searcher, so the next search opens a fresh one.
     */
    private boolean validateIndex() {
        Query q = new TermQuery(new Term("type", "version"));
        try {
            Hits h = performSearch(q);
            if (h.length() != 1) {
                logger.warn("There is no version document");
                return false;
            }
            Document doc = h.doc(0);
            Field f = doc.getField("version");
            String v = f.stringValue();
            logger.debug("The version in the index is the same: " + (v.equals(VERSION)) + " value: " + v);

            return v.equals(VERSION);
        } catch (ParseException e) {
            logger.error(e, e);
            return false;
        } catch (IOException e) {
            logger.error(e, e);
            return false;
        } finally {
            try {
                if (indexSearcher != null) {
                    indexSearcher.close();
                }
            } catch (IOException e) {
                logger.error(e, e);
            }
            indexSearcher = null;
        }
    }

    /**
     * Get an instance of the lucene index we are working on.
     * 
     * @return an instance of the lucene index written by <i>LuceneIndex</i>
     */
    public static synchronized LuceneIndex getInstance() {
        // Synchronized lazy creation; the first call also builds or validates the index and starts
        // the thread.
        if (thisInstance == null) {
            thisInstance = new LuceneIndex();
        }
        return thisInstance;
    }

    /**
     * Parse the Query <i>q</i>. The QueryParser will not search on specified
     * fields, but instead on all fields. The QueryParser parses the string
     * according to the Lucene Query Parser Syntax.
     * 
     * @param q -
     *            the Query to search for
     * @return a Query object that can be used to search the index.
     */
    public Query getQuery(String q) {
        // An empty default field name is passed to the parser; a syntax error is logged and null
        // is returned, so callers must handle null.
        QueryParser parser = new QueryParser("", getAnalyzer());
        try {
            return parser.parse(q);
        } catch (ParseException e) {
            logger.error(e, e);
            return null;
        }
    }

    /**
     * Search the index using the Query object <i>q</i>.
     * 
     * @param q -
     *            the query used for searching
     * @return the search result as a Hits object
     * @throws ParseException
     * @throws IOException
     */
    public Hits performSearch(Query q) throws ParseException, IOException {
        // Searches only the main index through the cached searcher, so documents still in the
        // temporary index are not found until they are merged and the searcher is reset.
        return getSearcher(false).search(q);
    }

    /**
     * Adds the IndexOperations in the queue to the index. The operations are
     * blocking on the queue meaning that this thread won´t do anything unless
     * something´s added to the queue. Before the queue is emptied, the
     * operations are stored in a temporary index. When there is nothing left in
     * the queue, the temporary index is merged to the main index.
     * <p>
     * This setup is to make sure the main index is always consistent.
     */
    @Override
    public void run() {
        hasRunEnded = false;
        while (running) {
            try {
                // Nothing is taken until 30 s have passed since the last enqueue; for example,
                // after a put at 100000 ms the loop keeps repeating until the clock passes 130000
                // ms, so bursts of operations accumulate first.
                if (!lastQueuedOpOldEnough())
                    continue;
                
                // take blocks while the queue is empty.
                IndexOperation o = doNothingButWaitForIndexOperationsToHitTheQueue();

                // The StopOperation queued by shutdown ends the loop without touching the index.
                if (o instanceof StopOperation)
                    break;
                
                // Needed because the temporary IndexModifier is later opened with create false,
                // which requires an existing index.
                createNewTemporaryIndexIfNecessary();
                addTheCurrentOperationToTheIndex(o);

            } catch (InterruptedException e) {
                logger.error(e, e);
            }
        }
        hasRunEnded = true;
    }

    /**
     * Dispatches on the operation's runtime type; any other type still sets currentId and resets
     * the searcher but writes nothing.
     */
    private void addTheCurrentOperationToTheIndex(IndexOperation o) {
        currentId = o.getId();

        if (o instanceof DeleteFromIndex) {
            markThreadAsDeleteOperationAndPerformDelete((DeleteFromIndex) o);
        } else if (o instanceof AddStudyToIndex) {
            doAddStudy((AddStudyToIndex)o);
        } else if (o instanceof AddResourceToIndex) {
            doAddResource((AddResourceToIndex)o);
        }
        // Reopens the searcher so later searches see what this operation merged or deleted.
        getSearcher(true);
        // Cleared so the contains methods stop treating this id as in progress.
        currentId = null;
        isDelete = false;
    }

    /**
     * Writes the resource document into the temporary index, then merges only if running and
     * nothing else is queued, so a burst is merged once at its end. The finally block resets the
     * status and closes the writer returned by the merge; errors on close are ignored.
     */
    private void doAddResource(AddResourceToIndex o) {
        IndexWriter main = null;
        
        try {
            updateServerStatusWithIndexingMessage(o);
            addDocumentToIndexModifier(o);
            if (running && isQueueEmpty()) {
                // main is null before this call; the merge opens and returns the writer that the
                // finally block closes.
                main = mergeIndexesAndClearTemporaryIndex(main);
            }
            
        } catch (IOException e) {
            logger.error(e, e);
        } finally {
            updateServerStatusWithIndexingCompletedMessage(o);
            try {
                closeIndexWriter(main);
            } catch (IOException e) {
            }
        }
        
    }

    /**
     * Same flow as doAddResource, but writes the study document plus its variable and
     * variable-group documents before the optional merge.
     */
    private void doAddStudy(AddStudyToIndex o) {
        IndexWriter main = null;
        
        try {
            updateServerStatusWithIndexingMessage(o);
            addStudyAndVariableDocumentsToIndexModifier(o);
            if (running && isQueueEmpty()) {
                main = mergeIndexesAndClearTemporaryIndex(main);
            }
            
        } catch (IOException e) {
            logger.error(e, e);
        } finally {
            updateServerStatusWithIndexingCompletedMessage(o);
            try {
                closeIndexWriter(main);
            } catch (IOException e) {
            }
        }
        
    }

    private void updateServerStatusWithIndexingCompletedMessage(IndexOperation o) {
        ServerStatus.setIndexing(false);
        logger.info("Finished indexing the study " + o.getId());
    }

    /**
     * The study document is built first because the variable and variable-group handlers receive
     * it. Each of the three steps re-reads the DDI through getFileInputStream, and the modifier is
     * flushed and closed even if one step throws.
     */
    private void addStudyAndVariableDocumentsToIndexModifier(AddStudyToIndex o)
            throws IOException {
        IndexModifier im = getButNotCreateTemporaryIndexModifier();
        try {
            Document studyDoc = addStudyToIndex(o, im);
            addVariablesToIndex(o, im, studyDoc);
            addVariableGroupsToIndex(o, im, studyDoc);
        } finally {
            flushAndCloseIndexModifier(im);
        }
    }

    private void addDocumentToIndexModifier(AddResourceToIndex o)
            throws IOException {
        IndexModifier im = getButNotCreateTemporaryIndexModifier();
        try {
            Document document = o.getDocument();
            im.addDocument(document);
        } finally {
            flushAndCloseIndexModifier(im);
        }
    }

    private void flushAndCloseIndexModifier(IndexModifier im) throws IOException {
        im.flush();
        im.close();
    }

    /**
     * create false means the temporary index must already exist. The lock timeout set here is the
     * static default (300000 ms, five minutes) for writers created without their own timeout. A
     * merge factor of 1000 delays segment merging inside the temporary index.
     */
    private IndexModifier getButNotCreateTemporaryIndexModifier()
            throws IOException {
        IndexWriter.setDefaultWriteLockTimeout(300000L);
        IndexModifier im = new IndexModifier(getTemporaryFolder(),
                getAnalyzer(), false);
        
        im.setMergeFactor(1000);
        return im;
    }

    private IndexOperation doNothingButWaitForIndexOperationsToHitTheQueue()
            throws InterruptedException {
        IndexOperation o = queue.take(); // blocking
        logger.info("Items remaining in indexing queue: " + queue.size());
        return o;
    }

    private void createNewTemporaryIndexIfNecessary() {
        if (!temporaryIndexExists()) {
            createNewTemporaryIndex();
        }
    }

    /**
     * Because getTemporaryFolder calls mkdirs, the folder normally exists, and the empty-folder
     * check is what detects that no index has been created yet.
     */
    private boolean temporaryIndexExists() {
        boolean exisits = true;
        File temporaryIndexFolder= getTemporaryFolder();
        if (!temporaryIndexFolder.exists()) {
            exisits = false;
        } else if (isFolderEmpty(temporaryIndexFolder)) {
            exisits = false;
        }
        return exisits;
    }

    private boolean isFolderEmpty(File temporaryIndexFolder) {
        // Callers create or check the folder before calling this, since listFiles is used without
        // a null check.
        return (temporaryIndexFolder.listFiles().length == 0);
    }

    /**
     * Opening with create true writes an empty index, replacing whatever was there; this is used
     * both on first use and to clear the temporary index after a merge.
     */
    private void createNewTemporaryIndex() {
        try {
            new IndexModifier(getTemporaryFolder(),
                    getAnalyzer(), true).close();
        } catch (IOException e) {
            logger.error(e, e);
        }
    }

    /**
     * isDelete is set before deleting so the contains methods do not report this id as present
     * while it is being removed. If the queue is then empty, the temporary index is merged and the
     * writer is closed at once.
     */
    private void markThreadAsDeleteOperationAndPerformDelete(DeleteFromIndex o) {
        isDelete = true;
        doDelete(o);
        if (running && isQueueEmpty()) {
            try {
                closeIndexWriter(mergeIndexesAndClearTemporaryIndex(null));
            } catch (IOException e) {
                logger.error(e, e);
            }
        }
    }

    /**
     * True once more than 30000 ms have passed since the last put; with the initial timestamp of 0
     * it is true immediately.
     */
    private boolean lastQueuedOpOldEnough() {
        return System.currentTimeMillis() - QUEUE_WAIT_DURATION > getLastPutOperationTimestamp();
    }

    private void optimizeIndex(IndexWriter writer) throws IOException {
        writer.optimize();
    }

    private void addVariableGroupsToIndex(AddStudyToIndex o,
            IndexModifier im, Document document) {
        LuceneSectionHandler lsh = new LuceneSectionHandler(document, im, o.getId(), 
                                                       o.isCube());
        // ParseDDI does its parsing in its constructor, and the handler writes the section
        // documents into the modifier as it goes.
        new ParseDDI(lsh, o.getFileInputStream());
    }

    
    /**
     * The study document is parsed, given its id fields, added to the temporary index and returned
     * for the handlers that follow.
     */
    private Document addStudyToIndex(AddStudyToIndex o, IndexModifier im) throws IOException {
        Document studyDoc = getCompleteStudyDocument(o);
        studyDoc = addStudyIdsToStudyDocument(o, studyDoc);
        im.addDocument(studyDoc);
        return studyDoc;
    }
    
    private void addVariablesToIndex(AddStudyToIndex o, IndexModifier im,
            Document document) {
        LuceneVariableHandler lvh = new LuceneVariableHandler(document, im, o.getId(),
                                        o.getExternalId(), o.isCube());
        new ParseDDI(lvh, o.getFileInputStream());
    }

    
    /**
     * The fields are untokenized so exact term lookups match, such as the studyid TermQuery in
     * containsStudy. For cubes, an external id "ABC" gives externalcubeid "ABC_C1".
     */
    private Document addStudyIdsToStudyDocument(AddStudyToIndex o, Document doc) {
        doc.add(new Field("studyid", o.getId(), Field.Store.YES,
                Field.Index.UN_TOKENIZED));
        doc.add(new Field("externalid", o.getExternalId(), Field.Store.YES,
                Field.Index.UN_TOKENIZED));
        doc.add(new Field("label", o.getLabel(), Field.Store.YES,
                Field.Index.UN_TOKENIZED));
        if (o.isCube()) {
            doc.add(new Field("cubeid", o.getCubeId(), Field.Store.YES,
                    Field.Index.UN_TOKENIZED));
            doc.add(new Field("externalcubeid", o.getExternalId() + "_C1",
                    Field.Store.YES, Field.Index.UN_TOKENIZED));
        }
        
        return doc;
    }
    
    /**
     * The handler collects the study document while ParseDDI's constructor parses the file.
     */
    private Document getCompleteStudyDocument(AddStudyToIndex o) {
        LuceneStudyHandler lsh = new LuceneStudyHandler(o.isCube());
        new ParseDDI(lsh, o.getFileInputStream());
        return lsh.getStudyDoc();
    }

    private void updateServerStatusWithIndexingMessage(IndexOperation o) {
        String idOfItemToBeAdded = o.getId();
        ServerStatus.setContent(idOfItemToBeAdded);
        ServerStatus.setIndexing(true);
        logger.debug("Started to index the object with the following ID: "
                + idOfItemToBeAdded);
    }

    /**
     * The incoming argument is not read; a new writer on the existing main index is opened. The
     * temporary index is added through a reader, and the reader is always closed. On an
     * IOException the writer is closed and the exception rethrown, so the caller's finally sees
     * null. After a successful merge the temporary index is recreated empty, and the open writer
     * is returned for the caller to close.
     */
    private IndexWriter mergeIndexesAndClearTemporaryIndex(IndexWriter main)
            throws IOException {
        logger.info("Queue is empty. Merging temporary index to the main index.");
        main = getWriter(false);
        try {
            IndexReader ir = IndexReader.open(getTemporaryFolder());
            try {
                main.addIndexes(new IndexReader[] { ir });
            } finally {
                ir.close();
            }
        } catch (IOException e) {
            main.close();
            throw e;
        }
        logger.debug("Finished merging temporary index to the main index");
        createNewTemporaryIndex();
        return main;
    }

    private boolean isQueueEmpty() {
        if (queue.size() < 1) {
            return true;
        }
        return false;
    }

    /**
     * Tolerates null because the merge may not have run or may have failed.
     */
    private void closeIndexWriter(IndexWriter main) throws IOException {
        if (main != null)
            main.close();
    }

    /**
     * Deletes the term's documents directly from both indexes and logs the combined count; for
     * example, 3 matches in the main index and 1 in the temporary index log 4. Both readers are
     * closed in the finally block, which commits the deletions and releases the indexes for
     * reopening.
     */
    private void doDelete(DeleteFromIndex o) {
        IndexReader ir = null;
        IndexReader tmp = null;
        try {
            ir = IndexReader.open(getIndexFolder());
            int deleted = ir.deleteDocuments(o.getTerm());
            tmp = IndexReader.open(getTemporaryFolder());
            deleted += tmp.deleteDocuments(o.getTerm());
            logger.debug("Removed " + deleted + " documents from the index");
        } catch (IOException e) {
            logger.error(e, e);
        } finally {
            try { // close it so we can reopen the index
                if (ir != null)
                    ir.close();
            } catch (IOException e) {
                logger.error(e, e);
            }
            try {
                if (tmp != null)
                    tmp.close();
            } catch (IOException e) {
                logger.error(e, e);
            }
        }
    }

    private File getIndexFolder() {
        return new File(TelnebexConfig.getDataDir(), "index");
    }

    /**
     * mkdirs runs on every call, so callers always get an existing directory when creation
     * succeeds.
     */
    private File getTemporaryFolder() {
        File f = new File(TelnebexConfig.getTemporaryDir(), "index");
        f.mkdirs();
        return f;
    }

    /**
     * Add the IndexOperation <i>o</i> to the queue for adding.
     * 
     * @param o -
     *            the operation for the indexer thread
     */
    public synchronized void addToQueue(IndexOperation o) {
        try {
            logger.debug("Add a operation to the queue: " + o);
            bumpLastPutOperationTimestamp();
            queue.put(o);
        } catch (InterruptedException e) {
            logger.error(e, e);
        }
    }

    private void bumpLastPutOperationTimestamp() {
        lastQueueOpMillis = System.currentTimeMillis();
    }
    
    private long getLastPutOperationTimestamp() {
        return lastQueueOpMillis;
    }
    
    /**
     * Clears pending operations and queues a StopOperation so a blocked take wakes up. A thread
     * still in the 30 s wait leaves at its next loop check because running is false. The method
     * then polls up to 300 times at 100 ms, about 30 s, and returns even if run has not ended.
     */
    public void shutdown() {
        running = false;
        queue.clear();
        if (!hasRunEnded) {
            queue.add(new StopOperation());
        }
        int counter = 0;
        while (!hasRunEnded && counter < 300) {
            try {
                counter++;
                Thread.sleep(100);
            } catch (InterruptedException e) {
                logger.error(e, e);
            }
        }
    }

    /**
     * Each writer gets its own 30 s lock timeout; create true wipes the main index.
     */
    private IndexWriter getWriter(boolean create) throws IOException {
        StandardAnalyzer a = getAnalyzer();
        File indexFolder = getIndexFolder();
        indexFolder.mkdirs();
        IndexWriter writer = new IndexWriter(indexFolder, a, create);
        writer.setWriteLockTimeout(30000L);
        return writer;
    }

    /**
     * A new analyzer with the default stop words is made on each call, so index writes and query
     * parsing use the same analysis.
     */
    private StandardAnalyzer getAnalyzer() {
        return new StandardAnalyzer();
    }

    /**
     * Synchronized so resets and lazy opens do not interleave. With reset true the old searcher is
     * closed first; if opening a new one fails, the error is logged and null is returned.
     */
    private synchronized Searcher getSearcher(boolean reset) {

        if (reset) {
            try {
                if (indexSearcher != null) {
                    indexSearcher.close();
                }
            } catch (IOException e) {
                logger.error(e, e);
            }
            indexSearcher = null;
        }
        if (indexSearcher == null) {
            try {
                indexSearcher = new IndexSearcher(getIndexFolder().toString());
            } catch (IOException e) {
                logger.error(e, e);
            }
        }
        return indexSearcher;
    }

    /**
     * Reports only whether operations are waiting in the queue, not whether the index has
     * documents.
     */
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    /**
     * Returns true if the index contains study <i>studyid</i>.
     * 
     * @param studyid -
     *            the study to check
     * @return true if the studies' metadata is or is being indexed
     */
    public synchronized boolean containsStudy(String studyid) {
        boolean exists = false;
        try {
            BooleanQuery bool = new BooleanQuery();
            Query query = new TermQuery(new Term("studyid", studyid));
            BooleanQuery conjunction = new BooleanQuery();
            Query study = new TermQuery(new Term("type", "study"));
            Query cube = new TermQuery(new Term("type", "cube"));
            conjunction.add(study, BooleanClause.Occur.SHOULD);
            conjunction.add(cube, BooleanClause.Occur.SHOULD);
            bool.add(query, BooleanClause.Occur.MUST);
            bool.add(conjunction, BooleanClause.Occur.MUST);
            logger.debug("LuceneIndex contains study: " + bool.toString());
            Hits h = performSearch(bool);
            assert h.length() < 2;
            exists = (h.length() == 1);
            // h.length should be less than 2. Should not contain a study with
            // the same id
            // twice
        } catch (ParseException e) {
            logger.error(e, e);
        } catch (IOException e) {
            logger.error(e, e);
        }

        if (!exists && currentId != null && !isDelete) {
            exists = studyid.equals(currentId);
        }

        boolean lastOpIsDelete = false;
        boolean queued = false;
        if (!queue.isEmpty()) {
            // Every matching entry is visited, so lastOpIsDelete ends up reflecting the last
            // matching operation in queue order.
            for (IndexOperation o : queue) {
                if (o.getId().equals(studyid)) {
                    queued = true;
                    lastOpIsDelete = (o instanceof DeleteFromIndex);

                }
            }
        }
        if (queued) {
            exists = !(lastOpIsDelete);
        }
        return exists;
    }

    /**
     * Same three-step logic as containsStudy, but it matches resourceid with type EGMSResource,
     * and this method is not synchronized.
     */
    public boolean containsResource(String id) {
        boolean exists = false;
        try {

            BooleanQuery bool = new BooleanQuery();
            Query query = new TermQuery(new Term("resourceid", id));
            Query type = new TermQuery(new Term("type", "EGMSResource"));
            bool.add(query, BooleanClause.Occur.MUST);
            bool.add(type, BooleanClause.Occur.MUST);

            Hits h = performSearch(bool);
            assert h.length() < 2;
            exists = (h.length() == 1);
            // h.length should be less than 2. Should not contain a resource with
            // the same id
            // twice
        } catch (ParseException e) {
            logger.error(e, e);
        } catch (IOException e) {
            logger.error(e, e);
        }

        if (!exists && currentId != null && !isDelete) {
            exists = id.equals(currentId);
        }

        boolean lastOpIsDelete = false;
        boolean queued = false;
        if (!queue.isEmpty()) {
            for (IndexOperation o : queue) {
                if (o.getId().equals(id)) {
                    queued = true;
                    lastOpIsDelete = (o instanceof DeleteFromIndex);

                }
            }
        }
        if (queued) {
            exists = !(lastOpIsDelete);
        }
        return exists;
    }
    
    /**
     * Words are joined with ';', and any ';' inside a word is written as "&#59". For example,
     * {"a", "an"} gives "a;an".
     */
    public String getStopWords() {
        String[] stop = StandardAnalyzer.STOP_WORDS;
        StringBuilder words = new StringBuilder();
        boolean first = true;
        for (String w : stop) {
            if (!first)
                words.append(';');
            // replaceAll takes a regex, and ";" has no special meaning in it, so each semicolon is
            // replaced literally.
            w = w.replaceAll(";", "&#59");
            words.append(w);
            first = false;
        }

        return words.toString();
    }

    /**
     * Wipes the main index at once; the operations are only queued here, so documents reappear
     * after the indexer's 30 s quiet period and merge.
     */
    public void rebuildIndex() throws Exception {
        clearIndex();
        addStudiesAndCubesToIndex();
        addEgmsResourcesToIndex();
    }

    private void clearIndex() throws IOException {
        IndexWriter writer;
        try {
            // Closing the cached searcher first lets the main index be recreated; a failure is
            // only logged.
            getSearcher(false).close();
        } catch (Exception e) {
            logger.error(e, e);
        }
        synchronized (this) {
            indexSearcher = null;
        }

        // Recreates the main index with just the version document, the same layout the constructor
        // writes; the temporary index is not touched.
        writer = getWriter(true);
        Document document = new Document();
        document.add(new Field("type", "version", Field.Store.YES,
                Field.Index.UN_TOKENIZED));
        document.add(new Field("version", VERSION, Field.Store.YES,
                Field.Index.UN_TOKENIZED));
        writer.addDocument(document);
        optimizeIndex(writer);
        writer.close();
    }

    /**
     * Queues each study together with its sub-studies. The first entry, i = 0, keeps the parent
     * id, and later ones append the language, so "S1" with "de" gives "S1_de". All entries use the
     * parent's external id, label and cube count, and a parent with cubes gives cube ids such as
     * "S1_de_C1". Null sub-studies are skipped, but i still advances.
     */
    private void addStudiesAndCubesToIndex() throws Exception {
        Collection<StudyLocal> studies;
        studies = ServerMainBean.getStudyHome().findAll();

        for (StudyLocal tempStudy : studies) {
            // index the study itself as well as its sub-studies
            Collection<StudyLocal> subStudies = new LinkedList<StudyLocal>();
            subStudies.add(tempStudy);
            subStudies.addAll(ServerMainBean.getSubStudies(tempStudy.getId()));

            int i = 0;
            for (StudyLocal study : subStudies) {
                if (study != null) {
                    String id = tempStudy.getId();
                    String cubeid = null;
                    if (i != 0) // also add lang code to sub-studies ids
                        id = id + "_" + study.getLanguage();
                    
                    File ddi = TelnebexConfig.getDatasetDDI(id);
                    if (tempStudy.getNumCubes() != null
                            && tempStudy.getNumCubes().intValue() > 0)
                        cubeid = id + "_C1";
                    String externalId = tempStudy.getExternalId();
                    String label = tempStudy.getLabel();
                    LuceneIndex.getInstance().addToQueue(
                            new AddStudyToIndex(ddi, id, cubeid, externalId,
                                    label));
                }
                i++;
            }
        }
    }

    /**
     * Only resources with no study are taken as roots; each root and its sub-resources are queued
     * as separate add operations.
     */
    private void addEgmsResourcesToIndex() throws Exception {
        Collection<EGMSResourceLocal> egmsResources = ServerMainBean
                .getEGMSResourceHome().findAll();

        for (EGMSResourceLocal egmsResource : egmsResources) {
            if (egmsResource.getStudy() == null) {
                Collection<EGMSResourceLocal> subResources = new LinkedList<EGMSResourceLocal>();
                subResources.add(egmsResource);
                subResources.addAll(ServerMainBean
                        .getSubResources(egmsResource.getId()));
                for (EGMSResourceLocal subResource : subResources) {
                    if (subResource != null) {
                        LuceneIndex.getInstance().addToQueue(
                                new AddResourceToIndex(subResource));
                    }
                }
            }
        }
    }

}
