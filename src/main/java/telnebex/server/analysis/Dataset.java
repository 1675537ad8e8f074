/*
 * Holds the shared inputs of a dataset operation as mutable fields with getters and setters, and
 * turns derived variables into compute XML. getComputeXml walks the derived table and pairs each
 * name with its label and expression. It passes the three parallel arrays and the session to
 * CreateVar. It then rewrites name attributes, for each reference token, to the local name that
 * FileOp gives.
 */
package telnebex.server.analysis;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import telnebex.server.admin.FileOp;
import telnebex.util.variable_compute.CreateVar;

/**
 * Encapsulates parameters passed to commands that require a dataset operation.
 */
public abstract class Dataset {
  String _datafile;
  String _keys;
  String _variables;
  String _reference;
  Hashtable _session;
  /**
   * Maps each derived variable name to its expression. _labels is looked up with the same names.
   */
  Hashtable _derived;
  Hashtable _labels;
  String _format;
  String _id;


  public Dataset() {}

  public String get_datafile() {
    return _datafile;
  }

  public void set_datafile(String datafile) {
    _datafile = datafile;
  }

  public String get_keys() {
    return _keys;
  }

  public void set_keys(String keys) {
    _keys = keys;
  }

  public String get_variables() {
    return _variables;
  }

  public void set_variables(String variables) {
    _variables = variables;
  }

  public String get_reference() {
    return _reference;
  }

  public void set_reference(String reference) {
    _reference = reference;
  }

  public Hashtable get_session() {
    return _session;
  }

  public void set_session(Hashtable session) {
    _session = session;
  }

  public Hashtable get_derived() {
    return _derived;
  }

  public void set_derived(Hashtable derived) {
    _derived = derived;
  }

  public Hashtable get_labels() {
    return _labels;
  }

  public void set_labels(Hashtable labels) {
    _labels = labels;
  }

  public String get_format() {
    return _format;
  }

  public void set_format(String format) {
    _format = format;
  }

  public String get_id() {
    return _id;
  }

  protected String getComputeXml() throws Exception {
    // Create a string indicating new computed variables
    // in a stat/math compute operation. 
    if (get_derived() != null && !get_derived().isEmpty()) {
      Vector names = new Vector();
      Vector labels = new Vector();
      Vector expressions = new Vector();
      // Transfer names, labels and expressions into vectors
      // (CreateVar takes them as arrays)
      Enumeration derived = get_derived().keys();

      // All three vectors are filled in one pass, so index i in names, labels and expressions
      // always refers to one variable. The order follows the Hashtable key enumeration, which is
      // unsorted.
      while (derived.hasMoreElements()) {
        String name = (String) derived.nextElement();
        names.add(name);
        // A name with no entry in the labels table adds null at its place, which keeps the arrays
        // aligned.
        String label = (String) get_labels().get(name);
        labels.add(label);
        String expression = (String) get_derived().get(name);
        expressions.add(expression);
      }

      // Create the compute operation in XML
      String computeXml = CreateVar.createXMLfromArithmetic(
              (String[]) expressions.toArray(new String[0]),
              (String[]) names.toArray(new String[0]),
              (String[]) labels.toArray(new String[0]),
              get_session());

      // Now we have to change some variable-names within computeXml back to local names
      StringTokenizer ref = new StringTokenizer(get_reference());
      // The reference string is split on whitespace, and each token's name attribute is rewritten
      // everywhere it occurs in the XML.
      while (ref.hasMoreTokens()) {
        String var = ref.nextToken();
        String name = FileOp.getVarName(var);
        // replaceAll reads its first argument as a regular expression and its second as a
        // replacement pattern. Characters such as . in a token therefore match any character, and
        // $ or \ in a name have special meaning.
        computeXml = computeXml.replaceAll(" name='" + var + "'", " name='" + name + "'");
      }
      return computeXml;
    }
    // Returns null rather than an empty string when no derived variables are set, so callers must
    // test for null.
    return null;
  }

}
