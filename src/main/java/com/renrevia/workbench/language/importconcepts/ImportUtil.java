package com.renrevia.workbench.language.importconcepts;

import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.language.ontology.OntologyKit;
import com.renrevia.workbench.util.BufferedMessages;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for importing dictionaries and concept files written by older releases:
 * <ul>
 * <li>8.0 concept names have three parts, name, part of speech and sense ("bank.noun.2" or
 * "bank.noun:2"); the concept is the first part, made a valid concept name;</li>
 * <li>single-language dictionaries (SLD) name languages by older names and codes, which the
 * current languages know as aliases: they are replaced by the current label (e.g. "English")
 * and code (the language's name);</li>
 * <li>concepts renamed when an SLD's concepts were imported (kept by
 * ImportConceptFile.saveUpdatedSldToMldConceptNameMap) are renamed in the dictionary's IML
 * (&lt;concept&gt; references); references to concepts the dictionary lacks are collected as
 * missing, or deprecated when the concept was deleted.</li>
 * </ul>
 * Text that is not in an old form is returned unchanged.
 */
public final class ImportUtil
{
    /** where the SLD to MLD concept name map is kept between imports */
    static final Preferences CONCEPT_NAME_MAP_NODE =
        Preferences.userNodeForPackage(ImportUtil.class).node("sldToMldConceptNames");

    /**
     * The first part is reluctant, so it ends at the first separator that lets the rest match.
     * "bank.noun.2" gives bank, noun and 2; "a.b.verb:3" gives a.b, verb and 3.
     */
    private static final Pattern THREE_PART_NAME =
        Pattern.compile("(.+?)[.:](noun|verb|adj|adv|any)[.:]([0-9]+)");

    /**
     * References starting with '/', '!' or '?' are left alone, so closing tags, comments and
     * processing instructions are not taken as concepts.
     */
    private static final Pattern RAW_REFERENCE = Pattern.compile("<([^<>/!?][^<>]*)>");
    private static final Pattern ESCAPED_REFERENCE = Pattern.compile("&lt;([^/!?].*?)&gt;");
    /**
     * The back reference \2 makes the closing tag match the opening one. Groups 1 and 4 are kept
     * and group 3 is replaced.
     */
    private static final Pattern XML_LANGUAGE_ELEMENT =
        Pattern.compile("(<(language|lang|locale)>)([^<]*)(</\\2>)");
    private static final Pattern XML_LANGUAGE_ATTRIBUTE =
        Pattern.compile("(\\b(language|lang|locale)=\")([^\"]*)(\")");

    /**
     * Collected across calls until resetConceptCounts.
     */
    private static Set sMissingConcepts = new TreeSet();
    private static Set sDeprecatedConcepts = new TreeSet();
    private static Map sConceptNameMap = null;

    private ImportUtil()
    {
    }

    /**
     * Whether the name is an 8.0 three-part concept name.
     */
    public static boolean isVersion80(String pName)
    {
        return pName != null && THREE_PART_NAME.matcher(pName.trim()).matches();
    }

    /**
     * The name, part of speech and sense of an 8.0 name; a name in no such form is its own first
     * part, the others null.
     */
    public static String[] parseThreePartName(String pName)
    {
        Matcher m = THREE_PART_NAME.matcher(pName == null ? "" : pName.trim());
        if (m.matches())
            return new String[] { m.group(1), m.group(2), m.group(3) };
        // The first part is the name as given, untrimmed, or null for null.
        return new String[] { pName, null, null };
    }

