package com.renrevia.dictionary.ontology.impl;

import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.impl.SynchDomainDataService;
import com.renrevia.util.io.FileUtils;

import java.io.File;
import java.io.FileFilter;

/**
 * Synchronization service whose bundles hold only the ontology revision directories.
 */
public class SynchOntologyDomainDataServiceImpl extends SynchDomainDataService
{

	static
	{
		new String("$Id: SynchOntologyDomainDataServiceImpl.java 42649 2012-06-18 16:26:55Z jdoe@mail.example $");
	}

	
	/**
	 * Provide the file filter for domain-specific directories
	 */
	@Override
	public FileFilter getBundleFilter()
	{
		// Non-directory files always pass; only directories are filtered.
		return new FileFilter()
		{
			String _revisionedDir = OntologyDomainDataServiceImpl.ONTOLOGY_BASE_DIR+"/revision";
			@Override
			public boolean accept(File file)
			{
				boolean rc = true;
				if (file.isDirectory())
				{
					String name = file.getName().toLowerCase();
					// The name is lowercased first, so ".svn" matches in any case.
					if (name.equals(".svn"))
						rc = false;
					else
					{
						// The match uses the normalized path so the '/'-separated marker works
						// regardless of the platform separator.
						String normalizedPath = FileUtils.normalizePath(file);
						//
						// Specific to dictionary - only include directory content if its path 
						// includes 'ontology/revision' as the revisioned content.
						//
						if (normalizedPath.endsWith(_revisionedDir) || normalizedPath.indexOf(_revisionedDir)>=0)
						{
							
							// files dirs (exceptions)
							if (normalizedPath.indexOf("_CONFLICTS")>=0 ||
								normalizedPath.indexOf("_FIND")>=0 ||
								normalizedPath.indexOf(DomainDataService.cacheName)>=0)
							{
								// Conflict, find and cache directories are excluded even inside
								// the revision tree.
								rc = false;							
							}
						}
						else
						{
							// Not a revisioned directory path - skip.
							rc = false;	
						}						
					}
				}
				return rc;
			}
		};
	}

}
