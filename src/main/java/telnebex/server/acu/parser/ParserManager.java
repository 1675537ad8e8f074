/*
 * Parses an access-control policy text with a java_cup parser, turns each recognised production
 * into policy objects, and also writes and prunes matching rows in a relational store. parse or
 * parseString clears the shared Policy, runs MyParser over a Scanner and keeps the final Symbol.
 * While that runs, the public solve and get methods each read the symbols of one production from
 * the top of the parser stack, by offset from its size, and return the value for the left-hand
 * side. Hierarchies, types, predicates and rules are registered in Policy.getPolicy(), and rule
 * names come from two per-instance counters. The static database methods share one lazily opened
 * SQLDB configured from TelnebexProperties, and they mark what they create with a "generated by
 * ACU parser" stamp or an "ACUgenerated_" id so that later pruning can tell those rows apart.
 */
package telnebex.server.acu.parser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import java_cup.runtime.Symbol;

import telnebex.ejbean.acu.ProjectLocal;
import telnebex.ejbean.acu.UserLocal;
import telnebex.server.acu.parser.predicate.ActionPredicate;
import telnebex.server.acu.parser.predicate.AndPredicate;
import telnebex.server.acu.parser.predicate.FalsePredicate;
import telnebex.server.acu.parser.predicate.MethodPredicate;
import telnebex.server.acu.parser.predicate.NotPredicate;
import telnebex.server.acu.parser.predicate.OPPredicate;
import telnebex.server.acu.parser.predicate.ObjectPredicate;
import telnebex.server.acu.parser.predicate.OrPredicate;
import telnebex.server.acu.parser.predicate.Predicate;
import telnebex.server.acu.parser.predicate.ProjectPredicate;
import telnebex.server.acu.parser.predicate.PurposePredicate;
import telnebex.server.acu.parser.predicate.TruePredicate;
import telnebex.server.acu.parser.predicate.UserPredicate;
import telnebex.server.acu.parser.types.Action;
import telnebex.server.acu.parser.types.Obj;
import telnebex.server.acu.parser.types.Project;
import telnebex.server.acu.parser.types.Purpose;
import telnebex.server.acu.parser.types.Type;
import telnebex.server.acu.parser.types.User;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.repository.DBMapping;
import telnebex.server.translation.ServerTranslation;
import telnebex.util.SQLDB;

import org.apache.log4j.Logger;

public class ParserManager{

	static private Logger logger = Logger.getLogger(ParserManager.class);
	
	/**
	 * Parser for the current run, replaced on every parse or parseString call and read by
	 * getParserStack, so the stack-reading methods work only after a parse has started.
	 */
	private MyParser myParser;
    /**
     * Top symbol returned by the last successful parse; it keeps its old value when parsing
     * throws.
     */
    private Symbol result;

    /**
     * Single shared instance handed out by getManager, created on the first call.
     */
    private static ParserManager manager;
    
    /**
     * Numbers each stack dump written by logParserStack and grows by one per dump.
     */
    private int counter=0;
    /**
     * Separate sequence counters behind getRuleName. Neither is reset in this class, so numbering
     * continues across parses on the shared instance.
     */
    private int permissionCounter=0;
    private int restrictionCounter=0;
    
    /**
     * Passed by solveAgreement to createAgreement, which then only logs; the static create methods
     * take their own isTest argument instead.
     */
    private boolean isTest = false;
    
    /**
     * _db serves every query and update in this class; _sdb, for the security database, is opened
     * and connection-tested alongside it by createDB.
     */
    private static SQLDB _db;
    private static SQLDB _sdb;
    
    /**
     * Connection settings, refreshed from TelnebexProperties by the initialize methods on every
     * getManager and createDB call.
     */
    private static String securityDB;
    private static String securityDriver;
    private static String telnebexDB;
    private static String driver;
    
    /**
     * Credentials are read once when the class loads and read again by the initialize methods.
     */
    private static String securityUsername = TelnebexProperties.getProperty(TelnebexProperties.DATABASE_JDBCSECURITYUSER);
    private static String securityPassword = TelnebexProperties.getProperty(TelnebexProperties.DATABASE_JDBCSECURITYPASSWORD);
    private static String telnebexUsername = TelnebexProperties.getProperty(TelnebexProperties.DATABASE_JDBCUSER);
    private static String telnebexPassword = TelnebexProperties.getProperty(TelnebexProperties.DATABASE_JDBCPASSWORD);
    
    
    protected int getCounter(){
        return this.counter;
    }
    
    /**
     * Returns the ParserManager instance 
     */
    public static ParserManager getManager(){
        // Properties are refreshed on every call, not only the first, so changed settings reach
        // the next createDB.
        if (manager == null)
            manager=new ParserManager();
        initializeDatabaseProperties();
        initializeSecurityDatabaseProperties();
        return(manager);
        
    }
   

	
    /**
     * Builds a Policy from a file 
     * @param file: the policy to be parsed 
     * @throws Exception: every exception coming from the parser
     */
	public void parse(File file)throws Exception{
	    Scanner scanner = null;
		InputStream is = null;
		
		try{
            logger.debug("parse(" +file.toString()+")");
            is = new FileInputStream(file);
			scanner = new Scanner(is);
			this.myParser = new MyParser(scanner);
			// The shared Policy is cleared only after the file has opened, so a missing file
			// leaves the previous policy in place; after that, declarations from an earlier run
			// cannot leak into this one.
			Policy.clear();
			this.result = this.myParser.parse();
		}catch(Exception e){
		    logger.error(e,e);
			// Any failure, including file errors, is rethrown as a plain Exception. Its text
			// carries the scanner's current character (blank if the scanner was never built) and
			// the line number kept statically by Scanner; the original exception is only logged.
			throw new Exception("Error [char=" 
			        + (scanner == null ? "" : scanner.getCurrentCharacter()) 
			        +"] at line " 
			        + Scanner.getCurrentLineNumber() 
			        + ": "+e.getMessage());
		}finally{
			// Runs on success and failure alike; an exception from close would replace the one
			// thrown above.
			if (is != null){
				is.close();
			}
		}
		
		
					
		
	}
	
	/**
	 * Same as parse but for in-memory text, which is encoded as UTF-8 bytes for the scanner; on
	 * failure it also dumps the parser stack before rethrowing.
	 */
	public void parseString(String policy)throws Exception{
	    Scanner scanner = null;
		InputStream is = null;
		
		try{
			is = new ByteArrayInputStream(policy.getBytes("UTF-8"));
			scanner = new Scanner(is);
			this.myParser = new MyParser(scanner);
			Policy.clear();
			this.result = this.myParser.parse();
		}catch(Exception e){
		    logParserStack();
		    logger.error(e,e);
			throw new Exception("Error [char="+ 
			        scanner.getCurrentCharacter() +"}] at line " 
			        + Scanner.getCurrentLineNumber() 
			        + ": " + e.getMessage());
		}finally{
			if (is != null){
				is.close();
			}
		}
			
		
	}
	
	
    
    private Stack getParserStack(){
        return this.myParser.getStack();
    }
    
    
	/**
	 * Final symbol of the last successful parse, or null before any.
	 */
	public Symbol getResult(){
		return(this.result);
	}
	/**
	 * Writes each stack entry's value to the debug log, bottom first, under a sequence number from
	 * counter. Almost every semantic method calls it, so debug output traces the stack as each one
	 * runs.
	 */
	private void logParserStack(){ 
	    this.counter++;
	    int x = this.getParserStack().size();
	    logger.debug("["+counter+"] stack at now = ");
	    for (int i = 0; i < x ; i++){
		logger.debug("["+((Symbol)getParserStack().elementAt(i)).value+"]");
	    }
	    logger.debug("Stacksize = "+x);
	    
	}

    /**
     * Looks a declared type up by hierarchy space and name in the current Policy.
     */
    private Type retrieve(String space, String name){
        return(Policy.retrieve(space,name));
    }

    private Type retrievePathRoot(String name){
        return(Policy.retrievePathRoot(name));
    }
    
