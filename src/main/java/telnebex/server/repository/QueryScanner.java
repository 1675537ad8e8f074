/*
 * Turns query text into java_cup Symbols, one at a time, for the parser. The constructor appends a
 * NUL character as an end marker. next_char holds a one-character lookahead that starts at -2 and
 * is filled by the first next_token call. Each scan helper consumes characters starting at
 * next_char and leaves it on the first character it did not use. scanDate and lookahead use the
 * reader's mark and reset to back up. Token ids come from the parser's sym class, and lexical
 * errors are thrown as exceptions with translated messages.
 */
package telnebex.server.repository;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.util.GregorianCalendar;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;

import telnebex.server.translation.ServerTranslation;

/**
 * A class for reading and converting string input into a series of tokens.
 */

public class QueryScanner implements Scanner {

    /**
     * The input stream to scan.
     */
    protected Reader instream;

    /**
     * The next character to process.
     */
    protected int next_char = -2;

    /**
     * Serves as both the end-marker character value and the token id; next_token returns a Symbol
     * with this id once it reaches the marker.
     */
    protected static final int eof = 0;

    /**
     * Constructor.
     */

    public QueryScanner(String str) {
        // The appended NUL is the only end test, so a NUL inside the input also ends scanning at
        // that point.
        str += (char)(0);
        instream = new CharArrayReader(str.toCharArray());
    }

    /**
     * Fetches the next character.
     */
    protected void advance() throws IOException {
        next_char = instream.read();
    }

    /**
     * Initializes the next_char variable.
     */
    protected void init() throws IOException {
        advance();
    }

    /**
     * Reads a date, optionally quoted, with '.', '/' or '-' as separator.
     * @return the date, or null (with the position restored) if there is no date.
     */
    protected GregorianCalendar scanDate() throws IOException {

        // Parses year, separator, month, the same separator, then day, with an optional matching
        // quote around the whole. Example: "1900.12.5" yields GregorianCalendar(1900, 11, 5). Any
        // mismatch rewinds the reader to the mark and restores next_char, so the caller can rescan
        // the same characters as a number or string.
        GregorianCalendar result = null;

        int saved_char = next_char;

        int day = 0, month = 0, year = 0;

        char sep = '.';

        // The mark is taken just after next_char was read, so reset returns the reader to that
        // spot and restoring saved_char completes the rewind. CharArrayReader ignores the limit
        // argument.
        instream.mark(1);

        int strQuote = 0;
        if (next_char == (int)'\'') {
          strQuote = next_char;
          advance();
        } else if (next_char == (int)'\"') {
          strQuote = (int) '\"';
          advance();
        }

        while('0' <= (char)next_char && (char)next_char <= '9') {
            // Subtracting 48, the code of '0', turns the digit character into its value.
            year = year*10+ (next_char-48);
            advance();
        }

        if ((char)next_char == '.') {
            sep = '.';
            advance();
        } else if ((char)next_char == '/') {
            sep = '/';
            advance();
        } else if ((char)next_char == '-') {
            sep = '-';
            advance();
        } else {
            // Example: "12 " has no separator after the digits, so the caller falls back to a
            // number.
            instream.reset();
            next_char = saved_char;
            return null;
        }

        while('0' <= (char)next_char && (char)next_char <= '9') {
            month = month*10+ (next_char-48);
            advance();
        }

        // Example: "1.5" reads year 1 and month 5 but then finds no second separator, so it is
        // scanned as NUMBER 1, DOT and NUMBER 5.
        if ((char)next_char == sep) {
            advance();
        } else {
            instream.reset();
            next_char = saved_char;
            return null;
        }

        while('0' <= (char)next_char && (char)next_char <= '9') {
            day = day*10+ (next_char-48);
            advance();
        }

        // Only ranges are checked, not the length of the month. GregorianCalendar is lenient by
        // default, so a day 31 in a shorter month rolls over into the next month.
        if (month <= 0 || month > 12 ||
            year <= 0 ||
            day <= 0 || day > 31) {
            instream.reset();
            next_char = saved_char;
            return null;
        }

        // A quoted date must close with the same quote it opened with; otherwise it is rewound so
        // scanString can read it as a string.
        if (strQuote != 0) {
            if (next_char != strQuote) {
              instream.reset();
              next_char = saved_char;
              return null;
            }
            advance();
        }

        return new GregorianCalendar( year, month-1, day);

    }


