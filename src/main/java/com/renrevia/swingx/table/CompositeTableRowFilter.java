/*
 * Combines several row filters into one that accepts a row when all of them accept (AND) or when
 * any accepts (OR). Filters are kept in insertion order and evaluated in that order, stopping at
 * the first result that settles the outcome. toString renders the whole combination as a prefix
 * expression.
 */
package com.renrevia.swingx.table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableModel;

public class CompositeTableRowFilter implements TableRowFilter, Serializable {
	private static final long serialVersionUID = 8100L;
	
	/**
	 * Duplicates are kept as added; remove drops only the first element equal to its argument.
	 */
	private List filters;
	
	private int operation = AND;
	
	public static final int OR = 0;
	public static final int AND = 1;
	
	public CompositeTableRowFilter(int operation) {
		filters = new ArrayList();

		// Only the two constants are allowed; any other value throws before the operation is
		// stored.
		if (operation != OR && operation != AND)
			throw new IllegalArgumentException();

		this.operation = operation;
	}

	public CompositeTableRowFilter(int operation, TableRowFilter f1, TableRowFilter f2) {
		this(operation);
		add(f1);
		add(f2);
	}	

	public CompositeTableRowFilter(int operation, TableRowFilter f1, TableRowFilter f2, TableRowFilter f3) {
		this(operation);
		add(f1);
		add(f2);
		add(f3);
	}	

	public CompositeTableRowFilter(int operation, TableRowFilter f1, TableRowFilter f2, TableRowFilter f3, TableRowFilter f4) {
		this(operation);
		add(f1);
		add(f2);
		add(f3);
		add(f4);
	}	

	public CompositeTableRowFilter(int operation, TableRowFilter f1, TableRowFilter f2, TableRowFilter f3, TableRowFilter f4, TableRowFilter f5) {
		this(operation);
		add(f1);
		add(f2);
		add(f3);
		add(f4);
		add(f5);
	}	

	public CompositeTableRowFilter(int operation, TableRowFilter f1, TableRowFilter f2, TableRowFilter f3, TableRowFilter f4, TableRowFilter f5, TableRowFilter f6) {
		this(operation);
		add(f1);
		add(f2);
		add(f3);
		add(f4);
		add(f5);
		add(f6);
	}	

	public int getOperation() {
		return operation;
	}

	public TableRowFilter[] getFilters() {
		return (TableRowFilter[])filters.toArray(new TableRowFilter[0]);
	}
	
	public int size() {
		return filters.size();
	}
	
	public TableRowFilter filterAt(int index) {
		return (TableRowFilter)filters.get(index);
	}
	
	public void add(TableRowFilter filter) {
		filters.add(filter);
	}
	
	public void remove(TableRowFilter filter) {
		filters.remove(filter);
	}
	
	public boolean accept(int row, TableModel model) {
		for (int i=0; i<filters.size(); i++) {
			TableRowFilter f = (TableRowFilter)filters.get(i);

			boolean accept = f.accept(row, model);
			
			// This is the short-circuit. Under OR the first accepting filter returns true, and
			// under AND the first rejecting filter returns false, so later filters are not
			// consulted.
			if (accept && operation == OR)
				return true;
			if (!accept && operation == AND)
				return false;
		}

		// Reached only when no filter decided. AND yields true because every filter accepted or
		// the list is empty, and OR yields false because none accepted or the list is empty.
		return operation == AND;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("(");
		
		if (operation == AND)
			sb.append("and");
		else
			sb.append("or");
		
		// Each child follows a space, so two children whose toString gives A and B under AND
		// produce "(and A B)".
		for (int i=0; i<filters.size(); i++)
			sb.append(" ").append(filters.get(i).toString());

		sb.append(")");
		
		return sb.toString();
	}
}