    /**
     * Value of the stack entry at index x, counted from the bottom. Callers pass size-1 for the
     * last symbol of a production, size-2 for the one before it, and so on.
     */
    private Object getValue(int x){
        return(((Symbol)this.getParserStack().elementAt(x)).value);
    }
    
    /**
     * Returns the shared policy after parsing has filled it; it reads nothing from the stack.
     */
    public Policy solvePolicy(){
        logger.debug("'title v_sect d_sect RULES rule_sect'");
        this.logParserStack();
	return(Policy.getPolicy());
    }

    
    /**
	 * Sets the title of the policy
	 * @return: the title
	 */
	public String solveTitle(){
	    logger.debug("'POLICYTITLE=STRING'");
	    logParserStack();
		// The title is taken one below the top of the stack, so exactly one symbol must lie above
		// the title string when this runs.
		int x = this.getParserStack().size();
		String title = (String)this.getValue(x-2);
		Policy.getPolicy().setTitle(title);
	    return(title);
	}

    /**
     * @return: a Hierarchy for the first Component
     */
    public Hierarchy solveHierarchyDecl(){
        logger.debug("'HIERARCHY clsname'");
        logParserStack();
	int x = this.getParserStack().size();
        //get h_decl:
	String space = (String)this.getValue(x-1);
	// Space names are upper-cased, so "objects" and "OBJECTS" name the same hierarchy, and later
	// checks compare against upper-case literals such as OBJECTS.
	Hierarchy hierarchy = new Hierarchy(space.toUpperCase());
	Policy.getPolicy().addHierarchy(hierarchy);
	return(hierarchy);
    }

    /**
     * Add components to a hierarchy
     * @return: a Hierarchy from root to the last added component
     */
    public Hierarchy solveHierarchyComp(){
        logger.debug("'h_decl c_decl'");
        logParserStack();
		int x = this.getParserStack().size();
		//get c_decl:
		Type type = (Type)this.getValue(x-1);
		Hierarchy hierarchy = (Hierarchy)this.getValue(x-2);
		hierarchy.addComponent(type);
		return(hierarchy);
    }


    /**
     * Turns a comment token into an HTML paragraph: every newline becomes <br/>, then the first
     * <br/> is dropped. For example, "\nLine one\nLine two" gives <p>Line one<br/>Line two</p>.
     */
    public String getComment(){
        logger.debug("'comment::=COMMENT'");
        logParserStack();
        int x = this.getParserStack().size();
	String comment = (String)this.getValue(x-1);
	return ("<p>"+comment.replaceAll("\n","<br/>").replaceFirst("<br/>","")+"</p>");
            
    }

    /**
     * An absent comment still yields an empty paragraph rather than null, so callers always get a
     * comment string.
     */
    public  String getEmptyComment(){
        logger.debug("'comment::='");
        logParserStack();
        return ("<p></p>");
    }
    

    /**
     * The property marker maps to TRUE, and its absence (getEmptyProperty) to FALSE; solveRoot and
     * solveSingleParents unbox the flag.
     */
    public Boolean getProperty(){
        logger.debug("'property::=PROPERTY'");
        logParserStack();
        return new Boolean(true);
    }

    public  Boolean getEmptyProperty(){
        logger.debug("'property::='");
        logParserStack();
        return new Boolean(false);
    }

    
    /**
     * Stack from the top: x-1 the closing DOT, x-2 the identifier, x-3 the property flag, x-4 the
     * comment, and x-5 the Hierarchy being declared, which supplies the space.
     */
    public Type solveRoot(){
        logger.debug("'root::=comment property ID/STRING DOT'");
        logParserStack();
	int x = this.getParserStack().size();
	
        //get h_decl:
        Hierarchy hierarchy = (Hierarchy)this.getValue(x-5);
	String space = hierarchy.getSpace();
	String comment = (String)this.getValue(x-4);
    	Boolean isProperty = (Boolean)this.getValue(x-3);
	String id = (String)this.getValue(x-2);

	// Property markers are accepted only in the OBJECTS space; any other space fails with a
	// translated error naming the id and the space.
	if (isProperty.booleanValue() && !space.equals("OBJECTS")){
            Object[] params = {id, space};
	    throw new RuntimeException(ServerTranslation.translate(800,params));
	}


		return (Type.newType(id,space,comment,isProperty.booleanValue()));

    }

    /**
     * The child Type built earlier sits two below the top, under the closing token, and is
     * returned unchanged.
     */
    public Type solveChild(){
        logger.debug("'root::=child property DOT'");
        logParserStack();
    	int x = this.getParserStack().size();
		return((Type)this.getValue(x-2));
    }
    
    /**
     * Plain subclass declaration: the same checks as solveInstance, but the type is not marked as
     * an instance.
     */
    public Type solveSingleParents(){
        logger.debug("'child::=comment property ID/STRING extends ID'");
	return(solveSingleParents(false));
    }

    /**
     * Instance declaration, allowed only in the OBJECTS space.
     */
    public Type solveInstance(){
        logger.debug("'child::=comment property ID/STRING IS ID'");
	return(solveSingleParents(true));
    }
    
    /**
     * Stack from the top: x-1 the parent id, x-2 the extends/IS keyword, x-3 the child id, x-4 the
     * property flag, x-5 the comment, and x-6 the Hierarchy.
     */
    private Type solveSingleParents(boolean isInstance){
        logParserStack();
        int x = this.getParserStack().size();
        
        //get h_decl:
        Hierarchy hierarchy = (Hierarchy)this.getValue(x-6);
	String space = hierarchy.getSpace();
	//get props:
	String comment = (String)this.getValue(x-5);
    	Boolean isProperty = (Boolean)this.getValue(x-4);
	String id = (String)this.getValue(x-3);

	// Checks run in this order: instance outside OBJECTS, property outside OBJECTS,
	// self-parenting, then unknown parent. The first one that fails throws a translated error.
	if (isInstance && !space.equals("OBJECTS")){
		Object[] params = {id, space};
	    throw new RuntimeException(ServerTranslation.translate(801,params));
	}
	if (isProperty.booleanValue() && !space.equals("OBJECTS")){
		Object[] params = {id, space};
	    throw new RuntimeException(ServerTranslation.translate(800,params));
	}

	String parentId = (String)this.getValue(x-1);

	if (parentId.equals(id)){
		Object[] params = {id, parentId};
	    throw new RuntimeException(ServerTranslation.translate(802,params));
	}


	Type type = Type.newType(id,space,isInstance,comment,isProperty.booleanValue());
	// The parent must already be a component of this hierarchy, so parents have to be declared
	// before their children in the policy text.
	Type parent = hierarchy.getComponent(parentId);
	if (parent == null){
		Object[] params = {parentId, space};
	    throw new RuntimeException(ServerTranslation.translate(803,params));
	}
	type.addParent(parent);
	type.setInstance(isInstance);
	type.setClass();

	return(type);
	
    }

    /*
     * Adds a new parent to the child
     */
    public Type solveMultipleParents(){
        logger.debug("'child::=child COMMA/AND ID'");
        logParserStack();
        // Stack from the top: x-1 the extra parent id, x-2 the COMMA/AND separator, x-3 the child
        // Type built so far, and x-4 the Hierarchy. The same Type is changed and returned, so a
        // list of parents is added one at a time, left to right.
        int x = this.getParserStack().size();
		
	String parentId = (String)this.getValue(x-1);
	Type type = (Type)this.getValue(x-3);
	String id = type.getName();
	
	if (parentId.equals(id)){
		Object[] params = {id, parentId};
	    throw new RuntimeException(ServerTranslation.translate(802,params));
	}
        
	//get h_decl:
        Hierarchy hierarchy = (Hierarchy)this.getValue(x-4);
        String space = hierarchy.getSpace();
		
	Type parent = hierarchy.getComponent(parentId);
        if (parent == null){
		Object[] params = {parentId, space};
	    throw new RuntimeException(ServerTranslation.translate(803,params));
	}
        type.addParent(parent);
		type.setClass();
		return(type);
	
    }
    
    /**
     * Keyword productions return the upper-case space name that retrieve and the hierarchies are
     * keyed by.
     */
    public String solveUsers(){
        logger.debug("'USERS'");
        return("USERS");
    }

