/**
 * ContentServices.java
 *
 * Port type of the IM ContentServices web service (Axis 1.4 WSDL2Java style).
 */

package com.renrevia.imwows.generated;

/**
 * Every operation takes the token argument first, sends strings and returns one String;
 * createContent and modifyContent also send a publish flag.
 */
public interface ContentServices extends java.rmi.Remote {
    /**
     * getContentData and getContentRecord have the same shape and differ only in operation name:
     * the token and an input XML string.
     */
    public String getContentData(java.lang.String token, java.lang.String inputXml) throws java.rmi.RemoteException;
    public String getContentRecord(java.lang.String token, java.lang.String inputXml) throws java.rmi.RemoteException;
    public String createContent(java.lang.String token, java.lang.String inputXml, boolean publish) throws java.rmi.RemoteException;
    public String modifyContent(java.lang.String token, java.lang.String inputXml, boolean publish) throws java.rmi.RemoteException;
    public String addCaseLink(java.lang.String token, java.lang.String inputXml) throws java.rmi.RemoteException;
    public String removeCaseLink(java.lang.String token, java.lang.String inputXml) throws java.rmi.RemoteException;
    /**
     * deleteContent takes a content id where the other operations take an input XML string.
     */
    public String deleteContent(java.lang.String token, java.lang.String contentId) throws java.rmi.RemoteException;
}
