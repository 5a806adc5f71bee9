/*
 * Choice entry pairing an int type with a display name; toString shows the name, which the
 * one-argument constructor leaves null.
 */
package com.renrevia.workbench.gui;

public class ChoiceItem
{
    int mType;
    String mName;

    public ChoiceItem( int pType, String pName )
    {
        mType = pType;
        mName = pName;
    }

    public ChoiceItem( int pType )
    {
        mType = pType;
    }

    public int getType()
    {
        return mType;
    }

    public String getName()
    {
        return mName;
    }

    public String toString()
    {
        return mName;
    }

    public boolean equals ( Object pObj )
    {
        if ( (pObj instanceof ChoiceItem) == false ) {
            return false;
        }
        ChoiceItem other_item = (ChoiceItem)pObj;
        // Equality uses only the type, and hashCode hashes the same type, so items with the same
        // type but different names are equal.
        return other_item.getType() == this.mType;
    }

    public int hashCode()
    {
        return ("" + getType()).hashCode();
    }
}
