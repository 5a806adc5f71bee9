package com.renrevia.infra.trnsp;

import com.renrevia.infra.Application;

import java.rmi.RemoteException;
import java.util.HashMap;

/**
 Interface used to access remote services.
 
 <p>
 The negative method ids below stand for methods that are handled specially by the
 remote invocation framework.
 
 */
public interface ServiceFactory {

	/**
	 * Id of the "hashCode" method. -1
	 */
	public static final int HASHCODE_ID=-1;
	
	/**
	 * Id of the "toString" method. -2
	 */
	public static final int TOSTRING_ID=-2;
	
	/**
	 * Id of the "equals" method. -3
	 */
	public static final int EQUALS_ID=-3;
	
	/**
	 * Id of the "getServiceMap" method. -4
	 */
	public static final int GET_SERVICE_MAP=-4;

///////////////////////	
// Application methods	
///////////////////////	

	public HashMap getServiceMap(String extraData,Application app) throws RemoteException;
}
