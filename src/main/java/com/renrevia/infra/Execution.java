/*
 * Extends IQExecution with the full set of service and security accessors that a running
 * application context provides. context() returns the current thread's context narrowed to this
 * type. Services are reached through getters, and the reload methods rebuild the revision manager,
 * unstructured data service and ontology and return the new instance. The security part answers
 * whether an operation or permission is allowed and hands out file locks. A caller takes a lock
 * with lock() and gives it back with release().
 */
package com.renrevia.infra;

import com.renrevia.common.ContentStore;
import com.renrevia.content.ContentStoreException;
import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.intents.IntentService;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyService;
import com.renrevia.dictionary.rules.RuleService;
import com.renrevia.event.EventManager;
import com.renrevia.excerpt.ExcerptException;
import com.renrevia.excerpt.ExcerptService;
import com.renrevia.excerpt.security.IExcerptSecurity;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.NavigationService;
import com.renrevia.nlp.LanguageAnalysis;
import com.renrevia.nlp.LanguageAnalysisException;
import com.renrevia.preference.PreferenceService;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexService;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.retrieve.structured.StructuredDataService;
import com.renrevia.retrieve.structured.StructuredException;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.search.RequestInfo;
import com.renrevia.spellcheck.SpellCheck;
import com.renrevia.spellcheck.SpellCheckException;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.user.InternalUserService;
import com.renrevia.util.io.FileBasedLock;
import com.renrevia.util.uuid.UUIDFactory;
import com.renrevia.workbench.dialog.ProcessWizException;
import com.renrevia.workbench.dialog.ProcessWizService;

import java.io.File;
import java.io.IOException;
import java.security.Permission;
import java.util.Map;

public abstract class Execution extends IQExecution
{
  static
  {
    String id = new String(
      "$Id: Execution.java 54899 2013-11-04 16:02:57Z dev.beta@corp.example $");
  }

  // ------------------------------------------------------------------------
  // #Context
  // ------------------------------------------------------------------------
  
  public static Execution context()
  {
    // The cast of null is null, so with no context set this returns null. A context of another
    // IQExecution subclass makes the cast throw ClassCastException.
    return (Execution) IQExecution.context();
  }
  
  // ------------------------------------------------------------------------
  // #Synchronization
  // ------------------------------------------------------------------------
  
  public abstract RevisionManager reloadRevisionManager()
    throws TransportException, RevisionException;
  
  /**
   * Unlike getUDS(), which declares no checked exception, reloading can fail with a transport or
   * unstructured-data error, so callers of reload must handle both.
   */
  public abstract UnstructuredDataService reloadUDS()
    throws TransportException, UnstructuredDataException;
  
  public abstract OntologyService reloadOntology()
    throws TransportException, OntologyException;
  
  /**
   * Declares TransportException. In BootstrapExecution, rundown closes down the log writer when
   * one is present.
   */
  public abstract void rundown() throws TransportException;
  
  // ------------------------------------------------------------------------ 
  // #Execution Context
  // ------------------------------------------------------------------------
  
  public abstract EventManager eventManager();
  
  /**
   * Each service getter declares its own domain exception, so failure to provide one service does
   * not surface as another's error type.
   */
  public abstract ExcerptService excerpt() 
    throws ExcerptException;
  
  public abstract UnstructuredDataService getUDS();
  
  public abstract NavigationService navigation() 
    throws NavigationException;
  
  public abstract IntentService intents()
    throws DictionaryException;
  
  public abstract StructuredDataService structuredData()
    throws StructuredException;

  /**
   * Two getters return the same DomainDataService type; they are told apart only by method, not by
   * type.
   */
  public abstract DomainDataService domainDataService()
    throws UserDataException;
  
  public abstract DomainDataService ontologyDomainDataService()
    throws UserDataException;
  
  public abstract InternalUserService internalUserService()
    throws UserDataException;
  
  public abstract RuleService rules() 
    throws DictionaryException;

  public abstract OntologyService ontology() 
    throws OntologyException;
  
  public abstract LanguageAnalysis languageanalysis()
    throws LanguageAnalysisException;
  
  public abstract ContentStore content() 
    throws ContentStoreException;
  
  public abstract IndexService index()
    throws IndexException;
  
  public abstract SpellCheck spellcheck() 
    throws SpellCheckException;
  
  public abstract IExcerptSecurity excerptSecurity() 
    throws TransportException;
  
  /**
   * Redeclared from Context without any checked exception, so implementations cannot throw one
   * from it.
   */
  @Override
public abstract UUIDFactory uuids();
  
  public abstract ProcessWizService processWizards()
    throws ProcessWizException;
  
  public abstract PreferenceService preferences()
    throws TransportException;
  
  /**
   * Product, bootstrap and data files are resolved through separate methods; a file name resolves
   * differently depending on which one is called.
   */
  public abstract File getProductFile( String filename );
  
  public abstract String getProductPath( String string );

  public abstract File getBootstrapFile( String filename );
  
  // ------------------------------------------------------------------------
  // #security
  // ------------------------------------------------------------------------
  
  
  public abstract boolean isOperationAllowed( ExecutionOperation o );
  
  public abstract boolean isOperationAllowed( InstanceRoleOperation n );
  
  public abstract boolean isOperationAllowed( InstanceEnvironmentOperation n );
  
  public abstract boolean isOperationAllowed( InstanceOperation n );
  
  /**
   * Looks up a permission by name; hasAccess has overloads for a Permission object and for a name.
   */
  public abstract Permission getPermission(String n);
  
  /**
   * Returns a raw Map, so callers cast the keys and values themselves.
   */
  public abstract Map getConfiguredPermissions();
  
  public abstract Map getConfiguredContentPermissions();
  
  public abstract boolean hasAccess(Permission p);
  
  public abstract boolean hasAccess(String n);
  
  /**
   * Either locks a file under a name or relocks from an existing lock object; each lock taken
   * should be handed back through release.
   */
  public abstract FileBasedLock lock( File f, String n ) throws IOException;
  
  public abstract FileBasedLock lock( FileBasedLock flo, String n ) throws IOException;
  
  public abstract void release( FileBasedLock flo )  throws IOException;
  
  /**
   * Declares IOException like the other lock methods, since lock information is tied to a file.
   */
  public abstract FileBasedLock initLockInfo( File f ) throws IOException;
  
  public abstract RequestInfo getRequestInfo();
  
  
}
