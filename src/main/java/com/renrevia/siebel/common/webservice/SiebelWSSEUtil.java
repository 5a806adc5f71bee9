package com.renrevia.siebel.common.webservice;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axis2.client.Stub;

/**
 * Builds a WS-Security header in the 2002/07 secext namespace carrying the user name and password
 * in clear text.
 */
public class SiebelWSSEUtil {
    public static void addSecurityHeaders(Stub stub, String username, String password) {
    	String SIEBELNS = "http://siebel.com/webservices";
    	//Define the WSSE NS constants	
    	String WSSENS = "http://schemas.xmlsoap.org/ws/2002/07/secext";
    	// SIEBELNS and WSUTILITYNS are declared but not used when building the header.
    	String WSUTILITYNS = "http://schemas.xmlsoap.org/ws/2002/07/utility";    	
        
    	OMFactory omFactory = OMAbstractFactory.getOMFactory();
    			
    	//Create Security Element
		OMElement  omSecurityElement = omFactory.createOMElement(new QName(WSSENS,"Security","wsse"),null);
					
		//Create UsernameToken Element 
		OMElement  omusertoken = omFactory.createOMElement(new QName(WSSENS,"UsernameToken","wsse"),null);
        
		//Create UserName Element 
		OMElement omuserName  =  omFactory.createOMElement(new QName(WSSENS,"Username","wsse") , null);
		// A null username or password yields an element with no text rather than an exception
		// here.
		omuserName.setText(username);

		//Create Password Element
		OMElement omPassword = omFactory.createOMElement(new QName(WSSENS,"Password","wsse") , null);
		// PasswordText means the password is sent as written, not as a digest.
		omPassword.addAttribute("Type", "wsse:PasswordText", null);	
		omPassword.setText(password);
			
    	// add the children                     			
		omusertoken.addChild(omuserName);
		// Username must come before Password inside UsernameToken, which is the order the token
		// expects.
		omusertoken.addChild(omPassword);
		// The header is added to the service client, so it goes out with every later call made
		// through this stub.
		omSecurityElement.addChild(omusertoken);
			
		//Add the security element as a SOAP header of the stub
		stub._getServiceClient().addHeader(omSecurityElement);
    }
}
