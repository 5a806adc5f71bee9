/*
 * Builds an error response whose "type" attribute is "error". It adds a "Message" child with the
 * text, a "MessageCode" child when a code is given, and a "StackTrace" child holding the printed
 * trace when an exception is passed. getMessageCode returns the cached code, or else reads the
 * text of the child named "MessageCode".
 */
package com.renrevia.request;

import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.Node;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorResponse
	extends Response
{	
	private static final long serialVersionUID = 8100L;
	private static final String cvsId = "$Id: ErrorResponse.java 42649 2012-06-18 16:26:55Z dev.user@company.example $";
	private static String LANGUAGE = "language";
	
	private String msgCode = null;
	
	protected ErrorResponse()
	{
		super();
		putAttribute("type", "error");		
	}	
	
	private ErrorResponse(String msg_)
	{
		this();

		Node n = new Node("Message");

		n.setText(msg_);
		addChild(n);
	}
	
	public ErrorResponse(String msgCode_, String msg_)
	{
		this(msg_);
		setMessageCode(msgCode_);
	}
	
	public ErrorResponse(String msgCode_, String msg_, Throwable ex_)
	{
		this(msgCode_, msg_);

		if (ex_ != null)
		{
			Node n = new Node("StackTrace");		
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);		
			ex_.printStackTrace(pw);
			pw.flush();	
			n.setText(sw.toString());
			addChild(n);
		}
	}	
	
	/**
	 * A null code is ignored. Each non-null call appends another MessageCode child, while the
	 * field keeps only the latest code.
	 */
	public void setMessageCode(String msgCode_)
	{
		if (msgCode_ != null)
		{
			msgCode = msgCode_;
			Node n = new Node("MessageCode");
			n.setText(msgCode_);
			addChild(n);
		}
	}
	
	public String getMessageCode()
	{
		if (msgCode == null)
		{
			Node n = child("MessageCode");
			
			if (n != null)
				msgCode = n.getText();
		}
		
		return msgCode;
	}
	
	public void setXSLMode(String xslMode_)
	{
		putAttribute("XSL_MODE", xslMode_);
	}
	
	public String getXSLMode()
	{
		return getAttribute("XSL_MODE");
	}

	/**
	 * language_ must not be null, because its name is read directly.
	 */
	public void setLanguage(Language language_) {
		putAttribute(LANGUAGE, language_.getName());
	}
}
