package com.renrevia.userdata.domain;

import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.find.FindExpression;

import gnu.trove.THashSet;

import java.util.Iterator;
import java.util.Set;

/**
 * Name find expression. Matches objects whose name is among the names of
 * the objects found by the wrapped expression.
 */
public class NameFindExpression
    implements FindExpression
{
    static
    {
	new String("$Id:$");
    }

    /* The set of names. */
    private Set _names;

    /* The expresion. */
    private FindExpression _expr;

    /* The type. */
    private String _type;

    /**
     * Construct a find expression from an expression. The expression will
     * execute to determine a set of matches.
     *
     * @param type The object type.
     * @param expr The expression.
     *
     * @throws UserDataException On exception.
     */
    public NameFindExpression(final String type,
			      final FindExpression expr)
	throws UserDataException
    {
	// The wrapped expression is run once, here in the constructor. After that, matches reflects
	// the store as it stood at construction time, not later saves or removals.
	_expr = expr;
	_type = type;
	_names = new THashSet();

	Iterator i = DomainDataServiceUtils.getDomainDataService(type).find(type, expr);
	while (i.hasNext()) {
	    // Names are held in a set, so several objects sharing one name count as one entry. Every
	    // result must be a DomainDataObject, or this cast fails.
	    _names.add(((DomainDataObject)i.next()).getName());
	}
    }

    /**
     * Whether this find expression matches an object.
     *
     * @param obj Object.
     *
     * @return True if matches.
     *
     * @throws UserDataException On exception.
     */
    @Override
    public boolean matches(final UserDataObject obj)
	throws UserDataException
    {
	// Throws ClassCastException for any object that is not a DomainDataObject. An object matches
	// if its name equals the name of any object the wrapped expression found.
	return _names.contains(((DomainDataObject)obj).getName());
    }

    /**
     * As a string.
     *
     * @return As a string.
     */
    @Override
    public String toString()
    {
	return "NAME<" + _type + "," + _expr + ">";
    }

    /**
     * Visit the find expression.
     *
     * @param visitor Visitor.
     *
     * @return Processing result.
     */
    @Override
    public Object visit(final Visitor visitor)
    {
	// The wrapped expression is visited first, and its result is passed to the visitor together
	// with this expression.
	return visitor.execute(this,
			       _expr.visit(visitor));
    }
}
