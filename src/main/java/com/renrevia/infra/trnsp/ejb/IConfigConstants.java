/*
 * Configuration map keys read by EJBConfigurationController, added to those of the local
 * transport.
 */
package com.renrevia.infra.trnsp.ejb;

public interface IConfigConstants extends
		com.renrevia.infra.trnsp.local.IConfigConstants {
	
	public static final String INITIAL_NAMING_CONTEXT = "initialNamingContext";
	public static final String BEAN_NAME = "beanName";

}
