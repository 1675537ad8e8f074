/*
 * Holds one entry of a navigation tree (a name, a link URL, an expanded flag and a Vector of child
 * Nodes) and renders the tree as indented HTML table rows. A node's path is the prefix given to
 * its constructor plus its own name. incfurl, cexpd and putinchild walk the tree depth-first, and
 * cexpd and putinchild use that path string as the key that finds a node. printme writes a node's
 * row to HTMLOutput and recurses into its children only when the node is expanded, one indent
 * image deeper per level.
 */
package telnebex.browser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

public class Node {
    /**
     * When true, printme descends into the children, and a node named Properties or Methods shows
     * the open book icon.
     */
    boolean expanded;
    String name, url;
    /**
     * Raw Vector whose elements are treated as Node; every traversal casts them back to Node.
     */
    Vector children;
    /**
     * Icon file name and its alt text; printme overwrites both for nodes named Properties or
     * Methods.
     */
    String path, graphicType = "topic.gif", graphicTypeAlt = "[O]";
    /**
     * Shared start of an icon tag; callers append the file name and close the src attribute
     * themselves.
     */
    static final String images = "<img src=\"/telnebex/images/";

    public Node(boolean _expanded, String _name, String _url, String _path) {
        this.expanded = _expanded;
        this.name = _name;
        this.url = _url;
        // This path is the lookup key for cexpd and putinchild; prefix "a|" and name "b" give
        // "a|b", and changeName later leaves it unchanged.
        this.path = _path + _name;
        this.children = new Vector();
    }

    public String toString() {
        return ("This Node is called " + this.name);
    }

    /**
     * Rewrites this node's URL and then every descendant's with the same opath, so children are
     * built from opath, not from this node's rewritten URL.
     */
    public void incfurl(String opath) {
        if (!this.url.startsWith("http://")) {
            this.url = opath + this.url;
        } else {
            int urlPos = opath.indexOf("url=");
            int nonePos = opath.indexOf("none");

            try {
                if ((urlPos != -1) && (nonePos != -1))
                    this.url = opath.substring(0, nonePos)
                            + "LIST"
                            + opath.substring(nonePos + 4, urlPos - 1)
                            + "|"
                            + URLEncoder.encode(this.url, "UTF-8")
                            + "&url="
                            + URLEncoder.encode(this.url, "UTF-8");
            } catch (UnsupportedEncodingException tee) {
            }
        }
        if (this.children.size() != 0) {
            for (int i = 0; i != this.children.size(); i++) {
                Node n = (Node) this.children.elementAt(i);
                n.incfurl(opath);
            }
        }

    }

    /**
     * On the node whose path equals opath and that has children, act "rexp" expands it and any
     * other act collapses it. A childless match changes nothing, and any other node passes the
     * request on to each of its children.
     */
    public void cexpd(String act, String opath) {

        if ((path.compareTo(opath) == 0) & (children.size() != 0)) {
            if (act.compareTo("rexp") == 0) {
                this.expanded = true;
            } else {
                this.expanded = false;
            }
        } else {
            if (children.size() != 0) {
                for (int i = 0; i != this.children.size(); i++) {
                    Node n = (Node) children.elementAt(i);
                    n.cexpd(act, opath);
                }
            }
        }
    }

    public void changeName(String _name) {
        this.name = _name;
    }

    /**
     * '&' is replaced first so the entities made by the later replacements are not escaped a
     * second time; null becomes an empty string.
     */
    private static String escapeHtml(String s) {
        if (s == null)
            return "";
        return s.replaceAll("&", "&amp;").replaceAll("\"", "&quot;")
                .replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }

    public void addchild(Node _nx) {
        children.addElement(_nx);
    }

    /**
     * The new child's path is _path + _name, as in the constructor.
     */
    public void addchild(boolean _expanded, String _name, String _url,
            String _path) {
        Node n = new Node(_expanded, _name, _url, _path);
        children.addElement(n);
    }

    /**
     * Replaces the descendant whose path equals tempNode.path with tempNode; a leaf whose own path
     * matches copies tempNode's fields into itself instead.
     */
    public void putinchild(Node tempNode) {

        if (this.children.size() != 0) {

            String tempstr = new String("");
            for (int i = 0; i != this.children.size(); i++) {
                Node n = (Node) this.children.elementAt(i);

                // A matching child is replaced in place and its subtree is not searched, while
                // each non-matching child is searched recursively.
                if (n.path.compareTo(tempNode.path) == 0) {

                    // The name of the entry being replaced is kept by writing it into tempNode.
                    if (tempNode.name
                            .compareTo(((Node) children.elementAt(i)).name) != 0) {
                        tempNode.name = ((Node) children.elementAt(i)).name;
                    }
                    children.setElementAt(tempNode, i);
                } else {
                    n.putinchild(tempNode);
                }
            }
        } else {

            if (this.path.compareTo(tempNode.path) == 0) {
                this.expanded = tempNode.expanded;
                this.name = tempNode.name;
                this.url = tempNode.url;
                // This node then shares tempNode's children Vector; the reference is assigned, not
                // copied.
                this.children = tempNode.children;
                this.path = tempNode.path;
                this.graphicType = tempNode.graphicType;
                this.graphicTypeAlt = tempNode.graphicTypeAlt;
            }
        }
    }

