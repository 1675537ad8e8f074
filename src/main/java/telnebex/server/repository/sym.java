/*
 * Assigns each terminal and non-terminal of a query grammar a fixed integer code, the kind of
 * number a java_cup Symbol carries to identify its symbol. Terminals are public, while
 * non-terminals are visible only within this package. Renumbering a constant changes which symbol
 * every user of that number refers to.
 */
package telnebex.server.repository;

public class sym {
    /**
     * Terminal symbols
     */
    public static final int EOF = 0;
    /**
     * Codes 0 and 1 are the end-of-input and error terminals that the java_cup runtime reserves,
     * so grammar tokens start at 2.
     */
    public static final int error = 1;
    public static final int NE = 2;
    public static final int LEFTBRACKET = 3;
    public static final int RIGHTBRACKET = 4;
    public static final int DOT = 5;
    public static final int LT = 6;
    public static final int LE = 7;
    public static final int EQ = 8;
    public static final int GT = 9;
    public static final int GE = 10;
    public static final int AND = 11;
    public static final int ASCENDING = 12;
    public static final int BY = 13;
    public static final int CONTAINS = 14;
    public static final int CONTAINSLEADING = 15;
    public static final int DESCENDING = 16;
    public static final int ENDSWITH = 17;
    public static final int FINDS = 18;
    public static final int GET = 19;
    public static final int LIKE = 20;
    public static final int NEAR = 21;
    public static final int NOT = 22;
    public static final int OR = 23;
    public static final int ORDER = 24;
    public static final int STARTSWITH = 25;
    public static final int WHERE = 26;
    public static final int DATE = 27;
    public static final int IDENTIFIER = 28;
    public static final int NUMBER = 29;
    public static final int STRING = 30;
    public static final int IN = 31;
    public static final int COMMA = 32;
    public static final int STAR = 33;
    public static final int TRUE = 34;
    public static final int FALSE = 35;
    public static final int IS = 36;
    public static final int NULL = 37;
    /**
     * Non-terminal symbols
     */
    static final int $START = 0;
    /**
     * Non-terminal codes form a separate range that restarts at 0 with $START, so the same integer
     * names different symbols depending on whether it tags a terminal or a non-terminal. They run
     * alphabetically through word_distance, with empty last at 24.
     */
    static final int domain_object = 1;
    static final int expr = 2;
    static final int factor = 3;
    static final int field = 4;
    static final int field_list = 5;
    static final int first_near_expr = 6;
    static final int literal = 7;
    static final int near_expr = 8;
    static final int near_operator = 9;
    static final int order_clause = 10;
    static final int primary = 11;
    static final int property = 12;
    static final int query = 13;
    static final int relation = 14;
    static final int result = 15;
    static final int result_field = 16;
    static final int result_fields = 17;
    static final int result_object = 18;
    static final int string_list = 19;
    static final int sub_expr = 20;
    static final int term = 21;
    static final int where_expr = 22;
    static final int word_distance = 23;
    static final int empty = 24;
}