    public String solveProjects(){
        logger.debug("'PROJECT'");
        return("PROJECTS");
    }

    public String solvePurposes(){
        logger.debug("'PURPOSES'");
        return("PURPOSES");
    }

    /**
     * Returns the top symbol's value as text; string concatenation turns a null value into "null".
     */
    public String solveID(){
        logger.debug("'ID'");
        this.logParserStack();
        int x = this.getParserStack().size();
        Symbol space = ((Symbol)this.getParserStack().elementAt(x-1));
        return(""+space.value);
    }
    
    /**
     * Rule names are zero-padded sequence numbers counted separately for restrictions and
     * permissions. The 7th permission gets "007" and the 42nd gets "042". From 100 on, no padding
     * is added, and from 1000 on, names grow to four digits.
     */
    private String getRuleName(boolean isRestriction){
        int counter = 0;
        if (isRestriction)
            counter=++this.restrictionCounter;
        else
            counter=++this.permissionCounter;
        
        StringBuffer buf = new StringBuffer();

        if (counter < 100)
            buf.append("0");
        if (counter < 10)
            buf.append("0");
	buf.append(counter);
        return(buf.toString());
    }

    public Predicate getUserID(){
        logger.debug("'user::=ID with_stmt'");
        this.logParserStack();
	return(getUser());
    }

    public Predicate getUsers(){
        logger.debug("'user::=USERS with_stmt'");
        this.logParserStack();
        return(getUser());
    }

    /**
     * Stack from the top: x-1 the optional WITH condition (null when absent) and x-2 the user id.
     * The id "user", in any case, is rewritten to "users", so the singular and plural both reach
     * the same USERS component.
     */
    private Predicate getUser(){
        int x = this.getParserStack().size();       
        String id = (String)getValue(x-2);
        if (id.equalsIgnoreCase("user"))
            id = "users";
        User user = (User)retrieve("USERS",id);
        if (user == null){
		Object[] params = {id};
	    	throw new RuntimeException(ServerTranslation.translate(804,params));
	}
        Predicate condition = (Predicate)this.getValue(x-1);
        // A condition is accepted only if its solveObject is UserLocal.class; otherwise a
        // translated error quoting the condition is thrown.
        if (condition != null && !condition.solveObject().equals(UserLocal.class)){
		Object[] params = {condition};
	    	throw new RuntimeException(ServerTranslation.translate(805,params));
	}

        return(new UserPredicate(user,condition));
    }
    
    /**
     * Stack from the top: x-1 the condition, x-2 the PROJECTS token, and x-3 the project id. The
     * condition must resolve to ProjectLocal.class.
     */
    public Predicate getProject(){
        logger.debug("'proj::=OF ID PROJECTS with_stmt'");
        this.logParserStack();
        int x = this.getParserStack().size();
        String id = (String)getValue(x-3);
        Project project = (Project)retrieve("PROJECTS",id);
        if (project == null){
		Object[] params = {id};
	    	throw new RuntimeException(ServerTranslation.translate(806,params));
	}
        Predicate condition = (Predicate)this.getValue(x-1);
        if (condition != null && !condition.solveObject().equals(ProjectLocal.class)){
		Object[] params = {condition};
	    	throw new RuntimeException(ServerTranslation.translate(807,params));
	}

        return(new ProjectPredicate(project,condition));
    }

    /**
     * An omitted project clause yields null, which createRule passes on to Rule as it is.
     */
    public Predicate getEmptyProject(){
        logger.debug("'proj::='");
        this.logParserStack();
        return(null);
    }

    /**
     * Stack from the top: x-1 the PURPOSES token and x-2 the purpose id. An unknown purpose throws
     * a translated error.
     */
    public Predicate solvePurpose(){
        logger.debug("'purp::= FOR ID PURPOSES'");
        this.logParserStack();
        int x = this.getParserStack().size();
        String id = (String)getValue(x-2);
        Purpose purpose = (Purpose)retrieve("PURPOSES",id);
        if (purpose == null){
		Object[] params = {id};
	    	throw new RuntimeException(ServerTranslation.translate(808,params));
	}

        return(new PurposePredicate(purpose));
    }
	
	
    public Predicate getEmptyPurpose(){
        logger.debug("'purp::='");
        this.logParserStack();
        return(null);
    }
	
	

    /**
     * Actions are looked up in the USE space by the identifier on top of the stack.
     */
    public Predicate getAction(){
        logger.debug("'actn::=ID'");
        this.logParserStack();
        int x = this.getParserStack().size();
        String id = (String)getValue(x-1);
        Action action = (Action)retrieve("USE",id);

        return(new ActionPredicate(action));
    }
    

    /**
     * Stack from the top: x-1 the condition and x-2 the object id. The condition's solveObject
     * must equal the class the object resolves to through solveClass, so each condition is checked
     * against the declared object's type.
     */
    public Predicate getObject(){
        logger.debug("'obj::=ID with_stmt'");
        logParserStack();
        int x = this.getParserStack().size();
        String id = (String)getValue(x-2);
        Obj object = (Obj)retrieve("OBJECTS",id);
        Class cls = object.solveClass();
        Predicate condition = (Predicate)this.getValue(x-1);
        
        if (condition != null && !condition.solveObject().equals(cls)){
		Object[] params = {condition, object};
	    	throw new RuntimeException(ServerTranslation.translate(809,params));
	}

        return(new ObjectPredicate(object,condition));
    }
	
	

    /**
     * Stack from the top: x-1 the condition, x-2 the property id, x-3 SLASH, and x-4 the object
     * id. The property becomes a one-step Path with no tail, attached to the ObjectPredicate. A
     * condition, if present, must be an OPPredicate and is checked against the object's class as
     * in getObject.
     */
    public Predicate getObjectPath(){
        logger.debug("'obj::=ID SLASH ID with_stmt'");
        logParserStack();
        int x = this.getParserStack().size();
        String id = (String)getValue(x-4);
        Obj object = (Obj)retrieve("OBJECTS",id);
        Class cls = object.solveClass();
        String propertyId = (String)getValue(x-2);
        
        Obj property = (Obj)retrieve("OBJECTS",propertyId);
        OPPredicate condition = (OPPredicate)this.getValue(x-1);
        if (condition != null && !condition.solveObject().equals(cls)){
		Object[] params = {condition, object};
	    	throw new RuntimeException(ServerTranslation.translate(809,params));
	}
        Path propertyPath = new Path(property,null);
        ObjectPredicate op = new ObjectPredicate(object,propertyPath,condition);
        
        return(op);
    }
    
    /**
     * Empty productions yield null, which later methods such as getPredicate and createNewRule
     * accept as absent.
     */
    public Path getEmptyPath(){
        return(null);
    }
	

    public String getEmptyTitle(){
        return("");
    }
	
    public Predicate getEmptyCondition(){
        logger.debug("'with_stmt::='");
        return(null);
    }

    public Predicate getWithCondition(){
        logger.debug("'with_stmt::=WITH cond'");
        logParserStack();
        int x = this.getParserStack().size();
        return((Predicate)this.getValue(x-1));
    }

    /**
     * Right-recursive layout: x-3 is the left literal, x-2 the AND token, and x-1 the rest of the
     * condition, so "a AND b AND c" becomes And(a, And(b, c)).
     */
    public Predicate getAndCondition(){
        logger.debug("'cond::=lit AND cond'");
        logParserStack();
        int x = this.getParserStack().size();
        Predicate p2 = (Predicate)this.getValue(x-1);
        Predicate p1 = (Predicate)this.getValue(x-3);
        return(new AndPredicate(p1,p2));   
    }
 
    /**
     * Same stack layout as getAndCondition, with an OrPredicate built instead.
     */
    public Predicate getOrCondition(){
        logger.debug("'cond::=lit OR cond'");
        logParserStack();
        int x = this.getParserStack().size();
        Predicate p2 = (Predicate)this.getValue(x-1);
        Predicate p1 = (Predicate)this.getValue(x-3);
        return(new OrPredicate(p1,p2));    
    }
    
