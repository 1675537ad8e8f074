package telnebex.server.repository.cheshiresql;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.util.GregorianCalendar;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;

import telnebex.server.translation.ServerTranslation;

/**
 * Scanner that splits a Cheshire query string into tokens for the CUP parser.
 * Recognizes dates (YYYY-MM-DD), numbers, identifiers, the keywords
 * AND/NOT/OR and the operators of the query syntax.
 */
public class CheshireQueryScanner implements Scanner
{
  /**
   * The actual reader.
   */
  protected Reader instream;
  
  /**
   * The next character to be scanned.
   */
  protected int next_char = -2;

  /**
   * Matches the '\0' appended by the constructor, not the -1 that read() returns at end of input.
   */
  protected static final int eof = 0;  /* end of file */
  
  /**
   * Initialize scanner.
   */
  public CheshireQueryScanner(String queryString  ) 
  {
    // next_token treats the trailing '\0' as eof. Without it the reader returns -1, which falls
    // into the default case and throws. A '\0' inside the query also ends scanning at that point.
    queryString+='\0';
    instream = new CharArrayReader(queryString.toCharArray());
  }
  
  /**
   * Advance the "next" character.
   * 
   * @throws IOException
   */
  protected void advance() throws IOException
  {
    // Once the appended '\0' has been consumed, further reads return -1.
    next_char = instream.read();
  }
  
  /**
   * Advance the "next" character.
   * 
   * @throws IOException
   */
  protected void init() throws IOException
  {
    advance();
  }
  
  /**
   * If we have a date, reads it and returns it as a CheshireDate. If
   * it is not a date, resets the Reader to the character it had when we
   * entered the method and returns null.
   * 
   * @throws IOException
   */
  protected CheshireDate scanDate() throws IOException
  {
    GregorianCalendar result = null;
    // The mark is set after next_char was read, so reset only rewinds to the character after it.
    // next_char must be restored as well.
    int saved_char = next_char;
    int day;
    int month;
    int year;
    char sep;
    String dateStr = "";
    
    day = 0;
    month = 0;
    year = 0;
    sep = '.';
    // CharArrayReader ignores the read-ahead limit, so a reset still works after reading a whole
    // date.
    instream.mark(1);
    while ( ('0' <= (char)next_char) && ( (char)next_char <= '9'))
    { // start with the year
      dateStr += (char) next_char;
      // 48 is '0', so the digits "2004" give 2004.
      year = ((year*10)+next_char-48);
      advance();
    }
    if ( (char)next_char == '-')
    { // dates must be of form YYYY-MM-DD
      dateStr += (char) next_char;
      sep = '-';
      advance();
      while ( ('0' <= (char)next_char) && ( (char)next_char <= '9'))
      {
        dateStr += (char) next_char;
        month = ((month*10)+next_char-48);
        advance();
      }
      // The second separator must equal the first, which is always '-' here.
      if ((char)next_char == sep)
      {
        dateStr += (char) next_char;
        advance();
        while ( ('0' <= (char)next_char) && ( (char)next_char <= '9'))
        {
          dateStr += (char) next_char;
          day = ((day*10)+next_char-48);
          advance();
        }
        // Digit counts are not enforced, so "5-1-1" is accepted. "2004-13-01" fails, and its
        // digits are then rescanned as a number.
        if ((month> 0)&&(month <= 12)&&(year > 0)&&(day >0)&&(day <= 31))
        {
          // GregorianCalendar months are zero-based, so month 1 becomes 0. dateStr keeps the text
          // as written.
          return new CheshireDate(new GregorianCalendar(year,(month-1),day),dateStr);
        }
        else
        {
          instream.reset();
          next_char=saved_char;
          return null;
        }
      }
      else
      { // not a date
        instream.reset();
        next_char=saved_char;
        return null;
      }
    }
    else
    { // this is not a date we are handling
      instream.reset();
      next_char=saved_char;
      return null;
    }
  }
  
  /**
   * Scans the next string as an Integer number.
   * 
   * @throws Exception
   */
  protected Integer scanNumber() 
    throws Exception
  {
    // Called only when next_char is a digit, so text is never empty. More digits than an int holds
    // make new Integer throw NumberFormatException.
    String text = "";
    while ( ('0' <= (char)next_char) && ( (char)next_char <= '9'))
    {
      text += (char)next_char;
      advance();
    }
    return new Integer(text);
  }

  /**
   * Scans the following letters, digits and underscores (_) as an
   * identifier and returns it.
   * 
   * @throws Exception
   */
  protected String scanIdentifier()
    throws Exception
  {
    String text = "";
    while (true)
    {
      // Stops at any other character, such as whitespace or '\0', and leaves it in next_char.
      if (Character.isLetter((char)next_char))
      {
        text += (char)next_char;
        advance();
      }
      else if ( ('0' <= (char)next_char) && ( (char)next_char <= '9'))
      {
        text += (char)next_char;
        advance();
      }
      else if ((char)next_char == '_')
      {
        text += (char)next_char;
        advance();
      }
      else
        break;
    }
    return text;
  }

