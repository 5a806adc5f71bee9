package com.renrevia.scheduler.workclient;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class WorkClientServlet
  extends HttpServlet
{
  private static final long serialVersionUID = 1L;


  @Override
  public void init (ServletConfig config)
    throws ServletException
  {
    /******
     * Run the workclient one step below the current thread's
     * priority, without going under the minimum.
     */
    int priority = Thread.currentThread ().getPriority ();

    // Example: at normal priority 5 the client runs at 4; a thread already at MIN_PRIORITY stays
    // there.
    if ((priority - 1) >= Thread.MIN_PRIORITY) priority--;

    WorkClient.startRemoteWorkclient (priority);
  }
}
