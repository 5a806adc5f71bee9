package com.renrevia.crmod.ssp.tools.gateway;

/**
 * Makes gateways to a CRM On Demand server. The factory made last is the default one.
 */
public class CRMGatewayFactory {
  public static final String CRMOD = "CRMOD";

  /**
   * Replaced by every getInstance call that takes arguments, even with the same values.
   */
  private static CRMGatewayFactory sDefault;

  private final String url;
  private final String userName;
  private final String password;
  /**
   * Null for the stateful kind. A gateway used without a context chooses stateless only when urn
   * is set.
   */
  private final String urn;
  private final String clientName;

  private CRMGatewayFactory(String url, String userName, String password, String urn,
      String clientName) {
    this.url = url;
    this.userName = userName;
    this.password = password;
    this.urn = urn;
    this.clientName = clientName;
  }

  /** The factory made last; fails when none was made. */
  public static synchronized CRMGatewayFactory getInstance() {
    if (sDefault == null) {
      throw new IllegalStateException("No CRM On Demand server has been set up");
    }
    return sDefault;
  }

  /** A factory of stateful gateways (one login session per gateway). */
  public static synchronized CRMGatewayFactory getInstance(String url, String userName,
      String password) {
    sDefault = new CRMGatewayFactory(url, userName, password, null, null);
    return sDefault;
  }

  /** A factory of stateless gateways (every call carries the credentials). */
  public static synchronized CRMGatewayFactory getInstance(String url, String userName,
      String password, String urn, String clientName) {
    sDefault = new CRMGatewayFactory(url, userName, password, urn, clientName);
    return sDefault;
  }

  public CRMGateway createGateway(String system) throws Exception {
    // Only "CRMOD" is accepted, in any case.
    if (!CRMOD.equalsIgnoreCase(system)) {
      throw new IllegalArgumentException("Unsupported CRM system: " + system);
    }
    // Blank URLs are rejected here, so the gateway constructor can assume a non-null URL.
    // Surrounding spaces are trimmed.
    if (url == null || url.trim().length() == 0) {
      throw new IllegalArgumentException("No CRM On Demand server URL");
    }
    return new CRMODGateway(url.trim(), userName, password, urn, clientName);
  }
}
