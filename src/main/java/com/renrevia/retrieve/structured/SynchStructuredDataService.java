/*
 * Provides a StructuredDataService whose only working member is getBundleFilter, a file filter
 * that keeps every directory and only files named KeyMap.FILE_NAME. Every evaluation, field
 * lookup, key-map, schema and collection method instead throws a RuntimeException, so no
 * structured data is reached through this class.
 */
package com.renrevia.retrieve.structured;

import com.renrevia.response.StructuredResult;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.RelativeWeights;
import com.renrevia.retrieve.index.WeightedTFIDFContributorSet;
import com.renrevia.util.i18n.Language;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class SynchStructuredDataService 
	implements StructuredDataService

	{
	private static final String revision =
		new String("$Id: SynchStructuredDataService.java 42649 2012-06-18 16:26:55Z builder@corp.example $") ;

	public SynchStructuredDataService()
		{
		}

	public StructuredResult evaluate( 
		final int slot, 
		final String combined,
		final String srcWhere,
		final Language lang,
		final String key,
		final String returnFields )
		throws StructuredException
		{
		throw new RuntimeException("Method not implemented!");
		}

	@Override
	public StructuredResult evaluate(int slot, String query,
			String condition, Language lang, String tableName,
			Collection columnMetaData, RelativeWeights ordinals,
			WeightedTFIDFContributorSet termContributors, String outputColumns)
			throws StructuredException
	{
		throw new RuntimeException("Method not implemented!");
	}

	@Override
	public Object[] getFieldValues(List fields, String table)
	throws StructuredException
	{
		throw new RuntimeException("Method not implemented!");
	}

	@Override
	public Object[] getFieldValues(List fields, String table,
			String whereClause) throws StructuredException
	{
		throw new RuntimeException("Method not implemented!");
	}

	public MatchLite evaluateCondition( 
		final String condition, 
		final String key )
		throws StructuredException
		{
		throw new RuntimeException("Method not implemented!");
		}

	public void extractKeyMaps( 
		final Collection keys )
		throws StructuredException
		{
		throw new RuntimeException("Method not implemented!");
		}

	public void saveKeyMap( 
		final KeyMap keyMap )
		throws StructuredException
		{
		throw new RuntimeException("Method not implemented!");
		}

	public Set getNumericKeys( final String key )
		throws StructuredException
		{
		throw new RuntimeException("Method not implemented!");
		}

	public Schema getSchemas()
		{
		throw new RuntimeException("Method not implemented!");
		}

	public List getStructuredCollections()
		{
		throw new RuntimeException("Method not implemented!");
		}
	
	public KeyMap getKeyMap( final String key )
		throws StructuredException
		{
		throw new RuntimeException("Method not implemented!");
		}

	public String getNavigationType( final String table ) 
		{
		throw new RuntimeException("Method not implemented!");
		}

	/**
	 * Accepting every non-file lets a directory walk descend into all subdirectories while keeping
	 * just key-map files: a directory named data is accepted, a file named data.xml is rejected,
	 * and a file whose name equals KeyMap.FILE_NAME is accepted.
	 */
	public FileFilter getBundleFilter() {
		return new FileFilter(){
			public boolean accept( File f )
				{
				// Starts true so anything that is not a regular file, including a path that does
				// not exist, is accepted.
				boolean rc = true;
				if ( f.isFile() )
					{
					// Exact, case-sensitive name comparison; the parent path plays no part, so a
					// key-map file at any depth passes.
					rc = f.getName().equals( KeyMap.FILE_NAME );
					}
				return rc;
				}
			};
		}
	}
