/*
 * Wraps a reflective call to a static method that takes a String and a Properties and returns a
 * String. The Properties are fixed when the wrapper is built, so callers pass only the text to
 * transform.
 */
package com.renrevia.nlp.openclass;

import com.renrevia.util.reflect.StaticMethodInvocation;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

public class NormalizerInvocation extends StaticMethodInvocation {

	/**
	 * Parameter types handed to the superclass constructor together with outputType to pick out
	 * the target method.
	 */
	protected static final Class[] aParamTypes = new Class[] {
        String.class, Properties.class
	};

	final static Class outputType = String.class;
	
	static {
		String _id = "$Id: NormalizerInvocation.java 42649 2012-06-18 16:26:55Z builder@vendor.example $";

		init( NormalizerInvocation.class.getPackage().getName() );
	}

	protected Properties props;

	public NormalizerInvocation(
			String sClassName, 
			String sMethodName, 
			Properties props ) throws Exception {
		super( sClassName, sMethodName, outputType, aParamTypes );
		this.props = props;
	}

	/**
	 * Passes the input and the stored properties as the two arguments, and casts the result to
	 * String.
	 */
	public String invoke( String obj ) throws InvocationTargetException {
		return (String) super.invoke( new Object[] { obj, props } );
	}

}
