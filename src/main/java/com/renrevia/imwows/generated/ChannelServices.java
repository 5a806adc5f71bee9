/**
 * ChannelServices.java
 *
 * Port type of the IM ChannelServices web service (Axis 1.4 WSDL2Java style).
 */

package com.renrevia.imwows.generated;

/**
 * Both operations take the token first and return the service's answer as a single string.
 */
public interface ChannelServices extends java.rmi.Remote {
    public String getChannel(java.lang.String token, java.lang.String channelReferenceKey, java.lang.String localeCode) throws java.rmi.RemoteException;
    public String getChannels(java.lang.String token, java.lang.String localeCode) throws java.rmi.RemoteException;
}
