/*
 * Lists each range of a RangeSetLite as a table row with its start, its stop and the text rebuilt
 * from those bounds. The text comes from either a Sentence or a numeric unique id, depending on
 * which setData overload was called last. getValueAt checks the Sentence first, so the id is used
 * only when no sentence is set.
 */
package com.renrevia.browser.models.index;

import com.renrevia.nlp.Sentence;
import com.renrevia.retrieve.index.IndexUtils;
import com.renrevia.retrieve.index.RangeSetLite;

import javax.swing.table.AbstractTableModel;

/**
 * Reconstitutes excerpts.
 */

public class RangeSetTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 8100L;
	
	/**
	 * A null set gives zero rows, so an empty model never asks the range set for start or stop
	 * values.
	 */
	RangeSetLite data = null;
	int uniqueID = 0;
	Sentence sent = null;
	
	public RangeSetTableModel() {
		setData(null, 0);
	}
	
	public RangeSetTableModel(RangeSetLite data, int uniqueID) {
		setData(data, uniqueID);
	}

	public RangeSetTableModel(RangeSetLite data, Sentence s) {
		setData(data, s);
	}
	
	public void clear() {
		data = null;
	}
	
	public void setData(RangeSetLite data, int uniqueID) {
		this.data = data;
		this.uniqueID = uniqueID;
		sent = null;
	}
	
	public void setData(RangeSetLite data, Sentence sent) {
		this.data = data;
		// The -1 id goes with a non-null sentence, and getValueAt branches on the sentence rather
		// than on this id.
		this.uniqueID = -1;
		this.sent = sent;
	}
	
	public int getRowCount() {
		if (data == null)
			return 0;
		return data.size();
	}

	public int getColumnCount() {
		return 3;
	}

	public Object getValueAt(int row, int column) {
		switch (column) {
		case 0: return new Integer(data.getStart(row));
		case 1: return new Integer(data.getStop(row));
		case 2: {
			try {
				if (sent != null) {
					return IndexUtils.reconstituteSentence(sent, data.getStart(row), data.getStop(row));
	            } else {
	            	return IndexUtils.reconstituteSentence(uniqueID, data.getStart(row), data.getStop(row));
	            }
			} catch (Exception e) {
				// A failed reconstitution shows the exception text in the Excerpt cell, so the
				// exception does not reach the table that is asking for the value.
				return e.toString();
			}
		}
		default: return null;
		}
	}

	public String getColumnName(int columnIndex) {
		switch (columnIndex) {
		case 0: return "Start";
		case 1: return "End";
		case 2: return "Excerpt";
		default: return "Unknown";
		}
		
	}
}
