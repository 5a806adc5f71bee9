package com.renrevia.workbench.dialog;

/**
 * The FieldMapEntry class represents a field map entry containing a
 * field name and an associated variable name.
 */
class FieldMapEntry
{
    /** Field name. */
    private String mFieldName;

    /** Variable name. */
    private String mVariableName;

    /**
     * Creates a new FieldMapEntry object.
     *
     * @param pFieldName - Field name.
     * @param pVariableName - Variable name.
     */
    public FieldMapEntry( final String pFieldName,
                          final String pVariableName )
    {
        // Null names are accepted as given. toString then shows them as the text "null".
        mFieldName = pFieldName;
        mVariableName = pVariableName;
    }

    /**
     * Get the field name.
     *
     * @return Field name.
     */
    public String getFieldName ()
    {
        return mFieldName;
    }

    /**
     * Get the variable name.
     *
     * @return Variable name.
     */
    public String getVariableName ()
    {
        return mVariableName;
    }

    /**
     * Set the field name.
     *
     * @param pFieldName - Field name.
     */
    public void setFieldName (final String pFieldName)
    {
        mFieldName = pFieldName;
    }

    /**
     * Set the variable name.
     *
     * @param pVariableName - Variable name.
     */
    public void setVariableName (final String pVariableName)
    {
        mVariableName = pVariableName;
    }

    /**
     * Override the default toString() implementation to provide a useful
     * display for this class.
     *
     * @return Display string.
     */
    public String toString ()
    {
        // The text is field name, then an arrow, then variable name. For example, "title" and "t"
        // display as "title->t".
        return mFieldName + "->" + mVariableName;
    }
}
