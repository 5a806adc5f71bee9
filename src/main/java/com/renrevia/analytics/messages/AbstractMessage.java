package com.renrevia.analytics.messages;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base of the analytics beans: their fields, read through their getters, for logging.
 */
public abstract class AbstractMessage implements java.io.Serializable {

	private static final long serialVersionUID = 8100L;

	/**
	 * The bean's simple property values by name, sorted by name; properties holding other
	 * messages or collections are left out.
	 */
	public Map getFields() {
		Map sorted = new TreeMap();
		try {
			// AbstractMessage is the stop class, so getEventName and getFields are not read as
			// properties.
			BeanInfo info = Introspector.getBeanInfo(getClass(), AbstractMessage.class);
			PropertyDescriptor[] props = info.getPropertyDescriptors();
			for (int i = 0; i < props.length; i++) {
				// Properties that can be written but not read are skipped.
				if (props[i].getReadMethod() == null)
					continue;
				Class type = props[i].getPropertyType();
				// The type is null for indexed-only properties. Nested messages, collections and
				// maps are left out, so list items never appear among the fields.
				if (type == null || Collection.class.isAssignableFrom(type) || AbstractMessage.class.isAssignableFrom(type)
						|| Map.class.isAssignableFrom(type))
					continue;
				sorted.put(props[i].getName(), props[i].getReadMethod().invoke(this, new Object[0]));
			}
		} catch (Exception e) {
			// Any reflection failure becomes unchecked, so callers of getFields declare nothing.
			throw new IllegalStateException("Cannot read the fields of " + getClass().getName() + ": " + e);
		}
		// The TreeMap sorts by name; the LinkedHashMap copy keeps that order.
		return new LinkedHashMap(sorted);
	}

	public String getEventName() {
		String name = getClass().getName();
		// For com.renrevia.analytics.messages.Answer this gives "Answer"; a nested class keeps its
		// "$" part.
		return name.substring(name.lastIndexOf('.') + 1);
	}

	public String toString() {
		return getEventName() + getFields();
	}
}
