/*
 * Static helpers for XSL-driven code and XMI generation, all sharing static state across calls.
 * One group escapes text and maps model type names to Java type names, consulting a registry of
 * generated classes filled by addClass. Another hands out "xmi.N" identifiers, memoized per tree
 * or URI in the data and ref lists; write saves them to the temporary file "tmp", read loads that
 * file into data2 for match, and close clears these lists and deletes the temporary files. Layout
 * counters place figures on a five-column grid, where getFig must run before getX, getY, getSubfig
 * and lookup. File helpers unpack .zargo archives and copy or delete directory trees.
 */
package telnebex.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import telnebex.server.configuration.TelnebexConfig;
import telnebex.util.translation.Translation;

import org.apache.log4j.Logger;

/**
 * <code>XSLUtil</code> is a class cointaining some methods called to generate the code from XSL
 * transformations
 */

public class XSLUtil {

  private static Logger logger = Logger.getLogger(XSLUtil.class);

  /**
   * Single counter shared by both search overloads, search2 and add(uri, where), so their
   * identifiers come from one sequence; close resets it to 0.
   */
  static int count = 0;

  static int count2 = 0;

  /**
   * Data entries made by the search overloads and search2, matched on their tree field; write
   * saves the ones that have a label.
   */
  static Vector data = new Vector();

  /**
   * Entries loaded by read from the "tmp" file, each with a label and a counter; match searches
   * them by label.
   */
  static Vector data2 = new Vector();

  /**
   * Entries made by add(uri, where), keyed by the URI in their tree field, with counters that are
   * multiples of 300.
   */
  static Vector ref = new Vector();

  static String retstr = "";

  /**
   * Set to the counter of the entry that search(tree, label, where) creates with the label "root".
   */
  static int rootid;

  String uri;

  static FileOutputStream fout, out;

  static boolean debug = true;

  static boolean step = false;

  static int dbgc = 0;

  static String href;

  /**
   * Method createDir.
   * 
   * @param path
   */
  public static void createDir(String path) {
    // mkdirs also creates missing parent directories; an existing path is left alone, even when it
    // is a regular file.
    File dir = new File(path);
    if (!dir.exists()) {
      dir.mkdirs();
    }
  }

  static final int INFO = 1;

  static final int DEBUG = 2;

  static final int WARMING = 3;

  static final int FATAL = 4;

  static final int OFF = 0;

  static int dbgLevel = OFF;

  /**
   * Method setDebugLevel.
   * 
   * @param level
   */
  public static void setDebugLevel(int level) {
    logger.debug("debug is " + level + " (OFF=0,INFO=1,DEBUG=2,WARMING=3,FATAL=4)");
    dbgLevel = level;
  }

  /**
   * Method encode.
   * 
   * @param s
   * @return String
   */
  public static String encode(String s) {
    // "&" is escaped first; doing it later would turn the "&lt;" made for "<" into "&amp;lt;".
    s = StringReplace(s, "&", "&amp;");
    s = StringReplace(s, "<", "&lt;");
    s = StringReplace(s, ">", "&gt;");
    s = StringReplace(s, "'", "&apos;");
    return s;
  }

  /**
   * Method decode.
   * 
   * @param s
   * @return String
   */
  public static String decode(String s) {
    // "&amp;" is decoded last, so encode("&lt;") = "&amp;lt;" decodes back to "&lt;" and not to
    // "<"; decoding it first would let the freed "&" join the following "lt;".
    String result = StringReplace(s, "&lt;", "<");
    result = StringReplace(result, "&gt;", ">");
    result = StringReplace(result, "&apos;", "'");
    result = StringReplace(result, "&amp;", "&");
    return result;
  }

  /**
   * Method capitalize.
   * 
   * @param s
   * @return String
   */
  public static String capitalize(String s) {
    // Only the first character changes, e.g. "order" gives "Order"; an empty string throws
    // StringIndexOutOfBoundsException from substring(0, 1).
    return s.substring(0, 1).toUpperCase() + s.substring(1, s.length());
  }

  /**
   * Method uncapitalize.
   * 
   * @param s
   * @return String
   */
  public static String uncapitalize(String s) {
    return s.substring(0, 1).toLowerCase() + s.substring(1, s.length());
  }

  /**
   * Method toUpperCase.
   * 
   * @param s
   * @return String
   */
  public static String toUpperCase(String s) {
    return s.toUpperCase();
  }

  /**
   * Method toLowerCase.
   * 
   * @param s
   * @return String
   */
  public static String toLowerCase(String s) {
    return s.toLowerCase();
  }

  /**
   * Method replace.
   * 
   * @param s
   * @param c1
   * @param c2
   * @return String
   */
  public static String replace(String s, String c1, String c2) {
    // Only the first character of c1 and of c2 is used, and every occurrence is swapped, e.g.
    // replace("a.b.C", ".", "/") gives "a/b/C"; an empty c1 or c2 throws from charAt(0).
    return s.replace(c1.charAt(0), c2.charAt(0));
  }

  /**
   * Method StringReplace.
   * 
   * @param s
   * @param olds
   * @param news
   * @return String
   */
  public static String StringReplace(String s, String olds, String news) {
    // Matches never overlap, because each search resumes after the inserted text: replacing "aa"
    // with "b" in "aaa" finds index 0, gives "ba", resumes at 1 and stops.
    int index = 0;
    int oldLen = olds.length();
    int newsLen = news.length();
    while ((index = s.indexOf(olds, index)) != -1) {
      s = s.substring(0, index) + news + s.substring(index + oldLen);
      // Skipping past the inserted text keeps a replacement that contains olds from being matched
      // again. For example, "&" to "&amp;" on "a&b" gives "a&amp;b" and resumes the search at
      // index 6.
      index += newsLen;
    }
    return s;
  }

