/*
 * Loads RDF/XML into a store that maps a class URI to a Java class. It checks that properties land
 * in the object's fields and that a bag holds the other loaded object. Both objects are then
 * written back out and loaded into a second store, to check that the round trip keeps the values
 * and the link.
 */
package telnebex.rdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.net.URL;
import java.util.Arrays;

import org.junit.Test;

public class RDFDBTest {

    static final String OBJ = "http://127.0.0.1/obj/Item/";

    /** Shaped like an APIMaker class: field per property, set_ for some. */
    public static class Item extends RDFObject {
        protected String _name;
        protected RDFRef _parts;

        public Item(RDFDB db, URL id) throws Exception {
            super(db, id);
        }

        public void set_name(String name) throws Exception {
            _name = name;
        }
    }

    static RDFDB store() throws Exception {
        RDFDB db = new RDFDB();
        db.addMapping("http://example.org/rdf/Item", Item.class.getName());
        return db;
    }

    @Test
    public void mappedObjectIsReadAndWrittenBack() throws Exception {
        RDFDB db = store();
        // The name holds an escaped ampersand, so the round trip also checks that it is unescaped
        // on reading and written so that it reads back the same.
        db.load("<r:RDF xmlns:r='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns:t='http://example.org/rdf/'"
            + " xmlns:n0='http://example.org/rdf/Item#'>"
            + "<t:Item r:about='" + OBJ + "a'><n0:name>A &amp; B</n0:name>"
            + "<n0:parts><r:Bag r:about='" + OBJ + "a_parts'><r:_1 r:resource='" + OBJ + "b'/></r:Bag></n0:parts></t:Item>"
            + "<t:Item r:about='" + OBJ + "b'><n0:name>B</n0:name></t:Item></r:RDF>");
        Item a = (Item) db.lookup(OBJ + "a");
        Item b = (Item) db.lookup(OBJ + "b");
        assertEquals("A & B", a._name);
        // The bag's first entry must be the very instance the store returns for b, not a copy.
        assertSame(b, RDFBag.getObjs(a._parts)[0]);

        RDFDB db2 = store();
        db2.load(db.nToRDF(Arrays.asList(new Object[] {a, b}).iterator()));
        Item a2 = (Item) db2.lookup(OBJ + "a");
        assertEquals("A & B", a2._name);
        // In the second store the link must point to that store's own b, which shows the reference
        // was rebuilt from the written RDF.
        assertSame(db2.lookup(OBJ + "b"), RDFBag.getObjs(a2._parts)[0]);
    }
}
