/*
 * Enumerates the data components a content item can hold. Each named constant is registered
 * through IQEnum.add, and decode resolves an id or a name back to its constant. TEMP is built
 * directly rather than through add, and its id of -1 marks temporary components.
 */
package com.renrevia.content;

import com.renrevia.util.IQEnum;

public class DataComponent
    extends IQEnum
{
    private static final long serialVersionUID = 8100L;
    
    static { new String("$Id: DataComponent.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $"); }

	/**
	 * Used for temporary data components only.
	 */
    public static DataComponent TEMP = new DataComponent() {
		private static final long serialVersionUID = 8100L;

        @Override
        public String getName()
        {
            return "TEMP";
        }

        @Override
        public int getId()
        {
            // isTemporary tests for exactly this value.
            return -1;
        }
    };

    /**
     * The registered constants, created through add in this order.
     */
    public static transient DataComponent RAW = add("RAW");
    public static transient DataComponent IQXML = add("IQXML");
    public static transient DataComponent META = add("META");
    public static transient DataComponent SUPER_TITLE = add("SUPER_TITLE");

    public static DataComponent add( String name )
    {
        return (DataComponent)add( DataComponent.class, name );
    }

    public static DataComponent decode( int id )
    {
        return (DataComponent) decode( DataComponent.class, id );
    }

    public static DataComponent decode( String id )
    {
        return (DataComponent) decode( DataComponent.class, id );
    }

    public boolean isTemporary()
    {
        return getId() == -1;
    }

    /**
     * Calls add again with the four names and prints the toString of each result.
     */
    public static void main( String[] args )
    {
        IQEnum a = add( "RAW" );
        IQEnum b = add( "IQXML" );
        IQEnum c = add( "META" );
        IQEnum d = add( "SUPER_TITLE" );
        System.out.println( "a = " + a.toString());
        System.out.println( "b = " + b.toString() );
        System.out.println( "c = " + c.toString());
        System.out.println( "d = " + d.toString() );
    }
}
