/*
 * An empty local home type for category statistics, declaring no methods.
 */
package telnebex.ejbean.faster;

public interface CategoryStatisticLocalHome {
}
