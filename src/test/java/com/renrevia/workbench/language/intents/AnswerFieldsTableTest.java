package com.renrevia.workbench.language.intents;

import static org.junit.Assert.assertEquals;

import javax.swing.table.TableModel;

import org.junit.Test;

/**
 * The answer fields table, headless.
 */
public class AnswerFieldsTableTest
{
    /**
     * A read-only table names its type and IM reference columns as the editable one does, over
     * the same data columns.
     */
    @Test
    public void readOnlyColumnNamesMatchDataColumns() {
        System.setProperty("java.awt.headless", "true");
        AnswerFieldsTable table = new AnswerFieldsTable(null, "other");
        table.setIsEditable(false);
        TableModel model = table.createModel();

        assertEquals("Type", model.getColumnName(AnswerFieldsTable.TYPE_COLUMN));
        assertEquals("IM Reference", model.getColumnName(AnswerFieldsTable.IM_REF_COLUMN));
    }
}
