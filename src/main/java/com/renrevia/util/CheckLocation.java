/*
 * Reports, for each resource name given on the command line, every URL where a class loader finds
 * it, and can also pull a keyword tag such as "$Id: ... $" out of each found resource. main reads
 * the options, then hands the printer, class and resource names to the printing locate, which
 * calls checkForTag per URL when tag checking is on. The second locate returns the same findings
 * as data instead of printing them.
 */
package com.renrevia.util;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public final class CheckLocation {

	static {
		String rcsid = "$Id: CheckLocation.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $";
	}
	
    public static void main(String args[])
    	throws Exception{

    	PrintWriter pw = new PrintWriter(System.out);
    	ArrayList items = new ArrayList();
    	
    	Class c = CheckLocation.class;
    	
    	boolean flag = false;
    	
    	if(args.length > 0){
    		
    		for(int i = 0; i < args.length; i++){
    			
    			// Options are recognised only before the first resource name; after that every
    			// argument, including "-f" or "-i", is taken as a resource name.
    			if(items.size() == 0){
	    			if(args[i].equals("-f")){
	    				
	    				i++;
	    				
	    				if(i < args.length){
	    					// With "-f" as the last argument no file name follows, so output stays
	    					// on standard output.
	    					pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(args[i]),"UTF-8")) );
	    				}
	    				
	    			}else if(args[i].equals("-c")){
	    				i++;
	    				if(i < args.length){
	    					// An unknown class name throws ClassNotFoundException out of main.
	    					c = Class.forName(args[i]);
	    				}
	    				
	    			}else  if(args[i].equals("-i")){
	    				flag = true;
	    			}else {
	    				items.add(args[i]);
	    			}
    			}else{
    				items.add(args[i]);
    			}
    		}

		    locate(pw, c,items, flag);
		    
    	}else{
        	usage(pw,null);    		
    	}
    	
    	// Exit status is 0 here; usage exits with 1 instead.
    	System.exit(0);
    }

    public static void locate(PrintWriter pw,Class c, ArrayList items, boolean checkForCVSTags){
		    
		ClassLoader cl = c.getClassLoader();
		pw.println("Using ClassLoader "+cl+ " from class "+c+" to locate resources.");
		Enumeration e;
		String resource;
		Iterator it = items.iterator();
		
	    while(it.hasNext()){
	    	
	    	resource = (String)it.next();
	    	
			pw.println(  "Looking for resource: " + resource);
			
			try{
				e = cl.getResources(resource);

				// A resource with no matches prints one failure line, and processing continues
				// with the next name.
				if(e == null || !e.hasMoreElements()){
					pw.println( "!!!Unable to locate resource!");
				}else{
				    while(e.hasMoreElements()){
				    	URL u = (URL)e.nextElement();
				    	pw.print( "Found at: "+u);
				    	if(checkForCVSTags){
				    		String tag = checkForTag(u);
							if(tag != null){
								pw.print(" tag: "+tag);
							}else{
								pw.print(" no-tag!");
							}
				    	}
				    	pw.println( "");
				    }
			    }
			}catch(Exception ex){
				// A failure on one resource prints its stack trace into the same output and does
				// not stop the remaining names.
				ex.printStackTrace(pw);
			}
	    }

	    pw.flush();
    }

    public static ArrayList locate(Class c, List items, boolean checkForCVSTags){
    	// The outer list has one inner list per item, in item order. An inner list holds each URL
    	// string, followed by its tag when checking is on; the tag may be null. It stays empty
    	// when nothing is found or the lookup fails.
    	ArrayList rc = new ArrayList();
		ClassLoader cl = c.getClassLoader();
		Enumeration e;
		String resource;
		Iterator it = items.iterator();
		ArrayList tmp;
	    while(it.hasNext()){
	    	resource = (String)it.next();
	    	tmp = new ArrayList();
	    	rc.add(tmp);
			try{
				e = cl.getResources(resource);

				if(e != null && e.hasMoreElements()){
				    while(e.hasMoreElements()){
				    	URL u = (URL)e.nextElement();
				    	tmp.add(u.toExternalForm());
				    	if(checkForCVSTags){
				    		String tag = checkForTag(u);
				    		tmp.add(tag);
						}
				    }
			    }
			}catch(Exception ex){
				ex.printStackTrace();
			}
	    }
	    return rc;
    }
	
	/**
	 * Returns the keyword plus the trimmed text up to the closing "$". For example, "$Id: Foo.java
	 * 42 $" yields "Id: Foo.java 42". It returns null when no complete tag is found, and the
	 * exception text if reading fails.
	 */
	protected static String checkForTag(URL u){
		BufferedInputStream is = null;
		String rc = null;
		
		boolean found = false;
		ByteArrayOutputStream baos = null;
		byte[] search = null;
		
		final String partMarker = "$";
		final String partRevision = "Revision:";
		final String partId = "Id:";
				
		try{

			final byte[] searchMarker = new String(partMarker).getBytes("UTF-8");
			final byte[] searchRevision = new String(partRevision).getBytes("UTF-8");
			final byte[] searchId = new String(partId).getBytes("UTF-8");
			
			
			is = new BufferedInputStream(u.openStream());
		
			final int bufSize = 4096;
			byte[] buffer = new byte[bufSize];
			int rc2 = 0;
			int i = 0;
			// search, offset and baos live outside the read loop, so a tag split across two
			// 4096-byte reads is still matched.
			int offset = 0;
		
			readLoop:
			while( (rc2 = is.read(buffer, 0, bufSize)) > 0){
				for(i = 0; i < rc2; i++){
					// A "$" starts a candidate tag. The next byte picks Revision: or Id: by its
					// first character; any other byte sets offset to -1, so nothing is matched
					// until the next "$".
					if(search == null){
						if(buffer[i] ==  searchMarker[0]){
							baos = new ByteArrayOutputStream();
							offset = 0;
						}else{
							if(offset == 0){
								if(buffer[i] == searchRevision[offset]){
									search = searchRevision;
									offset++;
								}else{
									if(buffer[i] == searchId[offset]){
										search = searchId;
										offset++;
									}else{
										//no keyword follows the marker, reset the baos and offset
										offset = -1;
										baos = null;
									}
								}
							}
						}
					}else{
						// Once the whole keyword has matched, bytes are collected until the next
						// "$", which ends the scan.
						if(offset >= search.length){
							if(buffer[i] == searchMarker[0]){
								//found the ending marker
								found = true;
								break readLoop;
							}else{
								baos.write(buffer[i]);
							}
						}else{
							if(buffer[i] == search[offset]){
								offset++;
							}else{
								//doesnt match next char in search, restart
								offset = -1;
								baos = null;
								search = null;
							}
						}
					}
				}
			}
		}catch(IOException e){
			rc = e.toString();
		}finally{
			
			if(is != null){
				try{
					is.close();
				}catch(IOException e){}
			}
			
			if(!found || baos == null){
				//no tag
			}else{
				try{
					rc = new String(search,"UTF-8") + " " + new String(baos.toByteArray(),"UTF-8").trim();
				}catch(Exception e){
					rc = e.toString();
				}
			}

		}
		return rc;
	}
	
    public static void usage(PrintWriter pw,String msg){
    	if(msg != null){
    		pw.println(msg);
    	}
	    pw.println("Usage: java " + CheckLocation.class.getName() + " [-f output-file] [-c class-name] [-i] { resource [...] }");
	    pw.flush();
	    // Always ends the JVM with status 1, so callers never get control back.
	    System.exit(1);
	    
    }	
}
