package com.renrevia.dictionary.intents.impl;

import com.renrevia.dictionary.DictionaryServiceManagerAdapter;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.RenreviaException;
import com.renrevia.userdata.domain.DomainDataServiceClient;

import java.util.Map;

/**
 * Creates the "intentService" ({@link IntentServiceImpl}) from its configuration; the optional
 * entry "minimum-intent-score" (0 to 1) sets the lowest score an intent can have.
 */
public class IntentServiceManager
	extends DictionaryServiceManagerAdapter
{
	private static final String MINIMUM_SCORE = "minimum-intent-score";

	public IntentServiceManager()
	{
	}

	protected Object newInstance(DomainDataServiceClient client, Map domainLists,
								 Map config, ExecutionMode mode)
		throws RenreviaException
	{
		// Without the entry the minimum is 0; a value that is not a number throws
		// NumberFormatException, and no service is created.
		double minimum = 0;
		Object value = config == null ? null : config.get(MINIMUM_SCORE);
		if (value != null)
			minimum = Double.parseDouble(value.toString());
		return new IntentServiceImpl(client, domainLists, minimum);
	}
}
