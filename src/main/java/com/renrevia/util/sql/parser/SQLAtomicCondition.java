/*
 * Holds one comparison, a left operand, a comparator and a right operand, as a leaf of a SQL
 * condition. reduceToSchema maps field operands onto a table's schema: it substitutes alternates,
 * or drops the condition when a field has none. consistent tells whether two atoms on the same
 * numeric field can both hold. paraphrase, toXML and toString render the atom as English, an XML
 * node and SQL text. Most of these methods build new objects or strings rather than changing this
 * atom; only the setters mutate it.
 */
package com.renrevia.util.sql.parser;

import com.renrevia.retrieve.structured.Schema;
import com.renrevia.util.xml.Node;

import java.util.Map;
import java.util.Set;

public class SQLAtomicCondition extends SQLCondition
{
	static
	{
		new String("$Id: SQLAtomicCondition.java 42649 2012-06-18 16:26:55Z developer@corp.example $");
	}

	SQLComparable m_lhs = null;
	SQLComparable m_rhs = null;
	SQLComparator m_comp = null;

	
	public SQLAtomicCondition(SQLComparable lhs, 
													 SQLComparator comp, SQLComparable rhs)
	{
		this.m_lhs = lhs;
		this.m_rhs = rhs;
		this.m_comp = comp;
	}

	public SQLComparable get_lhs() { return m_lhs; }
	public void set_lhs(SQLComparable arg_lhs) { m_lhs = arg_lhs; }

	public SQLComparable get_rhs() { return m_rhs; }
	public void set_rhs(SQLComparable arg_rhs) { m_rhs = arg_rhs; }

	public SQLComparator get_comp() { return m_comp; }
	public void set_comp(SQLComparator arg_comp) { m_comp = arg_comp; }

	/**
	 * Returns a new atom and leaves this one unchanged. The left operand is checked before the
	 * right. If the left operand is renamed but the right has no alternate, changed already holds
	 * the left rename even though null is returned. Example: annual_div < 4, with dividend as its
	 * alternate, yields dividend < 4 and records annual_div -> dividend.
	 */
	public SQLCondition reduceToSchema(Schema schema, 
																		String table, 
																		Set unavailable,
																		Map changed)
	{
		String field, alternate;
		SQLComparable lhs = m_lhs;
		SQLComparable rhs = m_rhs;

		if(m_lhs instanceof SQLField &&
			!schema.hasField(table, ((SQLField)m_lhs).getName()))
		{
			field = ((SQLField)m_lhs).getName();
			alternate = schema.getAlternate(table, field);
			if(alternate == null)
			{
				// Returning null tells the caller to drop this condition; the field name is
				// recorded so the caller can see what was lost.
				unavailable.add(field);
				return null;
			}
			else
			{
				lhs = new SQLField(alternate);
				changed.put(field, alternate);
			}
		}
		
		if(m_rhs instanceof SQLField &&
			!schema.hasField(table, ((SQLField)m_rhs).getName()))
		{
			field = ((SQLField)m_rhs).getName();
			alternate = schema.getAlternate(table, field);
			if(alternate == null)
			{
				unavailable.add(field);
				return null;
			}
			else
			{
				rhs = new SQLField(alternate);
				changed.put(field, alternate);
			}
		}
		
		// Non-field operands, such as numbers, strings and subqueries, are passed through without
		// schema checks.
		return new SQLAtomicCondition(lhs, m_comp, rhs);
	}
			
