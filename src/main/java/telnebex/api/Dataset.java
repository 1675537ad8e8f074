package telnebex.api;

import java.net.*;
import java.util.*;

import telnebex.api.*;
import telnebex.rdf.*;

/**
 * <br>A statistical dataset.
 **/
public class Dataset extends RDFObject {

  /**
   * <br>Create an object with the indicated id in the indicated db
   * @param db the db where the object is to be created
   * @param id the id of the object to create
   **/
  public Dataset(RDFDB db,URL id) throws Exception {init(db,id);}

  public static String CLASS_ID="http://www.telnebex.org/rdf/Dataset";

  /**                    Methods                    **/

  /**
   * <br>Frequency tables of the variables.
   * @param variables the variables (name.file), blank-separated
   * @param weights the weight variable
   * @param condition the case selection
   * @param filter the recodings: var 'origValue'|'sysmis' old new ...
   * @param keys the key variables that join the files
   * @param reference the source variables of the derived variables
   * @param format the output format (XML, DDI)
   * @param addEmptyCategories true to list the categories without cases
   * @return the bookmark that implements this operation
   **/
  public Bookmark Frequency(String variables,String weights,String condition,String filter,String keys,String reference,String format,String addEmptyCategories) throws Exception {
    Parameters pars = new Parameters();
    pars.put("http://www.telnebex.org/rdf/Dataset/Frequency#variables",variables);
    pars.put("http://www.telnebex.org/rdf/Dataset/Frequency#weights",weights);
    pars.put("http://www.telnebex.org/rdf/Dataset/Frequency#condition",condition);
    pars.put("http://www.telnebex.org/rdf/Dataset/Frequency#filter",filter);
    pars.put("http://www.telnebex.org/rdf/Dataset/Frequency#keys",keys);
    pars.put("http://www.telnebex.org/rdf/Dataset/Frequency#reference",reference);
    pars.put("http://www.telnebex.org/rdf/Dataset/Frequency#format",format);
    pars.put("http://www.telnebex.org/rdf/Dataset/Frequency#addEmptyCategories",addEmptyCategories);
    return MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/Dataset/Frequency"),pars);
  }

  /**
   * <br>Frequencies of a variable for a chart.
   * @param variables the variables (name.file), blank-separated
   * @param weights the weight variable
   * @param condition the case selection
   * @param filter the recodings: var 'origValue'|'sysmis' old new ...
   * @param keys the key variables that join the files
   * @param reference the source variables of the derived variables
   * @param format the output format (XML, DDI)
   * @return the bookmark that implements this operation
   **/
  public Bookmark GFrequency(String variables,String weights,String condition,String filter,String keys,String reference,String format) throws Exception {
    Parameters pars = new Parameters();
    pars.put("http://www.telnebex.org/rdf/Dataset/GFrequency#variables",variables);
    pars.put("http://www.telnebex.org/rdf/Dataset/GFrequency#weights",weights);
    pars.put("http://www.telnebex.org/rdf/Dataset/GFrequency#condition",condition);
    pars.put("http://www.telnebex.org/rdf/Dataset/GFrequency#filter",filter);
    pars.put("http://www.telnebex.org/rdf/Dataset/GFrequency#keys",keys);
    pars.put("http://www.telnebex.org/rdf/Dataset/GFrequency#reference",reference);
    pars.put("http://www.telnebex.org/rdf/Dataset/GFrequency#format",format);
    return MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/Dataset/GFrequency"),pars);
  }

  /**
   * <br>Descriptive statistics of the variables.
   * @param variables the variables (name.file), blank-separated
   * @param weights the weight variable
   * @param condition the case selection
   * @param filter the recodings: var 'origValue'|'sysmis' old new ...
   * @param keys the key variables that join the files
   * @param reference the source variables of the derived variables
   * @param format the output format (XML, DDI)
   * @param polygon true for the frequency polygon
   * @return the bookmark that implements this operation
   **/
  public Bookmark Descriptive(String variables,String weights,String condition,String filter,String keys,String reference,String format,String polygon) throws Exception {
    Parameters pars = new Parameters();
    pars.put("http://www.telnebex.org/rdf/Dataset/Descriptive#variables",variables);
    pars.put("http://www.telnebex.org/rdf/Dataset/Descriptive#weights",weights);
    pars.put("http://www.telnebex.org/rdf/Dataset/Descriptive#condition",condition);
    pars.put("http://www.telnebex.org/rdf/Dataset/Descriptive#filter",filter);
    pars.put("http://www.telnebex.org/rdf/Dataset/Descriptive#keys",keys);
    pars.put("http://www.telnebex.org/rdf/Dataset/Descriptive#reference",reference);
    pars.put("http://www.telnebex.org/rdf/Dataset/Descriptive#format",format);
    pars.put("http://www.telnebex.org/rdf/Dataset/Descriptive#polygon",polygon);
    return MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/Dataset/Descriptive"),pars);
  }

