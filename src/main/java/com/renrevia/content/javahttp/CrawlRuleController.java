/*
 * Builds a CrawlRule from a configuration Map with "mime-type", "mime-subtype", "allow", "minsize"
 * and "maxsize" entries. Unlike the Basic Auth controller, it rejects a null value instead of
 * returning null.
 */
package com.renrevia.content.javahttp;

import com.renrevia.common.ILogConstants;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.Map;

public class CrawlRuleController implements Controller, ILogConstants, IConfigConstants {
	static {
		String RCSID = "$Id: CrawlRuleController.java 42649 2012-06-18 16:26:55Z dev2@corp.example $";
	}
	
	public Object get(Object value) throws ConfigControllerException {
		CrawlRule rule = null;
		try {
			if (value == null) 
				throw new IncompleteConfigurationException("NULL_VALUE");
			Map values = (Map)value;
			String mimeType = (String)values.get("mime-type");
			String mimeSubType = (String)values.get("mime-subtype");
			// The allow, minsize and maxsize entries must be present: a missing one unboxes null
			// and throws NullPointerException, which the catch wraps. Negative sizes are
			// normalized by the CrawlRule constructor; for example, minsize -5 becomes 0 and
			// maxsize -1 becomes Integer.MAX_VALUE.
			boolean allow = ((Boolean)values.get("allow")).booleanValue();
			int minSize = ((Integer)values.get("minsize")).intValue();
			int maxSize = ((Integer)values.get("maxsize")).intValue();
			rule = new CrawlRule(mimeType, mimeSubType, minSize, maxSize, allow);
		}
		catch (Exception ex) {
			throw new ConfigControllerException(value, ex);
		}
		return rule;
	}
}