    /**
     * Reads number.
     * @return the integer made of the next series of digits.
     */
    protected Integer scanNumber() throws Exception {
        // Called only when next_char is a digit, so text is never empty. A value above
        // Integer.MAX_VALUE makes new Integer throw NumberFormatException.
        String text = "";

        while('0' <= (char)next_char && (char)next_char <= '9') {
            text += (char)next_char;
            advance();
        }

        return new Integer(text);
    }


    /**
     * Reads identifiers.
     * @return a string containing the next series of letters, digits and '_' characters.
     */
    protected String scanIdentifier() throws Exception {
        // Character.isLetter accepts any Unicode letter, while only ASCII digits and '_' are taken
        // besides.
        String text = "";

        while(true) {

            if( (Character.isLetter((char)next_char) )) {
                text += (char) next_char;
                advance();
                continue;
            }

            if('0' <= (char)next_char && (char)next_char <= '9') {
                text += (char)next_char;
                advance();
                continue;
            }

            if ((char)next_char == '_') {
                text += (char) next_char;
                advance();
                continue;
            }

            break;
        }
        return text;
    }

    /**
     * Looks ahead.
     * @return next character in the stream, or end-of-file (eof) if there are no more characters.
     */
    protected int lookahead()throws IOException {
        // Peeks at the character after next_char and rewinds, leaving the scan position unchanged;
        // an IOException reads as eof.
        int result = eof;
        int saved_char = next_char;
        instream.mark(1);
        try {
            advance();
            result = next_char;
        } catch(IOException e) {
            result = eof;
        }
        instream.reset();
        next_char = saved_char;
        return result;
    }

    // token ids of the parser's symbol table
    protected int getKeywordToken(String id){
        // Matching ignores case. 0 marks a plain identifier, which next_token detects with its
        // keywordToken > 0 test.
        if (id.equalsIgnoreCase("AND"))
            return sym.AND;
        if (id.equalsIgnoreCase("ASCENDING"))
            return sym.ASCENDING;
        if (id.equalsIgnoreCase("BY"))
            return sym.BY;
        if (id.equalsIgnoreCase("CONTAINS"))
            return sym.CONTAINS;
        if (id.equalsIgnoreCase("CONTAINSLEADING"))
            return sym.CONTAINSLEADING;
        if (id.equalsIgnoreCase("DESCENDING"))
            return sym.DESCENDING;
        if (id.equalsIgnoreCase("ENDSWITH"))
            return sym.ENDSWITH;
        if (id.equalsIgnoreCase("FALSE"))
            return sym.FALSE;
        if (id.equalsIgnoreCase("FINDS"))
            return sym.FINDS;
        if (id.equalsIgnoreCase("GET"))
            return sym.GET;
        if (id.equalsIgnoreCase("IN"))
            return sym.IN;
        if (id.equalsIgnoreCase("IS"))
            return sym.IS;
        if (id.equalsIgnoreCase("LIKE"))
            return sym.LIKE;
        if (id.equalsIgnoreCase("NEAR"))
            return sym.NEAR;
        if (id.equalsIgnoreCase("NOT"))
            return sym.NOT;
        if (id.equalsIgnoreCase("NULL"))
            return sym.NULL;
        if (id.equalsIgnoreCase("OR"))
            return sym.OR;
        if (id.equalsIgnoreCase("ORDER"))
            return sym.ORDER;
        if (id.equalsIgnoreCase("STARTSWITH"))
            return sym.STARTSWITH;
        if (id.equalsIgnoreCase("TRUE"))
            return sym.TRUE;
        if (id.equalsIgnoreCase("WHERE"))
            return sym.WHERE;
        return 0;
    }

