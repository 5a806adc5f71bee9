/*
 * Typed wrapper over IQEnum whose static add and decode pass SiebelObjectType.class and cast the
 * result back to this type.
 */
package com.renrevia.content.siebel;

import com.renrevia.util.IQEnum;

public class SiebelObjectType extends IQEnum
{
    static
    {
        new String("$Id: SiebelObjectType.java 42649 2012-06-18 16:26:55Z developer@corp.example $");
    }
    
    private static final long serialVersionUID = 8100L;
    
    public static SiebelObjectType add(String name)
    {
        return (SiebelObjectType)add(SiebelObjectType.class, name);
    }
    
    public static SiebelObjectType decode(int id)
    {
        return (SiebelObjectType)decode(SiebelObjectType.class, id);
    }
    
    /**
     * Standalone demonstration that registers three names through add and prints each returned
     * value's toString.
     */
    public static void main(String args[])
    {
        IQEnum a = SiebelObjectType.add("TWO_PASS");
        IQEnum b = SiebelObjectType.add("SIMPLE");
        IQEnum c = SiebelObjectType.add("GENERIC");
        System.out.println("a = " + a.toString());
        System.out.println("b = " + b.toString());
        System.out.println("c = " + c.toString());
    }

}
