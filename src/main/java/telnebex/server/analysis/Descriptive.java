/*
 * Adds a polygon flag to StatOp. get_polygon unboxes it, so the flag must be set before it is
 * read.
 */
package telnebex.server.analysis;

public abstract class Descriptive extends StatOp {
  Boolean _polygon;

  public boolean get_polygon() {
    return _polygon.booleanValue();
  }

  public void set_polygon(Boolean polygon) {
    _polygon = polygon;
  }
}
