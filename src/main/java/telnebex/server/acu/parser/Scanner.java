/*
 * Turns a character stream into CUP Symbols for a policy language: keywords, identifiers, numbers,
 * IP addresses, dates, strings, doc comments and punctuation. next_token keeps one character of
 * lookahead in currentCharacter and dispatches on it to a helper. Each helper consumes characters
 * through advance and leaves currentCharacter on the first character it did not use, which is
 * where the next call starts. Peeking one character further relies on mark and reset of the
 * wrapped BufferedReader. Most lexical errors are appended to a buffer and scanning goes on; the
 * buffer is thrown as one exception once end of input is reached.
 */
package telnebex.server.acu.parser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import java_cup.runtime.Symbol;

import telnebex.server.translation.ServerTranslation;

import org.apache.log4j.Logger;

/**
 * Hand-written lexer for the CUP parser. Lexical errors are collected across next_token calls and
 * thrown together when end of input is reached.
 */
public class Scanner implements java_cup.runtime.Scanner {
	
	private static Logger logger = Logger.getLogger(Scanner.class);
	
	/**
	 * Static, so all instances share one counter, and each constructor call resets it to 1 for
	 * every instance.
	 */
	private static int currentLineNumber = 1;
	
	private Reader stream;
	
	/**
	 * A non-empty buffer turns the end-of-input token into an exception carrying all collected
	 * messages.
	 */
	private StringBuffer error = new StringBuffer();

	/**
	 * -2 means nothing has been read yet and is distinct from eof (-1); next_token reads the first
	 * character lazily when it sees this value.
	 */
	private int currentCharacter = -2;
	
	private static final int eof = -1;
	
	public Scanner(InputStream instream) {
		// Bytes are decoded with the platform default charset.
		this(new BufferedReader(new InputStreamReader(instream)));
	}
	
	public Scanner(Reader reader) {
		currentLineNumber = 1;
		// The BufferedReader gives mark and reset, which lookahead and isComment depend on.
		stream = new BufferedReader(reader);
	}
	
	private void advance() throws Exception {
		currentCharacter = stream.read();
	}
	
	protected int getCurrentCharacter() {
		return currentCharacter;
	}
	
	/**
	 * Peeks at the next unread character without consuming it: marks the stream, reads one
	 * character, resets, and restores currentCharacter. If the stream cannot be read or reset it
	 * returns 0, which matches none of the characters callers test for.
	 */
	protected int lookahead() {
		int result = 0;
		int actual = currentCharacter;
		try {
			stream.mark(1);
			advance();
			result = currentCharacter;
			stream.reset();
		} catch (Exception e) {
			result = 0;
		}
		currentCharacter = actual;
		return result;
	}
	
	public static int getCurrentLineNumber() {
		return currentLineNumber;
	}

