package telnebex.util.variable_compute;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java_cup.runtime.Symbol;

import telnebex.util.dag.DirectedGraph;
import telnebex.util.dag.JbDirectedGraph;
import telnebex.util.translation.Translation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class converts a variable-reference to an XML String. Methods of this class are used in the
 * post of createVar requests.
 */
public class CreateVar {
	private static boolean debug = false;
	private static Hashtable nameTable;
	private static  Log logger = LogFactory.getLog(CreateVar.class);
	
	public static synchronized String createXMLfromArithmetic(String[] input, String[] name, String[] label, Map substitutions) throws MalformedInputException {
		nameTable = new Hashtable();
		for (int i=0; i<name.length; i++)
			if (!nameTable.containsKey(name[i]))
				nameTable.put(name[i], label[i]);
		JbDirectedGraph dag = new JbDirectedGraph(10);
		Hashtable xmlTable = new Hashtable();
		StringBuffer b = new StringBuffer();
		int i;
		for (i = 0; i<input.length; i++) {
			if (b.toString().indexOf("name='"+escapeXml(name[i])+"'") != -1)
				b.insert(0, createXMLfromArithmetic(input[i], name[i], label[i], substitutions, xmlTable, dag));
			else
				b.append(createXMLfromArithmetic(input[i], name[i], label[i], substitutions, xmlTable, dag));
		}
		Object[] requiredVars = dag.topologicalSort();
		for (i=0; i < requiredVars.length; i++) {
			if (xmlTable.containsKey(requiredVars[i]) && b.indexOf((String) xmlTable.get(requiredVars[i])) < 0)
				b.insert(0, xmlTable.get(requiredVars[i]));
		}
		return b.toString();
	}
	
	/**
	 * Expands a map with only n entries into a Set with m elements. 
	 * For amd Object o=(a*b+c*d) from the Map will result in four elements in the Vector
	 * 
	 * @param substitutions	a Map
	 * 
	 * @return	a Vector containing the names of all variables (groups) in the substitutions Map 
	 */
	public static Vector createList(Map substitutions) throws MalformedInputException {
		Set keys = substitutions.keySet();
		HashSet expanded = new HashSet();
		for (Iterator iter = keys.iterator(); iter.hasNext(); ) {
			String key = (String)iter.next();
			String expression = (String) substitutions.get(key);
			expanded.addAll(createList(expression, substitutions, true));
		}
		
		return new Vector(expanded);
	}
	 
	
	public static Collection createList(String expression, Map substitutions) throws MalformedInputException {
		return createList(expression, substitutions, false);
	}
	
	/**
	 * Extracts all variables (groups) from an arithmetic expression. If a variable v in the expression does <b>not</b>
	 * exist in the substitutions map or the all flag is false, it is added to the list.<br>
	 * If the variable v <b>does</b> exist in the substitutions map and the all flag is set true, its expression is
	 * expanded recursively and the variables found there are added instead.  
	 * 
	 * @param input			a String of the form  A+(B*C)-(D/E)&#164 etc
	 * @param substitutions	a Map
	 * @param all			if true, variables found in the substitutions map are expanded, if false, they are added as they are
	 * @return	a Collection containing the names of all variables (groups) in the expression 
	 */
	public static Collection createList(String input, Map substitutions, boolean all) throws MalformedInputException {
		StringTokenizer st = new StringTokenizer(input, "\u00a4");
		String syntax = st.nextToken();
		if (st.hasMoreTokens())
			st.nextToken();
		
		
		CreateVarScanner scanner = new CreateVarScanner(new StringReader(syntax)); 
		Symbol token = null;
		Vector tokens = new Vector();
		do {
			try {
				token = scanner.next_token();
				tokens.add(token);
			} catch (IOException e) {
				logger.error(e, e);
			}
		} while (token != null && token.sym != 0); // 0: end of input
		
		HashSet expanded = new HashSet();
		while (tokens.size() > 0) {
			token = (Symbol) tokens.remove(0);
			int type = token.sym;
			String value = (token.value != null ? token.value.toString() : ""); 
			// 11: variable name
			if (type == 11) {
				if (all && substitutions.containsKey(value)) {
					String expression = (String) substitutions.get(value);
					Map rest = new HashMap(substitutions);
					rest.remove(value);
					expanded.addAll(createList(expression, rest, all));
				}
				else {
					if (!expanded.contains(value))
						expanded.add(value);
				}
			}
			
			// 1: scanner error
			if (type == 1) {
			    Object[] params = new Object[1];
			    params[0] = value;
				throw new MalformedInputException(Translation.translate(59, params));
			}
		}
		return expanded;
		
	}
	
