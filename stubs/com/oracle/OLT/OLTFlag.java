// Stand-in for com.oracle.OLT.OLTFlag of the Oracle Lexer Toolkit (commercial linguistic
// analysis, not served by any registry): options of a stem iterator.
package com.oracle.OLT;

public enum OLTFlag
{
    /** give an unknown word a stem anyway (the word itself, lower-cased) */
    STEMUNK,
    /** stem the parts of a compound */
    STEMCOMP,
    /** join the stems of a hyphen-linked word */
    STEMLINK
}
