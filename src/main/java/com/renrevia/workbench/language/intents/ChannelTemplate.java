package com.renrevia.workbench.language.intents;

import com.renrevia.imws.IMWSClient;
import com.renrevia.imws.IMWSException;
import com.renrevia.util.xml.Node;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents a set of fields for a particular channel that will be
 * used for creating the most accurate response field for a given channel.
 */
public class ChannelTemplate {

	private static final String CHANNEL_PROPERTIES = "CHANNEL_PROPERTIES";
	private final static String NODE_NAME_NAME = "NAME";
	private final static String NODE_CHANNEL_SCHEMA_NAME = "CHANNEL_SCHEMA";
	private final static String NODE_TYPE_NAME = "TYPE";
	private final static String NODE_TYPE = "NODE";
	private final static String NODE_DATA_NAME = "DATA";
	private final static String NODE_CHANNEL_NAME = "CHANNEL";

	private List mFields = new ArrayList();
	private boolean mHasWorkFlow;

	/**
	 * A factory method that makes the call to RenreviaIM to get the fields defined
	 * for the channel passed. The fields for the channel is returned as the
	 * response schema for the channel. The fields represented in this schema
	 * will be used as response fields when using particular channels.
	 * 
	 * @param pChannel name of the channel
	 * @return template holding the channel's fields
	 * @throws IMWSException
	 */
	public static ChannelTemplate getChannelTemplate(String pChannel)
			throws IMWSException {
		ChannelTemplate ct = new ChannelTemplate();

		IMWSClient imws = new IMWSClient();
		// Spaces in the channel name become underscores before the lookup, so "Support Article" is
		// requested as "Support_Article"; the locale is always en_US.
		Node node = imws.getChannel(pChannel.replaceAll(" ", "_"), "en_US");
		Node childNode = node.child(NODE_DATA_NAME).child(NODE_CHANNEL_NAME);

		node = childNode.child(NODE_CHANNEL_SCHEMA_NAME);

		List children = node.getChildren();
		Iterator iter = children.iterator();

		while (iter.hasNext()) {
			Node element = (Node) iter.next();
			// Schema entries whose TYPE is NODE are skipped, so only leaf entries become fields.
			if (!NODE_TYPE.equals(element.child(NODE_TYPE_NAME).getText())) {
				ChannelField cf = new ChannelField();
				cf.setId(element.child(NODE_NAME_NAME).getText());
				// Name and ID are both taken from NAME, so getFieldByName and getFieldById find
				// the same fields.
				cf.setName(element.child(NODE_NAME_NAME).getText());
				cf.setType(element.child(NODE_TYPE_NAME).getText());
				cf.setRequired(false);
				ct.addField(cf);
			}
		}
		
		//Determine if the channel has workflow support
		Node channelProperties = childNode.child(CHANNEL_PROPERTIES);
		List properties = channelProperties.getChildren();
		Iterator it = properties.iterator();

		while (it.hasNext()) {
			Node element = (Node) it.next();
			if("HAS_WORKFLOW".equals(element.getAttribute("NAME"))) {
				// Only the exact text "true" enables workflow support, so "TRUE" counts as false.
				ct.setHasWorkFlow(element.getText().equals("true"));
			}
		}

		return ct;
	}
	
	public boolean isHasWorkFlow() {
		return mHasWorkFlow;
	}

	public void setHasWorkFlow(boolean pHasWorkFlow) {
		mHasWorkFlow = pHasWorkFlow;
	}

	public ChannelField getFieldByName(String pName) {
		ChannelField field = null;
		Iterator iter = mFields.iterator();
		// The scan goes through the whole list, so when names repeat the last match is returned;
		// null means no match.
		while (iter.hasNext()) {
			ChannelField element = (ChannelField) iter.next();
			// A field with a null name throws NullPointerException here.
			if (element.getName().equals(pName)) {
				field = element;
			}
		}
		return field;
	}
	
	public ChannelField getFieldById(String pId) {
		ChannelField field = null;
		Iterator iter = mFields.iterator();
		while (iter.hasNext()) {
			ChannelField element = (ChannelField) iter.next();
			if (element.getId().equals(pId)) {
				field = element;
			}
		}
		return field;
	}

	public void addField(ChannelField pField) {
		// mFields is always initialised at declaration, so this only matters if that initialiser
		// is removed.
		if (mFields == null) {
			mFields = new ArrayList();
		}
		mFields.add(pField);

	}
}
