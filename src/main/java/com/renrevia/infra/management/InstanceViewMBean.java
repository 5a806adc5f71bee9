package com.renrevia.infra.management;

import java.io.Serializable;

/**
 * JMX standard MBean interface for InstanceView; the getters become read-only attributes.
 */
public interface InstanceViewMBean extends Serializable
{

   /**
    * Returns the instance's raw name.
    */
   public abstract String getName();

   /**
    * Returns the name of the role this instance is fulfilling.
    */
   public abstract String getRoleName();

   /**
    * Returns the name of the environment where this instance is running
    */
   public abstract String getEnvironmentName();

   /**
    * Returns the version of the instance that is running.
    */
   public abstract String getVersion();

   /**
    * Returns the base path of the instance.
    */
   public abstract String getBasePath();

   /**
    * Names of the applications deployed in the instance.
    */
   public abstract String[] getDeployedApplications();

}