  /**
   * Method lastBefore.
   * 
   * @param s
   * @param c1
   * @return String
   */
  public static String lastBefore(String s, String c1) {
    // Because the test is ind > 0, a missing c1 and a c1 found only at position 0 both give "";
    // lastBefore("a.b.C", ".") gives "a.b".
    int ind = s.lastIndexOf(c1);
    if (ind > 0) {
      return s.substring(0, ind);
    } else {
      return "";
    }
  }

  /**
   * Lowercase spellings that checkType returns, so a case-insensitive match such as "INT" comes
   * back as "int".
   */
  static String[] datatype = { "int", "boolean", "void", "char", "short", "long", "float", "byte",
      "double" };

  /**
   * Keys are lowercased by addClass; each value is a Vector of class names added under that key,
   * duplicates kept.
   */
  static Hashtable classes; // list of classes managed by the generator

  static Vector checkedClasses; // list of classes checked in the dialog box

  static Vector relationships; // list of relationships among classes

  static Vector references; // list of references

  /**
   * Method checkType.
   * 
   * @param type
   * @return String
   */
  public static String checkType(String type) {
    // Matching ignores case throughout: "Integer" gives "int", "password" gives "String", "HTML"
    // gives "MIMEObject", and any other name is returned unchanged.
    for (String element : datatype) {
      if (type.equalsIgnoreCase(element)) {
        return element;
      }
    }
    if (type.equalsIgnoreCase("password")) {
      return "String";
    }
    if (type.equalsIgnoreCase("Integer")) {
      return "int";
    }
    if (type.equalsIgnoreCase("HTML")) {
      return "MIMEObject";
    }

    return type;
  }

  /**
   * Method realType.
   * 
   * @param type
   * @return String
   */
  public static String realType(String type) {
    // Primitive names are boxed; everything else goes through checkType, so "password" gives
    // "String" and "Integer" gives "int".
    if (type.equalsIgnoreCase("boolean")) {
      return "Boolean";
    }
    if (type.equalsIgnoreCase("char")) {
      return "Character";
    }
    if (type.equalsIgnoreCase("byte")) {
      return "Byte";
    }
    if (type.equalsIgnoreCase("short")) {
      return "Short";
    }
    if (type.equalsIgnoreCase("long")) {
      return "Long";
    }
    if (type.equalsIgnoreCase("float")) {
      return "Float";
    }
    if (type.equalsIgnoreCase("int")) {
      return "Integer";
    }
    if (type.equalsIgnoreCase("double")) {
      return "Double";
    }
    return checkType(type);
  }

  /**
   * Method objectType.
   * 
   * @param type
   * @return String
   */
  public static String objectType(String type) throws Exception {
    // Boxes primitives like realType, but a name that is not built in is looked up with
    // checkClass: a registered "Order" gives "OrderLocal". checkClass enumerates classes without a
    // null check, so before any addClass that lookup throws NullPointerException, which is logged
    // here and rethrown.
    try {
      if (type.equalsIgnoreCase("boolean")) {
        return "Boolean";
      }
      if (type.equalsIgnoreCase("double")) {
        return "Double";
      }
      if (type.equalsIgnoreCase("char")) {
        return "Character";
      }
      if (type.equalsIgnoreCase("byte")) {
        return "Byte";
      }
      if (type.equalsIgnoreCase("short")) {
        return "Short";
      }
      if (type.equalsIgnoreCase("long")) {
        return "Long";
      }
      if (type.equalsIgnoreCase("float")) {
        return "Float";
      }
      if (type.equalsIgnoreCase("int")) {
        return "Integer";
      }

      if (type.equalsIgnoreCase("password")) {
        return "String";
      }
      if (type.equalsIgnoreCase("HTML")) {
        return "MIMEObject";
      }

      if (!checkClass(type)) {
        return type;
      }
      return type + "Local";
    } catch (Exception ex) {
      logger.debug("ERROR!! " + ex.toString());
      throw ex;
    }
  }

  /**
   * Method dataType.
   * 
   * @param type
   * @return String
   */
  public static String dataType(String type) throws Exception {
    // Unlike the other mappers, "String", "URL" and "html" all become MIMEObject, and only
    // "ActualString" or "password" yield plain String; primitive names reach checkClass and come
    // back unchanged unless registered.
    logger.debug("type " + type);
    try {
      if (type.equalsIgnoreCase("Void")) {
        return "void";
      }

      if (type.equalsIgnoreCase("String") || type.equalsIgnoreCase("URL")
          || type.equalsIgnoreCase("html")) {
        return "MIMEObject";
      }
      if (type.equalsIgnoreCase("ActualString") || type.equalsIgnoreCase("password")) {
        return "String";
      }
      if (type.equalsIgnoreCase("file")) {
        return "File";
      }
      if (!checkClass(type)) {
        return type;
      }
      return type + "Local";
    } catch (Exception e) {
      logger.error(e, e);
      throw e;
    }
  }

