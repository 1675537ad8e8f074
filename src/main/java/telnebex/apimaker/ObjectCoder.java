/*
 * Contract for objects that append their generated Java to a JavaClass.
 */
package telnebex.apimaker;

public interface ObjectCoder {

    void code(JavaClass code) throws Exception;

}