    /**
     * Writes this node as one table row and then its expanded subtree; level is the number of
     * space.gif indents placed before the icons.
     */
    public void printme(HTMLOutput out, int level) {

        String html = new String("");
        char quote = '"';
        String shortName = name;
        if (shortName.indexOf('/') != -1)
            shortName = shortName.substring(shortName.lastIndexOf('/') + 1,
                    shortName.length());
        shortName = escapeHtml(shortName);

        for (int i = 0; i != level; i++) {

            html = html + "<img src=\"/telnebex/images/space.gif\" alt=\" \">";
        }

        // Builds the toggle link from the escaped URL: "none" becomes the state to request next
        // ("uexp" when expanded, "rexp" otherwise) and the text between them is cut up to
        // "&amp;url=". For example, "a?x=none&amp;y=1&amp;url=z" becomes "a?x=uexp&amp;url=z".
        String mkexpandurl = escapeHtml(this.url);
        String stat = "";
        int nonePos = mkexpandurl.indexOf("none");
        int urlPos = mkexpandurl.indexOf("&amp;url=");
        if (expanded)
            stat = "uexp";
        else
            stat = "rexp";

        if (nonePos != -1) {
            mkexpandurl = mkexpandurl.substring(0, nonePos) + stat
                    + mkexpandurl.substring(urlPos, mkexpandurl.length());
        }

        // Only nodes with children get a toggle icon; leaves get a spacer so their icons stay
        // aligned.
        if (expanded) {
            if (children.size() != 0) {
                html = html
                        + "<a href=\""
                        + mkexpandurl
                        + "&amp;path="
                        + escapeHtml(this.path)
                        + "\">"
                        + "<img src=\"/telnebex/images/"
                        + "plus.gif\" border=0 alt=\"+\"></a>";
            } else {
                html = html + "<img src=\"/telnebex/images/space.gif\" alt=\" \">";
            }

            // Properties and Methods are group nodes: they get a book icon and plain text instead
            // of a link into the right frame.
            if (this.name.compareTo("Properties") == 0
                    || this.name.compareTo("Methods") == 0) {
                this.graphicType = "obook.gif";
                this.graphicTypeAlt = "|_";
            }

            html = html + images + this.graphicType + "\" alt=\""
                    + this.graphicTypeAlt + "\">";
            if (!(this.name.compareTo("Properties") == 0 | this.name
                    .compareTo("Methods") == 0)) {
                html =
                    html + "<a href=" + quote + escapeHtml(this.url) + quote
                            + " target=rightframe>" + shortName
                            + "</a></td></tr>";
            } else {
                html = html + shortName + "</td></tr>";

            }

        } else {
            if (children.size() != 0) {
                html = html
                        + "<a href=\""
                        + mkexpandurl
                        + "&amp;path="
                        + escapeHtml(this.path)
                        + "\">"
                        + "<img src=\"/telnebex/images/"
                        + "minus.gif\" border=0 alt=\"-\"></a>";
            } else {
                html = html + "<img src=\"/telnebex/images/space.gif\" alt=\" \">";
            }
            if (this.name.compareTo("Properties") == 0
                    || this.name.compareTo("Methods") == 0) {
                this.graphicType = "cbook.gif";
                this.graphicTypeAlt = "==";

            }
            html = html + images + this.graphicType + "\" alt=\""
                    + this.graphicTypeAlt + "\">";
            if (!(this.name.compareTo("Properties") == 0 | this.name
                    .compareTo("Methods") == 0)) {
                html =
                    html + "<a href=" + quote + escapeHtml(this.url) + quote
                            + " target=rightframe>" + shortName
                            + "</a></td></tr>";
            } else {
                html = html + shortName + "</td></tr>";

            }

        }
        out.out("<tr><td>");
        // In-page anchors must not contain '%' after the '#'
        int pos = html.indexOf("#");
        // Only the text from the first '#' onward changes, so "#a%3Ab" becomes "#a_3Ab" and the
        // text before it keeps its encoding.
        if (pos > 0)
            html = html.substring(0, pos)
                    + html.substring(pos).replace('%', '_');

        out.out(html);
        level++;

        // Children print at level+1 after this row, so a collapsed node hides its whole subtree.
        if ((children.size() != 0) && this.expanded) {
            String temp1 = new String("");
            for (int i = 0; i != children.size(); i++) {
                Node n = (Node) children.elementAt(i);
                n.printme(out, level);
            }

        }

    }
}
