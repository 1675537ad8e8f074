package telnebex.util.variable_compute;

import java.io.IOException;
import java.io.Reader;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;

/**
 * Splits a derived-variable expression such as "a.F1 + 2*(b.F1 - c)" into the tokens
 * CreateVar reads: 0 end of input, 1 error (value: the text not understood), 2 '(', 3 ')',
 * 5 '+', 6 '-', 7 '*', 8 '/', 10 number, 11 variable name (value: the text as written).
 */
public class CreateVarScanner implements Scanner
{
  /**
   * The input to scan.
   */
  protected Reader instream;

  /**
   * The next character to be scanned, -2 before the first read.
   */
  protected int next_char = -2;

  protected static final int eof = -1;

  public CreateVarScanner(Reader in)
  {
    instream = in;
  }

  /**
   * Advance the "next" character.
   */
  protected void advance() throws IOException
  {
    next_char = instream.read();
  }

  protected boolean isDigit()
  {
    return '0' <= next_char && next_char <= '9';
  }

  /**
   * Scans digits with an optional decimal part.
   */
  protected String scanNumber() throws IOException
  {
    String text = "";
    while (isDigit() || (next_char == '.' && text.indexOf('.') < 0))
    {
      text += (char)next_char;
      advance();
    }
    return text;
  }

  /**
   * Scans a variable name: letters, digits, '_' and '.' (as in "a.F1").
   */
  protected String scanName() throws IOException
  {
    String text = "";
    while (next_char != eof && (Character.isLetterOrDigit((char)next_char) || next_char == '_' || next_char == '.'))
    {
      text += (char)next_char;
      advance();
    }
    return text;
  }

  public Symbol next_token() throws IOException
  {
    if (next_char == -2)
      advance();

    while (next_char != eof && Character.isWhitespace((char)next_char))
      advance();

    if (next_char == eof)
      return new Symbol(0);
    if (isDigit())
      return new Symbol(10, scanNumber());
    if (Character.isLetter((char)next_char) || next_char == '_')
      return new Symbol(11, scanName());

    char c = (char)next_char;
    advance();
    switch (c)
    {
      case '(' : return new Symbol(2, "(");
      case ')' : return new Symbol(3, ")");
      case '+' : return new Symbol(5, "+");
      case '-' : return new Symbol(6, "-");
      case '*' : return new Symbol(7, "*");
      case '/' : return new Symbol(8, "/");
      default  : return new Symbol(1, String.valueOf(c));
    }
  }
}
