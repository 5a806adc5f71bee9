/*
 * Holds a named string value; equality and ordering use the name only, so two settings with the
 * same name and different values are equal.
 */
package com.renrevia.workbench.wizard;

/**
 * Holds a variable name and its value.
 */

public class VariableSetting implements Comparable
{
    private String mVariableName;
    private String mVariableValue;

	public VariableSetting (String pVariableName, String pVariableValue)
	{
	    mVariableName = pVariableName;
	    mVariableValue = pVariableValue;
	}

	public void setName (String pVariableName)
	{
	    mVariableName = pVariableName;
	}

	public void setValue (String pVariableValue)
	{
	    mVariableValue = pVariableValue;
	}

	public String getName ()
	{
	    return mVariableName;
	}

	public String getValue ()
	{
	    return mVariableValue;
	}

	public String toString ()
	{
	    return mVariableName;
	}

	public boolean equals (Object pObject)
	{
	    if ((pObject != null) && (pObject instanceof VariableSetting))
	    {
            VariableSetting vs = (VariableSetting)pObject;
	        // Equal by name only; the value is ignored.
	        return (mVariableName.equals (vs.getName()));
		}
		return false;
	}

	public int compareTo (Object pObject)
	{
	    // Any non-VariableSetting or null argument compares as less (-1); otherwise this is the
	    // String comparison of the names.
	    int result = -1;
	    if ((pObject != null) && (pObject instanceof VariableSetting))
	    {
            VariableSetting vs = (VariableSetting)pObject;
	        result = mVariableName.compareTo (vs.getName());
	    }
	    return result;
	}
}
