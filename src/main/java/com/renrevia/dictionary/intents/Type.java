package com.renrevia.dictionary.intents;

import com.renrevia.match.vil.VILParser;
import com.renrevia.util.IQEnum;
import com.renrevia.util.TestResult;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * A type is a datatype of a {@link Field form field} on a
 * {@link Template template}.  It is used to provide input validation
 * of the values set for that form field.
 */
public class Type extends IQEnum {

    /**
     * Revision tag only.
     */
    private static final String __ident = "$Revision: 1.2.2.1 $";

    public static Type add(String name) {
        return (Type) add(Type.class, name);
    }

    public static Type decode(int ordinal) {
        return (Type) decode(Type.class, ordinal);
    }

    public static Type decode(String name) {
        return (Type) decode(Type.class, name);
    }

    //Data types
    public static final Type URL = add("URL");
    public static final Type HTML  = add("HTML");
    public static final Type STRING  = add("String");
    public static final Type INTEGER = add("Integer");
    public static final Type DECIMAL = add("Decimal");
    public static final Type BOOLEAN = add("Boolean");

    //Keys for TestResult's message field
    public static final String NO_SUCH_TYPE_ERROR = "NO_SUCH_TYPE_ERROR";
    public static final String PARSE_ERROR = "PARSE_ERROR";
    public static final String BOOLEAN_ERROR ="BOOLEAN_ERROR";

    //Key for TestResult's message field with URL Type; 
    //non-fatal error
    public static final String NO_SUCH_URL_WARNING = "NO_SUCH_URL_WARNING";

    //Key for TestResult's message field with any Type;
    //non-fatal error
    public static final String VIL_WARNING = "VIL_WARNING";

    /**
     * Attempts to parse the value according to the type.
     * Result codes: 0 fatal error, 1 non-fatal error, otherwise success.
     * @param value The candidate value for the field of a Field.
     * @return A {@link com.renrevia.util.TestResult TestResult} indicating the
     * success of the candidate value for the Field's Type.
     */
    public static TestResult isValid(Type type, String value) {
        // A value with VIL expressions is only resolved at runtime, so it gets a warning and skips
        // the type check.
        List vil = VILParser.getVILExpressions(value);
        if (vil.size() > 0) {
            return new TestResult(1, VIL_WARNING);
        }
        if (type.equals(URL)) {
            try {
                URL url = new URL(value);
                // Opening the stream tests whether the URL can be reached; the stream is then
                // closed.
                url.openStream().close();
            }
            catch (MalformedURLException e) {
                return new TestResult(0, PARSE_ERROR);
            }
            catch (IOException e) {
                // A URL that parses but cannot be reached is a warning, not a failure.
                return new TestResult(1, NO_SUCH_URL_WARNING);
            }
            catch (IllegalArgumentException e) {
                return new TestResult(0, PARSE_ERROR);
            }
        }
        else if (type.equals(INTEGER)) {
            try {
                // Rejects decimals such as "0.1" and values outside the int range.
                Integer.parseInt(value);
            }
            catch (NumberFormatException e) {
                return new TestResult(0, PARSE_ERROR);
            }
        }
        else if (type.equals(DECIMAL)) {
            try {
                // Accepts "0." and "12", as the data in main shows.
                Double.parseDouble(value);
            }
            catch (NumberFormatException e) {
                return new TestResult(0, PARSE_ERROR);
            }
        }
        else if (type.equals(BOOLEAN)) {
            // Case is ignored, so "TrUe" is accepted.
            String lower = value.toLowerCase();
            if (! (lower.equals("true") || lower.equals("false")) ) {
                return new TestResult(0, PARSE_ERROR);
            }
        }
        else if (type.equals(HTML) || type.equals(STRING)) {
            //no validation for free text types
        }
        else {
            // Result 0 is fatal; 1 is a warning.
            return new TestResult(0, NO_SUCH_TYPE_ERROR);
        }
        return TestResult.SUCCESS_RESULT;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Self-check; 3 in the expected column only stands for success.
     */
    public static final void main(String args[]) {
        Object data[][] = {
            {URL, "http:/www.sample.example", new Integer(0)},
            {URL, "ftp://{A->TEST()}.bar.baz", new Integer(1)},
            {URL, "http://foo.bar.baz", new Integer(1)},
            {URL, "http://www.google.com", new Integer(3)},
            {URL, "xttp://foo.bar.baz", new Integer(0)},
            {INTEGER, "12", new Integer(3)},
            {INTEGER, "0", new Integer(3)},
            {INTEGER, "0.", new Integer(0)},
            {INTEGER, "0.1", new Integer(0)},
            {INTEGER, "x.1", new Integer(0)},
            {DECIMAL, "12", new Integer(3)},
            {DECIMAL, "0", new Integer(3)},
            {DECIMAL, "0.", new Integer(3)},
            {DECIMAL, "0.1", new Integer(3)},
            {DECIMAL, "10.1", new Integer(3)},
            {DECIMAL, "x.1", new Integer(0)},
            {BOOLEAN, "true", new Integer(3)},
            {BOOLEAN, "TrUe", new Integer(3)},
            {BOOLEAN, "TRUE", new Integer(3)},
            {BOOLEAN, "false", new Integer(3)},
            {BOOLEAN, "False", new Integer(3)},
            {BOOLEAN, "FALSE", new Integer(3)},
            {BOOLEAN, "truex", new Integer(0)}
        };
        for (int i = 0; i < data.length; i++) {
            Type type = (Type)data[i][0];
            String value = (String)data[i][1];
            int result = ((Integer)data[i][2]).intValue();
            TestResult r = isValid(type, value);
            // Only mismatches are printed.
            if (r.getResult() != result) {
                System.out.println("FAIL: " + type + " " + value + " " + result + " " + r.getResult() + " " + r.getMessage());
            }
        }
    }
}
