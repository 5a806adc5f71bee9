/*
 * Numeric constant holding a double. compareTo orders it against SQLDouble or SQLInt by value.
 * paraphrase uses Java's default double text, while toString uses a fixed decimal pattern, so 2.0
 * paraphrases as "2.0" but prints as "2".
 */
package com.renrevia.util.sql.parser;

import com.renrevia.retrieve.structured.Schema;

import java.text.DecimalFormat;

public class SQLDouble extends SQLNumber
{
    static {
        String version = "$Id: SQLDouble.java 42649 2012-06-18 16:26:55Z dev@vcs.example $";
    }
    /**
     * Plain digits with no exponent or grouping, up to 21 fraction digits, trailing zeros dropped;
     * 0.5 prints as ".5".
     */
    private static DecimalFormat format = new DecimalFormat("###########################.#####################");
    double number;

    public SQLDouble(double value) { number = value; }

    public int compareTo(Object o)
    {
        double number2 = 0.0;
        if (o instanceof SQLDouble) {
            number2 = ((SQLDouble)o).number;
        }
        else if (o instanceof SQLInt) {
            number2 = ((SQLInt)o).number;
        }
        else {
            // Any non-numeric operand reports equality.
            return 0;
        }

        if (number < number2) {
            return -1;
        }
        else if (number == number2) {
            return 0;
        }
        else {
            return 1;
        }
    }

    /**
     * The amount is widened to double before adding.
     */
    public SQLComparable add(int amount) { return new SQLDouble(number + (double)amount); }

    public String paraphrase(Schema schema, String table) {
        return number + "";
    }

    public String toString() {
        return format.format(number);
    }
}
