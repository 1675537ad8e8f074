/*
 * An empty local home type for cubes, declaring no methods at all.
 */
package telnebex.ejbean.faster;

public interface CubeLocalHome {
}
