/*
 * Holds the JNDI naming context and the bean name that an EJB transport uses to look up its
 * service-factory home. The controller builds it, and the transport and its client proxies read it
 * back.
 */
package com.renrevia.infra.trnsp.ejb;

import com.renrevia.infra.trnsp.Configuration;

import java.io.Serializable;

import javax.naming.InitialContext;

public class EJBConfiguration implements Serializable, Configuration {

	static {
		new String(
				"$Id: EJBConfiguration.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
	}

	protected EJBConfiguration() {
	}

	private static final long serialVersionUID = 8100L;
	private InitialContext initialNamingContext;
	private String beanName;

	public EJBConfiguration(InitialContext initialContext, String beanName) {
		this.initialNamingContext = initialContext;
		this.beanName = beanName;
	}

	public String getBeanName() {
		return beanName;
	}

	public InitialContext getInitialNamingContext() {
		return initialNamingContext;
	}

	/**
	 * Prints the default object identity followed by (beanName@context). ServiceImplementation
	 * passes this text to delegation events as the configuration description.
	 */
	public String toString() {
		return super.toString() + "(" + beanName + "@"
				+ initialNamingContext + ")";
	}
}