  /**
   * Method objectAPIType.
   * 
   * @param type
   * @return String
   */
  public static String objectAPIType(String type) throws Exception {
    // Same table as objectType, except that a registered class keeps its bare name; checkClass
    // still runs, so classes must already exist or the call throws.
    try {
      if (type.equalsIgnoreCase("boolean")) {
        return "Boolean";
      }
      if (type.equalsIgnoreCase("double")) {
        return "Double";
      }
      if (type.equalsIgnoreCase("char")) {
        return "Character";
      }
      if (type.equalsIgnoreCase("byte")) {
        return "Byte";
      }
      if (type.equalsIgnoreCase("short")) {
        return "Short";
      }
      if (type.equalsIgnoreCase("long")) {
        return "Long";
      }
      if (type.equalsIgnoreCase("float")) {
        return "Float";
      }
      if (type.equalsIgnoreCase("int")) {
        return "Integer";
      }

      if (type.equalsIgnoreCase("password")) {
        return "String";
      }
      if (type.equalsIgnoreCase("HTML")) {
        return "MIMEObject";
      }

      if (!checkClass(type)) {
        return type;
      }
      return type;
    } catch (Exception ex) {
      logger.debug("ERROR!! " + ex.toString());
      throw ex;
    }
  }

  /**
   * Method fullObjectType.
   * 
   * @param type
   * @return String
   */
  public static String fullObjectType(String type) {
    logger.debug("fullObjectType " + type);
    try {
      // For a primitive, objectType gives a bare name such as "Integer", which is normally not a
      // loadable binary name, so Class.forName throws and the fallback below supplies
      // "java.lang.Integer".
      Class cl = Class.forName(objectType(type));
      String pkg = cl.getPackage().getName();
      return pkg + "." + objectType(type);
    } catch (Exception e) {
      logger.debug("fullObjectType " + e);
      // Reached on any exception from the try block: a class that cannot be loaded, a class with
      // no package, or checkClass failing while classes is null.
      if (type.equalsIgnoreCase("boolean")) {
        return "java.lang.Boolean";
      }
      if (type.equalsIgnoreCase("double")) {
        return "java.lang.Double";
      }
      if (type.equalsIgnoreCase("char")) {
        return "java.lang.Character";
      }
      if (type.equalsIgnoreCase("byte")) {
        return "java.lang.Byte";
      }
      if (type.equalsIgnoreCase("short")) {
        return "java.lang.Short";
      }
      if (type.equalsIgnoreCase("long")) {
        return "java.lang.Long";
      }
      if (type.equalsIgnoreCase("float")) {
        return "java.lang.Float";
      }
      if (type.equalsIgnoreCase("int")) {
        return "java.lang.Integer";
      }
      if (type.equalsIgnoreCase("password")) {
        return "java.lang.String";
      }
      if (type.equalsIgnoreCase("string")) {
        return "java.lang.String";
      }
      if (type.equalsIgnoreCase("HTML")) {
        return "MIMEObject";
      }
      return type;
    }
  }

  /**
   * Method RDFobjectType.
   * 
   * @param type
   * @return String
   */
  public static String RDFobjectType(String type) {
    // Differs from the other mappers: "char" becomes "String", "void" becomes "Void", and "HTML"
    // stays "HTML". The registry is never consulted, so this works before any addClass.
    if (type.equalsIgnoreCase("boolean")) {
      return "Boolean";
    }
    if (type.equalsIgnoreCase("double")) {
      return "Double";
    }
    if (type.equalsIgnoreCase("char")) {
      return "String";
    }
    if (type.equalsIgnoreCase("byte")) {
      return "Byte";
    }
    if (type.equalsIgnoreCase("short")) {
      return "Short";
    }
    if (type.equalsIgnoreCase("long")) {
      return "Long";
    }
    if (type.equalsIgnoreCase("void")) {
      return "Void";
    }
    if (type.equalsIgnoreCase("float")) {
      return "Float";
    }
    if (type.equalsIgnoreCase("int")) {
      return "Integer";
    }
    if (type.equalsIgnoreCase("password")) {
      return "String";
    }
    if (type.equalsIgnoreCase("HTML")) {
      return "HTML";
    }

    return type;
  }

  /**
   * Method getClasses.
   * 
   * @return Hashtable
   */
  public static Hashtable getClasses() {
    return classes;
  }

  /**
   * Method addClass.
   * 
   * @param key
   * @param cls
   */
  public static void addClass(String key, String cls) {
    // The table is created on first use. "Pkg" and "pkg" share one Vector because the key is
    // lowercased, while cls keeps its case.
    if (classes == null) {
      classes = new Hashtable();
    }
    key = key.toLowerCase();
    Vector elements = (Vector) classes.get(key);
    if (elements == null) {
      elements = new Vector();
    }
    elements.addElement(cls);
    classes.put(key, elements);
  }

  /**
   * Method printClasses.
   */
  public static void printClasses() {
    logger.debug("printing classes " + classes);
    if (classes == null) {
      return;
    }
    Enumeration keys = classes.keys();
    while (keys.hasMoreElements()) {
      String key = keys.nextElement().toString();
      logger.debug(key + ": " + classes.get(key));
    }
  }

  /**
   * Method checkClass.
   * 
   * @param cls
   * @return boolean
   */
  public static boolean checkClass(String cls) {
    logger.debug("checking class " + cls);
    // A class counts as registered if some Vector holds cls itself or key + "." + cls; after
    // addClass("Pkg", "pkg.Order"), checkClass("Order") is true via key "pkg". The comparison of
    // cls is case-sensitive.
    Enumeration keys = classes.keys();
    while (keys.hasMoreElements()) {
      String key = keys.nextElement().toString();
      Vector elements = (Vector) classes.get(key);
      if (elements.contains(cls) || elements.contains(key + "." + cls)) {
        logger.debug("class found in " + key);
        return true;
      }
    }
    return false;
  }

