/*
 * Turns a parsed access-control policy into generated Java source: one security proxy per class
 * that the policy's permissions or restrictions name, plus a Hierarchy.java holding the solved
 * hierarchies and scopes. createSourceFiles drives the run. It parses through the ParserManager
 * singleton, builds the object hierarchy, then calls writeProxiesFiles and after it
 * writeHierarchyFile. That order matters because writeProxiesFiles sets the static
 * hasGlobalMetadataProtection flag that the hierarchy template reads. Every output is a resource
 * template whose %NAME; placeholders are replaced by solved condition strings, then written
 * through writeFile. All state is static and shared by every call.
 */
package telnebex.server.acu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import telnebex.api.utils.Host;
import telnebex.api.utils.StringUtils;
import telnebex.server.SecurityAndExtensionBeanBuilder;
import telnebex.server.acu.parser.ParserManager;
import telnebex.server.acu.parser.Policy;
import telnebex.server.acu.parser.Rule;
import telnebex.server.acu.parser.Scanner;
import telnebex.server.acu.parser.condition.AndCondition;
import telnebex.server.acu.parser.condition.Condition;
import telnebex.server.acu.parser.condition.FalseCondition;
import telnebex.server.acu.parser.condition.OrCondition;
import telnebex.server.acu.parser.condition.TrueCondition;
import telnebex.server.acu.parser.predicate.Predicate;
import telnebex.server.configuration.TelnebexConfig;

import org.apache.log4j.Logger;

public class AccessControlUnit {
	private static Logger logger = Logger.getLogger(AccessControlUnit.class);
	
	static final String TAB = "\t";
	static final String	NL	= "\n";

	/**
	 * Only touched through the two accessors below; it stays null until setPolicyName is called.
	 */
	static String policyName;
	

	/**
	 * Never returns null: an unset name yields the empty string.
	 */
	public static String getPolicyName() {
		return policyName == null ? "" : policyName;
	}
	
	public static void setPolicyName(String name) {
		policyName = name;
	}

	/**
	 * Creates the actual source files for all the classes that were affected by the parsed ACUPolicy.
	 * @param policy the policy to be parsed
	 * @param destination the destination directory
	 * @param isTest if true, the policy is only parsed; old proxies are kept and no files are written
	 * @return a status message describing the steps performed
	 * @throws Exception If parsing the policy or writing the files fails.
	 */
	public static String createSourceFiles(File policy, File destination, boolean isTest) throws Exception {
		StringBuffer	msg = new StringBuffer();
		logger.debug("createSourceFiles("+policy+","+destination+")");
		Policy		result;
		ParserManager	pm;
		try {
			init();
			// Old proxies are deleted before parsing starts, so in non-test mode a parse failure
			// still leaves them deleted.
			if (!isTest)
				SecurityAndExtensionBeanBuilder.deleteOldProxies();
			pm = ParserManager.getManager();
			pm.parse(policy);
			pm.setTest(isTest);
			// The parse result's value is cast to Policy; any other type ends as a
			// ClassCastException, which the catch below logs and rethrows.
			result = (Policy)pm.getResult().value;
			logger.debug("result:");
			logger.debug(result.fullToString());
			// Runs in test mode too, so errors from building the object hierarchy are reported
			// before the early return.
			createObjectHierarchy(result);
			msg.append("parsing done without errors"+NL);
			if (isTest) return msg.toString();
			// Must precede writeHierarchyFile: it recomputes hasGlobalMetadataProtection, which
			// the hierarchy file embeds; in the other order the file would carry the previous
			// run's value.
			writeProxiesFiles(result,destination);
			writeHierarchyFile(result,destination);
			msg.append("Files created"+NL);
		}
		catch (Exception ex) {
			// The exception is logged and rethrown unchanged, so callers see the original cause.
			logger.error(ex, ex);
			throw ex;
		}
		logger.debug("]createSourceFiles(...)");	
		return msg.toString();
	}
	
