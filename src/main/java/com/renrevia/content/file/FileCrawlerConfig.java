package com.renrevia.content.file;

import com.renrevia.content.CheckSumConfig;
import com.renrevia.content.ContentSourceType;
import com.renrevia.content.Crawler;
import com.renrevia.content.CrawlerException;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Holds the crawl-specific data for a file crawl.  This is seperate
 * from the general crawl configuration data such as which list to fill or
 * the update interval. </p>
 *
 *	<p>See the constants in {@link com.renrevia.content.file.IConfigConstants} for details.</p>
 *
 */

public class FileCrawlerConfig 
	extends CheckSumConfig implements IConfigConstants
{

    /**
     * Creates and drops a source id string; no field depends on it.
     */
    static
    {
        new String(
            "$Id: FileCrawlerConfig.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
    }
   

   /** Should we allow the crawler to follow links to outside the directory tree? */
   protected boolean followExternalLinks = true; 

   /** Set of URL checks. */
   protected List urlChecks = null;
   
   /** The directory to begin the crawl at. */
    protected List startingPoints = null;

    /** Should we crawl all directories, ignoring the '.' directory filter? */
    protected boolean traverseAllDirectories = false;
  
    /** Array of file filters. */
    protected FileFilter[] fileFilters = { FileFilter.defaultFileFilter };
    
    /** Should we ignore existing timestamps? */
    protected boolean ignoreTimestamps = false;

   /** 
    * Should documents that already exist be checked against the crawl rules?
    */   protected boolean checkExistingDocumentsAgainstCrawlRules = true;
   
   /**
    * Both class fields stay null until set; getCrawler fails with a NullPointerException if
    * crawlerClass is unset.
    */
   protected Class crawlerClass = null;   
   protected Class crawlerConfigClass = null;
   protected boolean contentAsIM = false;
   /**
    * No method in this class reads this list besides its getter, and it is not cleaned like
    * startingPoints.
    */
   protected List newStartingPonts = null;

   /** 
    * The regular expression used to strip the prefix of a starting point.
    */
   protected static final String STARTING_POINT_CLEANUP_PATTERN = "^file:/(?://)*";


    public List getNewStartingPonts()
    {
        return newStartingPonts;
    }

    public void setNewStartingPonts( List startingPoints )
    {
        newStartingPonts = startingPoints;
    }

    public boolean isContentAsIM()
    {
        return contentAsIM;
    }

    public void setContentAsIM(boolean b)
    {
        this.contentAsIM = b;
    }

    /**
    * Should we traverse all directories, or just the ones that pass the filter?
    */
    public boolean getTraverseAllDirectories()
    {
       return traverseAllDirectories;
    }
   
   public void setTraverseAllDirectories(boolean value)
   {
	traverseAllDirectories = value;
   }
   
   public List getStartPoints()
   {
       return startingPoints;
   }
  
    public void setStartPoints( List startPoints )
    {
        if (startPoints != null)
        {
            for (int lcvFor = 0; lcvFor < startPoints.size(); lcvFor++)
            {
                String startingPoint = (String) startPoints.get(lcvFor);
                startPoints.set(lcvFor, startingPoint.replaceAll(STARTING_POINT_CLEANUP_PATTERN, "/"));
            }
        }
        startingPoints = startPoints;
    }
	
   /**
    * Unlike setStartPoints, this copies the names into a new list; a null array or null element
    * throws NullPointerException.
    */
   public  FileCrawlerConfig( String[] startingNames ) 
   {
        startingPoints = new ArrayList();
        for (int lcvFor = 0; lcvFor < startingNames.length; lcvFor++) {
            startingPoints.add(startingNames[lcvFor].replaceAll(STARTING_POINT_CLEANUP_PATTERN, "/"));
        }
   }
   
   /**
    * Leaves startingPoints null; instances created by reflection need setStartPoints before use.
    */
   protected FileCrawlerConfig() 
   {
    
   }
   
   public Class getCrawlerClass()
   {
        return crawlerClass;
   }
  
   public void setCrawlerClass( Class newCrawlerClass )
    {
        crawlerClass = newCrawlerClass;
    }

    public Class getCrawlerConfigClass()
   {
        return crawlerConfigClass;
   }
  
   public void setCrawlerConfigClass( Class newCrawlerConfigClass )
    {
        crawlerConfigClass = newCrawlerConfigClass;
    }
  
  
   /**
    * Sets the configured file filters.
    */
    public void setFileFilters(FileFilter[] newFilters)
   {
        fileFilters = newFilters;
   }
  
   
    public FileFilter[] getFileFilters()
    {
        return fileFilters;
    }

    
   /**
    * Creates the crawler for the content source specified by this config
    * by instantiating the configured crawler class.
    *
    * @return a new crawler instance, or <code>null</code> if the crawler
    * class could not be instantiated
    */
   public Crawler getCrawler() throws CrawlerException 
   {
        // Access and instantiation failures are swallowed, so callers must handle a null result
        // rather than an exception.
        Crawler newCrawler = null;
        try
        {
            newCrawler = (Crawler) crawlerClass.newInstance();
        }
        catch (IllegalAccessException ex)
        {
        }
        catch (InstantiationException ex)
        {
        }
        return newCrawler;
   } 
   
   /** 
    * Determines if the full text data needs to be fetched from the index when building
    * incremental batch files.
    */
   public boolean fetchExistingContent()
   {
      // Always true for file crawls, whatever the configuration.
      return true;
   }
 
   public void setFollowExternalLinks (boolean followExternalLinks)
   {
      this.followExternalLinks = followExternalLinks;
   }

   public boolean followExternalLinks()
   {
      return followExternalLinks;
   }
   
    /**
    * Should the last modified date of a document be ignored?
    */
   public boolean getIgnoreTimestamps() 
   {
	return ignoreTimestamps;
   }
   
   public void setIgnoreTimestamps(boolean newValue) 
   {
	ignoreTimestamps = newValue;
   }

   /**
    * Determines if a crawler should obey it's crawl rules when
    * when discovering documents that already exist in the index.
    */
   public boolean getCheckExistingDocumentsAgainstCrawlRules()
   {
   	return checkExistingDocumentsAgainstCrawlRules;
   }
   
   public void setCheckExistingDocumentsAgainstCrawlRules( boolean newValue )
   {
   	checkExistingDocumentsAgainstCrawlRules = newValue;
   }
   
   /**
    * Fixed to FILE; subclasses inherit this unless they override it.
    */
   public ContentSourceType getCSType(){
		return ContentSourceType.FILE;
	}

}