  /**
   * <br>Correlation matrix of the variables.
   * @param variables the variables (name.file), blank-separated
   * @param weights the weight variable
   * @param condition the case selection
   * @param filter the recodings: var 'origValue'|'sysmis' old new ...
   * @param keys the key variables that join the files
   * @param reference the source variables of the derived variables
   * @param format the output format (XML, DDI)
   * @param missing deletion of missing values
   * @param type the type of correlation
   * @return the bookmark that implements this operation
   **/
  public Bookmark Correlation(String variables,String weights,String condition,String filter,String keys,String reference,String format,String missing,String type) throws Exception {
    Parameters pars = new Parameters();
    pars.put("http://www.telnebex.org/rdf/Dataset/Correlation#variables",variables);
    pars.put("http://www.telnebex.org/rdf/Dataset/Correlation#weights",weights);
    pars.put("http://www.telnebex.org/rdf/Dataset/Correlation#condition",condition);
    pars.put("http://www.telnebex.org/rdf/Dataset/Correlation#filter",filter);
    pars.put("http://www.telnebex.org/rdf/Dataset/Correlation#keys",keys);
    pars.put("http://www.telnebex.org/rdf/Dataset/Correlation#reference",reference);
    pars.put("http://www.telnebex.org/rdf/Dataset/Correlation#format",format);
    pars.put("http://www.telnebex.org/rdf/Dataset/Correlation#missing",missing);
    pars.put("http://www.telnebex.org/rdf/Dataset/Correlation#type",type);
    return MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/Dataset/Correlation"),pars);
  }

  /**
   * <br>Multiple regression of a dependent variable.
   * @param variables the variables (name.file), blank-separated
   * @param weights the weight variable
   * @param condition the case selection
   * @param filter the recodings: var 'origValue'|'sysmis' old new ...
   * @param keys the key variables that join the files
   * @param reference the source variables of the derived variables
   * @param format the output format (XML, DDI)
   * @param dependent the dependent variable
   * @param independent the independent variables
   * @param method the regression method
   * @param missing deletion of missing values
   * @param pin the probability to enter
   * @param pout the probability to remove
   * @return the bookmark that implements this operation
   **/
  public Bookmark MultipleRegression(String variables,String weights,String condition,String filter,String keys,String reference,String format,String dependent,String independent,String method,String missing,String pin,String pout) throws Exception {
    Parameters pars = new Parameters();
    pars.put("http://www.telnebex.org/rdf/Dataset/MultipleRegression#variables",variables);
    pars.put("http://www.telnebex.org/rdf/Dataset/MultipleRegression#weights",weights);
    pars.put("http://www.telnebex.org/rdf/Dataset/MultipleRegression#condition",condition);
    pars.put("http://www.telnebex.org/rdf/Dataset/MultipleRegression#filter",filter);
    pars.put("http://www.telnebex.org/rdf/Dataset/MultipleRegression#keys",keys);
    pars.put("http://www.telnebex.org/rdf/Dataset/MultipleRegression#reference",reference);
    pars.put("http://www.telnebex.org/rdf/Dataset/MultipleRegression#format",format);
    pars.put("http://www.telnebex.org/rdf/Dataset/MultipleRegression#dependent",dependent);
    pars.put("http://www.telnebex.org/rdf/Dataset/MultipleRegression#independent",independent);
    pars.put("http://www.telnebex.org/rdf/Dataset/MultipleRegression#method",method);
    pars.put("http://www.telnebex.org/rdf/Dataset/MultipleRegression#missing",missing);
    pars.put("http://www.telnebex.org/rdf/Dataset/MultipleRegression#pin",pin);
    pars.put("http://www.telnebex.org/rdf/Dataset/MultipleRegression#pout",pout);
    return MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/Dataset/MultipleRegression"),pars);
  }

