package com.renrevia.request;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.excerpt.ExcerptException;
import com.renrevia.infra.Execution;
import com.renrevia.response.UnstructuredResult;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;

import gnu.trove.TIntArrayList;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Builds highlight XML from aux strings, each of which appendAux splits after every '>' into one
 * line per element.
 */
public class PDFHighlighter implements ILogConstants {
	static {
		new String("$Id: PDFHighlighter.java 42649 2012-06-18 16:26:55Z author1@vcs.example $");
	}

	/**
	 * Builds the highlight xml for a document and a set of character ranges
	 * 
	 * @param highlightInfo
	 *            - first element of this should be the unique identifier of a
	 *            document and every element from then on should be FROM, TO
	 *            pairs for the highlighted string(s)
	 * @return xml string that can be passed along to the PDF highlighter
	 */
	public static String highlight(TIntArrayList highlightInfo) {
		List info = null;
		HashSet auxInfo = new HashSet();
		// Index 0 holds the document id and the rest are FROM, TO pairs, so an empty list throws
		// here before any lookup.
		int docid = highlightInfo.get(0);
		try {
			DocumentStructure documentStructure = Execution
					.context().getUDS().getDocumentStructure(docid);
			if (documentStructure == null) { // no document identified
				return "";
			}
		} catch (UnstructuredDataException ude) { // non-fatal problem, just log
													// it
			Execution.context().log()
					.event(
							0,
							"PDF_HIGHLIGHT_NONFATAL_INDEX_EXCEPTION",
							ude);
			return "";
		}

		// The excerpt lookup needs the collection as well as the document id.
		int collectionId = ContentStoreHelper.getUniqueIdCollection(docid);

		int size = highlightInfo.size();
		// Steps by two from index 1 to read one FROM, TO pair at a time. With an odd count of
		// pairs, for example a size of 4, get(i + 1) reads past the end on the last step.
		for (int i = 1; i < size; i = (i + 2)) { // start with 1
			int begin = highlightInfo.get(i);
			int end = highlightInfo.get(i + 1);
			try {
				// A failure on one range is logged and skipped, so the other ranges can still add
				// their aux info.
				info = Execution.context().excerpt()
						.getAuxillarySentenceInfo(collectionId, docid, begin,
								end);
			} catch (ExcerptException eex) { // non-fatal problem, just log it
				Execution.context()
						.log()
						.event(
								0,
								"PDF_HIGHLIGHT_NONFATAL_EXCERPT_EXCEPTION",
								eex);
				info = null;
			}

			if (info != null) { // collect the aux info
				for (int j = 0; j < info.size(); j++) {
					// The HashSet drops aux strings that repeat across overlapping ranges, but it
					// also means the output order is not tied to the order of the ranges.
					auxInfo.add(info.get(j));
				}
				info = null;
			}
		}

		// build the output xml, all aux info goes into a single Highlight element

		StringBuffer rc = new StringBuffer();
		// Even when no range yields aux info, the XML still holds one empty Highlight element.
		rc.append("<XML>\n");
		rc.append("<Body units=\"characters\">\n");
		rc.append("<Highlight>\n");
		Iterator itAux = auxInfo.iterator();
		while (itAux.hasNext()) {
			appendAux(rc, (String) itAux.next());
		}
		rc.append("</Highlight>\n");
		rc.append("</Body>\n");
		rc.append("</XML>");
		return rc.toString();
	}

	/**
	 * This builds the output XML for highlighting a single result
	 * 
	 * @param ur
	 *            The UnstructuredResult for the highlight
	 * @return xml string containing all the highlighted information
	 */
	public static String highlight(UnstructuredResult ur) {
		// Unlike the range-based overload, this writes the units attribute without quotes.
		StringBuffer rc = new StringBuffer();
		rc.append("<XML>\n");
		rc.append("<Body units=characters>\n");
		rc.append("<Highlight>\n");
		appendAux(rc, ur.getAuxillaryString());
		rc.append("</Highlight>\n");
		rc.append("</Body>\n");
		rc.append("</XML>");
		return rc.toString();
	}

	/**
	 * This builds the output xml for highlighting a list of answers
	 * 
	 * @param results
	 *            List of UnstructuredResult objects
	 * @return xml string containing all the highlighted information
	 */
	public static String highlight(List results) {
		StringBuffer rc = new StringBuffer();
		// A null or empty list gives an empty string rather than an empty XML body.
		if (results != null && results.size() > 0) {
			rc.append("<XML>\n");
			rc.append("<Body units=characters>\n");
			for (int i = 0; i < results.size(); i++) {
				UnstructuredResult ur = (UnstructuredResult) results.get(i);
				// Each result gets its own Highlight element, where the range-based overload
				// merges everything into one.
				rc.append("<Highlight>\n");
				appendAux(rc, ur.getAuxillaryString());
				rc.append("</Highlight>\n");
			}
			rc.append("</Body>\n");
			rc.append("</XML>\n");
		}
		return rc.toString();
	}

	protected static void appendAux(StringBuffer rc, String aux) {
		if (aux != null && aux.length() > 0) {
			// The tokenizer drops the '>' delimiters, and the next line puts each one back with a
			// newline. For example, "<a/><b/>" becomes "<a/>\n<b/>\n".
			StringTokenizer st = new StringTokenizer(aux, ">");
			while (st.hasMoreTokens()) {
				rc.append(st.nextToken());
				rc.append(">\n");
			}
		}
	}
}
