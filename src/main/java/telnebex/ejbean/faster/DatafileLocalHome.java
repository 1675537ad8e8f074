/*
 * An empty local home type for data files, declaring no methods.
 */
package telnebex.ejbean.faster;

public interface DatafileLocalHome {
}
