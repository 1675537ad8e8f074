package telnebex.browser;

import java.net.URL;

import telnebex.api.I18n;
import telnebex.api.MethodInvocation;
import telnebex.api.Type;
import telnebex.rdf.RDFDB;
import telnebex.rdf.RDFObject;
import telnebex.rdf.RDFProperty;
import telnebex.rdf.URLRef;
import telnebex.server.ServletUtils;
import telnebex.server.translation.ServerTranslation;

public class PropertyViewer extends RDFProperty{
  /**
   *  Prints out RDF properties.
   **/

  public PropertyViewer(RDFDB db,java.net.URL id) throws Exception{
    super(db,id);
  }

  static void printValue(HTMLOutput out, Object ref, String path) throws Exception{
    if(ref instanceof URLRef){
      URL url = ((URLRef)ref).getURL();
      out.browse(url,path);
    }else{
      out.out(BrowserServlet.escapeHtml(""+ref));
    }
  }

  void print(HTMLOutput out, RDFObject obj, String path) throws Exception{
    RDFObjectViewer.printObjHeader(out,4,this,path);
    obj.getComment();

    out.b(ServerTranslation.translate(980)+": ");
    out.out(this.isReadOnly()?ServerTranslation.translate(981):ServerTranslation.translate(982));

    out.brb(ServerTranslation.translate(983)+": ");
    Object ref = obj.get(this);
    printValue(out,ref,path+"|"+this.getLabel());
    if(!this.isReadOnly ()){
      Type range=this.getRange();
      setForm(out,obj,"GET",null,MethodInvocation.getFormLine(range.getFormType(),this.getID().toString(),null));
    }
  }


  /**
   *Creates a form for setting the value of a property.
   **/

  public static void setForm(HTMLOutput out,RDFObject obj,String method,String encoding,String content) throws Exception{
    out.p(ServerTranslation.translate(984));
    form(out,obj,method,encoding,null,content,ServerTranslation.translate(985));
  }


  public static void form(HTMLOutput out,RDFObject obj,String method,String encoding,URL methodID,StringBuffer content) throws Exception{
    form(out,obj,method,encoding,methodID,content,null,null,ServerTranslation.translate(985));
  }

  public static void form(HTMLOutput out,RDFObject obj,String method,String encoding,URL methodID,StringBuffer content,String buttonText) throws Exception{
    form(out,obj,method,encoding,methodID,content,null,null,buttonText);
  }

  public static void form(HTMLOutput out,RDFObject obj,String method,String encoding,URL methodID,StringBuffer content,String sessionID,URL opID) throws Exception{
    form(out,obj,method,encoding,methodID,content.toString(),sessionID,opID,ServerTranslation.translate(985));
  }

  public static void form(HTMLOutput out,RDFObject obj,String method,String encoding,URL methodID,StringBuffer content,String sessionID,URL opID,String buttonText) throws Exception{
    form(out,obj,method,encoding,methodID,content.toString(),sessionID,opID,buttonText);
  }

   public static void form(HTMLOutput out,RDFObject obj,String method,String encoding,URL methodID,String content) throws Exception{
    form(out,obj,method,encoding,methodID,content,null,null,ServerTranslation.translate(985));
  }

  public static void form(HTMLOutput out,RDFObject obj,String method,String encoding,URL methodID,String content,String buttonText) throws Exception{
    form(out,obj,method,encoding,methodID,content,null,null,buttonText);
  }

  public static void form(HTMLOutput out,RDFObject obj,String method,String encoding,URL methodID,String content,String sessionID,URL opID) throws Exception{
    form(out,obj,method,encoding,methodID,content,sessionID,opID,ServerTranslation.translate(985));
  }

  /**
   * Generates a form for entering prameter values
   * @param out a HTMLOutput to which the form (html) should be written
   * @param obj the rdf object for which the form is created
   * @param method method used in the request, must be POST or GET
   * @param encoding the encoding used in the form, e.g. multipart/form-data
   * @param methodID a method id, passed as the value of the RDF.Method parameter, null if no such parameter is used
   * @param content the content of the form (i.e. the fields)
   * @param sessionID a session code, null if no such parameter is used
   * @param opID an operation code, null if no such parameter is used
   * @param buttonText the text used on the submit button
   **/
  public static void form(HTMLOutput out,RDFObject obj,String method,String encoding,URL methodID,String content,String sessionID,URL opID,String buttonText) throws Exception{
    out.out("<FORM ACTION=\""+ServletUtils.getOriginalUrl(obj.getID())+MethodInvocation.getJSessionCode(sessionID)+"\" METHOD="+method);
    if(encoding!=null){
	  out.out(" enctype=\""+encoding+"\"");
	}
  	out.out(">");
	if(methodID!=null){
	  out.p(MethodInvocation.getFormLine("hidden","http://www.telnebex.org/rdf/method",methodID.toString()));
	}
	if(opID!=null){
	  out.p(MethodInvocation.getFormLine("hidden","opid",opID));
   }

  out.p(MethodInvocation.getFormLine("hidden","language",I18n.getSessionPreferedLanguage()));
    out.out(content);
	out.br("<input type=submit value='"+buttonText+"'></FORM>");
  }

}
