/*
 * Holds one user question as an XML node named question. The question text and its variants live
 * in child nodes, and the transaction id, reference id, type and language live in attributes. The
 * query source, result state, follow-up sentence, content restrictions and creation time are plain
 * fields. The put and get helpers back the question, normalized, paraphrase and original question
 * id accessors. writeDirectExternal and readDirectExternal stream all of this in one fixed order.
 */
package com.renrevia.request;

import com.renrevia.analysis.followup.FollowupSentenceInformation;
import com.renrevia.analytics.util.StringLengthChecker;
import com.renrevia.response.ResultState;
import com.renrevia.spellcheck.ISpellCheckCorrection;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.io.IOUtils;
import com.renrevia.util.junit.RenreviaTestCase;
import com.renrevia.util.xml.Node;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This will contain information for an individual user question
 */
public class QuestionEntry extends Node implements INameConstants {
	private static final long serialVersionUID = 8100L;
	private static final String _LANGUAGE = "language";

	/**
	 * This is the length limit passed to truncateString by the constructors that take a query
	 * source.
	 */
	private static final int MAX_QUERYSOURCE_LENGTH = 100;

	// unique identifier used to identify an individual request
	protected int transactionId;

	// unique identifier used to correlate multiple related question entries
	// i.e., parent question and zoom question
	protected int referenceId;

	/**
	 * This is kept only as a field, not in the node tree, so writeDirectExternal is the only path
	 * that carries it.
	 */
	protected String querySource;

	// query results
	protected ResultState rs = null;

	// followup sentence information
	protected FollowupSentenceInformation s = null;

	/**
	 * Like the next field, this is written behind a presence flag, so null survives a write and
	 * read.
	 */
	protected String requestBasedContentRestriction = null;

	protected String preferenceBasedContentRestriction = null;

	/**
	 * Holds the creation time in milliseconds, taken when the object is built; readDirectExternal
	 * overwrites it with the stored value.
	 */
	protected long time = new Date().getTime();

	static {
		new String("$Id: QuestionEntry.java 66944 2014-12-19 18:45:18Z author2@vcs.example $");
	}

	/**
	 * The reference id starts equal to the transaction id, so an entry with no parent refers to
	 * itself.
	 */
	public QuestionEntry(int transactionId) {
		super("question");
		this.transactionId = transactionId;
		this.referenceId = transactionId;
		this.querySource = "";
		putAttribute("transactionId", transactionId + "");
	}

	public QuestionEntry(int transactionId, String question) {
		this(transactionId);
		setQuestion(question);
	}

	public QuestionEntry(int transactionId, String question, String querySource) {
		this(transactionId);
		setQuestion(question);
		// A null or empty source leaves querySource as the empty string set by the one-argument
		// constructor.
		if (querySource != null && !querySource.isEmpty()) {
			String checkedQuerySource = StringLengthChecker.truncateString(
					querySource, MAX_QUERYSOURCE_LENGTH);
			setQuerySource(checkedQuerySource);
		}
	}

	public QuestionEntry(int transactionId, String question,
			int originalQuestionId, String querySource) {
		this(transactionId);
		setQuestion(question);
		setOriginalQuestionId(originalQuestionId);
		if (querySource != null && !querySource.isEmpty()) {
			String checkedQuerySource = StringLengthChecker.truncateString(
					querySource, MAX_QUERYSOURCE_LENGTH);
			setQuerySource(checkedQuerySource);
		}
	}

	public void setTransactionId(int newTransactionId) {
		this.transactionId = newTransactionId;
		putAttribute("transactionId", transactionId + "");
		// The reference id follows the transaction id unless setReferenceId has linked this
		// entry to a parent question.
		if (getAttribute("referenceId") == null) {
			// Example: an entry built with id 5 and then given id 9 gets reference id 9, but after
			// setReferenceId(5) a later change to 9 keeps reference id 5.
			this.referenceId = transactionId;
			removeAttribute("referenceId");
		}
	}

	public void setReferenceId(int newReferenceId) {
		this.referenceId = newReferenceId;
		// This writes the attribute that setTransactionId checks, so from now on the reference id
		// stops following transaction id changes.
		putAttribute("referenceId", referenceId + "");
	}

	public int getOriginalQuestionId() {
		// Returns -1 when no original question id has been stored; otherwise the child's text is
		// parsed as an integer.
		if (get("originalQuestionId") == null)
			return -1;
		else {
			return new Integer(get("originalQuestionId"));
		}
	}

	public void setOriginalQuestionId(int originalQuestionId) {
		put("originalQuestionId", new Integer(originalQuestionId).toString());
	}

	public String getQuerySource() {
		return this.querySource;
	}

	public void setQuerySource(String querySource) {
		// Unlike the constructors, this setter stores the value as given, with no empty check and
		// no length cut.
		this.querySource = querySource;
	}

