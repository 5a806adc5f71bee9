/*
 * Sort direction of an ORDER BY entry, as three shared instances compared by identity. paraphrase
 * renders the direction in English, optionally as a superlative.
 */
package com.renrevia.util.sql.parser;

public class SQLOrder extends SQLEnum
{
    private static final long serialVersionUID = 8100L;
    static {
        String version = "$Id: SQLOrder.java 42649 2012-06-18 16:26:55Z dev@vcs.example $";
    }
    /**
     * The empty name means printing NONE adds no direction word.
     */
    public static final SQLOrder NONE = add("");
    public static final SQLOrder ASC = add("ASC");
    public static final SQLOrder DESC = add("DESC");

    private static SQLOrder add(String name) { return (SQLOrder)add(SQLOrder.class, name); }

    public String paraphrase() {
        return paraphrase(false);
    }

    /**
     * For example, DESC gives "highest" when superlative and "descending" otherwise.
     */
    public String paraphrase(boolean superlative)
    {
        if (this == ASC) {
            return superlative ? "lowest" : "ascending";
        }
        else if (this == DESC) {
            return superlative ? "highest" : "descending";
        }
        else {
            // NONE reads the same as ASC.
            return superlative ? "lowest" : "ascending";
        }
    }
}
