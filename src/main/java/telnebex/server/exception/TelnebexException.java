/*
 * Checked exception that carries only a message, handed to the superclass.
 */
package telnebex.server.exception;

public class TelnebexException extends Exception {
    
    public TelnebexException(String msg) throws Exception {
        super(msg);
    }
}
