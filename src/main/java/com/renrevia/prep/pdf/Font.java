package com.renrevia.prep.pdf;

/**
 * A font of the Stellent export XML: its id, name, style, weight and size. The size is given in
 * layout units with the suffix "lu" (e.g. "100lu"); getSize returns the number.
 */
public class Font {

    private String id;
    private String name;
    private String style;
    private String weight;
    private int size = 0;

    public Font() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public int getSize() {
        return size;
    }

    /**
     * Takes the number before the unit, e.g. "100lu" gives 100 and "9.5lu" gives 9; a value
     * without a number leaves the size at 0.
     */
    public void setSize(String size) {
        // Reset first, so a null, non-numeric or unparsable value never keeps the previous size.
        this.size = 0;
        if (size == null) {
            return;
        }
        String s = size.trim();
        int end = 0;
        // Only digits and dots are taken, so a sign or a leading letter ends the scan at once:
        // "-5lu" gives 0.
        while (end < s.length() && (Character.isDigit(s.charAt(end)) || s.charAt(end) == '.')) {
            end++;
        }
        if (end > 0) {
            try {
                // A lone "." gets here, fails to parse and leaves 0; the cast drops any fraction.
                this.size = (int) Float.parseFloat(s.substring(0, end));
            } catch (NumberFormatException e) {
                this.size = 0;
            }
        }
    }

    public boolean isBold() {
        // Substring test, so a weight such as "semibold" also counts as bold.
        return weight != null && weight.toLowerCase().indexOf("bold") >= 0;
    }

    public boolean isItalic() {
        return style != null && style.toLowerCase().indexOf("italic") >= 0;
    }

    public String toString() {
        return id + " " + name + " " + size + " " + style + " " + weight;
    }
}
