package telnebex.util.variable_compute;

/**
 * Thrown when a derived-variable expression cannot be turned into createVar XML.
 */
public class MalformedInputException extends Exception {

  public MalformedInputException(String message) {
    super(message);
  }
}
