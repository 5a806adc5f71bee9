/*
 * Word-wrapping plain-text view that paints unselected text in colours chosen per token.
 * drawUnselectedText reads the line around a run, lexes it with the highlighter's lexer, skips
 * tokens before the run and draws the rest through localDraw, which takes foreground and optional
 * background colours from the highlighter by token type.
 */
package com.renrevia.workbench.gui.syntax;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Shape;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Segment;
import javax.swing.text.Utilities;
import javax.swing.text.WrappedPlainView;

class EKView extends WrappedPlainView {
  EKLexer lexer;
  SyntaxHighlighter highlighter;

  EKView(Element elem, EKLexer lexer, SyntaxHighlighter highlighter) {
    /* The second parameter is "wordWrap" */
    super(elem, true);
    this.lexer = lexer;
    this.highlighter = highlighter;
  }

  public void paint(Graphics g, Shape a) {
    super.paint(g, a);
  }

  /**
   * Lexing from the line start keeps a token that begins before startPos whole. Example: line "int
   * x" at offset 0, startPos 2, first token "int": preTextCount becomes 3, extra 1, and "t" is
   * drawn in the colour of "int".
   */
  protected int drawUnselectedText(Graphics g, int x, int y, int startPos, int endPos) throws BadLocationException {
    Document doc = getDocument();
    Segment text = new Segment();
    int startOfLine = getStartOfLine(startPos);
    int endOfLine = getEndOfLine(endPos);
    // When the line span is over 300 characters, only the run itself is lexed.
    if (endOfLine - startOfLine > 300) {
      startOfLine = startPos;
      endOfLine = endPos;
    }
    doc.getText(startOfLine, endOfLine - startOfLine, text);

    try {
      lexer.yyreset(new StringReader(text.toString()));
      EKToken token = null;
      int preText = startPos - startOfLine;
      int preTextCount = 0;
      //iterate past text ahead of segment
      while (preTextCount < preText) {
        token = lexer.yylex();
        preTextCount += token.value.length();
      }
      // extra is the part of the straddling token at or after startPos, clipped to the run; when
      // startPos is the line start no token was read and this step is skipped.
      int extra = preTextCount - preText;
      extra = Math.min(endPos-startPos, extra);
      if(token != null) {
        doc.getText(startPos, extra, text);
        int newx = localDraw(g, x, y, startPos, text, token);
        x = newx;
        startPos += extra;
      }
      int length;
      // Each later token is clipped to endPos, so the last one drawn never passes the run.
      while((token = lexer.yylex()) != null && startPos < endPos) {
        length = Math.min(endPos-startPos, token.value.length());
        doc.getText(startPos, length, text);
        int newx = localDraw(g, x, y, startPos, text, token);
        x = newx;
        startPos += length;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return x;
  }

  /**
   * Draws once; if the token type has a background, it fills from x to newx over ascent plus
   * descent and draws the text again, because the fill covers the first pass.
   */
  private int localDraw(Graphics g, int x, int y, int p0, Segment text, EKToken token) {
      g.setColor(highlighter.getForground(token.type));
      int newx = Utilities.drawTabbedText(text, x, y, g, this, p0);
      Color background = highlighter.getBackground(token.type);
      if(background != null) {
        g.setColor(background);
        int height = g.getFontMetrics().getAscent();
        int descent = g.getFontMetrics().getDescent();
        g.fillRect(x, y - height, newx - x, height + descent);
        g.setColor(highlighter.getForground(token.type));
        Utilities.drawTabbedText(text, x, y, g, this, p0);
      }
      return newx;
  }
  /**
   * Scans backward one character at a time, stopping at a newline or carriage return, at the
   * document start, or after 300 characters.
   */
  private int getStartOfLine(int position) throws BadLocationException {
    Document doc = getDocument();
    String text = doc.getText(position, 1);
    int docStart = doc.getStartPosition().getOffset();
    int c = 0;
    position--;
    while (c < 300 && !(text.equals("\n") || text.equals("\r")) && position >= docStart) {
      text = doc.getText(position, 1);
      position--;
      c++;
    }
    return position+1;
  }
  /**
   * Returns the offset of the first line break at or after position, capped at 300 characters
   * ahead or the document end; at the document start it returns position unchanged.
   */
  private int getEndOfLine(int position) throws BadLocationException {
    Document doc = getDocument();
    int docEnd = doc.getEndPosition().getOffset();
    int docStart = doc.getStartPosition().getOffset();
    if(position == docStart) {
      return position;
    }
    String text = doc.getText(position, 1);
    int c = 0;
    position++;
    while (c < 300 && !(text.equals("\n") || text.equals("\r")) && position <= docEnd) {
      text = doc.getText(position, 1);
      position++;
      c++;
    }
    return position-1;
  }
}
