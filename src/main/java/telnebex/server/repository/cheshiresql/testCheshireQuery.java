/*
 * Command-line check that parses one query with CheshireQuery and logs the input and generated
 * result at debug level, or logs any exception at error level.
 */
package telnebex.server.repository.cheshiresql;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class testCheshireQuery 
{
  private static Log logger = LogFactory.getLog(testCheshireQuery.class);

  public static void main(String[] args) 
  {
    // Only args[0] is used, so extra arguments are ignored; with none, usage goes to stderr and
    // main returns.
    if (args.length < 1)
    {
      System.err.println("Missing argument(s)");
      System.err.println("");
      System.err.println("Usage is:");
      System.err.println("java telnebex.server.repository.cheshiresql.testCheshireQuery <cheshire query>");
      System.err.println("");
      return;
    }
    logger.debug(args[0]);
    try
    {
      logger.debug("ZFind query: "+args[0]);
      CheshireQuery cq = new CheshireQuery(args[0]);
      logger.debug("Generated Telnebex query: "+cq.getResult());
    } 
    catch (Exception ex) 
    {
      logger.error(ex, ex);
    }
  }

}
