/*
 * Holds one field of a channel schema (its name, id, type string and required flag) and tests
 * whether a response field type can fill it.
 */
package com.renrevia.workbench.language.intents;

import com.renrevia.dictionary.intents.Type;

public class ChannelField {

	private final static String TEXT_FIELD_TYPE = "TEXT_FIELD";
	private final static String TEXT_AREA_TYPE = "TEXT_AREA";

	private String mName;
	private String mId;
	private String mImFieldType;
	private boolean mRequired;

	public ChannelField() {
	}

	public String getName() {
		return mName;
	}

	public void setName(String pName) {
		mName = pName;
	}

	public boolean isRequired() {
		return mRequired;
	}

	public void setRequired(boolean pRequired) {
		mRequired = pRequired;
	}

	public String getType() {
		return mImFieldType;
	}

	public void setType(String pFieldType) {
		mImFieldType = pFieldType;
	}
	
	public String getId() {
		return mId;
	}

	public void setId(String pId) {
		mId = pId;
	}

	public boolean isMatchType(Type pResponseFieldType) {
		boolean isMatch = false;
		String typeName = pResponseFieldType.getName();

		// Type strings compare ignoring case; a TEXT_FIELD accepts URL, STRING or HTML, while a
		// TEXT_AREA accepts only STRING or HTML, so a URL response type never fills a text area.
		if (TEXT_FIELD_TYPE.equalsIgnoreCase(mImFieldType)
				&& (Type.URL.getName().equals(typeName)
						|| Type.STRING.getName().equals(typeName) || Type.HTML
							.getName().equals(typeName))) {
			isMatch = true;
		} else if (TEXT_AREA_TYPE.equalsIgnoreCase(mImFieldType)
				&& (Type.STRING.getName().equals(typeName) || Type.HTML
						.getName().equals(typeName))) {
			isMatch = true;
		} else if (typeName.equalsIgnoreCase(mImFieldType)) {
			isMatch = true;
		}

		return isMatch;
	}
}