	static void createObjectHierarchy(Policy policy) throws Exception {
		// Works on the hierarchy named OBJECTS, the same one writeHierarchyFile later solves for
		// %OBJECTS;.
		policy.getHierarchy("OBJECTS").createObjectHierarchy();
	}
	
	/**
	 * Fills the Hierarchy.ex template and writes
	 * destination/telnebex/ejbean/security/Hierarchy.java. The title gets the current GMT time
	 * appended.
	 */
	static void writeHierarchyFile(Policy policy, File destination) throws Exception {
		// Each of the five named hierarchies is solved and its string form substituted verbatim
		// into the template below.
		String		actions		= policy.getHierarchy("USE").solve().toString();
		String		objects		= policy.getHierarchy("OBJECTS").solve().toString();
		String		users 		= policy.getHierarchy("USERS").solve().toString();
		String		purposes	= policy.getHierarchy("PURPOSES").solve().toString();
		String		projects	= policy.getHierarchy("PROJECTS").solve().toString();
		
		String		content 	= Host.getResourceContent("Hierarchy.ex"); 
		String		title 		= policy.getTitle();
		Date 		now	 	= new Date(System.currentTimeMillis());
		
		String projectScope	= solveScope(policy.getProjectScope());
		String purposeScope	= solveScope(policy.getPurposeScope());
		
		// The title placeholder becomes the policy title followed by the current time in GMT
		// inside square brackets.
		content = StringUtils.replace(content,"%TITLE;", title+" ["+now.toGMTString()+"]");
		content = StringUtils.replace(content,"%ACTIONS;", actions);
		content = StringUtils.replace(content,"%USERS;", users);
		content = StringUtils.replace(content,"%PURPOSES;", purposes);
		content = StringUtils.replace(content,"%PROJECTS;", projects);
		content = StringUtils.replace(content,"%PURPOSESCOPE;", purposeScope);
		content = StringUtils.replace(content,"%PROJECTSCOPE;", projectScope);
		content = StringUtils.replace(content,"%OBJECTS;", objects);
		
		// Concatenating with "" gives the literal text true or false.
		content = StringUtils.replace(content,"%METADATAPROTECTION;", hasGlobalMetadataProtection+"");
		// Backslashes become forward slashes so the appended "/" segments stay consistent; for
		// example C:\out becomes C:/out/telnebex/ejbean/security/.
		String dest = destination.toString().replace('\\','/')+"/telnebex/ejbean/security/";
		String file = "Hierarchy.java";
		logger.debug("writing Hierarchy in "+dest+" "+file );
		writeFile(content, dest, file);
	}
	
	/**
	 * Any scope code other than TRANSACTION or SESSION, unknown values included, maps to "USER".
	 */
	static String solveScope(int scope) {
		switch (scope) {
			case Policy.TRANSACTION:
				return "TRANSACTION";
			case Policy.SESSION:
				return "SESSION";
			default:
				return "USER";
		}
	}
	
	/**
	 * Reset by writeProxiesFiles at its start, then set to true there when any class needs
	 * metadata protection.
	 */
	static boolean hasGlobalMetadataProtection = false;
	
