/*
 * Management operations for gateway statistics: reset, collection start time, request count and
 * per-request details.
 */
package com.renrevia.infra.management;

import java.util.Date;

import javax.management.openmbean.TabularData;

public interface GatewayStatisticsViewMBean
{
   public abstract void resetStatistics();

   public abstract Date getCollectionStartTime();

   public abstract int getRequestCount();

   public abstract TabularData getRequestInfo();

}
