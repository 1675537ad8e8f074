/*
 * Adds two string settings, missing and type, to StatOp. They are package-private, so
 * CorrelationOp reads the fields directly.
 */
package telnebex.server.analysis;

public abstract class Correlation extends StatOp {
  String _missing;
  String _type;

  public String get_missing() {
    return _missing;
  }

  public void set_missing(String missing) {
    _missing = missing;
  }

  public String get_type() {
    return _type;
  }

  public void set_type(String type) {
    _type = type;
  }
}
