package com.renrevia.nlp.util;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.util.i18n.Language;
import com.oracle.OLT.OLTAnalyzer;
import com.oracle.OLT.OLTConfiguration;
import com.oracle.OLT.OLTException;
import com.oracle.OLT.OLTLanguage;
import com.oracle.OLT.OLTResult;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps one OLTConfiguration per OLT language name, at most MAX_ENTRIES of them, and creates
 * analyzers from those configurations on request.
 */
public class OLTEnvironmentManager implements ILogConstants {
	static {

		String rcsId = new String(
				"$Id: OLTEnvironementManager.java 2012.07.02 jdoe@vendor.example $");
	}

	private static final Key oltRootKey = new Key("nlp.olt_lexer.oltroot");
	private static final Key cacheSizeKey = new Key("nlp.olt_lexer.cachesize");
	/**
	 * Each construction assigns a fresh map to the static cachedConfigs. This single instance is
	 * also the lock that getOLTConfig synchronizes on.
	 */
	private static OLTEnvironmentManager manager = new OLTEnvironmentManager();
	private static String oltRootDirName;
	private static final int MAX_ENTRIES = 30;
	private static final Long defaultCacheSize = 15000L;

	public static Map<String, OLTConfiguration> cachedConfigs;

	public OLTEnvironmentManager() {
		// Bounded cache that evicts the earliest inserted configuration
		cachedConfigs = Collections.synchronizedMap(new LinkedHashMap<String, OLTConfiguration>(
				MAX_ENTRIES + 1, 0.75F, false) {
			// The third constructor argument, false, keeps insertion order, so a cache hit does
			// not make an entry younger.
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, OLTConfiguration> eldest) {
				// With MAX_ENTRIES 30, the 31st distinct language put into the map removes the
				// language that was inserted first.
				return size() > MAX_ENTRIES;
			}
		});
	}

	// CHECKSTYLE:OFF
	/**
	 * Returns the path of the OLT Root Directory mentioned in the iq.config
	 * file
	 */
	private static String getOLTRootDirName() {
		// The root is read once and then reused. After a ConfigException it stays null, so the
		// next call tries the lookup again.
		if (oltRootDirName == null) {
			try {
				oltRootDirName = (String) Execution.context().config()
						.get(oltRootKey);
			} catch (ConfigException e) {
				Execution.context().log()
						.event(
								0,
								"OLTENVIRONMENT_MANAGER_FAILED_TO_FIND_OLT_ROOT_FOLDER");
				Execution
						.context()
						.log()
						.event(4,
								"Error: Please install and/or configure an renrevia/olt_lexer file system");
				e.printStackTrace();
			}
		}
		return oltRootDirName;
	}

	// CHECKSTYLE:ON

	/**
	 * This method returns the path of the OLT specific file under the OLT Root
	 * directory
	 * 
	 * @param file
	 * @return String : path of the referred file under the OLT Root directory
	 * 
	 */
	protected static String getOLTFilePath(String file) {
		String oltRootDirName = getOLTRootDirName();
		// A null or empty root gives the bare relative name: "olt/lang" stays "olt/lang". With a
		// root of "/opt/r" it becomes "/opt/r/olt/lang".
		return (oltRootDirName != null && oltRootDirName.length() > 0) ? (oltRootDirName
				+ "/" + file)
				: file;
	}

	// CHECKSTYLE:OFF
	/**
	 * This method calls the OLT API to retrieve an OLTConfiguration object. The
	 * OLTConfiguration object returned by this API is used to create the
	 * analyzers that process sentences i.e. Tokenize, search stem, POS tag etc.
	 * Configurations are cached per language name.
	 * 
	 * @param language
	 *            object for which the OLTConfiguration is to be retrieved
	 * @return OLTConfiguration
	 */
	private static OLTConfiguration getOLTConfig(OLTLanguage language)
			throws OLTEnvironmentException {
		String langString = language.getName();
		// The lookup and the load happen under one lock, so two threads never build a
		// configuration for the same language at the same time.
		synchronized (manager) {
			if (cachedConfigs.containsKey(langString)) {
				return cachedConfigs.get(langString);
			} else {
				try {
					String oltLangDirName = Execution.context()
							.getProductPath(
									getOLTFilePath("olt/lang"));
					String nlsDataDirName = Execution.context()
							.getProductPath(
									getOLTFilePath("nls/data"));
					// NLS is initialized before any configuration is created. This also runs again
					// after clearEnv has terminated NLS.
					OLTConfiguration.initializeNLS(nlsDataDirName);
					OLTConfiguration OLTConfig = new OLTConfiguration();
					OLTConfig.create();
					OLTConfig.initialize(oltLangDirName);

					OLTConfig.setProperty("compdelim", " ");
					// alphanum is set before loadLanguage and cachethresh after it. Keep this
					// order when adding properties.
					OLTConfig.setProperty(language,
							"alphanum",
							"false");
					OLTConfig.loadLanguage(language);

					OLTConfig.setProperty(language,
							"cachethresh",
							"5");

					Long cacheSize = getCacheSize();
					OLTConfig.loadCache(language, cacheSize);
					if (Execution.context().log().severity() == 4) {
						Execution
								.context()
								.log()
								.event(
										4,
										"OLT Configuration is loaded from "
												+ oltLangDirName
												+ "and from "
												+ nlsDataDirName);
					}
					// A configuration is cached only after it has loaded completely. On an
					// OLTException nothing is stored, so the next request retries the load.
					cachedConfigs.put(langString, OLTConfig);
					return OLTConfig;
				} catch (OLTException ex) {
					Execution.context().log().event(0,
							"OLTENVIRONMENT_MANAGER_FAILED_TO_INIT_NEW_OLT_CONFIG");
					Execution.context().log().event(4,
							"Error occurred while loading OLT Configuration");
					throw new OLTEnvironmentException(
							"UNABLE_TO_INIT_OLT_ENV");
				}
			}
		}
	}

	// CHECKSTYLE:ON

	/**
	 * Returns the cache size specified as part of iq.config file. If no cache
	 * size can be read from the configuration, the default cache size 15000
	 * will be returned.
	 */
	private static Long getCacheSize() throws OLTEnvironmentException {

		Long cacheSize;
		try {
			// The configured value must be an Integer. Only a ConfigException falls back to the
			// default of 15000.
			cacheSize = ((Integer) Execution.context().config().get(cacheSizeKey))
					.longValue();
		} catch (ConfigException ce) {
			cacheSize = defaultCacheSize;
			Execution.context().log().event(4,
					"UNABLE_TO_RETRIEVE_OLT_CACHE_SIZE");
		}
		return cacheSize;
	}

	/**
	 * Returns OLTAnalyzer object from OLT Lexer API configuration based on the
	 * OLTLanguage object passed.
	 * 
	 * @param language
	 *            object for which OLTAnalyzer to be retrieved from
	 *            OLTConfiguration object
	 * @return OLTAnalyzer, or null if the configuration could not be loaded
	 */
	public static OLTAnalyzer getOLTAnalyzer(OLTLanguage language)
			throws OLTEnvironmentException, OLTException {
		OLTAnalyzer analyzer = null;
		OLTConfiguration config = null;
		try {
			config = getOLTConfig(language);
			if (config == null) {
				throw new OLTEnvironmentException(
						"UNABLE_TO_LOAD_CONFIG");
			}
			analyzer = config.createAnalyzer(language);
		} catch (OLTEnvironmentException ooe) {
			Execution.context().log().event(0,
					"OLTENVIRONMENT_MANAGER_FAILED_TO_INIT_ANALYZER");
			ooe.printStackTrace();
		}
		analyzer = setLanguageSpecificProperties(analyzer, language);
		return analyzer;
	}

	/**
	 * Returns OLTLanguage object based on the OLTLanguage name passed in.
	 * 
	 * @param oltLanguageName
	 *            {may be a Name, Name Description or an ISO code}
	 * @return OLTLanguage object corresponding to the oltLanguageName passed
	 *         in.
	 */

	public static OLTLanguage getOLTLanguageByOLTName(String oltLanguageName)
			throws OLTEnvironmentException, OLTException {
		OLTLanguage oltLanguage = OLTLanguage.lookup(oltLanguageName);
		if (oltLanguage == null) {
			Execution.context().log().event(0,
					"OLT Language not found for language name "
							+ oltLanguageName);
			throw new OLTException(OLTResult.ERR_FATAL);
		}
		return oltLanguage;
	}

	/**
	 * Returns OLTLanguage object based on the Language object passed in. The
	 * aliases of the (base) Language object are iterated over to retrieve the
	 * OLTLanguage object
	 * 
	 * @param language
	 *            the language whose aliases are looked up
	 * @return OLTLanguage object corresponding to the first matching alias
	 */
	public static OLTLanguage getOLTLanguage(Language language)
			throws OLTEnvironmentException, OLTException {
		OLTLanguage oltLanguage = null;
		// A non-base language is replaced by its base language. A null base goes to the "language
		// is null" branch below.
		if (!language.isBaseLanguage()) {
			language = language.getBaseLanguage();
		}

		if (language != null) {
			String[] aliases = language.getAliases();
			if (aliases != null) {
				// The first alias that OLTLanguage.lookup recognizes wins, so the order of the
				// aliases decides the result.
				for (int i = 0; i < aliases.length; i++) {
					oltLanguage = OLTLanguage.lookup(aliases[i]);
					if (oltLanguage != null) {
						Execution
								.context()
								.log()
								.event(4,
										"Fetched OLTLanguage object for :"
												+ aliases[i]);
						break;
					}
				}
			}
			if (oltLanguage == null) {
				Execution
						.context()
						.log()
						.event(0,
								"OLT_LANGUAGE_ALIAS_NOT_CONFIGURED");
				throw new OLTEnvironmentException(
						"OLT_LANGUAGE_NOT_CONFIGURED_AS_ALIAS_FOR "
								+ language.getLabel());
			}
		} else {
			Execution
					.context()
					.log()
					.event(1,
							"RENREVIA_LANGUAGE_IS_NULL");
			throw new OLTEnvironmentException(
					"CANNOT_RETRIEVE_RENREVIA_LANGUAGE");
		}
		return oltLanguage;
	}

	@Override
	protected void finalize() throws Throwable {
		// close and delete existing configurations
		clearEnv();
	}

	// CHECKSTYLE:OFF
	/**
	 * This method closes and destroys the cached configurations, clears the
	 * cache and terminates NLS.<br>
	 * Afterwards configurations are recreated on demand.
	 */
	public static void clearEnv() {
		synchronized (manager) {
		try {
			// The values are copied into an array first, so closing and destroying configurations
			// does not iterate the live synchronized map.
			OLTConfiguration[] confs = cachedConfigs.values().toArray(
					new OLTConfiguration[cachedConfigs.size()]);
			for (int i = 0; i < confs.length; i++)
				if (confs[i] != null) {
					confs[i].logClose();
					confs[i].destroy();
				}
			// Any exception stops the remaining steps and is only logged.
			cachedConfigs.clear();
			// NLS is terminated only after every cached configuration has been destroyed.
			// getOLTConfig initializes it again on the next load.
			OLTConfiguration.terminateNLS();
		} catch (Exception e) {
			Execution.context().log().event(0,
					"UNABLE_TO_CLEAR_OLT_ENVIRONMENT");
		}
		}
	}

	// CHECKSTYLE:ON

	/**
	 * This method sets specific parameters for certain languages.
	 * 
	 * @param oltAnalyzer
	 *            A configured OLTAnalyzer object.
	 * @param oltLanguage
	 *            The OLTLanguage object (needed to identify the language).
	 * @return OLTAnalyzer with specific parameters set if the language is
	 *         Japanese, Chinese or Thai. If not just return the original
	 *         object.
	 */
	private static OLTAnalyzer setLanguageSpecificProperties(
			OLTAnalyzer oltAnalyzer, OLTLanguage oltLanguage)
			throws OLTException {
		if (oltAnalyzer != null) {

			if (oltLanguage.getName().equals("japanese")) {

				oltAnalyzer.setProperty("multiword", "true");
				oltAnalyzer.setProperty("splitcomp", "true");
			} else if (oltLanguage.getName().endsWith("chinese")) {
				oltAnalyzer.setProperty("splitcomp", "true");
			} else if (oltLanguage.getName().equals("thai")) {
				oltAnalyzer.setProperty("splitcomp", "true");
			}
		}
		return oltAnalyzer;
	}

	/**
	 * Manual check that prints memory figures and the load time for one Turkish analyzer.
	 */
	private static void testEnvPrep() throws OLTEnvironmentException,
			OLTException {
		Runtime rt = Runtime.getRuntime();
		try {
			System.out.println("--- Creating Analyzer for Turkish ---");
			Long totMemB = rt.totalMemory();
			Long freMemB = rt.freeMemory();
			long startAn = System.currentTimeMillis();
			System.out.println("### Total Memory before loading Analyzer: "
					+ totMemB);
			System.out.println("### Free Memory  before loading Analyzer: "
					+ freMemB);
			// This figure is total minus free memory taken before the load, not the amount the
			// analyzer uses.
			System.out.println("### Memory used by Analyzer: "
					+ ((totMemB.longValue()) - (freMemB.longValue())));

			OLTLanguage language = getOLTLanguageByOLTName("turkish");
			OLTAnalyzer analyzer = getOLTAnalyzer(language);
			long endAn = System.currentTimeMillis();
			System.out.println("--- Turkish Analyzer Loaded in "
					+ (endAn - startAn));
			Long totMemA = rt.totalMemory();
			Long freMemA = rt.freeMemory();
			System.out.println("### Total Memory after loading Analyzer: "
					+ totMemA);
			System.out.println("### Free Memory  after loading Analyzer: "
					+ freMemA);
			System.out.println("### Change in Total Memory: "
					+ ((totMemB.longValue()) - (totMemA.longValue())));
			System.out.println("### Change in Free Memory: "
					+ ((freMemB.longValue()) - (freMemA.longValue())));

			if (analyzer == null) {
				Execution.context().log()
						.event(0,
								"No Analyzer fetched for " + language.getName());
				throw new OLTException(OLTResult.ERR_FATAL);
			} else {
				Execution.context().log().event(4,
						"Fetched analyzer for " + language.getName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads two different languages in turn, so two cache entries are created.
	 */
	private static void testMultipleEnvPrep() throws OLTEnvironmentException,
			OLTException {
		try {
			long startAn = System.currentTimeMillis();
			OLTLanguage language = getOLTLanguageByOLTName("hebrew");
			OLTAnalyzer analyzer = getOLTAnalyzer(language);
			long endAn = System.currentTimeMillis();
			System.out.println("--- Hebrew Analyzer Loaded in "
					+ (endAn - startAn));
			if (analyzer == null) {
				Execution.context().log()
						.event(0,
								"No Analyzer fetched for " + language.getName());
				throw new OLTException(OLTResult.ERR_FATAL);
			} else {
				Execution.context().log().event(4,
						"Fetched analyzer for " + language.getName());
			}
			long startAn1 = System.currentTimeMillis();
			OLTLanguage language1 = getOLTLanguageByOLTName("turkish");
			OLTAnalyzer analyzer1 = getOLTAnalyzer(language1);
			long endAn1 = System.currentTimeMillis();
			System.out.println("--- Turkish Analyzer Loaded in "
					+ (endAn1 - startAn1));
			if (analyzer1 == null) {
				Execution.context().log()
						.event(0,
								"No Analyzer fetched for " + language1.getName());
				throw new OLTException(OLTResult.ERR_FATAL);
			} else {
				Execution.context().log().event(4,
						"Fetched analyzer for " + language1.getName());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String args[]) {
		try {
			testEnvPrep();
			testMultipleEnvPrep();
		} catch (OLTException ex) {
			ex.printStackTrace();
		} catch (OLTEnvironmentException e) {
			System.out.println(e);
		}
	}
}