    public Predicate getCondition(){
        logger.debug("'cond::=lit'");
        logParserStack();
        int x = this.getParserStack().size();
        return((Predicate)this.getValue(x-1));
    }
    

    /**
     * NOT wraps the predicate on top; the NOT token at x-2 is not read.
     */
    public Predicate getNotPredicate(){
        logger.debug("'lit::=NOT pred'");
        logParserStack();
        int x = this.getParserStack().size();
        Predicate p = (Predicate)this.getValue(x-1);
        return(new NotPredicate(p));
    }

    /**
     * A literal may arrive as a Predicate, which is passed through, or as a bare Path, which is
     * wrapped as a MethodPredicate so that a path on its own can stand as a condition. Any other
     * value yields null.
     */
    public Predicate getPredicate(){
        logger.debug("'lit::=pred'");
        logParserStack();
        int x = this.getParserStack().size();
        Object obj = this.getValue(x-1);
        if (obj instanceof Predicate)
            return((Predicate)obj);
        else if (obj instanceof Path)
            return(new MethodPredicate((Path)obj));
        else
            return(null);
    }

    /**
     * Stack from the top: x-1 NULL, x-2 IS, and x-3 the value. The value is passed untyped, and
     * Predicate.solveNullPredicate decides how to treat it.
     */
    public Predicate solveNullPredicate(){
        logger.debug("'pred::=val IS NULL'");
        logParserStack();
        int x = this.getParserStack().size();
        //get val:
        Object path = this.getValue(x-3);
        logger.debug(path+" IS NULL");
        return(Predicate.solveNullPredicate(path));
    }
    

    /**
     * Stack from the top: x-1 the right Value, x-2 the operator text, and x-3 the left value, kept
     * as Object. The operator string goes to Predicate.solveInPredicate unchanged.
     */
    public Predicate solveOPPredicate(){
        logger.debug("'pred::=val OP val'");
        logParserStack();
        int x = this.getParserStack().size();
        //get val:
        Value value = (Value)this.getValue(x-1);
        logger.debug("value: " + String.valueOf(value));
        String op = (String)this.getValue(x-2);
        Object path = this.getValue(x-3);
        return(Predicate.solveInPredicate(path,value,op));
    }

    /**
     * Like solveOPPredicate, but the right side is a raw string literal, wrapped in a Value here,
     * and the MATCH token's text is passed as the operator.
     */
    public Predicate solveMatchPredicate(){
        logger.debug("'pred::=val MATCH STRING'");
        logParserStack();
        int x = this.getParserStack().size();
        //get val:
        String string = (String)this.getValue(x-1);
	Value value = new Value(string);
        logger.debug("value: " + String.valueOf(value));
        String op = (String)this.getValue(x-2);
        Object path = this.getValue(x-3);
        return(Predicate.solveInPredicate(path,value,op));
    }

    /**
     * Stack from the top: x-1 RIGHTBRACKET, x-2 the arguments (possibly an empty Arguments), x-3
     * LEFTBRACKET, and x-4 the method name.
     */
    public MethodAttribute  solveMethodAttribute(){
        logger.debug("'pred::=ID LEFTBRACKET opt_args RIGHTBRACKET'");
        logParserStack();
        int x = this.getParserStack().size();
        String name = (String)this.getValue(x-4);
        Arguments args = (Arguments)this.getValue(x-2);

        return(new MethodAttribute(name,args));
    }
	
	/**
	 * solves an agreement predicate method from the script:
	 * agreement(id,text).
	 * @return: null, because there is no object to return
	 */
	public Object solveAgreement(){
	    logger.debug("'pred::=AGREEMENT LEFTBRACKET opt_args RIGHTBRACKET DOT'");
	    logParserStack();
	    int x = this.getParserStack().size();
	    //get args:
	    Arguments args = (Arguments)this.getValue(x-3);
	    Object[] arg = args.toArray();
	    String id = (String)((Argument)arg[0]).getValue();
	    
	    String label = id;
	    
	    // The comment quotes the current policy title, so a title set earlier by solveTitle
	    // appears in it.
	    String comment = "an agreement created for policy " 
	    	+ Policy.getPolicy().getTitle();
	    

	    String text = (String)((Argument)arg[1]).getValue();
	    // this.isTest() decides whether the database is touched; in test mode createAgreement only
	    // logs.
	    createAgreement(id,label,comment,text,this.isTest());
	    
	    return(null);
	}
	
	
	public Predicate getTRUEPredicate(){
	    logger.debug("'pred::=TRUE'");
	    logParserStack();
	    return(new TruePredicate());
	}

	public Predicate getFALSEPredicate(){
	    logger.debug("'pred::=FALSE'");
	    logParserStack();
	    return(new FalsePredicate());
	}
	
	/**
	 * Parenthesised condition: x-3 LEFTBRACKET, x-2 the inner condition, x-1 RIGHTBRACKET. The
	 * brackets only group and add no predicate.
	 */
	public Predicate getBRKPredicate(){
	    logger.debug("'pred::=LEFTBRACKET cond RIGHTBRACKET'");
	    logParserStack();
	    int x = this.getParserStack().size();
	    return((Predicate)this.getValue(x-2));
	}

	
	public Arguments getArguments(){
	    logger.debug("'opt_args::=args'");
	    logParserStack();
	    int x = this.getParserStack().size();
	    return((Arguments)this.getValue(x-1));
	    
	}

	public Value getValueAsObject(){
	    logger.debug("'val::=arg'");
	    logParserStack();
	    int x = this.getParserStack().size();
	    //get val:
	    return(new Value(this.getValue(x-1)));
	}

	/**
	 * An empty argument list gives an empty Arguments rather than null, so later code can treat it
	 * like any other list.
	 */
	public Arguments getEmptyArguments(){
	    logger.debug("'opt_args::='");
	    logParserStack();
	    return(new Arguments());
	}

    	/**
    	 * Stack from the top: x-1 the Arguments already built for the rest of the list, x-2 COMMA,
    	 * and x-3 the leading value. The leading value is unwrapped from its Value and added to
    	 * that same Arguments object, which is returned.
    	 */
    	public Arguments solveArguments(){
	    logger.debug("'args::=val COMMA args'");
	    logParserStack();
	    int x = this.getParserStack().size();
	    Arguments arguments = (Arguments)this.getValue(x-1);
	    //get val:
	    Value value = (Value)this.getValue(x-3);
	    Object obj = value.getValue();
	    Argument argument = new Argument(obj);
	    arguments.addArgument(argument);
	    return(arguments);
	}

    	
    	/**
    	 * A one-element Arguments starts the list that solveArguments then extends.
    	 */
    	public Arguments solveSingleArgument(){
	    logger.debug("'args::=val'");
	    logParserStack();
	    int x = this.getParserStack().size();
	    //get val:
	    Value value = (Value)this.getValue(x-1);
	    Object obj = value.getValue();
	    Argument argument = new Argument(obj);
	    Arguments objs = new Arguments();
	    objs.setArgument(argument);
	    return(objs);
	}

    	public Value getValueAsPath(){
	    logger.debug("'val::=path'");
	    logParserStack();
	    int x = this.getParserStack().size();
	    //get val:
	    Path path = (Path)this.getValue(x-1);
	    return(new Value(path));
	}
	/**
	 * Literal productions return the scanner's typed value from the top of the stack; the casts
	 * assume the scanner produced a Date, Integer or String for these tokens.
	 */
	public Date getDate(){
	    logger.debug("'val::=DATE'");
	    logParserStack();
	    int x = this.getParserStack().size();
	    //get val:
	    return((Date)this.getValue(x-1));
	}
    	public Integer getNumber(){
	    logger.debug("'val::=NUMBER'");
	    logParserStack();
	    int x = this.getParserStack().size();
	    //get val:
	    return((Integer)this.getValue(x-1));
	}

    	public String getString(){
	    logger.debug("'val::=STRING'");
	    logParserStack();
	    int x = this.getParserStack().size();
	    //get val:
	    return((String)this.getValue(x-1));
	}
    	
