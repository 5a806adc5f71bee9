package com.renrevia.dictionary.intents;

import com.renrevia.dictionary.DictionaryException;
import com.renrevia.infra.Execution;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.domain.Domain;

import java.util.Iterator;

/**
 * Converts between intent names and their match variables.
 */
public class IntentUtil {

	private static final String VAR_PREFIX = "INTENT_";
	private static final String GLOBAL_VAR_PREFIX = "#INTENT_";
	
	public static String getVariable(String name) {
		
		// For example, "Reset password" becomes "#INTENT_RESET_PASSWORD".
		return (GLOBAL_VAR_PREFIX + name.replaceAll(" ", "_")).toUpperCase();
	}
	
	public static Intent getIntentFromVariable(String variable) throws DictionaryException {
		
		// Only the prefix without '#' is matched here, so the output of getVariable is rejected.
		if (!variable.startsWith(VAR_PREFIX)) return null;
		// Underscores turn back into spaces but the case is kept, e.g. "INTENT_RESET_PASSWORD"
		// becomes "RESET PASSWORD".
		String name = variable.substring(VAR_PREFIX.length()).replaceAll("_", " ");
		return Execution.context().intents().getIntentByName(name);
	}

	/**
	 * The domain new customer objects (answers, hierarchies) are created in: the first domain of
	 * the COMPANY layer, or null if there is none.
	 */
	public static Domain getDefaultCustomerIntentDomain() throws IntentException {
		return getFirstDomain(Domain.COMPANY);
	}

	/**
	 * The domain new intents are created in: the first domain of the BASE layer, or null if there
	 * is none.
	 */
	public static Domain getDefaultBaseIntentDomain() throws IntentException {
		return getFirstDomain(Domain.BASE);
	}

	private static Domain getFirstDomain(String layer) throws IntentException {
		try {
			for (Iterator i = Execution.context().domainDataService().getAll(Domain.TYPE); i.hasNext(); ) {
				Domain d = (Domain) i.next();
				if (layer.equals(d.getLayer())) return d;
			}
			return null;
		} catch (UserDataException e) {
			throw new IntentException(e);
		}
	}
}
