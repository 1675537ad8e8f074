/*
 * Integer codes for the query grammar's symbols: CheshireQueryScanner tags each Symbol it returns
 * with one of the public terminal codes, while the package-private non-terminal codes are numbered
 * separately, so values such as 5 recur in both sets.
 */
package telnebex.server.repository.cheshiresql;

public class sym 
{

  public static final int AND = 14;
  public static final int LT = 5;
  public static final int NE = 2;
  public static final int RIGHTBRACKET = 4;
  public static final int OR = 16;
  public static final int TRUNC = 17;
  public static final int DATE = 11;
  public static final int NOT = 15;
  public static final int IDENTIFIER = 12;
  public static final int AT = 10;
  public static final int GT = 8;
  public static final int LE = 6;
  /**
   * EOF is 0, the same value getKeywordToken returns for a non-keyword, which is why the scanner
   * tests type > 0 before treating an identifier as AND, NOT or OR.
   */
  public static final int EOF = 0;
  public static final int NUMBER = 13;
  public static final int GE = 9;
  public static final int LEFTBRACKET = 3;
  public static final int error = 1;
  public static final int EQ = 7;

  /* non terminals */
  static final int word = 10;
  static final int relation = 6;
  static final int index_name = 3;
  static final int primary = 4;
  static final int term = 9;
  static final int word_list = 11;
  static final int empty = 12;
  static final int sub_expr = 8;
  static final int query = 5;
  static final int factor = 2;
  static final int $START = 0;
  static final int expr = 1;
  static final int search_string = 7;

}
