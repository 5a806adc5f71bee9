/*
 * Turns one converter's configuration map into a ready Converter, applying name, temp directory,
 * subclass settings, resource location, preserve flag and error limit to the instance stored under
 * "class". It also builds the input-to-output DocumentType table that Converter.returns reads:
 * every docType first maps to DTDXML, then docTypeFunnels entries may remap them.
 */
package com.renrevia.prep;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConverterController implements Controller, IPrepConstants {

	/**
	 * Rejects an input that maps to itself, DTDXML excepted, so DTDXML to DTDXML is accepted.
	 */
	private static final void setIOMappings( Map ioMappings, Collection inputs, DocumentType output )
	throws ConfigControllerException
	{
		Iterator it = inputs.iterator();
		while( it.hasNext() )
		{
			DocumentType input = (DocumentType) it.next();
			if( input == output && input != DocumentType.DTDXML )
				throw new ConfigControllerException( PREP_DOCTYPE_IO_LOOP );

			// a later mapping replaces an earlier one for the same input
			ioMappings.put( input, output );
		}
	}

	@Override
	public Object get( Object value ) throws ConfigControllerException
	{
		Map config = (Map) value;

		Converter converter = (Converter) config.get( "class" );
		String name = (String) config.get( "name" );
		// Name is set first because setTempDirectory logs it when it creates the directory.
		converter.setName( name );
		Map converterConfig = (Map) config.get( "config" );

		String tempDirectory = (String) config.get( "tempDirectory" );
		if ( tempDirectory != null )
			converter.setTempDirectory(
				Execution.context().getDataPath( tempDirectory ) );

		if( converterConfig != null )
		{
			try {
				// Runs before setIOMappings, so a subclass config that calls returns or
				// getRegisteredDocumentTypes would hit a null mapping table.
				converter.config( converterConfig );
			}
			catch ( Exception e ) {
				throw new ConfigControllerException( value, e );
			}
		}
		
		String resourceLocation = (String) config.get( "resourceLocation" );
		if(resourceLocation != null)
		{
			converter.setResourceLocation(resourceLocation);
		}

		List docTypes = (List) config.get( "docTypes" );
		// Missing or empty docTypes aborts configuration, with the key "docTypes" in the
		// exception.
		if( docTypes == null || docTypes.size() == 0 )
			throw new ConfigControllerException( "docTypes" );

		// by default every configured docType converts to DTDXML
		HashMap ioMappings = new HashMap();
		setIOMappings( ioMappings, docTypes, DocumentType.DTDXML );

		// docTypeFunnels config enables more complex Converters
		List funnels = (List) config.get( "docTypeFunnels" );
		if( funnels != null )
		{
			Iterator it = funnels.iterator();
			while( it.hasNext() )
			{
				Map map = (Map) it.next();
				// default converter output to DTDXML
				DocumentType output = (DocumentType) map.get( "output" );
				if( output == null )
					output = DocumentType.DTDXML;
				else if( output == DocumentType.UNKNOWN )
					throw new ConfigControllerException( output );

				List inputs = (List) map.get( "inputs" );
				// An entry without inputs applies to all docTypes: with docTypes [A, B] and a
				// funnel {output: C}, A and B both end up mapped to C instead of DTDXML.
				if( inputs == null || inputs.size() == 0 )
					inputs = docTypes;

				setIOMappings( ioMappings, inputs, output );
			}
		}
		converter.setIOMappings( ioMappings );

		Boolean preserve = (Boolean) config.get( "preserve" );
		if( preserve != null )
			converter.setPreserve( preserve );

		Integer maxErrors = (Integer) config.get( "maxErrors" );
		// Converter.shouldProcess treats a value below 1 as no error limit.
		if( maxErrors != null )
			converter.setMaxErrors( (int) maxErrors );

		return converter;
	}
}
