/*
 * Builds an HttpStartPoint from a settings map with "url", "cookies", "jump", "additionalDoc" and
 * "maxDepth" entries, setting the flags and depth only when present. A null value, a failed cast
 * or any other exception is wrapped in ConfigControllerException together with the original value.
 */
package com.renrevia.content.javahttp;

import com.renrevia.common.ILogConstants;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.List;
import java.util.Map;

public class HttpStartPointController implements Controller, ILogConstants,
		IConfigConstants {
	static {
		@SuppressWarnings("unused")
		String cvsid = "$Id: HttpStartPointController.java 42649 2012-06-18 16:26:55Z dev.b@corp.example $";
	}

	@Override
	public Object get(Object value) throws ConfigControllerException {
		HttpStartPoint field = null;
		try {
			if (value == null)
				throw new IncompleteConfigurationException("NULL_VALUE");
			Map values = (Map) value;
			String url = (String) values.get("url");
			List cookies = (java.util.List) values.get("cookies");

			// Cookies are passed through as given, so a missing entry leaves the start point's
			// empty default list.
			field = new HttpStartPoint(url, cookies);

			Boolean isJumpPage = (Boolean) values.get("jump");
			// Absent entries keep the defaults: not a jump page, not an additional document, and
			// depth -1.
			if (isJumpPage != null)
				field.setJump(isJumpPage.booleanValue());
			Boolean isAdditionalDoc = (Boolean) values.get("additionalDoc");
			if (isAdditionalDoc != null)
				field.setAdditionalDoc(isAdditionalDoc.booleanValue());
			Integer maxDepth = (Integer) values.get("maxDepth");
			if (maxDepth != null)
				field.setMaxDepth(maxDepth.intValue());
			return field;
		} catch (Exception ex) {
			throw new ConfigControllerException(value, ex);
		}
	}
}