    	public String getIp(){
	    logger.debug("'val::=IP'");
	    logParserStack();
	    int x = this.getParserStack().size();
	    return((String)this.getValue(x-1));
	}
	
    	public String getID(){
	    logger.debug("'val::=ID'");
	    logParserStack();
	    int x = this.getParserStack().size();
	    return((String)this.getValue(x-1));
	}
	
	
    	/**
    	 * Same as getID, but without the debug line naming the production.
    	 */
    	public String solveSimpleID(){
	    logParserStack();
	    int x = this.getParserStack().size();
	    return((String)this.getValue(x-1));
	}

    	/**
    	 * Builds the head of a path: x-2 is the root class name and x-1 the tail built by
    	 * solveIncompletePath or the empty-path production. The root must resolve through
    	 * Policy.retrievePathRoot, or a translated error names it. For example, "doc/owner/name"
    	 * becomes Path(root doc, Path(owner, Path(name, tail))), with each later segment a
    	 * PropertyAttribute.
    	 */
    	public Path solvePath(){
	    logger.debug("'path::=clsname incomplete_path'");
	    logParserStack();
	    int x = this.getParserStack().size();
	    Path path = (Path)this.getValue(x-1);
	    String id = (String)this.getValue(x-2);

	    Type root = retrievePathRoot(id);
	    if (root == null){
	        Object[] params = {id};
	        throw new RuntimeException(ServerTranslation.translate(810,params));
	    }
	    
	    return(new Path(root,path));
	}

    	/**
    	 * Each SLASH segment becomes a PropertyAttribute naming the property, put in front of the
    	 * tail at x-1. Unlike the root in solvePath, segments are not checked against any
    	 * hierarchy here.
    	 */
    	public Path solveIncompletePath(){
	    logger.debug("'incomplete_path::=SLASH clsname incomplete_path'");
	    logParserStack();
	    int x = this.getParserStack().size();
	    Path path = (Path)this.getValue(x-1);
	    String id = (String)this.getValue(x-2);

	    PropertyAttribute pa = new PropertyAttribute(id);
	    return(new Path(pa,path));
	}
	

    	/**
    	 * A ".method(...)" path step is a one-element Path holding the MethodAttribute from the
    	 * top of the stack.
    	 */
    	public Path solvePathPredicate(){
	    logger.debug("'path::= DOT mtd'");
	    logParserStack();
	    int x = this.getParserStack().size();
	    MethodAttribute pred = (MethodAttribute)this.getValue(x-1);

	    return(new Path(pred,null));
	}

    	/**
    	 * The clause keyword fixes the condition's state: IF gives PERMISSION, UNLESS gives
    	 * PARTIAL (getPartialPermission), and ONLY IF gives RESTRICTION (getRestriction).
    	 * createNewRule and createRule read that state back through isRestriction.
    	 */
    	public Predicate getPermission(){
	    logger.debug("'clause::=IF cond'");
	    logParserStack();
	    int x = this.getParserStack().size();
	    Predicate condition = (Predicate)getValue(x-1);
	    condition.setState(Predicate.PERMISSION);
	    return(condition);
	}


    	public Predicate getPartialPermission(){
	    logger.debug("'clause::=UNLESS cond'");
	    logParserStack();
	    int x = this.getParserStack().size();
	    Predicate condition = (Predicate)getValue(x-1);
	    condition.setState(Predicate.PARTIAL);
	    return(condition);
	}


    	public Predicate getRestriction(){
	    logger.debug("'clause::=ONLY IF cond'");
	    logParserStack();
	    int x = this.getParserStack().size();
	    Predicate condition = (Predicate)getValue(x-1);
	    condition.setState(Predicate.RESTRICTION);
	    return(condition);
	}




    	/**
    	 * Stack from the top: x-1 the class id, x-2 the IN token (read but not used), and x-3 the
    	 * path. The id is resolved as a path root and compared with the path using "=", so "p IN
    	 * C" becomes an equality test against C's root path.
    	 */
    	public Predicate solveInPredicate(){
		    logger.debug("'lit::=path IN ID'");
		    logParserStack();
		    int x = this.getParserStack().size();
		    String id = (String)getValue(x-1);
		    getValue(x-2);
		    Path object = (Path)getValue(x-3);
		    
		    Type type = retrievePathRoot(id);
		    
		    return(Predicate.solveInPredicate(object,new Path(type),"="));
	    }
    	

	/**
	 * Scope productions return the Policy scope constants boxed as Integer.
	 */
	public Integer getSessionScope(){
	    
	    return(new Integer(Policy.SESSION));
	}


	public Integer getOnceScope(){
	    return(new Integer(Policy.ONCE));
	}

    	public Integer getTransactionScope(){
	    return(new Integer(Policy.TRANSACTION));
	}


	/**
	 * Stack from the top: x-1 DOT and x-2 the clause condition, which may be null. A null
	 * condition, or one whose isRestriction() is false, makes a permission; every other condition
	 * goes into the restriction list. Each call uses one number from the matching counter.
	 */
	public Rule createNewRule(){
	    logger.debug("'clause DOT'");
	    logParserStack();
	    int x = this.getParserStack().size();   
	    Predicate condition = (Predicate)this.getValue(x - 2);
	    boolean isRestriction = condition!=null && condition.isRestriction();
	    logger.debug("condition " + condition + " is restriction " + isRestriction );
	    Rule rule = new Rule(getRuleName(isRestriction),condition);
	    if  (isRestriction)
		Policy.getPolicy().addRestriction(rule);
	    else
		Policy.getPolicy().addPermission(rule);
	    
	    return(rule);
	}
    
	/**
	 * Full rule layout from the top: x-1 DOT, x-2 the clause condition, x-3 the purpose, x-4 the
	 * object, x-5 the action, x-6 the CAN token, x-7 the project, and x-8 the user. Project and
	 * purpose are null when their clauses are omitted.
	 */
	public Rule createRule(){
	    logger.debug("'user proj CAN actn obj purp clause DOT'");
	    logParserStack();
	    int x = this.getParserStack().size();   
	    Predicate condition = (Predicate)this.getValue(x - 2);
	    PurposePredicate purpose = (PurposePredicate)getValue(x - 3);
	    ObjectPredicate object = (ObjectPredicate)getValue(x - 4);
	    ActionPredicate action = (ActionPredicate)getValue(x - 5);
	    ProjectPredicate project = (ProjectPredicate)getValue(x - 7);
	    UserPredicate user = (UserPredicate)getValue(x - 8);
	    
	    Rule rule = new Rule(
	            getRuleName(condition!=null && condition.isRestriction()),
		    user,
	    	    project,
	    	    action,
	    	    object,
	            purpose,
	            condition);
	    // Which list the rule joins depends on rule.isRestriction(), while the name counter
	    // depends on the condition's own flag.
	    if  (rule.isRestriction())
			Policy.getPolicy().addRestriction(rule);
	    else
	    	Policy.getPolicy().addPermission(rule);
	    
	    return(rule);
	}

	
    	
	public boolean isTest(){
		return isTest;
	}
	
	public void setTest(boolean b){
		isTest = b;
	}
	
	/**
	 * Opens fresh connections to both databases and reports any failure as false after logging it.
	 * It replaces the shared _db and _sdb even when they already exist.
	 */
	public boolean checkDbConnection(){
		try {
			createDB();
		} catch (Exception e) {
			logger.error(e,e);
			return false;
		}
		return true;
	}

	/**
	 * Returns the shared SQLDB, opening it on first use; on every later use it first calls
	 * closeStatement. For that reason, the loops below read their rows into collections and close
	 * them before running further commands.
	 */
	private static SQLDB getDb() throws SQLException{
		if (_db == null){
			createDB();
		}else{
			_db.closeStatement();
		}
		
		return _db;
	}
	
	/**
	 * Refreshes both property sets, then opens and tests the main connection and the security
	 * connection, in that order. A failure on the main connection leaves _sdb as it was.
	 */
	private static void createDB() throws SQLException{
		initializeDatabaseProperties();
		initializeSecurityDatabaseProperties();
		_db=new SQLDB(driver,telnebexDB,telnebexUsername,telnebexPassword);
		_db.testConnection();
	
		_sdb = new SQLDB(securityDriver,securityDB,securityUsername,securityPassword);
		_sdb.testConnection();
		
	}
	
