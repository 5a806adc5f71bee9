package com.renrevia.client.serviceclient;

/**
 * Opens service clients. connect never throws: a client whose login failed is returned invalid
 * (see {@link IQServiceClient#isValid()}) with the reasons in its error/warning response, and null
 * is returned only when no user is given.
 */
public class IQServiceClientManager {
  /** Default session and read timeout of a client, in milliseconds. */
  public static final int DEFAULT_TIMEOUT = 10 * 60 * 1000;

  private IQServiceClientManager() {
  }

  /**
   * Uses DEFAULT_TIMEOUT, which is 600000 ms (ten minutes).
   */
  public static IQServiceClient connect(String user, String password, String domain,
      String repository, String imURL, String searchURL, boolean authenticate) {
    return connect(user, password, domain, repository, imURL, searchURL, authenticate,
        DEFAULT_TIMEOUT);
  }

  /**
   * @param imURL the IM web service request processor URL (".../ws/RequestProcessor"), or
   *        null/empty when the client only searches
   * @param searchURL the address of the search request processor, recorded as the processor
   *        address of the client info
   * @param authenticate when true the user is logged in to IM at once
   * @param timeout session and read timeout in milliseconds
   */
  public static IQServiceClient connect(String user, String password, String domain,
      String repository, String imURL, String searchURL, boolean authenticate, int timeout) {
    // A null user is the only case that gives no client; an empty user still gets one.
    if (user == null) {
      return null;
    }
    IQServiceClient client = new IQServiceClient(user, password, domain, repository, imURL,
        searchURL, timeout);
    // Without a login an IM client has no token, so its isValid is false.
    if (authenticate) {
      client.authenticate();
    }
    return client;
  }
}
