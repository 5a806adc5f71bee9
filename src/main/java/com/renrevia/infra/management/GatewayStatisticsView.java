package com.renrevia.infra.management;

import com.renrevia.infra.Instance;
import com.renrevia.infra.gateway.GatewayStatistics;
import com.renrevia.infra.gateway.RequestStatistics;

import java.util.Date;
import java.util.List;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/**
 * JMX view over the instance gateway's statistics; reset clears the shared statistics object.
 */
public class GatewayStatisticsView implements GatewayStatisticsViewMBean
{
   static
   {
      new String(
            "$Id: GatewayStatisticsView.java 42649 2012-06-18 16:26:55Z dev.team@vendor.example $");
   }

   protected GatewayStatistics gatewayStatistics;

   public GatewayStatisticsView(Instance instance)
   {
      this.gatewayStatistics = instance.gateway().getStatistics();
   }

   public void resetStatistics()
   {
      gatewayStatistics.reset();
   }

   public Date getCollectionStartTime()
   {
      return gatewayStatistics.getStartTime();
   }

   public int getRequestCount()
   {
      return gatewayStatistics.getCount();
   }

   /**
    * This method returns a complex tabular data of the requests that have been processed by
    * the gateway.
    */
   public TabularData getRequestInfo()
   {
      TabularData rc = null;

      try
      {
         // Define a data structure for the simple measurements
         CompositeType ctNested = new CompositeType("Simple Statistics",
               "Defines simple statitics for a measurement",
               new String[]
               { "measurement", "min", "avg", "max" }, new String[]
               { "Measurement", "Minumum", "Average", "Maximum" }, new OpenType[]
               { SimpleType.STRING, SimpleType.STRING, SimpleType.STRING,
                     SimpleType.STRING });

         TabularType ttNested = new TabularType("Request Statistic Item",
               "Displays request statistic item", ctNested, new String[]
               { "measurement" });

         CompositeType ct = new CompositeType("Request Statistics",
               "Defines statistics for a request", new String[]
               { "requestName", "requestCount", "requestStatistics" }, new String[]
               { "The request type name", "The number of requests handled",
                     "Request based statistics" }, new OpenType[]
               { SimpleType.STRING, SimpleType.INTEGER, ttNested });

         // Describe the tabular data
         TabularType tt = new TabularType("Gateway Statistics",
               "Displays statistics for all requests", ct, new String[]
               { "requestName" });

         // Create a new tabular data structure
         TabularData td = new TabularDataSupport(tt);

         // a composite data type will be for each row of data.
         CompositeDataSupport cds = null;

         // Get the names of the statistics collected by the request statistics object.
         String[] requestStatNames = RequestStatistics.getStatNames();

         // Get the list of request names
         List requestNames = gatewayStatistics.getRequestNames();
         // A request name that appears twice would violate the table's key and throw, which ends
         // with a null result.
         for (int i = 0; i < requestNames.size(); i++)
         {
            String requestName = (String) requestNames.get(i);
            RequestStatistics rs = gatewayStatistics.getRequestStatistics(requestName);

            // Create a new tabular data type to store the statistics by name
            TabularData tdNested = null;
            // Request types with no recorded count get an empty nested table rather than null,
            // because the row type requires a table.
            if (rs.getCount() > 0)
            {
               tdNested = new TabularDataSupport(ttNested);
               String fs[][] = rs.getFormattedStats();

               // Assumes getFormattedStats returns one row per stat name, each row holding four
               // strings in measurement, min, avg, max order.
               for (int k = 0; k < requestStatNames.length; k++)
               {
                  // Create a row of data
                  cds = new CompositeDataSupport(ctNested, new String[]
                  { "measurement", "min", "avg", "max" }, fs[k]);

                  // add data
                  tdNested.put(cds);
               }
            }
            else
            {
               tdNested = new TabularDataSupport(ttNested);
            }

            // Create a row of data for each request type
            cds = new CompositeDataSupport(ct, new String[]
            { "requestName", "requestCount", "requestStatistics" }, new Object[]
            { requestName, new Integer(rs.getCount()), tdNested });
            td.put(cds);
         }

         // make the tabular data the return value
         rc = td;
      }
      catch (Throwable t)
      {
         t.printStackTrace();
      }

      return rc;
   }
}
