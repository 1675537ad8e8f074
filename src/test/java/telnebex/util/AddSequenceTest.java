/*
 * Checks that AddSequence reports the smaller wait of its two sequences. A wait of -1 counts as no
 * next event: it is passed over unless both sequences give -1, and a wait of 0 wins.
 */
package telnebex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import telnebex.api.utils.EventSequence;

public class AddSequenceTest {

  /**
   * An EventSequence whose getWait always returns the given value.
   */
  private static EventSequence waiting(final long ms) {
    return new EventSequence() {
      public long getWait() {
        return ms;
      }
    };
  }

  @Test
  public void nextEventIsTheSoonestOfTheSequences() {
    assertEquals(300, new AddSequence(waiting(500), waiting(300)).getWait());
    assertEquals(500, new AddSequence(waiting(-1), waiting(500)).getWait());
    assertEquals(0, new AddSequence(waiting(0), waiting(500)).getWait());
    assertEquals(-1, new AddSequence(waiting(-1), waiting(-1)).getWait());
  }
}
