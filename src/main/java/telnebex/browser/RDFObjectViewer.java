/*
 * Renders an RDF object as an HTML page and adds matching entries to the navigation Node tree.
 * print writes the object header, a linked index of the class's properties and methods, and then
 * each property and method in alternately coloured div blocks. It also builds "Properties" and
 * "Methods" group nodes and attaches them under the given node. Other viewers call printObjHeader
 * on its own to write the anchor, heading, formatted comment and creation date.
 */
package telnebex.browser;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import telnebex.api.I18n;
import telnebex.api.utils.StringUtils;
import telnebex.rdf.RDFClass;
import telnebex.rdf.RDFDB;
import telnebex.rdf.RDFObject;
import telnebex.server.ServletUtils;
import telnebex.server.translation.ServerTranslation;

import org.apache.log4j.Logger;

/**
 *  Print nsmd RDF files.
 **/

public class RDFObjectViewer extends RDFObject implements ObjectViewer { 
    private static Logger logger = Logger.getLogger(RDFObjectViewer.class);
    /**
     * The two div background colours; div switches between exactly these two.
     */
    static final String LIGHT_BLUE = "#E6E7E8";
    static final String DARK_BLUE = "#CBD4DD";

    public RDFObjectViewer(RDFDB db, URL id) throws Exception {
        this.init(db, id);
    }



    /**
     * Prints a header for a RDFObject.
     */
    public static void printObjHeader(HTMLOutput out, int hlevel, RDFObject obj, String path) throws Exception {
        RDFClass cls = obj.getType();
        String cid=cls.getID().toString();
        // An anchor named with the URL-encoded original URL comes before the heading, so in-page
        // links can jump to this object.
        out.aname(URLEncoder.encode(ServletUtils.getOriginalUrl(obj.getID()).toString(),"UTF-8"),"");
        out.out("<h" + hlevel + ">");
        // When the type is the RDF Schema Class, no type link is written and the heading starts
        // with the label.
        if(!cls.getID().toString().equals("http://www.w3.org/TR/1999/PR-rdf-schema-19990303#Class")){
            out.a(cls.getID(), cls.getLabel());
        }
        out.out(" ");
        if (obj.getLabel() != null) {
            out.out(obj.getLabel());
            // Parameters and classes show the label alone; other labelled objects add a link to
            // their original URL with the session language appended. Unlabelled objects show the
            // bare URL link instead.
            if(!cls.getID().toString().equals("http://www.telnebex.org/rdf/Parameter") && !cls.getID().toString().equals("http://www.w3.org/TR/1999/PR-rdf-schema-19990303#Class")) {
              String language = "?language="+I18n.getSessionPreferedLanguage();
              out.out(" (");
              out.a(language,ServletUtils.getOriginalUrl(obj.getID()));
			  out.out(")");
			}
        } else {
        	out.a(ServletUtils.getOriginalUrl(obj.getID()));
        }
        out.out("</h" + hlevel + ">");
        String comment = obj.getComment();
        if (comment != null) {
          // From the "ddi-path: <codeBook>" marker onward the comment is HTML-escaped so the DDI
          // path shows as text, while the part before it stays HTML. The label gets a leading <br>
          // only when the comment also contains "deprecated:".
          int pos = comment.indexOf("ddi-path: <codeBook>");

          if(pos>=0){
            comment = comment.substring(0,pos)+StringUtils.htmlEscape(comment.substring(pos));
            String br=comment.indexOf("deprecated:")>=0?"<br>":"";
            comment = comment.replaceAll("ddi-path:",br+"<b>DDI path:</b>");
          }
          // Only the first "deprecated:" and "replace:" are bolded, whether or not a DDI path was
          // found.
          comment = comment.replaceFirst("deprecated:","<b>Deprecated:</b>");
          comment = comment.replaceFirst("replace:","<b>Replaces:</b>");
                if (comment.trim().length() > 0) {
                    out.out(comment);
                    // A break is added unless the comment already ends in a tag ending "p>" or in
                    // "<br>", which avoids double spacing.
                    if(comment.toLowerCase().trim().endsWith("p>") || comment.toLowerCase().trim().endsWith("<br>")) {
                        // do nothing
                    } else {
                        out.br();
                    }
                }
            }
            if (obj.getCreationDate() != null) {
                out.p("<b>" + ServerTranslation.translate(975) + ":</b> " + obj.getCreationDate());
            }
            // indexOf on this space-separated list checks whether cid is one of the method, class,
            // parameter, property or bag type IDs. Any other text found inside the list also
            // counts. Only types outside the list show their class comment between rules.
            if("http://www.telnebex.org/rdf/Method http://www.w3.org/TR/1999/PR-rdf-schema-19990303#Class http://www.telnebex.org/rdf/Parameter http://www.w3.org/TR/1999/PR-rdf-schema-19990303#Property http://www.w3.org/1999/02/22-rdf-syntax-ns#Bag".indexOf(cid) == -1 && cls.getComment() != null) {
                out.hr();
                if (cls != null && cls.getComment() != null && cls.getComment().trim().length() > 0) {
                    comment = cls.getComment();
                    int pos = comment.indexOf("ddi-label-path: <codeBook>");
                    // As with the object comment, the text from the DDI label marker onward is
                    // escaped, and each of the three DDI labels is bolded at its first occurrence
                    // only.
                    if (pos >= 0) {
                      comment = comment.substring(0,pos)+StringUtils.htmlEscape(comment.substring(pos));
                      comment = comment.replaceFirst("ddi-label-path:","<b>DDI label path:</b>");
                      comment = comment.replaceFirst("ddi-root-path:","<b>DDI root path:</b>");
                      comment = comment.replaceFirst("ddi-comment-path:","<b>DDI comment path:</b>");

                    }

                    out.i(comment);
                    out.hr();
                }
            }
        }


