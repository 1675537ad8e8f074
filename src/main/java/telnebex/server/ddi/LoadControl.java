package telnebex.server.ddi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import telnebex.server.ddi.loaders.CubeLoader;
import telnebex.server.ddi.loaders.DimensionLoader;
import telnebex.server.ddi.loaders.FileLoader;
import telnebex.server.ddi.loaders.MeasureLoader;
import telnebex.server.ddi.loaders.OrganisationLoader;
import telnebex.server.ddi.loaders.ResourceLoader;
import telnebex.server.ddi.loaders.SectionLoader;
import telnebex.server.ddi.loaders.StudyLoader;
import telnebex.server.ddi.loaders.VariableLoader;
import telnebex.server.ddi.loaders.VariableValueLoader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a DDIParserController which controls the loading of the
 * DDI document elements.  It creates the individual DDILoader subclasses
 * and dispatches the parsed nodes to them.
 */

public class LoadControl implements DDIParserController {


    /** Loaders whose start tag has been seen and whose end tag has not yet been reached */
    Stack activeLoaders = new Stack();

    /** List of available loaders */
    List<DDILoader> loaders = new ArrayList<>();

    /** The database which will store the data */
    DBAdaptor adaptor;

    /**
     * Empty until setError is called, and reset to empty each time the loaders are set up.
     */
    String error ="";
    private static Log logger = LogFactory.getLog(DDIParserController.class);

    /**
     * Creates an instance of a controller for loading a DDI document
     * into the database referenced by adaptor.
     * @param adaptor The database access object.
     */
    public LoadControl(DBAdaptor adaptor, boolean loadStudy, boolean updateVariable, boolean addCreationDate) {
        loadControl(adaptor,loadStudy ,updateVariable, addCreationDate);
    }

    /**
     * Sets up the control environment by creating a series of DDI loaders and and adaptor to
     * the database.
     * @param adaptor The database which will contain the data.
     */
    private void loadControl(DBAdaptor adaptor, boolean loadStudy, boolean updateVariable, boolean addCreationDate) {
        DBSchema schema = DBSchema.getSchema();
        this.error = "";
        this.adaptor = adaptor;
        // These setters are static, so the adaptor, schema and flags apply to every DDILoader.
        // Creating another LoadControl replaces them for loaders that already exist.
        DDILoader.setAdaptor(adaptor);
        DDILoader.setSchema(schema);
        DDILoader.setLoadStudy(loadStudy);
        DDILoader.setUpdateVariable(updateVariable);

        // List order sets the order in which start, end and postProcessing reach the loaders.
        // StudyLoader is the only loader given a reference back to this controller.
        loaders.add(new StudyLoader(this, addCreationDate));
        loaders.add(new VariableLoader());
        loaders.add(new VariableValueLoader());
        loaders.add(new SectionLoader());
        loaders.add(new FileLoader());
        loaders.add(new CubeLoader());
        loaders.add(new DimensionLoader());
        loaders.add(new MeasureLoader());
        loaders.add(new ResourceLoader());
        loaders.add(new OrganisationLoader());
    }

    @Override
    public DBAdaptor getAdaptor() {
        return adaptor;
    }

    /**
     * Returns the ID of the first CubeLoader in the list, or null if there is none.
     */
    public String getCubeId() {
        Iterator i = loaders.iterator();
        while (i.hasNext()) {
            DDILoader loader = (DDILoader)i.next();
            if (loader instanceof CubeLoader) {
                return ((CubeLoader)loader).getID();
            }
        }
        return null;
    }

    /**
     * Called after the document has been processed; runs the post-processing
     * of every loader.
     */
    @Override
    public void postProcessing () {
        // Runs each loader's post-processing once, in the order the loaders were added.
        Iterator i = loaders.iterator();
        while(i.hasNext()) {
            DDILoader loader = (DDILoader) i.next();
            loader.postProcessing();
        }
    }

    public String getStudyID() {
        return adaptor.getStudyID();
    }

    /**
     * Controls the addition of nodes.  The node is passed to the most recently
     * activated loader.
     * @param node
     * @throws Exception
     */
    @Override
    public void add(DDINode node) throws Exception{
        try {
            // Only the innermost active loader receives the node. With no active loader, peek
            // throws EmptyStackException.
            DDILoader loader = (DDILoader)activeLoaders.peek();
            loader.add(node);
        } catch (Exception e) {
            logger.debug("[LoadControl][add] caught error in " + activeLoaders.peek() + " Error was: " + e.toString());
            logger.debug("[LoadControl][add] Node is: " + node.toString());
            logger.error(e,e);
            throw e;
        }
    }


    /**
     * Controls the end processing of a tag.  All the DDI loaders are
     * checked and if the node being closed matches a loader's end element
     * then that loader ends the node and an active loader is removed.
     * @param node The node being closed.
     * @throws Exception If a problem occurs.
     */
    @Override
    public void end(DDINode node) throws Exception{
        try {
            Iterator i = loaders.iterator();
            while (i.hasNext()) {
                DDILoader loader = (DDILoader)i.next();
                // More than one loader may match the same end path, and each match pops one entry.
                // The stack stays balanced only because start pushed once for every loader
                // matching the same path.
                if (loader.isEndTag(node.path)) {
                    loader.end(node);
                    activeLoaders.pop();
                }
            }
        } catch (Exception e) {
            logger.debug("[LoadControl][end] caught error in " + activeLoaders.peek() + ".." + e.toString());
            logger.debug("[LoadControl][end] Node is: " + node.toString());
            logger.error(e,e);
            throw e;
        }
    }

    /**
     * Controls the start processing of a tag.  Every loader whose start element
     * matches the node starts it and becomes an active loader.
     * @param node The parsed node.
     * @throws Exception If a problem occurs.
     */
    @Override
    public void start(DDINode node) throws Exception{
        Iterator i = loaders.iterator();
        while (i.hasNext()) {
            DDILoader loader = (DDILoader)i.next();
            // Every matching loader is pushed, in list order, so the last match in the list
            // becomes the one add() uses.
            if (loader.isStartTag(node.path)) {
                loader.start(node);
                activeLoaders.push(loader);
            }
        }
    }

    public void setError(String err) {
        this.error = err;
    }

    public String getError() {
        return error;
    }

}
