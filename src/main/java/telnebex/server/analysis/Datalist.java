/*
 * Adds one unique setting to StatOp, which DatalistOp emits as listMode.
 */
package telnebex.server.analysis;

public abstract class Datalist extends StatOp {
  String _unique;

  public String get_unique() {
    return _unique;
  }

  public void set_unique(String unique) {
    _unique = unique;
  }
}
