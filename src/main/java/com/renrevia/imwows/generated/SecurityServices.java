/**
 * SecurityServices.java
 *
 * Port type of the IM SecurityServices web service (Axis 1.4 WSDL2Java style).
 */

package com.renrevia.imwows.generated;

/**
 * authenticate takes only an XML string. isTokenValid returns a primitive boolean that the stub
 * unboxes.
 */
public interface SecurityServices extends java.rmi.Remote {
    public String authenticate(java.lang.String inputXml) throws java.rmi.RemoteException;
    public boolean isTokenValid(java.lang.String token) throws java.rmi.RemoteException;
}
