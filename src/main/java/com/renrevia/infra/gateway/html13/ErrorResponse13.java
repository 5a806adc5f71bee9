package com.renrevia.infra.gateway.html13;

import com.renrevia.infra.gateway.AgentException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The error page response an agent builds itself when a request fails:
 * &lt;message type="error" code="..."&gt; with Message, StackTrace, MessageCode, the request's
 * params and constraint/language, like request.ErrorResponse.
 */
public class ErrorResponse13 extends AgentDOMResponse
{
	public ErrorResponse13(String code, String message, Throwable t) throws AgentException
	{
		// This parses a fixed literal; the AgentException comes only from parse's signature.
		super(parse("<message type=\"error\"/>"));
		Element root = document.getDocumentElement();
		if (code != null)
			root.setAttribute("code", code);
		// The Message element is always added, and is empty when message is null.
		append(root, "Message", message);
		if (t != null)
		{
			StringWriter sw = new StringWriter();
			// printStackTrace includes the chained causes.
			t.printStackTrace(new PrintWriter(sw));
			append(root, "StackTrace", sw.toString());
		}
	}

	private Element append(Element parent, String name, String text)
	{
		Document doc = parent.getOwnerDocument();
		Element e = doc.createElement(name);
		if (text != null)
			e.appendChild(doc.createTextNode(text));
		parent.appendChild(e);
		return e;
	}

	/** Adds a MessageCode (the IQErrors key of the failure). */
	public void setMessageCode(String code)
	{
		// Each call adds another MessageCode; earlier ones stay.
		if (code != null)
			append(document.getDocumentElement(), "MessageCode", code);
	}

	/** Sets constraint/language, so the error page is shown in the request's language. */
	public void setLanguage(String language)
	{
		Element root = document.getDocumentElement();
		Element constraint = child(root, "constraint");
		if (constraint == null)
			constraint = append(root, "constraint", null);
		Element lang = child(constraint, "language");
		// Removing the old element first keeps a single constraint/language, now placed last in
		// constraint.
		if (lang != null)
			constraint.removeChild(lang);
		// A null language leaves an empty language element, which getLanguage reads as null.
		append(constraint, "language", language);
	}

	/** Copies the request's named values as the params of this response (replacing earlier ones). */
	public void copyArguments(AgentRequest13 rq)
	{
		Element root = document.getDocumentElement();
		Element old = child(root, "params");
		if (old != null)
			root.removeChild(old);
		// The new params go after all existing children, in the request's argument order.
		Element params = append(root, "params", null);
		for (Map.Entry<String, String> e : rq.getArguments().entrySet())
		{
			Element p = append(params, "param", e.getValue());
			p.setAttribute("name", e.getKey());
		}
	}
}
