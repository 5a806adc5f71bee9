package com.renrevia.infra.gateway.html;

import com.renrevia.infra.gateway.AbstractAgent;
import com.renrevia.infra.gateway.CustomResolver;
import com.renrevia.request.Response;

import java.io.PrintWriter;
import java.io.StringReader;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Writes a response as HTML with the question-and-answer template (main.xsl), found where the
 * web agents find it (the com.renrevia.infra.gateway.html.templateLocation property, else the
 * classpath).
 */
public class HTMLOutput
{
	/**
	 * Compiled once and shared by all calls; a Templates object can be used from many threads.
	 */
	private static Templates sTemplates = null;

	private HTMLOutput() {
	}

	/**
	 * Synchronized so that concurrent first calls compile the template only once. The template
	 * location is read only on that first call.
	 */
	private static synchronized Templates templates() throws TransformerException {
		if (sTemplates == null) {
			// Set on the factory, the resolver also finds the stylesheets that main.xsl includes
			// or imports.
			CustomResolver r = new CustomResolver(CustomResolver.getAlternateTemplateLocation());
			TransformerFactory f = TransformerFactory.newInstance();
			f.setURIResolver(r);
			sTemplates = f.newTemplates(r.resolve(AbstractAgent.QUESTION_ANSWER_TEMPLATE, ""));
		}
		return sTemplates;
	}

	/**
	 * Transforms the response, or an empty response (the initial screen) when it is null.
	 */
	public static void transfrom(Response rp, PrintWriter out) throws TransformerException {
		// A null response renders as an empty response message.
		String xml = rp == null ? "<message type=\"response\"/>" : rp.toString();
		// A Transformer is not thread-safe, so each call makes its own.
		Transformer t = templates().newTransformer();
		t.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
		// The writer is flushed but left open for the caller.
		out.flush();
	}

	/**
	 * Transforms the response for the Workbench's Test Drive, with the same template.
	 */
	public static void transfromTestDrive(Response rp, PrintWriter out) throws TransformerException {
		transfrom(rp, out);
	}
}
