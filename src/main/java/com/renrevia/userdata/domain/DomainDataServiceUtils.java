package com.renrevia.userdata.domain;

import com.renrevia.infra.Execution;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;

public class DomainDataServiceUtils {

	static {
		new String("$Id: DomainDataServiceUtils.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $");
	}

	/**
	 * Get the DomainDataService for the object in question.
	 * 
	 * @param obj
	 * @return
	 * @throws UserDataException
	 */
	public static final DomainDataService getDomainDataService(UserDataObject obj)
			throws UserDataException {
		// REVISIT: this should likely be derived based on a repository
		// multiplexer
		// for the moment just say if it's a domain object to return the domain
		// data service
		DomainDataService dds = null;
		// Domain objects are routed by their type. Any other object always goes to the general
		// domain data service.
		if (obj instanceof DomainDataObject) {
			DomainDataObject ddo = (DomainDataObject) obj;
			dds = getDomainDataService(ddo);
		} else {
			dds = Execution.context().domainDataService();
		}
		return dds;
	}

	/**
	 * Get the DomainDataService for the object in question.
	 * 
	 * @param obj
	 * @return
	 * @throws UserDataException
	 */
	public static final DomainDataService getDomainDataService(DomainDataObject obj)
			throws UserDataException {
		return getDomainDataService(obj.getType());
	}

	/**
	 * Get the DomainDataService for the object in question.
	 * 
	 * @param type
	 * @return
	 * @throws UserDataException
	 */
	public static final DomainDataService getDomainDataService(String type)
			throws UserDataException {
		DomainDataService dds = null;
		// A null type throws NullPointerException here. The concept, synset, cluster and
		// repository concept types go to the ontology service; every other type goes to the
		// general service.
		if ((type.equals(DomainDataService.conceptName))
				|| (type.equals(DomainDataService.synsetName))
				|| (type.equals(DomainDataService.clusterName))
				|| (type.equals(DomainDataService.repositoryconceptName))) {
			dds = Execution.context().ontologyDomainDataService();
		} else {
			dds = Execution.context().domainDataService();
		}
		return dds;
	}

	/**
	 * Basically the same as getDomainDataService(String)
	 * except that this takes in a path (type/name)
	 * @param path
	 * @return
	 * @throws UserDataException
	 */
	public static final DomainDataService getDomainDataServiceByPath(String path)
			throws UserDataException {
		// Everything before the first slash is taken as the type, e.g. "CONCEPT/abc" becomes
		// "CONCEPT". If there is no slash, or the slash is at index 0, the whole path is used as
		// the type instead.
		int idx = path.indexOf("/");
		if (idx > 0) {
			path = path.substring(0, idx);
		}
		return getDomainDataService(path);
	}
}