	/**
	 * Writes one proxy per class with permissions, joining its permission conditions with Or and
	 * its restriction conditions with And. It then writes one proxy per class that has only
	 * restrictions, using the solved FalseCondition as the permission. Both tables are keyed by
	 * Class and are rewritten in place by extractRules from Vectors of Rule to Conditions.
	 * Restrictions are removed as they are paired, so the second loop sees only unpaired classes.
	 */
	static void writeProxiesFiles(Policy policy, File destination) throws Exception {
		Hashtable		finalPermissions	= policy.getFinalPermissions();	//classes, ((conds, ruleImpl, metaDescr))
		Hashtable		finalRestrictions	= policy.getFinalRestriction();	//classes, ((conds, ruleImpl, metaDescr))
		Object			key;
		
		// Reset on each call so the flag reflects this policy only.
		hasGlobalMetadataProtection = false;
		logger.debug("1.permissions:\n"+finalPermissions);
		logger.debug("2.restrictions:\n"+finalRestrictions);
		
		// After these two calls every value in both tables is a Conditions object; the casts in
		// the loops rely on that.
		extractRules(finalPermissions);
		extractRules(finalRestrictions);
		
		String		title				= policy.getTitle();
		
		String		falseCondition		= new FalseCondition().solve().toString();
		String		clsName;
		Enumeration	keys 				= finalPermissions.keys();

		logger.debug("writing permissions:\n");
			
		while (keys.hasMoreElements()) {
			key = keys.nextElement();
			logger.debug("key "+key);
			Conditions permissions = (Conditions)finalPermissions.get(key);																	//rules
			// remove rather than get: a restriction consumed here is gone from the table, so its
			// class gets exactly one proxy instead of a second one in the later loop.
			Conditions restrictions = (Conditions)finalRestrictions.remove(key);
			
			logger.debug("["+key+"]permissions "+permissions);
				
			Vector					pconditions = permissions.getConditions();
			logger.debug("["+key+"]permissions "+pconditions.toString().replaceAll(", ", "\n"));
			Condition				or 	= OrCondition.createOrCondition(pconditions);
			logger.debug("["+key+"]\t1. "+or);
			StringBuffer 			implementation = new StringBuffer();	
			// Permission snippets are appended first and restriction snippets after them, each on
			// its own tab-indented line.
			getImplementation(implementation, permissions.getImplementations().toArray());
			int						permissionsMetadataProtectionLevel = permissions.getMetadatProtectionLevel();
			
			logger.debug("["+key+"]\t1. "+Rule.solveLevel(permissionsMetadataProtectionLevel));
			// Without restrictions for this class, the restriction stays TrueCondition with level
			// 0.
			Condition				and	= new TrueCondition();
			int						restrictionsMetadataProtectionLevel = 0; 
			Vector					rconditions = null;
			if (restrictions != null) {
				rconditions = restrictions.getConditions();
				getImplementation(implementation, restrictions.getImplementations().toArray());
				and	= AndCondition.createAndCondition(rconditions);
				restrictionsMetadataProtectionLevel = restrictions.getMetadatProtectionLevel();
			}
			logger.debug("["+key+"]\t2. "+and);
			logger.debug("["+key+"]\t2. "+Rule.solveLevel(restrictionsMetadataProtectionLevel));
			Class cls = (Class)key;
			clsName = cls.getName();
			String proxy = getContent(cls);
			String perm = or.solve().toString();
			String restr = and.solve().toString();
			String destinationFile = destination.getAbsolutePath();
			
			// The effective level is the larger of the two; for example permissions at 1 and
			// restrictions at 2 give 2. Once any class differs from Predicate.FREE, the global
			// flag stays true for the rest of the run.
			int		MetadataProtectionLevel = calculateMetadataProtectionLevel(permissionsMetadataProtectionLevel, restrictionsMetadataProtectionLevel);
			logger.debug("["+key+"]MetadataProtectionLevel "+Rule.solveLevel(MetadataProtectionLevel));
			hasGlobalMetadataProtection = hasGlobalMetadataProtection || MetadataProtectionLevel != Predicate.FREE;
			
			writeFile(clsName, proxy, title, perm, restr, implementation.toString(), Predicate.solveLevel(MetadataProtectionLevel), destinationFile);
		}
		// What remains are classes that have restrictions but no permissions.
		if(!finalRestrictions.isEmpty()) {
			logger.debug("\n\nwriting Restrictions:\n");
			keys 	= finalRestrictions.keys();
			while (keys.hasMoreElements()) {
				key = keys.nextElement();
				logger.debug("key --> "+key);
				Conditions restrictions = (Conditions)finalRestrictions.get(key);
				// getRules copies the condition objects into a fresh Vector before they are
				// combined.
				Vector conditions = getRules(restrictions.getConditions().toArray());	//rules
				
				StringBuffer 			implementation = new StringBuffer();	
				getImplementation(implementation, restrictions.getImplementations().toArray());
				Condition				and	= AndCondition.createAndCondition(conditions);
				Class cls = (Class)key;
				int		MetadataProtectionLevel = restrictions.getMetadatProtectionLevel();
				clsName = cls.getName();
				String proxy = getContent(cls);
				String restr = and.solve().toString();
				String implem = implementation.toString();
				String level = Predicate.solveLevel(MetadataProtectionLevel);
				String destinationFile = destination.getAbsolutePath();
				
				// falseCondition takes the permission slot for these restriction-only classes.
				writeFile(clsName, proxy, title, falseCondition, restr, implem, level, destinationFile);
			}
		}
	}
	