    /**
     * Static, so other viewers such as RDFBagViewer can print any RDFObject. It renames n to the
     * object's label and returns the same n with the group nodes added.
     */
    public static Node print(HTMLOutput out, RDFObject obj, Node n, String path) throws Exception {
        RDFClass cls = obj.getType();
        printObjHeader(out, 1, obj, path);
        n.changeName(obj.getLabel());

        Collection props = cls.getAllProperties();
        // The group nodes exist before the index loops so entries can be added while the links are
        // written; they join n only at the end.
        Node nprop = new Node(true, "Properties", "", n.path + "|");
        Node nmeth = new Node(true, "Methods", "", n.path + "|");

        if (props != null && props.size() != 0) {

            out.h2(ServerTranslation.translate(976));
            out.ln("<hr><ul>");
            for (Iterator i = props.iterator(); i.hasNext();) {
                // Entries from getAllProperties and getAllMethods are cast to the viewer classes,
                // so any other element type raises a ClassCastException.
                PropertyViewer p = (PropertyViewer) i.next();
                out.li();

                out.aref(URLEncoder.encode(p.getID().toString(),"UTF-8") + "", p.getLabel());
                // Tree entries link to "#" plus the encoded ID; Node.printme later turns '%' after
                // the '#' into '_'.
                nprop.addchild(true, p.getLabel(), "#" + URLEncoder.encode(p.getID().toString(),"UTF-8"), nprop.path + "|");
            }
            out.ln("</ul><hr>");
        }

        Vector methods = cls.getAllMethods();
        if (methods != null && methods.size() != 0) {
            out.h2(ServerTranslation.translate(977));
            out.ln("<ul>");
            for (Iterator i = methods.iterator(); i.hasNext();) {
                MethodViewer m = (MethodViewer) i.next();
                out.li();
                out.aref(URLEncoder.encode(m.getID().toString(),"UTF-8") + "", m.getLabel());
                nmeth.addchild(true, m.getLabel(), "#" + URLEncoder.encode(m.getID().toString(),"UTF-8"), nmeth.path + "|");
            }
            out.ln("</ul><hr>");
        }

        // The colour flips before every block across both loops, so the first block is dark and
        // methods continue the alternation left by the properties.
        String color = LIGHT_BLUE;

        if (props != null && props.size() != 0) {
            out.h2(ServerTranslation.translate(978));
            for (Iterator i = props.iterator(); i.hasNext();) {
                color=div(out,color);
                ((PropertyViewer) i.next()).print(out, obj,nprop.path);
                out.ln("</div>");
            }
            out.ln("<hr>");
        }

        if (methods != null && methods.size() != 0) {
            out.h2(ServerTranslation.translate(979));
            for (Iterator i = methods.iterator(); i.hasNext();) {
                color=div(out,color);
                ((MethodViewer) i.next()).print(out, obj,nmeth.path);
                out.ln("</div>");

            }
            out.ln("<hr>");
        }

        String label = obj.getLabel();
        // Without a label, the type's label names the tree node and is used for the check below.
        if (label == null) {
            RDFClass type = obj.getType();
            n.changeName(type.getLabel());
            label = type.getLabel();

        }
        // Objects labelled "catalogs" or "Bag" get no Properties or Methods groups, even when they
        // have properties.
        if (label.compareTo("catalogs") != 0 && label.compareTo("Bag") != 0) {
            n.addchild(nprop);
            n.addchild(nmeth);
        }

        return n;
    }

    /**
     * ObjectViewer entry point; it delegates to the static print with this object.
     */
    public Node print(HTMLOutput out, Node n, String path) throws Exception {
        return print(out, this, n, path);

    }
    
    /**
     * Returns the colour the div was opened with, and the caller passes that back next time:
     * LIGHT_BLUE gives DARK_BLUE and any other value gives LIGHT_BLUE. The caller closes the div.
     */
    public static String div(HTMLOutput out,String c) throws Exception {
      String color= c.equals(LIGHT_BLUE)?DARK_BLUE:LIGHT_BLUE;
      out.ln("<div style=\"margin-left: 25px; padding-left: 5px; background-color:"+color+";\">");
      return color;
    }

}
