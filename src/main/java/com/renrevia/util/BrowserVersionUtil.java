package com.renrevia.util;

public class BrowserVersionUtil {

	public static final String BROSWER_SAFARI="safari";
	public static final String SAFARI_VERSION_KEY="webkit";
	public static final int MINIMUM_SUPPORTED_SAFARI_VERSION=420;
	
	/**
	 * Only user agents containing "safari" are version-checked; every other browser is accepted.
	 * Throws NullPointerException on a null string.
	 */
	public static boolean isSupportedBrowser(String userAgentStr) throws UnsupportedBrowserVersion {
	
		//convert to lower case
		userAgentStr=userAgentStr.toLowerCase();
		
		//first see if this is safari
		if (userAgentStr.indexOf(BROSWER_SAFARI)!=-1) {
			//will throw an UnsupportedBrowserVersion if not a supported version
			return isSupportedSafariVersion(userAgentStr);
		}
		else {
			// Non-Safari agents are always reported as supported.
			return true;
		}
		
		
	}

	public static boolean isSupportedSafariVersion(String userAgentStr) throws UnsupportedBrowserVersion {
		
		//look for the index of the last webkit entry in the UA string
		int webkitIndex=userAgentStr.lastIndexOf("webkit");

		//if we cant find webkit in the UA string, then for sure not supported
		if (webkitIndex==-1) return false;
		
		StringBuffer webKitVerBuf=new StringBuffer();
		
		// Skips "webkit" plus one separator character, so for "applewebkit/522.0" parsing starts
		// at the '5'.
		int verIndex=webkitIndex+SAFARI_VERSION_KEY.length()+1;
		int lastIndex=userAgentStr.length();
		// No characters after the separator means no version number to read.
		if (lastIndex<=verIndex) return false;
		
		boolean continueSearch=true;
		String indexStr=null;
		// Collects consecutive digits only; parsing stops at the first non-digit, so "419.2.1"
		// yields 419 and the minor parts are ignored.
		while ( verIndex<lastIndex && continueSearch) {
			indexStr=userAgentStr.substring(verIndex,verIndex+1);
			//collect consecutive digits, e.g. "522" from "/522.0"
			try {
				Integer.valueOf(indexStr);
				verIndex=verIndex+1;
				webKitVerBuf=webKitVerBuf.append(indexStr);	
			}
			catch (NumberFormatException nfe) {
				//not a digit, stop collecting
				continueSearch=false;
			}
		}
		
		int webKitVer=-1;
		try {
			// An empty buffer (no digit after the separator) fails to parse and is reported as
			// unsupported rather than thrown.
			webKitVer=Integer.parseInt(webKitVerBuf.toString());
		}
		catch (NumberFormatException nfe) {
			return false;
		}
		
		// Versions below 420 throw instead of returning false, so callers must catch
		// UnsupportedBrowserVersion as well as check the result.
		if (webKitVer<MINIMUM_SUPPORTED_SAFARI_VERSION) {
			throw new UnsupportedBrowserVersion("unsurpported version");
		}
		else return true;
		
		
	}
	
	/**
	 * Manual check: 419.2.1 and 419.0 throw, 522.0 and 420 pass.
	 */
	public static void main(String[] args) throws Exception {

		String userAgent="";
		
		//should not be supported
		boolean supported=true;
		try {
			 userAgent="User-Agent: Mozilla/5.0 (Macintosh; U; Intel Mac OS X; en) AppleWebKit/419.2.1 (KHTML, like Gecko) Safari/419.3";
			supported =BrowserVersionUtil.isSupportedBrowser(userAgent);
		}
		catch (UnsupportedBrowserVersion nsve) {
			supported=false;
		}
		
		System.out.println("Support : "+supported+" for user-agent: "+userAgent);
		
		//should be supported
		try {
			 userAgent="User-Agent: Mozilla/5.0 (Macintosh; U; Intel Mac OS X; en) AppleWebKit/522.0 (KHTML, like Gecko) Safari/419.3";
			supported =BrowserVersionUtil.isSupportedBrowser(userAgent);
		}
		catch (UnsupportedBrowserVersion nsve) {
			supported=false;
		}
		
		System.out.println("Support : "+supported+" for user-agent: "+userAgent);
		
		
		//should be supported
		try {
			 userAgent="User-Agent: Mozilla/5.0 (Macintosh; U; Intel Mac OS X; en) AppleWebKit/420 (KHTML, like Gecko) Safari/419.3";
			supported =BrowserVersionUtil.isSupportedBrowser(userAgent);
		}
		catch (UnsupportedBrowserVersion nsve) {
			supported=false;
		}
		
		System.out.println("Support : "+supported+" for user-agent: "+userAgent);
		
		
		
		//should not be supported
		try {
			 userAgent="User-Agent: Mozilla/5.0 (Macintosh; U; Intel Mac OS X; en) AppleWebKit/419.0 (KHTML, like Gecko) Safari/419.3";
			supported =BrowserVersionUtil.isSupportedBrowser(userAgent);
		}
		catch (UnsupportedBrowserVersion nsve) {
			supported=false;
		}
		
		System.out.println("Support : "+supported+" for user-agent: "+userAgent);
		
		

	}
	
	
}
