package com.renrevia.workbench.language;

import com.renrevia.infra.Execution;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainAttributes;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.DomainDataServiceUtils;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.userdata.domain.SubjectMap;
import com.renrevia.userdata.find.FindExpression;
import com.renrevia.userdata.find.FindFactory;
import com.renrevia.userdata.find.Operator;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.language.list.DomainListFrame;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

public class DictionaryUtilities 
{
	public static void showActionFailedDialog (String pTitle, String pAction, String pErrorMsg)
	{
    	JOptionPane.showMessageDialog (
   			null, 
   			Resources.get("SVN_ACTION_FAILED", new String[]{pAction, pErrorMsg}), 
   			pTitle, 
   			JOptionPane.WARNING_MESSAGE);
	}
	
	/**
	*  Update the domain and ontology dictionaries from version control, returning the
	*  information about the conflicted and updated objects.
	*
	*/
	public static Set [] updateAllWithInfo () throws UserDataException
	{
		//Retain the updated and conflicted info.
		Set conflictSet = new THashSet();
		Set updateSet = new THashSet();
		// Index 0 holds the conflicted uuids and index 1 the updated uuids; updateAll reads index
		// 0 as the conflict set.
		Set [] rc = new Set [2];
		rc [0] = conflictSet;
		rc [1] = updateSet;

		//vcUpdate returns the uuids of the conflicted objects and of the updated objects.
		Object [] svnUpdates = Execution.context().domainDataService().vcUpdate();
		// Each vcUpdate result is read as an array whose element 0 is the conflicted set and
		// element 1 the updated set. The sets are merged, so a uuid reported by both services
		// appears once.
		conflictSet.addAll((Set)svnUpdates[0]);
		updateSet.addAll((Set)svnUpdates[1]);

		// The domain dictionary is updated before the ontology dictionary. If the first vcUpdate
		// throws, the second is never attempted.
		svnUpdates = Execution.context().ontologyDomainDataService().vcUpdate();
		conflictSet.addAll((Set)svnUpdates[0]);
		updateSet.addAll((Set)svnUpdates[1]);

		return rc;
	}


	/**
	*  Update the domain and ontology dictionaries from version control, returning true if there
	*  are no conflict.
	*
	*/
	public static boolean updateAll () 
	{
		// Stays false when the update throws, so a failed update reports the same result as an
		// update with conflicts.
		boolean success = false;
		try 
		{
			Set [] vcSets = updateAllWithInfo ();
			//The 1st set is the conflict set.
			Set conflicts = vcSets [0];
			
			//if the conflict set is empty, then we can return true.
			success = (conflicts == null || conflicts.size() == 0);
		 } 
		 catch (UserDataException ex) 
		 {
		 	// The failure is logged and shown to the user, not rethrown. Callers only see the
		 	// false return value.
		 	Execution.context().log().event (0, "DICTIONARY_UPDATE_ERROR", ex);
		 	showActionFailedDialog (
		 		Resources.get("UPDATEALL_FAILED_TITLE"), 
		 		Resources.get("UPDATE_ACTION"), 
		 		ex.getMessage());
        }

      	return success;
	}


	/**
	*  commits the domain and ontology dictionaries, using pMessage as
	*  the commit message.
	*
	*/
	public static void commitAll(String pMessage) throws UserDataException 
	{
		// Commits run in sequence with no rollback. If the ontology commit fails, the domain
		// commit has already been made.
		Execution.context().domainDataService().vcCommit(pMessage);
		Execution.context().ontologyDomainDataService().vcCommit(pMessage);
	}


	/*
	*  gets the doman data service for the specified object.
	*
	*/
	public static final DomainDataService getDomainDataService (UserDataObject pObj)
		throws UserDataException
	{
		return DomainDataServiceUtils.getDomainDataService(pObj);
	}


	/**
	*  gets the domain data service for the specified object type name.
	*
	*/
	public static final DomainDataService getDomainDataService (String pType) throws UserDataException
	{
		return DomainDataServiceUtils.getDomainDataService(pType);
	}


	/**
	*  gets the doman data service for the specified object type.
	*
	*/
	public static final DomainDataService getDomainDataService (int pType) throws UserDataException
	{
		DomainDataService dds;
		// Concepts and clusters live in the ontology dictionary. Every other display type,
		// including unknown codes, uses the domain dictionary.
		if (pType==DisplayTypes.CONCEPT || pType==DisplayTypes.CLUSTER)
		{
			dds = Execution.context().ontologyDomainDataService();
		}
		else 
		{
			dds = Execution.context().domainDataService();
		}

		return dds;
	}

	
	/**
	*  gets all of the objects of a specified type in the langauge
	*  dictionary.
	*/
	public static List getAllObjectsOfType (String pType) 
	{
		//default based on the object type
		boolean exactType = !(pType.equals("RULE/ANSWER"));

		//call the routine which takes the exactType flag.
		return getAllObjectsOfType(pType, exactType);
	}



