/*
 * Moves derived variables, which are variables with a non-null expression, through a delimited
 * text file. Export queries them oldest first, turns each into a DerivedVariable line and writes
 * the whole text at once. Import first loads the ids of derived variables already present. It then
 * parses the file line by line and recreates each variable whose id is not already present through
 * its study bean. A per-line failure is logged and recorded in the caller's failedItems list
 * instead of stopping the run.
 */
package telnebex.server;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import telnebex.ejbean.NEOOMBean;
import telnebex.ejbean.TelnebexBean;
import telnebex.ejbean.faster.StudyLocal;
import telnebex.ejbean.faster.VariableLocal;
import telnebex.server.admin.FileOp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DerivedVariablesMigrator {
	
	private static Log logger = LogFactory.getLog(MigrationImport.class);
	
	public static void exportDerivedVariables(File derivedVariablesFile)
	throws Exception {
		String fileText = "";
		String query =
			"SELECT OBJECT(o) FROM Variable o " +
			"WHERE o.expression IS NOT NULL " +
			"ORDER BY o.creationDate";
		// Ordering by creationDate keeps the file, and therefore the later import, in creation
		// order.
		Object[] variables =
			TelnebexBean.getVariableHome().EJBQuery(query).toArray();
		for (Object variable : variables) {
			DerivedVariable derivedVariable = new DerivedVariable();
			VariableLocal var = (VariableLocal) variable;
			derivedVariable.varId = var.getId();
			derivedVariable.name = var.getName();
			derivedVariable.label = var.getLabel();
			derivedVariable.comment = var.getComment();
			derivedVariable.expression = var.getExpression();
			derivedVariable.creatorId = var.getCreator();
			// A variable without a study or position leaves those fields null, which toString
			// writes as "null".
			if (var.getStudy() != null) {
				derivedVariable.studyId = var.getStudy().getId();	
			}
			if(var.getPosition() != null) {
				derivedVariable.position = var.getPosition().toString();
			}
			
			// CRLF line ends are accepted back by BufferedReader.readLine on import.
			fileText += derivedVariable.toString() + "\r\n";
		}
		FileOp.writeFile(derivedVariablesFile, fileText);
	}

	public static void importDerivedVariables(File derivedVariablesFile, List<String> failedItems)
	throws Exception {
		// Closing the outermost stream in the finally block also closes the wrapped file stream.
		FileInputStream fstream = new FileInputStream(derivedVariablesFile);
		DataInputStream in = new DataInputStream(fstream);
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		try {
		String strLine;
		// Fetched once before the loop, so the check sees only variables that existed when the
		// import started.
		List<String> existingVarIds = getExistingDerivedVariablesIds();

		while ((strLine = br.readLine()) != null) {
			DerivedVariable derivedVariable = new DerivedVariable(strLine);

			// A line that failed to parse has a null varId, and contains(null) is false here, so
			// it still reaches importDerivedVariable.
			if (!existingVarIds.contains(derivedVariable.varId)) {
				try {
					importDerivedVariable(derivedVariable);
				} catch (Exception e) {
					logger.error("Importing this derived variable failed: " +
						derivedVariable.toString());
					// The loop continues after a failure. The caller learns which ids failed only
					// through this list.
					failedItems.add(derivedVariable.varId);
				}
			}
		}
		} finally {
			in.close();
		}
	}
	
	// Derived variables are indicated by non-null expression fields
	private static List<String> getExistingDerivedVariablesIds() throws Exception {
		// Collects only the ids, for the membership test in importDerivedVariables.
		List<String> varIds = new ArrayList<String>();
		String query =
			"SELECT OBJECT(o) FROM Variable o " +
			"WHERE o.expression IS NOT NULL";
		Object[] variables =
			TelnebexBean.getVariableHome().EJBQuery(query).toArray();
		for (Object variable : variables) {
			VariableLocal var = (VariableLocal) variable;
			varIds.add(var.getId());
		}
		return varIds;
	}
	
	private static void importDerivedVariable(DerivedVariable derivedVariable)
	throws Exception {
		// A variable is recreated only when both studyId and position are set. Otherwise it is
		// skipped silently and is not added to failedItems.
		if (derivedVariable.studyId != null) {
			StudyLocal study = (StudyLocal)
				NEOOMBean.getAnyBean("java:/comp/env/ejb/fStudy",
					derivedVariable.studyId, false);
			if (derivedVariable.position != null) {
				// The old varId is not passed on. A non-numeric position makes Integer.valueOf
				// throw, and the caller records that line as failed.
				study.ImportDerivedVariable(
					derivedVariable.name, derivedVariable.label,
					derivedVariable.comment, derivedVariable.expression,
					Integer.valueOf(derivedVariable.position),
					derivedVariable.creatorId);
			}
		}
	}
	
}
