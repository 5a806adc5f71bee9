package com.renrevia.infra.trnsp.soap;

import com.renrevia.infra.trnsp.Configuration;
import com.renrevia.infra.trnsp.TransportException;

import java.io.Serializable;
import java.net.URL;

import org.apache.soap.server.DeploymentDescriptor;
import org.apache.soap.server.ServiceManagerClient;

/**
 * holds the endpoint url, deployment descriptor and timeout of a soap transport
 */
public class SOAPConfiguration implements Serializable, ILogConstants, Configuration {

   static {
      new String("$Id: SOAPConfiguration.java 42649 2012-06-18 16:26:55Z svn.user@vcs.example $");
   }

   private static final long serialVersionUID = 8100L;

   protected URL url = null;
   protected DeploymentDescriptor dd = null;
   /**
    * Null means no timeout was configured. The controller never sets a negative value.
    */
   protected Integer timeout = null;

   public SOAPConfiguration(URL url, DeploymentDescriptor dd) {
      this.url = url;
      this.dd = dd;
   }

   /**
    * sets the endpoint timeout period
    *
    * @param timeout endpoint timeout period
    */
   public void setTimeout(Integer timeout) {
      this.timeout = timeout;
   }

   /**
    * returns <code>ServiceManagerClient</code> for this configuration
    *
    * @return <code>ServiceManagerClient</code> for this configuration
    */
   public ServiceManagerClient getServiceManagerClient() {
      // A new client is built on every call; none is cached.
      return new org.apache.soap.server.ServiceManagerClient(this.url);
   }

   /**
    * returns <code>DeploymentDescriptor</code> for this configuration
    *
    * @return <code>DeploymentDescriptor</code> for this configuration
    */
   public DeploymentDescriptor getDeploymentDescriptor() {
      return this.dd;
   }

   /**
    * returns URL end point for SOAP registry
    *
    * @return <code>URL</code> for endpoint service
    */
   public URL getURL() {
      return this.url;
   }

   /**
    * returns serviceID defined by <code>DeploymentDescriptor</code> for this
    * configuration
    *
    * @return serviceID
    */
   public String getServiceID() {
      // Requires a deployment descriptor. With a null dd (see the package-private constructor),
      // this method, toString and ident throw NullPointerException.
      return this.dd.getID();
   }

   /**
    * returns the timeout period for the endpoint
    *
    * @return <code>Integer</code>
    */
   public Integer getTimeout() {
      return this.timeout;
   }

   /**
    * deploys service defined by this configuration
    */
   public boolean deploy() throws TransportException {
      // Returns true or throws; false is never returned.
      boolean rc = false;

      try {
         ServiceManagerClient smc = getServiceManagerClient();
         smc.deploy(this.dd);
         rc = true;
      } catch (Exception ex) {
         throw new TransportException(SOAP_DEPLOY_FAILURE, new Object[] { this.url, getServiceID() }, ex);
      }

      return rc;
   }

   /**
    * un-deploys service defined by this configuration
    */
   public boolean undeploy() throws TransportException {
      boolean rc = false;

      try {
         ServiceManagerClient smc = getServiceManagerClient();
         smc.undeploy(getServiceID());
         rc = true;
      } catch (Exception ex) {
         throw new TransportException(SOAP_UNDEPLOY_FAILURE, new Object[] { this.url, getServiceID() }, ex);
      }

      return rc;
   }

   /**
    * returns boolean indicating if service defined by this configuration
    * is currently deployed in the endpoint
    */
   public boolean isDeployed() throws TransportException {
      // True only when the endpoint returns a descriptor for the service id. A failed query throws
      // instead of returning false.
      boolean rc = false;

      try {
         ServiceManagerClient smc = getServiceManagerClient();
         DeploymentDescriptor tmp = smc.query(getServiceID());

         if (tmp != null) {
            rc = true;
         }
      } catch (Exception ex) {
         throw new TransportException(SOAP_STATUS_FAILURE, new Object[] { this.url, getServiceID() }, ex);
      }

      return rc;
   }

   /**
    * returns list of services available from the configured
    * soap registry
    */
   public String[] listServices() throws TransportException {
      String[] rc = null;

      try {
         ServiceManagerClient smc = getServiceManagerClient();
         rc = smc.list();
      } catch (Exception ex) {
         throw new TransportException(SOAP_STATUS_FAILURE, ex);
      }

      return rc;
   }

   /**
    * Leaves dd and timeout null. A URL failure is only printed, which leaves url null as well.
    */
   SOAPConfiguration() {

      try {
         this.url = new URL("http://localhost/afd");
      } catch (Throwable t) {
         t.printStackTrace();
      }
   }

   public String toString() {
      return super.toString() + "(" + getServiceID() + "@" + getURL() + ")";
   }

   public String ident() {
      return getServiceID() + "@" + getURL();
   }
}
