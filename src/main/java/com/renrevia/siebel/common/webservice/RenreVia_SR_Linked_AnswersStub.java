package com.renrevia.siebel.common.webservice;

import java.rmi.RemoteException;

import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Stub;
import org.apache.axis2.context.ConfigurationContext;

/**
 * Client of the Siebel web service operation RenreViaSRLinkedAnswers: the solutions (answers) linked to a service request. The request and response messages
 * are elements of the Siebel namespace (see SiebelADBMessage); elements of the input other than
 * its simple properties (integration objects such as ListOf...) are sent as they were parsed.
 */
public class RenreVia_SR_Linked_AnswersStub extends Stub {

	/**
	 * sendReceive puts this action on the client's options before each call.
	 */
	public static final String SOAP_ACTION = "document/http://siebel.com/CustomUI:RenreViaSRLinkedAnswers";

	public RenreVia_SR_Linked_AnswersStub(String targetEndpoint) throws AxisFault {
		// The null context is passed on to ServiceClient, which then sets up a default
		// configuration of its own.
		this(null, targetEndpoint);
	}

	public RenreVia_SR_Linked_AnswersStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
		_serviceClient = SiebelADBMessage.createServiceClient(configurationContext, targetEndpoint);
	}

	/**
	 * Calls the RenreViaSRLinkedAnswers operation.
	 */
	public RenreVia_spcGet_spcSR_spcLinked_spcAnswers_RenreViaSRLinkedAnswers_Output RenreViaSRLinkedAnswers(RenreVia_spcGet_spcSR_spcLinked_spcAnswers_RenreViaSRLinkedAnswers_Input input) throws RemoteException {
		// Throws an AxisFault when the response body has no element; the response is read
		// completely before the connection is released.
		OMElement response = SiebelADBMessage.sendReceive(this, SOAP_ACTION, input);
		try {
			// A runtime failure while reading the response reaches the caller as an AxisFault, a
			// RemoteException as the signature declares.
			return (RenreVia_spcGet_spcSR_spcLinked_spcAnswers_RenreViaSRLinkedAnswers_Output) SiebelADBMessage.fill(new RenreVia_spcGet_spcSR_spcLinked_spcAnswers_RenreViaSRLinkedAnswers_Output(), response);
		} catch (RuntimeException e) {
			throw AxisFault.makeFault(e);
		}
	}

	/** The request message. */
	public static class RenreVia_spcGet_spcSR_spcLinked_spcAnswers_RenreViaSRLinkedAnswers_Input extends SiebelADBMessage {

		public RenreVia_spcGet_spcSR_spcLinked_spcAnswers_RenreViaSRLinkedAnswers_Input() {
			super("RenreVia_spcGet_spcSR_spcLinked_spcAnswers_RenreViaSRLinkedAnswers_Input");
		}

		public String getSR_spcNumber() {
			return getText("SR_spcNumber");
		}

		public void setSR_spcNumber(String value) {
			// A null value keeps the name in the child list but writes no SR_spcNumber element.
			setText("SR_spcNumber", value);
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
			public static RenreVia_spcGet_spcSR_spcLinked_spcAnswers_RenreViaSRLinkedAnswers_Input parse(XMLStreamReader reader) throws Exception {
				// Throws XMLStreamException when the element read has another local name; its
				// namespace is not checked.
				return (RenreVia_spcGet_spcSR_spcLinked_spcAnswers_RenreViaSRLinkedAnswers_Input) SiebelADBMessage.parse(new RenreVia_spcGet_spcSR_spcLinked_spcAnswers_RenreViaSRLinkedAnswers_Input(), reader);
			}
		}
	}

	/** The response message. */
	public static class RenreVia_spcGet_spcSR_spcLinked_spcAnswers_RenreViaSRLinkedAnswers_Output extends SiebelADBMessage {

		public RenreVia_spcGet_spcSR_spcLinked_spcAnswers_RenreViaSRLinkedAnswers_Output() {
			super("RenreVia_spcGet_spcSR_spcLinked_spcAnswers_RenreViaSRLinkedAnswers_Output");
		}

		public String getRenreVia_spcResponse() {
			return getText("RenreVia_spcResponse");
		}

		public void setRenreVia_spcResponse(String value) {
			setText("RenreVia_spcResponse", value);
		}

		public static class Factory {
			public static RenreVia_spcGet_spcSR_spcLinked_spcAnswers_RenreViaSRLinkedAnswers_Output parse(XMLStreamReader reader) throws Exception {
				return (RenreVia_spcGet_spcSR_spcLinked_spcAnswers_RenreViaSRLinkedAnswers_Output) SiebelADBMessage.parse(new RenreVia_spcGet_spcSR_spcLinked_spcAnswers_RenreViaSRLinkedAnswers_Output(), reader);
			}
		}
	}
}
