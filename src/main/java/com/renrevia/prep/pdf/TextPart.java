/*
 * Collects one piece of page text along with its font, style, integer position and two offsets.
 * Text is built up by appending, and the numeric fields are set from strings. The position setters
 * tolerate bad or decimal input, but the offset setters do not.
 */
package com.renrevia.prep.pdf;

/*
 * Bundles text element information
 */
class TextPart {

    /**
     * Grows with each append call, and getText returns everything appended so far as one string.
     */
    private StringBuffer text = new StringBuffer();

    private Font font;

    private String style;

    private int x = 0;

    private int y = 0;
    
    private int text_offset = 0;
    
    private int curTextOffSet = 0;

    public boolean ignoreSpaces = false;
    
    static {
        new String("$Id: TextPart.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $");
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }
    
    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }
    
    public int getCurTextOffSet() {
        return curTextOffSet;
    }

    /**
     * Throws NumberFormatException on null or non-integer input such as "3.5", unlike setX and
     * setY.
     */
    public void setCurTextOffSet(String textOffSet) {
        this.curTextOffSet = Integer.parseInt(textOffSet);
    }


    public int getText_offset() {
        return text_offset;
    }

    public void setText_offset(String text_offset) {
        // Same parsing rule as setCurTextOffSet: null or non-integer text throws.
        this.text_offset = Integer.parseInt(text_offset);
    }

    public int getX() {
        return x;
    }

    // Unparseable values leave the coordinate unchanged
    public void setX(String x) {
        if (x != null) {
            try {
                this.x = Integer.parseInt(x);
            } catch (NumberFormatException intEx) {
                try {
                    // This fallback handles decimal input: "12.7" fails the integer parse, parses
                    // as the float 12.7 and is truncated toward zero to 12.
                    this.x = (int) Float.parseFloat(x);
                } catch (NumberFormatException floatEx) {
                }
            }
        }
    }

    public int getY() {
        return y;
    }

    /**
     * Same rules as setX: null or unparseable input keeps the current y.
     */
    public void setY(String y) {
        if (y != null) {
            try {
                this.y = Integer.parseInt(y);
            } catch (NumberFormatException intEx) {
                try {
                    this.y = (int) Float.parseFloat(y);
                } catch (NumberFormatException floatEx) {
                }
            }
        }
    }

    public String getText() {
        return text.toString();
    }

    public void append(String str) {
        text.append(str);
    }

}
