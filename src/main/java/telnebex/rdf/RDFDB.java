/*
 * Keeps two maps per store: _descs holds the raw statements for each subject URL string, and _objs
 * holds the Java objects built from them. load parses RDF/XML into a fresh map and merges it into
 * _descs. For each subject it then either refreshes the held object or calls instantiate, which
 * picks a class with javaClassFor, calls its (RDFDB, URL) constructor, registers the object,
 * pushes the property values in by reflection and then calls initialised. lookup reads only _objs,
 * while search, withDomain and classChain scan the statements. nToRDF writes the statements back
 * out and puts Bags inline. A static weak registry of stores lets markAllAsStale flag every held
 * object, and register or a reload clears the flag.
 */
package telnebex.rdf;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import telnebex.api.utils.StringUtils;

/**
 * In-memory store of RDF objects (URL -> object). Reads RDF/XML and writes it. The Java class
 * of each object is chosen by the mappings and created through its (RDFDB, URL) constructor;
 * property values reach the object through set_&lt;shortID&gt; or field _&lt;shortID&gt;.
 */
public class RDFDB {

    private static Logger logger = Logger.getLogger(RDFDB.class);

    /**
     * Property URLs are made by adding a local name to these prefixes, and localName splits them
     * again at '#' or the last '/'.
     */
    public static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    public static final String RDFS = "http://www.w3.org/TR/1999/PR-rdf-schema-19990303#";
    public static final String TELNEBEX = "http://www.telnebex.org/rdf/";

    static final String TYPE = RDF + "type";
    static final String BAG = RDF + "Bag";
    static final String CLASS = RDFS + "Class";
    static final String PROPERTY = RDFS + "Property";
    static final String SUBCLASSOF = RDFS + "subClassOf";
    static final String LABEL = RDFS + "label";
    static final String COMMENT = RDFS + "comment";
    static final String DOMAIN = RDFS + "domain";
    static final String RANGE = RDFS + "range";
    static final String READONLY = TELNEBEX + "readOnly";
    static final String METHOD = TELNEBEX + "Method";
    static final String PARAMETER = TELNEBEX + "Parameter";

    /** Every store, for markAllAsStale. */
    static Map __dbs = new WeakHashMap();

    /**
     * Counter for generated blank-node IDs, shared by every store and increased under the RDFDB
     * class lock in readDescription, so no two generated IDs repeat within the running program.
     */
    static int __anon;

    /**
     * Key is the URL string. instantiate replaces the entry when it builds an object for the same
     * id again.
     */
    Map _objs = new HashMap();

    /** Statements by subject: URL string -> (property URL -> value), in document order. */
    Map _descs = new LinkedHashMap();

    /**
     * URL strings of objects to fetch again. markAllAsStale fills it; register and load take ids
     * out again.
     */
    HashSet _stale = new HashSet();

    /**
     * Class for resources with no statements or no matching type mapping; when null, RDFObject is
     * used.
     */
    String _defaultMapping;

    /**
     * When null, RDFClass is used.
     */
    String _rdfsClassMapping;

    /**
     * Type URL to Java class name. At each step of the chain it is checked before the built-in
     * map.
     */
    Map _mappings = new HashMap();

    Map _classMappings = new HashMap();

    /** Used when no mapping is given. */
    static Map __builtinMappings = new HashMap();
    /**
     * Class URL to Java class name, used for class resources the same way _mappings is used for
     * instances.
     */
    static Map __builtinClassMappings = new HashMap();
    static {
        // A user mapping on the same URL wins because it is checked first at each chain step. A
        // built-in on a nearer step still beats a user mapping further up the chain.
        __builtinMappings.put(BAG, "telnebex.rdf.RDFBag");
        __builtinMappings.put(PARAMETER, "telnebex.rdf.NSParameter");
        __builtinMappings.put(PROPERTY, "telnebex.rdf.RDFProperty");
        __builtinClassMappings.put(METHOD, "telnebex.rdf.NSMethod");
    }

    public RDFDB() {
        // WeakHashMap is not thread-safe, so every access goes through its lock. The null value
        // makes it a weak set, and a store that is no longer referenced drops out.
        synchronized (__dbs) {
            __dbs.put(this, null);
        }
    }

