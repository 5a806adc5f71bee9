package com.renrevia.infra.management;

import com.renrevia.infra.Application;
import com.renrevia.infra.Instance;
import com.renrevia.request.Request;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * JMX view exposing read-only details of the running Instance.
 */
public class InstanceView implements InstanceViewMBean
{
   static
   {
      new String("$Id: InstanceView.java 42649 2012-06-18 16:26:55Z dev.team@vendor.example $");
   }

   /**
    * Records if the MBeans for this InstanceView have been deployed
    */
   private static boolean init = false;

   /**
    * the instance this view is filling in for.
    */
   private Instance instance;

   /**
    * Create the instance view object.
    */
   public InstanceView(Instance instance)
   {
      // The field is always null during construction, so this check never throws.
      synchronized (InstanceView.class)
      {
         if (this.instance != null) // oops, double instance creation
         {
            throw new RuntimeException("INSTANCE_VIEW_ALREADY_EXISTS");
         }

         this.instance = instance;
      }
   }

   /**
    * Returns the instance's raw name.
    */
   public String getName()
   {
      return instance.getRawName();
   }

   /**
    * Returns the name of the role this instance is fulfilling.
    */
   public String getRoleName()
   {
      return instance.getRoleName();
   }

   /**
    * Returns the name of the environment where this instance is running
    */
   public String getEnvironmentName()
   {
      return instance.getEnvironment().getName();
   }

   /**
    * Returns the version of the instance that is running.
    */
   public String getVersion()
   {
      return instance.getVersion();
   }

   /**
    * Returns the base path of the instance.
    */
   public String getBasePath()
   {
      // The absolute path of the base file resolved from an empty name.
      return instance.getBaseFile("").getAbsolutePath();
   }

   /**
    * This method returns the set of deployed applications
    */
   public String[] getDeployedApplications()
   {
      return instance.getDeployedApplications();
   }

   /**
    * Manual harness: registers the MBeans, sends one request and then keeps the JVM alive so a JMX
    * console can connect.
    */
   public static void main(String[] args) throws Exception
   {
      // try to get the instance
      Instance i = Instance.getInstance();

      // now create the MBeans
      InstanceView.deploy(i);

      // Now send a request
      HashMap m = new HashMap();
      m.put("TransactionId", "1");
      Request r = new Request("EmptyRequest", m);
      i.gateway().process(r);

      // maintain alive
      System.out.println("Waiting forever...");
      Thread.sleep(Long.MAX_VALUE);
   }

   public static void deploy(Instance instance)
   {
      // check to see if this MBean has been instantiated previously
      boolean flag;
      // Test-and-set under the class lock, so only the first caller registers MBeans.
      synchronized (InstanceView.class)
      {
         flag = init;
         // Set before registration runs, so a failed registration is not retried.
         init = true;
      }

      try
      {
         // only perform if we haven't initialized yet
         if (!flag)
         {
            // retrieve the mbean server for this JVM
            MBeanServer mbs = ManagementUtil.getMBeanServer();
            if (mbs != null)
            {
               // create the mbean for the InstanceView MBean
               ObjectName name = new ObjectName("RenreVia Instance:type=InstanceView,name="
                     + instance.getRawName());
               InstanceView mbean = new InstanceView(instance);
               mbs.registerMBean(mbean, name);

               // create the mbean for the Gateway Statistics
               name = new ObjectName("RenreVia Instance:type=GatewayView");
               GatewayStatisticsView gwView = new GatewayStatisticsView(instance);
               mbs.registerMBean(gwView, name);

               // create the mbean for the Request Queue object
               name = new ObjectName("RenreVia Instance:type=RequestQueue");
               RequestQueueView rqView = new RequestQueueView(instance);
               mbs.registerMBean(rqView, name);

               // create MBeans for the applications
               Collection apps = instance.getApplications();
               Iterator it = apps.iterator();
               while (it.hasNext())
               {
                  Application app = (Application) it.next();
                  name = new ObjectName("RenreVia Instance:type=ApplicationView,name="
                        + app.getRawName());
                  ApplicationView appBean = new ApplicationView(app);
                  mbs.registerMBean(appBean, name);
               }
            }
            else
            {
               System.err.println("No MBeanServer available!");
            }
         }
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }
}
