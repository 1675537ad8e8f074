/*
 * Stand-in for the licence library's date helper (com.websina, not served by any package
 * registry). Written from its caller, LicenceCheckThread: the expiration date of a licence.
 */
package com.websina.util;

import java.sql.Date;

public class DateParser {

  /**
   * The date of a yyyy-mm-dd text.
   */
  public static Date toSqlDate(String date) {
    return Date.valueOf(date.trim());
  }
}
