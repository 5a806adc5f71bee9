/*
 * Holds one transition condition as a field name, an operator word and a value, and converts
 * between the operator words and the symbols shown in the conditions table. getOpSymbol and
 * setOpSymbol map the two ways, and both read the not-equal symbol from the same Resources key, so
 * a symbol read out converts back to the same word. equals(Condition) compares all three parts,
 * and getCountInList uses it to count matching entries.
 */
package com.renrevia.workbench.dialog;

import com.renrevia.workbench.Resources;

import java.util.Iterator;
import java.util.List;

public class Condition
{
	public static final String OP_EQUAL = "equal";
	public static final String OP_NOT_EQUAL = "not equal";
	public static final String OP_LESS_THAN = "less than";
	public static final String OP_GREATER_THAN = "greater than";
	private String mFieldName;
	private String mOp;
	private String mValue;

	public Condition(String pFieldName, String pOp, String pValue)
	{
		mFieldName = pFieldName;
		mOp = pOp;
		mValue = pValue;
	}

	public String getFieldName()
	{
		return (mFieldName);
	}

	public String getOp()
	{
		return (mOp);
	}

	public String getValue()
	{
		return (mValue);
	}

	public String getOpSymbol()
	{
		// Any operator word outside the four constants also yields "=". mOp must be non-null, or
		// the first equals call throws.
		String symbol = "=";
		if (mOp.equals(OP_EQUAL))
		{
			symbol = "=";
		}
		else if (mOp.equals(OP_NOT_EQUAL))
		{
			symbol = Resources.get("CONDITIIONS_TABLE_COMBOBOX_NOT_EQUALS");
		}
		else if (mOp.equals(OP_LESS_THAN))
		{
			symbol = "<";
		}
		else if (mOp.equals(OP_GREATER_THAN))
		{
			symbol = ">";
		}
		return (symbol);
	}

	public void setFieldName(String pFieldName)
	{
		mFieldName = pFieldName;
	}

	public void setOp(String pOp)
	{
		mOp = pOp;
	}

	public void setValue(String pValue)
	{
		mValue = pValue;
	}

	/**
	 * An unrecognised symbol leaves mOp unchanged rather than resetting it.
	 */
	public void setOpSymbol(String pOpSymbol)
	{
		if (pOpSymbol.equals("="))
		{
			mOp = OP_EQUAL;
		}
		else if (pOpSymbol.equals(Resources.get("CONDITIIONS_TABLE_COMBOBOX_NOT_EQUALS")))
		{
			mOp = OP_NOT_EQUAL;
		}
		else if (pOpSymbol.equals("<"))
		{
			mOp = OP_LESS_THAN;
		}
		else if (pOpSymbol.equals(">"))
		{
			mOp = OP_GREATER_THAN;
		}
	}

	/**
	 * A null list gives 0. Every element must be a Condition or the cast throws
	 * ClassCastException.
	 */
	public int getCountInList(List pConditionsList)
	{
		int count = 0;
		if (pConditionsList != null)
		{
			Condition listCondition;
			for (Iterator i = pConditionsList.iterator(); i.hasNext();)
			{
				listCondition = (Condition) (i.next());
				if (equals(listCondition))
				{
					++count;
				}
			}
		}
		return (count);
	}

	/**
	 * This overloads rather than overrides equals(Object), so collection lookups do not use it. A
	 * null part in the argument gives false even when this condition's part is also null.
	 */
	public boolean equals(Condition pCondition)
	{
		if (pCondition != null)
		{
			String fieldName = pCondition.getFieldName();
			if (fieldName == null)
			{
				return (false);
			}
			else if (!fieldName.equals(mFieldName))
			{
				return (false);
			}
			if (pCondition.getOp() == null)
			{
				return (false);
			}
			else if (!pCondition.getOp().equals(mOp))
			{
				return (false);
			}
			if (pCondition.getValue() == null)
			{
				return (false);
			}
			else if (!pCondition.getValue().equals(mValue))
			{
				return (false);
			}
			return (true);
		}
		return (false);
	}

	public String toString()
	{
		// For example, field "1a.age", operator "less than" and value "30" give "1a.age < 30".
		return (mFieldName + " " + getOpSymbol() + " " + mValue);
	}
}
