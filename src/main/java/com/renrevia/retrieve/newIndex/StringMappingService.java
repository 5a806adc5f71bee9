package com.renrevia.retrieve.newIndex;

public interface StringMappingService
{

	/**
	 * Used to map Global to Local
	 * 
	 * @param baseDirectory
	 * @param stringTablesDirectory
	 * @return
	 */
	public boolean processMappings(String baseDirectory, String stringTablesDirectory);

}
