/*
 * Holds the per-field settings that Schema reads for one table column: a display description,
 * whether the field exists, grouping and graphing flags, an alternate name, a decimal unit and
 * whether to pick the unit automatically.
 */
package com.renrevia.retrieve.structured;

import com.renrevia.util.DecimalUnit;

public class SchemaField
{

    static
    {
        new String("$Id: SchemaField.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
    }

    String description;
    boolean exists;
    boolean groupable;
    boolean graphable;
    String alternate;
    DecimalUnit decimalUnit;
    boolean useAutoUnit;

    SchemaField(String description, boolean exists, boolean groupable, boolean graphable, String alternate, DecimalUnit decimalUnit, boolean useAutoUnit)
    {
        this.description = description;
        this.exists = exists;
        this.alternate = alternate;
        this.groupable = groupable;
        this.graphable = graphable;
        this.decimalUnit = decimalUnit;
        this.useAutoUnit = useAutoUnit;
    }

    public String toString()
    {
        // Only description, exists and alternate appear in the text form.
        return (new StringBuilder()).append("[").append(description).append(", exists=").append(exists).append(", alternate=").append(alternate).append("]").toString();
    }
}