	/**
	 * Returns the XML referring to a variable (and it's parts) for a variable present in the expression on the form: <br>
	 * a+b-c where a, b and c are variables that refer to expressions on their own 
	 * 
	 * @param input			a String containing the expression to encode into XML
	 * @param name			the name of the variable
	 * @param label			the label of the variable
	 * @param substitutions	a Map
	 * @param xmlTable		collects the XML of the substituted variables, keyed by name
	 * @param dag			collects the dependencies between the substituted variables
	 * @return	the XML for the variable
	 * @throws MalformedInputException
	 */
	private static String createXMLfromArithmetic(String input, String name, String label, Map substitutions, Map xmlTable, DirectedGraph dag) throws MalformedInputException {
		StringTokenizer st = new StringTokenizer(input, "\u00a4");
		String syntax = st.nextToken();
		String modifyVar = null;
		if (st.hasMoreTokens()) 
			modifyVar = st.nextToken();
		
		CreateVarScanner scanner = new CreateVarScanner(new StringReader(syntax)); 
		Symbol token = null;
		Vector tokens = new Vector();
		do {
			try {
				token = scanner.next_token();
				tokens.add(token);
			} catch (IOException ioe) {
				continue;
			}
		} while (token != null && token.sym != 0); // 0: end of input
		
		StringBuffer outputBuffer = new StringBuffer(); 
		boolean neg = false;
		String op = "is";
		int numParen = 0;
		outputBuffer.append("<createVar name='");
		outputBuffer.append(escapeXml(name));
		outputBuffer.append("' label='");
		outputBuffer.append(escapeXml(label));
		outputBuffer.append("' type='numeric'>\n");
		while (tokens.size() > 0) {
			token = (Symbol) tokens.remove(0);
			int type = token.sym;
			String value = (token.value != null ? token.value.toString() : ""); 
			Object[] params;
			
			switch (type) {

				case 0: // end of input
					if (numParen <= 0 && op.length() <= 0) {
						if (debug)
							for (int i=0; i < 1 + 2*numParen; i++)
								outputBuffer.append('\t');
						outputBuffer.append("</exprPart>\n</createVar>\n");
						break;
					}
					throw new MalformedInputException(Translation.translate(62));
				case 1: // scanner error
					params = new Object[1];
					params[0] = value;
					throw new MalformedInputException(Translation.translate(59, params));
				case 2: // left parenthesis
					if (op.equals("is")) {
						if (debug)
							for (int i=0; i < 1 + 2*numParen; i++)
								outputBuffer.append('\t');
						outputBuffer.append("<exprPart sign='plus'>\n");
					}
					if (op.length() == 0) {
					    params = new Object[1];
					    params[0] = "(";
						throw new MalformedInputException(Translation.translate(60, params));
					}
					if (neg) {
						if (debug)
							for (int i=0; i < 2 + 2*numParen; i++)
								outputBuffer.append('\t');
						outputBuffer.append("<constant value='-1' op='"+op+"'/>\n");
						if (op.equals("is"))
							op = "multiply";
					}
					if (debug)
						for (int i=0; i < 2 + 2*numParen; i++)
							outputBuffer.append('\t');
					outputBuffer.append("<subExpr op='"+op+"'>\n");
					neg = false;
					op = "is";
					numParen++;
					break;
				case 3: // right parenthesis
					if (op.length() > 0) {
					    params = new Object[1];
					    params[0] = ")";
						throw new MalformedInputException(Translation.translate(60, params));
					}
					if (numParen == 0)
						throw new MalformedInputException(Translation.translate(61));
					if (debug)
						for (int i=0; i < 1 + 2*numParen; i++)
							outputBuffer.append('\t');
					outputBuffer.append("</exprPart>\n");
					numParen--;
					if (debug)
						for (int i=0; i < 2 + 2*numParen; i++)
							outputBuffer.append('\t');
					outputBuffer.append("</subExpr>\n");
					break;
				case 5: // plus
					if (op.length() == 0) {
						if (debug)
							for (int i=0; i < 1 + 2*numParen; i++)
								outputBuffer.append('\t');
						outputBuffer.append("</exprPart>\n");
						op = "is";
					}
					break;
				case 6: // minus
					neg = true;
					if (op.length() == 0) {
						if (debug)
							for (int i=0; i < 1 + 2*numParen; i++)
								outputBuffer.append('\t');
						outputBuffer.append("</exprPart>\n");
						op = "is";
					}
					break;
				case 7: // times
					if (op.length() > 0) {
					    params = new Object[1];
					    params[0] = value;
						throw new MalformedInputException(Translation.translate(60, params));
					}
					op = "multiply";
					break;
				case 8: // division
					if (op.length() > 0) {
					    params = new Object[1];
					    params[0] = value;
						throw new MalformedInputException(Translation.translate(60, params));
					}
					op = "divide";
					break;
				case 10: // number
					if (op.equals("is")) {
						if (debug)
							for (int i=0; i < 1 + 2*numParen; i++)
								outputBuffer.append('\t');
						outputBuffer.append("<exprPart sign='plus'>\n");
					}
					else if (op.length() == 0) {
					    params = new Object[1];
					    params[0] = value;
						throw new MalformedInputException(Translation.translate(60, params));
					}
					
					if (debug)
						for (int i=0; i < 2 + 2*numParen; i++)
							outputBuffer.append('\t');
					outputBuffer.append("<constant op='"+op+"' value='"+(neg ? "-" : "")+value+"' />\n");
					neg = false;
					op = "";
					break;
				case 11: // variable name
					if (substitutions.containsKey(value) && "".equals(xmlTable.get(value))) { // refers back to itself
					    params = new Object[1];
					    params[0] = value;
						throw new MalformedInputException(Translation.translate(60, params));
					}
					if (substitutions.containsKey(value) && !xmlTable.containsKey(value)) {
						
						String vlabel = (String)nameTable.get(value) == null ? "" : (String)nameTable.get(value); 
						xmlTable.put(value, "");
						String xml = createXMLfromArithmetic(substitutions.get(value).toString(), value, vlabel, substitutions, xmlTable, dag);
						xmlTable.put(value, xml);
						dag.addVertex(value);
						Set dependencies = getVarsFromXML(xml);
						for (Iterator it = dependencies.iterator(); it.hasNext(); ) {
							String s = (String) it.next();
							dag.addVertex(s);
							dag.addEdge(value, s, 1);
						}
					}
					if (op.equals("is")) {
						if (debug)
							for (int i=0; i < 1 + 2*numParen; i++)
								outputBuffer.append('\t');
						outputBuffer.append("<exprPart sign='plus'>\n");
					}
					else if (op.length() == 0) {
					    params = new Object[1];
					    params[0] = value;
						throw new MalformedInputException(Translation.translate(60, params));
					}
					if (neg) {
						if (debug)
							for (int i=0; i < 2 + 2*numParen; i++)
								outputBuffer.append('\t');
						outputBuffer.append("<constant value='-1' op='"+op+"'/>\n");
						if (op.equals("is"))
							op = "multiply";
					}
					if (debug)
						for (int i=0; i < 2 + 2*numParen; i++)
							outputBuffer.append('\t');
					outputBuffer.append("<varRef op='"+op+"' name='"+value+"'/>\n");
					neg = false;
					op = "";
					break;
				default:
					continue;
			}
		}
		if (modifyVar != null) {
			outputBuffer.append(modifyVar);
			outputBuffer.append('\n');
		}
		return outputBuffer.toString();
	}
	