  /**
   * Method setCheckedClasses
   * 
   * @param clss
   */
  public static void setCheckedClasses(Vector clss) {
    checkedClasses = clss;
  }

  /**
   * Method resetCheckedClasses
   */
  public static void resetCheckedClasses() {
    checkedClasses = null;
  }

  /**
   * Method getCheckedClasses
   * 
   * @return Vector
   */
  public static Vector getCheckedClasses() {
    return checkedClasses;
  }

  /**
   * Method printCheckedClasses.
   */
  public static void printCheckedClasses() {
    if (checkedClasses == null) {
      return;
    }

    for (int i = 0; i < checkedClasses.size(); i++) {
      logger.debug(i + " class " + checkedClasses.elementAt(i));
    }
  }

  /**
   * Method isClassChecked.
   * 
   * @param cls
   * @return boolean
   */
  public static boolean isClassChecked(String cls) {
    // A null selection means nothing was restricted, so every class passes. Otherwise the test is
    // a suffix match, so "Order" matches a checked "a.b.Order".
    if (checkedClasses == null) {
      return true;
    }
    for (int i = 0; i < checkedClasses.size(); i++) {
      String s = (String) checkedClasses.elementAt(i);
      if (s.equals(cls) || s.endsWith(cls)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Method addRelationship.
   * 
   * @param relID
   */
  public static void addRelationship(String relID) {
    // Duplicates are not filtered here; notExists is the test for an ID already added.
    if (relationships == null) {
      relationships = new Vector();
    }
    logger.debug("added Relationship " + relID);
    relationships.addElement(relID);
  }

  /**
   * Method notExists.
   * 
   * @param relID
   * @return boolean
   */
  public static boolean notExists(String relID) {
    // Returns true when the list is null or no element equals relID; an exception such as a
    // non-String element is logged and also ends in true.
    try {
      if (relationships != null) {
        for (int i = 0; i < relationships.size(); i++) {
          String id = (String) relationships.elementAt(i);
          if (id.equals(relID)) {
            logger.debug("ID " + relID + " exists");
            return false;
          }
        }
      }
    } catch (Exception e) {
      logger.debug("notExists: " + e);
    }
    logger.debug("ID " + relID + " doesn't exist");

    return true;
  }

  /**
   * Method clearRelationship.
   */
  public static void clearRelationship() {
    relationships = null;
  }

  /**
   * Method addReference.
   * 
   * @param relID
   */
  public static void addReference(String relID) {
    if (references == null) {
      references = new Vector();
    }
    logger.debug("added reference " + relID);
    references.addElement(relID);
  }

  /**
   * Method referenceNotExist.
   * 
   * @param relID
   * @return boolean
   */
  public static boolean referenceNotExist(String relID) {
    // Same contract as notExists, applied to the references list.
    try {
      if (references != null) {
        logger.debug("checking " + relID);
        for (int i = 0; i < references.size(); i++) {
          String id = (String) references.elementAt(i);
          logger.debug(i + " reference id " + id);
          if (id.equals(relID)) {
            return false;
          }
        }
      }
    } catch (Exception e) {
      logger.debug("notExists: " + e);
    }
    logger.debug("reference ID " + relID + " doesn't exist");

    return true;
  }

  /**
   * Method clearReference.
   */
  public static void clearReference() {
    references = null;
  }

  /**
   * Method noOverwrite.
   * 
   * @param root
   * @param Package
   * @param filename
   * @param ext
   * @return String
   */
  public static String noOverwrite(String root, String Package, String filename, String ext) {
    // Package dots become path separators, e.g. ("/out", "a.b", "Order", ".java") checks
    // "/out/a/b/Order.java". An existing file yields "" and a missing one yields "Order.java".
    String oldFile = root + File.separatorChar + replace(Package, ".", File.separator)
        + File.separatorChar + filename + ext;
    logger.debug("Investigating Existence of: " + oldFile);
    try {
      // Opening and closing the file serves as the existence test; any open failure, such as a
      // missing file, a directory or a denied read, counts as absent.
      new FileInputStream(new File(oldFile)).close();
      logger.debug("Old file exists....redirecting output to " + oldFile + "bak");
      return "";
    } catch (IOException e) {
      logger.debug("Couldn't open this file....generating");
    }
    return filename + ext;
  }

  /**
   * Method not_exists.
   * 
   * @param fileName
   * @return boolean
   */
  public static boolean not_exists(String fileName) throws Exception {
    return !exists(fileName);
  }

  /**
   * Method exists.
   * 
   * @param fileName
   * @return boolean
   */
  public static boolean exists(String fileName) throws Exception {
    return new File(fileName).exists();
  }

  /**
   * Method norExists.
   * 
   * @param fileName
   * @return boolean
   */
  public static boolean norExists(String fileName) throws Exception {
    return !new File(fileName).exists();
  }

  /**
   * Method search.
   * 
   * @param tree
   * @param where
   * @return String
   */
  public static String search(String tree, String where) {
    logger.debug("[" + where + "]\n[search(" + tree + ")");
    // Memoized on the tree string, so repeated calls with the same tree return the same "xmi.N";
    // where is used only in the log.
    String ret = "xmi.";
    for (int i = 0; i < data.size(); i++) {
      Data d = (Data) data.elementAt(i);
      if (d.tree.equals(tree)) {
        logger.debug("found " + d.toString() + "\nreturn " + (ret + d.counter)
            + "\n ...search]");
        return ret + d.counter;
      }
    }
    // A new tree takes the next value of the shared counter and a fresh getCode href.
    count++;
    Data d = new Data();
    d.tree = tree;
    d.counter = count;
    d.href = getCode();
    data.addElement(d);
    logger.debug(d.toString());
    logger.debug("return " + ret + count + "\n...search]");
    return ret + count;
  }

  /**
   * Method search2.
   * 
   * @param tree
   * @param self
   * @param where
   * @return String
   */
  public static String search2(String tree, int self, String where) {
    logger.debug("~~~" + where + "~~~\n[search2(" + tree + "," + self + ")");
    String ret = "xmi.";
    for (int i = 0; i < data.size(); i++) {
      Data d = (Data) data.elementAt(i);
      if (d.tree.equals(tree)) {
        logger.debug("found " + d.toString() + "\nreturn " + (ret + d.counter)
            + "\n ...search]");
        return ret + d.counter;
      }
    }
    count++;
    Data d = new Data();
    d.tree = tree;
    // The stored counter is offset by self: with self = 1000 and count becoming 3, the result is
    // "xmi.1003". Lookup still compares only tree, so a known tree returns its old counter
    // whatever self is.
    d.counter = self + count;
    d.href = getCode();
    logger.debug(d.toString());
    data.addElement(d);
    logger.debug("return " + ret + d.counter + "\n...search]2");
    return ret + d.counter;
  }

  /**
   * Method search.
   * 
   * @param tree
   * @param label
   * @param where
   * @return String
   */
  public static String search(String tree, String label, String where) {
    logger.debug("[" + where + "]\n[search(" + tree + "," + label);
    String ret = "xmi.";
    for (int i = 0; i < data.size(); i++) {
      Data d = (Data) data.elementAt(i);
      if (d.tree.equals(tree)) {
        logger.debug("found " + d.toString() + "\nreturn " + (ret + d.counter)
            + "\n ...search]");
        return ret + d.counter;
      }
    }
    count++;
    Data d = new Data();
    d.tree = tree;
    d.counter = count;
    d.label = label;
    d.href = getCode();
    logger.debug(d.toString());
    // This is the only overload that sets a label, and write saves only labelled entries from
    // data.
    if (label.equals("root")) {
      rootid = count;
    }
    data.addElement(d);
    logger.debug("return " + ret + count + "\n...search]");
    return ret + count;
  }

  /**
   * Method read.
   * 
   * @return String
   */
  public static String read() {
    logger.debug("[read... ");
    boolean isIn = false;
    try {
      // Reads lines of the form "label,counter", which is the format write produces. Any
      // exception, including a missing file, is logged as "nothing", and the lines read so far are
      // kept.
      FileInputStream file = new FileInputStream(TelnebexConfig.getTemporaryDir().toString()
          + File.separatorChar + "tmp");
      BufferedReader dl = new BufferedReader(new InputStreamReader(file));
      while (dl.ready()) {
        String toread = dl.readLine();
        if (toread != null) {
          logger.debug("..." + toread);
          StringTokenizer tok = new StringTokenizer(toread, ",");
          // A line without a comma throws NoSuchElementException and a non-numeric counter throws
          // NumberFormatException; either stops reading the remaining lines.
          String label = tok.nextToken();
          String cou = tok.nextToken();
          int count = Integer.parseInt(cou);
          isIn = false;
          // Entries are deduplicated by counter, not label, so reading the same file twice adds
          // nothing.
          for (int i = 0; i < data2.size(); i++) {
            Data dt = (Data) data2.elementAt(i);
            if (dt.counter == count) {
              isIn = true;
              break;
            }
          }
          if (!isIn) {
            Data d = new Data();
            d.label = label;
            d.counter = count; // add the element counter;
            data2.addElement(d);
          }
        }
      }
      file.close();
    } catch (Exception e) {
      logger.debug("nothing");
    }
    logger.debug("data2: " + data2.size() + "\n" + data2.toString());
    logger.debug("...read]");

    return "";

  }

  static String generalizations = "";

  /**
   * Method add.
   * 
   * @return String
   */
  public static String add() {
    logger.debug("[add... ");
    boolean isIn = false;
    try {
      // Each line of gen.xml is appended to generalizations with its newline restored; repeated
      // calls without getGen accumulate the text again.
      FileInputStream file = new FileInputStream(TelnebexConfig.getTemporaryDir().toString()
          + File.separatorChar + "gen.xml");
      BufferedReader dl = new BufferedReader(new InputStreamReader(file));
      while (dl.ready()) {
        String toread = dl.readLine() + "\n";
        if (toread != null) {
          generalizations += toread;
        }
      }
      file.close();
    } catch (Exception e) {
      logger.debug("nothing");
    }
    logger.debug("...add]");

    return "";

  }

  /**
   * Method getGen.
   * 
   * @return String
   */
  public static String getGen() {
    logger.debug("[getGen... ");
    // Returns everything collected since the last call and empties it, so each add() result is
    // handed out once.
    String result = generalizations;
    generalizations = "";
    logger.debug(result + "\n...getGen]");
    return result;
  }

  /**
   * Method match.
   * 
   * @param cl
   * @return String
   */
  public static String match(String cl) {
    logger.debug("[match(" + cl + ")");
    String ret = "xmi.";
    // Returns the first data2 entry whose label equals cl.
    for (int i = 0; i < data2.size(); i++) {
      Data d = (Data) data2.elementAt(i);
      if (d.label != null) {
        if (d.label.equals(cl)) {
          logger.debug("label: " + d.label + "\ncount: xmi." + d.counter);
          return ret + d.counter;
        }
      }
    }
    logger.debug("...match]");

    // When nothing matches, the result is just the entry count with no "xmi." prefix, e.g. "3" for
    // three loaded entries.
    return data2.size() + "";

  }

  /**
   * Method write.
   */
  public static void write() {
    logger.debug("[write... ");

    try {
      // Overwrites "tmp" on each call; an IOException is swallowed and whatever was written stays
      // in the file.
      FileOutputStream file = new FileOutputStream(TelnebexConfig.getTemporaryDir().toString()
          + File.separatorChar + "tmp");
      for (int i = 0; i < data.size(); i++) {
        Data d = (Data) data.elementAt(i);
        if (d.label != null) {
          logger.debug("label: " + d.label + "\ncount: xmi." + d.counter);
          file.write((d.label + "," + d.counter + "\n").getBytes());
        }
      }
      // The URI from tree goes into the label slot, so after read it becomes the label in data2
      // and match(uri) can find its counter.
      for (int i = 0; i < ref.size(); i++) {
        Data d = (Data) ref.elementAt(i);
        logger.debug("label: " + d.label + "\ncount: xmi." + d.counter + "\ntree: "
            + d.tree);
        file.write((d.tree + "," + d.counter + "\n").getBytes());
      }

      file.close();
    } catch (IOException e) {}

    logger.debug("...write]");

  }

  /**
   * Method add.
   * 
   * @param uri
   * @param where
   * @return String
   */
  public static String add(String uri, String where) {
    logger.debug("[" + where + "]\n[add(" + uri + ")");
    String ret = "xmi.";
    logger.debug("ref: " + ref.size() + "\n" + ref.toString());
    // Memoized on the URI like search, with where used only for logging.
    for (int i = 0; i < ref.size(); i++) {
      Data d = (Data) ref.elementAt(i);
      if (d.tree.equals(uri)) {
        logger.debug("found " + d.toString() + "\nreturn " + (ret + d.counter)
            + "\n ...add]");
        return ret + d.counter;
      }
    }
    count++;
    Data d = new Data();
    d.tree = uri;
    // The counter is the shared count times 300: if count becomes 4 the result is "xmi.1200".
    d.counter = count * 300;
    d.href = getCode();
    ref.addElement(d);
    logger.debug("added " + d.toString() + "\nreturn " + ret + d.counter + "\n ...add]");
    return ret + d.counter;
  }

  /**
   * Method show.
   */
  public static void show() {
    logger.debug("[show...");
    for (int i = 0; i < ref.size(); i++) {
      logger.debug(String.valueOf(ref.elementAt(i)));
    }
    logger.debug("...show]");
  }

  static String tmp = "";

  /**
   * Method transform.
   * 
   * @param uri
   * @return String
   */
  public static String transform(String uri) {
    // Returns uri unchanged and only logs it.
    logger.debug("[transform(" + uri + ")...");

    return uri;
  }

  /**
   * Method close.
   */
  public static void close() {
    try {
      // Resets the identifier state and temporary files only; row, col, fig, subfig, href,
      // generalizations, rootid and the class, relationship and reference lists keep their values.
      count = 0;
      count2 = 0;
      if (table != null) {
        table.clear();
      }
      ref.removeAllElements();
      data.removeAllElements(); // clear the data
      data2.removeAllElements(); // clear the data

      // Return values of delete are ignored, so temporary files that were never created do not
      // cause an error.
      File ftmp = new File(TelnebexConfig.getTemporaryDir().toString() + File.separatorChar
          + "gen.xml");
      logger.debug("deleting " + ftmp);
      ftmp.delete();

      ftmp = new File(TelnebexConfig.getTemporaryDir().toString() + File.separatorChar + "tmp");
      logger.debug("deleting " + ftmp);
      ftmp.delete();

      ftmp = new File(TelnebexConfig.getTemporaryDir().toString() + File.separatorChar
          + "generalizations.xml");
      logger.debug("deleting " + ftmp);
      ftmp.delete();

      logger.debug("Test closed");

    } catch (Exception e) {
      logger.error(e, e);
    }
    // Placed after the try block, so the coordinates are reset even when the cleanup above fails.
    x = 0;
    y = 0;
  }

  static int row = 0;

  static int col = 0;

  /**
   * Grid origin and cell size used by getX and getY; each cell takes W + 10 = 140 horizontally and
   * H + 10 = 110 vertically.
   */
  static int X = 10;

  static int Y = 10;

  static int W = 130;

  static int H = 100;

  /**
   * Starts at -1 so that the first getFig returns "Fig0".
   */
  static int fig = -1;

  static int subfig = 0;

  static int x = 0, y = 0;

  static Hashtable table;

  /**
   * Method get_X.
   * 
   * @return String
   */
  public static String get_X() {
    // Returns the last x computed by getX without recomputing it.
    return "" + x;
  }

  /**
   * Method getX.
   * 
   * @return String
   */
  public static String getX() {
    // Uses col as already advanced by getFig: col 1 gives 10 + 1 * 140 = 150.
    x = X + col * (W + 10);
    return "" + x;
  }

  /**
   * Method getRectX.
   * 
   * @return String
   */
  public static String getRectX() {
    // One unit to the right of the last x from getX, so getX must be called first.
    return x + 1 + "";
  }

  /**
   * Method get_Y.
   * 
   * @return String
   */
  public static String get_Y() {
    // Offsets depend on how many getSubfig calls followed the last getFig: with subfig 2 the
    // result is y - 2, with subfig 3 it is y + 18.
    return "" + (y + ((subfig - 2) * 20 - 2));
  }

  /**
   * Method getY.
   * 
   * @return String
   */
  public static String getY() {
    // row advances only when getFig has wrapped col to 0. Because the first getFig moves col to 1,
    // row 0 holds four figures (y = 10) and each later row holds five; the fifth figure gets col
    // 0, row 1, y = 120.
    if (col == 0) {
      row++;
    }
    y = Y + row * (H + 10);
    return "" + y;
  }

  /**
   * Method getRectY.
   * 
   * @return String
   */
  public static String getRectY() {
    // One unit below the last y from getY, so getY must be called first.
    return "" + (y + 1);
  }

  /**
   * Method getFig.
   * 
   * @param id
   * @return String
   */
  public static String getFig(String id) {
    // Advances the column modulo 5, starts a new figure number, restarts subfigure numbering and
    // records id under the name returned.
    col = (col + 1) % 5;
    fig++;
    subfig = 0;
    put(id, "Fig" + fig);
    return "Fig" + fig;
  }

  /**
   * Method lookup.
   * 
   * @param id
   * @return String
   */
  public static String lookup(String id) {
    // table is created only by put, so calling this before any getFig throws NullPointerException;
    // an unknown id returns null.
    return (String) table.get(id);
  }

  /**
   * Method put.
   * 
   * @param id
   * @param f
   */
  static void put(String id, String f) {
    if (table == null) {
      table = new Hashtable();
    }
    table.put(id, f);
  }

  /**
   * Method getSubfig.
   * 
   * @return String
   */
  public static String getSubfig() {
    // Numbers subfigures from 0 within the current figure, e.g. "Fig2.0", then "Fig2.1"; each call
    // also raises the offset used by get_Y.
    int f = subfig;
    subfig++;
    return "Fig" + fig + "." + f;
  }

  /**
   * Method getCode.
   * 
   * @return String
   */
  public static String getCode() {
    // Every code shares the same href prefix, followed by a new random part.
    return getHref() + ":" + getRandomCode();
  }

  /**
   * Method getRandomCode.
   * 
   * @return String
   */
  public static String getRandomCode() {
    String s = "";
    // Four values from 0 to 1000 are written in base 36, one or two characters each, e.g. 35 gives
    // "z" and 36 gives "10".
    for (int i = 0; i < 4; i++) {
      long d = Math.round(Math.random() * 1000);
      s += Long.toString(d, 36);
    }
    // The current second and millisecond are appended; together with the random digits this makes
    // repeats unlikely but possible.
    s += "-" + Calendar.getInstance().get(Calendar.SECOND) + "-"
        + Calendar.getInstance().get(Calendar.MILLISECOND);
    return s;
  }

  /**
   * Method getHref.
   * 
   * @return String
   */
  public static String getHref() {
    // Computed lazily once, and close does not clear it, so it stays fixed for the rest of the
    // process.
    if (href == null) {
      href = getRandomCode() + ":" + getRandomCode();
    }
    return href;
  }

  /**
   * Method extractXMIfrom.
   * 
   * @param zip
   * @return String
   */
  public static String extractXMIfrom(String zip, String temp_dir) throws Exception {
    // The temp_dir argument is replaced by the configured temporary directory, so the value the
    // caller passes has no effect.
    temp_dir = TelnebexConfig.getTemporaryDir().toString();
    logger.debug("[extractXMIfrom " + zip);
    // An .xmi path is returned as is; any name ending in neither .xmi nor .zargo is rejected with
    // a translated message.
    if (zip.endsWith(".xmi")) {
      return zip;
    } else if (!zip.endsWith(".zargo")) {
      throw new Exception(Translation.translate(71));
    }
    // The directory is created if missing; if the path exists but is a regular file, the method
    // throws with a translated message that includes the path.
    File tmp = new File(temp_dir);
    if (!tmp.exists()) {
      tmp.mkdirs();
    } else if (!tmp.isDirectory()) {
      Object[] param = { tmp };
      throw new Exception(Translation.translate(66, param));
    }
    File file = new File(tmp, "model.xmi");
    String xmi = file.toString();
    logger.debug("in " + xmi);
    try {
      // Only the first entry whose name ends in .xmi is copied into model.xmi, overwriting it. If
      // no entry matches, the path is still returned, but nothing was written to it during this
      // call.
      ZipFile zipFile = new ZipFile(zip);
      Enumeration entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = (ZipEntry) entries.nextElement();
        if (entry.getName().endsWith(".xmi")) {
          logger.debug("file: " + entry.getName());

          // copyInputStream closes both the entry stream and the file stream.
          copyInputStream(zipFile.getInputStream(entry), new BufferedOutputStream(
              new FileOutputStream(xmi)));
          break;
        }
      }
      zipFile.close();
    } catch (IOException ioe) {
      throw ioe;
    }
    logger.debug("unzip]");
    return xmi;
  } // end extractXMI

  /**
   * Method copyInputStream.
   * 
   * @param in
   * @param out
   */
  public static void copyInputStream(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[1024];
    int len;

    // read returns -1 only at end of stream, and a zero-length read writes nothing, so every byte
    // is copied. The method takes ownership and closes both streams.
    while ((len = in.read(buffer)) >= 0) {
      out.write(buffer, 0, len);
    }
    in.close();
    out.close();
  }

  /**
   * Method copyDir.
   * 
   * @param destination
   * @param source
   */
  public static void copyDir(String destination, String source) {
    // Appends a separator so that child names can be joined with plain string concatenation in the
    // recursive calls.
    if (!destination.endsWith("\\") || destination.endsWith("/")) {
      destination += File.separatorChar;
    }
    if (!source.endsWith("\\") || source.endsWith("/")) {
      source += File.separatorChar;
    }

    File dir = new File(source);
    if (dir.isDirectory()) {
      File dest = new File(destination);
      if (!dest.exists()) {
        // mkdir creates only the last path level, so the parent of the top-level destination must
        // already exist; deeper levels are then created in order by the recursion.
        dest.mkdir();
      }

      String[] dirlist = dir.list();
      for (String element : dirlist) {
        copyDir(destination + element, source + element);
      }
    } else { // the source is a file
      try {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(source));
        copyStream(in, destination);
        in.close();
      } catch (Exception e) {
        logger.debug("Error copying file " + source + " to " + destination);
        logger.error(e, e);
      }
    }
  }// copyDir

  public static int bufferSize = 1024;

  /**
   * Method copyStream.
   * 
   * @param in
   * @param destination
   */
  public static void copyStream(BufferedInputStream in, String destination)
      throws Exception {
    try {
      // RandomAccessFile in "rw" mode does not truncate, so deleting first keeps an older and
      // longer destination from leaving stale bytes after the new content.
      new File(destination).delete();
      RandomAccessFile out = new RandomAccessFile(destination, "rw");
      byte[] buffer = new byte[bufferSize];
      int len = 0;
      int read = 0;
      // The loop stops after read returns -1; only positive counts are written.
      while (read > -1) {
        read = in.read(buffer, 0, bufferSize);
        len += read;
        if (read > 0) {
          out.write(buffer, 0, read);
        }
      }
      out.close();
      // wait until the written file has reached the copied length
      while (new File(destination).length() < len) {
        Thread.yield();
        sleep(10);
      }
    } catch (Exception e) {
      logger.debug("Error copying stream to " + destination);
      logger.error(e, e);
      throw e;
    }
  }

  /**
   * Method deleteContent.
   * 
   * @param source
   */
  public static void deleteContent(String source) throws Exception {
    File src = new File(source);
    boolean isDir = src.isDirectory();
    delete(src);
    // A directory is recreated empty after its tree is removed; a regular file is removed and not
    // replaced.
    if (isDir && !src.exists()) {
      src.mkdir();
    }
  }

  /**
   * Method delete.
   * 
   * @param source
   */
  public static void delete(String source) throws Exception {
    delete(new File(source));
  }

  /**
   * Method delete.
   * 
   * @param source
   */
  public static void delete(File source) throws Exception {
    if (source.exists()) {
      try {
        // Subdirectories are emptied recursively before the directory itself is deleted. The
        // boolean results of delete are ignored, so a file that cannot be removed is skipped
        // without notice.
        File files[] = source.listFiles();
        if (files != null) {
          for (File file : files) {
            if (file.isDirectory()) {
              delete(file);
            } else {
              file.delete();
            }
          }
        }
        logger.debug("deleting " + source);
        source.delete();
      } catch (Exception e) {
        throw e;
      }
    }
  }

  /**
   * Method getDestFile.
   * 
   * @param name
   * @return String
   */
  public static String getDestFile(String name) {
    // Strips everything from the last ".new", e.g. "Order.java.new" gives "Order.java"; a name
    // starting with ".new" is returned unchanged because the index must be above 0.
    int ext = name.lastIndexOf(".new");
    if (ext > 0) {
      return name.substring(0, ext);
    } else {
      return name;
    }
  }

  /**
   * Method sleep.
   * 
   * @param millisecs
   */
  public static void sleep(long millisecs) {
    try {
      // An interrupt ends the sleep early and is swallowed, so the caller is not told about it.
      Thread.sleep(millisecs);
    } catch (InterruptedException e) {}
  }

  /**
   * Method sort.
   * 
   * @param v
   * @return Vector
   */
  public static Vector sort(Vector v) {
    boolean swapped = false;
    int len = v.size();
    // Bubble sort in place that returns the same Vector and stops after a pass with no swaps:
    // ["b","a","c"] becomes ["a","b","c"] in the first pass, and the second pass makes no swap.
    for (int i = len; --i >= 0;) {
      swapped = false;
      for (int j = 0; j < i; j++) {
        // The next element is cast to String, so the Vector must hold only Strings or a
        // ClassCastException is thrown.
        if ((v.elementAt(j).toString()).compareTo((String) v.elementAt(j + 1)) > 0) {
          Object a = v.elementAt(j);
          Object b = v.elementAt(j + 1);
          v.remove(j);
          v.add(j, b);
          v.remove(j + 1);
          v.add(j + 1, a);
          swapped = true;
        }
      }
      if (!swapped) {
        return v;
      }
    }
    return v;
  }

  /**
   * Method date.
   * 
   * @return String
   */
  public static String date() {
    // Formats today's date with the default locale's default date style.
    return DateFormat.getDateInstance().format(new Date());
  }

} // end class XSLUtil
