/*
 * Turns one configuration value into an IAuthenticator. The value must be a Map. When it holds a
 * "class" entry, that class is built through its public constructor taking the Map. Otherwise a
 * DomainBasedAuthenticator is assembled from the map's keys, and each required key is checked in a
 * fixed order. After construction, optional initial bind details from a nested "initialAuthInfo"
 * map and a field-to-context-name map are applied to it. Any failure, whether a missing key, a
 * wrong cast or a reflection error, leaves get wrapped in a ConfigControllerException that carries
 * the original value.
 */
package com.renrevia.infra.security.impl.ldap;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;
import com.renrevia.infra.security.IAASLogConstants;
import com.renrevia.infra.security.IAuthenticator;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Properties;

public class DomainBasedAuthenticatorController implements Controller,
		IAASLogConstants, ILDAPConfigConstants {
	static {
		new String(
				"$Id: DomainBasedAuthenticatorController.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
	}

        @SuppressWarnings("unchecked")
	public Object get(Object value) throws ConfigControllerException {
		IAuthenticator authenticator = null;

		try {
			// A null value is rejected inside the try, so it also reaches the caller wrapped in a
			// ConfigControllerException.
			if (value == null) {
				throw new IncompleteConfigurationException("NULL_VALUE");
			}

			// A value that is not a Map, or an entry of the wrong type, fails here or at the later
			// casts with a ClassCastException, which the catch below wraps.
			Map values = (Map) value;
			Class clazz = (Class) values.get("class");

			// Without a class, build a DomainBasedAuthenticator from the
			// configured values.
			if (clazz == null) {
				String s = null;

				// The required keys are checked in the order domain, providerClass, url,
				// userBaseDN, authType, userKeyAttr, userFullDNAttr, userNameAttr, userGroupAttr.
				// The first missing one is named in a NO_VALUE exception. authSSL, authProps,
				// userEmailAttr and the three role keys may be absent and are passed on as they
				// are, possibly null.
				s = (String) values.get("domain");
				if (s != null) {
					String domain = s;
					// Only the name of this class is handed to the authenticator, not the Class
					// object itself.
					Class providerClass = (Class) values.get("providerClass");
					if (providerClass != null) {
						String url = (String) values.get("url");
						if (url != null) {
							String userBaseDN = (String) values.get("userBaseDN");
							if (userBaseDN != null) {
								String authType = (String) values
										.get("authType");
								if (authType != null) {

									Boolean authSSL = (Boolean) values
											.get("authSSL");
									Properties authProps = (Properties) values
											.get("authProps");
									String userKeyAttr = (String) values
											.get("userKeyAttr");
									if (userKeyAttr != null) {
										String userFullDNAttr = (String) values
												.get("userFullDNAttr");
										if (userFullDNAttr != null) {
											String userNameAttr = (String) values
													.get("userNameAttr");
											if (userNameAttr != null) {
												String userEmailAttr = (String) values
														.get("userEmailAttr");
												String userGroupAttr = (String) values
														.get("userGroupAttr");
												if (userGroupAttr != null) {
													Long reloadInterval = (Long) values
															.get("reloadInterval");
													String roleMappingDN = (String) values
															.get("roleMappingDN");
													String roleNameAttr = (String) values
															.get("roleNameAttr");
													String roleMappingAttr = (String) values
															.get("roleMappingAttr");

													// A missing authSSL entry means no SSL.
													boolean useSSL = false;
													if (authSSL != null) {
														useSSL = authSSL
																.booleanValue();
													}
													// A missing reloadInterval gives -1, which the
													// constructor's javadoc describes as loading the
													// role map only once at startup.
													long reload = -1;
													if (reloadInterval != null) {
														reload = reloadInterval;
													}
													DomainBasedAuthenticator domainBasedAuthenticator = new DomainBasedAuthenticator(
															domain,
															providerClass
																	.getName(),
															url,
															useSSL,
															authType,
															authProps,
															userBaseDN,
															userKeyAttr,
															userFullDNAttr,
															userNameAttr,
															userEmailAttr,
															userGroupAttr,
															reload,
															roleMappingDN,
															roleNameAttr,
															roleMappingAttr);

													Map initialAuthInfo = (Map) values
															.get("initialAuthInfo");
													// An absent or empty initialAuthInfo map leaves the
													// authenticator without initial bind settings.
													if (initialAuthInfo != null
															&& initialAuthInfo
																	.size() > 0) {

														String initialAuthType = (String) initialAuthInfo
																.get("initialAuthType");
														String initialAuthPrincipal = (String) initialAuthInfo
																.get("initialAuthPrincipal");
														// The principal is trimmed before use. A missing or
														// blank principal silently skips the whole
														// initial-auth block. A non-blank one then requires
														// initialAuthType and initialAuthCredentials,
														// checked in that order, while initialAuthProps may
														// be null.
														if(initialAuthPrincipal!=null &&(initialAuthPrincipal = initialAuthPrincipal.trim()).length()>0){
														if (initialAuthType != null) {
															String initialAuthCredentials = (String) initialAuthInfo
																	.get("initialAuthCredentials");
															if (initialAuthCredentials != null) {
																Properties initialAuthProps = (Properties) initialAuthInfo
																		.get("initialAuthProps");
																domainBasedAuthenticator
																		.setInitialAuthInfo(
																				initialAuthType,
																				initialAuthPrincipal,
																				initialAuthCredentials,
																				initialAuthProps);
															} else {
																throw new IncompleteConfigurationException(
																		"NO_VALUE",
																		new Object[] { "initialAuthCredentials" });
															}
														} else {
															throw new IncompleteConfigurationException(
																	"NO_VALUE",
																	new Object[] { "initialAuthType" });
														}
													}
													}

													// This map is passed on only when present.
													Properties field2ContextNameMap = (Properties) values
															.get("field2ContextNameMap");
													if (field2ContextNameMap != null) {

														domainBasedAuthenticator
																.setField2ContextNameMap(field2ContextNameMap);
													}
													authenticator = domainBasedAuthenticator;

												} else {
													throw new IncompleteConfigurationException(
															"NO_VALUE",
															new Object[] { "userGroupAttr" });
												}
											} else {
												throw new IncompleteConfigurationException(
														"NO_VALUE",
														new Object[] { "userNameAttr" });
											}
										} else {
											throw new IncompleteConfigurationException(
													"NO_VALUE",
													new Object[] { "userFullDNAttr" });
										}
									} else {
										throw new IncompleteConfigurationException(
												"NO_VALUE",
												new Object[] { "userKeyAttr" });
									}
								} else {
									throw new IncompleteConfigurationException(
											"NO_VALUE",
											new Object[] { "authType" });
								}
							} else {
								throw new IncompleteConfigurationException(
										"NO_VALUE", new Object[] { "userBaseDN" });
							}
						} else {
							throw new IncompleteConfigurationException(
									"NO_VALUE", new Object[] { "url" });
						}
					} else {
						throw new IncompleteConfigurationException("NO_VALUE",
								new Object[] { "providerClass" });
					}
				} else {
					throw new IncompleteConfigurationException("NO_VALUE",
							new Object[] { "domain" });
				}
			} else {
				// Build the configured class through its Map constructor.
				Constructor constructor = clazz.getConstructor(new Class[] { Map.class });

				authenticator = (IAuthenticator) constructor
						.newInstance(new Object[] { values });
			}

		} catch (Throwable ex) {
			// Catching Throwable also wraps this method's own IncompleteConfigurationException, so
			// the caller receives one exception type, with the original value and the cause
			// attached.
			throw new ConfigControllerException(value, ex);
		}

		// Every path that reaches here has assigned an authenticator, and every other path has
		// thrown.
		return authenticator;
	}
}
