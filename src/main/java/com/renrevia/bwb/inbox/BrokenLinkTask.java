/*
 * Represents one inbox task for a URL that failed validation, storing that URL as the only detail
 * column in its own detail table. The no-argument constructor plus init rebuild a task from stored
 * values, while the String constructor makes a new one, as findTasks does.
 */
package com.renrevia.bwb.inbox;

import gnu.trove.THashMap;

import java.util.Map;

public class BrokenLinkTask
   extends Task
{

	static
	{
		new String("$Id: BrokenLinkTask.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
	}

	private static final String  TABLE        = "BWB_BROKEN_LINKS";
    private static final String  FIELD_URL    = "url";
    private static final String[] DETAIL_FIELDS  = new String [] {FIELD_URL};

    String _url;

    public BrokenLinkTask()
    {

    }

    public BrokenLinkTask( String url )
    {
       	_url = url;
    }


    public String getUrl()
    {
        return _url;
    }

    /**
     * Base fields are read first, then the URL from the url key. A missing key leaves the URL
     * null.
     */
    public void init( Map values )
    {
        super.init( values );
        _url = ( String ) values.get( FIELD_URL );
    }


    public final TaskType getType()
    {
        return TaskType.BROKEN_LINK;
    }

    public final String getDetail()
    {
        return _url;
    }

    public final String getDetailTable()
    {
        return TABLE;
    }

    public final String[] getDetailFields()
    {
        return DETAIL_FIELDS;
    }

    /**
     * Builds a fresh map on each call, keyed by the same column name that getDetailFields lists.
     */
    public final Map getDetailValues()
    {
        Map map = new THashMap();
        map.put( FIELD_URL, _url );
        return map;
    }

}
