/*
 * An empty local home type for sections, declaring no methods at all.
 */
package telnebex.ejbean.faster;

public interface SectionLocalHome {
}