  /**
   * <br>Cross-tabulation of the variables (v1 BY v2 ...).
   * @param variables the variables (name.file), blank-separated
   * @param weights the weight variable
   * @param condition the case selection
   * @param filter the recodings: var 'origValue'|'sysmis' old new ...
   * @param keys the key variables that join the files
   * @param reference the source variables of the derived variables
   * @param format the output format (XML, DDI)
   * @return the bookmark that implements this operation
   **/
  public Bookmark Tabulation(String variables,String weights,String condition,String filter,String keys,String reference,String format) throws Exception {
    Parameters pars = new Parameters();
    pars.put("http://www.telnebex.org/rdf/Dataset/Tabulation#variables",variables);
    pars.put("http://www.telnebex.org/rdf/Dataset/Tabulation#weights",weights);
    pars.put("http://www.telnebex.org/rdf/Dataset/Tabulation#condition",condition);
    pars.put("http://www.telnebex.org/rdf/Dataset/Tabulation#filter",filter);
    pars.put("http://www.telnebex.org/rdf/Dataset/Tabulation#keys",keys);
    pars.put("http://www.telnebex.org/rdf/Dataset/Tabulation#reference",reference);
    pars.put("http://www.telnebex.org/rdf/Dataset/Tabulation#format",format);
    return MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/Dataset/Tabulation"),pars);
  }

  /**
   * <br>A dependent variable broken down by groups.
   * @param variables the variables (name.file), blank-separated
   * @param weights the weight variable
   * @param condition the case selection
   * @param filter the recodings: var 'origValue'|'sysmis' old new ...
   * @param keys the key variables that join the files
   * @param reference the source variables of the derived variables
   * @param format the output format (XML, DDI)
   * @param dependent the dependent variable
   * @param independent the independent variables
   * @return the bookmark that implements this operation
   **/
  public Bookmark Breakdown(String variables,String weights,String condition,String filter,String keys,String reference,String format,String dependent,String independent) throws Exception {
    Parameters pars = new Parameters();
    pars.put("http://www.telnebex.org/rdf/Dataset/Breakdown#variables",variables);
    pars.put("http://www.telnebex.org/rdf/Dataset/Breakdown#weights",weights);
    pars.put("http://www.telnebex.org/rdf/Dataset/Breakdown#condition",condition);
    pars.put("http://www.telnebex.org/rdf/Dataset/Breakdown#filter",filter);
    pars.put("http://www.telnebex.org/rdf/Dataset/Breakdown#keys",keys);
    pars.put("http://www.telnebex.org/rdf/Dataset/Breakdown#reference",reference);
    pars.put("http://www.telnebex.org/rdf/Dataset/Breakdown#format",format);
    pars.put("http://www.telnebex.org/rdf/Dataset/Breakdown#dependent",dependent);
    pars.put("http://www.telnebex.org/rdf/Dataset/Breakdown#independent",independent);
    return MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/Dataset/Breakdown"),pars);
  }

  /**
   * <br>Descriptive statistics broken down by nested groups (v1 BY v2 ...).
   * @param variables the variables (name.file), blank-separated
   * @param weights the weight variable
   * @param condition the case selection
   * @param filter the recodings: var 'origValue'|'sysmis' old new ...
   * @param keys the key variables that join the files
   * @param reference the source variables of the derived variables
   * @param format the output format (XML, DDI)
   * @return the bookmark that implements this operation
   **/
  public Bookmark XBreak(String variables,String weights,String condition,String filter,String keys,String reference,String format) throws Exception {
    Parameters pars = new Parameters();
    pars.put("http://www.telnebex.org/rdf/Dataset/XBreak#variables",variables);
    pars.put("http://www.telnebex.org/rdf/Dataset/XBreak#weights",weights);
    pars.put("http://www.telnebex.org/rdf/Dataset/XBreak#condition",condition);
    pars.put("http://www.telnebex.org/rdf/Dataset/XBreak#filter",filter);
    pars.put("http://www.telnebex.org/rdf/Dataset/XBreak#keys",keys);
    pars.put("http://www.telnebex.org/rdf/Dataset/XBreak#reference",reference);
    pars.put("http://www.telnebex.org/rdf/Dataset/XBreak#format",format);
    return MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/Dataset/XBreak"),pars);
  }

