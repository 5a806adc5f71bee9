/*
 * Carries Portlet items. getItems returns the portletList itself, and each portlet becomes one
 * file line, with its key and value after the event's fields.
 */
package com.renrevia.analytics.messages;

import com.renrevia.analytics.messages.log.LoggableList;

import java.util.ArrayList;
import java.util.List;

/**
 * The enabled answer purposes (portlets).
 */
public class PortletEvents extends AbstractEvent implements LoggableList {

	private static final long serialVersionUID = 8100L;

	private List<Portlet> portletList = new ArrayList<Portlet>();

	public List<Portlet> getPortletList() { return portletList; }
	public void setPortletList(List<Portlet> portletList) { this.portletList = portletList; }

	public List getItems() {
		return portletList;
	}
}
