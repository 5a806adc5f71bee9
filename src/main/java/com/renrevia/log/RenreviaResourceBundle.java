package com.renrevia.log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ListResourceBundle;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

//A ListResourceBundle holding a copy of the keys and values of another bundle,
//so that several message bundles can be chained through parents.
public class RenreviaResourceBundle extends ListResourceBundle {
	static {
		new String("$Id: RenreviaResourceBundle.java 42649 2012-06-18 16:26:55Z build.user@corp.example $");
	}

	Object[][] contents;

	/**
	 * Copies all keys and values of the given bundle into this one.
	 **/
	public RenreviaResourceBundle(ResourceBundle orig) {
		// Extract the keys of the current bundle
		Enumeration ptr = orig.getKeys();

		// Collect the keys and values into an array that looks like what we
		// want
		ArrayList tmpContent = new ArrayList();
		// If a listed key has no value, construction fails with an Error rather than a checked
		// exception, naming the key.
		String key;
		while (ptr.hasMoreElements()) {
			key = (String) ptr.nextElement();

			try {
				Object[] tmp = { key, orig.getObject(key) };
				tmpContent.add(tmp);
			} catch (MissingResourceException ex) {
				throw new Error("Unable to load custom resource bundle; Bundle may not exist. Key = " + key + " Error:  " + ex);
			}
		}

		// Convert our AL into an array that ListResourceBundle is happy with
		contents = (Object[][]) tmpContent.toArray(new Object[0][0]);
	}

	// ListResourceBundle is happy to give us whatever we have cached
	public Object[][] getContents() {
		return contents;
	}
	
	//expose this method.
	public void setParent(ResourceBundle parent) {
		super.setParent(parent);
	}

	/**
	 * <code>main</code> method used for testing specific keys against a 
	 * bundle list.
	 * @param args a <code>String[]</code> value
	 */
	public static void main(String args[]) {
		try {
			ResourceBundle orig = ResourceBundle.getBundle(args[0]);
			RenreviaResourceBundle r1 = new RenreviaResourceBundle(orig);
			ResourceBundle r2 = ResourceBundle.getBundle(args[1]);
			r1.setParent(r2);
			for (int i=2; i<args.length; i++) {
				String id = r1.getString(args[i]);
				System.out.println(id);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
