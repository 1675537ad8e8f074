/*
 * Keeps a hard-coded catalogue of entity bean names and answers lookups against it. The lookups
 * give the short name for a prefixed name, the prefixed lookup name for a bare name, the package
 * that owns a name, the list of table names, and single-step or end-of-chain links between related
 * names. All seven lookup collections are built together by populate(), and each public getter
 * calls it lazily when it finds its own collection still null. getJNDIName combines two of them:
 * it first follows the parenthood chain with getLastChild, then reads the result's jndiMap entry.
 * Getters hand out the shared collections themselves, so every caller sees and can alter the same
 * instances.
 */
package telnebex.util;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClassDescription {

    /**
     * Every name populate() adds, in order: both the bare and the prefixed form of each bean, plus
     * the names from the link blocks. Duplicates are kept, so "Resource" appears three times and
     * "Study" four. It is package-private, so other classes in telnebex.util can read or replace
     * it directly.
     */
    static Vector cls;
    private static Log logger = LogFactory.getLog(ClassDescription.class);
    
    /**
     * Returns the shared Vector itself once it is built, so adding or removing elements changes
     * what every later caller sees until populate() runs again.
     */
    public static Vector getEJBObjects() {
        if (cls == null)
            populate();
        return cls;
    }

    /**
     * Maps a prefixed name to its short name, for example "fCubeEJB" to "Cube"; bare names such as
     * "CubeEJB" are not keys.
     */
    private static Hashtable map;

    /**
     * Never returns null. A name with no entry gives "", and a null name makes Hashtable.get throw
     * NullPointerException, which the catch logs before also returning "".
     */
    public static String getUniqueNane(String name) {
        try {
            if (map == null)
                populate();
            String clazz = (String) map.get(name);
            if (clazz == null)
                return "";
            return clazz;
        } catch (Exception ex) {
            logger.error(ex, ex); 
            return ""; 
        }
    }
    
    /**
     * Maps four keys to the package string: each bean's bare name, its prefixed name, its
     * module-qualified name (for example "faster.CubeEJB") and the package name itself. Repeated
     * puts of the package key store the same value again.
     */
    private static Hashtable packages;
    /**
     * Unlike the name lookups, this returns null rather than "" for an unknown key. For example,
     * getPackage("hc.TableEJB") and getPackage("TableEJB") both give "telnebex.ejbean.hc".
     */
    public static String getPackage(String cls) {
        if (packages == null)
            populate();
        return (String) packages.get(cls);
    }

    /**
     * Maps a name to the next name in its chain. Hashtable.put replaces earlier values, so for a
     * key written several times only the last write survives: "Resource" ends up pointing to
     * "Person", not to "DCResource" or "Organisation", and "Study" points to "Study2".
     */
    private static Hashtable parenthood;
    /**
     * Follows parenthood links until a name has no entry and returns that last name; a name with
     * no entry at all comes back unchanged. Trace: "Dataset" goes to "Study", then to "Study2",
     * which has no entry, so the result is "Study2". The loop only ends if the links hold no
     * cycle, so entries added in populate() must keep every chain acyclic.
     */
    public static String getLastChild(String parent) {
        if (parenthood == null)
            populate();
        String child = parent;
        parent = (String) parenthood.get(parent);
        while (parent != null) {
            child = parent;
            parent = (String) parenthood.get(parent);
        }
        return child;
    }
    /**
     * Follows one step of the chain only, and returns null when the name has no entry. For
     * example, "DCResource" gives "EGMSResource", while getLastChild would go on to
     * "EGMSResource2".
     */
    public static String getChild(String parent) {
        if (parenthood == null)
            populate();
        return (String) parenthood.get(parent);
    }

    /**
     * Reverse links from a chain target back to the name that pointed at it, such as "Study2" to
     * "Study" and "Person" to "Resource". Each target is written once, so no value is lost to
     * overwriting. "DCResource" still keys back to "Resource" even though parenthood no longer
     * sends "Resource" there.
     */
    private static Hashtable childhood;
    /**
     * Returns null for a name nothing points to, such as "Resource" or any of the bean names
     * ending in EJB.
     */
    public static String getParent(String child) {
        if (childhood == null)
            populate();
        return (String) childhood.get(child);
    }

    /**
     * Holds bare bean names only, one per bean in the order populate() adds them; unlike cls, it
     * has no prefixed forms and no duplicates.
     */
    private static Vector tables;
    /**
     * Returns the shared Vector, so any change a caller makes persists for everyone.
     */
    public static Vector getTables() {
        if (tables == null)
            populate();
        return tables;
    }

    /**
     * Maps a bare bean name to its prefixed lookup form, for example "UserEJB" to "aUserEJB".
     */
    private static Hashtable jndiMap;
    /**
     * Trace: "StudyEJB" has no parenthood entry, so getLastChild returns it unchanged and the
     * lookup gives "fStudyEJB". A name that does have parenthood links is first replaced by the
     * end of its chain. So "Study" becomes "Study2", which has no jndiMap key, and the result is
     * "".
     */
    public static String getJNDIName(String name) {
        try {
            if (jndiMap == null) {
                populate();
            }
            name = getLastChild(name);
            String jndi = (String) jndiMap.get(name);
            if (jndi == null)
                return "";
            return jndi;
        } catch (Exception ex) {
            ex.printStackTrace();
            return ""; 
        }
    }


    /**
     * Builds every collection in locals and assigns the static fields only at the end, so a getter
     * that sees its field non-null gets a fully filled collection. There is no locking, so two
     * threads arriving first can both run it; each builds the same contents. Calling it again
     * discards all seven collections and replaces them.
     */
    static void populate() {
        Vector cls = new Vector();
        Hashtable map = new Hashtable();
        Hashtable jndiMap = new Hashtable();
        Hashtable packages = new Hashtable();
        Hashtable parenthood = new Hashtable();
        Hashtable childhood = new Hashtable();
        Vector tables = new Vector();

        
            // Each bean block follows one pattern. The bare and prefixed names go into cls, the
            // bare name into tables, prefixed to short in map, and bare to prefixed in jndiMap.
            // Three name forms plus the package name itself go into packages. The prefix letter
            // matches the module: a for acu, c for common, f for faster, h for hc. A new bean
            // needs all of these entries, or some lookups for it return "" or null.
            cls.addElement("AgreementEJB");
            cls.addElement("aAgreementEJB");
                tables.addElement("AgreementEJB");
            map.put( "aAgreementEJB", "Agreement");
            jndiMap.put("AgreementEJB", "aAgreementEJB");
            packages.put("aAgreementEJB", "telnebex.ejbean.acu");
            packages.put("AgreementEJB", "telnebex.ejbean.acu");
            packages.put("telnebex.ejbean.acu", "telnebex.ejbean.acu");
            // The qualified key uses "ACU" in upper case while the package segment is "acu";
            // Hashtable keys are case-sensitive, so getPackage("acu.AgreementEJB") finds nothing.
            packages.put("ACU.AgreementEJB", "telnebex.ejbean.acu");
        
            cls.addElement("ProjectEJB");
            cls.addElement("aProjectEJB");
                tables.addElement("ProjectEJB");
            map.put( "aProjectEJB", "Project");
            jndiMap.put("ProjectEJB", "aProjectEJB");
            packages.put("aProjectEJB", "telnebex.ejbean.acu");
            packages.put("ProjectEJB", "telnebex.ejbean.acu");
            packages.put("telnebex.ejbean.acu", "telnebex.ejbean.acu");
            packages.put("ACU.ProjectEJB", "telnebex.ejbean.acu");
        
            cls.addElement("PurposeEJB");
            cls.addElement("aPurposeEJB");
                tables.addElement("PurposeEJB");
            map.put( "aPurposeEJB", "Purpose");
            jndiMap.put("PurposeEJB", "aPurposeEJB");
            packages.put("aPurposeEJB", "telnebex.ejbean.acu");
            packages.put("PurposeEJB", "telnebex.ejbean.acu");
            packages.put("telnebex.ejbean.acu", "telnebex.ejbean.acu");
            packages.put("ACU.PurposeEJB", "telnebex.ejbean.acu");
        
            cls.addElement("RoleEJB");
            cls.addElement("aRoleEJB");
                        tables.addElement("RoleEJB");
            map.put( "aRoleEJB", "Role");
            jndiMap.put("RoleEJB", "aRoleEJB");
            packages.put("aRoleEJB", "telnebex.ejbean.acu");
            packages.put("RoleEJB", "telnebex.ejbean.acu");
            packages.put("telnebex.ejbean.acu", "telnebex.ejbean.acu");
            packages.put("ACU.RoleEJB", "telnebex.ejbean.acu");
        
            cls.addElement("UserEJB");
            cls.addElement("aUserEJB");
                        tables.addElement("UserEJB");
            map.put( "aUserEJB", "User");
            jndiMap.put("UserEJB", "aUserEJB");
            packages.put("aUserEJB", "telnebex.ejbean.acu");
            packages.put("UserEJB", "telnebex.ejbean.acu");
            packages.put("telnebex.ejbean.acu", "telnebex.ejbean.acu");
            packages.put("ACU.UserEJB", "telnebex.ejbean.acu");
        

        
            cls.addElement("ConceptEJB");
            cls.addElement("cConceptEJB");
                tables.addElement("ConceptEJB");
            map.put( "cConceptEJB", "Concept");
            jndiMap.put("ConceptEJB", "cConceptEJB");
            packages.put("cConceptEJB", "telnebex.ejbean.common");
            packages.put("ConceptEJB", "telnebex.ejbean.common");
            packages.put("telnebex.ejbean.common", "telnebex.ejbean.common");
            packages.put("common.ConceptEJB", "telnebex.ejbean.common");
        
            cls.addElement("EGMSResourceEJB");
            cls.addElement("cEGMSResourceEJB");
                tables.addElement("EGMSResourceEJB");
            map.put( "cEGMSResourceEJB", "EGMSResource");
            jndiMap.put("EGMSResourceEJB", "cEGMSResourceEJB");
            packages.put("cEGMSResourceEJB", "telnebex.ejbean.common");
            packages.put("EGMSResourceEJB", "telnebex.ejbean.common");
            packages.put("telnebex.ejbean.common", "telnebex.ejbean.common");
            packages.put("common.EGMSResourceEJB", "telnebex.ejbean.common");
        
            // Link blocks add a name to cls and record one parenthood edge with its matching
            // childhood edge. They add nothing to tables, map, jndiMap or packages, so these names
            // get "" from getUniqueNane and null from getPackage.
            cls.addElement("EGMSResource");
                parenthood.put("EGMSResource", "EGMSResource2");
                childhood.put("EGMSResource2", "EGMSResource");
        
            cls.addElement("DCResource");
                parenthood.put("DCResource", "EGMSResource");
                childhood.put("EGMSResource", "DCResource");
        
            cls.addElement("Resource");
                // At this point the chain runs "Resource" to "DCResource" to "EGMSResource" to
                // "EGMSResource2"; the "Resource" key is rewritten twice further down.
                parenthood.put("Resource", "DCResource");
                childhood.put("DCResource", "Resource");
        
            cls.addElement("EventEJB");
            cls.addElement("cEventEJB");
                tables.addElement("EventEJB");
            map.put( "cEventEJB", "Event");
            jndiMap.put("EventEJB", "cEventEJB");
            packages.put("cEventEJB", "telnebex.ejbean.common");
            packages.put("EventEJB", "telnebex.ejbean.common");
            packages.put("telnebex.ejbean.common", "telnebex.ejbean.common");
            packages.put("common.EventEJB", "telnebex.ejbean.common");
        
            cls.addElement("GeographicalUnitEJB");
            cls.addElement("cGeographicalUnitEJB");
                tables.addElement("GeographicalUnitEJB");
            map.put( "cGeographicalUnitEJB", "GeographicalUnit");
            jndiMap.put("GeographicalUnitEJB", "cGeographicalUnitEJB");
            packages.put("cGeographicalUnitEJB", "telnebex.ejbean.common");
            packages.put("GeographicalUnitEJB", "telnebex.ejbean.common");
            packages.put("telnebex.ejbean.common", "telnebex.ejbean.common");
            packages.put("common.GeographicalUnitEJB", "telnebex.ejbean.common");
        
            cls.addElement("NSDStatEngineEJB");
            cls.addElement("cNSDStatEngineEJB");
                tables.addElement("NSDStatEngineEJB");
            map.put( "cNSDStatEngineEJB", "NSDStatEngine");
            jndiMap.put("NSDStatEngineEJB", "cNSDStatEngineEJB");
            packages.put("cNSDStatEngineEJB", "telnebex.ejbean.common");
            packages.put("NSDStatEngineEJB", "telnebex.ejbean.common");
            packages.put("telnebex.ejbean.common", "telnebex.ejbean.common");
            packages.put("common.NSDStatEngineEJB", "telnebex.ejbean.common");
        
            cls.addElement("OrganisationEJB");
            cls.addElement("cOrganisationEJB");
                tables.addElement("OrganisationEJB");
            map.put( "cOrganisationEJB", "Organisation");
            jndiMap.put("OrganisationEJB", "cOrganisationEJB");
            packages.put("cOrganisationEJB", "telnebex.ejbean.common");
            packages.put("OrganisationEJB", "telnebex.ejbean.common");
            packages.put("telnebex.ejbean.common", "telnebex.ejbean.common");
            packages.put("common.OrganisationEJB", "telnebex.ejbean.common");
        
            cls.addElement("Resource");
                // Overwrites the "Resource" link set above, so from here getLastChild("Resource")
                // stops at "Organisation" instead of reaching "EGMSResource2".
                parenthood.put("Resource", "Organisation");
                childhood.put("Organisation", "Resource");
        
            cls.addElement("PersonEJB");
            cls.addElement("cPersonEJB");
                tables.addElement("PersonEJB");
            map.put( "cPersonEJB", "Person");
            jndiMap.put("PersonEJB", "cPersonEJB");
            packages.put("cPersonEJB", "telnebex.ejbean.common");
            packages.put("PersonEJB", "telnebex.ejbean.common");
            packages.put("telnebex.ejbean.common", "telnebex.ejbean.common");
            packages.put("common.PersonEJB", "telnebex.ejbean.common");
        
            cls.addElement("Resource");
                // Overwrites "Resource" once more, and this is the final value:
                // getChild("Resource") and getLastChild("Resource") both return "Person".
                parenthood.put("Resource", "Person");
                childhood.put("Person", "Resource");
        
            cls.addElement("ServerEJB");
            cls.addElement("cServerEJB");
            tables.addElement("ServerEJB");
            map.put( "cServerEJB", "Server");
            jndiMap.put("ServerEJB", "cServerEJB");
            packages.put("cServerEJB", "telnebex.ejbean.common");
            packages.put("ServerEJB", "telnebex.ejbean.common");
            packages.put("telnebex.ejbean.common", "telnebex.ejbean.common");
            packages.put("common.ServerEJB", "telnebex.ejbean.common");
        
            cls.addElement("StatementEJB");
            cls.addElement("cStatementEJB");
                tables.addElement("StatementEJB");
            map.put( "cStatementEJB", "Statement");
            jndiMap.put("StatementEJB", "cStatementEJB");
            packages.put("cStatementEJB", "telnebex.ejbean.common");
            packages.put("StatementEJB", "telnebex.ejbean.common");
            packages.put("telnebex.ejbean.common", "telnebex.ejbean.common");
            packages.put("common.StatementEJB", "telnebex.ejbean.common");
        
            cls.addElement("StatFormatEJB");
            cls.addElement("cStatFormatEJB");
                tables.addElement("StatFormatEJB");
            map.put( "cStatFormatEJB", "StatFormat");
            jndiMap.put("StatFormatEJB", "cStatFormatEJB");
            packages.put("cStatFormatEJB", "telnebex.ejbean.common");
            packages.put("StatFormatEJB", "telnebex.ejbean.common");
            packages.put("telnebex.ejbean.common", "telnebex.ejbean.common");
            packages.put("common.StatFormatEJB", "telnebex.ejbean.common");
        
            cls.addElement("TermEJB");
            cls.addElement("cTermEJB");
                tables.addElement("TermEJB");
            map.put( "cTermEJB", "Term");
            jndiMap.put("TermEJB", "cTermEJB");
            packages.put("cTermEJB", "telnebex.ejbean.common");
            packages.put("TermEJB", "telnebex.ejbean.common");
            packages.put("telnebex.ejbean.common", "telnebex.ejbean.common");
            packages.put("common.TermEJB", "telnebex.ejbean.common");
        

        
            cls.addElement("CatalogEJB");
            cls.addElement("fCatalogEJB");
                tables.addElement("CatalogEJB");
            map.put( "fCatalogEJB", "Catalog");
            jndiMap.put("CatalogEJB", "fCatalogEJB");
            packages.put("fCatalogEJB", "telnebex.ejbean.faster");
            packages.put("CatalogEJB", "telnebex.ejbean.faster");
            packages.put("telnebex.ejbean.faster", "telnebex.ejbean.faster");
            packages.put("faster.CatalogEJB", "telnebex.ejbean.faster");
        
            cls.addElement("CategoryStatisticEJB");
            cls.addElement("fCategoryStatisticEJB");
                tables.addElement("CategoryStatisticEJB");
            map.put( "fCategoryStatisticEJB", "CategoryStatistic");
            jndiMap.put("CategoryStatisticEJB", "fCategoryStatisticEJB");
            packages.put("fCategoryStatisticEJB", "telnebex.ejbean.faster");
            packages.put("CategoryStatisticEJB", "telnebex.ejbean.faster");
            packages.put("telnebex.ejbean.faster", "telnebex.ejbean.faster");
            packages.put("faster.CategoryStatisticEJB", "telnebex.ejbean.faster");
        
            cls.addElement("CubeEJB");
            cls.addElement("fCubeEJB");
                tables.addElement("CubeEJB");
            map.put( "fCubeEJB", "Cube");
            jndiMap.put("CubeEJB", "fCubeEJB");
            packages.put("fCubeEJB", "telnebex.ejbean.faster");
            packages.put("CubeEJB", "telnebex.ejbean.faster");
            packages.put("telnebex.ejbean.faster", "telnebex.ejbean.faster");
            packages.put("faster.CubeEJB", "telnebex.ejbean.faster");
        
            // Makes getLastChild("Cube") return "Cube2". getJNDIName("CubeEJB") is unaffected
            // because "CubeEJB" itself has no link.
            cls.addElement("Cube");
                parenthood.put("Cube", "Cube2");
                childhood.put("Cube2", "Cube");
        
            cls.addElement("DatafileEJB");
            cls.addElement("fDatafileEJB");
                tables.addElement("DatafileEJB");
            map.put( "fDatafileEJB", "Datafile");
            jndiMap.put("DatafileEJB", "fDatafileEJB");
            packages.put("fDatafileEJB", "telnebex.ejbean.faster");
            packages.put("DatafileEJB", "telnebex.ejbean.faster");
            packages.put("telnebex.ejbean.faster", "telnebex.ejbean.faster");
            packages.put("faster.DatafileEJB", "telnebex.ejbean.faster");
        
            cls.addElement("Datafile");
                parenthood.put("Datafile", "Datafile2");
                childhood.put("Datafile2", "Datafile");
        
            cls.addElement("DimensionEJB");
            cls.addElement("fDimensionEJB");
                tables.addElement("DimensionEJB");
            map.put( "fDimensionEJB", "Dimension");
            jndiMap.put("DimensionEJB", "fDimensionEJB");
            packages.put("fDimensionEJB", "telnebex.ejbean.faster");
            packages.put("DimensionEJB", "telnebex.ejbean.faster");
            packages.put("telnebex.ejbean.faster", "telnebex.ejbean.faster");
            packages.put("faster.DimensionEJB", "telnebex.ejbean.faster");
        
            cls.addElement("MeasureEJB");
            cls.addElement("fMeasureEJB");
                tables.addElement("MeasureEJB");
            map.put( "fMeasureEJB", "Measure");
            jndiMap.put("MeasureEJB", "fMeasureEJB");
            packages.put("fMeasureEJB", "telnebex.ejbean.faster");
            packages.put("MeasureEJB", "telnebex.ejbean.faster");
            packages.put("telnebex.ejbean.faster", "telnebex.ejbean.faster");
            packages.put("faster.MeasureEJB", "telnebex.ejbean.faster");
        
            cls.addElement("RangeEJB");
            cls.addElement("fRangeEJB");
                tables.addElement("RangeEJB");
            map.put( "fRangeEJB", "Range");
            jndiMap.put("RangeEJB", "fRangeEJB");
            packages.put("fRangeEJB", "telnebex.ejbean.faster");
            packages.put("RangeEJB", "telnebex.ejbean.faster");
            packages.put("telnebex.ejbean.faster", "telnebex.ejbean.faster");
            packages.put("faster.RangeEJB", "telnebex.ejbean.faster");
        
            cls.addElement("SectionEJB");
            cls.addElement("fSectionEJB");
                tables.addElement("SectionEJB");
            map.put( "fSectionEJB", "Section");
            jndiMap.put("SectionEJB", "fSectionEJB");
            packages.put("fSectionEJB", "telnebex.ejbean.faster");
            packages.put("SectionEJB", "telnebex.ejbean.faster");
            packages.put("telnebex.ejbean.faster", "telnebex.ejbean.faster");
            packages.put("faster.SectionEJB", "telnebex.ejbean.faster");
        
            cls.addElement("SeriesEJB");
            cls.addElement("fSeriesEJB");
                tables.addElement("SeriesEJB");
            map.put( "fSeriesEJB", "Series");
            jndiMap.put("SeriesEJB", "fSeriesEJB");
            packages.put("fSeriesEJB", "telnebex.ejbean.faster");
            packages.put("SeriesEJB", "telnebex.ejbean.faster");
            packages.put("telnebex.ejbean.faster", "telnebex.ejbean.faster");
            packages.put("faster.SeriesEJB", "telnebex.ejbean.faster");
        
            cls.addElement("StudyEJB");
            cls.addElement("fStudyEJB");
                tables.addElement("StudyEJB");
            map.put( "fStudyEJB", "Study");
            jndiMap.put("StudyEJB", "fStudyEJB");
            packages.put("fStudyEJB", "telnebex.ejbean.faster");
            packages.put("StudyEJB", "telnebex.ejbean.faster");
            packages.put("telnebex.ejbean.faster", "telnebex.ejbean.faster");
            packages.put("faster.StudyEJB", "telnebex.ejbean.faster");
        
            // The four "Study" blocks each overwrite the same parenthood key, and "Study2" from
            // the last one stays. Their childhood entries all survive, so getParent("Study5")
            // through getParent("Study2") each return "Study".
            cls.addElement("Study");
                parenthood.put("Study", "Study5");
                childhood.put("Study5", "Study");
        
            cls.addElement("Study");
                parenthood.put("Study", "Study4");
                childhood.put("Study4", "Study");
        
            cls.addElement("Study");
                parenthood.put("Study", "Study3");
                childhood.put("Study3", "Study");
        
            cls.addElement("Study");
                parenthood.put("Study", "Study2");
                childhood.put("Study2", "Study");
        
            // Puts "Dataset" one step ahead of "Study", so getLastChild("Dataset") walks two steps
            // and ends at "Study2".
            cls.addElement("Dataset");
                parenthood.put("Dataset", "Study");
                childhood.put("Study", "Dataset");
        
            cls.addElement("VariableEJB");
            cls.addElement("fVariableEJB");
                tables.addElement("VariableEJB");
            map.put( "fVariableEJB", "Variable");
            jndiMap.put("VariableEJB", "fVariableEJB");
            packages.put("fVariableEJB", "telnebex.ejbean.faster");
            packages.put("VariableEJB", "telnebex.ejbean.faster");
            packages.put("telnebex.ejbean.faster", "telnebex.ejbean.faster");
            packages.put("faster.VariableEJB", "telnebex.ejbean.faster");
        
            // As with "Study", the second block wins in parenthood, so "Variable" leads to
            // "Variable2". In childhood, both "Variable3" and "Variable2" still point back to
            // "Variable".
            cls.addElement("Variable");
                parenthood.put("Variable", "Variable3");
                childhood.put("Variable3", "Variable");
        
            cls.addElement("Variable");
                parenthood.put("Variable", "Variable2");
                childhood.put("Variable2", "Variable");
        

        
            cls.addElement("FactsheetEJB");
            cls.addElement("hFactsheetEJB");
                tables.addElement("FactsheetEJB");
            map.put( "hFactsheetEJB", "Factsheet");
            jndiMap.put("FactsheetEJB", "hFactsheetEJB");
            packages.put("hFactsheetEJB", "telnebex.ejbean.hc");
            packages.put("FactsheetEJB", "telnebex.ejbean.hc");
            packages.put("telnebex.ejbean.hc", "telnebex.ejbean.hc");
            packages.put("hc.FactsheetEJB", "telnebex.ejbean.hc");
        
            cls.addElement("TableEJB");
            cls.addElement("hTableEJB");
                tables.addElement("TableEJB");
            map.put( "hTableEJB", "Table");
            jndiMap.put("TableEJB", "hTableEJB");
            packages.put("hTableEJB", "telnebex.ejbean.hc");
            packages.put("TableEJB", "telnebex.ejbean.hc");
            packages.put("telnebex.ejbean.hc", "telnebex.ejbean.hc");
            packages.put("hc.TableEJB", "telnebex.ejbean.hc");
        
            cls.addElement("VariableGroupEJB");
            cls.addElement("hVariableGroupEJB");
                tables.addElement("VariableGroupEJB");
            map.put( "hVariableGroupEJB", "VariableGroup");
            jndiMap.put("VariableGroupEJB", "hVariableGroupEJB");
            packages.put("hVariableGroupEJB", "telnebex.ejbean.hc");
            packages.put("VariableGroupEJB", "telnebex.ejbean.hc");
            packages.put("telnebex.ejbean.hc", "telnebex.ejbean.hc");
            packages.put("hc.VariableGroupEJB", "telnebex.ejbean.hc");

        // All seven assignments happen only after every entry exists. A getter checks only its own
        // field, so one that finds another field set but its own still null simply calls
        // populate() again.
        ClassDescription.cls = cls;
        ClassDescription.map = map;
        ClassDescription.jndiMap = jndiMap;
        ClassDescription.packages = packages;
        ClassDescription.parenthood = parenthood;
        ClassDescription.childhood = childhood;
        ClassDescription.tables = tables;
        
    }

}
