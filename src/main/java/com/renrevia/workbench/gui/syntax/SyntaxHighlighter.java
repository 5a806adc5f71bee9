/*
 * View factory base: subclasses supply a lexer and colours by token type, and create gives each
 * element its own EKView with a new lexer.
 */
package com.renrevia.workbench.gui.syntax;

import java.awt.Color;

import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public abstract class SyntaxHighlighter implements ViewFactory{
    public abstract EKLexer newLexer();
    public abstract Color getForground(int type);
    public abstract Color getBackground(int type);
    public View create(Element elem) {
      return new EKView(elem, newLexer(), this);
   }

}