	@Override
	public Symbol next_token() throws java.lang.Exception {
		try {
			// First call only: load the first character.
			if (currentCharacter == -2) {
				advance();
			}
			
			while (true) {
				// Collected errors take priority over EOF, so one bad token anywhere fails the
				// whole scan, but only after all input has been read.
				if (currentCharacter == eof) {
					if (error.length() != 0) {
						throw new Exception(error.toString());
					} else {
						return new Symbol(sym.EOF);
					}
				}
				
				if (isLineComment(currentCharacter)) {
					solveLineComment();
					continue;
				}

				if (isComment(currentCharacter)) {
					if (isEndComment(currentCharacter)) {
						advance(); // skip *
						advance(); // skip /
						continue; // the empty comment /**/ is a plain comment
					}
					String comment = solveComment();
					
					return new Symbol(sym.COMMENT, comment);
				}

				if (isSimpleComment(currentCharacter)) {
					solveComment();
					continue;
				}
				
				if (isNumber(currentCharacter)) {
					return solveNumber();
				}

				if (isString(currentCharacter)) {
					// On an unclosed string the message is recorded and control falls through the
					// later checks, with currentCharacter on the line break or EOF that ended the
					// string.
					try {
						String string = solveString();
						advance(); // skip last "
						return new Symbol(sym.STRING, string);
					} catch (Exception ex) {
						error.append("Lexical error at line " + currentLineNumber + ": " + ex.getMessage());
					}
				}
				
				// After the first letter an identifier may go on with digits and dots.
				if (isLetter(currentCharacter)) {
					try {
						String id = solveIdentifier();
						
						logger.debug("[" + id + " ");
						
						if (id != null) {
							int keyword = solveKeyword(id);
							
							logger.debug(" " + keyword + "]");
						
							// Keywords match in any case but keep the source spelling as the token
							// value; solveKeyword returns 0 for a word that is not a keyword.
							if (keyword != 0) {
								return new Symbol(keyword, id);
							} else {
								// "ACTION" in any case is reported as the identifier "USE"; other
								// words keep their own text.
								if (id.equalsIgnoreCase("ACTION")) {
									return new Symbol(sym.ID, "USE");
								} else {
									return new Symbol(sym.ID, id);
								}
							}
						}
					} catch (Exception ex) {
						error.append("Lexical error at line " + currentLineNumber + ": " + ex.getMessage());

					}
					
				}
				
				// Anything not consumed above is whitespace or punctuation. Cases that continue
				// skip characters; the others return one token and leave the following character
				// loaded.
				switch (currentCharacter) {
				case '\n':
					// Only '\n' advances the line count here; '\r' is skipped as a blank, so
					// "\r\n" counts once.
					increaseLine();
					advance();
					continue;
				case ' ':
				case '\t':
				case '\r':
					advance();
					continue;
				case '!':
					if (lookahead() == '=') {
						advance(); // !
						advance(); // =
						return new Symbol(sym.NE, "!=");
					} else {
						error.append("Lexical error at line " + currentLineNumber + " near '" + ((char)currentCharacter) + "'\n");
						advance(); // we advance one character and try to continue parsing
					}
					continue;
				case '(':
				// All three bracket kinds give the same token with the same text, so "{" followed
				// by "]" yields LEFTBRACKET then RIGHTBRACKET.
				case '{':
				case '[':
					advance();
					return new Symbol(sym.LEFTBRACKET, "(");				
				case ')':
				case '}':
				case ']':
					advance();
					return new Symbol(sym.RIGHTBRACKET, ")");				
				case '<':
					if (lookahead() == '=') {
						advance(); // <
						advance(); // =
						return new Symbol(sym.LE, "<=");
					} else {
						advance();
						return new Symbol(sym.LT, "<");
					}
				case '>':
					if (lookahead() == '=') {
						advance(); // >
						advance(); // =
						return new Symbol(sym.GE, ">=");
					} else {
						advance();
						return new Symbol(sym.GT, ">");
					}
				case '=':
					advance();
					return new Symbol(sym.EQ, "=");
				case '/':
					advance();
					return new Symbol(sym.SLASH, "/");
				case ',':
					advance();
					return new Symbol(sym.COMMA, ",");
				// Only dots not taken by a number or identifier reach this case, for example the
				// final dot of "x." at the end of a line.
				case '.':
					// STOP might be IP address if it follows a number!
					logger.debug("is STOP");
					advance();
					return new Symbol(sym.STOP, ".");
				default:
					// The character is saved before advance overwrites it, so the message names
					// the offending character.
					int saved_char = currentCharacter;
					advance();
					error.append("Lexical scanner error at line " + currentLineNumber + " near '" + ((char)saved_char) + "'\n");
				}
				
			}

		} catch (Exception e) {
			// Exceptions that are not collected in the buffer end up here: stream failures, bad
			// dates, unclosed comments, number overflow and the final collected-error exception.
			// They are logged and passed on to the parser.
			logger.error(e, e);
			throw e;
		}
	}
	
	private boolean isNumber(int chr) {
		return Character.isDigit((char)chr);
	}
	
	private boolean isString(int chr) {
		return ((char)chr) == '"';
	}
	
	private boolean isLetter(int chr) {
		return Character.isLetter((char)chr);
	}
	
	private boolean isSimpleComment(int chr) {
		return (((char)chr) == '/') && (((char)lookahead()) == '*');
	}
	