	static String getContent(Class key) throws Exception {
		// The class returned by Policy.getNEOOMLocal gets the object template; every other class
		// gets the generic template.
		if (key.equals(Policy.getNEOOMLocal()))
			return Host.getResourceContent("ObjectSecurityProxy.template");
		return Host.getResourceContent("SecurityProxy.template");
	}
	
	/**
	 * Splits a fully qualified name into package and simple name, then cuts the simple name at its
	 * last "Local". For example a.b.FooLocal gives package a.b, object Foo, and file
	 * a/b/FooSecurityProxy.java under destination. A name with no dot, or with no "Local", makes
	 * substring throw.
	 */
	static void writeFile(String key, 
												String proxy, String title, 
														String perm, String restr,
													String imp, String metadataProtected, String destination) throws Exception {
		int 				dot = key.lastIndexOf(".");
		String				pack = key.substring(0, dot).trim();
		String				obj = key.substring(dot+1).trim(); 
		logger.debug(pack+"."+obj );
		String clsName = obj.substring(0, obj.lastIndexOf("Local"));
		logger.debug(clsName);
		proxy = StringUtils.replace(proxy,"%IMPLEMENTATION;", imp);
		proxy = StringUtils.replace(proxy,"%POLICY;", title);
		proxy = StringUtils.replace(proxy,"%RESTRICTION;", restr);
		proxy = StringUtils.replace(proxy,"%PERMISSION;", perm);
		proxy = StringUtils.replace(proxy,"%PACKAGE;", pack);
		proxy = StringUtils.replace(proxy,"%OBJECT;", clsName);
		proxy = StringUtils.replace(proxy,"%METADATAPROTECTION;", metadataProtected);
		// The package dots become directory separators beneath destination.
		String dest = (new File(destination, pack.replace('.','/'))).getAbsolutePath();
		String file = (clsName)+"SecurityProxy.java";
		logger.debug("writing in "+dest+" "+file );
		writeFile(proxy, dest, file);
	}
	/**
	 * Copies the array into a new Vector in the same order.
	 */
	static Vector getRules(Object[] rules) {
		Vector v = new Vector();
		for (int i=0; i<rules.length; i++)
			v.add(rules[i]);
		return v;
	}
	/**
	 * Appends each non-blank entry after a newline and a tab; null and whitespace-only entries are
	 * skipped. For example ["x", " ", "y"] appends "\n\tx\n\ty". Every entry must be a String or
	 * the cast throws.
	 */
	static void getImplementation(StringBuffer buf, Object[] rules) {
		Object 	obj;
		String 	r;
		for (int i=0; i<rules.length; i++) {
			obj = rules[i];
			r = (String)obj;
			if (r != null && r.trim().length() != 0) {
				buf.append("\n\t");
				buf.append(r);
			}
		}
	}
	/**
	 * Replaces each Vector of rules with its Conditions summary under the same key; only keys
	 * already present are overwritten.
	 */
	static void extractRules(Hashtable table) {
		logger.debug("extractRules("+table+")");
		Object 		key;
		Vector		permission;
		Conditions	permissionsDesc;
		Enumeration	keys = table.keys();
		while (keys.hasMoreElements()) {
			key = keys.nextElement();
			logger.debug("key "+key);
			permission = (Vector)table.get(key);
			logger.debug("permission = "+permission);
			permissionsDesc = extractRules(permission);
			table.put(key, permissionsDesc);
		}
	}
	
