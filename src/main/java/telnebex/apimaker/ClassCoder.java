package telnebex.apimaker;

/**
 * Coder for objects that can also be coded as a whole Java class.
 */

public interface ClassCoder extends ObjectCoder {

    /**
     * Appends a complete class body generated from this object to the code buffer.
     */
    void codeAsClass(JavaClass code) throws Exception;

}