	private boolean isComment(int chr) throws Exception {
		if (((char)chr) == '/' && ((char)lookahead()) == '*') {
			int saved_char = currentCharacter;
			stream.mark(2);
			advance();
			advance();
			if (((char)currentCharacter) == '*') {
				return true;
			} else {
				currentCharacter = saved_char;
				stream.reset();
				return false;
			}
		} else {
			return false;
		}
	}
	
	private boolean isEndComment(int chr) {
		return (((char)chr) == '*') && (((char)lookahead()) == '/');
	}
	
	private boolean isLineComment(int chr) {
		return (((char)chr) == '/') && (((char)lookahead()) == '/');
	}
	
	private String solveComment() throws Exception {
		advance();
		StringBuffer comment = new StringBuffer();
		while (!isEndComment(currentCharacter)) {
			if (isEOF(currentCharacter)) {
				throw new Exception("Lexical error at line " + currentLineNumber + ": comment is not closed");
			}
			if (isEOL(currentCharacter)) {
				increaseLine();
			}
			if ((char)currentCharacter == '*') {
				comment.append(" ");			
			} else {
				comment.append((char)currentCharacter);			
			}
			advance();
		}
		advance(); // skip *
		advance(); // skip /
		return comment.toString();
	}
	
	/**
	 * Stops on the first '\r' or '\n', counts a line and consumes that one character; in "\r\n"
	 * the '\n' is then counted again by next_token. At EOF it still counts a line.
	 */
	private void solveLineComment() throws Exception {
		while (!isEOL(currentCharacter) && !isEOF(currentCharacter)) {
			advance();
		}
		increaseLine();
		advance();
	}
	
	private void increaseLine() throws Exception {
		currentLineNumber++;
	}
	
	String pattern = "yyyy.MM.dd";
	/**
	 * Matches the text solveNumber builds, where slashes have been replaced by dots.
	 */
	String inputPattern = "dd.MM.yyyy";
	
	/**
	 * Solve numbers into IP, DATE or NUMBER.
	 */
	private Symbol solveNumber() throws Exception {
		logger.debug("<" + (char)currentCharacter + " is number>");
		StringBuffer buf = new StringBuffer();
		// chars counts digits across all date groups; its parity decides whether another slash may
		// start a new date group.
		int chars = 0;
		while (isNumber(currentCharacter)) {
			chars++;
			buf.append((char)currentCharacter);
			advance();
		}
		
		// A dot or slash followed by whitespace, a line end or EOF does not continue the number,
		// so "3." before a space yields NUMBER 3 and the dot becomes STOP.
		boolean couldBeIp = isDot(currentCharacter) && !isEnd(lookahead());
		boolean couldBeDate = isSlash(currentCharacter) && !isEnd(lookahead()) && chars == 2; // date MUST begin with 2 chars, as XX/YY/ZZZZ pattern
		
		boolean isIp = false;
		boolean isDate = false;

		// Exactly four dot-separated groups make an IP, for example 10.0.0.1. A result such as 3.5
		// has two groups and is a lexical error.
		if (couldBeIp) {
			// space counts the groups read so far; the dots stay in the IP text.
			int space = 1;
			while (couldBeIp) {
				if (++space > 4) {
					return malformedNumber(buf);				
				}
				buf.append((char)currentCharacter);
				advance();
				while (isNumber(currentCharacter)) {
					buf.append((char)currentCharacter);
					advance();
				}
				couldBeIp = isDot(currentCharacter) && !isEnd(lookahead());
			}
			
			if (space < 4) {
				return malformedNumber(buf);
			}
			isIp = space == 4;
		
		} else if (couldBeDate) {
			// For "31/12/2020", the groups "31", "12" and "2020" give space 3 and chars 8, and buf
			// becomes "31.12.2020". For "31/1/2020", chars is 3 after the second group, so the odd
			// count stops the loop at space 2 and the input is reported as malformed.
			int space = 1;
			while (couldBeDate) {
				if (++space > 3) {
					return malformedNumber(buf);				
				}
				// Slashes are stored as dots so checkDate and inputPattern can split on '.'.
				buf.append(".");
				advance();
				while (isNumber(currentCharacter)) {
					chars++;
					buf.append((char)currentCharacter);
					advance();
				}
				couldBeDate = isSlash(currentCharacter) && !isEnd(lookahead()) && chars % 2 == 0;
			}
			if (space < 3) {
				return malformedNumber(buf);
			}
			isDate = space == 3;
		}

		if (isIp) {
			logger.debug("IP: " + buf);
			return new Symbol(sym.IP, buf.toString());
		} else if (isDate) {
			logger.debug("Date: " + buf);
			// checkDate and parse both throw straight out of next_token, so a bad date stops
			// scanning instead of being collected.
			checkDate(buf.toString());
			// Lenient parsing is turned off, so a day such as 31.02.2020 is rejected instead of
			// rolling into March. checkDate only checks field widths.
			SimpleDateFormat dateFormat = new SimpleDateFormat(inputPattern);
			dateFormat.setLenient(false);
			Date date = dateFormat.parse(buf.toString());
			return new Symbol(sym.DATE, date);
		} else {
			logger.debug("Number: " + buf);
			// A value above Integer.MAX_VALUE makes the Integer constructor throw
			// NumberFormatException, which also escapes next_token.
			return new Symbol(sym.NUMBER, new Integer(buf.toString()));
		}
	}
	
