/*
 * Represents configured languages and locales as enumerated instances, filled from configuration
 * and registered in a fixed order. The controller method get turns each configuration map into a
 * Language and keeps it in a static map sorted by enum index. addLanguageIQEnum later registers
 * each kept entry through add. add creates underscore aliases, defaults the base to "en", and
 * files enabled languages into the base list or into a base-to-locales map. decode resolves ids
 * and names, mapping the two pseudo languages before it consults the registry. The static
 * collections are shared across the process, and the enabled list stays cached until
 * refreshEnabledLanguages(true) clears it.
 */
package com.renrevia.util.i18n;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Controller;
import com.renrevia.config.Key;
import com.renrevia.content.DocumentAttribute;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.util.IQEnum;
import com.wintertree.ssce.Lexicon;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class Language extends IQEnum implements Controller,ILogConstants
{
    static
    {
        String ident =
        new String("$Id: Language.java 48405 2013-03-13 22:55:23Z author.two@mail.example $");
    }

    /**
     * Keys read from each language's configuration map in get; the map for the "languages" key is
     * also used by getConfiguredLanguages.
     */
    private static final String LANGS = "languages";

    private static final String NAME = "name";

    private static final String ALIAS = "alias";

    private static final String LEXICON = "sp-lexicon";

    private static final String ENABLED = "enabled";

    private static final String BASE="base";

    private static final String ENUMINDEX="enum-index";


    public final static String DEFAULT_LANGUAGE_NAME = "en";

    /**
     * Like every accessor below, this decodes on each call, so it resolves only after the name has
     * been registered through add or addLanguageIQEnum.
     */
    public final static Language DEFAULT_LANGUAGE()
    {
        return decode(DEFAULT_LANGUAGE_NAME);
    }

    public final static Language EN_US()
    {
        return decode("en-US");
    }

    public final static Language EN_GB()
    {
        return decode("en-GB");
    }

    public final static Language DE_DE()
    {
        return decode("de-DE");
    }

    public final static Language FR_FR()
    {
        return decode("fr-FR");
    }

    public final static Language ES_ES()
    {
        return decode("es-ES");
    }

    public final static Language JA_JP()
    {
        return decode("ja-JP");
    }

    public final static Language IT_IT()
    {
        return decode("it-IT");
    }

    public final static Language ZH_CN()
    {
        return decode("zh-CN");
    }

    public final static Language ZH_TW()
    {
        return decode("zh-TW");
    }

    public final static Language KO_KR()
    {
        return decode("ko-KR");
    }

    public final static Language TH_TH()
    {
        return decode("th-TH");
    }

    public final static Language PT_BR()
    {
        return decode("pt-BR");
    }

    public final static Language PL_PL()
    {
        return decode("pl-PL");
    }

    public final static Language SV_SE()
    {
        return decode("sv-SE");
    }

    public final static Language RU_RU()
    {
        return decode("ru-RU");
    }

    public final static Language CS_CZ()
    {
        return decode("cs-CZ");
    }

    public final static Language NL_NL()
    {
        return decode("nl-NL");
    }

    public final static Language UK_UA()
    {
        return decode("uk-UA");
    }


    private String language = null;

    private String locale = null;

    private DocumentAttribute localeDocAttribute = null;

    private DocumentAttribute languageDocAttribute = null;


    // default spell-check lexicon language id
    private int lexiconLanguage = 30840;

	/**
	 * Computed on first call to getFacetName and then cached.
	 */
	private String facetName;

    private boolean enabled;

    // name of the base language
    private String base = null;

    /**
     * Stays -1 for languages registered through the two-argument add, which have no configured
     * index.
     */
    private int enum_index = -1;
	
    /**
     * Filled by get and keyed by the configured enum index, so addLanguageIQEnum registers
     * languages in ascending index order. A repeated index replaces the earlier language.
     */
    private static SortedMap    languageEnumConfig = new TreeMap();
    /**
     * Filled only by add, and only with enabled languages whose name equals their base, ignoring
     * case.
     */
    private static List<Language> baseLanguages = new ArrayList<Language>();
    /**
     * Maps a base name to the enabled non-base languages that name it as their base, for example
     * "en" to [en-US, en-GB].
     */
    private static Map<String, List<Language>> baseToLocalesMap = new HashMap<String, List<Language>>();
    /**
     * Lazily built cache for getEnabledLanguages; it is shared by every caller.
     */
    private static List<Language> enabledLanguages = new ArrayList<Language>();
    
    /** Pseudo language locale used to indicate that the language needs to be detected. */
	public static Language LANG_AUTO = new Language()
	{
		public String getName() { return "auto"; }
		public int getId() { return -1; }
		public boolean shouldDetect() { return true;}
		public String toString() { return "Automatic"; }

	};
	/** Pseudo language locale used to indicate that the document is binary and should not be translated. */
	public static Language LANG_BINARY = new Language()
	{
		public String getName() { return "BINARY"; }
		public int getId() { return -2; }
		public String toString() { return "Binary"; }
	};

	/** Empty constructor for internal static usage. */
	public Language() {}

	/**
	 * Builds a configured but unregistered instance. Registration happens later through add. A
	 * lexicon name is resolved by reflection, a missing enabled flag means enabled, and any
	 * failure, such as an unknown lexicon field or a non-string alias, comes out as
	 * ConfigControllerException.
	 */
	public Language(String name, List aliases, String lexicon, String base, Boolean flag, int enum_index) throws ConfigControllerException {
      super();
      try
      {
        this.name = name;
        this.aliases = aliases == null ? null : (String[])aliases.toArray(new String[0]);
        this.base = base;
        this.enum_index = enum_index;
        this.lexiconLanguage = (lexicon == null ) ? 30840 : Language.getLexiconId(lexicon);
        this.enabled = (flag != null) ? flag.booleanValue() : true;
      }
      catch( Exception e )
      {
        throw new ConfigControllerException(e);
      }
    }

    // Language configuration
    public Object get(Object raw) throws ConfigControllerException
    {
      try
      {
        // Raw must be a Map holding the keys above, and the enum index must be present: a missing
        // one fails at intValue and is wrapped like every other failure.
        Map   config = (Map)raw;

        String name = (String)config.get(NAME);

        List aliases =  (List)config.get(ALIAS);

        String lexicon =  (String)config.get(LEXICON);

        Boolean flag = (Boolean)config.get(ENABLED);

        String   base = (String)config.get(BASE);

        Integer enum_index = (Integer)config.get(ENUMINDEX);
          //#begin i18n-ignore
        if(Execution.context().log().severity() >= 4) {
            Execution.context().log().event(4, "Loading languages from #.xml name = " + name + ", enum_index = " + enum_index);
        }
       //#end i18n-ignore

        Language rc= new Language(name, aliases, lexicon,base, flag, enum_index.intValue());

        // The language is only kept here, not registered; addLanguageIQEnum must run afterwards
        // for decode to find it.
        languageEnumConfig.put(enum_index, rc);

        return rc;
      }
      catch( Exception e )
      {
        throw new ConfigControllerException(e);
      }
    }

    // Register every configured language as an instance, in enum_index order
    public static void addLanguageIQEnum()
    {

      // Copies each kept language's fields into add, which registers a new enum instance and fills
      // the base and enabled collections.
      if(languageEnumConfig != null)
      {
        Iterator it = languageEnumConfig.entrySet().iterator();
        while (it.hasNext())
        {
          Map.Entry langEnumEntry = (Map.Entry) it.next();
          Language rc = (Language)langEnumEntry.getValue();
          add(rc.name, rc.aliases, rc.lexiconLanguage, rc.base, rc.enabled, rc.enum_index);
        }
      }
    }

    public static SortedMap getLanguageEnumConfigMap()
    {
    	return languageEnumConfig;
    }

	/**
	 * Return the Lexicon ID of the name
	 */
	private static int getLexiconId(String lexiconName) throws NoSuchFieldException, IllegalAccessException {
		// Reads the public static int field of the Lexicon class whose name matches;
		// NoSuchFieldException is raised for an unknown name.
		Field f = Lexicon.class.getField(lexiconName);
		return f.getInt(null);
	}

	// Also registers underscore variants of hyphenated names and aliases
	public static Language add(String name, String[] aliases, int lexiconLanguage, String base, boolean enabled, int enum_index)
	{
		// Example: name "en-US" with aliases ["English US"] becomes aliases ["en_US", "English
		// US"]. Only a hyphen at index 2 gets an underscore twin, so a name like "fil-PH" gets
		// none.
		ArrayList tmp = new ArrayList();

        // make sure language name with underscore is mapped correctly to
        // object
        if (name.length() > 2 && name.charAt(2) == '-') {
            StringBuffer buf = new StringBuffer(name);
            buf.setCharAt(2, '_');
            String alias = buf.toString();
            tmp.add(alias);
        }
        if (aliases != null) {
            for (int i = 0; i < aliases.length; i++) {
                String alias = aliases[i];
                tmp.add(alias);
                if (alias.length() > 2 && alias.charAt(2) == '-') {
                    StringBuffer buf = new StringBuffer(alias);
                    buf.setCharAt(2, '_');
                    alias = buf.toString();
                    tmp.add(alias);
                }
            }
        }
        aliases = (String[]) tmp.toArray(new String[0]);

		// The fields below are set on the instance the registry returns, not on any object built
		// by the constructor.
		Language rc= (Language)IQEnum.add(Language.class, name, aliases);
		rc.lexiconLanguage = lexiconLanguage;
		rc.enum_index = enum_index; 
        rc.enabled = enabled;
        // A missing base makes a language a locale of "en". "en" itself with no base therefore
        // ends up with base "en" and counts as a base language.
        if (base == null) {
            rc.base = DEFAULT_LANGUAGE_NAME;
            //#begin i18n-ignore
            if(Execution.context().log().severity() >= 4) {
                Execution.context().log().event(4, "Base language is defaulted to English for " + name);
            }
            //#end i18n-ignore
        }
        else {        	
            rc.base = base;
        }

        //Skip putting a disabled Language in the base-locale bucket
        if (rc.isEnabled()) {
            if (rc.isBaseLanguage()) {
                baseLanguages.add(rc);
            }           
            else {
                // The list is created on first use for a base; the put is repeated for an existing
                // list, which leaves it the same.
                List<Language> localeLanguageList = baseToLocalesMap.get(rc.base);
                if (localeLanguageList == null) {
                    localeLanguageList = new ArrayList<Language>();
                }
                localeLanguageList.add(rc);
                baseToLocalesMap.put(rc.base, localeLanguageList);
            }
        }	
        //#begin i18n-ignore
        if(Execution.context().log().severity() >= 4) {     
            Execution.context().log().event(4, "Language.add() " + "name = " + name
                    + ", base = " + rc.base
                    + ", IQEnum id = " + rc.getId()
                    +", enum_index = " +enum_index);
            }
        //#end i18n-ignore
        return rc;

	}

	/**
	 * Registers a disabled language with no enum index and the default lexicon; its base defaults
	 * to "en".
	 */
	public static Language add(String name, String alias)
    {
        return add(name, new String[] {alias}, 30840,null,false,-1);
    }

    /**
     * The reserved ids -2 and -1 return the pseudo languages; any other id goes to the registry.
     */
    public static Language decode(int id)
    {
        if(id == -2)
            return LANG_BINARY;
        if(id == -1)
            return LANG_AUTO;
		return (Language)IQEnum.decode(Language.class, id);
    }
    /**
     * A null id skips both checks and goes straight to the registry. "BINARY" and "auto" match
     * only in that exact case.
     */
    public static Language decode(String id)
    {
        if(id != null && id.equals("BINARY"))
            return LANG_BINARY;
        if(id != null && id.equals("auto"))
            return LANG_AUTO;
		return (Language)IQEnum.decode(Language.class, id);
    }
    public static List getInstances()
    {
        return getInstances(Language.class);
    }

    /**
     * Returns a List of enabled Languages.
     *
     * @return a List of available enabled Languages
     */
    public static List getEnabledLanguages()
    {
        // The cache is rebuilt only when it is empty, so if no language is enabled the scan
        // repeats on every call. Callers receive the shared static list itself.
        List<Language> allLanguages = getInstances();

        if (enabledLanguages.size() == 0) {
            for (int i = 0; i < allLanguages.size(); i++) {
                Language language = allLanguages.get(i);
                if (language.isEnabled()) {
                    enabledLanguages.add(language);
                }
            }
        }
        return enabledLanguages;
    }

    /**
     * Passing false does nothing; after a clear, the next getEnabledLanguages call rebuilds the
     * list from the registered instances.
     */
    public static void refreshEnabledLanguages(boolean refresh) {
        if (refresh) {
            enabledLanguages.clear();
        }
    }

    public static void list()
    {
        list(Language.class);
    }

	public static List getConfiguredLanguages() {
		try {
			// Returns whatever list is configured under "languages"; if reading that key throws
			// ConfigException, it falls back to every registered instance.
			return (List) Execution.context().config().get(new Key(LANGS));
		} catch (ConfigException ex) {
			return Language.getInstances();
		}
	}

    public boolean shouldDetect() { return false; }

    public synchronized DocumentAttribute getLocaleDocumentAttribute()
    {
        // Built once per instance under its lock, for example "LOCALE:en-US".
        if (localeDocAttribute == null) {
            localeDocAttribute=new DocumentAttribute("LOCALE:"+getName(),true); //Named as Locale Filter, but much more than specific Locale, include Language
        }
        return localeDocAttribute;
    }

    public synchronized DocumentAttribute getLanguageDocumentAttribute()
    {
        if (languageDocAttribute == null) {         
            String tmp = getName();
            int idx = tmp.indexOf('-');
            // "en-US" gives "LANGUAGE:en". A name with no hyphen, such as "en", reuses the locale
            // attribute "LOCALE:en", so both getters return the same object.
            if (idx > 0) {
                tmp = tmp.substring(0, idx);
                languageDocAttribute = new DocumentAttribute("LANGUAGE:"+tmp,true); //Named as Language filter, but it's language only, no Locale
            }
            else {
                languageDocAttribute = getLocaleDocumentAttribute();
            }           
        }
        return languageDocAttribute;
    }

    public synchronized String getLanguage()
    {
        if (language == null) {         
            String tmp = getName();
            int idx = tmp.indexOf('-');
            // "en-US" gives "en", and "en" stays "en"; a hyphen at index 0 is not treated as a
            // separator.
            if (idx > 0) {
                tmp = tmp.substring(0, idx);
            }
            language = tmp;
        }
        return language;
    }

    public synchronized String getLocale()
    {
        if (locale == null) {         
            String tmp = getName();
            int idx = tmp.indexOf('-');
            // "en-US" gives "US"; a name without a hyphen returns the whole name, so "en" gives
            // "en".
            if (idx > 0) {
                tmp = tmp.substring(idx+1);
            }
            locale = tmp;
        }
        return locale;
    }

    public int getLexiconLanguage() { return lexiconLanguage; }

    public int getEnumIndex() { return enum_index; }

    public synchronized String getFacetName()
	{
        if (facetName == null)
		{
            // If decoding the language code gives back this same instance, the facet uses the
            // short code, so "en" gives "LANGUAGE.en". Otherwise, including when the lookup yields
            // null, "en-US" gives "LANGUAGE.en.US".
            Language tmp = decode(getLanguage());
            if ((tmp != null) && this.equals(tmp))
			{
                facetName = "LANGUAGE."+getLanguage();
            }
			else {
                facetName = "LANGUAGE."+name.replace('-','.');
            }
        }
        return facetName;
    }

    /** @return Human readable description. */
    public String getDescription() {
      return getLabel();
    }

    /** Returns the last alias that is not an underscore form of the name, or the name itself. */
    public String getLabel() {
      String rc = getName();
      if (aliases != null) {
        // Scans from the last alias backwards, skipping aliases of two characters or fewer and the
        // generated underscore forms. Aliases ["en_US", "English US"] give "English US"; aliases
        // ["en_US"] alone leave the name "en-US".
        for (int i = aliases.length - 1; i >= 0; i--) {
          if (aliases[i].length() > 2 && (!aliases[i].startsWith(getLanguage())
              || aliases[i].charAt(2) != '_')) {
            rc = aliases[i];
            break;
          }
        }
      }
      return rc;
    }

    /**
     * Return the human readable description of location.
     * e.g. for en-US, it's "US". en only, it's "".
     * For Japanese, it's the same as label.
     */
    public String getLocation() {
      String location = "";
      // Base languages return "". If the base label is "English" and this label is "English US",
      // one extra character after the prefix is dropped, giving "US". A label without that prefix
      // keeps the text after its first space, or the whole label if it has none.
      if (!isBaseLanguage()) {
        location = getLabel();
        if (location != null) {
          String baseLabel = getBaseLanguage().getLabel();
          int baseLabelLength = baseLabel.length();
          if (location.startsWith(baseLabel)) {
            location = location.substring(baseLabelLength+1);
          }
          else {
            int idx = location.indexOf(' ');
            if (idx != -1) {
              location = location.substring(idx+1);
            }
          }
        }
      }
      return location;
    }

    public boolean isEnabled() { return enabled; }

    public String getBase() { return base; }


    public boolean isBaseLanguage() {
        boolean ret = false;
        // The comparison ignores case, unlike getBaseLanguage, which compares the base to the name
        // exactly.
        if (name.equalsIgnoreCase(base)) {
            ret = true;
        }
        return ret;
    }

    public Language getBaseLanguage() {
        // Returns null when no base is set or the base is this language's own name; otherwise it
        // decodes the base name.
        return (base == null || base.equals(name)) ? null : decode(base);
    }
	
	/**
     * Returns a List of the base Languages of a base/locale pair.   
     *
     * @return a List of the base Languages.   
	*/
    public static List<Language> getBaseLanguages()
    {
		// Returns the shared static list that add fills.
		return baseLanguages;
	}

	/**
     * Returns a List of the locale Languages that derive from the base Language.   
     *
     * @return a List of the locale Languages.   
	*/
    public static List<Language> getLocaleLanguages(Language language)
    {
        // Returns null when no enabled locale names this language as its base.
        return baseToLocalesMap.get(language.getName());
	}
   
    /** 
     * Fetches the Language instance having pLabel as its label. 
     * 
     * @returns the lang object having pLabel as its label or 
     * null if there is no matching Language object. 
     */
    public static Language getLanguageByLabel(String pLabel)
    {
        // A linear scan that returns the first registered language whose getLabel equals the
        // argument; a null label or no match gives null.
        Language labelLanguage = null;
        if (pLabel != null)
        {
            List allLanguages = getInstances();
            Iterator it = allLanguages.iterator();
            while(it.hasNext())
            {
                Language language = (Language) it.next();
                if (pLabel.equals(language.getLabel()))
                {
                    labelLanguage = language;
                    break;
                }
            }
        }
        return labelLanguage;
    }

	private void writeObject(ObjectOutputStream s)
		throws IOException
	{
		// Only the id is serialized; the object's state comes back from the registry when it is
		// read.
		s.writeInt(getId());
	}
	private void readObject(ObjectInputStream s)
		throws IOException
	{
		// The id must be registered in the reading process, since every field is copied from the
		// decoded instance. The cached language, locale and facet name stay null and are
		// recomputed on first use.
		id= s.readInt();
		Language l= decode(id);
		name= l.name;
		aliases= l.aliases;
		localeDocAttribute = l.localeDocAttribute;
		languageDocAttribute = l.languageDocAttribute;
		lexiconLanguage= l.lexiconLanguage;
        base = l.base;
        enabled = l.enabled;
        enum_index = l.enum_index;
	}

	/** Use the language label as the language description. */
	public String toString() { return getLabel(); }

    /**
     * Returns the resource bundle file Prefix used for this Language. For
     * example, this would return en_US for the Language en-US.
     *
     * @return the resource bundle file Prefix for this Language
     */
    public String getResourceBundlePrefix() {
        String rc = getName();
        // replace dash with underscore if dash is at index 2
        if (rc.length() > 2) {
            // Given the index-2 check, replaceFirst swaps exactly that hyphen, so "en-US" gives
            // "en_US" while "en" is returned unchanged.
            if (rc.charAt(2) == '-') {
                rc = rc.replaceFirst("-", "_");
            }
        }
        return rc;
    }

    public static void main(String[] args)
    {
        // These diagnostics decode by name, so they print meaningful results only where languages
        // have been registered.
        list();
        System.out.println(decode("fr-FR").getLexiconLanguage());
        System.out.println(26226);
        System.out.println("zh-CN == zh_CN " + (decode("zh-CN").equals(decode("zh_CN"))));
        System.out.println("fr-FR.enabled( ) = "+FR_FR( ).isEnabled( ));
        System.out.println("sv-SE.enabled( ) = "+SV_SE( ).isEnabled( ));
        System.out.println(EN_US( ).getResourceBundlePrefix( ));
        System.out.println(EN_US( ).getDescription( ));
        System.out.println(EN_US( ).getFacetName( ));
        System.out.println(EN_GB( ).getFacetName( ));
    }
}
