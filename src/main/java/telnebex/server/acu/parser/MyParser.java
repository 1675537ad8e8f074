package telnebex.server.acu.parser;

import java.util.Stack;

import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

public class MyParser extends java_cup.runtime.lr_parser
{

    public MyParser()
    {
    }

    public MyParser(java_cup.runtime.Scanner s)
    {
        super(s);
    }

    protected static final short _production_table[][] = unpackFromStrings(new String[] {
        ""
    });
    public short[][] production_table()
    {
        return _production_table;
    }
    protected static final short _action_table[][] = unpackFromStrings(new String[] {
        ""
    });

    public short[][] action_table()
    {
        return _action_table;
    }

    protected static final short _reduce_table[][] = unpackFromStrings(new String[] {
        ""
    });

    public short[][] reduce_table()
    {
        return _reduce_table;
    }


    protected CUP$MyParser$actions action_obj;

    
    protected void init_actions()
    {
        action_obj = new CUP$MyParser$actions(this);
    }

    
    public Symbol do_action(int act_num, lr_parser parser, Stack stack, int top) throws Exception
    {
        return action_obj.CUP$MyParser$do_action(act_num, parser, stack, top);
    }

    public int start_state()
    {
        return 0;
    }

    
    public int start_production()
    {
        return 1;
    }

    
    public int EOF_sym()
    {
        return 0;
    }

    public int error_sym()
    {
        return 1;
    }

    public Symbol scan() throws Exception
    {
        return getScanner().next_token();
    }

    public void unrecovered_syntax_error(Symbol cur_token) throws Exception
    {
        try {
            report_fatal_error("$" + ParserManager.getManager().getCounter() + "$-Policy contains a syntax error near: " , cur_token);
        }
        catch (Exception e)
        {
           if ( cur_token.value != null )
               throw new Exception(ParserManager.getManager().getCounter() + " policy contains a syntax error at line " + Scanner.getCurrentLineNumber() +  " near: " + cur_token.value.toString() );
           else
                throw new Exception(ParserManager.getManager().getCounter() + " policy contains a syntax error at line " + Scanner.getCurrentLineNumber() );
        }
        finally {
        }
    }


    public Stack getStack() {
        return stack;
    } 
}
