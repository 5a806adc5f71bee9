package com.renrevia.log;

import com.renrevia.infra.Execution;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.sql.Datasource;
import com.renrevia.util.sql.ExceptionHandler;
import com.renrevia.util.sql.GeneratedIdInvocation;

import java.io.File;
import java.util.Map;
import java.util.Properties;

/**
 * A Datasource over an embedded Derby database kept under the log base directory.
 */
class LogCatalogDatasource extends Datasource {
	/**
	 * Generate a local log datasource configuration; uses Derby as a data store to  log information to.
	 * It uses the com.renrevia.util.sql.Datasource object as a base.
	 * @param logBase      the base location of where log information is to be written to.  
	 * @param suffix       the suffix associated with this catalog
	 * @param typeValues   sql template mappings for log extrat, etc.
	 */
	public LogCatalogDatasource(File logBase, String suffix, Map typeValues) {
		// typeValues may be null; then the session id query is null and no handlers or mappings
		// are set.
		super("LogCatalog", // name 
			buildURL(logBase), // URL
			null, // drv
			null, // username
			new Properties(), // props
			getSessionIdQuery(typeValues));
		// Each optional entry of typeValues is applied only when present, keeping the base class
		// defaults otherwise.
		addSuffix(suffix);
		if(typeValues != null){
			String resourcePrefix = (String)typeValues.get("resourcePrefix");
			GeneratedIdInvocation generatedIdHandler = (GeneratedIdInvocation)typeValues.get("generatedIdHandler");
			ExceptionHandler exceptionHandler = (ExceptionHandler)typeValues.get("exceptionHandler");
			Properties nameMap = (Properties)typeValues.get("nameMap");
			
			if(exceptionHandler != null){
				this.setExceptionHandler(exceptionHandler);
			}
			if(resourcePrefix != null){
				this.setResourcePrefix(resourcePrefix);
			}
			if(nameMap != null){
				this.setNameMap(nameMap);
			}
			if(generatedIdHandler != null){
				this.setGeneratedIdHandler(generatedIdHandler);
			}
		}
	}
	
	/**
	 *  Compute the " url" string
	 */
	private static String  buildURL(File logBase)
	{
		// For a log base of /data/log this yields "jdbc:derby:/data/log/dbms;create=true", so the
		// database is created on first connect.
		StringBuffer sb = new StringBuffer(128);
		sb.append("jdbc:derby:");
		sb.append(FileUtils.normalizePath(logBase.getAbsolutePath())).append("/").append("dbms");
		sb.append(";create=true");				
		return sb.toString();
	}
	
	private static String getSessionIdQuery(Map typeValues){
		String rc = null;
		if(typeValues != null){
			rc = (String)typeValues.get("sessionIdQuery");
		}
		return rc;
	}
	
	/**
	 * Looks up the log store's datasource of channel type 0.
	 */
	public static void main(String[] args) throws Exception {
		
		LogStore logStore = Execution.context().log().getLogStore();
		logStore.getDatasource(0);	
	}
}
