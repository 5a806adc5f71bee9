/*
 * Holds the id and URL of a crawl start point. Identity rests on the URL alone, so equals and
 * hashCode ignore the id and let hash-based collections treat points with the same URL as one.
 */
package com.renrevia.content;

public class StartPoint
{

	static
	{
		new String("$Id: StartPoint.java 42649 2012-06-18 16:26:55Z developer@corp.example $");
	}

	protected int startPtId;
	protected String startPtUrl;

//---------------------------------------------------------------------------------------------------------
// constructors
//---------------------------------------------------------------------------------------------------------

protected StartPoint()
{
	// An id of -1 and an empty URL serve as the unset values.
	startPtId = -1;
	startPtUrl = "";
}

public StartPoint(int id, String url)
{
	startPtId = id;
	startPtUrl = url;
}

/**
 * Copies through the getters, so a subclass's overridden getters decide the copied values.
 */
public StartPoint(StartPoint startPt)
{
	startPtId = startPt.getStartPointID();
	startPtUrl = startPt.getStartPointURL();
}

//---------------------------------------------------------------------------------------------------------
// accessors
//---------------------------------------------------------------------------------------------------------

public int getStartPointID()
{
	return startPtId;
}

public void setStartPointID(int newId)
{
	startPtId = newId;
}

public String getStartPointURL()
{
	return startPtUrl;
}

//---------------------------------------------------------------------------------------------------------
// overrides
//---------------------------------------------------------------------------------------------------------

public boolean equals(Object in)
{
	// Only URLs are compared. For example, (1, "a") equals (2, "a").
	StartPoint l = this;
	StartPoint r = (StartPoint)in;

	if( l.getStartPointURL().equals(r.getStartPointURL()) )
		return true;

	return false;
}

public int hashCode()
{
	// Hashes the URL only, matching equals.
	return startPtUrl.hashCode();
}

}