    public void addDefaultMapping(String javaClass) throws Exception {
        // The add*Mapping calls only change the tables. Objects already built keep their class
        // until load or renew builds them again.
        _defaultMapping = javaClass;
    }

    /** Instances whose rdf:type is typeURL (or a subclass of it). */
    public void addMapping(String typeURL, String javaClass) throws Exception {
        _mappings.put(typeURL, javaClass);
    }

    /** Class resources that are classURL or a subclass of it. */
    public void addClassMapping(String classURL, String javaClass) throws Exception {
        _classMappings.put(classURL, javaClass);
    }

    /** All other rdfs:Class resources. */
    public void addRDFSClassMapping(String javaClass) throws Exception {
        _rdfsClassMapping = javaClass;
    }

    public RDFObj lookup(URL id) throws Exception {
        return id == null ? null : lookup(id.toString());
    }

    public RDFObj lookup(String id) throws Exception {
        if (id == null)
            return null;
        synchronized (this) {
            // No fetching and no stale check: a stale or missing object is returned as it is, or
            // null.
            return (RDFObj) _objs.get(id);
        }
    }

    /** All objects whose type is the class or a subclass of it. */
    public Vector search(RDFClass cls) throws Exception {
        // Only the first rdf:type of each object counts. Example: B subClassOf A and an object
        // typed B give classChain("B") = [B, A], so search(A) returns the object. Literal types
        // never match.
        Vector res = new Vector();
        if (cls == null)
            return res;
        String cid = cls.getID().toString();
        for (Iterator i = objects().iterator(); i.hasNext();) {
            RDFObject o = (RDFObject) i.next();
            Object t = RDFObject.first(props(o.getID()) == null ? null : props(o.getID()).get(TYPE));
            if (t instanceof URLRef && classChain(t.toString()).contains(cid))
                res.add(o);
        }
        return res;
    }

    public RDFObj searchUniqueOfType(String typeURL) throws Exception {
        // objects() comes from a HashMap, so when several objects match, which one is returned is
        // not fixed.
        for (Iterator i = objects().iterator(); i.hasNext();) {
            RDFObject o = (RDFObject) i.next();
            Map p = props(o.getID());
            Object t = RDFObject.first(p == null ? null : p.get(TYPE));
            if (t instanceof URLRef && classChain(t.toString()).contains(typeURL))
                return o;
        }
        return null;
    }

    public static HashSet collectObjects(RDFObject root, Filter f) throws Exception {
        HashSet objs = new HashSet();
        f.filter(root, objs);
        return objs;
    }

    /**
     * Every object of every store is fetched again on its next retrieval.
     */
    public static void markAllAsStale() {
        // Locks __dbs first and then each store; the constructor takes only __dbs.
        synchronized (__dbs) {
            for (Iterator i = __dbs.keySet().iterator(); i.hasNext();) {
                RDFDB db = (RDFDB) i.next();
                synchronized (db) {
                    // Only ids held at this moment are flagged; objects registered later start out
                    // fresh.
                    db._stale.addAll(db._objs.keySet());
                }
            }
        }
    }

    protected boolean isStale(URL id) {
        synchronized (this) {
            return _stale.contains(id.toString());
        }
    }

    // ---------------------------------------------------------------------------------------
    // objects

    void register(RDFObject o) {
        synchronized (this) {
            // Also reached from RDFObject.init during construction, so the call in instantiate
            // repeats the same put. Registering clears any stale flag for the id.
            _objs.put(o.getID().toString(), o);
            _stale.remove(o.getID().toString());
        }
    }

    synchronized List objects() {
        // A copy, so callers can iterate without the lock while the store changes.
        return new ArrayList(_objs.values());
    }

    synchronized Map props(URL id) {
        // Returns the live statement map, not a copy, and callers read it after the lock is
        // released.
        return id == null ? null : (Map) _descs.get(id.toString());
    }

    /**
     * The object for id; NetDB fetches what it does not hold.
     */
    protected RDFObject resolve(URL id) throws Exception {
        return (RDFObject) lookup(id);
    }

