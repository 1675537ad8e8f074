package telnebex.server.repository.mysql;

import java.util.Vector;

/** This is the mysql implementation of the Update. Have a look at the base class for details.
 */
public class Update extends telnebex.server.repository.Update
{
  /** Escapes backslashes and single quotes for use inside a MySQL string literal. */
  private static String escape(String value)
  {
    if (value == null)
      return null;
    // Doubles backslashes and single quotes for MySQL literals. null passes through, and the
    // concatenation in the callers then writes the text null.
    return value.replace("\\", "\\\\").replace("'", "''");
  }

  public void DeleteStudy(String dataSource, String dbName, String studyID) throws Exception
  {
    Vector cmd = new Vector();
    String id = escape(studyID);

    // Delete all GGD entries about the study
    cmd.add("DELETE FROM StatementEJB WHERE StatementEJB.objectType = 'fStudy' AND StatementEJB.objectId = '"+id+"';");
    // In the SQL, \_ is a literal underscore. So 'S1\_%' matches "S1_V3" but not "S10".
    cmd.add("DELETE FROM StatementEJB WHERE StatementEJB.objectType = 'fCategoryStatistic' AND StatementEJB.objectId LIKE '"+id+"\\_%';");
    cmd.add("DELETE FROM StatementEJB WHERE StatementEJB.objectType = 'fVariable' AND StatementEJB.objectId LIKE '"+id+"\\_%';");
    cmd.add("DELETE FROM StatementEJB WHERE StatementEJB.objectType = 'fDatafile' AND StatementEJB.objectId LIKE '"+id+"\\_%';");
    cmd.add("DELETE FROM StatementEJB WHERE StatementEJB.objectType = 'fSection' AND StatementEJB.objectId LIKE '"+id+"\\_%';");
    cmd.add("DELETE FROM StatementEJB WHERE StatementEJB.objectType = 'fCube' AND StatementEJB.objectId LIKE '"+id+"\\_%';");
    cmd.add("DELETE FROM StatementEJB WHERE StatementEJB.objectType = 'fDimension' AND StatementEJB.objectId LIKE '"+id+"\\_%';");
    cmd.add("DELETE FROM StatementEJB WHERE StatementEJB.objectType = 'fMeasure' AND StatementEJB.objectId LIKE '"+id+"\\_%';");

    // These deletes match only on id patterns, so they run before anything else is removed.
    execute(dataSource, cmd);

    // Delete the actual study
    DeleteStudyOnly(dataSource, dbName, studyID);
    
    // Need to delete dangling category statistics since there is no root thats gets deleted when deleting the study
    cmd = new Vector();
    // DeleteStudyOnly keeps variables with syntax 'telnebex' and statistics of "<id>_VD..."
    // variables. These two deletes remove those rows for a full study delete.
    cmd.add("DELETE FROM VariableEJB WHERE studyID='"+id+"';");
    cmd.add("DELETE FROM CategoryStatisticEJB WHERE studyID='"+id+"';");

    execute(dataSource, cmd);
  }

  public void DeleteVariableOnly(String dataSource, String dbName, String variableID) throws Exception
  {
    Vector cmd = new Vector();
    String id = escape(variableID);

    // Matches the exact id, unlike the prefix matches used for a study.
    cmd.add("DELETE FROM StatementEJB WHERE StatementEJB.objectType = 'fVariable' AND StatementEJB.objectId='"+id+"';");
    cmd.add("DELETE FROM VariableEJB WHERE id='"+id+"';");
    cmd.add("DELETE FROM CategoryStatisticEJB WHERE variableID='"+id+"';");

    execute(dataSource, cmd);
  }

  public void DeleteStudyOnly(String dataSource, String dbName, String studyID) throws Exception
  {
    Vector cmd = new Vector();
    String id = escape(studyID);
    cmd.add("DELETE FROM StudyEJB WHERE id='"+id+"';");
    cmd.add("DELETE FROM DatafileEJB WHERE studyID='"+id+"';");
    cmd.add("DELETE FROM FileGroup WHERE childID LIKE '"+id+"\\_%';");
    cmd.add("DELETE FROM FileGroup WHERE datafileID LIKE '"+id+"\\_%';");
    cmd.add("DELETE FROM SectionEJB WHERE studyID='"+id+"';");
    cmd.add("DELETE FROM SectionEJB WHERE sectionID LIKE '"+id+"\\_%';");
    // Statistics of "<id>_VD..." variables survive a study-only delete.
    cmd.add("DELETE FROM CategoryStatisticEJB WHERE studyID='"+id+"' AND variableID NOT LIKE '"+id+"\\_VD%';");
    // These multi-table deletes join through CubeEJB and VariableEJB, so they must run before
    // those rows are deleted below.
    cmd.add("DELETE FROM DimensionEJB USING DimensionEJB,CubeEJB WHERE DimensionEJB.cubeID=CubeEJB.id AND CubeEJB.studyID='"+id+"';");
    cmd.add("DELETE FROM DimensionEJB USING DimensionEJB,VariableEJB WHERE DimensionEJB.variableID=VariableEJB.id AND VariableEJB.studyID='"+id+"';");
    cmd.add("DELETE FROM MeasureEJB USING MeasureEJB,CubeEJB WHERE MeasureEJB.cubeID=CubeEJB.id AND CubeEJB.studyID='"+id+"';");
    cmd.add("DELETE FROM MeasureEJB USING MeasureEJB,VariableEJB WHERE MeasureEJB.variableID=VariableEJB.id AND VariableEJB.studyID='"+id+"';");
    cmd.add("DELETE FROM CubeEJB WHERE studyID='"+id+"';");
    // Variables with syntax 'telnebex' survive a study-only delete.
    cmd.add("DELETE FROM VariableEJB WHERE studyID='"+id+"' AND (syntax IS NULL OR NOT syntax='telnebex');");
    cmd.add("DELETE FROM VariableWeightVariable WHERE variableID LIKE '"+id+"\\_%';");
    cmd.add("DELETE FROM SectionVariable WHERE variableID LIKE '"+id+"\\_%';");
    cmd.add("DELETE FROM EGMSResourceEJB WHERE studyID='"+id+"';");
    cmd.add("DELETE FROM OrganisationEJB WHERE studyID='"+id+"';");

    execute(dataSource, cmd);
  }

  public void DeleteEGMSResourceOnly(String dataSource, String dbName, String resourceID) throws Exception
  {
    Vector statements = new Vector(1);
    statements.add("DELETE FROM EGMSResourceEJB WHERE id='"+escape(resourceID)+"';");
    execute(dataSource, statements);
  }
}
