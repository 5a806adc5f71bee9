/*
 * Answers the tree-structure questions for expression trees. An IMLEnumeration has exactly one
 * child, its expression; an IMLCompoundExpression has its sub-expressions; anything else is a
 * leaf.
 */
package com.renrevia.browser.models.index;

import com.renrevia.match.expression.IMLCompoundExpression;
import com.renrevia.match.expression.IMLEnumeration;
import java.util.Objects;

public class IMLTreeUtil
{
    private IMLTreeUtil()
    {
    }

    public static Object getChild(Object parent, int index)
    {
        // The index is ignored for an enumeration, because its only child is its expression. Any
        // other parent is cast to IMLCompoundExpression, so it must not be a leaf.
        if (parent instanceof IMLEnumeration)
        {
            return ((IMLEnumeration)parent).getExpression();
        }
        else
        {
            return ((IMLCompoundExpression)parent).getSubExpression(index);
        }
    }

    public static int getChildCount(Object parent)
    {
        // The leaf test comes first, so the compound cast below is reached only for compound
        // nodes.
        if (isLeaf(parent)) return 0;
        if (parent instanceof IMLEnumeration) return 1;
        return ((IMLCompoundExpression)parent).size();
    }

    public static int getIndexOfChild(Object parent, Object child)
    {
        // An IMLEnumeration parent has its expression at index 0; a missing child
        // gives -1.
        if (parent instanceof IMLEnumeration)
        {
            return Objects.equals(child, ((IMLEnumeration)parent).getExpression()) ? 0 : -1;
        }
        return ((IMLCompoundExpression)parent).getSubExpressions().indexOf(child);
    }

    public static boolean isLeaf(Object node)
    {
        return !(node instanceof IMLCompoundExpression) && !(node instanceof IMLEnumeration);
    }
}