  /**
   * Returns the next character from the instream without 
   * consuming characters
   * 
   * @throws IOException
   */
  protected int lookahead()
    throws IOException 
  {
    // A read failure is reported as eof rather than propagated.
    int result = eof;
    int saved_char = next_char;
    // Same mark/reset pattern as scanDate: both the stream and next_char are put back.
    instream.mark(1);
    try 
    {
      advance();
      result = next_char;      
    } 
    catch (IOException e) 
    {
      result = eof;
    }
    instream.reset();
    next_char = saved_char;
    return result;
  }

  /**
   * Returns 0 for a non-keyword. Callers treat only values above 0 as keywords, which holds
   * because no keyword code is 0. Matching ignores case, so "and" is AND.
   */
  protected int getKeywordToken(String id)
  {
    if (id.equalsIgnoreCase("AND")) return sym.AND;
    if (id.equalsIgnoreCase("NOT")) return sym.NOT;
    if (id.equalsIgnoreCase("OR"))  return sym.OR;
    return 0;
  }
  
  public Symbol next_token() 
    throws Exception 
  {
    // -2 means not started. The first character is read on the first call.
    if (next_char == -2) 
      init();

    while (true) 
    {
      if (next_char == eof) 
        return new Symbol(sym.EOF);
      else if ('0' <= next_char && next_char <= '9')
      {
        // serch first for a date, and then for a number
        CheshireDate date = scanDate();
        // A failed scanDate leaves next_char on the first digit. So "2004-01-15" becomes a DATE,
        // while "2004" or "12" becomes a NUMBER.
        if (date != null)
          return new Symbol(sym.DATE, date);
        Integer i = scanNumber();
        if (i != null)
          return new Symbol(sym.NUMBER, i);
        throw new Exception(ServerTranslation.translate(125));
      }         
      else if (next_char == '_')
      {
        // A leading underscore starts an identifier just like a letter does; a leading digit never
        // does.
        String id = scanIdentifier();
        int type = getKeywordToken(id);    
        if (type > 0) // OK to check none here
          return new Symbol(type, id);
        return new Symbol(sym.IDENTIFIER, id);
      }
      else if (Character.isLetter((char)next_char))
      {
        String id = scanIdentifier();
        int type = getKeywordToken(id);    
        if (type > 0) // OK to check none here
          return new Symbol(type, id);
        else
          return new Symbol(sym.IDENTIFIER, id);
      }
      else 
      {
        switch(next_char) 
        {
          case '!':
            // "!=" gives NE. A lone '!' is consumed before the error is thrown, so the next call
            // resumes after it.
            if (lookahead() == '=')
            {
              advance();
              advance();
              return new Symbol(sym.NE);
            }
            else
            {
              advance();
              throw new Exception(ServerTranslation.translate(126));
            }
          case '(':
            advance();
            return new Symbol(sym.LEFTBRACKET);
          case ')':
            advance();
            return new Symbol(sym.RIGHTBRACKET);
          case '<':
            // "<=" is tried before "<>", which is a second spelling of NE. Anything else leaves
            // '<' as LT.
            if (lookahead() == '=')
            {
              advance();
              advance();
              return new Symbol(sym.LE);
            }
            if (lookahead() == '>')
            {
              advance();
              advance();
              return new Symbol(sym.NE);
            }
            else
            {
              advance();
              return new Symbol(sym.LT);
            }
          case '=':
            // Only "==" means equality; a single '=' is an error.
            if (lookahead() == '=')
            {
              advance();
              advance();
              return new Symbol(sym.EQ);
            }
            else
            {
              advance();
              throw new Exception(ServerTranslation.translate(127));
            }
          case '>':
            if (lookahead() == '=')
            {
              advance();
              advance();
              return new Symbol(sym.GE);
            }
            else
            {
              advance();
              return new Symbol(sym.GT);
            }
          case '@':
            advance();
            return new Symbol(sym.AT);
          case '#':
            advance();
            return new Symbol(sym.TRUNC);
          // Whitespace is skipped: break leaves the switch and the loop scans again.
          case ' ':  
          case '\t':
          case '\n':  
          case '\r': 
            advance();
            break;
          default:
              // The offending character is kept for the message and consumed before throwing.
              int saved_char = next_char;
              advance();
              Object[] params = new Object[1];
              params[0] = (char)saved_char+"";
              throw new Exception(ServerTranslation.translate(123, params));
        }
      }
    }
  }
}
