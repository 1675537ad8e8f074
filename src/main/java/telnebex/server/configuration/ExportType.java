package telnebex.server.configuration;

/**
 * The Class <code>ExportType</code> defines the possible
 * export destinations.
 *
 */
enum ExportType {

  /**
   * A destination is either a zip archive or a folder.
   */
  EXPORT_TO_ZIP,
  EXPORT_TO_FOLDER;
}
