package telnebex.server.translation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServerTranslationTest {

    @Test
    public void numberedMessageComesOutWithItsArguments() {
        assertEquals("Cannot insert row V1 into table VariableEJB: duplicate key",
                ServerTranslation.translate(73, new Object[] {"V1", "VariableEJB", "duplicate key"}));
    }

    @Test
    public void unknownNumberComesOutAsItsKey() {
        assertEquals("message_99999", ServerTranslation.translate(99999));
    }
}
