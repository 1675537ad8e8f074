package telnebex.server.analysis;

import java.net.URL;
import java.util.Vector;

import telnebex.api.utils.SystemProperties;

public abstract class Download extends DatasetOp {
  /**
   * A double quote on Windows and empty elsewhere, so callers can concatenate it on any platform.
   */
  final static String quote = SystemProperties.isWindowsPlatform() ? "\"" : "";

  String _cases;
  /**
   * Defaults to false, so computed variables are left out of the output unless
   * setIncludeComputed(true) is called.
   */
  private boolean includeComputed = false;  // whether computed/derived variables are included in output dataset

  URL _request_url;

  // File(s) included in this study dataset.
  Vector _datafiles;

  public Download() {
    super();
  }

  public String get_cases() {
    return _cases;
  }

  public void set_cases(String cases) {
    _cases = cases;
  }

  public URL get_requestUrl() {
    return _request_url;
  }

  public void set_requestUrl(URL request_url) {
    _request_url = request_url;
  }

  public Vector get_datafiles() {
    return _datafiles;
  }

  public void set_datafiles(Vector datafiles) {
    _datafiles = datafiles;
  }

  /**
   * Set whether computed/derived variables are included in output dataset to true or false
   *
   * @param includeComputed if true, also include computed/derived variables in output, if false do not.
   */
  public void setIncludeComputed(boolean includeComputed) {
    this.includeComputed = includeComputed;
  }

  /**
   * True if computed/derived variables are included in output dataset.
   */
  public boolean getIncludeComputed() {
    return includeComputed;
  }
}
