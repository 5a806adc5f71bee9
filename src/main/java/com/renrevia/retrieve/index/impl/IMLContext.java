/*
 * Tracks which document section a query walk is in: full text, title or reference. It maps that
 * section to index namespaces. Callers set the section from an expression type or a saved int,
 * then ask the namespace getters or namespaceId for the names that fit it. Subclasses add
 * evaluation or normalization state on top of this shared section field.
 */
package com.renrevia.retrieve.index.impl;

import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLExpressionType;
import com.renrevia.retrieve.index.IndexNamespace;

import java.io.Serializable;

/*
 * the base section context
 */
public class IMLContext implements Serializable {
	private static final long serialVersionUID = 8100L;

	static {
		new String("$Id: IMLContext.java 42649 2012-06-18 16:26:55Z jdoe@example.com $");
	}

	public static final int SECTION_FULLTEXT = 0;

	public static final int SECTION_TITLE = 1;

	public static final int SECTION_REFERENCE = 2;

	/**
	 * Gives a readable section name for toString output; an int other than the three constants
	 * yields "unknown".
	 */
	String sectionString(int section) {
		switch (section) {
		case SECTION_FULLTEXT:
			return "FullText";
		case SECTION_TITLE:
			return "Title";
		case SECTION_REFERENCE:
			return "Reference";
		}
		return "unknown";
	}

	/**
	 * Starts as full text; subclasses read this field directly in their toString.
	 */
	int currentSection = SECTION_FULLTEXT;

	int depth = 0;

	public IMLContext() {
		currentSection = SECTION_FULLTEXT;
	}

	/**
	 * Only REFERENCE and TITLE change the namespace family. Every other type, listed or not, falls
	 * back to full text, so a nested document part resets the section.
	 */
	public void setCurrentSection(IMLExpression e) {
		switch (e.getType()) {
		case IMLExpressionType.REFERENCE:
			currentSection = SECTION_REFERENCE;
			break;
		case IMLExpressionType.TITLE:
			currentSection = SECTION_TITLE;
			break;
		case IMLExpressionType.DOC:
		case IMLExpressionType.PHRASE:
		case IMLExpressionType.SENTENCE:
		case IMLExpressionType.SUBTITLE:
		case IMLExpressionType.SECTION:
			currentSection = SECTION_FULLTEXT;
			break;
		default:
			currentSection = SECTION_FULLTEXT;
		}
	}

	/**
	 * Takes any int without checking; a value other than the three constants makes every namespace
	 * getter return null.
	 */
	public void setCurrentSection(int section) {
		currentSection = section;
	}

	public int getCurrentSection() {
		return currentSection;
	}

	public IndexNamespace.Name tokenNamespace() {
		switch (currentSection) {
		case SECTION_FULLTEXT:
			return IndexNamespace.FULLTEXT_TOKENS;
		case SECTION_TITLE:
			return IndexNamespace.TITLE_TOKENS;
		case SECTION_REFERENCE:
			return IndexNamespace.REFERENCE_TOKENS;
		}
		return null;
	}

	public IndexNamespace.Name stemNamespace() {
		switch (currentSection) {
		case SECTION_FULLTEXT:
			return IndexNamespace.FULLTEXT_STEMS;
		case SECTION_TITLE:
			return IndexNamespace.TITLE_STEMS;
		case SECTION_REFERENCE:
			return IndexNamespace.REFERENCE_STEMS;
		}
		return null;
	}

	public IndexNamespace.Name ontologicalNamespace() {
		switch (currentSection) {
		case SECTION_FULLTEXT:
			return IndexNamespace.FULLTEXT_SENSES;
		case SECTION_TITLE:
			return IndexNamespace.TITLE_SENSES;
		case SECTION_REFERENCE:
			return IndexNamespace.REFERENCE_SENSES;
		}
		return null;
	}

	public IndexNamespace.Name labelNamespace() {
		switch (currentSection) {
		case SECTION_FULLTEXT:
			return IndexNamespace.FULLTEXT_LABELS;
		case SECTION_TITLE:
			return IndexNamespace.TITLE_LABELS;
		case SECTION_REFERENCE:
			return IndexNamespace.REFERENCE_LABELS;
		}
		return null;
	}

	/**
	 * Returns 2 for the reference section and 1 otherwise, so title and full text share id 1.
	 */
	public int namespaceId() {
		switch (currentSection) {
		case SECTION_REFERENCE:
			return 2;
		}
		return 1;
	}
}
