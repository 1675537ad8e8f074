/*
 * Renders an RDF method as HTML: a header, its parameters through ParameterViewer, its return
 * range, and then a way to call it. The call is a plain link when no parameter needs a form;
 * otherwise it is a form of the largest form type that any parameter range asks for.
 */
package telnebex.browser;

import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

import telnebex.api.Type;
import telnebex.rdf.NSMethod;
import telnebex.rdf.RDFDB;
import telnebex.rdf.RDFObject;
import telnebex.server.ServletUtils;

public class MethodViewer extends NSMethod {
	public MethodViewer(RDFDB db, URL id) throws Exception {
		super(db,id);
	}
	public void print(HTMLOutput out, RDFObject obj, String s) throws Exception {

		getType();
		RDFObjectViewer.printObjHeader(out, 4, this,s);

		// Every parameter must be a ParameterViewer, since each one is cast both here and in the
		// form loop below.
		Collection props = getParameters();
		if (props != null && props.size() != 0) {
			out.h4(telnebex.server.translation.ServerTranslation.translate(987) + ": ");
			Iterator i = props.iterator();
			while (i.hasNext())
				((telnebex.browser.ParameterViewer) i.next()).print(out, this,s);
		}
		out.h4(telnebex.server.translation.ServerTranslation.translate(988) + ": ");
		
		out.out(getRangeType());
	
		// Largest needsFormType over all parameter ranges; for example, ranges reporting 1 and 3
		// give 3, a multipart POST form, and a method with no parameters keeps 0.
		int formType=0; //0=none 1=GET 2=POST 3=POST+Multipart
		StringBuffer fields=new StringBuffer();

		//form
		
		if (props!=null && props.size()!=0) {
			Iterator i = props.iterator();
			while (i.hasNext()) {
				ParameterViewer parameter=((telnebex.browser.ParameterViewer)i.next());
				fields.append("<b>"+parameter.getLabel()+":</b> ");
				Type range=parameter.getRange();
				String fieldtype=range.getFormType();
				fields.append(telnebex.api.MethodInvocation.getFormLine(fieldtype,parameter.getID().toString(),null));
				formType=Math.max(formType,range.needsFormType());
				if (i.hasNext())
					fields.append("<br>\n");
			}
		}
		

		if (formType==0) {
			out.p();
			out.a(
				new URL(new StringBuilder()
			            .append(ServletUtils.getOriginalUrl(obj.getID()))
			            .append("?")
			            .append("http://www.telnebex.org/rdf/method")
			            .append("=")
			            .append(getID())
			            .toString()),
				getLabel()
			
			);
		}
		else if (formType==1) { //HTTP GET
			PropertyViewer.form(out,obj,"GET",null,getID(),fields);
		}
		else if (formType==2) { //HTTP POST
			PropertyViewer.form(out,obj,"POST",null,getID(),fields);
		}
		else if (formType==3) { //HTTP POST MULTIPART (special case)
			PropertyViewer.form(out,obj,"POST","multipart/form-data",getID(),fields);
		}
	}
}