	/**
	 * Records a dotted or slashed number that is no IP or date, such as 3.5, as a lexical error and
	 * goes on with the next token.
	 */
	private Symbol malformedNumber(StringBuffer buf) throws Exception {
		error.append("Lexical error at line " + currentLineNumber + " near '" + buf + "'\n");
		return next_token();
	}
	
	/**
	 * Rejects a date that does not split into exactly three dot groups. It then checks every group
	 * width (2, 2 and 4 digits) and reports each failing group in one exception built from
	 * ServerTranslation messages.
	 */
	private void checkDate(String date) throws Exception {
		logger.debug("checkDate(" + date + ")");
		StringTokenizer tokenizer = new StringTokenizer(date, ".");
		if (tokenizer.countTokens() != 3) { 
			Object[] params = {date};
			throw new Exception(ServerTranslation.translate(823, params));
		}
		int count = 0;
		// This local buffer shadows the error field, so width messages go only into the thrown
		// exception.
		StringBuffer error = new StringBuffer();
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			logger.debug(count + ") " + token);
			if (count == 0 && token.length() != 2) {
				Object[] params = {token};
				error.append("\n" + ServerTranslation.translate(824,params)); // day field must be two digit only 
			}
			if (count == 1 && token.length() != 2) {
				Object[] params = {token};
				error.append("\n" + ServerTranslation.translate(825,params)); // month field must be two digit only 
			}
			if (count == 2 && token.length() != 4) {
				Object[] params = {token};
				error.append("\n" + ServerTranslation.translate(826,params)); // year field must be four digit only 
			}
			count++;
		}
		if (error.length() != 0) {
			Object[] params = {date};
			throw new Exception(ServerTranslation.translate(823,params) + ":" + error); // invalid date specified
		}
	}
	
	/**
	 * Entered on the opening quote; it returns with currentCharacter on the closing quote, which
	 * next_token then skips. There is no escape syntax, so a string cannot contain '"'. A line
	 * break or EOF before the closing quote throws.
	 */
	private String solveString() throws Exception {
		StringBuffer str = new StringBuffer();
		advance(); // skip starting "
		while (((char)currentCharacter) != '"') {
			logger.debug("" + ((char)currentCharacter));
			if (((char)currentCharacter) == '\n' || ((char)currentCharacter) == '\r' || isEOF(currentCharacter)) {
				throw new Exception(ServerTranslation.translate(827)); // string is not closed (missing ")
			}
			
			str.append((char)currentCharacter);
			advance();
		}
		return str.toString();
		
	}
	
	private boolean isDot(int chr) {
		return ((char)chr) == '.';
	}
	
	private boolean isSlash(int chr) {
		return ((char)chr) == '/';
	}
	
	private boolean isEOL(int chr) {
		return ((char)chr) == '\r' || ((char)chr) == '\n';
	}
	
	private boolean isEOF(int chr) {
		return chr == eof;
	}
	
	private boolean isSpace(int chr) {
		return ((char)chr) == '\t' || ((char)chr) == ' ';
	}
	
	/**
	 * Characters that end a number or identifier at a dot or slash. The 0 from a failed lookahead
	 * does not count as an end.
	 */
	private boolean isEnd(int chr) {
		return isSpace(chr) || isEOL(chr) || isEOF(chr);
	}
	
	/**
	 * Manages:
	 * - characters 
	 * - dots which are not followed by a space, end of line or end of file
	 * 
	 * @throws Exception
	 */
	private String solveIdentifier() throws Exception {
		StringBuffer str = new StringBuffer();
		while (isLetter(currentCharacter)
			|| isDot(currentCharacter)
			|| isNumber(currentCharacter)
		) {
			// For "a.b. c" the identifier is "a.b", and the dot before the space is left for
			// next_token to emit as STOP.
			if (isDot(currentCharacter) && isEnd(lookahead())) {
				return str.toString();
			}
						
			str.append((char)currentCharacter);
			advance();
		}
		return str.toString();
	}
	
	/**
	 * Transform identifier strings into token numbers 
	 */
	private int solveKeyword(String id) throws Exception {
		logger.debug("solveKeyword(" + id + ")");
		if (id.equalsIgnoreCase("AND")) {
			return sym.AND;
		}
		if (id.equalsIgnoreCase("IN")) {
			return sym.IN;
		}
		if (id.equalsIgnoreCase("OR")) {
			return sym.OR;
		}
		if (id.equalsIgnoreCase("LIKE")) {
			return sym.LIKE;
		}
		if (id.equalsIgnoreCase("MATCH")) {
			return sym.MATCH;
		}
		if (id.equalsIgnoreCase("NOT")) {
			return sym.NOT;
		}
		if (id.equalsIgnoreCase("END")) {
			return sym.END;
		}
		if (id.equalsIgnoreCase("HIERARCHY")) {
			return sym.HIERARCHY;
		}
		if (id.equalsIgnoreCase("ARE")) {
			return sym.ARE;
		}
		if (id.equalsIgnoreCase("IS")) {
			return sym.IS;
		}
		if (id.equalsIgnoreCase("EXTENDS")) {
			return sym.EXTENDS;
		}
		if (id.equalsIgnoreCase("PROPERTY")) {
			return sym.PROPERTY;
		}
		if (id.equalsIgnoreCase("USER")) {
			return sym.USERS;
		}
		if (id.equalsIgnoreCase("USERS")) {
			return sym.USERS;
		}
		if (id.equalsIgnoreCase("PROJECT")) {
			return sym.PROJECTS;
		}
		if (id.equalsIgnoreCase("PROJECTS")) {
			return sym.PROJECTS;
		}
		if (id.equalsIgnoreCase("PURPOSE")) {
			return sym.PURPOSES;
		}
		if (id.equalsIgnoreCase("PURPOSES")) {
			return sym.PURPOSES;
		}
		if (id.equalsIgnoreCase("POLICYTITLE")) {
			return sym.POLICYTITLE;
		}
		if (id.equalsIgnoreCase("RULES")) {
			return sym.RULES;
		}
		if (id.equalsIgnoreCase("CAN")) {
			return sym.CAN;
		}
		if (id.equalsIgnoreCase("FOR")) {
			return sym.FOR;
		}
		if (id.equalsIgnoreCase("OF")) {
			return sym.OF;
		}
		if (id.equalsIgnoreCase("WITH")) {
			return sym.WITH;
		}
		if (id.equalsIgnoreCase("TRUE")) {
			return sym.TRUE;
		}
		if (id.equalsIgnoreCase("FALSE")) {
			return sym.FALSE;
		}
		if (id.equalsIgnoreCase("IF")) {
			return sym.IF;
		}
		if (id.equalsIgnoreCase("ONLY")) {
			return sym.ONLY;
		}
		if (id.equalsIgnoreCase("UNLESS")) {
			return sym.UNLESS;
		}
		if (id.equalsIgnoreCase("ONCE")) {
			return sym.ONCE;
		}
		if (id.equalsIgnoreCase("SESSION")) {
			return sym.SESSION;
		}
		if (id.equalsIgnoreCase("TRANSACTION")) {
			return sym.TRANSACTION;
		}
		if (id.equalsIgnoreCase("AGREEMENT")) {
			return sym.AGREEMENT;
		}
		
		return 0;
	}
}
