/*
 * Turns each reduction of a java_cup LR parser into a value for the production's left-hand
 * non-terminal. The parser passes the action number, its symbol stack and the index of the stack
 * top, and the matching case builds a new Symbol. Apart from case 1, no case reads the values of
 * the symbols being replaced. Each instead calls a no-argument method on the object from
 * ParserManager.getManager() or leaves the value null, so the policy, rules and predicates are
 * assembled in that shared manager. The stack is read only to copy source positions. Because LR
 * reductions run bottom-up, inner pieces such as paths and predicates are reduced before the rules
 * and policy that hold them. Case 1 then hands the finished Policy out and ends the parse.
 */
package telnebex.server.acu.parser;

import telnebex.server.acu.parser.predicate.Predicate;
import telnebex.server.acu.parser.types.Type;

/** 
 * Semantic Action class for the MyParser.
 */
class CUP$MyParser$actions {
    
  /**
   * Keeps no reference to the parser it is given. do_action receives the running parser on each
   * call, so this instance carries no state of its own between reductions.
   */
  CUP$MyParser$actions(MyParser parser) {

  }

 

  /** Method with the actual generated action code. */
  public final java_cup.runtime.Symbol CUP$MyParser$do_action(
    int                        act_num,
    java_cup.runtime.lr_parser parser,
    java.util.Stack            stack,
    int                        top)
    throws java.lang.Exception {

      /* Symbol object for return from actions */
      java_cup.runtime.Symbol result;

      /* select the action based on the action number */
      switch (act_num) {
        /*.......................................*/
        case 0: {
          // Reduces a five-symbol production to non-terminal 1. solvePolicy takes no arguments, so
          // the Policy it returns comes from what the manager gathered during the earlier, inner
          // reductions. This is the only case in the method whose result is a Policy.
          Policy RESULT =null;  RESULT = ParserManager.getManager().solvePolicy();
          // Span rule used by every non-empty case. For a right-hand side of n symbols, the left
          // position comes from stack.elementAt(top-(n-1)) and the right from elementAt(top). Here
          // n is 5: with top at 9, left is read from element 5 and right from element 9.
          result = new java_cup.runtime.Symbol(/*non-terminal*/1, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-4)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        // Returning the new Symbol lets lr_parser pop the right-hand symbols and push this one in
        // their place. Each case returns at once, so no case falls through into the next.
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 1: {
          // Start production: unlike the other cases, it takes its value from a popped symbol
          // rather than from the manager.
          Object RESULT =null;
		  // The symbol one below the top must carry the Policy built in case 0. A value of another
		  // type fails this cast with a ClassCastException, and a null passes through as a null
		  // result.
		  Policy start_val = (Policy)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		  RESULT = start_val;
          // The start symbol spans the Policy symbol and the one above it, so its left edge comes
          // from top-1 and its right edge from top.
          result = new java_cup.runtime.Symbol(/*non-terminal*/0, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-1)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        /* Return the results of the parse from a start symbol value. */
        parser.done_parsing();
        // done_parsing, called just above, stops the lr_parser loop. The Symbol returned here is
        // what the parse hands back to its caller, with the Policy as its value.
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 2: {
          // Four-symbol production for non-terminal 9, so its span starts at top-3. Case 3 is the
          // empty alternative, and both alternatives take their String from the manager.
          String RESULT =null;  RESULT = ParserManager.getManager().solveTitle();
          result = new java_cup.runtime.Symbol(/*non-terminal*/9, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-3)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 3: {
          String RESULT =null;  RESULT = ParserManager.getManager().getEmptyTitle();
          // Empty production: nothing is popped, so both edges are the right edge of the symbol
          // already on top. This gives a zero-width span just after the preceding input. Cases 5,
          // 8, 12, 14, 31, 37, 41, 48, 50, 72, 74 and 90 use the same rule.
          result = new java_cup.runtime.Symbol(/*non-terminal*/9, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 4: {
          // Non-terminal 12 (cases 4 and 5) carries a null value in both alternatives. Only its
          // span is set, so a parent reading its value gets nothing.
          Object RESULT =null;
          // Two-symbol production, so the left edge is taken from top-1.
          result = new java_cup.runtime.Symbol(/*non-terminal*/12, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-1)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 5: {
          Object RESULT =null;
          result = new java_cup.runtime.Symbol(/*non-terminal*/12, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 6: {
          // solveAgreement's result is typed as Object and stored unchanged as the value of
          // non-terminal 11. The five-symbol span starts at top-4.
          Object RESULT =null;  RESULT = ParserManager.getManager().solveAgreement();
          result = new java_cup.runtime.Symbol(/*non-terminal*/11, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-4)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 7: {
          // Non-terminal 13 (cases 7 and 8) also holds no value. This is its three-symbol form, so
          // the left edge comes from top-2; case 8 is the empty form.
          Object RESULT =null;
          result = new java_cup.runtime.Symbol(/*non-terminal*/13, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-2)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 8: {
          Object RESULT =null;
          result = new java_cup.runtime.Symbol(/*non-terminal*/13, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 9: {
          // Cases 9 and 10 both reduce two symbols to non-terminal 2 but call different manager
          // methods. Which Hierarchy is built is therefore chosen by the production that matched,
          // not by any stack value.
          Hierarchy RESULT =null;  RESULT = ParserManager.getManager().solveHierarchyDecl();
          result = new java_cup.runtime.Symbol(/*non-terminal*/2, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-1)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 10: {
          Hierarchy RESULT =null;  RESULT = ParserManager.getManager().solveHierarchyComp();
          result = new java_cup.runtime.Symbol(/*non-terminal*/2, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-1)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 11: {
          // Single-symbol production: left and right both come from the one symbol at top-0. The
          // new symbol covers exactly the symbol it replaces.
          String RESULT =null;  RESULT = ParserManager.getManager().getComment();
          result = new java_cup.runtime.Symbol(/*non-terminal*/10, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 12: {
          // The absent comment still goes through the manager via getEmptyComment. This differs
          // from cases 37 and 72, which leave RESULT null.
          String RESULT =null;  RESULT = ParserManager.getManager().getEmptyComment();
          result = new java_cup.runtime.Symbol(/*non-terminal*/10, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 13: {
          // A Boolean for non-terminal 8. Cases 13 and 14 pair a one-symbol form with an empty
          // form, and both delegate to the manager.
          Boolean RESULT =null;  RESULT = ParserManager.getManager().getProperty();
          result = new java_cup.runtime.Symbol(/*non-terminal*/8, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 14: {
          Boolean RESULT =null;  RESULT = ParserManager.getManager().getEmptyProperty();
          result = new java_cup.runtime.Symbol(/*non-terminal*/8, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 15: {
          // Cases 15 and 16 make the same solveRoot call over a four-symbol production, so the
          // call itself carries nothing to tell the two alternatives apart. Any difference has to
          // come from state the manager already holds.
          Type RESULT =null;  RESULT = ParserManager.getManager().solveRoot();
          // Four symbols, so the left edge is three below the top. With top at 7, left comes from
          // element 4 and right from element 7.
          result = new java_cup.runtime.Symbol(/*non-terminal*/3, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-3)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 16: {
          Type RESULT =null;  RESULT = ParserManager.getManager().solveRoot();
          result = new java_cup.runtime.Symbol(/*non-terminal*/3, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-3)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 17: {
          // solveChild also yields non-terminal 3, but from a two-symbol production. A parent of
          // non-terminal 3 may therefore receive a Type from either solveRoot or solveChild.
          Type RESULT =null;  RESULT = ParserManager.getManager().solveChild();
          result = new java_cup.runtime.Symbol(/*non-terminal*/3, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-1)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 18: {
          // Cases 18 and 19 both reduce a single symbol to non-terminal 6 through getID. Two
          // different right-hand sides thus yield their String the same way.
          String RESULT =null;  RESULT = ParserManager.getManager().getID();
          result = new java_cup.runtime.Symbol(/*non-terminal*/6, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 19: {
          String RESULT =null;  RESULT = ParserManager.getManager().getID();
          result = new java_cup.runtime.Symbol(/*non-terminal*/6, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 20: {
          // Non-terminal 4 has six alternatives. Cases 20 to 23 span five symbols and cases 24 and
          // 25 span three. Each adjacent pair with the same width shares one manager method.
          Type RESULT =null;  RESULT = ParserManager.getManager().solveSingleParents();
          result = new java_cup.runtime.Symbol(/*non-terminal*/4, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-4)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 21: {
          Type RESULT =null;  RESULT = ParserManager.getManager().solveSingleParents();
          result = new java_cup.runtime.Symbol(/*non-terminal*/4, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-4)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 22: {
          // Same non-terminal and five-symbol span as case 20; only the manager method,
          // solveInstance, differs.
          Type RESULT =null;  RESULT = ParserManager.getManager().solveInstance();
          result = new java_cup.runtime.Symbol(/*non-terminal*/4, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-4)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 23: {
          Type RESULT =null;  RESULT = ParserManager.getManager().solveInstance();
          result = new java_cup.runtime.Symbol(/*non-terminal*/4, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-4)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 24: {
          // Three-symbol form, so the left edge is at top-2. With top at 12, the span runs from
          // the left of element 10 to the right of element 12.
          Type RESULT =null;  RESULT = ParserManager.getManager().solveMultipleParents();
          result = new java_cup.runtime.Symbol(/*non-terminal*/4, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-2)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 25: {
          Type RESULT =null;  RESULT = ParserManager.getManager().solveMultipleParents();
          result = new java_cup.runtime.Symbol(/*non-terminal*/4, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-2)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 26: {
          // Cases 26 to 29 each reduce one symbol to non-terminal 5. Each picks its manager method
          // by production: solveUsers, solveProjects, solvePurposes or solveID, and each returns a
          // String.
          String RESULT =null;  RESULT = ParserManager.getManager().solveUsers();
          result = new java_cup.runtime.Symbol(/*non-terminal*/5, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 27: {
          String RESULT =null;  RESULT = ParserManager.getManager().solveProjects();
          result = new java_cup.runtime.Symbol(/*non-terminal*/5, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 28: {
          String RESULT =null;  RESULT = ParserManager.getManager().solvePurposes();
          result = new java_cup.runtime.Symbol(/*non-terminal*/5, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 29: {
          String RESULT =null;  RESULT = ParserManager.getManager().solveID();
          result = new java_cup.runtime.Symbol(/*non-terminal*/5, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 30: {
          // Non-terminal 14 holds no value, like 12 and 13. It has three symbols here and is empty
          // in case 31.
          Object RESULT =null;
          result = new java_cup.runtime.Symbol(/*non-terminal*/14, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-2)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 31: {
          Object RESULT =null;
          result = new java_cup.runtime.Symbol(/*non-terminal*/14, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 32: {
          // The widest production in the method has eight symbols, so the left edge is read seven
          // places below the top. With top at 30, left comes from element 23 and right from
          // element 30.
          Rule RESULT =null;  RESULT = ParserManager.getManager().createRule();
          result = new java_cup.runtime.Symbol(/*non-terminal*/15, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-7)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 33: {
          // createNewRule yields non-terminal 15 from a two-symbol form. Both alternatives of
          // non-terminal 15 return a Rule obtained from the manager.
          Rule RESULT =null;  RESULT = ParserManager.getManager().createNewRule();
          result = new java_cup.runtime.Symbol(/*non-terminal*/15, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-1)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 34: {
          // Non-terminal 22 has four alternatives: two-symbol getPermission, three-symbol
          // getRestriction, two-symbol getPartialPermission, and the empty case 37.
          Predicate RESULT =null;  RESULT = ParserManager.getManager().getPermission();
          result = new java_cup.runtime.Symbol(/*non-terminal*/22, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-1)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 35: {
          Predicate RESULT =null;  RESULT = ParserManager.getManager().getRestriction();
          // getRestriction is the only three-symbol alternative of non-terminal 22, so its span
          // alone starts at top-2.
          result = new java_cup.runtime.Symbol(/*non-terminal*/22, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-2)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 36: {
          Predicate RESULT =null;  RESULT = ParserManager.getManager().getPartialPermission();
          result = new java_cup.runtime.Symbol(/*non-terminal*/22, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-1)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 37: {
          // This empty alternative calls no manager method and leaves RESULT null. The symbol's
          // value is therefore null, unlike the empty forms that ask the manager for a value.
          Predicate RESULT =null;
          result = new java_cup.runtime.Symbol(/*non-terminal*/22, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 38: {
          // getUserID and getUsers (case 39) both produce non-terminal 17 from two symbols. Only
          // the production that matched chooses between them.
          Predicate RESULT =null;  RESULT = ParserManager.getManager().getUserID();
          result = new java_cup.runtime.Symbol(/*non-terminal*/17, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-1)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 39: {
          Predicate RESULT =null;  RESULT = ParserManager.getManager().getUsers();
          result = new java_cup.runtime.Symbol(/*non-terminal*/17, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-1)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 40: {
          // Non-terminal 18 is either a four-symbol form built by getProject or the empty case 41
          // built by getEmptyProject.
          Predicate RESULT =null;  RESULT = ParserManager.getManager().getProject();
          result = new java_cup.runtime.Symbol(/*non-terminal*/18, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-3)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 41: {
          Predicate RESULT =null;  RESULT = ParserManager.getManager().getEmptyProject();
          result = new java_cup.runtime.Symbol(/*non-terminal*/18, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 42: {
          // getAction reduces one symbol to non-terminal 19, and no other case in the method
          // produces that non-terminal.
          Predicate RESULT =null;  RESULT = ParserManager.getManager().getAction();
          result = new java_cup.runtime.Symbol(/*non-terminal*/19, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 43: {
          // Cases 43 and 44 share getObject over two symbols, and cases 45 and 46 share
          // getObjectPath over four. All four produce non-terminal 20.
          Predicate RESULT =null;  RESULT = ParserManager.getManager().getObject();
          result = new java_cup.runtime.Symbol(/*non-terminal*/20, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-1)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 44: {
          Predicate RESULT =null;  RESULT = ParserManager.getManager().getObject();
          result = new java_cup.runtime.Symbol(/*non-terminal*/20, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-1)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 45: {
          Predicate RESULT =null;  RESULT = ParserManager.getManager().getObjectPath();
          result = new java_cup.runtime.Symbol(/*non-terminal*/20, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-3)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 46: {
          Predicate RESULT =null;  RESULT = ParserManager.getManager().getObjectPath();
          result = new java_cup.runtime.Symbol(/*non-terminal*/20, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-3)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 47: {
          // Non-terminal 21 is either three symbols via solvePurpose or empty via getEmptyPurpose
          // in case 48.
          Predicate RESULT =null;  RESULT = ParserManager.getManager().solvePurpose();
          result = new java_cup.runtime.Symbol(/*non-terminal*/21, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-2)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 48: {
          Predicate RESULT =null;  RESULT = ParserManager.getManager().getEmptyPurpose();
          result = new java_cup.runtime.Symbol(/*non-terminal*/21, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 49: {
          // Non-terminal 24 is either a two-symbol form built by getWithCondition or the empty
          // form of case 50 built by getEmptyCondition.
          Predicate RESULT =null;  RESULT = ParserManager.getManager().getWithCondition();
          result = new java_cup.runtime.Symbol(/*non-terminal*/24, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-1)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 50: {
          Predicate RESULT =null;  RESULT = ParserManager.getManager().getEmptyCondition();
          result = new java_cup.runtime.Symbol(/*non-terminal*/24, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 51: {
          // Non-terminal 23 covers two three-symbol forms and a single-symbol form. The symbols
          // below the top were reduced before this one, so whatever they placed in the manager is
          // already there when getAndCondition runs.
          Predicate RESULT =null;  RESULT = ParserManager.getManager().getAndCondition();
          result = new java_cup.runtime.Symbol(/*non-terminal*/23, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-2)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 52: {
          // Same width and non-terminal as case 51. Only the matched production selects
          // getOrCondition rather than getAndCondition.
          Predicate RESULT =null;  RESULT = ParserManager.getManager().getOrCondition();
          result = new java_cup.runtime.Symbol(/*non-terminal*/23, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-2)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 53: {
          // Single-symbol form of non-terminal 23, built by getCondition.
          Predicate RESULT =null;  RESULT = ParserManager.getManager().getCondition();
          result = new java_cup.runtime.Symbol(/*non-terminal*/23, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 54: {
          // Non-terminal 25 is either a two-symbol form via getNotPredicate or a single symbol via
          // getPredicate. getPredicate is the same call used by cases 65 and 69 for non-terminal
          // 27.
          Predicate RESULT =null;  RESULT = ParserManager.getManager().getNotPredicate();
          result = new java_cup.runtime.Symbol(/*non-terminal*/25, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-1)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 55: {
          Predicate RESULT =null;  RESULT = ParserManager.getManager().getPredicate();
          result = new java_cup.runtime.Symbol(/*non-terminal*/25, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 56: {
          // Cases 56 to 62, seven productions in all, each reduce three symbols to non-terminal 27
          // with the same solveOPPredicate call. The call carries nothing that distinguishes them.
          Predicate RESULT =null;  RESULT = ParserManager.getManager().solveOPPredicate();
          result = new java_cup.runtime.Symbol(/*non-terminal*/27, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-2)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 57: {
          Predicate RESULT =null;  RESULT = ParserManager.getManager().solveOPPredicate();
          result = new java_cup.runtime.Symbol(/*non-terminal*/27, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-2)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 58: {
          Predicate RESULT =null;  RESULT = ParserManager.getManager().solveOPPredicate();
          result = new java_cup.runtime.Symbol(/*non-terminal*/27, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-2)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 59: {
          Predicate RESULT =null;  RESULT = ParserManager.getManager().solveOPPredicate();
          result = new java_cup.runtime.Symbol(/*non-terminal*/27, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-2)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 60: {
          Predicate RESULT =null;  RESULT = ParserManager.getManager().solveOPPredicate();
          result = new java_cup.runtime.Symbol(/*non-terminal*/27, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-2)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 61: {
          Predicate RESULT =null;  RESULT = ParserManager.getManager().solveOPPredicate();
          result = new java_cup.runtime.Symbol(/*non-terminal*/27, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-2)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 62: {
          Predicate RESULT =null;  RESULT = ParserManager.getManager().solveOPPredicate();
          result = new java_cup.runtime.Symbol(/*non-terminal*/27, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-2)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 63: {
          // Same three-symbol width as cases 56 to 62 but a different manager method,
          // solveMatchPredicate.
          Predicate RESULT =null;  RESULT = ParserManager.getManager().solveMatchPredicate();
          result = new java_cup.runtime.Symbol(/*non-terminal*/27, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-2)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 64: {
          // solveNullPredicate handles another three-symbol form of non-terminal 27, so the span
          // again starts at top-2.
          Predicate RESULT =null;  RESULT = ParserManager.getManager().solveNullPredicate();
          result = new java_cup.runtime.Symbol(/*non-terminal*/27, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-2)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 65: {
          // Cases 65 and 69 both reduce a single symbol to non-terminal 27 through getPredicate.
          Predicate RESULT =null;  RESULT = ParserManager.getManager().getPredicate();
          result = new java_cup.runtime.Symbol(/*non-terminal*/27, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 66: {
          // getTRUEPredicate here and getFALSEPredicate in case 67 each reduce one symbol to
          // non-terminal 27.
          Predicate RESULT =null;  RESULT = ParserManager.getManager().getTRUEPredicate();
          result = new java_cup.runtime.Symbol(/*non-terminal*/27, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 67: {
          Predicate RESULT =null;  RESULT = ParserManager.getManager().getFALSEPredicate();
          result = new java_cup.runtime.Symbol(/*non-terminal*/27, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 68: {
          // getBRKPredicate spans three symbols, so its left edge comes from top-2.
          Predicate RESULT =null;  RESULT = ParserManager.getManager().getBRKPredicate();
          result = new java_cup.runtime.Symbol(/*non-terminal*/27, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-2)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 69: {
          Predicate RESULT =null;  RESULT = ParserManager.getManager().getPredicate();
          result = new java_cup.runtime.Symbol(/*non-terminal*/27, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 70: {
          // Non-terminal 26 has only this three-symbol production in the method, built by
          // solveInPredicate.
          Predicate RESULT =null;  RESULT = ParserManager.getManager().solveInPredicate();
          result = new java_cup.runtime.Symbol(/*non-terminal*/26, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-2)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 71: {
          // Non-terminal 16 is either four symbols via solveMethodAttribute or empty in case 72.
          MethodAttribute RESULT =null;  RESULT = ParserManager.getManager().solveMethodAttribute();
          result = new java_cup.runtime.Symbol(/*non-terminal*/16, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-3)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 72: {
          // Like case 37, this empty form calls nothing and leaves the MethodAttribute value null.
          MethodAttribute RESULT =null;
          result = new java_cup.runtime.Symbol(/*non-terminal*/16, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 73: {
          // getArguments reduces one symbol to non-terminal 28. Case 74 gives its empty form
          // through getEmptyArguments.
          Arguments RESULT =null;  RESULT = ParserManager.getManager().getArguments();
          result = new java_cup.runtime.Symbol(/*non-terminal*/28, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 74: {
          Arguments RESULT =null;  RESULT = ParserManager.getManager().getEmptyArguments();
          result = new java_cup.runtime.Symbol(/*non-terminal*/28, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 75: {
          // Non-terminal 29 is either three symbols via solveArguments or one symbol via
          // solveSingleArgument in case 76.
          Arguments RESULT =null;  RESULT = ParserManager.getManager().solveArguments();
          result = new java_cup.runtime.Symbol(/*non-terminal*/29, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-2)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 76: {
          Arguments RESULT =null;  RESULT = ParserManager.getManager().solveSingleArgument();
          result = new java_cup.runtime.Symbol(/*non-terminal*/29, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 77: {
          // Cases 77 to 81 each reduce one symbol to non-terminal 33. Each returns an Object from
          // getDate, getNumber (cases 78 and 79), getString or getIp.
          Object RESULT =null;  RESULT = ParserManager.getManager().getDate();
          result = new java_cup.runtime.Symbol(/*non-terminal*/33, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 78: {
          // Two different single-symbol productions share getNumber here, so the call carries
          // nothing to say which of them matched.
          Object RESULT =null;  RESULT = ParserManager.getManager().getNumber();
          result = new java_cup.runtime.Symbol(/*non-terminal*/33, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 79: {
          Object RESULT =null;  RESULT = ParserManager.getManager().getNumber();
          result = new java_cup.runtime.Symbol(/*non-terminal*/33, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 80: {
          Object RESULT =null;  RESULT = ParserManager.getManager().getString();
          result = new java_cup.runtime.Symbol(/*non-terminal*/33, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 81: {
          Object RESULT =null;  RESULT = ParserManager.getManager().getIp();
          result = new java_cup.runtime.Symbol(/*non-terminal*/33, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 82: {
          // Cases 82 to 84 give non-terminal 7 an Integer from getSessionScope, getOnceScope or
          // getTransactionScope, each from a single symbol.
          Integer RESULT =null;  RESULT = ParserManager.getManager().getSessionScope();
          result = new java_cup.runtime.Symbol(/*non-terminal*/7, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 83: {
          Integer RESULT =null;  RESULT = ParserManager.getManager().getOnceScope();
          result = new java_cup.runtime.Symbol(/*non-terminal*/7, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 84: {
          Integer RESULT =null;  RESULT = ParserManager.getManager().getTransactionScope();
          result = new java_cup.runtime.Symbol(/*non-terminal*/7, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 85: {
          // Non-terminal 30 takes a Value from getValueAsPath here or from getValueAsObject in
          // case 86.
          Value RESULT =null;  RESULT = ParserManager.getManager().getValueAsPath();
          result = new java_cup.runtime.Symbol(/*non-terminal*/30, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 86: {
          Value RESULT =null;  RESULT = ParserManager.getManager().getValueAsObject();
          result = new java_cup.runtime.Symbol(/*non-terminal*/30, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 87: {
          // solvePath builds non-terminal 31 from two symbols. This is that non-terminal's only
          // production in the method.
          Path RESULT =null;  RESULT = ParserManager.getManager().solvePath();
          result = new java_cup.runtime.Symbol(/*non-terminal*/31, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-1)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 88: {
          // Non-terminal 32 has three forms: three symbols via solveIncompletePath, two via
          // solvePathPredicate, and empty via getEmptyPath.
          Path RESULT =null;  RESULT = ParserManager.getManager().solveIncompletePath();
          result = new java_cup.runtime.Symbol(/*non-terminal*/32, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-2)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 89: {
          Path RESULT =null;  RESULT = ParserManager.getManager().solvePathPredicate();
          result = new java_cup.runtime.Symbol(/*non-terminal*/32, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-1)).left, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 90: {
          Path RESULT =null;  RESULT = ParserManager.getManager().getEmptyPath();
          result = new java_cup.runtime.Symbol(/*non-terminal*/32, /*left*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*right*/((java_cup.runtime.Symbol) stack.elementAt(top-0)).right, /*value*/RESULT);
        }
        return result;
        /*. . . . . . . . . . . . . . . . . . . .*/
        default:
          // Reached only when act_num matches no case, which means the parse table and this switch
          // disagree. The Exception propagates out of do_action to the parser.
          throw new java.lang.Exception(
             "Invalid action number found in internal parse table");

    }
  }
}