    /** Whether the store has statements about id. */
    protected synchronized boolean holds(URL id) {
        return _descs.containsKey(id.toString());
    }

    /** Makes the Java object for id again under the current mappings. */
    protected RDFObject renew(URL id) throws Exception {
        // instantiate registers the new object in place of any held one.
        return instantiate(id.toString());
    }

    /** Objects whose rdfs:domain is the given resource, in document order. */
    Vector withDomain(URL id) throws Exception {
        Vector res = new Vector();
        List ids = new ArrayList();
        // Ids are collected under the lock and objects are looked up after it is released.
        // Subjects without a Java object are left out.
        synchronized (this) {
            for (Iterator i = _descs.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                Object d = ((Map) e.getValue()).get(DOMAIN);
                // URLRef equality compares URL strings, so only resource values match; a literal
                // domain never does. values() covers one domain or several.
                if (values(d).contains(new URLRef(id)))
                    ids.add(e.getKey());
            }
        }
        for (Iterator i = ids.iterator(); i.hasNext();) {
            Object o = lookup((String) i.next());
            if (o != null)
                res.add(o);
        }
        return res;
    }

    /** The class and its superclasses (rdfs:subClassOf), nearest first. */
    protected synchronized List classChain(String cls) {
        // The list is both the breadth-first queue and the visited set, so subClassOf cycles end.
        // Example: C subClassOf B, and B subClassOf A and C, gives [C, B, A]. An id with no
        // statements stays in the list but is not expanded.
        List chain = new ArrayList();
        chain.add(cls);
        for (int n = 0; n < chain.size(); n++) {
            Map p = (Map) _descs.get(chain.get(n));
            if (p == null)
                continue;
            for (Iterator i = values(p.get(SUBCLASSOF)).iterator(); i.hasNext();) {
                String s = i.next().toString();
                if (!chain.contains(s))
                    chain.add(s);
            }
        }
        return chain;
    }

    /**
     * Turns a stored value into a list: null gives an empty list, a single value gives one
     * element, and a Vector gives a copy of its elements.
     */
    static List values(Object v) {
        List l = new ArrayList();
        if (v instanceof Vector)
            l.addAll((Vector) v);
        else if (v != null)
            l.add(v);
        return l;
    }

    /** Name of the Java class for the resource, from the mappings. */
    String javaClassFor(String id) {
        Map p;
        synchronized (this) {
            p = (Map) _descs.get(id);
        }
        if (p == null)
            return _defaultMapping != null ? _defaultMapping : RDFObject.class.getName();
        Object type = RDFObject.first(p.get(TYPE));
        // A resource counts as a class if its first type is rdfs:Class or if it has any subClassOf
        // statement. Its chain starts at itself, so a mapping on its own URL applies to it.
        if ((type != null && type.toString().equals(CLASS)) || p.get(SUBCLASSOF) != null) {
            for (Iterator i = classChain(id).iterator(); i.hasNext();) {
                Object c = i.next();
                if (_classMappings.get(c) != null)
                    return (String) _classMappings.get(c);
                if (__builtinClassMappings.get(c) != null)
                    return (String) __builtinClassMappings.get(c);
            }
            return _rdfsClassMapping != null ? _rdfsClassMapping : RDFClass.class.getName();
        }
        if (type != null) {
            // For an instance the chain starts at its type. Example: addMapping(A, "x.Foo") and an
            // instance typed B, with B subClassOf A, give the chain [B, A], and the result is
            // x.Foo.
            for (Iterator i = classChain(type.toString()).iterator(); i.hasNext();) {
                Object c = i.next();
                if (_mappings.get(c) != null)
                    return (String) _mappings.get(c);
                if (__builtinMappings.get(c) != null)
                    return (String) __builtinMappings.get(c);
            }
        }
        return _defaultMapping != null ? _defaultMapping : RDFObject.class.getName();
    }

