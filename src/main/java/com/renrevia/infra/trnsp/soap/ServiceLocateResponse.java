package com.renrevia.infra.trnsp.soap;

import com.renrevia.infra.session.Session;
import com.renrevia.util.xml.NodeEncodingException;

/**
 * Create a service locate response for remote service discovery.
 * 
 */
public class ServiceLocateResponse extends ServiceResponse
	implements INameConstants, ILogConstants {
	private static final long serialVersionUID = 8100L;
	
  static {
    String sccsid = "$Id: ServiceLocateResponse.java 42649 2012-06-18 16:26:55Z dev@vcs.example $";
  }
  
  /** request start time */
  protected long startTime = System.currentTimeMillis();
  
  /** request end time */
  protected long endTime = 0;
  
  /** new session for service result */
  protected Session session = null;
  
  /** return value */
  protected Object rc = null;
  
  /**
   * Create a service locate response.
   * @param rc Return value
   * @exception NodeEncodingException Unexpected error
   */
  public ServiceLocateResponse (Object rc)
  	throws NodeEncodingException {
    // The map travels as a single ArgumentNode child. The fields declared in this class keep their
    // initial values and are not set from rc.
    addChild(new ArgumentNode(rc));
  }  // ServiceLocateResponse
  
}  // ServiceLocateResponse