  /**
   * <br>Listing of the cases.
   * @param variables the variables (name.file), blank-separated
   * @param weights the weight variable
   * @param condition the case selection
   * @param filter the recodings: var 'origValue'|'sysmis' old new ...
   * @param keys the key variables that join the files
   * @param reference the source variables of the derived variables
   * @param format the output format (XML, DDI)
   * @param unique the listing mode
   * @return the bookmark that implements this operation
   **/
  public Bookmark Datalist(String variables,String weights,String condition,String filter,String keys,String reference,String format,String unique) throws Exception {
    Parameters pars = new Parameters();
    pars.put("http://www.telnebex.org/rdf/Dataset/Datalist#variables",variables);
    pars.put("http://www.telnebex.org/rdf/Dataset/Datalist#weights",weights);
    pars.put("http://www.telnebex.org/rdf/Dataset/Datalist#condition",condition);
    pars.put("http://www.telnebex.org/rdf/Dataset/Datalist#filter",filter);
    pars.put("http://www.telnebex.org/rdf/Dataset/Datalist#keys",keys);
    pars.put("http://www.telnebex.org/rdf/Dataset/Datalist#reference",reference);
    pars.put("http://www.telnebex.org/rdf/Dataset/Datalist#format",format);
    pars.put("http://www.telnebex.org/rdf/Dataset/Datalist#unique",unique);
    return MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/Dataset/Datalist"),pars);
  }

  /**
   * <br>Listing of the variables.
   * @param variables the variables (name.file), blank-separated
   * @param weights the weight variable
   * @param condition the case selection
   * @param filter the recodings: var 'origValue'|'sysmis' old new ...
   * @param keys the key variables that join the files
   * @param reference the source variables of the derived variables
   * @param format the output format (XML, DDI)
   * @param details true to list the details of the variables
   * @return the bookmark that implements this operation
   **/
  public Bookmark Varlist(String variables,String weights,String condition,String filter,String keys,String reference,String format,String details) throws Exception {
    Parameters pars = new Parameters();
    pars.put("http://www.telnebex.org/rdf/Dataset/Varlist#variables",variables);
    pars.put("http://www.telnebex.org/rdf/Dataset/Varlist#weights",weights);
    pars.put("http://www.telnebex.org/rdf/Dataset/Varlist#condition",condition);
    pars.put("http://www.telnebex.org/rdf/Dataset/Varlist#filter",filter);
    pars.put("http://www.telnebex.org/rdf/Dataset/Varlist#keys",keys);
    pars.put("http://www.telnebex.org/rdf/Dataset/Varlist#reference",reference);
    pars.put("http://www.telnebex.org/rdf/Dataset/Varlist#format",format);
    pars.put("http://www.telnebex.org/rdf/Dataset/Varlist#details",details);
    return MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/Dataset/Varlist"),pars);
  }

  /**
   * <br>The data subset converted to a format, zipped; gives the URL of the zip.
   * @param variables the variables (name.file), blank-separated
   * @param cases the case selection
   * @param keys the key variables that join the files
   * @param reference the source variables of the derived variables
   * @param format the format to convert to
   * @return the bookmark that implements this operation
   **/
  public Bookmark Download(String variables,String cases,String keys,String reference,String format) throws Exception {
    Parameters pars = new Parameters();
    pars.put("http://www.telnebex.org/rdf/Dataset/Download#variables",variables);
    pars.put("http://www.telnebex.org/rdf/Dataset/Download#cases",cases);
    pars.put("http://www.telnebex.org/rdf/Dataset/Download#keys",keys);
    pars.put("http://www.telnebex.org/rdf/Dataset/Download#reference",reference);
    pars.put("http://www.telnebex.org/rdf/Dataset/Download#format",format);
    return MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/Dataset/Download"),pars);
  }

}
