/*
 * Base for the cursor's filters. Each filter runs one parameterised SQL statement against the
 * event store and keeps the returned rows as a set of items. applyFitler asks the subclass for a
 * restriction value and skips the filter when that value is below -1. Otherwise it binds the set
 * id, the current node's ids when withParent is on, and the restriction, then hands the statement
 * to exceuteQuery. exceuteQuery turns every row into an item through the context, while
 * exceuteQueryForItem keeps only the rows the context accepts. The query, type, withParent and
 * topLevel fields must be set before applyFitler runs, and callers read results through getItems.
 */
package com.renrevia.log.store.access;

import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.LogEvents;
import com.renrevia.util.sql.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementers of this class would be the filters used by the cursor once selected to apply to items.
 */
public abstract class CursorFilter implements EventCursorConstants
{
    static
    {
        new String("$Id: CursorFilter.java 42649 2012-06-18 16:26:55Z dev@company.example $");
    }

    /**
     * Result of the last query run. It is rebuilt as a fresh set on each run, so equal items
     * coming from several rows count once.
     */
    protected Set items;

    /**
     * Statement code handed to the helper together with query, both to obtain the statement and to
     * execute it.
     */
    protected int type;

    /**
     * Starts at -2, which is below -1, the cut-off applyFitler uses to skip a filter.
     */
    protected int intValue = -2;
    /**
     * These flags choose the parameter layout in applyFitler: withParent adds the current node's
     * id, and topLevel false also adds the node's JVM id before it.
     */
    protected boolean withParent = true, topLevel = true;
    protected String query;

    /**
     * Set by CursorFilterGroup.addFilter, so that method refuses to add the same instance to a
     * second group.
     */
    protected boolean usedBefore = false;

    public CursorFilter()
    {
        this.items = new HashSet();
    }

    protected String getQuery()
    {
        return query;
    }

    /**
     * @return the value bound as the last query parameter; below -1 means the filter is skipped
     */
    protected abstract int getRestriction(EventCursorContext cxt);

    /**
     * Runs the statement and collects one item per returned row.
     */
    protected void exceuteQuery(EventCursorContext cxt, PreparedStatement stmt, int type)
    {

        items.clear();
        ResultSet rs = null;
        items = new HashSet();
        // Row index passed to the context with each row; it is also the row count reported in the
        // log.
        int totalBlocks = 0;
        try
        {
            rs = cxt.getHelper().exceuteQuery(stmt, type);
            try
            {
                while (rs.next())
                {

                    // Items go into a set, so when addRow returns equal items for different rows,
                    // the logged row count exceeds items.size(). For example, 5 rows giving 2
                    // distinct items log 5 and 2.
                    items.add(cxt.addRow(rs, totalBlocks));
                    totalBlocks++;

                }
            }
            catch (SQLException ex)
            {
                // If the data source handler returns without throwing, the rows read so far stay
                // as the result. A DBException from the handler becomes a runtime error carrying
                // the statement and the query.
                try
                {
                    cxt.getHelper().getDataSource().handleException(ex);
                }
                catch (DBException e)
                {
                    throw new RenreviaRuntimeException("SQL_ERROR", new Object[]
                    {
                        stmt, query, e
                    });
                }
            }

        }
        finally
        {
            try
            {
                // Runs even when reading failed, so every execution is logged with the counts
                // reached so far.
                LogEvents.logLogStoreQueryExecuted(getQuery(), totalBlocks, items.size());
                if (rs != null)
                {
                    rs.close();

                }
            }
            catch (SQLException sqle)
            {
                try
                {
                    cxt.getHelper().getDataSource().handleException(sqle);
                }
                catch (DBException e)
                {
                    LogEvents.logLogStoreStatusException(e);
                }
            }

        }

    }

    /**
     * Runs the statement and collects only the rows the context accepts as items.
     */
    protected void exceuteQueryForItem(EventCursorContext cxt, PreparedStatement stmt, int type)
    {

        items.clear();
        ResultSet rs = null;
        items = new HashSet();
        int totalEvents = 0;
        try
        {
            rs = cxt.getHelper().exceuteQuery(stmt, type);
            try
            {
                while (rs.next())
                {

                    // The context returns null for rows it rejects; only accepted rows are counted
                    // and stored, so totalEvents differs from items.size() only through
                    // duplicates.
                    EventCursorContext.Item item = cxt.checkItem(rs);
                    if (item != null)
                    {
                        items.add(item);
                        totalEvents++;
                    }

                }
            }
            catch (SQLException ex)
            {
                try
                {
                    cxt.getHelper().getDataSource().handleException(ex);
                }
                catch (DBException e)
                {
                    throw new RenreviaRuntimeException("SQL_ERROR", new Object[]
                    {
                        stmt, query, e
                    });
                }
            }

        }
        finally
        {
            try
            {
                LogEvents.logLogStoreQueryExecuted(getQuery(), totalEvents, items.size());
                if (rs != null)
                {
                    rs.close();

                }
            }
            catch (SQLException sqle)
            {
                try
                {
                    cxt.getHelper().getDataSource().handleException(sqle);
                }
                catch (DBException e)
                {
                    LogEvents.logLogStoreStatusException(sqle);
                }
            }

        }

    }

    /**
     * @return true if the filter was skipped, false if its query was executed
     */
    protected boolean applyFitler(EventCursorContext cxt)
    {
        // A value below -1 returns true without running anything, leaving items as the previous
        // run left them.
        if (getRestriction(cxt) < -1) return true;

        int type = this.type;
        PreparedStatement stmt = cxt.getHelper().getStatement(type, query);
        try
        {
            // Parameter index, with set_id always first. A nested parent filter binds set_id, JVM
            // id, parent id and restriction (4 values). A top-level parent filter binds set_id,
            // parent id and restriction (3). Without a parent, only set_id and restriction are
            // bound (2).
            int settings = 1;
            stmt.setInt(settings, cxt.set_id);

            if (withParent){
                StoreEventInfo node = cxt.currentNode;
                // only nested filters also bind the JVM id of the parent
                if(!topLevel){
                    settings++;
                    stmt.setInt(settings, node.getJVMID());
                }
                settings++;
                stmt.setInt(settings, node.getId());
                settings++;
                // getRestriction is called a second time here, and this second result is the value
                // that gets bound.
                stmt.setInt(settings, getRestriction(cxt));
            }else{
                settings++;
                stmt.setInt(settings, getRestriction(cxt));
            }
        }
        catch (SQLException ex)
        {
            try
            {
                cxt.getHelper().getDataSource().handleException(ex);
            }
            catch (DBException e)
            {
                throw new RenreviaRuntimeException("SQL_ERROR", new Object[]
                {
                    stmt, query, e
                });
            }
        }
        // Reached even when binding failed but the data source handler did not throw.
        exceuteQuery(cxt, stmt, type);

        return false;
    }

    public Set getItems()
    {
        // Returns a copy, so callers such as CursorFilterGroup can merge it into the context
        // without changing this filter's own set.
        HashSet rc = new HashSet();
        rc.addAll(items);
        return rc;
    }

    public static void main(String[] args)
    {
    }
}
