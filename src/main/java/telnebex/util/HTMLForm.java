/*
 * Loads an HTML template from a resource and fills it by replacing named placeholders wrapped in
 * the delimiter character. A template line starting with "%include " is replaced by that
 * resource's text, read recursively.
 */
package telnebex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import telnebex.api.utils.Host;
import telnebex.api.utils.StringUtils;
import telnebex.util.translation.Translation;

public class HTMLForm {
	
	String text = "";
	char delim='%';

	public HTMLForm(){
		
	}

	public HTMLForm(String formname) throws Exception{
		try{
			text = readText(formname,new StringBuffer());
		}catch(IOException ex){
			Object[] params = { formname };

			throw new Exception(Translation.translate(43,params));
		}
	}
	
	/**
	 * Every level of recursion appends to the same buffer, so included text lands where its
	 * directive was. Lines are joined with no line breaks.
	 */
	String readText(String formname, StringBuffer sb) throws IOException{
		
		BufferedReader input = new BufferedReader(new StringReader(Host.getResourceContent(formname)));

		String line = input.readLine();
		while(line != null){
			// tag to include another file
			if(line.startsWith("%include ")){
				// 9 is the length of "%include ", so the rest of the line is the resource name.
				readText(line.substring(9),sb);
			}else{
				sb.append(line);
			}
			line = input.readLine();
		}
		return sb.toString();
	}

	public void setText(String text){
		this.text=text;
	}

	public void setDelimiter(char c){
		this.delim=c;
	}

	public void set(String name,String value){
		// With delimiter '%' and name "title", every "%title%" in the current text becomes the
		// value.
		text = StringUtils.replace(text, delim + name + delim,value);
	}
	public String getText(){
		return text;
	}
}
