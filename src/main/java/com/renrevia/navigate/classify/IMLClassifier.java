/*
 * Classifies documents with an IML query expression held in a setting, wraps it in a scope
 * operator chosen by a second setting, and runs it over the configured collections. As a parasitic
 * classifier it also acts as a template: getClassifier substitutes a facet name for each [] in the
 * expression and returns a new instance with the same scope and collections. The validator checks
 * expressions when the setting is set, treating [] as a placeholder so that templates still parse.
 */
package com.renrevia.navigate.classify;

import com.renrevia.infra.RenreviaException;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLParseException;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationException;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.util.Setting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IMLClassifier extends UnstructuredClassifierAdapter implements Parasitic {

    static {
	new String ("$Id: IMLClassifier.java 42649 2012-06-18 16:26:55Z dev.one@mail.example $");
    }

    private static final long serialVersionUID = 8100L;

    public static final String IML_LABEL = "IML_EXPR";
    public static final String RESULT_SCOPE_LABEL = "RESULT_SCOPE";

    public static final String DOCUMENT = "DOCUMENT_SCOPE";
    public static final String TITLE = "TITLE_SCOPE";
    public static final String REFERENCE = "REFERENCE_SCOPE";
    public static final String SECTION = "SECTION_SCOPE";
    public static final String SUBTITLE = "SUBTITLE_SCOPE";
    public static final String SENTENCE = "SENTENCE_SCOPE";
    public static final String ARBITRARY = "ARBITRARY_SCOPE";

    /**
     * Accepts empty strings, parsable IML expressions and lists of them; the parse
     * exception is kept as the error.
     */
    public static final Setting.Validator IML_VALIDATOR =
	new Setting.Validator() {
	    // Strings pass when empty or when they parse. Lists pass only if every element passes,
	    // nested lists included. Any other value, null included, fails.
	    public boolean isValid(Object o) {
		if (o instanceof String) {
		    String iml = (String) o;
		    if ((iml == null) || (iml.equals(""))) {
			return true;
		    }
		    // Make sure to substitute strings for string tables
		    iml = iml.replaceAll("\\[\\]", "string");
		    try {
			IMLExpression.fromString(iml);
			return true;
		    }
		    catch (IMLParseException e) {
			// The parse exception is kept on the validator so the reason for rejection can be
			// reported.
			error = e;
			return false;
		    }
		}
		else if (o instanceof List) {
		    List l = (List) o;
		    for (int i=0; i<l.size(); i++) {
			if (isValid(l.get(i)) == false) {
			    return false;
			}
		    }
		    return true;
		}
		else {
		    return false;
		}
	    }
	};
    private static List sDocumentScopesList;
    private static Map defaultSettings;

    static {
	try {
	    defaultSettings = createDefaultSettings(new Setting[] { getIMLSetting(), getScopeSetting(), getCollectionsSetting() });
	}
	catch (NavigationException e) {
	    e.printStackTrace();
	}
    }
    
    static Setting getIMLSetting() {
	Setting setting = createSetting(IML_LABEL, null, "");
	setting.setValidator(IML_VALIDATOR);
	return setting;
    }
    
    public static List getDocumentScopesList() {
	// The list is built on the first call, and the same instance is returned afterwards.
	if (sDocumentScopesList == null) {
	    ArrayList scopes = new ArrayList();
	    scopes.add(new Setting.IdDisplayValue(DOCUMENT, getLabel(DOCUMENT)));
	    scopes.add(new Setting.IdDisplayValue(TITLE, getLabel(TITLE)));
	    scopes.add(new Setting.IdDisplayValue(REFERENCE, getLabel(REFERENCE)));
	    scopes.add(new Setting.IdDisplayValue(SECTION, getLabel(SECTION)));
	    scopes.add(new Setting.IdDisplayValue(SUBTITLE, getLabel(SUBTITLE)));
	    scopes.add(new Setting.IdDisplayValue(SENTENCE, getLabel(SENTENCE)));
	    scopes.add(new Setting.IdDisplayValue(ARBITRARY, getLabel(ARBITRARY)));	    
	    sDocumentScopesList = scopes;
	}
	return sDocumentScopesList;
    }
    
    static Setting getScopeSetting() {
	// DOCUMENT is the default scope.
	return createSetting(RESULT_SCOPE_LABEL, getDocumentScopesList(), null, DOCUMENT);
    }
    
    protected Map getDefaultSettings() {
	return defaultSettings;
    }
    
    public IMLClassifier() {
    }
    
    public IMLClassifier(String iml, String scope) {
	setSetting(IML_LABEL, iml);
	setSetting(RESULT_SCOPE_LABEL, scope);
    }

    protected String getID() {
	return "IML";
    }
    
    /**
     * Only document, reference and title scopes give whole-document results; every other value,
     * ARBITRARY included, counts as range based.
     */
    public boolean rangeBased() {
	String scope = (String) getSetting(RESULT_SCOPE_LABEL);
	if (scope.equals(DOCUMENT) || scope.equals(REFERENCE) || scope.equals(TITLE)) {
	    return false;
	}
	else {
	    return true;
	}
    }
    
    public boolean isAdHoc() { return false; }

    /**
     * Returns true indicating this Classifier is only applied for advanced search.
     */
    public boolean isAdvanced() { return true; }
    
    public MatchLite classify(String type) throws RenreviaException {
	String exprStr = (String) getSetting( IML_LABEL );
	String scope = (String) getSetting(RESULT_SCOPE_LABEL);
	// Each scope wraps the expression in its operator, so expression foo with SENTENCE scope
	// becomes SENT(foo); ARBITRARY, or any unlisted value, leaves the expression unwrapped.
	if (scope.equals(DOCUMENT)) {
	    exprStr = "DOC(" + exprStr + ")";
	}
	else if (scope.equals(SECTION)) {
	    exprStr = "SECTION(" + exprStr + ")";
	}
	else if (scope.equals(SENTENCE)) {
	    exprStr = "SENT(" + exprStr + ")";
	}
	else if (scope.equals(TITLE)) {
	    exprStr = "TITLE(" + exprStr + ")";
	}
	else if (scope.equals(SUBTITLE)) {
	    exprStr = "SUBTITLE(" + exprStr + ")";
	}
	else if (scope.equals(REFERENCE)) {
	    exprStr = "REFERENCE(" + exprStr + ")";
	}
	List collections = getConfiguredCollections(type);
	return executeIML(exprStr, collections);	
    }

    // Builds a classifier by substituting the facet name for "[]" in the expression.

    public Classifier getClassifier(Facet facet, int depth)
	throws NavigationException {
	return getClassifier(facet.getOriginalName());
    }

    /**
     * Builds the substituted classifier from a raw name.
     */
    public Classifier getClassifier(String str)
	throws NavigationException {
	String exprStr = (String) getSetting( IML_LABEL );
	String scope = (String) getSetting(RESULT_SCOPE_LABEL);
	StringBuffer sb = new StringBuffer();
	// The name is escaped for use as a replaceAll replacement. Backslash and dollar come out
	// literally, and a double quote comes out preceded by a backslash, so a"b yields a\"b inside
	// the expression.
	for (int i=0; i<str.length(); i++) {
	    char c = str.charAt(i);
	    switch (c) {
	    case '\\': {
		sb.append("\\\\");
		break;
	    }
	    case '$': {
		sb.append("\\$");
		break;
	    }
	    case '"': {
		sb.append("\\\\\"");
		break;
	    }
	    default: {
		sb.append(c);
		break;
	    }
	    }
	}
	str = sb.toString();
	// If the replacement throws StringIndexOutOfBoundsException, both strings are printed and null
	// is returned, so callers must allow for a null classifier.
	try {
	    exprStr = exprStr.replaceAll("\\[\\]", str);
	} catch (StringIndexOutOfBoundsException e) {
	    System.out.println(str + " " + exprStr);
	    return null;
	}
	IMLClassifier imlClassifier = new IMLClassifier( exprStr, scope );
        // The new classifier gets the same COLLECTIONS value, so it searches the same collections
        // as this one.
        imlClassifier.setSetting("COLLECTIONS", (List)getSetting("COLLECTIONS") );
	return imlClassifier;
    }
    
}