    /**
     * Creates the Java object for id under the current mappings and gives it its properties.
     */
    RDFObject instantiate(String id) throws Exception {
        String cls = javaClassFor(id);
        RDFObject o;
        try {
            // getConstructor finds only a public (RDFDB, URL) constructor. A class that does not
            // extend RDFObject fails with ClassCastException.
            o = (RDFObject) Class.forName(cls).getConstructor(new Class[] {RDFDB.class, URL.class})
                    .newInstance(new Object[] {this, new URL(id)});
        } catch (InvocationTargetException e) {
            // An exception thrown inside the constructor comes through as itself, not wrapped.
            throw unwrap(e);
        }
        // Registered before its properties are set, so lookup(id) already returns this object
        // during set_ calls and initialised.
        register(o);
        setProperties(o);
        o.initialised();
        return o;
    }

    void setProperties(RDFObject o) throws Exception {
        Map p = props(o.getID());
        if (p == null)
            return;
        // Iterates over a copy, so a setter that adds a new property for this subject through add
        // does not cause a ConcurrentModificationException.
        for (Iterator i = new ArrayList(p.entrySet()).iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (e.getKey().equals(TYPE))
                continue;
            // Only the local name is used, so properties from different namespaces that share a
            // local name go to the same setter.
            String name = localName((String) e.getKey());
            for (Iterator j = values(e.getValue()).iterator(); j.hasNext();)
                setProperty(o, name, j.next());
        }
    }

