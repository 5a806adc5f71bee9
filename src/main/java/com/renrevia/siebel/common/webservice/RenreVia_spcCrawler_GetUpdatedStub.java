package com.renrevia.siebel.common.webservice;

import java.rmi.RemoteException;

import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Stub;
import org.apache.axis2.context.ConfigurationContext;

/**
 * Client of the Siebel web service operation Partial_spcGet: the service requests changed or deleted since a date. The request and response messages
 * are elements of the Siebel namespace (see SiebelADBMessage); elements of the input other than
 * its simple properties (integration objects such as ListOf...) are sent as they were parsed.
 */
public class RenreVia_spcCrawler_GetUpdatedStub extends Stub {

	/**
	 * sendReceive puts this action on the client's options before each call.
	 */
	public static final String SOAP_ACTION = "document/http://siebel.com/CustomUI:Partial_spcGet";

	public RenreVia_spcCrawler_GetUpdatedStub(String targetEndpoint) throws AxisFault {
		// The null context is passed on to ServiceClient, which then sets up a default
		// configuration of its own.
		this(null, targetEndpoint);
	}

	public RenreVia_spcCrawler_GetUpdatedStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
		_serviceClient = SiebelADBMessage.createServiceClient(configurationContext, targetEndpoint);
	}

	/**
	 * Calls the Partial_spcGet operation.
	 */
	public RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Output Partial_spcGet(RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Input input) throws RemoteException {
		// Throws an AxisFault when the response body has no element; the response is read
		// completely before the connection is released.
		OMElement response = SiebelADBMessage.sendReceive(this, SOAP_ACTION, input);
		try {
			// A runtime failure while reading the response reaches the caller as an AxisFault, a
			// RemoteException as the signature declares.
			return (RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Output) SiebelADBMessage.fill(new RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Output(), response);
		} catch (RuntimeException e) {
			throw AxisFault.makeFault(e);
		}
	}

	/** The request message. */
	public static class RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Input extends SiebelADBMessage {

		public RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Input() {
			super("RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Input");
		}

		public String getRenreVia_spcInput_spcDate() {
			return getText("RenreVia_spcInput_spcDate");
		}

		public void setRenreVia_spcInput_spcDate(String value) {
			// The date is sent as the given text, unchanged; a null value writes no input date
			// element.
			setText("RenreVia_spcInput_spcDate", value);
		}

		/** The integration object (or other complex child) of the given name, or null. */
		public OMElement getChildElement(String localName) {
			// Also null when a child of this name was stored as text.
			return getElement(localName);
		}

		public void setChildElement(String localName, OMElement element) {
			// Replaces an earlier child of the same name, which keeps its first place in the
			// element order.
			setElement(localName, element);
		}

		public static class Factory {
			/** Reads the message element from the reader, stopping at its end tag. */
			public static RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Input parse(XMLStreamReader reader) throws Exception {
				// Throws XMLStreamException when the element read has another local name; its
				// namespace is not checked.
				return (RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Input) SiebelADBMessage.parse(new RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Input(), reader);
			}
		}
	}

	/** The response message. */
	public static class RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Output extends SiebelADBMessage {

		public RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Output() {
			super("RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Output");
		}

		public String getRenreVia_spcResponse() {
			return getText("RenreVia_spcResponse");
		}

		public void setRenreVia_spcResponse(String value) {
			setText("RenreVia_spcResponse", value);
		}

		public String getRenreVia_spcRecord_spcCount() {
			return getText("RenreVia_spcRecord_spcCount");
		}

		public void setRenreVia_spcRecord_spcCount(String value) {
			setText("RenreVia_spcRecord_spcCount", value);
		}

		public String getRenreVia_spcExtract_spcDate() {
			return getText("RenreVia_spcExtract_spcDate");
		}

		public void setRenreVia_spcExtract_spcDate(String value) {
			setText("RenreVia_spcExtract_spcDate", value);
		}

		public static class Factory {
			public static RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Output parse(XMLStreamReader reader) throws Exception {
				return (RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Output) SiebelADBMessage.parse(new RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Output(), reader);
			}
		}
	}
}
