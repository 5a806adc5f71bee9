/*
 * Counts gateway requests overall and per request type since the last reset. The map of per-type
 * RequestStatistics doubles as the lock for the overall counter, the start time and the map
 * itself. Per-entry updates happen outside that lock, so their thread safety rests on
 * RequestStatistics.
 */
package com.renrevia.infra.gateway;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * GatewayStatistics maintains statistics about the execution of requests by the gateway.
 */
public class GatewayStatistics implements Serializable
{
  static {
    final String __ident = "$Id: GatewayStatistics.java 42649 2012-06-18 16:26:55Z dev.one@vendor.example $";
  }

  protected Date startTime; 
  protected HashMap request2Stats; // maps request names to RequestStatistics
  protected int counter; // overall, for all requests

  public GatewayStatistics()
  {
    startTime = new Date();
    request2Stats = new HashMap();
  }

  /**
   * Resets each per-type entry but keeps the keys, so names seen before still appear in
   * getRequestNames.
   */
  public void reset()
  {
    synchronized(request2Stats) {
      counter = 0;
      startTime = new Date();

      Iterator it = request2Stats.values().iterator();
      while (it.hasNext()) {
        RequestStatistics rs = (RequestStatistics)(it.next());
        rs.reset();
      }
    }
  }

  public Date getStartTime()
  {
    return startTime;
  }

  public void add(RequestQueueEntry entry)
  {
    String requestName = entry.getRequest().getType();

    RequestStatistics rs = null;
    synchronized(request2Stats)  {
      // The first entry of a new type creates its RequestStatistics here; for example, two adds of
      // type Q leave counter at 2 and one map entry for Q.
      ++counter;

      rs = (RequestStatistics)request2Stats.get(requestName);
      if (rs == null) {
        rs = new RequestStatistics(requestName);
        request2Stats.put(requestName, rs);
      }
    }

    rs.add(entry);
  }

  /**
   * Read without the lock, as is getStartTime.
   */
  public int getCount()
  {
    return counter;
  }

  public List getRequestNames()
  {
    ArrayList rc = new ArrayList();
    synchronized(request2Stats)
    {
      rc.addAll(request2Stats.keySet());
    }
    // Sorting runs on the copied list after the lock is released.
    Collections.sort(rc);
    return rc;
  }

  public RequestStatistics getRequestStatistics(String requestName)
  {
    RequestStatistics rc;
    synchronized(request2Stats)
    {
      rc = (RequestStatistics)request2Stats.get(requestName);
    }

    return rc;
  }

  public String dump()
  {
    StringBuffer sb = new StringBuffer(1024);
    synchronized(request2Stats) {
      sb.append("Statistics since " + startTime);

      Iterator it = request2Stats.values().iterator();
      while (it.hasNext()) {
        RequestStatistics rs = (RequestStatistics)(it.next());
        rs.dump(sb);
      }
    }

    return sb.toString();
  }
}
