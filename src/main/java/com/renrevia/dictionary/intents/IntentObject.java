package com.renrevia.dictionary.intents;

import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.util.IQEnum;

/**
 * An intent object's attributes. An attribute is a name/value pair that
 * contains metadata about the object to which it is associated with.
 */
public interface IntentObject extends DomainDataObject {

	/**
	 * Enum of attribute names; each add registers one value.
	 */
	public static class Attribute extends IQEnum {

		public static Attribute add(String name) {
			return (Attribute) add(Attribute.class, name);
		}

		/**
		 * Operator codes used to compare attribute values.
		 */
		public static final int OPERATOR_EXACT_MATCH = 0;
		public static final int OPERATOR_MATCHES = 1;
		public static final int OPERATOR_BEFORE = 2;
		public static final int OPERATOR_AFTER = 3;

		public static final Attribute NAME = Attribute.add("Name");

		public static final Attribute AUTHOR = Attribute.add("Author");
	}
}