	/**
	 * Gathers each rule's final condition and internal class into two Vectors at matching indexes.
	 * It keeps the highest metadata protection level, starting from 0. An empty Vector yields
	 * empty lists and level 0.
	 */
	static Conditions extractRules(Vector rules) {
		logger.debug("extractRules("+rules+")");
		Vector		conditions	= new Vector();
		Vector		classes		= new Vector();
		Rule		rule;
		Condition	condition;
		String		internalClass;
		Integer		metadataProtectionLevel = 0;
		
		for (int i=0; i<rules.size(); i++) {
			rule = (Rule)rules.elementAt(i);
			logger.debug(i+")"+rule.getName()+" --> "+rule + " ["+rule.getMetadataProtectionLevel()+"]");
			metadataProtectionLevel = calculateMetadataProtectionLevel(metadataProtectionLevel, rule.getMetadataProtectionLevel());
			condition = rule.getFinalCondition();
			logger.debug(i+")"+rule.getName()+" --> "+condition);
			internalClass = rule.getInternalClass();
			logger.debug("class "+internalClass);
			conditions.add(condition);
			classes.add(internalClass);
		}
		logger.debug("metadataProtected "+metadataProtectionLevel);
		
		return new Conditions(conditions, classes, metadataProtectionLevel);
	}
	
	static int calculateMetadataProtectionLevel(int level1, int level2) {
		logger.debug("calculateMetadataProtectionLevel("+level1+" ["+Rule.solveLevel(level1)+
									"],"+level2+"["+Rule.solveLevel(level2)+"])");
		// The larger code wins; for example (0, 2) returns 2.
		int result = Math.max(level1, level2);
		logger.debug("calculateMetadataProtectionLevel("+level1+" ["+Rule.solveLevel(level1)+
									"],"+level2+"["+Rule.solveLevel(level2)+"]) return "+result+"["+Rule.solveLevel(result)+"]");
		return result;
	}
	
	/**
	 * Builds proxies from policy.getSingles(), whose values are two-element Condition arrays
	 * holding the permission and then the restriction. A null entry is written as "True()".
	 */
	static void writeProxyFiles(Policy policy, String destination) throws Exception {
		Hashtable		table	= policy.getSingles();
		Class			key;
		Condition[]		rule;
		String			permission;
		String			restriction;
		String			content = "";

		Enumeration keys = table.keys();
		while (keys.hasMoreElements()) {
			key = (Class)keys.nextElement();
			rule = (Condition[])table.get(key);
			logger.debug("permission  "+rule[0]);
			logger.debug("restriction "+rule[1]);
			permission = (rule[0] == null) ? "True()" : rule[0].solve().toString();
			restriction = (rule[1] == null) ? "True()" : rule[1].solve().toString();
			logger.debug(key+" --> ");
			if (key.equals(Policy.getNEOOMLocal())) {
				logger.debug(key+" ! ");
				content = Host.getResourceContent("ObjectSecurityProxy.template");
				content = StringUtils.replace(content,"%POLICY;", policy.getTitle());
				// A newline and three tabs are inserted before every "And(" and "Or(" so the
				// nested expression spans several lines.
				content = StringUtils.replace(content,"%RESTRICTION;", StringUtils.replace(StringUtils.replace(restriction, "And(", "\n\t\t\tAnd("), "Or(", "\n\t\t\tOr("));
				content = StringUtils.replace(content,"%PERMISSION;", StringUtils.replace(StringUtils.replace(permission, "And(", "\n\t\t\tAnd("), "Or(", "\n\t\t\tOr("));
				// The NEOOM class always goes to telnebex/ejbean/NEOOMSecurityProxy.java; continue
				// skips the generic handling.
				String dest = destination.replace('\\','/')+"/telnebex/ejbean";
				String file = "NEOOMSecurityProxy.java";
				logger.debug("writing in "+dest+" "+file );
				writeFile(content, dest, file);
				continue;
			}
			Package pack = key.getPackage();
			String packageName = pack.getName();
			String name = key.getName();
			// Here the name is cut between the last dot and the first "Local"; for example
			// x.y.BarLocal gives Bar.
			name = (name.substring(name.lastIndexOf(".")+1, name.indexOf("Local"))).trim();
			logger.debug(packageName+"."+name );
			content = Host.getResourceContent("SecurityProxy.template");
			content = StringUtils.replace(content,"%POLICY;", policy.getTitle());
			content = StringUtils.replace(content,"%RESTRICTION;", StringUtils.replace(StringUtils.replace(restriction, "And(", "\n\t\t\tAnd("), "Or(", "\n\t\t\tOr("));
			content = StringUtils.replace(content,"%PERMISSION;", StringUtils.replace(StringUtils.replace(permission, "And(", "\n\t\t\tAnd("), "Or(", "\n\t\t\tOr("));
			content = StringUtils.replace(content,"%PACKAGE;", packageName);
			content = StringUtils.replace(content,"%OBJECT;", name);
			String dest = destination.replace('\\','/')+"/"+packageName.replace('.','/');
			String file = (name)+"SecurityProxy.java";
			logger.debug("writing in "+dest+" "+file );
			writeFile(content, dest, file);
		}
	}
	