	private static String escapeXml(String s) {
		if (s == null)
			return s;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private static Set getVarsFromXML(String input) {
		HashSet set = new HashSet();
		Pattern outerPattern = Pattern.compile("<varRef[^>]*>");
		Pattern innerPattern = Pattern.compile("name[\t ]*=[\t ]*['\"][^'\"]*['\"]");
		Matcher outerMatcher = outerPattern.matcher(input);
		while (outerMatcher.find()) {
			String tag = outerMatcher.group();
			Matcher innerMatcher = innerPattern.matcher(tag);
			while (innerMatcher.find()) {
				String name = innerMatcher.group();
				StringTokenizer st = new StringTokenizer(name, "'\"");
				st.nextToken();
				String var = st.nextToken();
				set.add(var);
			}
		}
		return set;
	}
	
	/**
	 * Returns a Set which contains all source variables in the XML
	 * 
	 * @param input	a String containing XML for a variable with all it's substitutions
	 * @param substitutions	a Map that represents all the substitutions for the variable 
	 *
	 * @return	a Set that contains all Strings that refer to source variables
	 */
	public static Set getSourceVarsFromXML(String input, Map substitutions) {
		Set set = getVarsFromXML(input);
		set.removeAll(substitutions.keySet());
		return set;
	}
	
	
	public static void main(String[] args) {
		System.out.println(args[0]+'\n'+args[1]+'\n');
		debug = true;
		try {
			Hashtable t = new Hashtable();
			t.put("tt", "ab.F1 + 1 -qq\u00a4<modifyVar>\n<blabla>\n<blabla>\n<blabla>");
			t.put("ab.F1", "qq + 7\u00a4<modifyVar>\n<blabla>\n<blabla>\n<blabla>");
			t.put("qq", "a57\u00a4<modifyVar>\n<blabla>\n<blabla>\n<blabla>");
			String[] s = {createXMLfromArithmetic(new String[]{args[0],args[1]}, new String[]{"name1","name2"}, new String[]{"Label1","Label2"}, t)};
			System.out.println(s[0]);
		} catch (MalformedInputException mie) {
			logger.error(mie, mie);
		}
	}
}
