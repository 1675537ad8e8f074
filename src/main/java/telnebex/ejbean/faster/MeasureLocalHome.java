/*
 * An empty local home type for measures, declaring no methods at all.
 */
package telnebex.ejbean.faster;

public interface MeasureLocalHome {
}
