package com.renrevia.log.store.access;

import com.renrevia.infra.RenreviaRuntimeException;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter group act as a node in the filters networks would take in a group of filters and apply them to the result
 * either and or OR operation. another filter group can also be added to this as a filter
 */
public class CursorFilterGroup extends CursorFilter
{

    static
    {
        new String("$Id: CursorFilterGroup.java 42649 2012-06-18 16:26:55Z dev@company.example $");
    }

    /**
     * The filters in order; they may be further groups.
     */
    protected List filters;
    public static final int OR_OPERATOR = 1;
    public static final int AND_OPERATOR = 2;

    protected int operator = AND_OPERATOR;

    public CursorFilterGroup()
    {
        filters = new ArrayList();
    }

    public void setOperator(int newOperator)
    {
        this.operator = newOperator;
    }

    public void addFilter(CursorFilter newFilter)
    {
        // Rejects a filter that was already added to a group through this method.
        if (newFilter.usedBefore)
            throw new RenreviaRuntimeException("the same filter can be added to two Filter groups");
        filters.add(newFilter);
        newFilter.usedBefore = true;
    }

    public void addFilter(CursorFilter newFilter, boolean addDuplicatate)
    {
        if (!addDuplicatate)
        {
            addFilter(newFilter);
            return;
        }

        // The duplicate path neither checks usedBefore nor sets it, so one filter may sit in
        // several groups.
        filters.add(newFilter);
    }

    @Override
    public boolean applyFitler(EventCursorContext cxt)
    {
        // An operator other than AND or OR applies no filter and returns false.
        items.clear();
        if (operator == AND_OPERATOR) return applyAndFitler(cxt);
        if (operator == OR_OPERATOR) return applyORFitler(cxt);

        return false;
    }

    /**
     * Intersects the context restrictions with the result of each filter, stopping once nothing is left.
     */
    public boolean applyAndFitler(EventCursorContext cxt)
    {
        items.clear();

        for (int i = 0; i < filters.size(); i++)
        {
            CursorFilter filter = (CursorFilter) filters.get(i);
            if (filter instanceof CursorFilterGroup)
            {
                // nested groups work on their own copy of the context
                EventCursorContext newCXT = new EventCursorContext(cxt);
                filter.applyFitler(newCXT);
                cxt.intersect(newCXT.restrictions);
            }
            else
            {
                filter.applyFitler(cxt);
                // Leaf filters run on the shared context, and their items narrow its restrictions.
                cxt.intersect(filter.getItems());
            }
            // Once the restrictions are empty no further intersection can add anything, so the
            // remaining filters are skipped.
            if (cxt.restrictions.size() == 0) return true;
        }
        return true;
    }

    /**
     * Adds the result of each filter to the context restrictions.
     */
    public boolean applyORFitler(EventCursorContext cxt)
    {

        items.clear();
        for (int i = 0; i < filters.size(); i++)
        {
            CursorFilter filter = (CursorFilter) filters.get(i);
            // Every child runs on the same context, nested groups included, and its items are
            // added to the restrictions.
            filter.applyFitler(cxt);
            cxt.union(filter.getItems());
        }
        return true;
    }

    @Override
    public int getRestriction(EventCursorContext cxt)
    {
        // -1 is not below -1, so the base skip rule never treats a group as skipped.
        return -1;
    }

    public static void main(String[] args)
    {

    }

}
