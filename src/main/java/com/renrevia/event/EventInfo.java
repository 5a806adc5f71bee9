/*
 * Holds the descriptive record of one event type: module, code, type, texts and keys. It derives
 * from the keys the key-name array that EventHelper's store-based factories use.
 */
package com.renrevia.event;

public class EventInfo
{
	public final String module;
	public final String code;
	public final String type;
	public final String description;
	public final String correctiveAction;
	public final String consequence;
	public final EventKey[] keys;
    private String[] keyNames;
	/**
	 * The parameters take consequence before correctiveAction, the reverse of the field order, so
	 * callers must pass them in this order.
	 */
	public EventInfo(String module, String code, String type, String description, String consequence,
        String correctiveAction, EventKey[] keys)
	{
		this.module = module;
		this.code = code;
		this.type = type;
		this.description = description;
		this.correctiveAction = correctiveAction;
		this.consequence = consequence;
		this.keys = keys;
		// With null keys, keyNames stays null and getKeyNames returns null.
		if(keys != null)
		{
		    keyNames = new String[keys.length];
		    for(int i = 0; i < keys.length; i++)
		    {
                keyNames[i] = keys[i].name;
		    }
		}			
	}
    /**
     * Returns the internal array itself, so a caller's changes show here.
     */
    public String[] getKeyNames()
    {
        return keyNames;
    }
	public void dump()
	{
		System.out.println("EventInfo dump: module = "+module+" code = "+code+" type = "+type);
		if(keys != null && keys.length > 0)
		{
			for(int i=0; i<keys.length; i++)
			{
				System.out.println("   key["+i+"] = "+keys[i]);
			}
		}
		System.out.println("   description = "+description);
		System.out.println("   correctiveAction = "+correctiveAction);
		System.out.println("   consequence = "+consequence);
	}
	public String toString()
	{
	    StringBuffer buf = new StringBuffer(super.toString());
	    buf.append("(").append(module).append(":").append(code);
	    // The type is appended only when it is non-empty: module M, code C and an empty type give
	    // "(M:C)" after the default object text.
	    if(type != null && type.length() > 0)
	    {
	        buf.append(":").append(type);
	    }
        buf.append(")");
		return buf.toString();
	}
}
