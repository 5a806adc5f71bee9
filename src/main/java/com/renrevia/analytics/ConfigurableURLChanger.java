/*
 * Rewrites a URL by first cutting off everything after the first '#' as the anchor. The query
 * string after '?' is then either dropped whole or reduced to the parameters whose names were
 * registered with addFilter. The anchor is put back unless truncateAnchor is set, and an empty
 * anchor is never put back. The setters configure the instance before changeURL is called.
 * changeURL changes no fields, so one instance can serve many URLs. main prints sample conversions
 * to standard error.
 */
package com.renrevia.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ConfigurableURLChanger 
{
	private static final String ANALYTICS_CONFIG_VERSION = "$Id: ConfigurableURLChanger.java 42649 2012-06-18 16:26:55Z developer@company.example $";
	
	/**
	 * When true, changeURL drops the whole query string and the filter names are never consulted.
	 */
	private boolean					truncateQueryString;
	private boolean					truncateAnchor;
	/**
	 * Parameter names to keep. Kept parameters follow their order in the URL, not the order they
	 * were added. A name added twice makes a matching parameter appear twice in the output.
	 */
	private List					names;

	public ConfigurableURLChanger()
	{
		this.truncateQueryString = false;
		this.truncateAnchor = false;
		this.names = new ArrayList();
 	}	
	
	public void setTruncateQueryString( boolean flag )
	{
		this.truncateQueryString = flag;
	}
	
	public void setTruncateAnchor( boolean flag )
	{
		this.truncateAnchor = flag;
	}
	
	public void addFilter( String name )
	{
		this.names.add( name );
	}
	
	public String changeURL( String oldURL )
	{
		int		index;
		String	anchor;
		
		// Only the first '#' splits: for "a#b#c" the anchor is "b#c". A trailing "#" gives an
		// empty anchor, which is later dropped.
		index = oldURL.indexOf( "#" );
		anchor = "";
		if( index > -1 )
			anchor = oldURL.substring( index + 1 );
		
		if( index > -1 )
			oldURL = oldURL.substring( 0, index );
		
		// The '?' is searched only in the part before the anchor, so a '?' inside the anchor is
		// not seen as a query.
		index = oldURL.indexOf( '?' );
		
		// short-cut, nothing to do
		if( index == -1 )
		{
			String normal;
			
			// Without a query string the path is returned as is, with only the anchor rule
			// applied.
			normal = oldURL;
			if( !truncateAnchor && anchor.length() > 0 )
				normal += "#" + anchor;
			return normal;
		}
		
		// short-cut, truncate everything
		if( this.truncateQueryString )
		{
			// The result keeps everything up to but not including the '?'.
			oldURL = oldURL.substring( 0, index );		
			if( !truncateAnchor && anchor.length() > 0 )
				oldURL += "#" + anchor;
			return oldURL;
		}
		
		// keep only the parameters whose names were added as filters
		StringTokenizer	tk;
		String			delim = "&";
		// Stays false until the first kept parameter, which is preceded by "?". Later ones get
		// "&". If nothing matches, the result has no '?' at all.
		boolean			firstParam = false;
		String			prettyURL;
		String			check;
		String			key;
		ArrayList		namesCopy;
		
		tk = new StringTokenizer( oldURL.substring( index + 1 ), delim );
		prettyURL = oldURL.substring( 0, index );
		// The loop reads from this copy rather than from the names field itself.
		namesCopy = new ArrayList( this.names );
		
		while( tk.hasMoreTokens() )
		{
			check = tk.nextToken();
			for( int i = 0; i < namesCopy.size(); i++ )
			{
				// Matching is by case-sensitive prefix name + "=". "Color" keeps "Color=blue" but
				// not "ColorX=1" or a bare "Color". A filter of "" becomes "=" and keeps only
				// tokens that start with '='.
				key = ((String)namesCopy.get( i )) + "=";
				if( check.startsWith( key ) )
				{
					if( !firstParam )
					{
						firstParam = true;
						prettyURL += "?";
					}
					else
						prettyURL += "&";
					// Example: with filters Color and Session,
					// "blah.htm?Trim=DX&Color=blue&Model=accord&Session=blah" becomes
					// "blah.htm?Color=blue&Session=blah".
					prettyURL += check;
				}
			}
		}
		// The anchor is added after the query parameters, matching where it was cut from.
		if( !truncateAnchor && anchor.length() > 0 )
			prettyURL += "#" + anchor;
		return prettyURL;
	}
		
	/**
	 * Each case builds a fresh instance so settings from one case do not carry into the next.
	 */
	public static void main( String args[] )
	{
		String							oldURL;
		ConfigurableURLChanger		urlChanger;
		
		oldURL = "http://foo.bar.com/blah.htm";
		urlChanger = new ConfigurableURLChanger();
		urlChanger.setTruncateQueryString( true );
		urlChanger.addFilter( "" );
		System.err.println( "Original: [ " + oldURL + " ]    [ " + urlChanger.changeURL( oldURL ) + " ]" );
		oldURL = "http://foo.bar.com/blah.htm#foobar";
		urlChanger = new ConfigurableURLChanger();
		urlChanger.setTruncateQueryString( true );
		urlChanger.setTruncateAnchor( false );
		urlChanger.addFilter( "" );
		System.err.println( "NOT Truncating anchor" );
		System.err.println( "Original: [ " + oldURL + " ]    [ " + urlChanger.changeURL( oldURL ) + " ]" );
		
		oldURL = "http://foo.bar.com/blah.htm#foobar";
		urlChanger = new ConfigurableURLChanger();
		urlChanger.setTruncateQueryString( true );
		urlChanger.setTruncateAnchor( true );
		urlChanger.addFilter( "" );
		System.err.println( "Truncating anchor" );
		System.err.println( "Original: [ " + oldURL + " ]    [ " + urlChanger.changeURL( oldURL ) + " ]" );
		oldURL = "http://foo.bar.com/blah.htm";
		urlChanger = new ConfigurableURLChanger();
		urlChanger.setTruncateQueryString( false );
		urlChanger.addFilter( "" );
		System.err.println( "Original: [ " + oldURL + " ]    [ " + urlChanger.changeURL( oldURL ) + " ]" );
		oldURL = "http://foo.bar.com/blah.htm";
		urlChanger = new ConfigurableURLChanger();
		urlChanger.setTruncateQueryString( false );
		urlChanger.addFilter( "Blue" );
		System.err.println( "Original: [ " + oldURL + " ]    [ " + urlChanger.changeURL( oldURL ) + " ]" );
		

		oldURL = "http://foo.bar.com/blah.htm?Trim=DX&Color=blue&Model=accord&Session=blah#blah";
		urlChanger = new ConfigurableURLChanger();
		urlChanger.setTruncateQueryString( true );
		urlChanger.setTruncateAnchor( false );
		urlChanger.addFilter( "" );
		System.err.println( "" );
		System.err.println( "Truncating" );
		System.err.println( "NOT Truncating anchor" );
		System.err.println( "Original: [ " + oldURL + " ]    [ " + urlChanger.changeURL( oldURL ) + " ]" );
		
		oldURL = "http://foo.bar.com/blah.htm?Trim=DX&Color=blue&Model=accord&Session=blah#blah";
		urlChanger = new ConfigurableURLChanger();
		urlChanger.setTruncateQueryString( false );
		urlChanger.setTruncateAnchor( true );
		urlChanger.addFilter( "" );
		System.err.println( "" );
		System.err.println( "Truncate \"\" so end up with truncated URL by bad configuration" );
		System.err.println( "Truncating anchor" );
		System.err.println( "Original: [ " + oldURL + " ]    [ " + urlChanger.changeURL( oldURL ) + " ]" );
		
		oldURL = "http://foo.bar.com/blah.htm?Trim=DX&Color=blue&Model=accord&Session=blah";
		urlChanger = new ConfigurableURLChanger();
		urlChanger.setTruncateQueryString( false );
		System.err.println( "" );
		System.err.println( "No keepers defined, so end up truncating" );
		System.err.println( "Original: [ " + oldURL + " ]    [ " + urlChanger.changeURL( oldURL ) + " ]" );
		oldURL = "http://foo.bar.com/blah.htm?Trim=DX&Color=blue&Model=accord&Session=blah";
		urlChanger = new ConfigurableURLChanger();
		urlChanger.setTruncateQueryString( false );
		urlChanger.addFilter( "Color" );
		urlChanger.addFilter( "Session" );
		System.err.println( "" );
		System.err.println( "Keep Color/Session" );
		System.err.println( "Original: [ " + oldURL + " ]    [ " + urlChanger.changeURL( oldURL ) + " ]" );
		oldURL = "http://foo.bar.com/blah.htm?Trim=DX&Color=blue&Model=accord&Session=blah";
		urlChanger = new ConfigurableURLChanger();
		urlChanger.setTruncateQueryString( false );
		urlChanger.addFilter( "Trim" );
		urlChanger.addFilter( "Session" );
		System.err.println( "" );
		System.err.println( "Keep Trim/Session" );
		System.err.println( "Original: [ " + oldURL + " ]    [ " + urlChanger.changeURL( oldURL ) + " ]" );

		oldURL = "http://foo.bar.com/blah.htm?Trim=DX&Color=blue&Model=accord&Session=blah#foobar";
		urlChanger = new ConfigurableURLChanger();
		urlChanger.setTruncateQueryString( false );
		urlChanger.setTruncateAnchor( true );
		urlChanger.addFilter( "Trim" );
		urlChanger.addFilter( "Color" );
		System.err.println( "" );
		System.err.println( "Keep Trim/Color" );
		System.err.println( "Truncating anchor" );
		System.err.println( "Original: [ " + oldURL + " ]    [ " + urlChanger.changeURL( oldURL ) + " ]" );

		oldURL = "http://foo.bar.com/blah.htm?Trim=DX&Color=blue&Model=accord&Session=blah#foobar";
		urlChanger = new ConfigurableURLChanger();
		urlChanger.setTruncateQueryString( false );
		urlChanger.setTruncateAnchor( false );
		urlChanger.addFilter( "Trim" );
		urlChanger.addFilter( "Color" );
		urlChanger.addFilter( "Model" );
		urlChanger.addFilter( "Session" );
		System.err.println( "" );
		System.err.println( "Keep Trim/Color/Model/Session" );
		System.err.println( "NOT Truncating anchor" );
		System.err.println( "Original: [ " + oldURL + " ]    [ " + urlChanger.changeURL( oldURL ) + " ]" );

		oldURL = "http://foo.bar.com/blah.htm?Trim=DX&Color=blue&Model=accord&Session=blah";
		urlChanger = new ConfigurableURLChanger();
		urlChanger.setTruncateQueryString( false );
		urlChanger.addFilter( "Session" );
		urlChanger.addFilter( "Model" );
		urlChanger.addFilter( "Color" );
		urlChanger.addFilter( "Trim" );
		System.err.println( "" );
		System.err.println( "Keep Session/Model/Color/Trim" );
		System.err.println( "Original: [ " + oldURL + " ]    [ " + urlChanger.changeURL( oldURL ) + " ]" );
	}
};