	/**
	 * Has no body; createSourceFiles and main both call it before parsing.
	 */
	static void init() throws Exception {
	}

	static String	end1	= "\n\t\tif (isCollection) {if (check && (originals.equals((Collection)obj))) return true;}\n";
    static String	end2	= "\t\telse ";
    static String	end3	= "if (check) return true;\n";
    
    static PrintStream out;

	/**
	 * Missing directories are created first. Failures are logged and rethrown.
	 */
	static void writeFile(String content, String directory, String f) throws Exception {
		try {
			File dir = new File(directory);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File	file 	= new File(dir, f);
			// writeContent overwrites any existing file of that name.
			writeContent(content, file);
			
		}
		catch (Exception ioe) {
			logger.error(ioe, ioe);
			throw ioe;
		}
	}
	
	static void writeContent(String content, File file) throws IOException {
		try {
			FileOutputStream fileout = null;
			// FileOutputStream truncates an existing file; the stream is closed in finally even
			// when the write fails.
			fileout = new FileOutputStream(file);
			try {
				// getBytes uses the platform default charset.
				fileout.write(content.getBytes());
			}
			finally {
				fileout.close();
			}
		}
		catch (IOException ioe) {
			logger.error(ioe, ioe);
			throw ioe;
		}
	}
	
	public static byte[] read(File file) throws Exception {
		try {
			FileInputStream	fis = new FileInputStream(file);
			try {
				// The buffer is sized by available() and filled with a single read call; the
				// stream is closed in finally.
				byte content[] = new byte[fis.available()];
				fis.read(content);
				return content;
			}
			finally {
				fis.close();
			}
		}
		catch(Exception ex) {
			logger.error(ex, ex);
			throw ex;
		}
	}
	
	/**
	 * Parses the policy named by args[0] in test mode and writes proxies into the configured
	 * temporary directory. Every exception, including a missing argument, is only logged.
	 */
	public static void main(String[] args) {
		try {
			init();
			File policy = new File(args[0]);
			Policy		result;
			logger.debug("create("+policy+")");
			ParserManager.getManager().parse(policy);
			ParserManager.getManager().setTest(true);
			result = (Policy)ParserManager.getManager().getResult().value;
			logger.debug("result:");
	
			writeProxiesFiles(result,TelnebexConfig.getTemporaryDir());
		}catch (Exception e) {logger.error(e,e);}
	}
	
