package com.renrevia.config.sources;

import com.renrevia.config.Config;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Entry;
import com.renrevia.config.Key;
import com.renrevia.config.Source;
import com.renrevia.config.Type;
import com.renrevia.infra.Execution;
import com.renrevia.util.xml.XMLUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class RootNodeWriter extends RootNode {
	public RootNodeWriter(Type type) throws ConfigDAGException {
		super(type);
	}

	static {
		new String(
			"$Id: RootNodeWriter.java 42649 2012-06-18 16:26:55Z dev@vcs.example $");
	}



	/**
	 * Given a string, identify the prefix ending at the _last_ delimiter.
	 *
	 * @param objectName the string from which to extract the prefix
	 * @param delimiter the string which separates successive prefixes
	 * @return the prefix, or the whole string if there is no delimiter
	 */
	private static String getPrefix(String objectName, String delimiter) {
		// For "a.b[2]" with "[" this gives "a.b"; a name with no delimiter comes back unchanged.
		int index = objectName.lastIndexOf(delimiter);
		if (index < 0) {
			return objectName;
		} else {
			return objectName.substring(0, index);
		}
	}

	/** get the parent for an object specified by key */
	static String getParent(String objectName) {
		return getPrefix(objectName, ".");
	}

	/** get the collection name for an object specified by key */
	static String getCollectionName(String objectName) {
		return getPrefix(objectName, "[");
	}

	/** get the id value for an object in a collection specified by key */
	public static String getElementID(String element) {
		int open = element.lastIndexOf("[");
		int close = element.lastIndexOf("]");
		// Gives the text between the last "[" and the last "]": "x[y[3]]" gives "3]". With no
		// brackets the result is null.
		if (open >= 0 && close >= 0) {
			return element.substring(open+1, close);
		}
		return null;
	}


	private static String wrapXML(String tag, String value) {
		if (value == null||value.length()==0) {
			return "<" + tag + "/>";
		} else {
			String finalTag = tag;
			
			//handles if tag contains parameters & body must be tokenized
			int space = finalTag.indexOf(" ");
			// A tag such as 'item index="2"' opens with its attributes, but only "item" closes it.
			if(space > 0){		//snip off the parameters
				finalTag = finalTag.substring(0,space);
			}
			
			return "<" + tag + ">" + value + "</" + finalTag + ">\n";
		}
	}

	private static String getCollectionTag(
		Config config,
		String stringkey)
		throws ConfigException {
		String extraValue = getElementID(stringkey);
		String collectionName = getCollectionName(stringkey);
		String extraAttribute = indexOrName(config, collectionName);
		int dot = collectionName.lastIndexOf(".");
		String last = collectionName;
		if (dot >= 0) {
			last = collectionName.substring(dot + 1);
		}
		// For "a.list[4]" this gives 'list index="4"' when a.list is a list, otherwise 'list
		// name="4"'.
		return last + " " + extraAttribute + "=" + "\""
			+ XMLUtil.escapeXML(extraValue) + "\"";
	}


	/**
	 * Given a stringkey, wrap the text in the XML tags of its path.
	 */
	public static String getNewObjectXML(
		Config config,
		String stringkey,
		String text,
		boolean onlyOneLevelOfWrapping,
		boolean leaveEmptyOut)
		throws ConfigException {

		// Walk the string, finding the last "." which is not within []
		// (thus not within the properties of a list object). Use
		// this to determine the end of the desired list name (collectionName).
		// Determine if that name is supposed to be an index or a name.

		String collectionName = stringkey;

		while (true) {
			int dot = 0;
			boolean inBracket = false;

			// Scanning backward, a ']' opens bracket context and a '[' closes it, so dots inside
			// element ids such as "a[x.y].b" do not split the key.
			for (dot = collectionName.length() - 1; dot >= 0; dot--) {
				char c = collectionName.charAt(dot);
				if (c == ']') {
					inBracket = true;
					continue;
				}
				if (c == '[') {
					inBracket = false;
					continue;
				}
				if (c == '.') {
					if (!inBracket) {
						break;
					}
				}
			}

			if (dot < 0) {
				if (collectionName.endsWith("]")) {
					collectionName = getCollectionTag(config, collectionName);
				}
				text = wrapXML(collectionName, text);
				return text;
			} else {
				String last = collectionName.substring(dot + 1);
				if (last.endsWith("]")) {
					last = getCollectionTag(config, collectionName);
				}
				// A null text only occurs at the innermost level; an empty string then counts as
				// empty for all outer wraps too.
				if (text == null) {
					if (leaveEmptyOut) {
						text = "";
					} else {
						text = "<" + last + "/>";
					}
				} else {
					text = wrapXML(last, text);
				}
				// Otherwise the loop strips the last segment and wraps again until no unbracketed
				// dot is left, so "a.b.c" becomes <a><b><c/></b></a>.
				if (onlyOneLevelOfWrapping)
					return text;
				else
					collectionName = collectionName.substring(0, dot);
			}
		}
	}

	public static boolean isList(Config config, String collectionName)
		throws ConfigException {

		Key collectionkey = new Key(collectionName);

		Entry metaEntry = config.getMetadata(collectionkey);
		int kind = metaEntry.kind();
		
		// Metadata kind 2 marks a list, so its elements use "index"; any other kind uses "name".
		return (kind == Entry.LIST);
	}

	public static String indexOrName(Config config, String collectionName)
		throws ConfigException {

		return isList(config, collectionName) ? "index" : "name";
	}

	public static String getCollectionObject(
		Config config,
		String collectionName,
		String last,
		String index)
		throws ConfigException {
		// Now see if we can resolve it, and if so what the index or name of the element is.

		String attribute = indexOrName(config, collectionName);

		// finish the new XML object off
		return "<" + last + " " + attribute + "=\"" + index + "\"/>";
	}

	public static String getXML(Config config, String stringkey)
		throws Exception {
		return getXML(config, stringkey, true, false);
	}

	public static String getXML(
		Config config,
		String stringkey,
		boolean onlyOneLevelOfWrapping,
		boolean leaveEmptyOut)
		throws Exception {

		Source s = config.getSource();

		RootNode root = s.getRoot();

		DAG dag = null;

		// If the stringkey is "root" then we export the entire root
		if (!stringkey.equalsIgnoreCase("root")) {
			Key key = new Key(stringkey);
			dag = root.lookup(key);
		}else {
			dag = root;
		}

		// A key with no node still produces the nested empty tags for its path.
		if (dag == null) {
			// If there isn't a DAG, functionally
			// it's the same as if an empty DAG was returned
			return getNewObjectXML(config, stringkey, null, false, leaveEmptyOut);
		}

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		// I wish we had better names than "extra name" and "extra value"
		String extraAttribute = null;
		String extraValue = null;

		// Isolate the last element of the collection
		boolean isListItem = false;
		// Only keys ending in "]" get the index or name attribute taken from the bracket.
		if (stringkey.endsWith("]")) {
			isListItem = true;
			extraValue = getElementID(stringkey);
			String collectionName = getCollectionName(stringkey);
			extraAttribute = indexOrName(config, collectionName);
		}

		// Write the XML.
		HashMap ids = new HashMap();

		Map attrs = new HashMap();
		if (null != extraAttribute)
			attrs.put(extraAttribute, extraValue);

		// The ids map is new and empty, so no id attribute is added at this point.
		Object id = ids.get(dag);
		if (id != null) {
			attrs.put("id", id);
		}

		// add the type name, or the type reference if the type is unnamed
		Type type = dag.type();
		if (type != null) {
			String name = type.name();
			if (name != null) {
				attrs.put("type", name);
			} else {
				attrs.put("typeref", type.key());
			}
		}

		String collectionName = getCollectionName(stringkey);
		if (!isListItem) {
			collectionName = stringkey;
		}

		// Handle recursive resolution of current object - Strip off last item, write that
		// return. Then that 'last item name' becomes the new 'begin name'

		// if the name contains multiple elements, pull out the final leaf of the collection name
		// this is so that if we have a string such as root.app.blah blah, we would know that we
		// wanted the attributes from config for root.app.blah, and that our output should wrap
		// those strings in <blah> blah blah </blah>

		String last = collectionName;
		String parents = null;

		// pull out the final leaf
		int dot = collectionName.lastIndexOf(".");
		// The test is dot > 0, so a key that starts with "." keeps its whole name as the leaf.
		if (dot > 0) {
			last = collectionName.substring(dot + 1);
			parents = collectionName.substring(0, dot);
		}

		// - write the XML of this node
		dag.writeDelta(pw, last, attrs, 1, root, null, ids);

		// grab the string from the buffer
		String text = sw.toString();

		// - if this tag had parents above it (i.e. collectionName) then wrap 'text'
		// within those parent tags..
		if (null != parents)
			text = getNewObjectXML(config, parents, text, onlyOneLevelOfWrapping, false);

		return text;
	}

	public static void main(String[] args) {
		try{
			Config config = Execution.context().config();
			String xml = getXML(config, "dictionary.answer-purpose[0]");
			System.out.println(xml);

			String entry = "dictionary.answer-purpose[6]";
			xml = getXML(config, entry);
			System.out.println(xml);

			Execution.context().config().merge(new Key("root"),xml);
			
			entry = "dictionary.answer-purpose[6]";
			xml = getXML(config, entry);
			System.out.println(xml);
		}catch (Exception e){ e.printStackTrace(); }
	}
}
