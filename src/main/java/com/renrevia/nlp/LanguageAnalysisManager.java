/*
 * Service factory built on DictionaryServiceManagerAdapter; its newInstance override builds a
 * LanguageAnalysisService from the domain-data client and domain map, leaving the properties and
 * execution mode unused.
 */
package com.renrevia.nlp;

import com.renrevia.dictionary.DictionaryServiceManagerAdapter;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.RenreviaException;
import com.renrevia.userdata.domain.DomainDataServiceClient;

import java.util.Map;

/**
 * A service factory for LanguageAnalysis services.
 */
public class LanguageAnalysisManager extends DictionaryServiceManagerAdapter
{
	@SuppressWarnings("unused")
	private static final String __ident = "$Revision: 1.1.2.1 $";

	@Override
	protected Object newInstance (DomainDataServiceClient client, Map domains, Map properties, ExecutionMode mode) throws RenreviaException
	{
		return new LanguageAnalysisService (client, domains);
	}

}
