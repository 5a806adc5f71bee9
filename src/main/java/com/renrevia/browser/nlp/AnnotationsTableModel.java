/*
 * Lists a sentence's annotations in a four-column Swing table of type, position, token count and
 * value. setSentence walks nine annotation type names in a fixed order and appends one wrapper per
 * annotation, recording the annotation's index within its own type's list. The table then reads
 * those wrappers by row.
 */
package com.renrevia.browser.nlp;

import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class AnnotationsTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 8100L;
	Sentence	sent		= null;
	List		annotations	= null;

	public AnnotationsTableModel(Sentence sent) throws SentenceException {
		setSentence(sent);
	}

	/**
	 * The catch is empty: with a null sentence, setSentence only clears the list and makes no call
	 * that could throw.
	 */
	public AnnotationsTableModel() {
		try {
			setSentence(null);
		}
		catch (SentenceException e) {
			;
		}
	}

	public Sentence getSentence() {
		return sent;
	}

	public void setSentence(Sentence sent) throws SentenceException {
		this.sent = sent;
		if (sent == null)
			annotations = null;
		else {
			// Rows are grouped by type in the order below. For example, with two STEM and three
			// POS annotations, rows 0 and 1 are STEM at positions 0 and 1, and rows 2 to 4 are POS
			// at positions 0, 1 and 2.
			annotations = new ArrayList();
			get(sent, "STEM", annotations);
			get(sent, "POS", annotations);
			get(sent, "BRACKET", annotations);
			get(sent, "LEMMA", annotations);
			get(sent, "SYNSET", annotations);
			get(sent, "LABEL", annotations);
			get(sent, "SEARCHCOMPONENT", annotations);
			get(sent, "OPEN_CLASS_SYNSET", annotations);
			get(sent, "UNKNOWN", annotations);
		}
	}

	private static class AnnotationWrapper {
		Annotation	annotation;
		int			position;
	}

	/**
	 * Resolves the name to a type through the sentence, then appends that type's annotations in
	 * list order. A null or empty list adds nothing.
	 */
	private void get(Sentence sent, String annotationType, List accumulator) throws SentenceException {
		List items = sent.get(sent.type(annotationType));
		if (items == null || items.size() <= 0)
			return;
		for (int i = 0; i < items.size(); i++) {
			Annotation annotation = (Annotation) items.get(i);
			AnnotationWrapper wrapper = new AnnotationWrapper();
			wrapper.annotation = annotation;
			wrapper.position = i;
			accumulator.add(wrapper);
		}
	}

	public int getRowCount() {
		if (annotations == null) {
			return 0;
		}
		else {
			return annotations.size();
		}
	}

	public int getColumnCount() {
		return 4;
	}

	public Object getValueAt(int row, int column) {
		AnnotationWrapper wrapper = (AnnotationWrapper) annotations.get(row);
		switch (column) {
			case 0:
				return wrapper.annotation.typeString;
			case 1:
				return new Integer(wrapper.position);
			case 2:
				return new Integer(wrapper.annotation.tokens.length);
			case 3:
				return wrapper.annotation.value;
			default:
				return null;
		}
	}

	public String getColumnName(int column) {
		switch (column) {
			case 0:
				return "Type";
			case 1:
				return "Position";
			case 2:
				return "Length";
			case 3:
				return "Value";
			default:
				return "Unknown";
		}
	}

	public Class getColumnClass(int column) {
		switch (column) {
			case 0:
				return String.class;
			case 1:
				return Integer.class;
			case 2:
				return Integer.class;
			case 3:
				return Object.class;
			default:
				return Object.class;
		}
	}
}
