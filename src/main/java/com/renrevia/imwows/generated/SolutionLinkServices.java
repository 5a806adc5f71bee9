/**
 * SolutionLinkServices.java
 *
 * Port type of the IM SolutionLinkServices web service (Axis 1.4 WSDL2Java style).
 */

package com.renrevia.imwows.generated;

/**
 * Remote port type in which each method is one SOAP operation of the same name, sent by
 * SolutionLinkServicesSoapBindingStub; any of them may fail with RemoteException.
 */
public interface SolutionLinkServices extends java.rmi.Remote {
    /**
     * Returns nothing, so a caller learns of failure only through RemoteException.
     */
    public void initial(java.lang.String channelReferenceKey, java.lang.String repositoryReferenceKey) throws java.rmi.RemoteException;
    public String handleLinkedSolution(java.lang.String srKey) throws java.rmi.RemoteException;
    public String handleAddSolution(java.lang.String inputXml, java.lang.String userId, java.lang.String language) throws java.rmi.RemoteException;
    public String handleRemoveSolution(java.lang.String srKey, java.lang.String solutionIds) throws java.rmi.RemoteException;
}
