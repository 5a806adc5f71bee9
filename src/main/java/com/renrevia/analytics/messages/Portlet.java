package com.renrevia.analytics.messages;

/**
 * An enabled answer purpose (portlet): its index in the configuration and its description.
 */
public class Portlet extends AbstractMessage {

	private static final long serialVersionUID = 8100L;

	private int key;
	private String value;

	/**
	 * The key is the purpose's index in the configuration, not a position in PortletEvents' list.
	 */
	public int getKey() { return key; }
	public void setKey(int key) { this.key = key; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
