package com.renrevia.prep.pdf;

public class FontStyle {
    
    static {
        new String("$Id: FontStyle.java 42649 2012-06-18 16:26:55Z dev@mail.example $");
    }

    private String fontId;
    private boolean textHidden = false;
    private float kerning = 0.0f;
    /**
     * @return Returns the fontId.
     */
    public String getFontId() {
        return fontId;
    }
    /**
     * @param fontId The fontId to set.
     */
    public void setFontId(String fontId) {
        this.fontId = fontId;
    }
    /**
     * @return Returns the textHidden.
     */
    public boolean isTextHidden() {
        return textHidden;
    }
    /**
     * @param textHidden The textHidden to set.
     */
    public void setTextHidden(boolean textHidden) {
        this.textHidden = textHidden;
    }
    /**
     * @return Returns the kerning.
     */
    public float getKerning() {
        return kerning;
    }
    /**
     * @param kerning The kerning to set.
     */
    public void setKerning(String kerning) {
        // A null value leaves the current kerning unchanged.
        if (kerning == null) {
            return;
        }
        // Only values containing "in" are parsed, using the text before it: "0.05in" gives 0.05.
        int kerningIndex = kerning.indexOf("in");
        float kerningNum = 0.0f;
        // A value without "in", or an unparseable number, resets the kerning to 0 rather than
        // keeping the previous value.
        if (kerningIndex != -1) {
            String kerningNumber = kerning.substring(0, kerningIndex);
            try {
                kerningNum = Float.parseFloat(kerningNumber);
            } catch (NumberFormatException ex) {
            }
        }
        this.kerning = kerningNum;
    }
}
