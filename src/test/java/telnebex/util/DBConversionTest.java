/*
 * Switches DBConversion into its no-Unicode mode and checks the round trip. Text goes to the
 * database as its UTF-8 bytes read as ISO-8859-1 characters, and comes back unchanged.
 */
package telnebex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DBConversionTest {

  @Test
  public void carriesUnicodeThroughADatabaseWithoutUnicode() throws Exception {
    DBConversion.UnicodeSupported = false;
    try {
      String text = "Smørrebrød \u20ac";
      String dbText = DBConversion.UnicodeStringToDBText(text);
      assertEquals(new String(text.getBytes("UTF-8"), "ISO-8859-1"), dbText);
      assertEquals(text, DBConversion.DBTextToUnicodeString(dbText));
    } finally {
      // The flag is static, so it is restored in finally to keep later tests in Unicode mode.
      DBConversion.UnicodeSupported = true;
    }
  }
}
