/*
 * Integer codes shared by Scanner and the CUP parser. Terminals are public token kinds placed in
 * Symbol objects, and nonterminals are package-private grammar symbol numbers. The two groups are
 * numbered separately, so a terminal and a nonterminal may share a value, such as STOP and lit
 * (25).
 */
package telnebex.server.acu.parser;

/** CUP generated class containing symbol constants. */
public class sym {
  /* terminals */
  public static final int LEFTBRACKET = 14;
  public static final int WITH = 45;
  public static final int GE = 21;
  public static final int SLASH = 23;
  public static final int SESSION = 10;
  public static final int COMMENT = 8;
  public static final int RIGHTBRACKET = 15;
  public static final int USERS = 37;
  public static final int CAN = 42;
  public static final int FOR = 43;
  public static final int PROJECTS = 38;
  /**
   * As built by Scanner, DATE tokens carry a java.util.Date, NUMBER an Integer, and IP, STRING, ID
   * and COMMENT carry text.
   */
  public static final int DATE = 2;
  public static final int RULES = 41;
  public static final int MATCH = 30;
  public static final int POLICYTITLE = 40;
  public static final int IS = 35;
  public static final int NOT = 31;
  public static final int AND = 26;
  public static final int LT = 17;
  public static final int PURPOSES = 39;
  public static final int TRANSACTION = 11;
  public static final int IP = 3;
  public static final int IN = 27;
  public static final int OR = 28;
  public static final int COMMA = 24;
  public static final int IF = 46;
  public static final int AGREEMENT = 13;
  /**
   * DOT is a separate code from STOP; Scanner returns STOP for a lone '.' and keeps other dots
   * inside identifier and IP text.
   */
  public static final int DOT = 22;
  public static final int ID = 6;
  public static final int LE = 18;
  public static final int OF = 44;
  /**
   * EOF is 0, so the 0 that solveKeyword returns for "not a keyword" never stands for a keyword
   * code.
   */
  public static final int EOF = 0;
  public static final int TRUE = 49;
  /**
   * The code CUP reserves for its error-recovery terminal; Scanner never builds a Symbol with it.
   */
  public static final int error = 1;
  public static final int LIKE = 29;
  public static final int HIERARCHY = 33;
  public static final int NULL = 7;
  public static final int NUMBER = 4;
  public static final int EQ = 19;
  public static final int ONLY = 47;
  public static final int STOP = 25;
  public static final int UNLESS = 48;
  public static final int PROPERTY = 9;
  public static final int ONCE = 12;
  public static final int EXTENDS = 36;
  public static final int NE = 16;
  public static final int END = 32;
  public static final int STRING = 5;
  public static final int FALSE = 50;
  public static final int GT = 20;
  public static final int ARE = 34;
  /* nonterminals */
  static final int lit = 25;
  static final int comment = 10;
  static final int scope = 7;
  static final int args = 29;
  static final int agreements = 12;
  static final int incomplete_path = 32;
  static final int arg = 33;
  static final int proj = 18;
  static final int clsname = 5;
  static final int child = 4;
  static final int property = 8;
  static final int rule = 15;
  static final int actn = 19;
  static final int hierarchy = 2;
  /**
   * The start nonterminal CUP adds to the grammar, numbered 0.
   */
  static final int $START = 0;
  static final int rules = 14;
  static final int cond = 23;
  static final int obj = 20;
  static final int policy = 1;
  static final int path = 31;
  static final int mtd = 16;
  static final int root = 3;
  static final int opt_args = 28;
  static final int hierarchies = 13;
  static final int purp = 21;
  static final int in_pred = 26;
  static final int extend = 6;
  static final int clause = 22;
  static final int with_stmt = 24;
  static final int agreement = 11;
  static final int val = 30;
  static final int pred = 27;
  static final int user = 17;
  static final int title = 9;
}
