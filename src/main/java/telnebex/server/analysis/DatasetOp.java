package telnebex.server.analysis;

import java.util.StringTokenizer;
import java.util.Vector;

import telnebex.server.admin.FileOp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Encapsulates parameters passed to commands that require a dataset operation.
 */
public abstract class DatasetOp extends Dataset {

  private static Log logger = LogFactory.getLog(DatasetOp.class);

  /** Parses the variable list to see if the selected variables
   * belong to one or more dataset files.
   */
  public boolean isMultipleFile(String fullVarList) {
    // Returns true as soon as a second distinct non-derived file id appears. Non-variable tokens
    // and derived ids are ignored, and an empty list gives false.
    StringTokenizer t = new StringTokenizer(fullVarList);
    Vector fileList = new Vector();

    logger.debug("Variable Token List: " + fullVarList);

    while (t.hasMoreTokens()) {
      String token = t.nextToken();

      if (FileOp.isVariable(token)) {
        String id = FileOp.getFileID(token);

        // not a derived fileid && unique
        if (!fileList.contains(id) && !FileOp.isDerived(id)) {
          // At most one id is ever stored, so a new id at this point means a second file.
          if (fileList.size() >= 1) {
            logger.debug("Multiple file dataset operation.");
            return true;
          } else {
            fileList.add(id);
          }
        }
      }
    }

    logger.debug("Single file dataset operation.");
    return false;
  }

}
