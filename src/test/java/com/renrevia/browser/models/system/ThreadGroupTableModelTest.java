/*
 * Checks that setThreadGroup fires a table change after the rows are updated, so a listener
 * reading the count sees the new size, 0 for null.
 */
package com.renrevia.browser.models.system;

import static org.junit.Assert.assertEquals;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.junit.Test;

public class ThreadGroupTableModelTest
{
    @Test
    public void aRefreshTellsTheTable() {
        ThreadGroupTableModel model = new ThreadGroupTableModel();
        // Starts at -1, so the first assertion fails if no event is fired.
        final int[] rows = { -1 };
        model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                rows[0] = ((ThreadGroupTableModel) e.getSource()).getRowCount();
            }
        });

        model.setThreadGroup(Thread.currentThread().getThreadGroup());
        assertEquals(model.getRowCount(), rows[0]);
        model.setThreadGroup(null);
        assertEquals(0, rows[0]);
    }
}
