/*
 * Runs the query-language scanner and parser on a full query with a filter and an ordering, and on
 * a truncated query. Through Query, it also checks that a filter naming tables with no join
 * between them is refused when SQL is generated. Parsing and SQL generation are tested separately,
 * and only the last test goes as far as SQL.
 */
package telnebex.server.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import telnebex.server.translation.ServerTranslation;

public class QueryParserTest {

  /**
   * Feeds the text through QueryScanner into QueryParser and casts the parser result's value to
   * the root QueryNode; a parse error escapes as the thrown exception.
   */
  private static QueryNode parse(String query) throws Exception {
    return (QueryNode)new QueryParser(new QueryScanner(query)).parse().value;
  }

  @Test
  public void queryBecomesATree() throws Exception {
    QueryNode tree = parse("GET Variable WHERE Variable.studyId == 'S1' AND NOT Variable.expression IS NULL"
        + " ORDER BY ASCENDING Variable.position, DESCENDING Variable.name");
    // The root node's Operator carries the order list, where ASCENDING adds no suffix and
    // DESCENDING adds DESC after the column.
    assertEquals("Variable.position , Variable.name DESC", ((Operator)tree.getValue()).getOrderList());
    // The filter hangs on the root's right branch: AND sits at its top, and the NOT of the second
    // condition is AND's right child.
    assertEquals(Operator.OP_AND, ((Operator)tree.getRight().getValue()).value());
    assertEquals(Operator.OP_NOT, ((Operator)tree.getRight().getRight().getValue()).value());
  }

  @Test
  public void syntaxErrorIsReported() throws Exception {
    try {
      parse("GET Variable WHERE Variable.name ==");
      fail();
    } catch (Exception e) {
      assertEquals(ServerTranslation.translate(122), e.getMessage());
    }
  }

  /**
   * Ten seconds bound the run, so a search for a join that does not finish fails the test instead
   * of hanging it.
   */
  @Test(timeout = 10000)
  public void tablesWithNoJoinAreRefused() throws Exception {
    try {
      Query.newQuery("GET Variable WHERE Variable.label CONTAINS 'x' AND Study.title CONTAINS 'y'"
          + " AND Section.label CONTAINS 'z'").generateSQLQueryString();
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains("cannot be joined"));
    }
  }
}
