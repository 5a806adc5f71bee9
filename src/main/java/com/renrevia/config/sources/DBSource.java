/*
 * A DAGSource over a Datasource that cannot be written: both save variants throw
 * ConfigReadOnlyException for any source or id, so every save through it fails.
 */
package com.renrevia.config.sources;

import com.renrevia.config.ConfigException;
import com.renrevia.config.ConfigReadOnlyException;
import com.renrevia.config.Source;
import com.renrevia.util.sql.Datasource;

public class DBSource extends DAGSource {
	
	static {
		String id = new String("$Id: DBSource.java 42649 2012-06-18 16:26:55Z author@company.example $");
	}
	
   private static final long serialVersionUID = 8100L;

   public DBSource( Datasource ds, String id ) throws ConfigException {
   }

   public void save( String id ) throws ConfigException {
      throw new ConfigReadOnlyException( );
   }

   public void save( Source source, String id ) throws ConfigException {
      throw new ConfigReadOnlyException( );
   }

   public static void create( Datasource ds ) throws ConfigException {
   }
}
