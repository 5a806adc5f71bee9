/*
 * Shows the ScoredRange matches of a scoring pass in a Swing table, one row per range. Each row
 * gives the scoring ID, rule and collection of the range's search component, its raw slot score,
 * its start and end offsets, and whether it counted toward the score. The list passed to
 * setMatches is held by reference, and rows are read from it on each getValueAt call.
 */
package com.renrevia.browser.models.index.scoring;

import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.infra.Execution;
import com.renrevia.match.ScoredRange;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ScoringMatchesTableModel extends AbstractTableModel
{
    private static final long serialVersionUID = 8100L;

    List matches;

    public ScoringMatchesTableModel()
    {
        this.setMatches(null);
    }

    public ScoringMatchesTableModel(List matches)
    {
        this.setMatches(matches);
    }

    /**
     * Stores the reference without firing a table event; callers refresh the view themselves.
     */
    public void setMatches(List matches)
    {
        this.matches = matches;
    }

    public List getMatches()
    {
        return this.matches;
    }

    public int getRowCount()
    {
        return this.matches == null ? 0 : this.matches.size();
    }

    public int getColumnCount()
    {
        return 7;
    }

    public String getColumnName(int col)
    {
        switch (col)
        {
            case 0:
                return "SC ID";
            case 1:
                return "SlotScore";
            case 2:
                return "Begin";
            case 3:
                return "End";
            case 4:
                return "Scored";
            case 5:
                return "Rule";
            case 6:
                return "Collection";
            default:
                return "Unknown";
        }
    }

    public Class getColumnClass(int col)
    {
        switch (col)
        {
            case 0:
                return Integer.class;
            case 1:
                return Integer.class;
            case 2:
                return Integer.class;
            case 3:
                return Integer.class;
            case 4:
                return Boolean.class;
            case 5:
                return String.class;
            // Column 6, the collection name, falls through to Object here.
            default:
                return Object.class;
        }
    }

    public Object getValueAt(int row, int col)
    {
        // Fails if matches is null or row is out of range; column -1 returns the ScoredRange
        // itself.
        ScoredRange range = (ScoredRange) matches.get(row);
        switch (col)
        {
            case -1:
                return range;

            // scoring ID
            case 0:
                return new Integer(range.getSearchComponent().getScoringID());

            // slot score
            case 1:
                return new Integer(range.getRawScore());

            // start
            case 2:
                return new Integer(range.start());

            // end
            case 3:
                return new Integer(range.end());

            // scored
            case 4:
                // Autoboxed to Boolean, matching the class reported for column 4.
                return range.isScoringContributor();

            // rule name, looked up by rule ID
            case 5:
                // The rule name is resolved through the current execution context on every call,
                // so it reflects the rules loaded when the cell is drawn. Any failure, including a
                // missing rule whose null makes getName throw, is shown as the exception's text in
                // the cell instead of propagating into table painting.
                String ruleID = range.getSearchComponent().getRuleID();
                try
                {
                    ActionRule rule = Execution.context().rules().getRuleByID(ruleID);
                    return rule.getName();
                }
                catch (Exception err)
                {
                    return err.toString();
                }

            // collection
            case 6:
                return range.getSearchComponent().getCollectionName();
        }

        return null;
    }
}