	/**
	 * The debug line runs before the new values are read, so it shows the settings from the
	 * previous refresh, with the password masked.
	 */
	private static void initializeDatabaseProperties(){
		logger.debug("telnebex database: "+driver+":"+telnebexDB+":"+telnebexUsername+":"+"******");
		telnebexDB = TelnebexProperties.getProperty("database.jdbcurl");
		driver = TelnebexProperties.getProperty(
				"database.driver");
		telnebexUsername = TelnebexProperties.getProperty(TelnebexProperties.DATABASE_JDBCUSER);
		telnebexPassword = TelnebexProperties.getProperty(TelnebexProperties.DATABASE_JDBCPASSWORD);
		
	}
	
	private static void initializeSecurityDatabaseProperties(){
		logger.debug("security database: "+securityDriver+":"+securityDB+":"+securityUsername+":"+"******");
		// The security database's properties are read under a configurable prefix that falls back
		// to "database". With no SECURITY_DATABASE set, the URL comes from
		// database.jdbcsecurityurl and the driver from database.driver.
		String sdatabase = TelnebexProperties.getProperty(TelnebexProperties.SECURITY_DATABASE);
		if (sdatabase == null){
			sdatabase = "database"; 
		}
		securityDB = TelnebexProperties.getProperty(
				sdatabase
				+".jdbcsecurityurl");
		securityDriver = TelnebexProperties.getProperty(
				sdatabase
				+".driver");
		securityUsername = TelnebexProperties.getProperty(TelnebexProperties.DATABASE_JDBCSECURITYUSER);
		securityPassword = TelnebexProperties.getProperty(TelnebexProperties.DATABASE_JDBCSECURITYPASSWORD);
			
	}
	
