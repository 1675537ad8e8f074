/*
 * Builds a statistical request in XML from the operation's parameters, runs the statistical engine
 * executable on it and returns the engine's output as a MIME object. run first normalises the
 * variable parameters. When the serialised variable list spans several data files it merges them;
 * otherwise it converts the names directly. It then assembles a statRequest document holding
 * compute XML, filter XML from getFilterXml and the subclass's getCommand element. execute_statop
 * turns a non-zero engine exit code into a translated error and checks that XML or DDI output ends
 * with its closing tag. After a merge, renamed variables are restored in XML results.
 */
package telnebex.server.analysis;

import java.util.StringTokenizer;
import java.util.Vector;

import telnebex.api.MIMEObject;
import telnebex.api.utils.StringUtils;
import telnebex.api.utils.XMLUtils;
import telnebex.server.admin.FileOp;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.service.CommandExecutor;
import telnebex.server.translation.ServerTranslation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class StatOp extends DatasetOp { 

	private static Log logger = LogFactory.getLog(StatOp.class);

	/*
	*  The condition parameter
	*
	*/
	String _condition;

	/**
	 * Condition, when not blank, becomes the selection attribute of the request built in run; run
	 * overwrites it with the merged or converted form before the script is built.
	 */
	public String get_condition(){
		return _condition;
	}

	public void set_condition(String s){
		_condition = s;
	}

	/*
	*  The dependent parameter
	*
	*/
	String _dependent;

	public String get_dependent(){
		return _dependent;
	}

	public void set_dependent(String s){
		_dependent = s;
	}

	/*
	*  The independent parameter
	*
	*/
	String _independent;

	public String get_independent(){
		return _independent;
	}

	public void set_independent(String s){
		_independent = s;
	}

	/*
	*  The weights parameter
	*
	*/
	String _weights;

	/**
	 * Weights, when not blank, becomes the weighting attribute of the request.
	 */
	public String get_weights(){
		return _weights;
	}

	public void set_weights(String s){
		_weights = s;
	}

	/*
	*  The filter parameter
	*
	*/
	String _filter;

	/**
	 * Filter is parsed token by token in getFilterXml into setFilter and filter elements.
	 */
	public String get_filter(){
		return _filter;
	}

	public void set_filter(String s){
		_filter = s;
	}

	/*
	*  The compute parameter
	*
	*/
	String _compute;

	/**
	 * Compute is not taken from the caller in run: run sets it from getComputeXml, passed through
	 * the merge's name changes when several files are merged, and inserts it as is when not blank.
	 */
	public String get_compute(){
		return _compute;
	}

	public void set_compute(String s){
		_compute = s;
	}


	/**
	 * Joins every argument that is not whitespace with single spaces, in parameter order, so blank
	 * arguments leave no double spaces; for example variables "A B", blank weights and reference
	 * "R" give "A B R".
	 */
	public static String serialise(String variables, String weights, String condition, String dependent, String independent, String filter, String reference) {
		StringBuffer fullVarList = new StringBuffer();
		if (!StringUtils.isWhitespace(variables)) {
			fullVarList.append(variables);
		}
		if (!StringUtils.isWhitespace(weights)) {
			if (fullVarList.length()>0) {
				fullVarList.append(" ");
			}
			fullVarList.append(weights);
		}
		if (!StringUtils.isWhitespace(condition)) {
			if (fullVarList.length()>0) {
				fullVarList.append(" ");
			}
			fullVarList.append(condition);
		}
		if (!StringUtils.isWhitespace(dependent)) {
			if (fullVarList.length()>0) {
				fullVarList.append(" ");
			}
			fullVarList.append(dependent);
		}
		if (!StringUtils.isWhitespace(independent)) {
			if (fullVarList.length()>0) {
				fullVarList.append(" ");
			}
			fullVarList.append(independent);
		}
		if (!StringUtils.isWhitespace(filter)) {
			if (fullVarList.length()>0) {
				fullVarList.append(" ");
			}
			fullVarList.append(filter);
		}
		if (!StringUtils.isWhitespace(reference)) {
			if (fullVarList.length()>0) {
				fullVarList.append(" ");
			}
			fullVarList.append(reference);
		}
		return fullVarList.toString();
	}

	/**
	 * Returns the first whitespace-separated token, or null when there is none; for "INCOME BY
	 * SEX" this is "INCOME".
	 */
	public static String getFirstVariable(String variables) {
		StringTokenizer vt = new StringTokenizer(variables);
		if (vt.hasMoreTokens()) {
			return vt.nextToken();
		}
		return null;
	}

	/**
	 * Skips the first token, which getFirstVariable returns, and wraps each later token except BY
	 * (any case) in a nested break element; "INCOME BY SEX REGION" gives <break vars='SEX'><break
	 * vars='REGION'></break></break>.
	 */
	public static String getBreakVariables(String variables) {
		StringTokenizer vt = new StringTokenizer(variables);
		StringBuffer breakOpen = new StringBuffer();
		StringBuffer breakClose = new StringBuffer();
		if (vt.hasMoreTokens()) {
			vt.nextToken();
		}

		while (vt.hasMoreTokens()) {
			String var = vt.nextToken();
			if (!var.equalsIgnoreCase("BY")) {
				breakOpen.append("<break vars='"+var+"'>");
				breakClose.append("</break>");
			}
		}
		// All closing tags were collected separately so they can be appended after every opening
		// tag, making the breaks nest.
		breakOpen.append(breakClose);
		return breakOpen.toString();
	}

	/**
	 * Parses the filter as groups of a variable name, the literal quoted token 'origValue' or
	 * 'sysmis', and then pairs of original and new values; "V 'origValue' 1 2 3 4" gives
	 * <setFilter vars='V' unlistedValues='origValue'> with filter elements 1 to 2 and 3 to 4, then
	 * </setFilter>.
	 */
	private String getFilterXml() {
		if (StringUtils.isWhitespace(get_filter())) {
			return "";
		}
		else {
			String token = "";
			StringBuffer filterXml = new StringBuffer();
			StringTokenizer vt = new StringTokenizer(get_filter());
			final String ORIGVALUE = "\'origValue\'";
			final String SYSMIS = "\'sysmis\'";

			while (vt.hasMoreTokens()) {
				// var and value both hold the previous token, so each step looks at a pair of
				// adjacent tokens.
				String var = token;
				String value = token;
				token = vt.nextToken();
				// A keyword token closes any open setFilter and opens a new one for the preceding
				// variable; matching includes the single quotes around the keyword.
				if (token.equalsIgnoreCase(ORIGVALUE) || token.equalsIgnoreCase(SYSMIS)) {
					if (value.length() > 0)
					{
						if (filterXml.length()>0) {
							filterXml.append("</setFilter>");
						}
						filterXml.append("<setFilter vars='"+var+"' unlistedValues="+token+">");
					}

				}
				else {
					// A value pair is emitted only when the previous token is a real value, not
					// empty at the start and not the keyword just handled.
					if ((value.length() > 0) && !value.equalsIgnoreCase(ORIGVALUE) && !value.equalsIgnoreCase(SYSMIS)) {
						filterXml.append("<filter origValue='"+value+"' newValue='"+token+"'/>");
						// Consuming the new value here makes the next step's previous token the
						// following original value or the next variable name, keeping pairs
						// aligned.
						if (vt.hasMoreTokens()) {
							token = vt.nextToken();
						}
					}
				}
			}
			// Closes the last setFilter group opened above.
			if (filterXml.length()>0) {
				filterXml.append("</setFilter>");
			}
			return filterXml.toString();
		}
	}

	/**
	 * Normalises the parameters, builds the request script and runs it; the returned MIME object
	 * carries the engine output as text/telnebex-stat.
	 */
	public MIMEObject run() throws Exception {
		MergeOp merge = null;

		// Whether several files are involved is decided on the full serialised list, including
		// weights, condition and filter.
		if (this.hasMultipleFiles()) {
			merge = new MergeOp(get_id());
			merge.setAlphaDelimiter("&#39;");
			try {
				merge.runMerge(get_keys(), get_variables(), get_weights(), get_condition(), get_dependent(), get_independent(), get_filter(), get_reference());
			}
			catch (Exception e) {
				// Merge failures are logged with their stack trace and rethrown with the
				// translated prefix and the original message.
				logger.error(e, e);
				throw new Exception(ServerTranslation.translate(0) + ": " + e.getMessage());
			}

			// Every parameter is replaced by its merged form, so later steps see the merged data
			// file and its variable names.
			this.set_datafile(merge.getDatafile());
			this.set_variables(merge.getVariables());
			this.set_weights(merge.getWeights());
			this.set_condition(merge.getCondition());
			this.set_dependent(merge.getDependent());
			this.set_independent(merge.getIndependent());
			this.set_filter(merge.getFilter());
			this.set_compute(merge.alterVariableNames(getComputeXml()));
		}
		else {
			// Only variables, dependent, independent and reference, joined by the private
			// serialise, are used to find the data file name.
			this.set_datafile(FileOp.parseFileName(this.get_id(), this.serialise()));
			this.set_variables(FileOp.convertVariables(this.get_variables(), "&#39;"));
			this.set_weights(FileOp.convertVariables(this.get_weights(), "&#39;"));
			this.set_condition(FileOp.convertVariables(this.get_condition(), "&#39;"));
			this.set_dependent(FileOp.convertVariables(this.get_dependent(), "&#39;"));
			this.set_independent(FileOp.convertVariables(this.get_independent(), "&#39;"));
			this.set_filter(FileOp.convertVariables(this.get_filter(), "&#39;"));
			this.set_compute(getComputeXml());
		}

		// By default, create XML
		String format = StringUtils.isWhitespace(this.get_format()) ? "XML" : this.get_format();

		// TELNEBEX is refused as an output format; message 847 receives it and XML/DDI as its two
		// arguments.
		if (format.equalsIgnoreCase("TELNEBEX")) {
			Object [] params = new Object[2];
			params[0] = "TELNEBEX";
			params[1] = "XML/DDI";
			throw new Exception(ServerTranslation.translate(847, params));
		}

		// Optional attributes and elements are left out when blank; the subclass element from
		// getCommand comes last, after compute and filter XML.
		String script = new StringBuilder()
		.append("<?xml version='1.0' encoding='").append(XMLUtils.defaultEncoding).append("' ?>")
		.append("<statRequest dataset='").append(get_datafile()).append("'")
		.append(StringUtils.isWhitespace(get_weights()) ? "" : " weighting='"+get_weights()+"'")
		.append(StringUtils.isWhitespace(get_condition()) ? "" : " selection='"+get_condition()+"'")
		.append(" outputType='").append(format).append("'>")
		.append(StringUtils.isWhitespace(get_compute()) ? "" : get_compute())
		.append(this.getFilterXml())
		.append(getCommand())
		.append("</statRequest>").toString();

		Vector command = new Vector();

		// Statistical engine executable followed by the request script
		command.add(TelnebexConfig.getStatExe().getPath());
		// Every double quote in the script is turned into a single quote before it is passed as
		// one argument after the executable path.
		command.add(script.replace('"', '\''));

		String statResult = execute_statop((String[])command.toArray(new String[0]));

		// Names are restored only for XML output and only when the merge recorded renamed
		// variables; merge is null in the single-file case.
		if (isXmlOutput() && merge != null && merge.varNamesTable.size()>0) {
			statResult = merge.restoreVariableNames(statResult);
		}

		return new MIMEObject("text/telnebex-stat", statResult);
	}

	/**
	 * Runs the command and returns its trimmed standard output, throwing a translated exception on
	 * a non-zero exit code or on output that lacks the expected closing tag.
	 */
	private String execute_statop(String command[]) throws Exception {
		String output = "";
		String errMsg = "";

		// Execute command
		CommandExecutor executor = new CommandExecutor();

		try {
			output = executor.executeCmd(command, XMLUtils.defaultEncoding);
			errMsg = executor.errorMessage.trim();
		}
		catch (Exception e) {
			String msg = ServerTranslation.translate(0) + ": " + executor.errorMessage;
			// An exception is rethrown here only when the exit code is zero; otherwise output
			// stays empty and the exit-code mapping below reports the failure.
			if (executor.getExitCode() == 0) {
				throw new Exception(msg);
			}
		}
		if (executor.exitCode != 0) {
			logger.error("Statistical Engine returned exit code: " + executor.exitCode);

			if (output.length() > 0) {
				logger.debug("Dumping stat result:\n" + output);
			}
			String e;

			// Each listed exit code maps to its own translated message; codes not listed use
			// message 37.
			switch (executor.exitCode) {
				case 1:
					e = ServerTranslation.translate(3);
					break;

				case 2:
					e = ServerTranslation.translate(4);
					break;

				case 3:
					e = ServerTranslation.translate(5);
					break;

				case 5:
					e = ServerTranslation.translate(6);
					break;

				case 11:
					e = ServerTranslation.translate(7);
					break;

				case 12:
					e = ServerTranslation.translate(8);
					break;

				case 30:
					e = ServerTranslation.translate(9);
					break;

				case 31:
					e = ServerTranslation.translate(10);
					break;

				case 32:
					e = ServerTranslation.translate(11);
					break;

				case 33:
					e = ServerTranslation.translate(12);
					break;

				case 34:
					e = ServerTranslation.translate(13);
					break;

				case 35:
					e = ServerTranslation.translate(14);
					break;

				case 36:
					e = ServerTranslation.translate(15);
					break;

				case 37:
					e = ServerTranslation.translate(16);
					break;

				case 38:
					e = ServerTranslation.translate(17);
					break;

				case 39:
					e = ServerTranslation.translate(18);
					break;

				case 51:
					e = ServerTranslation.translate(19);
					break;

				case 52:
					e = ServerTranslation.translate(20);
					break;

				case 53:
					e = ServerTranslation.translate(21);
					break;

				case 81:
					e = ServerTranslation.translate(22);
					break;

				case 82:
					e = ServerTranslation.translate(23);
					break;

				case 91:
					e = ServerTranslation.translate(24);
					break;

				case 92:
					e = ServerTranslation.translate(25);
					break;

				case 93:
					e = ServerTranslation.translate(26);
					break;

				case 101:
					e = ServerTranslation.translate(27);
					break;

				case 102:
					e = ServerTranslation.translate(28);
					break;

				case 103:
					e = ServerTranslation.translate(29);
					break;

				case 104:
					e = ServerTranslation.translate(30);
					break;

				case 105:
					e = ServerTranslation.translate(31);
					break;

				case 106:
					e = ServerTranslation.translate(32);
					break;

				case 107:
					e = ServerTranslation.translate(33);
					break;

				case 108:
					e = ServerTranslation.translate(34);
					break;

				case 109:
					e = ServerTranslation.translate(35);
					break;

				case 128:
					e = ServerTranslation.translate(36);
					break;

				default:
					e = ServerTranslation.translate(37);
			}
			throw new Exception(ServerTranslation.translate(0) + ": " + e);
		}

		// With a zero exit code, output is dumped at debug level only when the engine also wrote
		// to its error stream.
		if (errMsg.length() > 0 && output.length() > 0) {
			logger.debug("Dumping stat result:\n" +output);
		}

		output = output.trim();

		// XML output must end with </statOutput> and DDI with </codeBook>; other formats are
		// returned unchecked.
		String FINAL_LINE = null;
		if (this.isXmlOutput()) {
			FINAL_LINE = "</statOutput>";
		}
		else if (this.isDDIOutput()) {
			FINAL_LINE = "</codeBook>";
		}

		if (FINAL_LINE != null && !output.endsWith(FINAL_LINE)) {
			throw new Exception(ServerTranslation.translate(0) + ": " + ServerTranslation.translate(2) + " '" + output + "'");
		}

		return output;
	}

	/**
	 * A blank format counts as XML, matching the default chosen in run.
	 */
	private boolean isXmlOutput() {
		if (StringUtils.isWhitespace(this.get_format())) return true; // Default is XML
		return this.get_format().equalsIgnoreCase("XML");
	}

	private boolean isDDIOutput() {
		if (StringUtils.isWhitespace(this.get_format())) return false; // Default is not DDI
		return this.get_format().equalsIgnoreCase("DDI");
	}

	/**
	 * isMultipleFile, from the superclass, decides on the space-joined list of all variable
	 * parameters.
	 */
	private boolean hasMultipleFiles() {
		return isMultipleFile(serialise(get_variables(), get_weights(), get_condition(), get_dependent(), get_independent(), get_filter(), get_reference()));
	}

	/**
	 * Unlike the static serialise, leaves out weights, condition and filter.
	 */
	private String serialise() {
		StringBuffer compVarList = new StringBuffer();
		if (!StringUtils.isWhitespace(get_variables())) {
			compVarList.append(get_variables());
		}
		if (!StringUtils.isWhitespace(get_dependent())) {
			if (compVarList.length()>0) {
				compVarList.append(" ");
			}
			compVarList.append(get_dependent());
		}
		if (!StringUtils.isWhitespace(get_independent())) {
			if (compVarList.length()>0) {
				compVarList.append(" ");
			}
			compVarList.append(get_independent());
		}
		if (!StringUtils.isWhitespace(get_reference())) {
			if (compVarList.length()>0) {
				compVarList.append(" ");
			}
			compVarList.append(get_reference());
		}

		return compVarList.toString();
	}

	/**
	 * Supplies the engine-specific element placed last inside statRequest; implementations may
	 * throw to reject the parameters.
	 */
	public abstract String getCommand() throws Exception;

}
