package com.renrevia.workbench.gui.syntax;

/**
 * A token of a syntax-highlighting lexer: its kind (the highlighter's colour key), where it
 * starts, and its text.
 */
public class EKToken {
    public int type;
    /**
     * RuleLexer counts line and column from 0; column is the number of chars since the last line
     * break.
     */
    public int line;
    public int column;
    public String value;

    public EKToken(int type, int line, int column, String value) {
        this.type = type;
        this.line = line;
        this.column = column;
        this.value = value;
    }

    public String toString() {
        return type + ":" + value;
    }
}