	/**
	 * Doubles single quotes so a value can be embedded in an SQL string literal
	 */
	private static String quote(String value){
		// For example, it's becomes it''s. Null stays null, which the callers' string
		// concatenation then writes as the text null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Catalog nodes go to CatalogEJB under the type's full name, labelled with an "ACU category:"
	 * prefix and carrying the type's comment.
	 */
	public static void createObjectCatalog(Type type, boolean isTest)throws Exception{
	    logger.debug("createObjectCatalog("+type+"["+type.getComment()+","+type.isRoot()+"]," + (isTest? ",test":"")+")");
	    ParserManager.createNode(type.getFullName(),"Catalog","ACU category: " + type.getFullName(),
	            type.getComment(),isTest);
	}

	
	/**
	 * Roles, and purposes through createPurpose, are stored the same way in RoleEJB and
	 * PurposeEJB, labelled with the bare full name.
	 */
	public static void createRole(Type type, boolean isTest)throws Exception{
		ParserManager.createNode(type.getFullName(),"Role", type.getFullName() ,
	            type.getComment(),isTest);
	}
	
	
	/**
	 * Empties the role table. SQL errors are logged and not rethrown, so callers cannot tell
	 * whether it succeeded.
	 */
	public static void deleteAllRoles(){
		String cmd = "DELETE FROM RoleEJB";
		
		try {
			
			getDb().executeUpdate(cmd);
		} catch (SQLException e) {
			logger.error(e,e);
		}
		
	
		
	}
	
	public static void createPurpose(Type type, boolean isTest)throws Exception{
		ParserManager.createNode(type.getFullName(),"Purpose", type.getFullName() ,
	            type.getComment(),isTest);
	}

	/**
	 * Inserts one row into the table named table + "EJB" unless test mode is on or a row with that
	 * id already exists; an existing row is left as it is, not updated. For example, table
	 * "Catalog" writes to CatalogEJB.
	 */
	private static void createNode(String id, String table,
	        String label,
	        String comment, boolean isTest)throws Exception{
	    logger.debug("[createNode("+id+","+table+","+label+","+comment + (isTest? ",test":"")+")");
	    if (isTest){
	        logger.debug("creating node " + table + " " + id);
	        logger.debug("createNode]");
	        return;
	    }
	    
	    try{
	        java.util.Date date = new java.util.Date(System.currentTimeMillis());
	        // A missing comment gets a default, and every stored comment then gets the "generated
	        // by ACU parser on <date> for Policy <title>" stamp. isACUCatalog and deleteACUCatalog
	        // find parser-made catalogs by this text, so the stamp and their LIKE patterns must
	        // stay in step.
	        if (comment == null)
	            comment = "An ACU "+table+": <b>"+id+"</b>";
	        comment += "<hr/><small>[generated by ACU parser on "+date+" for Policy " 
	        	+ Policy.getPolicy().getTitle()+"]</small>";
	        // Default label: "ACU catalog: " plus the id for catalogs, and the bare id otherwise.
	        if (label==null)
	            label=(table.equals("Catalog")?"ACU catalog: ":"")+id;

	    		
	    	// Ids that already exist are skipped silently, so running the same policy again
	    	// creates no duplicate nodes.
	    	if (exist(id,table)){
	    		return;
	    	}
	    		
	        logger.debug("creating "+ table + " " + id);
	        String cmd = "INSERT INTO "+table+"EJB (id, label, comment) VALUES ('"
	        	+quote(id)+"','"
	        	+quote(label)+"','"
	        	+quote(comment)+"')";
	        logger.debug("Attempting to run SQL statement: " + cmd);
	        
			getDb().executeUpdate(cmd);
			
	    } catch (SQLException e) {
	        logger.error("ERROR in creating " + table + " " + id,e);
	        throw new Exception("ERROR in creating " + table + " " + id);
	    }
	    logger.debug("createNode]");
	}
	
	
    /**
     * Creates an entry in StatementEJB linking the parameter 'parent' to the parameter 'child'
     * @param child : the child object of the statement 
     * @param parent: the class corresponding to the statement 'subjectID'
     */

    public static void createEntryInStatementEJB(Type child, Type parent )
    	throws Exception{
		
		logger.debug("createStatement(" + child + "," + parent + ") is instance: " + child.isInstance());
        try{
            logger.debug("parent = " + parent.getName());
			logger.debug("child = " + child.getName());
			
			
			// Children without a table are treated as catalogs. The statement's objectType is
			// "fCatalog" for classes and, for instances, the JNDI name that DBMapping gives for
			// the child's table.
			String child_table = child.getTable();
			if (child_table==null)
			    child_table = "CatalogEJB";
			
			
			parent.getTable();
			String jndi="fCatalog";
			if (child.isInstance()){
				 jndi=DBMapping.getJndi(child_table);
			}
			logger.debug("[createStatement]jndi for " + child_table + " = " + jndi);
			// An existing parent-child statement is left as it is, so repeated calls do not create
			// duplicates.
			String query = "SELECT id FROM StatementEJB WHERE subjectId='"+quote(parent.getName()) + 
				"' and objectId='"+quote(child.getName())+"'";
			
			if (getDb().executeQuery(query).next()){
				logger.debug("[createStatement]statement exists!!");
				return;
			}

			int index = 0;
			// The new statement goes after the parent's last child: its predicateIndex is the
			// current maximum plus one. With no rows, MAX yields SQL NULL, which getInt returns as
			// 0, so the first child gets 1. If the maximum is 3, the new id is
			// ACUgenerated_<parent>_<child>_4.
			query = "SELECT MAX(predicateIndex) FROM StatementEJB WHERE subjectId='"+quote(parent.getName())+"'";
			
			ResultSet r = getDb().executeQuery(query);
			
			if (r.next()){
				int ind = r.getInt(1);
				logger.debug("MAX index " + ind);
				index = ind;
			}
			r.close();
			index++;
			String id = "ACUgenerated_"+parent.getName()+"_"+child.getName()+"_"+index;
			logger.debug("creating statementejb " + id);
			java.util.Date date = new java.util.Date(System.currentTimeMillis());
			String comment = "An ACU hierarchy statement"
				+"<hr/><small>[generated by ACU parser on "+date+"]</small>";
			
	    	// id and label hold the same "ACUgenerated_" text, which deleteACURelatedStatements
	    	// matches on the label; subjectType is always fCatalog and predicateType is
	    	// "children".
	    	String cmd = "INSERT INTO StatementEJB (id, label, comment, " +
	    					"subjectId, subjectType, " +
	    					"objectId, objectType, " +
                            "predicateIndex, " +
	    		            "predicateType) VALUES ('"
	        					+quote(id)+"','"
	        					+quote(id)+"','"
	        					+quote(comment)+"','"
	        					+quote(parent.getName())+"','fCatalog','"
	        					+quote(child.getName())+"','"+jndi+"',"+index
	        					+",'children')";
			logger.debug("Running SQL statement: " + cmd);
			getDb().executeUpdate(cmd);
        } catch (Exception ex) {
			logger.error(ex,ex);
			String msg = ex.getMessage();
			logger.error("\n\nERROR in creating statement " + child + "-"+ parent + "\n"+(msg==null?"":msg));
            throw new Exception(ex.getMessage());
        } 
        logger.debug("createStatement]");
    }
	
       /**
     * Creates an agreement, replacing an existing one with the same id
     * @param id
     * @param label
     * @param comment
     * @param text
     * @param isTest
     */
    private static void createAgreement(String id, String label, String comment, String text, boolean isTest){
		logger.debug("[createAgreement "+(isTest? "(test)":""));
		
		if (isTest){
			logger.debug("creating agreement " + id + " '"+text+"'");
			logger.debug("createAgreement]");
			return;
		}
		try{
			
			// Ids are stored lower-case, so agreements that differ only in case replace one
			// another. An existing row is deleted before the insert rather than updated.
			String query = "SELECT id FROM AgreementEJB WHERE id='"+quote(id.toLowerCase())+"'";
			if (getDb().executeQuery(query).next()){
				getDb().executeUpdate("DELETE FROM AgreementEJB WHERE id='"+quote(id.toLowerCase())+"'");
			}
			
			logger.debug("creating agreement " + id.toLowerCase());
			// The comment and label are lower-cased as well, but the agreement text is stored as
			// given.
			String cmd = "INSERT INTO AgreementEJB (id, comment, label, text) VALUES ('"
				+ quote(id.toLowerCase())+"','"
				+ quote(comment.toLowerCase())+"','"
				+ quote(label.toLowerCase())+"','"
				+ quote(text)+"')";

			getDb().executeUpdate(cmd);

		}catch (Exception e) {
			// Database errors become unchecked exceptions, so they leave solveAgreement and reach
			// parse, which reports them as a parse error.
			throw new RuntimeException(e);
		} 
		logger.debug("createAgreement]");
	}   
	
	

    
    /**
     * Deletes the entire object tree starting from "OBJECTS"
     * @throws Exception
     */
    public static void deleteTree() throws Exception{
        // Starts the recursive delete at the fixed root catalog OBJECTS.
        deleteTree("OBJECTS");
    }
	
    /**
     * Removes the sub-catalogs created by the ACU parser below id, and the statements of id
     * @throws Exception
     */
    private static void deleteTree(String id) throws Exception {
		logger.debug("deleteTree(" + id + ")");

		// Depth-first: the catalog children of id are collected and the result set is closed
		// first. Each child subtree is then removed before the child itself, and finally id's own
		// outgoing catalog statements are deleted. Non-catalog children lose only their
		// statements.
		String query = "SELECT objectId, objectType FROM StatementEJB WHERE subjectid='"+quote(id)+"' AND subjectType='fCatalog'";
		SQLDB db = getDb();
		ResultSet r = db.executeQuery(query);
		Set<String> objectsToDelete = new HashSet<String>();
		while(r.next()){
		    String objectid = r.getString(1);
		    String objectType = r.getString(2);
			
		    if (objectType.equals("fCatalog"))
		        objectsToDelete.add(objectid);
		    
		}
		r.close();
		db.closeStatement();
			
		// deleteACUCatalog removes only catalogs that carry the parser stamp; other catalogs keep
		// their row but still lose their outgoing statements through the recursion.
		for (String objectID:objectsToDelete){
			deleteTree(objectID);
		    deleteACUCatalog(objectID);
		}
		deleteStatements(id);
	}
	
	
	/**
	 * Deletes the catalog with the given id if it was created by the acu parser
	 * @param id
	 * @throws Exception
	 */
	private static void deleteACUCatalog(String id) throws Exception {
		logger.debug("deleteCatalog(" + id + ")");

			// Matches the stamp that createNode writes, so only catalogs whose comment holds that
			// text are removed.
			String cmd = "delete FROM CatalogEJB WHERE id='"+quote(id)+"' and comment like '%generated by ACU parser on%'";
			getDb().executeQuery(cmd);
	    	logger.debug("[deleteCatalog]["+id+"] "); 
	}
	
	/**
	 * Removes all the statements created by the parser
	 * @throws Exception
	 */
	public static void deleteACURelatedStatements() throws Exception {
	    // Matches the "ACUgenerated_" prefix that createEntryInStatementEJB writes into the label.
	    String cmd = "delete FROM StatementEJB WHERE label like 'ACUgenerated_%'";
	    logger.debug("Cleaning StatementEJB using this command: " + cmd);
	    getDb().executeUpdate(cmd);
	}
	
	/**
	 * Removes the catalog statements having the id parameter as subject
	 * @param id
	 * @throws Exception
	 */
	private static void deleteStatements(String id) throws Exception {
		logger.debug("deleteStatement("+id+")");
		
	    	String cmd = "DELETE FROM StatementEJB WHERE subjectid='"+quote(id)+"' AND subjectType='fCatalog'";
	    	getDb().executeUpdate(cmd);
	    	logger.debug("[deleteStatement]["+id+"] "); 
	}
	
	/**
     * Purges the hierarchy top to bottom  
     * @throws Exception
     */
    public static void purgeTree() throws Exception{
        // Purging and the orphan cleanup share one try block and reordering has its own, so
        // predicate indexes are renumbered even if purging fails. Errors from either are logged,
        // not thrown.
        try{
            purgeTree("OBJECTS","fCatalog",0);
            // Remove dangling statements:
            purgeOrphanedStatements();
        }catch(Exception e){
            logger.error(e,e);
        }
        try{
            reorderCatalogs("OBJECTS");
        }catch(Exception e){
            logger.error(e,e);
        }
	}
	
	/**
	 * Removes catalogs or objects or statements using a recursive method
	 * The collection is made on the parent side
	 * @param subjectId
	 * @throws Exception
	 */
	private static void purgeTree(String subjectId, String subjectType, int depth) throws Exception {

	    // Only catalogs have children to walk; any other type ends the recursion at once.
	    if (!subjectType.equals("fCatalog"))
	        return;

		logger.debug("purgeTree("+subjectId+")[");
		// subject is the component with this id in the policy's OBJECTS hierarchy, or null when
		// the current policy does not declare it.
		Type subject = Policy.getPolicy().getHierarchy("OBJECTS").getComponent(subjectId);
		
        String query = "SELECT objectId, objectType FROM StatementEJB WHERE subjectid='"+quote(subjectId)+"'and subjectType='fCatalog'";
        ResultSet r = getDb().executeQuery(query);
        // Children are read into a map and the result set is closed before any further query,
        // since the nested calls all go through getDb. A child id listed twice keeps only the last
        // type read.
        Map<String,String> childrenOfGivenCatalog = new HashMap<String, String>();
        while(r.next()){
            String objectId = r.getString(1);
            String objectType = r.getString(2);
            childrenOfGivenCatalog.put(objectId, objectType);
        }
        r.close();
		

		for (String childObjectId:childrenOfGivenCatalog.keySet()){
		    String childObjectType = childrenOfGivenCatalog.get(childObjectId);
			Type object = Policy.getPolicy().getHierarchy("OBJECTS").getComponent(childObjectId);
			boolean childIsCatalog = childObjectType.equals("fCatalog");
			boolean isACUCatalog = false;
			if (childIsCatalog)
			    isACUCatalog =  isACUCatalog(childObjectId);
			logger.debug("object "+ childObjectType +"/" + childObjectId + "="+object+"[isACUCatalog="+isACUCatalog+"]");
			// Neither side is declared in the policy: the link is removed and the child is walked,
			// so stale branches under undeclared catalogs get pruned.
			if (subject == null && object == null){
				logger.debug("subject "+subjectId+" and object "+childObjectId + " not in hierarchy");
				deleteStatement(childObjectId,subjectId);
				purgeTree(childObjectId, childObjectType,depth+1);
			}else if (subject != null){
				//the subject is a class related to ACU
				logger.debug("subject "+subjectId+" in hierarchy");
				// Declared subject: links to rows that no longer exist are dropped. Undeclared
				// children are deleted, together with their link, only when they are parser-made
				// catalogs. Declared children keep the link only if they have no parents or list
				// this subject among them.
				if (!exist(childObjectId, childObjectType)){
				    logger.debug("object " + childObjectType + "/"+ childObjectId + " does not exist");
				    deleteStatement(childObjectId,subjectId);
				    
				}else if (object == null){
			    	logger.debug("object " + childObjectId + " not in hierarchy");
			    	if (isACUCatalog){
                        deleteObject( childObjectId,childObjectType);            
			    	    deleteStatement(childObjectId,subjectId);
			    	}
				}else if (object.getParents().size() != 0 && 
						!object.getParents().contains(subject)){
					deleteStatement(childObjectId,subjectId);
				}
				// From a declared subject, the walk descends only into parser-made catalogs.
				if (isACUCatalog)
				    purgeTree(childObjectId,childObjectType, depth+1);
			}else if (object != null){
				// Subject undeclared but child declared: the link is removed and the child is
				// walked.
				logger.debug("object " + childObjectId + " in hierarchy");
				deleteStatement(childObjectId,subjectId);
				purgeTree(childObjectId,childObjectType, depth+1);
			}
		}
		
		// An undeclared subject's own row is deleted once its children are handled; the OBJECTS
		// root is never deleted.
		if (subject == null){
			boolean isObjectRoot=subjectId.equals("OBJECTS");
			
			if (!isObjectRoot && exist(subjectId,subjectType)){
                // remove subject
                deleteObject(subjectId,subjectType);
                
            }
		}

		logger.debug("purgeTree("+subjectId+","+depth+")]");
	}
	
	/**
	 * Deletes all statements having a non-existing subject or object
	 */
	private static void purgeOrphanedStatements(){
	    try{
			// All catalog statements are read up front, and each is dropped if its object row or
			// its subject catalog no longer exists. String arrays hash by identity, so every row
			// stays in the set even when two rows hold equal values.
			String query = "SELECT objectId, objectType, subjectId FROM StatementEJB WHERE subjectType='fCatalog'";
	         ResultSet r = getDb().executeQuery(query);
	         Set<String[]> allStatements = new HashSet<String[]>();
	         while(r.next()){
	             String objectId = r.getString(1);
	             String objectType = r.getString(2);
	             String subjectId = r.getString(3);
	             allStatements.add(new String[]{objectId,objectType,subjectId});
	         }
	         r.close();
	         
	         for (String[]statement:allStatements){
	             String objectId = statement[0];
	             String objectType = statement[1];
	             String subjectId = statement[2];
	             if (!exist(objectId,objectType) || !exist(subjectId,"fCatalog"))
	                 deleteStatement(objectId,subjectId);
	         }
	    }catch(Exception e){
	        logger.error(e,e);
	    }
    }
    
    
	/**
	 * Deletes an object of the given type given its id
	 * @param id: the id of the object
	 * @throws SQLException
	 */
	private static void deleteObject(String id, String type) throws SQLException {
	    logger.debug("deleteObject("+id+","+type+")");
	    // DBMapping.getTable turns the type name into the name of the table to delete from.
	    String table = DBMapping.getTable(type);
		String delete = "DELETE FROM "+table+" WHERE id='"+quote(id)+"'";
		getDb().executeUpdate(delete);
	}
	

	
	/**
	 * Deletes a statement between subjectid and objectid
	 * @param objectid
	 * @param subjectid
	 * @throws SQLException
	 */
	private static void deleteStatement(String objectid, String subjectid) throws SQLException {
	    logger.debug("deleteStatement("+objectid+","+subjectid+")[");
	    // Removes every statement between the pair, whatever its type or index.
	    String delete ="DELETE FROM StatementEJB WHERE subjectId='"+ quote(subjectid) +
    		"' and objectid='" + quote(objectid) + "'";
	    getDb().executeUpdate(delete);
	}
	
	/**
	 * Verifies if an object with the given id exists in the table of the given type
	 * @param id
	 * @param type
	 * @return
	 * @throws SQLException if some database error occurs
	 */
	private static boolean exist(String id, String type) throws SQLException {
		// The table is resolved from the type through DBMapping, and the statement is closed once
		// the single row check is done.
		String table=DBMapping.getTable(type);
	    String query = "SELECT id FROM "+table+" WHERE id='"+quote(id)+"'";
	    
	    SQLDB db = getDb();
	        ResultSet r = db.executeQuery(query);
	        boolean exists = false;
	        exists = r.next();
	        db.closeStatement(); 
	    return exists;
	}
	
	/**
	 * Reorders catalogs recursively starting from given catalog id
	 * @param subjectid : typically OBJECTS
	 */
	private static void reorderCatalogs(String subjectid) throws SQLException { 
		
		logger.debug("reorderCatalogs("+subjectid+")[");
	    
	    // Renumbers the children of subjectid as 1, 2, 3 and so on, in their current
	    // predicateIndex order; for example, indexes 2, 5, 5 become 1, 2, 3. Only rows whose index
	    // changes get an UPDATE.
	    String query = "SELECT id, objectId, objectType, predicateIndex FROM StatementEJB WHERE subjectid='"
	    	+ quote(subjectid) +"' ORDER BY predicateIndex";
	     	
	    ResultSet r = getDb().executeQuery(query);
	    int counter=1;
	    Set<String> updateCommands = new HashSet<String>();
	    Set<String> subCatalogs = new HashSet<String>();
	    
	    while(r.next()){
	    	String statementId = r.getString(1);
	        String objectId = r.getString(2);
	        String objectType = r.getString(3);
	        int predicateIndex = r.getInt(4);
	        logger.debug("id " + statementId+ " "+predicateIndex + " >> "+counter);

	    	
	    	if (predicateIndex != counter){
	    	    logger.debug("updating index");
	    	    String command = "UPDATE StatementEJB SET predicateIndex="+counter+" WHERE id='"
		    		+ quote(statementId) +"'";
	    	    
		    	// Updates are collected and run only after the result set is closed, because each
		    	// executeUpdate goes through getDb, which calls closeStatement. Each command
		    	// targets a distinct statement id, so the set's unordered execution gives the same
		    	// result.
		    	updateCommands.add(command);
	    	}	
	    	counter++;
	    	if (objectType.equals("fCatalog"))
	    		subCatalogs.add(objectId);
	    }
	    r.close();
	    for (String updateCommand:updateCommands){
	        getDb().executeUpdate(updateCommand);
	    }
	        
	    // Child catalogs are renumbered recursively after this level's updates have been applied.
	    for (String catalogId:subCatalogs){
	    	reorderCatalogs(catalogId); 
	    }
	    
	    logger.debug("reorderCatalogs("+subjectid+")]");
	}
	
	
	/**
	 * A looser pattern than deleteACUCatalog's: any comment containing "generated by ACU parser"
	 * counts, whether or not "on" follows.
	 */
	private static boolean isACUCatalog(String id) throws SQLException {
	    String query = "SELECT id FROM CatalogEJB WHERE id='"+quote(id)+"' AND comment LIKE '%generated by ACU parser%'";
	    ResultSet acuCatalogs = getDb().executeQuery(query);
	    boolean isACUCatalog = acuCatalogs.next();
	    acuCatalogs.close();
	    return isACUCatalog;
	}



   
}
