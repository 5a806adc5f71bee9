/*
 * Immutable description of one event key: name, type string and a listValues flag; EventInfo takes
 * the names from these keys.
 */
package com.renrevia.event;

public class EventKey
{
	public final String name;
	public final String type;
	public final boolean listValues;
	public EventKey(String name, String type, boolean listValues)
	{
		this.name = name;
		this.type = type;
		this.listValues = listValues;
	}
	public String toString()
	{
		StringBuffer buf = new StringBuffer(super.toString());
		buf.append("( ").append(name);
		buf.append(", ").append(type).append(" )");
		return buf.toString();
	}
}
