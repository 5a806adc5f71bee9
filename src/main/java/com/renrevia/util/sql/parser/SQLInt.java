/*
 * Integer numeric constant. compareTo widens the other operand to double so mixed types compare by
 * value; for example, 3 against SQLDouble 3.0 gives 0. Any non-numeric operand also gives 0.
 */
package com.renrevia.util.sql.parser;

import com.renrevia.retrieve.structured.Schema;

public class SQLInt extends SQLNumber
{
    static {
        String version = "$Id: SQLInt.java 42649 2012-06-18 16:26:55Z dev@vcs.example $";
    }
    int number;
    public SQLInt(int value) { number = value; }

    public int compareTo(Object o) {
        double number2 = 0.0;
        if (o instanceof SQLDouble) {
            number2 = ((SQLDouble)o).number;
        }
        else if (o instanceof SQLInt) {
            number2 = ((SQLInt)o).number;
        }
        else {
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
     * Uses int arithmetic, so adding past Integer.MAX_VALUE wraps to a negative value.
     */
    public SQLComparable add(int amount) { return new SQLInt(number + amount); }

    public String paraphrase(Schema schema, String table) {
        return number + "";
    }

    public String toString() {
        return number + "";
    }
}