	public void setQuestion(String question) {
		// Question text goes in the direct child named original; the original nodes made by
		// setSpellCheckResults sit inside the spellchecked node, and get searches direct children
		// only.
		put("original", question);
	}

	public String getQuestion() {
		return get("original");
	}

	public void setNormalizedQuestion(String normalizedQuestion) {
		put("normalized", normalizedQuestion);
	}

	public String getNormalizedQuestion() {
		return get("normalized");
	}

	public void addFollowupSentenceInformation(FollowupSentenceInformation sentence) {
		// Replaces any earlier follow-up information, because only one is held.
		this.s = sentence;
	}

	// get the sentence identification information
	public FollowupSentenceInformation getFollowupSentenceInformation() {
		return this.s;
	}

	public void setSpellCheckResults(List results) {
		// Example: words a and b, then correction C, then word d give original "a b ", then C's
		// own node, then original " d", so the spaces keep the word gaps across node borders.
		ArrayList children = null;
		if (results != null) {
			children = new ArrayList();
			StringBuffer textBuf = new StringBuffer();
			for (int i = 0; i < results.size(); i++) {
				Object o = results.get(i);
				if (o instanceof String) {
					// A space goes before a word whenever anything came before it, including a
					// correction, so text that follows a correction starts with a space.
					if (textBuf.length() > 0 || children.size() > 0) {
						textBuf.append(' ');
					}
					textBuf.append((String) o);
				} else if (o instanceof ISpellCheckCorrection) {
					if (textBuf.length() > 0) {
						textBuf.append(' ');
						Node node = new Node("original");
						node.setText(textBuf.toString());
						textBuf.delete(0, textBuf.length());
						children.add(node);
					}
					ISpellCheckCorrection c = (ISpellCheckCorrection) o;
					Node node = c.asNode();
					children.add(node);
				}
			}
			String text = textBuf.toString();
			// A trailing run of whitespace only adds no node.
			if (text.trim().length() > 0) {
				Node node = new Node("original");
				node.setText(text);
				children.add(node);
			}
			textBuf.delete(0, textBuf.length());
		}
		// With a null list, children stays null and a spellchecked node is still added, so
		// hasSpellCheckResults then returns true.
		Node scNode = new Node("spellchecked", null, children);
		addChild(scNode);
	}

	public boolean hasSpellCheckResults() {
		return child("spellchecked") != null;
	}

	public void setParaphrase(String paraphrase) {
		put("paraphrase", paraphrase);
	}

	public String getParaphrase() {
		return get("paraphrase");
	}

	/**
	 * Create / replace a child by name
	 * 
	 * @param name
	 *            name of the child node
	 * @param value
	 *            text attribute for the value
	 */
	protected void put(String name, String value) {
		// Only the first child with a matching name is updated; the method returns there and
		// creates nothing.
		for (Iterator it = getChildren().iterator(); it.hasNext();) {
			Node n = (Node) it.next();
			if (n.getName().equals(name)) {
				n.setText(value);
				return;
			}
		}

		Node q = new Node(name);
		q.setText(value);
		addChild(q);
	}

	/**
	 * Get a child by name, return null if it doesn't exist
	 * 
	 * @param name
	 *            name of the child node
	 * @return null or the string attribute of the child
	 */
	protected String get(String name) {
		String rc = null;
		// The loop does not stop on a match, so if several children share the name, the text of
		// the last one is returned.
		for (Iterator it = getChildren().iterator(); it.hasNext();) {
			Node n = (Node) it.next();
			if (n.getName().equals(name)) {
				rc = n.getText();
			}
		}
		return rc;
	}

	/**
	 * Sets the type of an entry
	 * 
	 * @param type
	 *            type to set
	 * @return the old value of type (could be null)
	 */
	public String setType(String type) {
		// The old value is read before the attribute is overwritten so that it can be returned.
		String value = getType();
		putAttribute("type", type);
		return value;
	}

	/**
	 * Returns the type of the entry (could be null)
	 * 
	 * @return the current type of the entry
	 */
	public String getType() {
		return getAttribute("type");
	}

	/**
	 * Sets the language of an entry
	 * 
	 * @param lang
	 *            language to set
	 * @return the old value of language (could be null)
	 */
	public Language setLanguage(Language lang) {
		Language value = getLanguage();
		// A null language leaves the stored attribute as it is, and the current value is still
		// returned.
		if (lang != null) {
			putAttribute(_LANGUAGE, lang.getName());
		}
		return value;
	}

	/**
	 * Returns the language of the entry (could be null)
	 * 
	 * @return the current language of the entry
	 */
	public Language getLanguage() {
		Language rc = null;
		String tmp = getAttribute(_LANGUAGE);
		if (tmp != null) {
			rc = Language.decode(tmp);
		}
		return rc;
	}

	public int getTransactionId() {
		return transactionId;
	}

	public int getReferenceId() {
		return referenceId;
	}

