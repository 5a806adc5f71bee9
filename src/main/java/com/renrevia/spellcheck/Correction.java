package com.renrevia.spellcheck;

import com.renrevia.util.xml.Node;

import java.io.Serializable;

/**
 * Pairs a word with its spell-checked form; serializable so it can be stored or sent.
 */
public class Correction implements Serializable, ISpellCheckCorrection {

	/** Unique serial version ID */
	private static final long serialVersionUID = 8100L;

	static {
		new String("$Id: Correction.java 42649 2012-06-18 16:26:55Z author1@vendor.example $");
	}

	/**
	     * The original word.
	     */
	protected String word;

	/**
	     * The spell-checked form of the word.
	     */
	protected String correction;

	/**
	     * Creates a new instance of <code>Correction</code>.
	     *
	     * @param word the word
	     * @param correction the corrected form of the word
	     */
	public Correction(String word, String correction) {
		this.word = word;
		this.correction = correction;
	}

	/**
	     * Returns the word.
	     *
	     * @return the word
	     */
	public String getWord() {
		return word;
	}

	/**
	     * Returns the correction.
	     *
	     * @return the corrected word
	     */
	public String getCorrection() {
		return correction;
	} // end getCorrection

	/**
	     * Tests whether the instance is an actual correction.
	     *
	     * @return true if the original query and the
	     * correction are different.
	     */
	public boolean isCorrected() {
		// A null on either side counts as not corrected rather than throwing.
		if ((word != null) && (correction != null)) {
			return !(word.equals(correction));
		} else {
			return false;
		} // end else
	} // end isCorrected

	/**
	     * Converts this object to a <code>Node</code>.
	     *
	     * @return a <code>Node</code> representing this instance, and
	     * containing its correction as text
	     */
	public Node asNode() {
		Node node = new Node("correction");
		// The original word goes in an attribute and the corrected form in the element text.
		node.putAttribute("word", word);
		node.setText(correction);
		return node;
	} // end asNode

	/**
	     * Returns the value of this as a <code>String</code>,
	     * primarily for debugging.
	     *
	     * @return a stringified form of this object
	     */
	public String toString() {
		// For example, a Correction from "teh" to "the" prints as
		// com.renrevia.spellcheck.Correction{teh -> the}.
		return Correction.class.getName() + "{" + word + " -> " + correction + "}";
	}
}
