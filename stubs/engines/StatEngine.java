package engines;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stands in for StatEngine, the native statistical engine (bin/linux/StatEngine, which runs this
 * class) that can't be had. Like the engine it reads the &lt;statRequest&gt; script on stdin
 * (in double quotes), exits with 1 when the data file (dataset) can't be opened and else answers
 * on stdout in the output type asked for (XML: &lt;statOutput&gt;, DDI: &lt;codeBook&gt;): the
 * operation with the variables it names (with the labels of those it creates). It computes nothing.
 */
public class StatEngine {

    static final String[] VARIABLE_ATTRIBUTES = {"var", "vars", "dep", "indeps"};

    public static void main(String[] args) throws Exception {
        InputStream in = System.in;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0;)
            bytes.write(c);
        String text = bytes.toString("ISO-8859-1").trim();
        if (text.startsWith("\"") && text.endsWith("\""))
            text = text.substring(1, text.length() - 1);
        Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(text.getBytes("ISO-8859-1"))).getDocumentElement();

        if (!new File(request.getAttribute("dataset")).canRead()) {
            System.err.println("Cannot open " + request.getAttribute("dataset"));
            System.exit(1);
        }
        Element op = null;
        for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && !n.getNodeName().equals("createVar") && !n.getNodeName().equals("setFilter"))
                op = (Element) n;
        }
        StringBuffer out = new StringBuffer("<" + op.getNodeName() + ">");
        variables(request, op, out);
        out.append("</" + op.getNodeName() + ">");

        String type = request.getAttribute("outputType");
        if (type.equalsIgnoreCase("XML"))
            System.out.println("<statOutput>" + out + "</statOutput>");
        else if (type.equalsIgnoreCase("DDI"))
            System.out.println("<codeBook><dataDscr>" + out + "</dataDscr></codeBook>");
        else
            System.out.println(out);
    }

    /**
     * A &lt;variable name=".."/&gt; for each variable the element and its breaks name, with the
     * label of a variable the request creates (createVar).
     */
    static void variables(Element request, Element e, StringBuffer out) {
        NodeList created = request.getElementsByTagName("createVar");
        for (int i = 0; i < VARIABLE_ATTRIBUTES.length; i++) {
            for (StringTokenizer t = new StringTokenizer(e.getAttribute(VARIABLE_ATTRIBUTES[i]), " ,"); t.hasMoreTokens();) {
                String name = t.nextToken();
                out.append("<variable name=\"" + name + "\"");
                for (int j = 0; j < created.getLength(); j++) {
                    if (((Element) created.item(j)).getAttribute("name").equals(name))
                        out.append(" label=\"" + ((Element) created.item(j)).getAttribute("label")
                            .replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"");
                }
                out.append("/>");
            }
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element)
                variables(request, (Element) n, out);
        }
    }
}
