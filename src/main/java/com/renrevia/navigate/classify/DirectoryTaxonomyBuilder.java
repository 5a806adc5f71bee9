package com.renrevia.navigate.classify;

import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationException;
import com.renrevia.util.Setting;

import gnu.trove.THashMap;
import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A {@link StringTaxonomyBuilder} that creates a folder like taxonomy from the URL field of the documents.
 * Each URL is split on the configured {@link DirectoryTaxonomyBuilder#SEPARATOR} and every part of the path
 * becomes a level in the taxonomy.<p>
 * URLs that do not start with {@link DirectoryTaxonomyBuilder#PREFIX} are skipped; for the others the prefix
 * is removed before the path is split.<p>
 * Parts of the URL can be altered by giving a list of regular expressions (via
 * {@link DirectoryTaxonomyBuilder#REGEXPS}) together with a list of replacement strings (via
 * {@link DirectoryTaxonomyBuilder#REPLACEMENTS}). Each expression is applied in order and its matches are
 * replaced by the replacement at the same position; an empty replacement drops the match. Expressions without
 * a matching replacement are not applied.<p>
 * The final item of the path is only used as a taxonomy level when
 * {@link DirectoryTaxonomyBuilder#INCLUDE_LAST} is set to 'True'.
 *
 * @see DirectoryTaxonomyBuilder#PREFIX
 * @see DirectoryTaxonomyBuilder#REGEXPS
 * @see DirectoryTaxonomyBuilder#REPLACEMENTS
 * @see DirectoryTaxonomyBuilder#INCLUDE_LAST
 * @see DirectoryTaxonomyBuilder#SEPARATOR
 */
public class DirectoryTaxonomyBuilder extends StringTaxonomyBuilder{


    static {
	new String ("$Id: DirectoryTaxonomyBuilder.java 42649 2012-06-18 16:26:55Z dev.one@mail.example $");
    }

    private static Map DEFAULTS = getLocalDefaultSettings();
    static {
	DEFAULTS.put(DirectoryTaxonomyBuilder.PREFIX, createSetting(DirectoryTaxonomyBuilder.PREFIX, ""));
	DEFAULTS.put(DirectoryTaxonomyBuilder.REGEXPS, createSetting(DirectoryTaxonomyBuilder.REGEXPS, new ArrayList(), true));
	DEFAULTS.put(DirectoryTaxonomyBuilder.INCLUDE_LAST, createSetting(DirectoryTaxonomyBuilder.INCLUDE_LAST, Boolean.FALSE, true));
	DEFAULTS.put(DirectoryTaxonomyBuilder.SEPARATOR, createSetting(DirectoryTaxonomyBuilder.SEPARATOR, "/", true));
       	Setting replSetting = createSetting(DirectoryTaxonomyBuilder.REPLACEMENTS, new ArrayList(), true);
	replSetting.setEmptyEntryOK( true );
	DEFAULTS.put( DirectoryTaxonomyBuilder.REPLACEMENTS, replSetting);
    }
    
    /**
       The label key of this builder.
    */
    public static final String ID = "DIRECTORY_TAXONOMY_BUILDER";
    
    /**
       This key represents the string sequence to remove when building the taxonomy. For
       example, if "http://" is removed from all URLs, adding that string here would decrease
       the depth of each taxonomy path. URLs that do not start with this string are skipped.
    */
    public static final String PREFIX = "PREFIX";
    
    /**
       A list of regular expressions which <i>match</i> portions of the URL which should be
       altered. The matches are replaced by the entry at the same position in the
       {@link DirectoryTaxonomyBuilder#REPLACEMENTS} list.
     */
    public static final String REGEXPS = "REGEXPS";
    
    /**
       The second half of the REGEXPS feature.  The list of replacements should directly
       map to the list of regular expressions. The items below this key will be used to replace
       portions of the URL which match the corresponding regular expressions.
     */
    public static final String REPLACEMENTS = "REGEXP_REPLACEMENTS";
    
    /**
       Determines whether the last item in the string separated list (splitting based on the
       {@link DirectoryTaxonomyBuilder#SEPARATOR}) is included in taxonomy or not. The important
       thing to realize is that if not, then when a user clicks on the leaf a filter will
       be applied, but no further navigation options will be available (since there would be no
       subfacets.
     */
    public static final String INCLUDE_LAST = "INCLUDE_LAST";

    /**
       The regular expression the URL path is split on.  The default value is '/' (a front slash).
    */
    public static final String SEPARATOR = "SEPARATOR";


    public DirectoryTaxonomyBuilder() {
	super();
    }

    public Map getDefaultSettings() {
	return DEFAULTS;
    }

    public void createTaxonomy(TIntArrayList ids, List[] values, Set types,
			       Facet facet, List structuredColumns)
	throws NavigationException {
	List urls = values[0];
	String prefix = (String) getSetting(PREFIX);
	String separator = getStringSetting(SEPARATOR);
	// Copied so the compiled matchers can replace the pattern strings in place without altering
	// the stored setting list.
	List matchers = new ArrayList((List) getSetting(REGEXPS));
	List replacements = (List) getSetting(REPLACEMENTS);
	for (int i=0; i<matchers.size(); i++) {
	    Pattern p = Pattern.compile((String) matchers.get(i));
	    // One matcher per expression is built once and reset for each URL in fixURL, so patterns
	    // are not recompiled per document.
	    matchers.set(i, p.matcher(""));		
	}
	Map taxonomy = new THashMap();
	for (int i=0; i<urls.size(); i++) {
	    String url = (String) urls.get(i);
	    // fix the url
	    url = fixURL(matchers, replacements, url, prefix);
	    if (url.equals("")) {
		continue;
	    }
	    // add elements of the path to the taxonomy as maps
	    String[] path = url.split( separator );
	    Map map = taxonomy;
	    // Without INCLUDE_LAST the last part is left out; for "a/b/page.html" only "a" and "b"
	    // become levels. A one-part path gives length 0, so its ids sit at the root.
	    int length = (getBooleanSetting( INCLUDE_LAST )) ? path.length : path.length-1;
	    for (int j=0; j<length; j++) {
		String dir = path[j];
		dir = dir.trim();
		// Blank parts, as from "a//b" or a leading separator, are skipped so they never create an
		// unnamed level.
		if (dir.equals("")) {
		    continue;
		}
		Map newMap = (Map) map.get(dir);
		if (newMap == null) {
		    newMap = new THashMap();
		    map.put(dir, newMap);
		}
		map = newMap;
	    }
	    // at the leaf, set the key to the empty string, object to the index list
	    TIntArrayList list = (TIntArrayList) map.get("");
	    if (list == null) {
		list = new TIntArrayList();
		map.put("", list);
	    }
	    // ids and values[0] are parallel lists, so index i of the URL picks the matching document
	    // id.
	    list.add(ids.get(i));
	}
	super.createTaxonomyFacets(taxonomy, facet, types, structuredColumns);
    }

    /**
     * Returns "" when the URL does not start with prefix. An empty prefix matches every URL.
     * Replacements run in list order, each on the output of the one before.
     */
    private static String fixURL(List matchers, List replacements, String url, String prefix) {
	if (url.startsWith(prefix)) {
	    url = url.substring(prefix.length());
	}
	else {
	    return "";
	}
	if ((matchers != null) && (replacements != null)) {
	    int matchersSize = matchers.size();
	    int replacementsSize = replacements.size();
	    // Stops at the shorter list, so extra expressions or extra replacements are ignored.
	    for (int i=0; (i<matchersSize) && (i<replacementsSize); i++) {
		Matcher m = (Matcher) matchers.get(i);
		m.reset(url);
		// The replacement is a Matcher replacement string, so '$' and '\' in it are treated as
		// group references and escapes.
		url = m.replaceAll((String) replacements.get(i));
	    }
	}
	return url;
    }

    public String toString() {
	return getLabel(ID);
    }
}
