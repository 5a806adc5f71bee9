package com.renrevia.infra.trnsp;

import java.io.File;
import java.io.IOException;

public interface DirectoryAwareService
{
	/**
	 * Gets a file stored in the service's data directory.
	 */
	public File getDataFile( String fileName )
		throws IOException;
}