    static void setProperty(RDFObject o, String name, Object value) throws Exception {
        // Takes the first public set_<name> with one parameter that accepts the value. A String
        // literal fits only a String or Object parameter; a URLRef fits a URLRef, RDFRef or Object
        // parameter. Which overload wins when several fit depends on getMethods order.
        Method[] ms = o.getClass().getMethods();
        for (int i = 0; i < ms.length; i++) {
            if (ms[i].getName().equals("set_" + name) && ms[i].getParameterTypes().length == 1
                    && ms[i].getParameterTypes()[0].isInstance(value)) {
                try {
                    ms[i].invoke(o, new Object[] {value});
                } catch (InvocationTargetException e) {
                    throw unwrap(e);
                }
                return;
            }
        }
        // Falls back to a field _<name> declared in the class or its superclasses below RDFObject.
        // If neither a setter nor a field is found, the value is dropped without a message.
        for (Class c = o.getClass(); c != null && c != RDFObject.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("_" + name);
                // When the first field found has the wrong type, nothing is set, and the search
                // still stops there without looking at superclasses.
                if (f.getType().isInstance(value)) {
                    f.setAccessible(true);
                    f.set(o, value);
                }
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
    }

    static Exception unwrap(InvocationTargetException e) {
        Throwable t = e.getTargetException();
        // Errors are thrown again directly. Exceptions are returned for the caller to throw.
        if (t instanceof Exception)
            return (Exception) t;
        throw (Error) t;
    }

    /** Local name of a URL: the part after '#', or else after the last '/'. */
    static String localName(String url) {
        int pos = url.indexOf('#');
        if (pos < 0)
            pos = url.lastIndexOf('/');
        return url.substring(pos + 1);
    }

    // ---------------------------------------------------------------------------------------
    // RDF/XML in

    public void load(String rdf) throws Exception {
        // With no base, every about, resource and ID value must form an absolute URL, or new URL
        // throws.
        load(rdf, null);
    }

    /**
     * Reads RDF/XML into the store; relative URLs are taken against base. An object already held
     * gets the new statements (and a new Java object if the mappings now choose another class).
     */
    public void load(String rdf, URL base) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // The parser fetches no external entities or DTDs and does not process XIncludes.
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setXIncludeAware(false);
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(rdf)));
        Element root = doc.getDocumentElement();
        // Parsed into a local map first, so a parse error or a bad URL leaves _descs unchanged
        // (only __anon may have advanced).
        Map descs = new LinkedHashMap();
        // When the root is rdf:RDF, each child element is one description; any other root is read
        // as a single description.
        if (RDF.equals(root.getNamespaceURI()) && "RDF".equals(root.getLocalName())) {
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element)
                    readDescription((Element) n, base, descs);
        } else {
            readDescription(root, base, descs);
        }
        synchronized (this) {
            // A subject read again has its earlier statement map replaced, not merged.
            _descs.putAll(descs);
        }
        for (Iterator i = descs.keySet().iterator(); i.hasNext();) {
            String id = (String) i.next();
            RDFObject o = (RDFObject) lookup(id);
            // The object is kept only if the mappings still pick its exact class. Properties
            // missing from the new statements leave the old setter-written values in place.
            if (o != null && o.getClass().getName().equals(javaClassFor(id))) {
                synchronized (this) {
                    _stale.remove(id);
                }
                setProperties(o);
                o.initialised();
            } else {
                instantiate(id);
            }
        }
    }

    String readDescription(Element e, URL base, Map descs) throws Exception {
        String id = e.getAttributeNS(RDF, "about");
        if (id.length() == 0 && e.getAttributeNS(RDF, "ID").length() > 0)
            id = (base == null ? "file:/rdf" : "") + "#" + e.getAttributeNS(RDF, "ID");
        if (id.length() == 0) {
            synchronized (RDFDB.class) {
                id = (base == null ? "file:/rdf" : "") + "#anon" + (++__anon);
            }
        }
        id = resolve(base, id);
        // A subject described twice in one document collects the statements of both descriptions.
        Map props = (Map) descs.get(id);
        if (props == null) {
            props = new LinkedHashMap();
            descs.put(id, props);
        }
        // A typed node element such as s:Class adds its own name as an rdf:type.
        if (!(RDF.equals(e.getNamespaceURI()) && "Description".equals(e.getLocalName())))
            add(props, TYPE, new URLRef(this, new URL(e.getNamespaceURI() + e.getLocalName())));
        NamedNodeMap atts = e.getAttributes();
        for (int i = 0; i < atts.getLength(); i++) {
            Attr a = (Attr) atts.item(i);
            String ns = a.getNamespaceURI();
            // Skips attributes without a namespace, rdf attributes other than rdf:type (so
            // rdf:about and rdf:ID are skipped), xmlns declarations and xml: attributes.
            if (ns == null || ns.equals(RDF) && !"type".equals(a.getLocalName())
                    || ns.equals("http://www.w3.org/2000/xmlns/") || ns.equals("http://www.w3.org/XML/1998/namespace"))
                continue;
            if (ns.equals(RDF))
                add(props, TYPE, new URLRef(this, new URL(resolve(base, a.getValue()))));
            else
                add(props, ns + a.getLocalName(), a.getValue());
        }
        // rdf:li children are numbered in order as rdf:_1, rdf:_2 and so on.
        int li = 0;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element))
                continue;
            Element p = (Element) n;
            String prop = p.getNamespaceURI() + p.getLocalName();
            if (prop.equals(RDF + "li"))
                prop = RDF + "_" + (++li);
            String res = p.getAttributeNS(RDF, "resource");
            Element nested = null;
            // When there are several element children, the last one is taken as the nested
            // description.
            for (Node c = p.getFirstChild(); c != null; c = c.getNextSibling())
                if (c instanceof Element)
                    nested = (Element) c;
            // rdf:resource wins over a nested element. A nested element is read into the same map
            // and referenced by its id. Otherwise the text, including whitespace, is a literal.
            if (res.length() > 0)
                add(props, prop, new URLRef(this, new URL(resolve(base, res))));
            else if (nested != null)
                add(props, prop, new URLRef(this, new URL(readDescription(nested, base, descs))));
            else
                add(props, prop, p.getTextContent());
        }
        return id;
    }

    /**
     * Adds a statement about subject: value is a String (a literal) or a URLRef (a resource).
     * This is how a server store is filled from its own data before nToRDF writes it.
     */
    public void add(URL subject, String prop, Object value) {
        synchronized (this) {
            Map props = (Map) _descs.get(subject.toString());
            if (props == null) {
                props = new LinkedHashMap();
                _descs.put(subject.toString(), props);
            }
            add(props, prop, value);
        }
    }

    static void add(Map props, String prop, Object value) {
        // The first value is stored as it is, and a second value turns the entry into a Vector.
        // Example: two rdfs:domain values give Vector [A, B], so readers must use values() or
        // first().
        Object old = props.get(prop);
        if (old == null) {
            props.put(prop, value);
        } else if (old instanceof Vector) {
            ((Vector) old).add(value);
        } else {
            Vector v = new Vector();
            v.add(old);
            v.add(value);
            props.put(prop, v);
        }
    }

    static String resolve(URL base, String url) throws Exception {
        // An absolute url ignores base.
        return (base == null ? new URL(url) : new URL(base, url)).toString();
    }

    // ---------------------------------------------------------------------------------------
    // RDF/XML out

    /**
     * Writes the objects as one RDF/XML document with absolute URLs. Bags the objects refer to
     * are written inside the referring property.
     */
    public String nToRDF(Iterator objs) throws Exception {
        // r and s are fixed prefixes; any other namespace gets n0, n1 and so on in order of first
        // use through qname.
        Map prefixes = new LinkedHashMap();
        prefixes.put(RDF, "r");
        prefixes.put(RDFS, "s");
        StringBuffer body = new StringBuffer();
        while (objs.hasNext()) {
            RDFObject o = (RDFObject) objs.next();
            // Written from the statement map; the state of the Java object is not read.
            write(body, o.getID().toString(), prefixes, "  ");
        }
        // The body is built before the root element, so every prefix is known when the xmlns
        // declarations are written.
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<r:RDF");
        for (Iterator i = prefixes.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            sb.append("\n  xmlns:" + e.getValue() + "=\"" + StringUtils.htmlEscape((String) e.getKey()) + "\"");
        }
        sb.append(">\n").append(body).append("</r:RDF>\n");
        return sb.toString();
    }

    void write(StringBuffer sb, String id, Map prefixes, String indent) {
        Map p;
        synchronized (this) {
            p = (Map) _descs.get(id);
        }
        // An object without statements is written as an empty description.
        if (p == null)
            p = new LinkedHashMap();
        List types = values(p.get(TYPE));
        // The first type becomes the element name, and the remaining types are written as rdf:type
        // properties.
        String elem = types.isEmpty() ? "r:Description" : qname(types.get(0).toString(), prefixes);
        sb.append(indent + "<" + elem + " r:about=\"" + StringUtils.htmlEscape(id) + "\">\n");
        for (Iterator i = p.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String prop = qname((String) e.getKey(), prefixes);
            List vs = values(e.getValue());
            for (int j = 0; j < vs.size(); j++) {
                Object v = vs.get(j);
                if (e.getKey().equals(TYPE) && j == 0)
                    continue;
                if (v instanceof URLRef) {
                    Map vp;
                    synchronized (this) {
                        vp = (Map) _descs.get(v.toString());
                    }
                    // A value that is a Bag, other than the subject itself, is written inline
                    // inside the property element; any other resource becomes rdf:resource.
                    if (vp != null && values(vp.get(TYPE)).contains(new URLRef(null, toURL(BAG))) && !v.toString().equals(id)) {
                        sb.append(indent + "  <" + prop + ">\n");
                        write(sb, v.toString(), prefixes, indent + "    ");
                        sb.append(indent + "  </" + prop + ">\n");
                    } else {
                        sb.append(indent + "  <" + prop + " r:resource=\"" + StringUtils.htmlEscape(v.toString()) + "\"/>\n");
                    }
                } else {
                    // Literals are escaped, and a null literal is written as "null".
                    sb.append(indent + "  <" + prop + ">" + StringUtils.htmlEscape(String.valueOf(v)) + "</" + prop + ">\n");
                }
            }
        }
        sb.append(indent + "</" + elem + ">\n");
    }

    static URL toURL(String s) {
        try {
            return new URL(s);
        } catch (Exception e) {
            return null;
        }
    }

    static String qname(String url, Map prefixes) {
        String local = localName(url);
        String ns = url.substring(0, url.length() - local.length());
        String prefix = (String) prefixes.get(ns);
        if (prefix == null) {
            // With r and s already present, the first new namespace gets n0. Example: TELNEBEX +
            // "readOnly" is written as n0:readOnly.
            prefix = "n" + (prefixes.size() - 2);
            prefixes.put(ns, prefix);
        }
        return prefix + ":" + local;
    }
}