    /**
     * The name as a valid concept name: characters a concept name may not have become '_'.
     */
    public static String transformConceptName(String pName)
    {
        if (pName == null)
            return null;
        String name = pName.trim();
        StringBuffer sb = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            sb.append(OntologyKit.isConceptNameValid(String.valueOf(c)) ? c : '_');
        }
        return sb.toString();
    }

    private static Language decode(String pValue)
    {
        if (pValue == null || pValue.trim().length() == 0)
            return null;
        try
        {
            return Language.decode(pValue.trim());
        }
        catch (Exception ex)
        {
            // A value that Language cannot decode is returned unchanged by the callers.
            return null;
        }
    }

    /**
     * A language name of an SLD as the current label; "Any", a current label and an unknown name
     * are returned unchanged.
     */
    public static String replaceSlldNamesWithMlldNames(String pName)
    {
        if (pName == null || pName.trim().equals("Any"))
            return pName;
        Language language = decode(pName);
        return language != null ? language.getLabel() : pName;
    }

    /**
     * A language code of an SLD as the current code (the language's name); an unknown code is
     * returned unchanged.
     */
    public static String replaceSlldCodesWithMlldCodes(String pCode)
    {
        Language language = decode(pCode);
        return language != null ? language.getName() : pCode;
    }

    private static boolean looksLikeCode(String pValue)
    {
        String v = pValue.trim();
        // "en" and "en_US" count as codes; "English" counts as a name.
        return v.length() == 2 || v.indexOf('_') > 0;
    }

    /**
     * The language and locale values (elements and attributes named language, lang or locale)
     * of an XML text: codes become current codes, names current labels.
     */
    public static String replaceSlldNamesCodesWithMlldNamesCodes(String pXml)
    {
        if (pXml == null)
            return null;
        String xml = replaceValues(XML_LANGUAGE_ELEMENT, pXml);
        return replaceValues(XML_LANGUAGE_ATTRIBUTE, xml);
    }

    private static String replaceValues(Pattern pPattern, String pText)
    {
        Matcher m = pPattern.matcher(pText);
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            String value = m.group(3);
            String replaced = looksLikeCode(value) ? replaceSlldCodesWithMlldCodes(value)
                                                   : replaceSlldNamesWithMlldNames(value);
            // quoteReplacement keeps '$' and '\' in a value from being read as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + replaced + m.group(4)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * The SLD to MLD concept name map (old name to new name), read from the preferences once per
     * import.
     */
    static synchronized Map getConceptNameMap()
    {
        // The map is read once and cached until resetCustomerMaps. When the preferences cannot be
        // read, an empty map is kept for the rest of the import.
        if (sConceptNameMap == null)
        {
            sConceptNameMap = new HashMap();
            try
            {
                String[] keys = CONCEPT_NAME_MAP_NODE.keys();
                for (int i = 0; i < keys.length; i++)
                    sConceptNameMap.put(keys[i], CONCEPT_NAME_MAP_NODE.get(keys[i], keys[i]));
            }
            catch (BackingStoreException ex)
            {
                // no map kept: names stay as they are
            }
        }
        return sConceptNameMap;
    }

    /**
     * Keeps concept renames for later dictionary imports.
     */
    static synchronized void putConceptNames(Map pRenames)
    {
        for (java.util.Iterator i = pRenames.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry e = (Map.Entry) i.next();
            CONCEPT_NAME_MAP_NODE.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            // The cache is updated too, so this run sees the renames without reading the
            // preferences again.
            getConceptNameMap().put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        try
        {
            CONCEPT_NAME_MAP_NODE.flush();
        }
        catch (BackingStoreException ex)
        {
            // kept for this process only
        }
    }

    /**
     * Renames the concept references of a dictionary text (IML: &lt;name&gt;; in XML text the
     * escaped &amp;lt;name&amp;gt;) by the SLD to MLD concept name map, and reports each
     * reference to a concept the dictionary lacks (missing, or deprecated when deleted).
     */
    public static String dictionaryReplaceSldNamesWithMldNames(String pText, String pMsgPrefix, BufferedMessages pMessages)
    {
        if (pText == null)
            return null;
        String trimmed = pText.trim();
        // Text that starts with '<' and has a closing tag counts as XML with escaped references;
        // "<a> and <b>" alone counts as IML.
        boolean xml = trimmed.startsWith("<") && trimmed.indexOf("</") > 0;
        Matcher m = (xml ? ESCAPED_REFERENCE : RAW_REFERENCE).matcher(pText);
        StringBuffer sb = new StringBuffer();
        Map names = getConceptNameMap();
        while (m.find())
        {
            String name = m.group(1).trim();
            String newName = (String) names.get(name);
            // The map wins; only an unmapped 8.0 name is reduced to its cleaned first part.
            if (newName == null && isVersion80(name))
                newName = transformConceptName(parseThreePartName(name)[0]);
            String target = newName != null ? newName : name;
            // Every reference is checked, renamed or not, and each occurrence gives its own
            // message.
            checkConcept(target, pMsgPrefix, pMessages);
            String ref = xml ? "&lt;" + target + "&gt;" : "<" + target + ">";
            m.appendReplacement(sb, Matcher.quoteReplacement(ref));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static void checkConcept(String pName, String pMsgPrefix, BufferedMessages pMessages)
    {
        try
        {
            ConceptData concept = OntologyKit.getConceptByName(pName);
            if (concept != null)
                return;
        }
        catch (Exception ex)
        {
            // counted as missing
        }
        boolean deleted = ConceptImportEntry.getDeletedConceptByName(pName) != null;
        // The sets are guarded by the class lock, as in the synchronized methods.
        synchronized (ImportUtil.class)
        {
            if (deleted)
                sDeprecatedConcepts.add(pName);
            else
                sMissingConcepts.add(pName);
        }
        if (pMessages != null)
            pMessages.addMessageLine((pMsgPrefix != null ? pMsgPrefix : "") + "concept '" + pName + "' "
                    + (deleted ? "is deprecated (deleted)" : "is missing"));
    }

    public static synchronized void resetConceptCounts()
    {
        sMissingConcepts = new TreeSet();
        sDeprecatedConcepts = new TreeSet();
    }

    public static synchronized Set getMissingConcepts()
    {
        return new TreeSet(sMissingConcepts);
    }

    public static synchronized Set getDeprecatedConcepts()
    {
        return new TreeSet(sDeprecatedConcepts);
    }

    /**
     * Forgets the concept name map read for this import (it is read again when next needed).
     */
    public static synchronized void resetCustomerMaps()
    {
        sConceptNameMap = null;
    }
}