	/**
	 * Writes a combined proxy built from result.solve() into
	 * destination/temp/newproxy/full/SecurityProxy.java. It then writes one proxy per getSingles
	 * entry; here the keys are expected as Strings and the values as single Conditions. Errors are
	 * logged together with the scanner's current line number, and the method returns null on both
	 * paths.
	 */
	public static String newPolicyFiles(File policy, String destination) {
		logger.debug("newPolicyFiles("+policy+")");
		
		try {
			// For example "/out" becomes "/out/temp/newproxy/"; the trailing slash lets package
			// paths be appended directly further down.
			destination = destination+"/temp/"+"newproxy/";
			ParserManager.getManager().parse(policy);
			Policy result = (Policy)ParserManager.getManager().getResult().value;
			logger.debug("result:");
			logger.debug(result.fullToString());
			Condition conditions = result.solve();
	  	String cond = conditions.solve().toString();
	  	logger.debug("\n\ncond: "+cond);
	  	String key, 
	  		   content;
			String file, 
				   dest, packageName, name;
	  	
	  	content = Host.getResourceContent("ObjectSecurityProxy.template");
			content = StringUtils.replace(content,"%POLICY;", result.getTitle());
	  	// For the combined proxy the tabs come before the newline, unlike the single proxies
	  	// below.
	  	content = StringUtils.replace(content,"%RULES;", StringUtils.replace(StringUtils.replace(cond, "And(", "\t\t\t\nAnd("), "Or(", "\t\t\t\nOr("));
	  	writeFile(content, destination+"full", "SecurityProxy.java");
			logger.debug("single proxies:\n\n");
	  	Hashtable table = result.getSingles();
	  	logger.debug(""+table);
	  	Enumeration keys = table.keys();
	  	while (keys.hasMoreElements()) {
	  		key = (String)keys.nextElement();
	  		Condition rule = (Condition)table.get(key);
	  		cond = rule.solve().toString();
	  		System.out.print(key+" --> ");
	  		// A key equal to the name of java.lang.Object uses the object template and is written
	  		// to the destination root.
	  		if (key.equals(Object.class.getName())) {
	  			logger.debug(key+" ! ");
	  			content = Host.getResourceContent("ObjectSecurityProxy.template");
	  		
	  			content = StringUtils.replace(content,"%POLICY;", result.getTitle());
	  			content = StringUtils.replace(content,"%RULES;", StringUtils.replace(StringUtils.replace(cond, "And(", "\n\t\t\tAnd("), "Or(", "\n\t\t\tOr("));
			  	writeFile(content, destination, "SecurityProxy.java");
	  			continue;
	  		}
	  		// A key without a dot makes substring throw, and the catch then reports it as a syntax
	  		// error.
	  		int 		dot = key.lastIndexOf(".");
				packageName = key.substring(0, dot).trim();
				name = key.substring(dot+1).trim(); 
				logger.debug(packageName+"."+name );
				content = Host.getResourceContent("SecurityProxy.template");
			  content = StringUtils.replace(content,"%POLICY;", result.getTitle());
			  content = StringUtils.replace(content,"%RULES;", StringUtils.replace(StringUtils.replace(cond, "And(", "\n\t\t\tAnd("), "Or(", "\n\t\t\tOr("));
			  content = StringUtils.replace(content,"%PACKAGE;", packageName);
			  content = StringUtils.replace(content,"%OBJECT;", name);
			  dest = destination+packageName.replace('.','/');
			  file = (name)+"SecurityProxy.java";
				logger.debug("writing in "+dest+" "+file );
	  		writeFile(content, dest, file);
	  		
	  	}
	  	
		}
		catch (Exception ex) {
			logger.debug("Policy contains a syntax error at "+Scanner.getCurrentLineNumber()+": "+ex.getMessage());
			logger.error(ex,ex);
		}
		return null;
	}
	
	/**
	 * For example tabs(3) returns three tab characters; zero or a negative count returns "".
	 */
	static String tabs(int t) {
		StringBuffer buf = new StringBuffer();
		for (int i=0; i<t; i++)
			buf.append(TAB);
		return buf.toString();
	}
}
