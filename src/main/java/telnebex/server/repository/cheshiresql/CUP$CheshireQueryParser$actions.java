/*
 * Carries out the reductions of an LR parse for the Cheshire query grammar. The parser's driver
 * calls do_action with the number of the production just recognised. Each case asks the owning
 * parser to compute that production's value, then wraps it in a Symbol tagged with the left-hand
 * non-terminal's number and spanning the source positions of the reduced right-hand side. Stack
 * symbols are read only for their positions, except in the start production, so building the query
 * text is left to the parser's apply methods.
 */
package telnebex.server.repository.cheshiresql;

import java.util.Vector;

/**
 * Semantic actions for the CheshireQueryParser grammar.
 */
class CUP$CheshireQueryParser$actions {

    /**
     * This is the parser that owns this action table. Every case takes its result from one of the
     * parser's apply methods, so this class keeps no state besides this reference.
     */
    private final CheshireQueryParser parser;

    /**
     * Takes the parser whose apply methods supply every reduction value.
     */
    CUP$CheshireQueryParser$actions(CheshireQueryParser parser) {
        this.parser = parser;
    }

    /**
     * Performs the reduction for production act_num. Here top indexes the topmost stack symbol and
     * top - n indexes the n-th symbol below it, so a right-hand side of length k occupies top - (k
     * - 1) through top. Returns the new left-hand symbol for the driver to push; lr_parser is used
     * only to stop parsing at the start production.
     */
    public final java_cup.runtime.Symbol CUP$CheshireQueryParser$do_action(int act_num,
                                                  java_cup.runtime.lr_parser lr_parser,
                                                  java.util.Stack stack,
                                                  int top)
            throws java.lang.Exception {
        /* Symbol object for return from actions */
        java_cup.runtime.Symbol lhs_sym = null;

        // Every case follows one pattern: compute RESULT, then build Symbol(lhs, left, right,
        // RESULT). Here left is the left position of the first right-hand symbol and right is the
        // right position of the last. For example, the three-symbol production in case 2 takes
        // left from stack.elementAt(top - 2) and right from stack.elementAt(top - 0).
        switch (act_num) {
            // This is a one-symbol production, so both ends of the span come from the same stack
            // entry at top. Its value is the String that apply_query returns.
            case 0:
                {
                    String RESULT = null;
                    RESULT = parser.apply_query();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(5,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            // This is the two-symbol start production. Its value is the String held by the lower
            // symbol at top - 1, passed through unchanged as the whole parse's result. The span
            // runs from that symbol to the one at top.
            case 1:
                {
                    Object RESULT = null;
                    int startvalleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).left;
                    int startvalright = ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).right;
                    String startval = (String) ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).value;
                    RESULT = startval;
                    // Generate the new symbol containing the Start nonterminal information
                    lhs_sym = new java_cup.runtime.Symbol(0,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                /* Reducing the start production ends the parse */
                lr_parser.done_parsing();
                // done_parsing has already been called, so the driver stops after this symbol
                // instead of reading more input. The symbol's value is what parse() hands back to
                // its caller.
                return lhs_sym;

            // This three-symbol production (span top - 2 to top) gets its String from
            // apply_expr_1. Case 3 is the one-symbol alternative for the same non-terminal 1.
            case 2:
                {
                    String RESULT = null;
                    RESULT = parser.apply_expr_1();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(1,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            // This is the single-symbol alternative for non-terminal 1, so left and right both
            // come from the entry at top.
            case 3:
                {
                    String RESULT = null;
                    RESULT = parser.apply_expr_2();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(1,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            // Cases 4 and 5 mirror cases 2 and 3 for non-terminal 9: a three-symbol form and a
            // one-symbol form.
            case 4:
                {
                    String RESULT = null;
                    RESULT = parser.apply_term_1();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(9,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            case 5:
                {
                    String RESULT = null;
                    RESULT = parser.apply_term_2();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(9,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            // Cases 6 to 8 are the alternatives of non-terminal 2. Cases 6 and 7 reduce one symbol
            // each, and case 8 reduces two symbols spanning top - 1 to top.
            case 6:
                {
                    String RESULT = null;
                    RESULT = parser.apply_factor_1();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(2,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            case 7:
                {
                    String RESULT = null;
                    RESULT = parser.apply_factor_2();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(2,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            // Two symbols are reduced, so left comes from top - 1. If that entry's left is 10 and
            // the entry at top has right 15, the new symbol spans 10 to 15.
            case 8:
                {
                    String RESULT = null;
                    RESULT = parser.apply_factor_3();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(2,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            // This three-symbol production for non-terminal 8 reads no right-hand values; only the
            // outer symbols' positions are used, and the text comes from apply_sub_expr.
            case 9:
                {
                    String RESULT = null;
                    RESULT = parser.apply_sub_expr();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(8,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            // This three-symbol production for non-terminal 4 takes its value from apply_primary.
            case 10:
                {
                    String RESULT = null;
                    RESULT = parser.apply_primary();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(4,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            // The value here is an Integer rather than a String. Any later action that reads
            // non-terminal 3's value from the stack must treat it as an Integer.
            case 11:
                {
                    Integer RESULT = null;
                    RESULT = parser.apply_index_name();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(3,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            // Non-terminals 7 and 11 carry Vectors supplied by the parser. The lists are built
            // inside apply_search_string and the apply_word_list methods, not by reading stack
            // values here.
            case 12:
                {
                    Vector RESULT = null;
                    RESULT = parser.apply_search_string();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(7,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            // This is the two-symbol form of non-terminal 11 (span top - 1 to top); case 14 is its
            // one-symbol form.
            case 13:
                {
                    Vector RESULT = null;
                    RESULT = parser.apply_word_list_1();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(11,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            case 14:
                {
                    Vector RESULT = null;
                    RESULT = parser.apply_word_list_2();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(11,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            // Cases 15 to 19 are the five alternatives of non-terminal 10, typed Object. Cases 16
            // and 18 reduce two symbols; the other three reduce one.
            case 15:
                {
                    Object RESULT = null;
                    RESULT = parser.apply_word_1();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(10,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            case 16:
                {
                    Object RESULT = null;
                    RESULT = parser.apply_word_2();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(10,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            case 17:
                {
                    Object RESULT = null;
                    RESULT = parser.apply_word_3();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(10,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            case 18:
                {
                    Object RESULT = null;
                    RESULT = parser.apply_word_4();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(10,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            case 19:
                {
                    Object RESULT = null;
                    RESULT = parser.apply_word_5();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(10,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            // Cases 20 to 27 are eight single-symbol alternatives for non-terminal 6. Each returns
            // a String from its own apply_relation method, and the numbers in the method names
            // follow the order of the cases.
            case 20:
                {
                    String RESULT = null;
                    RESULT = parser.apply_relation_1();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(6,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            case 21:
                {
                    String RESULT = null;
                    RESULT = parser.apply_relation_2();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(6,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            case 22:
                {
                    String RESULT = null;
                    RESULT = parser.apply_relation_3();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(6,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            case 23:
                {
                    String RESULT = null;
                    RESULT = parser.apply_relation_4();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(6,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            case 24:
                {
                    String RESULT = null;
                    RESULT = parser.apply_relation_5();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(6,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            case 25:
                {
                    String RESULT = null;
                    RESULT = parser.apply_relation_6();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(6,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            case 26:
                {
                    String RESULT = null;
                    RESULT = parser.apply_relation_7();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(6,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            case 27:
                {
                    String RESULT = null;
                    RESULT = parser.apply_relation_8();

                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(6,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            // This is an empty production for non-terminal 12, so nothing is popped and the entry
            // at top belongs to what precedes it. Both ends of the zero-width span are set to that
            // entry's right position. The value stays null because no apply method is called.
            case 28:
                {
                    Object RESULT = null;
                    // Generate the new symbol containing the non-terminal information
                    lhs_sym = new java_cup.runtime.Symbol(12,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right,
                            RESULT);
                }
                return lhs_sym;

            // This is reached only when act_num matches no case, meaning the parse tables and
            // these actions disagree. The Exception propagates out of the parse.
            default:
                throw new Exception("Invalid action number found in internal parse table");

        }
    }
}
