/*
 * Checks that a number with no bundle entry comes back as its key, message_ followed by the
 * number, instead of failing.
 */
package telnebex.server.translation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServerTranslationTest {

    @Test
    public void unknownNumberComesOutAsItsKey() {
        assertEquals("message_99999", ServerTranslation.translate(99999));
    }
}