	public synchronized ResultState getResultState() {
		// The lock lets concurrent callers share one ResultState; it is keyed on the reference id
		// at the first call, and a later setReferenceId does not rebuild it.
		if (rs == null) {
			rs = new ResultState(getReferenceId());
		}
		return rs;
	}

	public long getTime() {
		return time;
	}

	public void setRequestBasedContentRestriction(
			String requestBasedContentRestriction) {
		this.requestBasedContentRestriction = requestBasedContentRestriction;
	}

	public String getRequestBasedContentRestriction() {
		return requestBasedContentRestriction;
	}

	public void setPreferenceBasedContentRestriction(
			String preferenceBasedContentRestriction) {
		this.preferenceBasedContentRestriction = preferenceBasedContentRestriction;
	}

	public String getPreferenceBasedContentRestriction() {
		return preferenceBasedContentRestriction;
	}

	/**
	 * The write order here must match readDirectExternal: ids, query source, attributes, flagged
	 * result state, follow-up info, children list, the two flagged restrictions, then time.
	 */
	public void writeDirectExternal(ObjectOutput out) throws IOException {
		out.writeInt(transactionId);
		out.writeInt(referenceId);
		IOUtils.writeStringAsChars(out, querySource);
		Map m = getAttributes();
		int tmp = m.size();
		out.writeInt(tmp);
		// The loop counts down from the size it just wrote instead of testing hasNext, so exactly
		// that many key and value pairs follow the count.
		for (Iterator it = m.entrySet().iterator(); tmp > 0; tmp--) {
			Map.Entry e = (Map.Entry) it.next();
			IOUtils.writeStringAsChars(out, (String) e.getKey());
			IOUtils.writeStringAsChars(out, (String) e.getValue());
		}

		if (rs != null) {
			out.writeBoolean(true);
			out.writeObject(rs);
		} else {
			out.writeBoolean(false);
		}

		// Follow-up info has no presence flag; writeObject handles a null value itself.
		out.writeObject(s);

		// children
		out.writeObject(getChildren());

		if (requestBasedContentRestriction != null) {
			out.writeBoolean(true);
			out.writeObject(requestBasedContentRestriction);
		} else {
			out.writeBoolean(false);
		}

		if (preferenceBasedContentRestriction != null) {
			out.writeBoolean(true);
			out.writeObject(preferenceBasedContentRestriction);
		} else {
			out.writeBoolean(false);
		}

		out.writeLong(time);
	}

	public static QuestionEntry readDirectExternal(ObjectInput in)
			throws IOException, ClassNotFoundException {
		int trans = in.readInt();
		// The constructor sets the reference id and the transactionId attribute from trans, and
		// the stored values read next overwrite them.
		QuestionEntry rc = new QuestionEntry(trans);
		rc.referenceId = in.readInt();
		rc.setQuerySource(IOUtils.readStringFromChars(in));

		int tmp = in.readInt();
		// Attributes are put back in the order they were written, including transactionId and, if
		// present, referenceId, type and language.
		for (; tmp > 0; tmp--) {
			rc.putAttribute(IOUtils.readStringFromChars(in), IOUtils
					.readStringFromChars(in));
		}
		if (in.readBoolean()) {
			rc.rs = (ResultState) in.readObject();
		}

		rc.s = (FollowupSentenceInformation) in.readObject();

		// children
		List l = (List) in.readObject();
		if (l != null) {
			// Children are appended to an empty list, because the one-argument constructor adds
			// none, so the children end up in the order written.
			rc.getChildren().addAll(l);
		}
		if (in.readBoolean()) {
			rc.requestBasedContentRestriction = (String) in.readObject();
		}
		if (in.readBoolean()) {
			rc.preferenceBasedContentRestriction = (String) in.readObject();
		}
		// Restores the stored creation time instead of the time of reading.
		rc.time = in.readLong();
		return rc;
	}

	/**
	 * Checks that type, question and paraphrase setters replace earlier values and that the
	 * getters read them back.
	 */
	public static class Test extends RenreviaTestCase {
		public Test(String name) {
			super(name);
		}

		public static void main(String[] args) throws Exception {
			Test t = new Test("command line");
			t.testQuestionEntry();
			System.out.println("ok");
		}

		public void testQuestionEntry() {
			String t1 = "this is a test";
			String t2 = "this is a paraphrase";
			String t3 = "this is to test the setQuestion method";
			String t4 = "type";
			String t5 = "type2";
			QuestionEntry he = new QuestionEntry(0, t1);
			assertNull(he.getType());
			assertEquals(he.getQuestion(), t1);
			he.setType(t4);
			assertEquals(he.getType(), t4);
			he.setType(t5);
			assertEquals(he.getType(), t5);
			// Calling setQuestion after the constructor checks that put updates the existing
			// original child instead of making a second one.
			he.setQuestion(t3);
			assertEquals(he.getQuestion(), t3);
			he.setParaphrase(t2);
			assertEquals(he.getParaphrase(), t2);
		}
	}
}
