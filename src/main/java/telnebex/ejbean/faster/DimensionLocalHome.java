/*
 * An empty local home type for dimensions, declaring no methods at all.
 */
package telnebex.ejbean.faster;

public interface DimensionLocalHome {
}
