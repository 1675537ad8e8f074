/*
 * Holds the settings of a publishing package and writes them out as an XML manifest. Callers fill
 * the fields through the setters, then call createManifestFile, which picks the manifest body by
 * type. "EGMS" writes an EGMS element. "CUBE" and "STUDY" write a DDI element plus a cube element
 * or one element per data file. Any other type writes only the DDI element. The catalog list
 * follows in every case.
 */
package telnebex.server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import telnebex.api.utils.FileUtils;
import telnebex.util.LanguageFileSet;

public class PublishingPackageDefinition {

  private String type;
  private String ID;
  private String defaultLanguage;
  private String DDIFile;
  private List<String> dataFiles;
  private List<String> dataFileIDs;
  private String cubeFile;
  private String cubeFileID;
  private String egmsFile;
  private String egmsDocFile;
  private List<String> catalogIDs;

  /**
   * Starting with empty lists lets createManifestFile loop zero times when nothing was added,
   * instead of failing on a null list.
   */
  public PublishingPackageDefinition() {
    setDataFiles(new ArrayList<String>());
    setDataFileIDs(new ArrayList<String>());
    setCatalogIDs(new ArrayList<String>());
  }

  /**
   * File names and file ids are escaped for attribute text. A null field is written as the text
   * "null".
   */
  public void createManifestFile(File manifestFile) throws Exception {
    String manifest = "";
    manifest += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    // Type, ID and Lang are inserted as given, without escapeXml.
    manifest += "<TelnebexPublishingPackage Version=\"1.03\" Type=\"" + this.getType() + "\" ID=\"" + this.getID() + "\">\n";
    manifest += "<Default Lang=\"" + this.getDefaultLanguage() + "\">\n";
    if ("EGMS".equals(this.getType())) {
      manifest += "<EGMS EGMSFile=\"" + LanguageFileSet.escapeXml(this.getEgmsFile()) + "\"";
      // The DocFile attribute is left out when egmsDocFile is null, while EGMSFile is always
      // written.
      if (this.getEgmsDocFile() != null) {
        manifest += " DocFile=\"" + LanguageFileSet.escapeXml(this.getEgmsDocFile()) + "\"";
      }
      manifest += " />\n";
    } else {
      manifest += "<DDI File=\"" + LanguageFileSet.escapeXml(this.getDDIFile()) + "\" />\n";
      if ("CUBE".equals(this.getType())) {
        manifest += "<Cubefile File=\"" + LanguageFileSet.escapeXml(this.getCubeFile()) + "\" ID=\"" + LanguageFileSet.escapeXml(this.getCubeFileID()) + "\" />\n";
      } else if ("STUDY".equals(this.getType())) {
        // dataFiles and dataFileIDs are paired by index, so dataFileIDs needs at least as many
        // entries as dataFiles. For example, two files with one ID make get(1) throw
        // IndexOutOfBoundsException.
        for (int i = 0; i < this.getDataFiles().size(); i++) {
          manifest += "<Datafile File=\"" + LanguageFileSet.escapeXml(this.getDataFiles().get(i)) + "\" ID=\"" + LanguageFileSet.escapeXml(this.getDataFileIDs().get(i)) + "\" />\n";
        }
      }
    }
    manifest += "</Default>\n";
    manifest += "<Catalogs>\n";
    for (String catalogID : this.getCatalogIDs()) {
      // Catalog IDs are written without escapeXml.
      manifest += "<Catalog ID=\"" + catalogID + "\" />\n";
    }
    manifest += "</Catalogs>\n</TelnebexPublishingPackage>";
    // The whole manifest is built in memory first and then written once as UTF-8.
    FileUtils.writeAll(manifestFile.getPath(), manifest, "UTF-8");
  }

  public void setDDIFile(String dDIFile) {
    DDIFile = dDIFile;
  }

  public String getDDIFile() {
    return DDIFile;
  }

  /**
   * Stores the caller's list by reference, so entries the caller adds later still appear in the
   * manifest.
   */
  public void setDataFiles(List<String> dataFiles) {
    this.dataFiles = dataFiles;
  }

  public List<String> getDataFiles() {
    return dataFiles;
  }

  public void setDataFileIDs(List<String> dataFileIDs) {
    this.dataFileIDs = dataFileIDs;
  }

  public List<String> getDataFileIDs() {
    return dataFileIDs;
  }

  public void setCubeFile(String cubeFile) {
    this.cubeFile = cubeFile;
  }

  public String getCubeFile() {
    return cubeFile;
  }

  public void setCubeFileID(String cubeFileID) {
    this.cubeFileID = cubeFileID;
  }

  public String getCubeFileID() {
    return cubeFileID;
  }

  public void setEgmsFile(String egmsFile) {
    this.egmsFile = egmsFile;
  }

  public String getEgmsFile() {
    return egmsFile;
  }

  public void setEgmsDocFile(String egmsDocFile) {
    this.egmsDocFile = egmsDocFile;
  }

  public String getEgmsDocFile() {
    return egmsDocFile;
  }

  public void setCatalogIDs(List<String> catalogIDs) {
    this.catalogIDs = catalogIDs;
  }

  public List<String> getCatalogIDs() {
    return catalogIDs;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }

  public void setID(String iD) {
    ID = iD;
  }

  public String getID() {
    return ID;
  }

  public void setDefaultLanguage(String defaultLanguage) {
    this.defaultLanguage = defaultLanguage;
  }

  public String getDefaultLanguage() {
    return defaultLanguage;
  }
}