    /**
     * Reads quoted string. Doubled quote characters are kept as they are.
     * @return the characters up to the closing quote.
     */
    protected String scanString() throws Exception {
        // Reads from the opening quote to the matching closing quote and returns the text between
        // them. A pair of equal quote characters, of either kind, is kept as both characters, so
        // 'it''s' gives it''s. A single quote of the other kind is plain text. Reaching the end
        // marker first throws a translated error.
        int quote = next_char;
        String result = "";
        int ch;

        advance();

        while (true) {
            if ((next_char == (int)'\'') || (next_char == (int)'\"')) {
                ch = lookahead();
                // The pair test comes before the closing test, so two quotes in a row never end
                // the string.
                if (ch == next_char) {
                    result += (char)next_char;
                    advance();
                    result += (char)next_char;
                    advance();
                    continue;
                }
                if (next_char == quote) {
                    advance();
                    return result;
                }
            }
            if (next_char == eof) {
                throw new Exception(ServerTranslation.translate(155));
            }
            result += (char)next_char;
            advance();
        }
    }


    /**
     * Produces the next token (see the specification of class Scanner).
     */
    public Symbol next_token() throws Exception {
        // -2 means nothing has been read yet; the first call loads the first character.
        if(next_char == -2) init();

        while(next_char != eof) {

            // Digits try a date first, then a plain number, so "1900.12.5" becomes one DATE token
            // while "12" becomes NUMBER.
            if('0' <= next_char && next_char <= '9') {
                GregorianCalendar date = scanDate();
                if(date != null) {
                    return new Symbol(sym.DATE, date);   // Date
                }
                Integer number = scanNumber();
                if(number != null) {
                    return new Symbol(sym.NUMBER, number); // Number
                }
                throw new Exception(ServerTranslation.translate(125));
            }

            if(( (char)next_char == '_') ||
               Character.isLetter((char)next_char)) {
                // An identifier stops at a dot, so "Person.name" arrives as IDENTIFIER, DOT,
                // IDENTIFIER. A keyword's Symbol keeps the word as typed.
                String identifier = scanIdentifier();
                int keywordToken = getKeywordToken(identifier);
                if (keywordToken > 0)
                  return new Symbol(keywordToken, identifier);
                return new Symbol(sym.IDENTIFIER, identifier); // Identifier
            }

            // A quoted date also becomes a DATE token, so '1900.12.5' is never a STRING.
            if(next_char == (int)'\'' || next_char == (int)'\"') {
                GregorianCalendar date = scanDate();
                if(date != null) {
                    return new Symbol(sym.DATE, date);   // Date
                }

                String str = scanString();
                if (str != null) {
                    return new Symbol(sym.STRING, str);    // String
                }
                throw new Exception(ServerTranslation.translate(122));
            }

            // Whitespace is skipped. A single '=' or a '!' without '=' is an error, since only
            // "==" and "!=" are accepted. '-' and any other unlisted character outside a date hit
            // the default case and throw with that character in the message.
            switch((char)next_char) {
                case ' ':
                case '\t':
                case '\n':
                case '\r' : advance(); continue;
                case '*'  : advance(); return new Symbol(sym.STAR);
                case '.'  : advance(); return new Symbol(sym.DOT);
                case '('  : advance(); return new Symbol(sym.LEFTBRACKET);
                case ')'  : advance(); return new Symbol(sym.RIGHTBRACKET);
                case ','  : advance(); return new Symbol(sym.COMMA);
                case '!'  :
                    if( lookahead() == (int) '=' ) {
                        advance();
                        advance();
                        return new Symbol(sym.NE);  // NE
                    }
                    advance();
                    throw new Exception(ServerTranslation.translate(126));
                case '<'  :
                    // lookahead peeks without consuming, so two advances skip both characters of
                    // "<=".
                    if( lookahead() == (int) '=' ) {
                        advance();
                        advance();
                        return new Symbol(sym.LE);  // LE
                    }
                    advance();
                    return new Symbol(sym.LT);      // LT
                case '>'  :
                    if( lookahead() == (int) '=' ) {
                        advance();
                        advance();
                        return new Symbol(sym.GE); // GE
                    }
                    advance();
                    return new Symbol(sym.GT);      // GT
                case '='  :
                    if( lookahead() == (int) '=' ) {
                        advance();
                        advance();
                        return new Symbol(sym.EQ);  // EQ
                    }
                    advance();
                    throw new Exception(ServerTranslation.translate(127));
                default : {
                    int saved_char = next_char;
                    advance();
                    Object[] params = { ((char)saved_char)+"" };
                    throw new Exception(ServerTranslation.translate(123, params));
                }
            }
        }
        // Once next_char sits on the end marker, every further call returns this same end symbol.
        return new Symbol(eof);
    }

}
