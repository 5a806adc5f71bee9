/*
 * Builds a TableDef from a configuration map passed as the context, using the config string as the
 * table name and the map's normalize, normalize-list, parent, key and col entries.
 */
package com.renrevia.analytics;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <code>TableDefController</code> is a controller specifically
 * designed to obtain data for the {@link TableDef}.
 * 
 */
public class TableDefController extends AggregateIdAwareController implements IAnalyticsConstants{
	
	@Override
	public Object get(String config, Object context) throws ConfigControllerException {
		Map tableDefmap = (Map) context;
		
		// A missing context yields null rather than an error, so callers must handle a null table
		// definition.
		if (tableDefmap == null) {
			return null;
		}
		
        TableDef table = null;
        
        try{
            Boolean normalize = (Boolean) tableDefmap.get("normalize");
            List normalizeList = (List) tableDefmap.get("normalize-list");            
            List parents = (List) tableDefmap.get("parent");
            List keys = (List) tableDefmap.get("key");
            List cols = (List) tableDefmap.get("col");
            
            if(config==null)
                throw new AnalyticsConfigControllerException("ANALYTICS_MISSING_CONFIGURATION");            
            // At least one of the key or col lists must be present.
            if(keys==null && cols==null)
                throw new AnalyticsConfigControllerException("ANALYTICS_MISSING_CONFIGURATION");
            
            // Absent lists become empty and an absent normalize means false; parents may stay null
            // because TableDef swaps it for an empty list.
            if(keys==null) keys = new ArrayList();
            if(cols==null) cols = new ArrayList();
            if(normalize==null) normalize = Boolean.FALSE;
            if(normalizeList == null) normalizeList = new ArrayList();

            table = 
                new TableDef(
                    config,
                    normalize.booleanValue(), 
                    normalizeList,
                    parents, 
                    keys, 
                    cols);
            
            return table;
                            
        } catch(Exception ex){
            // Each failure in the try, including the checks above and a map value of the wrong
            // type, is rethrown wrapped in an AnalyticsConfigControllerException.
            throw new AnalyticsConfigControllerException(ex);
        }        
    }
}
