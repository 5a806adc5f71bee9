package com.renrevia.crmod.ssp.tools.mapper.ws.context;

import java.util.ArrayList;
import java.util.List;

/**
 * The context of one gateway operation: how to log in (a stateful session, or stateless calls
 * carrying the user, password, URN and client name), and the results of the steps already
 * carried out, which a rollback undoes.
 */
public class CRMContext {
  private final boolean statefulSessions;
  private final String userName;
  private final String password;
  private final String urn;
  private final String clientName;
  /**
   * Filled by callers through the list getExeResults returns; this class never adds to it or
   * clears it.
   */
  private final List<Object> exeResults = new ArrayList<Object>();

  public CRMContext(boolean statefulSessions, String userName, String password, String urn,
      String clientName) {
    this.statefulSessions = statefulSessions;
    this.userName = userName;
    this.password = password;
    this.urn = urn;
    this.clientName = clientName;
  }

  public boolean isStatefulSessions() {
    return statefulSessions;
  }

  public String getUserName() {
    return userName;
  }

  public String getPassword() {
    return password;
  }

  public String getUrn() {
    return urn;
  }

  public String getClientName() {
    return clientName;
  }

  /** The steps carried out so far, in order. */
  public List<Object> getExeResults() {
    // The live list, not a copy, so adding to it records a step in this context.
    return exeResults;
  }
}
