/*
 * Looks up a configured OntologyMatcher by locale, falling back first to the locale's base
 * language and then to the entry under DEFAULT. It returns a clone, so each caller gets its own
 * instance.
 */
package com.renrevia.dictionary.ontology.match;

import com.renrevia.util.i18n.Language;

import java.util.Map;

public class Matchers {
	public static final String DEFAULT = "default";
	
	private Map _matchers;
	
	public Matchers(Map map) {
		_matchers = map;
	}
	
	public OntologyMatcher getMatcher(String locale) {
		OntologyMatcher matcher = (OntologyMatcher) _matchers.get(locale);
		
		if (matcher == null) {
			matcher = (OntologyMatcher) _matchers.get(Language.decode(locale).getBase());
			
			if (matcher == null) {
				matcher = (OntologyMatcher) _matchers.get(DEFAULT);
			}
		}
		
		if (matcher != null) {
			try {
				// If cloning fails the exception is dropped and the shared stored instance is
				// returned; null is returned when no key matched.
				matcher = (OntologyMatcher) matcher.clone();
			} catch (CloneNotSupportedException e) {
			}
		}
		
		return matcher;
	}
}
