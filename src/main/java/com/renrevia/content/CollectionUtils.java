package com.renrevia.content;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * CollectionUtils is a utility to be used to get configured collections objects.
 * Provides helper methods for the various modules to get usable data structured based on CrawlerConfig objects.
 */
public class CollectionUtils implements IContentLogConstants
{	
	/**
	 * The string is built and discarded at class load; it only carries the file's revision
	 * identifier.
	 */
	static 
	{
		new String("$Id: CollectionUtils.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
	}
	
	//Configuration keys for the config file
	private static final Key CRAWLER_KEYS = new Key("content.crawlerKey");

	/**
	 * Protected constructor to prevent creating instances of CollectionUtils
	 * 
	 */
	protected CollectionUtils() {}

	
	/**
	 * Get a map of all the configured collection objects, with collection/crawler name(s)
	 * as the map keys.
	 * 
	 * @return A map of the configured collection(s).
	 * @throws ConfigException
	 */
	public static Map getConfiguredCollectionsMap()
		throws ConfigException
	{
		CollectionConfig cc = null;
		
		Map collections = new HashMap();
		// The crawler key list must be present; a missing entry makes keys null and the loop below
		// throws.
		List keys = (List) Execution.context().config().get(CRAWLER_KEYS);
		
		for (int i = 0; i < keys.size(); i++)
		{
			// Each listed key names a map of collection name to CollectionConfig; a key with no
			// configured map is skipped.
			Map temp = (Map) Execution.context().config().get(new Key((String)keys.get(i)));
			
			if (temp != null)
			{
				Iterator it = temp.keySet().iterator();
				
				while (it.hasNext())
				{
					String key = (String) it.next();
					cc = (CollectionConfig) temp.get(key);
					// Clones are stored so callers may change the returned configs without
					// touching the shared configuration. A name repeated under two keys keeps the
					// later one.
					collections.put(key, cc.clone());
				}
			}
		}
		return collections;
	}
	
	/**
	 * Get a list of all configured collection(s).
	 * 
	 * @return A list of all configured crawler names, or an empty list, if none found.
	 */
	public static List getConfiguredCollections()
	{
		List collections = new ArrayList();
		try
		{
			Map temp = getConfiguredCollectionsMap();
			// Order of names follows the HashMap and is not stable between calls.
			collections.addAll(temp.keySet());
		}
		catch(ConfigException ex)
		{
			// On a configuration failure the error is logged and an empty list is returned instead
			// of throwing.
			Execution.context().log().event(LOG_FATAL, "CONFIG_COLLECTIONS_FAILED", ex);
		}
		return collections;
	}
	

	/**
	 * Returns only the names whose config reports an unstructured attribute; on a configuration
	 * failure it logs and returns an empty list.
	 */
	public static List getConfiguredUnstructuredCollections()
	{
		List collections = new ArrayList();
		
		try
		{
			Map temp = getConfiguredCollectionsMap();
			
			Iterator j = temp.keySet().iterator();
			while (j.hasNext())
			{
				String key = (String) j.next();
				CollectionConfig config = (CollectionConfig) temp.get(key);
				if ( config.hasUnstructuredAttribute() )
				{
					collections.add(key);
				}
			}
		}
		catch(ConfigException ex)
		{
			Execution.context().log().event(LOG_FATAL, "CONFIG_COLLECTIONS_FAILED", ex);
		}
		return collections;
	}
	
	/**
	 * Gets a list of the configured attributes.
	 *  
	 * @return A list of the configured attributes as strings.
	 */
	public static List getConfiguredAttributes()
	{
		List attributeNames = new ArrayList();
		
		try
		{
			// A missing attribute key leaves the result empty; each value is stored as its
			// toString() form.
			List attrs = (List) Execution.context().config().get(new Key("content.documentAttribute"));
			if (attrs != null)
			{
				for (int i = 0; i < attrs.size(); i++)
					attributeNames.add(attrs.get(i).toString());
			}
		}
		catch(ConfigException ex)
		{
			Execution.context().log().event(LOG_FATAL, "CONFIG_COLLECTIONS_FAILED", ex);
		}
		return attributeNames;
	}
}
