package com.renrevia.prep;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Controller;
import com.renrevia.config.Key;
import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;
import com.renrevia.prep.embedded.EmbeddedContentProcessor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The controller for <code>Preprocessor</code> implementations.  Given
 * a configuration (provided in a Map), this controller will instantiate
 * and provide a <code>PreprocessorImpl</code>.  
 * <p>Input configuration parameters:
 * <li>dtd: the filename for the DTD that the preprocessor should
 * attempt to attach to IQXML output.
 * <li>maxErrors: the number of errors that the preprocessor will tolerate
 * when processing a doctype through a given converter before escalating 
 * the problem
 * <li>embeddedContentProcessor: the processor for embedded content
 * <li>preprocessingFilter: an optional filter applied around conversion
 */
public class PreprocessorController
implements Controller
{
	/**
	 * The controller factory method.
	 * @param obj the configuration Map
	 * @return an instance of the requested <code>Preprocessor</code> implementation
	 */
	@Override
	public Object get( Object obj )
		throws ConfigControllerException
	{
		// Expects a Map; any other object fails the cast with a ClassCastException.
		Map config = (Map)obj;

		PreprocessorImpl preprocessor = new PreprocessorImpl();

		String dtd = (String) config.get("dtd");
		Map registry = createRegistry();
		
		preprocessor.setConverterRegistry(registry);
		// A missing maxErrors entry yields null, which fails on unboxing if setMaxErrors takes an
		// int.
		Integer maxErrors = (Integer) config.get("maxErrors");
		EmbeddedContentProcessor proc = (EmbeddedContentProcessor)config.get("embeddedContentProcessor");
		PreprocessingFilter prepFilter = (PreprocessingFilter)config.get("preprocessingFilter");
		preprocessor.setDTD(Execution.context().getProductPath(dtd));
		preprocessor.setMaxErrors(maxErrors);
		preprocessor.setEmbeddedContentProcessor(proc);
		// The filter is optional; without it the preprocessor keeps its own default.
		if (prepFilter != null)  {
			preprocessor.setPreprocessingFilter(prepFilter);
		}
		
		return preprocessor;
	}

	/**
	 * Maps each document type to the converter registered for it; when two converters claim a
	 * type, the one iterated later wins.
	 */
	private static final Map createRegistry()
		throws ConfigControllerException
	{
		Map converters = null;
		try { converters = (Map)Execution.context().config().get(
			new Key("choices.converter")
		); }
		catch ( ConfigException e )  {  throw new ConfigControllerException(e); }
        
        // If we didn't load converters, return an empty map
        if ( converters == null )
        {
            // An immutable empty map; the preprocessor then has no converters.
            return Collections.EMPTY_MAP;
        }

		HashMap registry = new HashMap();
		Iterator i = converters.entrySet().iterator();
		while ( i.hasNext() )
			{
			Map.Entry entry = (Map.Entry)i.next();
			Converter c = (Converter)entry.getValue();
			Collection docTypes = c.getRegisteredDocumentTypes();
			Iterator j = docTypes.iterator();
			while ( j.hasNext() )
			{
				DocumentType dt = (DocumentType)j.next();
                registry.put(dt,c);
			}
		}
		return registry;
	}
}
