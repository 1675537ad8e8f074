/*
 * Checks how CheshireQuery turns Cheshire-style search text into a repository query on Study. Each
 * search field maps to one or more Study columns joined by OR, and the clauses are joined by the
 * query's own and, or and not. Some results are fed back through QueryParser to show the output
 * parses. A syntax error does not throw: getResult stays null and getError is set.
 */
package telnebex.server.repository.cheshiresql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import telnebex.server.repository.QueryParser;
import telnebex.server.repository.QueryScanner;

public class CheshireQueryTest {

  @Test
  public void andQueryBecomesARepositoryQuery() throws Exception {
    // title maps to both title and docTitle; the trailing # turns CONTAINS into CONTAINSLEADING,
    // and colldate 1990 becomes 1990.01.01 compared with both collectionStart and collectionEnd.
    String result = new CheshireQuery("title == health# and colldate >= 1990").getResult();
    assertEquals("GET Study WHERE ( Study.title CONTAINSLEADING \"health\" OR Study.docTitle CONTAINSLEADING \"health\" )"
        + " AND ( Study.collectionStart >= 1990.01.01 OR Study.collectionEnd >= 1990.01.01 )", result);
    new QueryParser(new QueryScanner(result)).parse();
  }

  @Test
  public void orQueryJoinsItsTermsWithOr() {
    assertEquals("GET Study WHERE Study.title CONTAINS \"health\" OR Study.docTitle CONTAINS \"health\""
        + " OR Study.abstractText CONTAINS \"war\"", new CheshireQuery("title == health or abstract == war").getResult());
  }

  @Test
  public void notNegatesAllColumnsOfItsField() throws Exception {
    String result = new CheshireQuery("not author == jones").getResult();
    assertEquals("GET Study WHERE NOT ( Study.stdyAuthEntity CONTAINS \"jones\" OR Study.docAuthEntity CONTAINS \"jones\" )",
        result);
    new QueryParser(new QueryScanner(result)).parse();
    // For a date field, equality with a bare year becomes the range 1990.01.01 to 1990.12.31, and
    // NOT negates the whole range in parentheses.
    assertEquals("GET Study WHERE NOT ( Study.distributionDate >= 1990.01.01 AND Study.distributionDate <= 1990.12.31 )",
        new CheshireQuery("not distdate == 1990").getResult());
  }

  @Test
  public void syntaxErrorIsReported() {
    // An unbalanced parenthesis leaves the query half-formed.
    CheshireQuery query = new CheshireQuery("title == (");
    assertNull(query.getResult());
    assertNotNull(query.getError());
  }
}
