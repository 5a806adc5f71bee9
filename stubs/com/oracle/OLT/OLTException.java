// Stand-in for com.oracle.OLT.OLTException of the Oracle Lexer Toolkit (commercial linguistic
// analysis, not served by any registry): an analysis failure with its OLTResult code.
package com.oracle.OLT;

public class OLTException extends Exception
{
    private final int code;

    public OLTException(int code)
    {
        super("OLT error " + code);
        this.code = code;
    }

    public OLTException(int code, String message)
    {
        super("OLT error " + code + ": " + message);
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
