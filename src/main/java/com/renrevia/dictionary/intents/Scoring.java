package com.renrevia.dictionary.intents;

public class Scoring {
	
	/**
	 * Revision tag only.
	 */
	private static final String __ident = "$Revision: 1.2 $";

	/**
	 * The score that a hierarchy node's intent should be set to
	 * when the node is a hierarchy root.
	 */
	public static final double HIERARCHY_ROOT_SCORE = 0;
	
	/**
	 * Amount added to an intent for each level further it is parented
	 * from its root concept.
	 */
	public static final double HIERARCHY_DEPTH_BOOST = 0.01d;
	
	/**
	 * Similar in essence to HIERARCHY_DEPTH_BOOST, except this is the amount added
	 * to a parameter that has intent parameter as an ancestor.
	 */
	public static final double PARAMETER_DEPTH_BOOST = 0.000001d;
}
