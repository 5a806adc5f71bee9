/*
 * yyreset restarts tokenizing on a reader; yylex returns the next token, and EKView stops reading
 * when it gets null.
 */
package com.renrevia.workbench.gui.syntax;

import java.io.IOException;
import java.io.Reader;

public interface EKLexer {
    public void yyreset(Reader reader) throws IOException;
    public EKToken yylex() throws IOException;
}
