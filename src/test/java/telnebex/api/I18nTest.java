/*
 * Checks that a numbered message is translated into the language picked from an Accept-Language
 * style string. Danish comes first when it is listed, English when only English is given, and
 * English text when no header is present.
 */
package telnebex.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import telnebex.server.translation.ServerTranslation;
import telnebex.util.translation.Translation;

public class I18nTest {

    @Test
    public void numberedMessageComesInTheAcceptedLanguage() {
        // Danish carries no quality value and so ranks above British English at q=0.8, which is
        // why message 166 is expected in Danish.
        I18n.setAcceptedLocales(I18n.getLocalesFromString("da, en-gb;q=0.8"));
        assertEquals("Objektet X findes ikke i Y", ServerTranslation.translate(166, new Object[] {"X", "Y"}));
        I18n.setAcceptedLocales(I18n.getLocalesFromString("en"));
        assertEquals("The object X was not found in Y", ServerTranslation.translate(166, new Object[] {"X", "Y"}));
        I18n.setAcceptedLocales(I18n.getLocalesFromString(null)); // a request without Accept-Language
        assertEquals("Not a valid term in the expression: >", Translation.translate(59, new Object[] {">"}));
    }
}
