/*
 * Declares the string keys and the basic accessors that every execution context shares;
 * IQExecution implements it. Each LOCATE_ constant is a fixed key naming one service or store,
 * such as config, logging, excerpts, dictionary, navigation, index, scheduler, revisions or
 * security. The methods give the context's config, log writer and UUID factory, its name and UUID,
 * the acting user, the start time, and data files resolved by name.
 */
package com.renrevia.infra;

import com.renrevia.config.Config;
import com.renrevia.config.ConfigException;
import com.renrevia.log.LogWriter;
import com.renrevia.util.uuid.UUIDFactory;

import java.io.File;
import java.util.UUID;

public interface Context
{

  /**
   * The keys mostly end in Service or Store, but several are short single words, so a lookup must
   * use the constant itself rather than a name built from the service.
   */
  public static final String LOCATE_CONFIG_SERVICE = "configService";

  public static final String LOCATE_LOG_STORE = "logStore";

  public static final String LOCATE_LOG_EXTRACTION = "logExtractionService";

  /**
   * Unlike the constant's name, the key is just "log", not a factory name.
   */
  public static final String LOCATE_LOG_WRITER_FACTORY = "log";

  public static final String LOCATE_LOG_TRANSFER = "logTransfer";

  public static final String LOCATE_EXCERPT = "excerpt";

  public static final String LOCATE_DOMAIN_DATA = "domainDataService";

  public static final String LOCATE_RULE_DATA = "rules";

  public static final String LOCATE_INTERNAL_USERS = "internalUserService";

  public static final String LOCATE_DICTIONARY_SERVICE = "dictionaryService";

  public static final String LOCATE_WORKFLOW_SERVICE = "workflowService";

  public static final String LOCATE_NAVIGATION_DATA = "navigationService";

  public static final String LOCATE_NAVIGATION_STORE = "navigationStore";

  public static final String LOCATE_PROFILES_DATA = "profileService";

  public static final String LOCATE_INTENTS_DATA = "intentService";

  public static final String LOCATE_DICTIONARY_STORE = "dictionaryStore";
  
  /**
   * Hyphenated, unlike the camelCase keys around it.
   */
  public static final String LOCATE_STRUCTURED_DATA = "structured-data";

  public static final String LOCATE_ONTOLOGY = "ontology";
  
  public static final String LOCATE_ONTOLOGY_DOMAIN_DATA = "ontologyDomainDataService";
  
  public static final String LOCATE_USER_DATA_TRANSFER = "userDataTransfer";

  public static final String LOCATE_CONTENT_STORE = "content";

  public static final String LOCATE_INDEX = "index";

  public static final String LOCATE_DIST_SCHEDULER = "scheduler";

  public static final String LOCATE_SPELLCHECKER = "spellcheck";

  /**
   * Singular, although the matching accessor on Execution is preferences().
   */
  public static final String LOCATE_PREFERENCES = "preference";

  public static final String LOCATE_GATEWAY = "gateway";

  public static final String LOCATE_REPOS_FILETRANS = "reposFileTransfer";

  public static final String LOCATE_EXCERPT_SECURITY = "excerptSecurity";

  public static final String LOCATE_VERSION_CONTROL = "versionControl";

  public static final String LOCATE_QUERY_SVC = "queryService";

  public static final String LOCATE_QUERY_WORKER = "queryWorkerService";

  public static final String LOCATE_LANGUAGE_ANALYSIS = "languageAnalysis";

  public static final String LOCATE_REVISION_STORE = "revisionStore";

  public static final String LOCATE_REVISION_MANAGER = "revisionManager";
  
  public static final String LOCATE_STRING_DATA_STORE = "stringDataStore";
  
  public static final String LOCATE_STR_TABLE_SERVICE = "stringTableService";
  
  public static final String LOCATE_UNSTRUCTURED_DATA_SERVICE = "unstructuredDataService";
  
  public static final String LOCATE_PROCESS_WIZARDS_SERVICE = "processWizardsService";
  
  public static final String LOCATE_AAS = "securityService";
  
  public static final String LOCATE_EVENT_MANAGER= "eventManager";
  
  public static final String LOCATE_STRING_MAPPING= "stringMappingService";
  
  /**
   * Declares ConfigException, so obtaining the config can fail where the other accessors here
   * declare no checked exception.
   */
  public Config config() throws ConfigException;
  
  public LogWriter log();
  
  public UUIDFactory uuids();
  
  public String getName();
  
  public String getRawName();
  
  /**
   * The context's own UUID; IQExecution declares a separate JVM id.
   */
  public UUID getUUID();
  
  public String getActorId();
  
  public String getActor();
  
  
  public long getStartTime();

  
  /**
   * Maps a file name to a File under the context's data area; IQExecution redeclares it as
   * abstract along with a File overload.
   */
  public File getDataFile(String string);

}
