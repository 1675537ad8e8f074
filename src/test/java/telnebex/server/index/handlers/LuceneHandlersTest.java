/*
 * Tests the DDI-to-Lucene handlers in memory and the LuceneIndex queue end to end. The first test
 * parses one DDI string twice: LuceneStudyHandler builds the study document, then
 * LuceneVariableHandler writes variable documents into a RAMDirectory through an IndexModifier.
 * The queue tests add AddStudyToIndex and DeleteFromIndex operations to the LuceneIndex instance.
 * They then poll studies(), which searches type:study, until the expected id appears or 600 polls
 * of 100 ms have passed.
 */
package telnebex.server.index.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexModifier;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.RAMDirectory;
import org.junit.Test;

import telnebex.api.utils.FileUtils;
import telnebex.container.EJBContainer;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.index.LuceneIndex;
import telnebex.server.index.operations.AddStudyToIndex;
import telnebex.server.index.operations.DeleteFromIndex;
import telnebex.server.index.parser.ParseDDI;

public class LuceneHandlersTest {

  /**
   * One study with ID s1 and one variable. The queue tests replace s1 with a per-test id, which
   * changes the codeBook ID.
   */
  private static final String DDI = "<?xml version='1.0'?><codeBook ID='s1'><stdyDscr><citation><titlStmt>"
      + "<titl>Health Survey</titl></titlStmt></citation></stdyDscr><dataDscr>"
      + "<var ID='V1' name='age'><labl>Age of respondent</labl></var></dataDscr></codeBook>";

  @Test
  public void indexesStudyAndItsVariablesFromADdiFile() throws Exception {
    LuceneStudyHandler study = new LuceneStudyHandler(false);
    new ParseDDI(study, new ByteArrayInputStream(DDI.getBytes("UTF-8")));
    Document studyDoc = study.getStudyDoc();
    // Field names are the element path joined by dots, and an attribute is the path plus its name,
    // as in codeBook.ID.
    assertEquals("Health Survey", studyDoc.getField("codeBook.stdyDscr.citation.titlStmt.titl").stringValue());
    assertEquals("s1", studyDoc.getField("codeBook.ID").stringValue());
    // as LuceneIndex adds it before indexing the variables
    studyDoc.add(new Field("label", "Health Survey", Field.Store.YES, Field.Index.UN_TOKENIZED));

    RAMDirectory dir = new RAMDirectory();
    // The final true creates a new index in the empty directory.
    IndexModifier modifier = new IndexModifier(dir, new StandardAnalyzer(), true);
    // The variable document carries the study's fields, so the search below on the title term
    // finds the variable, not a separate study document.
    new ParseDDI(new LuceneVariableHandler(studyDoc, modifier, "s1", "E9", false),
        new ByteArrayInputStream(DDI.getBytes("UTF-8")));
    // Closing the modifier commits the added documents before the searcher opens the directory.
    modifier.close();

    IndexSearcher searcher = new IndexSearcher(dir);
    // The lowercase term matches because StandardAnalyzer lowercased the title when it was
    // indexed.
    TopDocs byStudy = searcher.search(new TermQuery(new Term("codeBook.stdyDscr.citation.titlStmt.titl", "health")), null, 10);
    assertEquals(1, byStudy.totalHits);
    Document var = searcher.doc(byStudy.scoreDocs[0].doc);
    // varid is the study id, an underscore and the DDI variable ID.
    assertEquals("s1_V1", var.get("varid"));
    assertEquals("variable", var.get("type"));
    assertEquals("Age of respondent", var.get("label"));
    searcher.close();
  }

  /** Two studies added through the index queue one after the other both stand in the main index. */
  @Test
  public void studiesAddedOneAfterTheOtherAreBothFound() throws Exception {
    EJBContainer.deploy(); // the index asks the repository for the published studies when it starts
    FileUtils.deleteContent(new File(TelnebexConfig.getTemporaryDir(), "index")); // as on a fresh server
    LuceneIndex index = LuceneIndex.getInstance();
    // The timestamps keep these ids apart from studies left in the shared index by earlier runs.
    String[] ids = {"fish" + System.currentTimeMillis(), "boat" + System.currentTimeMillis()};
    for (String id : ids) {
      File ddi = FileUtils.createTempFile(id, ".xml");
      FileUtils.writeAll(ddi, DDI.replace("s1", id), "UTF-8");
      index.addToQueue(new AddStudyToIndex(ddi, id, null, id, "Health Survey"));
      // Waits for each study to appear before adding the next, so the two adds are processed one
      // after the other.
      for (int i = 0; i < 600 && !studies(index).contains(id); i++)
        Thread.sleep(100);
    }
    Set<String> found = studies(index);
    assertTrue(found.toString(), found.contains(ids[0]) && found.contains(ids[1]));
  }

  @Test
  public void aStudyDeletedBeforeTheMergeIsNotFound() throws Exception {
    EJBContainer.deploy();
    LuceneIndex index = LuceneIndex.getInstance();
    String[] ids = {"gone" + System.currentTimeMillis(), "kept" + System.currentTimeMillis()};
    File[] ddis = new File[2];
    for (int i = 0; i < 2; i++) {
      ddis[i] = FileUtils.createTempFile(ids[i], ".xml");
      FileUtils.writeAll(ddis[i], DDI.replace("s1", ids[i]), "UTF-8");
    }
    index.addToQueue(new AddStudyToIndex(ddis[0], ids[0], null, ids[0], "Health Survey"));
    // The delete is queued between the two adds. Once the second study appears, the queue has
    // passed the delete, and the first study must be absent.
    index.addToQueue(new DeleteFromIndex(ids[0], false));
    index.addToQueue(new AddStudyToIndex(ddis[1], ids[1], null, ids[1], "Health Survey"));
    for (int i = 0; i < 600 && !studies(index).contains(ids[1]); i++)
      Thread.sleep(100);
    Set<String> found = studies(index);
    assertTrue(found.toString(), found.contains(ids[1]));
    assertFalse(found.toString(), found.contains(ids[0]));
  }

  /**
   * Collects the studyid field of every type:study hit, reading the Hits by index up to length().
   */
  static Set<String> studies(LuceneIndex index) throws Exception {
    Set<String> ids = new HashSet<String>();
    Hits hits = index.performSearch(index.getQuery("type:study"));
    for (int i = 0; i < hits.length(); i++)
      ids.add(hits.doc(i).get("studyid"));
    return ids;
  }
}