	/**
	*  gets all of the objects of a given type in the langauge dictionary.
	*/
	public static List getAllObjectsOfType (String pType, boolean pExactType) 
	{
		// Any failure is handed to Kit.handleProgramException. The caller then gets the objects
		// gathered so far, possibly an empty list, never null.
		List list = new ArrayList();
		try 
		{
			// Gets DomainDataService for the given type
			DomainDataService dds = 
				getDomainDataService (pType);

			Iterator ai = dds.getAll (pType, pExactType);
			if (ai != null)
			{
				while (ai.hasNext())
				{
					DomainDataObject obj = (DomainDataObject)ai.next();
					// Copies are returned, so callers can edit them without touching the service's
					// cached instances.
					list.add (obj.copy());
				}
			}
		} 
		catch (Exception ex) 
		{
			Kit.handleProgramException (ex);
		}
		return list;
	}
	
	/**
	*  get an object of the specified type by unique 
	*  name.  If the object is not found, this method returns
	*  null. 
	*
	*/
	public static DomainDataObject getObjectByName (String pType, String pName)
		throws UserDataException
   	{
		DomainDataObject foundObject = null;
		// A null or empty name returns null without calling the service.
		if(pName != null && pName.length() > 0)
		{
			Iterator ci = 
				getDomainDataService (pType).getAll(pType, pName);
			// Only the first match is taken. Any further objects with the same name are ignored.
			if(ci!= null && ci.hasNext())
			{
				DomainDataObject ddObject = (DomainDataObject)ci.next();
				foundObject = (DomainDataObject)ddObject.copy();
			}
		}
		return foundObject;
	}
	
	
	/**
	*	Gets a domain data object for the given pname and domain name.  This method will return null
	*	if the object was not found in the dictionary using the given conditions
	*/
	public static DomainDataObject getObjectByNameAndDomain(String pType, String pName, String pDomainName) 
	throws UserDataException
	{
		DomainDataObject foundObject = null;
		if (pName != null && pName.length() > 0) 
		{
			Iterator ci = getDomainDataService (pType).getAll(pType, pName);
			if(ci != null)
			{
				while(ci.hasNext())
				{
					DomainDataObject ddObject = (DomainDataObject)ci.next();
					Domain domain = ddObject.getDomain();
					//Some domain data objects dont have a domain; those match regardless of the
					//passed in domain name.
					if(domain == null || (domain != null && domain.getName().equals(pDomainName)))
					{
						foundObject = (DomainDataObject)ddObject.copy();
						break;
					}
				}
			}
		}
		return foundObject;
	}
	
	
	/**
	*  Gets a deleted domain data object for the given pname and domain name.
	*  This method will return null if the object was not found in the
	*  dictionary using the given conditions
	*/
	public static DomainDataObject getDeletedObjectByNameAndDomain(String pType, String pName, String pDomainName) 
	{
		DomainDataObject deletedObject = null;
		if(null != pName && pName.length() > 0)
		{
			try
			{
				//Build a find expression based on a find atom involving the name equal to the name parameter.
				FindExpression nameEqualsExp = FindFactory.atom (
					DomainAttributes.NAME, 
					Operator.EQUALS, 
					pName);
				FindExpression findDeletedExp = null;
	
				//If the domain name is specified, build a find atom with domain and domain name parameters.
				if(null != pDomainName && pDomainName.length() > 0)
				{
					Domain domain = (Domain)getObjectByName("DOMAIN", pDomainName);
	
					//Build a find atom using this domain.
					FindExpression domainEqualsExp = FindFactory.atom(
						DomainAttributes.DOMAIN, 
							Operator.EQUALS, 
							domain);

					//Combine nameEqualsExp and domainEqualsExp into an and expression.
					findDeletedExp = FindFactory.and( nameEqualsExp, domainEqualsExp );
				}
				else
				{
					findDeletedExp = nameEqualsExp;
				}

				//Get a handle to the domain data service of the specified type.
				DomainDataService dds = getDomainDataService(pType);
				// The domain lookup uses live objects, while this call searches deleted objects
				// only.
				List deletedList = 
					dds.findDeleted(pType, findDeletedExp, true);

				//If the returned list is not null and contains more that 0 elements take its first element.
				if(null != deletedList && deletedList.size() > 0)
				{
					// The first deleted match is returned as it comes from the service, without a
					// copy.
					deletedObject = (DomainDataObject)deletedList.get(0);
				}
			}
			catch(Exception ex)
			{
				// Errors are reported through Kit.handleProgramException and the method returns
				// null, the same result as "not found".
				Kit.handleProgramException(ex);
			}
		}
		return deletedObject;
	}
	
	
	/**
	*  checks to see if a domain exists, given the domain name.  If so the domain is returned, otherwise a new
	*  domain using the name is created.
	*
	*@return the domain
	*/
	public static Domain assureDomain(String pDomainName) 
	{
		Domain domain=null;
		try
		{
			domain = (Domain)getObjectByName ("DOMAIN", pDomainName);
			if(domain == null) 
			{
				// A missing domain is created and saved at once. Calling this again with the same
				// name then finds it instead of creating a duplicate.
				domain = (Domain)Execution.context().domainDataService().create ("DOMAIN", null, pDomainName);
				domain.save();
			}
		}
		catch(Exception ex)
		{
			// If creation or save fails, the method may return null, or a domain object that was
			// created but never saved.
			Kit.handleProgramException(ex);
		}		
		return domain;
	}
	
	
	/**
	*	Creates a domain data object based on the language label
	*	If the given domain exists, this method returns it, otherwise
	*	a new domain is created with the given label, and a new domain
	*	list including this domain is created for each subject map.
	**/
	public static Domain assureLanguageDomain(String pLanguageLabel)
	{
		Domain domain = null;
		try
		{
			domain = (Domain)getObjectByName("DOMAIN", pLanguageLabel);
			if(domain == null)
			{
				//create a new domain object.
				DomainDataService dds=Execution.context().domainDataService();
				domain = (Domain)dds.create ("DOMAIN", null, pLanguageLabel);
				domain.save();

				//get the language for the domain
				Language domainLanguage = Language.getLanguageByLabel(pLanguageLabel);
				if (domainLanguage != null) 
				{
					Iterator smi =dds.getAll("SUBJECT_MAP");

					//if this is a base language we are introducing, then there is no need for a parent. Simply
					//put the new language domain in place of the English domain.
					if (domainLanguage.isBaseLanguage()) 
					{
						//get the language name and label for the default language.  This corresponds to the
						//'English' column in our language dictionary.
						Language englishLanguage = Language.DEFAULT_LANGUAGE();
						String englishLangLabel = englishLanguage.getLabel();
						String englishLangName = englishLanguage.getName();
						// For an English label "en", this is ".en". Domains whose names end with
						// it are treated as English localization domains and are left out of the
						// new lists.
						String dotEnglish = "." + englishLangLabel;

						//for this domain, we need to get the english domain, based on the language label
						Domain englishDomain = (Domain)getObjectByName("DOMAIN", englishLangLabel);

						//go through the subject maps
						while (smi.hasNext()) 
						{
							//get the subject map and add the domain list to the appropriate locale
							SubjectMap subjectMap = (SubjectMap)((SubjectMap)smi.next()).copy();
							String subjectName = subjectMap.getName();

							//add this domain to all lists except contact and keyword
							if (subjectName.equals ("Contact") || subjectName.equals ("Keyword")) 
							{
								//do nothing
							} 
							else 
							{
								//get the list of language to domain list uuid maps
								Map langToDomainListMap = subjectMap.getMap();

								if (langToDomainListMap != null) 
								{
									//for this subject, get the English domain list uuid.
									String englishDlUuid = (String)langToDomainListMap.get (englishLangName);

									//if its not null, get the actual object
									if (englishDlUuid != null) 
									{
										//get the English domain data object.
										DomainList englishDomainList = (DomainList)dds.get("DOMAIN_LIST", englishDlUuid);
										if (englishDomainList != null) 
										{
											//create a new domain list for the language label as the domain list name
											String newDomainListName = pLanguageLabel +" " + subjectName;
											DomainList newDomainList = (DomainList)dds.create ("DOMAIN_LIST", null, newDomainListName);
											newDomainList.setLanguage (domainLanguage);

											//get the list of domain ids in the English list.
											List englishDomainListIDs = englishDomainList.getDomainIDs();

											//check to see if this list includes the English domain id.
											int englishDomainIndex = englishDomainListIDs.indexOf (englishDomain.getUuid());

											//if so, swap the current uuid with the new domain uuid
											if (englishDomainIndex >= 0)
											{
												englishDomainListIDs.remove (englishDomainIndex);
												englishDomainListIDs.add (englishDomainIndex, domain.getUuid());
											}
											// otherwise append the domain list ids and add this domain
											else
											{
												englishDomainListIDs.add (domain.getUuid());
											}

											//go through the list of uuids and remove any of the localization domains, and
											//the corresponding English localization domains
											List newDomainListIDs = new ArrayList();
											Iterator dit = englishDomainListIDs.iterator();
											while ( dit.hasNext() )
											{
												String domainUuid = (String)dit.next();
												// Ids that no longer resolve to a domain are kept.
												// Only resolved domains are checked against the
												// localization name filters.
												Domain dlDomain = (Domain)dds.get ("DOMAIN", domainUuid);
												if (dlDomain != null) 
												{
													String dlDomainName = dlDomain.getName();
													if (dlDomainName.endsWith(" Localization") || dlDomainName.endsWith (dotEnglish)) 
													{
														continue;
													}
												}
												newDomainListIDs.add(domainUuid);
											}

											//set the domain list ids
											newDomainList.setDomainIDs(newDomainListIDs);

											//save the domain list and add it to the base language for the subject map
											newDomainList.save();
											// The domain list must be saved before the subject map
											// refers to it, so the map never points to an unsaved
											// list.
											subjectMap.setDomainList (domainLanguage, newDomainList);
											subjectMap.save();
										}
									}
								}
							}
						}
					} 
					else 
					{
						//the language being introduced is a specific locale, for example French-CA. Here we need to position
						//this new domain after the parent base language.

						//get the base language for the new locale and get the parent language name.
						Language baseLanguage = domainLanguage.getBaseLanguage();
						if (baseLanguage != null) 
						{
							String baseLanguageName = baseLanguage.getName();
							domainLanguage.getName();
							Domain baseLangDomain=(Domain)getObjectByName ("DOMAIN", baseLanguage.getLabel());

							//go through the subject maps
							while (smi.hasNext()) 
							{
								//get the subject map and add the domain list to the appropriate locale.
								SubjectMap subjectMap = (SubjectMap)((SubjectMap)smi.next()).copy();
								String subjectName = subjectMap.getName();

								//add this domain to all lists except contact and keyword
								if (subjectName.equals ("Contact") || subjectName.equals ("Keyword")) 
								{
									continue;
								} 
								else 
								{
									//get the map of language names to domain list uuids.
									Map langToDomainListMap = subjectMap.getMap();
									if (langToDomainListMap != null) 
									{
										//get the domain list uuid for the base language for a subject
										String dlUuid = (String)langToDomainListMap.get(baseLanguageName);
										if (dlUuid != null) 
										{
											DomainList baseLangDomainList = (DomainList)dds.get("DOMAIN_LIST", dlUuid);
											if (baseLangDomainList != null)
											{
												//create a domain list for the locale language
												String newDomainListName = baseLangDomainList.getName() + " " + domainLanguage.getLocation();
												DomainList localeLangDomainList = (DomainList)dds.create ("DOMAIN_LIST", null, newDomainListName);
												localeLangDomainList.setNotes (baseLangDomainList.getNotes());
												localeLangDomainList.setLanguage (domainLanguage);

												//get the list of domain ids for the base language and insert the new domain uuid.
												List localeLangDomainListIDs = baseLangDomainList.getDomainIDs();
												int baseLangDomainIndex = localeLangDomainListIDs.indexOf (baseLangDomain.getUuid());
												// For base list ids [A, Base, C], the new domain
												// goes to index 2, giving [A, Base, New, C]. If the
												// base domain is not in the list, the new domain
												// goes first, at index 0.
												int newDomainIndex = (baseLangDomainIndex >= 0) ? baseLangDomainIndex + 1 : 0;
												localeLangDomainListIDs.add (newDomainIndex, domain.getUuid());

												//set the domain list ids and persist the domain list
												localeLangDomainList.setDomainIDs(localeLangDomainListIDs);
												localeLangDomainList.save();

												//set the new domain list
												subjectMap.setDomainList (domainLanguage, localeLangDomainList);
												subjectMap.save();
											}
										}
									}
								}
							}
						}
					}

					//clear the cache.
					dds.clearCache ("DOMAIN/");
					dds.clearCache ("DOMAIN_LIST/");
					dds.clearCache ("SUBJECT_MAP/");

					//and refresh the domain list frame
					DomainListFrame domainListFrame = DomainListFrame.getInstance();
					// The frame may not be open. In that case there is nothing to refresh.
					if (domainListFrame != null) 
					{
						domainListFrame.populate();
					}
				}
			}
		}
		catch(Exception ex)
		{
			Kit.handleProgramException(ex);
		}

		return domain;
	}	
}
