package com.renrevia.prep.embedded;

import com.renrevia.content.ContentStoreException;
import com.renrevia.content.Document;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the embedded content markers of a text document before it is converted. A marker is an
 * (HTML/XML) comment of the form
 * <pre>&lt;!-- iq:embed portlet="news|weather" region="left" --&gt;</pre>
 * whose attributes become the parameters of one EmbeddedContent. Binary documents and documents
 * without markers have no embedded content.
 */
public class EmbeddedContentProcessor {

	/** The default marker name after "&lt;!--". */
	public static final String DEFAULT_MARKER = "iq:embed";

	/**
	 * The name is made of word characters, '-', '.' or ':'. The value is double-quoted (group 3),
	 * single-quoted (4) or runs up to whitespace (5).
	 */
	private static final Pattern ATTR = Pattern.compile("([-\\w.:]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|(\\S+))");

	private Pattern markerPattern;

	public EmbeddedContentProcessor() {
		this(DEFAULT_MARKER);
	}

	public EmbeddedContentProcessor(String marker) {
		setMarker(marker);
	}

	/** Config: "marker" (the name that starts a marker comment). */
	public EmbeddedContentProcessor(Map config) {
		this(config == null || config.get("marker") == null ? DEFAULT_MARKER : (String) config.get("marker"));
	}

	public void setMarker(String marker) {
		// The marker is quoted, so its regex characters are literal. Whitespace must follow it,
		// and the reluctant group ends each marker at the first "-->", across lines.
		this.markerPattern = Pattern.compile("<!--\\s*" + Pattern.quote(marker) + "\\s+(.*?)-->", Pattern.DOTALL);
	}

	/**
	 * @return the EmbeddedContent of the document, in document order (never null)
	 */
	public List process(Document doc) {
		if (doc == null || doc.getDocType() == null || doc.getDocType().isBinary()) {
			// Immutable: callers must not add to the returned list.
			return Collections.EMPTY_LIST;
		}
		String text;
		try {
			text = readRaw(doc);
		} catch (ContentStoreException e) {
			// A read failure gives no embedded content instead of an error.
			return Collections.EMPTY_LIST;
		} catch (IOException e) {
			return Collections.EMPTY_LIST;
		}
		return process(text);
	}

	/** The embedded content markers of a text. */
	public List process(String text) {
		List rc = new ArrayList();
		if (text == null) {
			return rc;
		}
		Matcher m = markerPattern.matcher(text);
		while (m.find()) {
			Map params = new LinkedHashMap();
			Matcher a = ATTR.matcher(m.group(1));
			while (a.find()) {
				String v = a.group(3) != null ? a.group(3) : (a.group(4) != null ? a.group(4) : a.group(5));
				// A repeated name keeps its first position and takes the last value.
				params.put(a.group(1), v);
			}
			// Markers with no attribute are dropped.
			if (!params.isEmpty()) {
				rc.add(new EmbeddedContent(params));
			}
		}
		return rc;
	}

	private static String readRaw(Document doc) throws ContentStoreException, IOException {
		BufferedReader r = doc.getRawContentReader();
		if (r == null) {
			return null;
		}
		try {
			StringBuffer sb = new StringBuffer();
			char[] buf = new char[8192];
			int n;
			while ((n = r.read(buf)) > 0) {
				sb.append(buf, 0, n);
			}
			return sb.toString();
		} finally {
			// Closed here even when reading fails.
			r.close();
		}
	}
}