	public boolean consistent(SQLAtomicCondition atom) 
	{ 
		// Atoms are said to be consistent unless they share a field lhs, both
		// compare it to a numeric value, and any of the following are true:
		// 	1) They share a comparator other than != or IS NOT
		//	2) The comparators are < and <=, or > and >=
		// 	3) Either comparator is =
		// 	4) The comparators bound the field from opposite sides and the
		//	   values leave no room between them
		
		
		SQLComparable lhs1 = m_lhs;
		SQLComparable lhs2 = atom.get_lhs();
		SQLComparable rhs1 = m_rhs;
		SQLComparable rhs2 = atom.get_rhs();
		SQLComparator comp1 = m_comp;
		SQLComparator comp2 = atom.get_comp();
		
		if ( (lhs1 instanceof SQLField) && (lhs2 instanceof SQLField) )
		{
			
			// Atoms on different fields never constrain each other, so they are always consistent.
			if (!((SQLField)lhs1).equals((SQLField) lhs2))
			{
				return true;
			}
			else if ( !(rhs1 instanceof SQLField) && !(rhs2 instanceof SQLField) )
			{
				if ( ((rhs1 instanceof SQLInt) || (rhs1 instanceof SQLDouble)) && 
					 ((rhs2 instanceof SQLInt) || (rhs2 instanceof SQLDouble)) )
				{
					// Example: x < 3 and x < 5 share LT, so this returns false.
					if ( (comp1 != SQLComparator.IS_NOT) && (comp1 != SQLComparator.NE) && 
						 (comp1 == comp2) )
					{
						return false;
					}
					else if ( ((comp1 == SQLComparator.LT) && (comp2 == SQLComparator.LTE)) || 
							  	((comp1 == SQLComparator.LTE) && (comp2 == SQLComparator.LT)) || 
								((comp1 == SQLComparator.GT) && (comp2 == SQLComparator.GTE)) || 
								((comp1 == SQLComparator.GTE) && (comp2 == SQLComparator.GT)) )
					{
						return false;
					}
					else if ( (comp1 == SQLComparator.EQ) || (comp2 == SQLComparator.EQ) )
					{
						return false;
					}
					else if ( (comp1 == SQLComparator.LT) && (comp2 == SQLComparator.GT) )
					{
						// The gap must hold at least one more step of add. For x < 5 and x > 3,
						// add(1) gives 4 and 5 > 4, so the result is true; for x < 5 and x > 4, 5
						// compared with 5 is not greater, so the result is false.
						return ( (rhs1.compareTo(  rhs2.add(1) ) ) > 0 );
					}
					else if ( (m_comp == SQLComparator.GT) && (comp2 == SQLComparator.LT) )
					{
						// m_comp is comp1 here. For x > 3 and x < 5, add(-1) gives 4 and 3 < 4, so
						// the result is true.
						return ( (rhs1.compareTo( rhs2.add(-1) ) ) < 0 );		
					}
					else if ( ((comp1 == SQLComparator.LT) && (comp2 == SQLComparator.GTE)) || 
							  ((comp1 == SQLComparator.LTE) && (comp2 == SQLComparator.GT)) )
					{
						// One bound is inclusive, so no extra step is needed: x < 5 and x >= 5
						// gives 5 > 5, which is false.
						return ( (rhs1.compareTo(rhs2)) > 0 );			
					}
					else if ( ((comp1 == SQLComparator.GT) && (comp2 == SQLComparator.LTE)) || 
							  ((comp1 == SQLComparator.GTE) && (comp2 == SQLComparator.LT)) )
					{
						return ( (rhs1.compareTo(rhs2)) < 0 );			
					}
					else if ( (comp1 == SQLComparator.LTE) && (comp2 == SQLComparator.GTE) )
					{
						// Both bounds are inclusive, so equal values still leave one point: x <= 5
						// and x >= 5 is true.
						return ( (rhs1.compareTo(rhs2)) >= 0 );			
					}
					else if ( (comp1 == SQLComparator.GTE) && (comp2 == SQLComparator.LTE) )
					{
						return ( (rhs1.compareTo(rhs2)) <= 0 );			
					}
					else
					{
						// Left for pairs the rules above do not cover, for example != or LIKE
						// against a range.
						return true;
					}
				}
				else
				{
					return true; // Engine no smarter than this
				}
			}
			else
			{
				return true; // Engine no smarter than this
			}
		}
		else
		{
			return true; // Engine no smarter than this
		}

		

	}
	
	/**
	 * A single comparison has nothing to simplify.
	 */
	public SQLCondition clean()
	{
		return this;
	}
		
	/** Produces natural-language paraphrase of condition. */
	public String paraphrase(Schema schema, 
		String table, 
		String keyField, 
		boolean first)
	{
		// An equality on keyField returns null instead of text, so callers must expect null and
		// omit it.
		if (m_comp == SQLComparator.EQ &&
				((m_lhs instanceof SQLField && 
					((SQLField)m_lhs).getName().equals(keyField)) ||
				   (m_rhs instanceof SQLField &&
				   	((SQLField)m_rhs).getName().equals(keyField))))
			return null;
		else
			return m_lhs.paraphrase(schema, table) + " " + m_comp.paraphrase() +
					" " + m_rhs.paraphrase(schema, table);
	}
	
	
	public Node toXML()
	{ 
		// The element name comes from the comparator's tag, with lhs and rhs as ordered children;
		// x < 4 becomes an LT element.
		Node n = new Node(m_comp.tag());
		n.addChild(m_lhs.toXML());
		n.addChild(m_rhs.toXML());
		return n;
	}
	
	
	public String toString()
	{
		// A subquery operand is wrapped in parentheses, as in revenue >= (SELECT eps ...); other
		// operands print bare.
		return m_lhs + " " + m_comp + 
			" " + (m_rhs instanceof SQLStatement? "(" : "") +  m_rhs + 
			(m_rhs instanceof SQLStatement? ")" : "");
	}

}
