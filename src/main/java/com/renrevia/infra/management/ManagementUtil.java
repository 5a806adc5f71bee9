package com.renrevia.infra.management;

import java.lang.reflect.Method;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

/**
 * Locates an MBean server, using the platform server when it exists.
 */
public class ManagementUtil
{
   static
   {
      new String(
            "$Id: ManagementUtil.java 42649 2012-06-18 16:26:55Z dev.team@vendor.example $");
   }

   /*
    * this method retrieves the mbean server from the current JVM. If one can't be found, we create
    * an RenreVia specific MBeanServer to receive our MBeans.
    */
   public static MBeanServer getMBeanServer() throws MalformedObjectNameException,
         InstanceAlreadyExistsException, MBeanRegistrationException,
         NotCompliantMBeanException
   {
      MBeanServer rc = null;

      // First, try to get the platform MBeanServer
      Class c = null;
      try
      {
         // Looked up by reflection so that this class still loads when that class is not present.
         c = Class.forName("java.lang.management.ManagementFactory");
         Method m = c.getDeclaredMethod("getPlatformMBeanServer", (Class[]) null);
         rc = (MBeanServer) m.invoke(null, (Object[]) null);
      }
      catch (Throwable t)
      {
         // platform server unavailable, fall back below
      }

      // Second, create an RenreVia server, but prefer the first registered one
      // and release ours if it isn't that one.
      if (rc == null)
      {
         MBeanServer test = MBeanServerFactory.createMBeanServer("RenreVia Instance");
         // Picks the first server the factory knows of, which may be one created earlier rather
         // than this one.
         rc = MBeanServerFactory.findMBeanServer(null).get(0);

         // A redundant server is released so the factory does not accumulate servers.
         if (test != rc)
            MBeanServerFactory.releaseMBeanServer(test);
      }

      // return our found or created MBeanServer
      return rc;
   }

   public static void main(String[] args) throws Exception
   {
      System.out.println(getMBeanServer());
   }
}
