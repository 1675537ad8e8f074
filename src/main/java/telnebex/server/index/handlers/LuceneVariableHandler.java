/*
 * Builds one Lucene document per var element of a DDI file and adds each to the shared
 * IndexModifier when the var closes. It also records the ID, label and concept of each varGrp
 * against every variable ID listed in that group's var attribute. Those groups are copied into a
 * variable's document when the var opens, so a group reaches a variable only if its labl closed
 * earlier in the document. Inside an open var, every element's attributes and non-empty text are
 * indexed as unstored, tokenized path fields.
 */
package telnebex.server.index.handlers;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexModifier;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LuceneVariableHandler extends ParseHandler {

  private Document studyDoc;

  private IndexModifier modifier;

  private String studyid;

  private final String externalId;

  private boolean isCube;

  private Document currentVarDocument;
  /**
   * Variable IDs of the varGrp being read; set at varGrp start and cleared once its label has been
   * recorded.
   */
  private String[] currentVariablesInVariableGroup;
  /**
   * Variable ID to every group that lists it, e.g. varGrp VG1 with var "V1 V2" and label Age gives
   * V1 -> [VG1/Age] and V2 -> [VG1/Age].
   */
  private Map<String, List<VariableGroup>> variableGroups;
  /**
   * True from a varGrp start to its end; only then do labl and concept elements feed group data.
   */
  private boolean isInVariableGroup = false;
  private String currentVariableGroupID;

  private static Log logger =
      LogFactory.getLog(LuceneVariableHandler.class);

  public LuceneVariableHandler(final Document studyDoc,
                               final IndexModifier modifier, final String studyid,
                               final String externalId, final boolean isCube) {
    this.studyDoc = studyDoc;
    this.modifier = modifier;
    this.studyid = studyid;
    this.externalId = externalId;
    this.isCube = isCube;
    variableGroups = new HashMap<>();
  }

  @Override
  public void startElement(final String uri, final String localName, final String qName,
                           final Attributes attributes) throws SAXException {
    try {
      content.pushNew();
      stack.push(qName);

      if ("var".equals(qName)) {
        createIndexForVariable(attributes);
      } else if ("varGrp".equals(qName)) {
        extractVariableIDsForVariableGroup(attributes);
      }

      if (shouldAddAttributesToIndex(attributes)) {
        addAttributesToIndex(attributes);
      }


    } catch (Exception e) {
      logger.error(e, e);
    }
  }

  private void createIndexForVariable(Attributes attributes) {
    currentVarDocument = new Document();
    String variableID = attributes.getValue("ID");

    currentVarDocument.add(new Field("type", (isCube ? "dimension" : "variable"),
        Field.Store.YES, Field.Index.UN_TOKENIZED));

    // varid and objectid both take studyid_ID, while externalvarid uses the external id. For
    // studyid S1, external id E7 and ID V5 they are S1_V5 and E7_V5.
    currentVarDocument.add(new Field("varid", studyid + "_" + variableID,
        Field.Store.YES, Field.Index.UN_TOKENIZED));

    /* Adds field internal id <e.g. V1> */
    currentVarDocument.add(new Field("internalid", variableID,
        Field.Store.YES, Field.Index.UN_TOKENIZED));

    /* Adds Field externalvarid <externalId>_V5
     * as ID's might collide internally between
     * studies */
    currentVarDocument.add(new Field("externalvarid",
        externalId + "_" + variableID,
        Field.Store.YES, Field.Index.UN_TOKENIZED));

    currentVarDocument.add(new Field("objectid", studyid + "_" + variableID,
        Field.Store.YES, Field.Index.UN_TOKENIZED));

    currentVarDocument.add(new Field("ID", variableID,
        Field.Store.YES, Field.Index.UN_TOKENIZED));

    // Study fields and group fields go in as soon as the variable opens, before any of its own
    // elements are read.
    addAllFieldsFromStudy(currentVarDocument, studyDoc);
    addVariableGroupFields(variableID);
  }


  private void extractVariableIDsForVariableGroup(Attributes attributes) {
    String stringOfIDs = attributes.getValue("var");
    // A value of "V1 V2" gives the two IDs V1 and V2.
    currentVariablesInVariableGroup = stringOfIDs.split(" ");
    currentVariableGroupID = attributes.getValue("ID");

    isInVariableGroup = true;
  }

  private boolean shouldAddAttributesToIndex(Attributes attributes) {
    return attributes != null && currentVarDocument != null;
  }

  private void addAttributesToIndex(Attributes attributes) {
    int length = attributes.getLength();
    for (int i = 0; i < length; i++) {
      Field field = new Field(getCurrentPath() + "." +
          attributes.getQName(i),
          attributes.getValue(i),
          Field.Store.NO, Field.Index.TOKENIZED);
      currentVarDocument.add(field);
    }
  }

  @Override
  public void endElement(final String uri, final String localName, final String qName)
      throws SAXException {
    // The stack is popped before content is read, and addNodeContentToIndex appends qName to the
    // path itself.
    stack.pop();
    try {
      String nodeContent = getNodeContentFromStack();
      // Group label and concept are handled only when the text is not indexed into a variable,
      // that is outside an open var or when the text is empty.
      if (shouldAddNodeContentToIndex(nodeContent)) {
        addNodeContentToIndex(qName, nodeContent);
      } else if (isInVariableGroup) {
        if ("labl".equals(qName)) { // create variable groups in index when we have found their label
          createVariableGroupsForVariables(nodeContent);
        } else if ("concept".equals(qName)) {
          addConceptToVariableGroup(nodeContent);
        } else if ("varGrp".equals(qName)) {
          isInVariableGroup = false;
        }
      }
      // The var is written when it closes, and the field is reset so that later elements add
      // nothing until the next var.
      if ("var".equals(qName)) {
        modifier.addDocument(currentVarDocument);
        currentVarDocument = null;
      }
    } catch (EmptyStackException ese) {

    } catch (Exception e) {
      logger.error(e, e);
    }
  }

  private boolean shouldAddNodeContentToIndex(String nodeContent) {
    return currentVarDocument != null && nodeContent != null && !nodeContent.isEmpty();
  }

  private void addNodeContentToIndex(String qName, String nodeContent) {
    Field field = new Field(getCurrentPath() + "." +
        qName,
        nodeContent,
        Field.Store.NO, Field.Index.TOKENIZED);
    currentVarDocument.add(field);

    if (qName.equals("labl")) {
      currentVarDocument.add(new Field("label", nodeContent,
          Field.Store.YES, Field.Index.UN_TOKENIZED));
    }
  }

  private void createVariableGroupsForVariables(String text) {
    // Adds a new VariableGroup with the current group ID and this label to each listed variable's
    // list, creating the list the first time a variable is seen.
    for (String variableID : currentVariablesInVariableGroup) {
      List<VariableGroup> groups = variableGroups.get(variableID);
      if (groups == null) {
        groups = createNewListOfGroupsForVariable(variableID);
      }

      VariableGroup group = new VariableGroup(currentVariableGroupID, text);
      groups.add(group);
    }
    currentVariablesInVariableGroup = null;
  }

  private List<VariableGroup> createNewListOfGroupsForVariable(String variableID) {
    List<VariableGroup> groups = new ArrayList<>();
    variableGroups.put(variableID, groups);
    return groups;
  }

  private void addConceptToVariableGroup(String concept) {
    if (concept != null && !concept.isEmpty()) {
      // Sets the concept on every recorded group, across all variables, whose id matches the
      // current group ID.
      for (String variableID : variableGroups.keySet()) {
        List<VariableGroup> groups = variableGroups.get(variableID);
        for (VariableGroup group : groups) {
          if (group.id == currentVariableGroupID) // check that the variable is still in our varGroup
          {
            group.concept = concept;
          }
        }
      }
    }
  }

  private void addVariableGroupFields(String id) {
    if (variableGroups.containsKey(id)) {
      List<VariableGroup> groups = variableGroups.get(id);
      Field labelField = null;
      Field conceptField = null;
      // Each group adds one label field and one concept field, both unstored and tokenized under
      // fixed varGrp names. A null label or concept makes Lucene's Field constructor throw
      // NullPointerException, which is logged at debug level, and only that field is skipped.
      for (VariableGroup group : groups) {
        try {
          labelField = new Field("dataDscr.varGrp.labl",
              group.label, Field.Store.NO, Field.Index.TOKENIZED);
          currentVarDocument.add(labelField);
        } catch (NullPointerException e) {
          logger.debug("Problems adding label for group " + group + " to Lucene index");
        }
        try {
          conceptField = new Field("dataDscr.varGrp.concept",
              group.concept, Field.Store.NO, Field.Index.TOKENIZED);
          currentVarDocument.add(conceptField);
        } catch (NullPointerException e) {
          logger.debug("Problems adding concept for group " + group + " to Lucene index");
        }
      }
    }
  }

  /**
   * Per-variable record of one varGrp; concept stays null until a concept element inside that
   * varGrp sets it.
   */
  protected class VariableGroup {
    private String label;
    private String id;
    private String concept;

    public VariableGroup(String id, String label) {
      this.id = id;
      this.label = label;
    }
  }
}
