/*
 * Builds a Swing form for editing a database-backed answer source and converts between the form
 * and a DatabaseAnswerSource. The constructor loads table names from the configured
 * structured-data schema into a data source combo box and fills a result-limit menu. It then
 * stacks labelled rows in a GridBagLayout. getAnswerSource reads the widgets back, trimming text,
 * and setAnswerSource pushes a stored source into them; isEmpty and isHealthy inspect the same
 * widgets. The mSchema field is filled once in the constructor, and setAnswerSource uses it again
 * to resolve a stored table name to its combo entry.
 */
package com.renrevia.workbench.language.rule.actions;

import com.renrevia.config.ConfigException;
import com.renrevia.dictionary.rules.userdata.AnswerSource;
import com.renrevia.dictionary.rules.userdata.DatabaseAnswerSource;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.retrieve.structured.Schema;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.CutAndPasteArea;
import com.renrevia.workbench.gui.CutAndPasteField;
import com.renrevia.workbench.gui.ExpandoPane;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.gui.WScrollPane;
import com.renrevia.workbench.language.ontology.NodeDropPane;
import com.renrevia.workbench.language.rule.ActionFrame;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class DatabaseSourcePanel extends AnswerSourcePanel
{

   ExpandoPane mSqlPane = new ExpandoPane(true);
   NodeDropPane mImlPane = new NodeDropPane();
   CutAndPasteField mTableTitleField = new CutAndPasteField();
   CutAndPasteArea mTableDescriptionArea = new CutAndPasteArea();
   JCheckBox dynamicRanking = new JCheckBox();
   JComboBox max_results = new JComboBox();
   JPanel mMaxResultsPanel = new JPanel();
   JComboBox mDatasourceComboBox = new JComboBox();
   /**
    * Its pattern has no fraction digits and no grouping; getAnswerSource reads its committed value
    * back as a Number.
    */
   JFormattedTextField mRowCountField = new JFormattedTextField(new DecimalFormat("###"));
   ActionFrame mRuleFrame;

   /**
    * Holds the table names offered in mDatasourceComboBox and the display translations used to
    * label them.
    */
   Schema mSchema;

   /**
    * Creates a new DatabaseSourcePanel object.
    */
   public DatabaseSourcePanel(ActionFrame pRuleFrame)
   {
      WLabel sql_label = new WLabel(Resources.get("DBSOURCE_SQL_QUERY_LABEL") + ": ");
      WLabel iml_label = new WLabel(Resources.get("DBSOURCE_IML_TO_RESTRICT_LABEL") + ":");
      WLabel table_title_label = new WLabel(Resources.get("DBSOURCE_RESULTS_TITLE_LABEL") + ": ");
      WLabel table_description_label = new WLabel(Resources.get("DBSOURCE_DESCRIPTION_LABEL")
            + ": ");
      WLabel max_results_label = new WLabel(Resources.get("DBSOURCE_RESULTS_LIMIT_LABEL") + ": ");
      WLabel query_type_label = new WLabel(Resources.get("DBSOURCE_DATA_SOURCE_LABEL") + ": ");
      WLabel rows_displayed_label = new WLabel(Resources.get("DBSOURCE_ROWS_TO_DISPLAY_LABEL")
            + ": ");
      WLabel dynamic_ranking_label = new WLabel(Resources.get("DBSOURCE_DYNAMIC_RANKING") + ": ");

      mSqlPane.setContentType("text/sql");
      mSqlPane.setFont(Kit.BOLD_FONT_12);
      mSqlPane.setBorder(null);
      mImlPane.setBorder(null);
      mTableDescriptionArea.setBorder(null);

      mRuleFrame = pRuleFrame;
      try
      {
         ArchExecution context = ArchExecution.context();
         // The schema is looked up in the configuration under the service key built from
         // "structured-data" and ".schemas"; the cast requires the stored value to be a Schema.
         mSchema = (Schema) context.config().get(context.getServiceKey("structured-data", ".schemas"));
         Iterator i = mSchema.getTables().iterator();
         while (i.hasNext())
         {
            // Each table entry is cast to String and paired with its translation; SchemaItem shows
            // the raw name whenever that translation is null or empty.
            String schema = (String) i.next();
            String descr = mSchema.getTranslation(schema);
            mDatasourceComboBox.addItem(new SchemaItem(schema, descr));
         }
      }
      catch (ConfigException ex)
      {
         // Config and transport failures go to Kit.handleProgramException and construction carries
         // on, so the combo box keeps only the items added before the failure.
         Kit.handleProgramException(ex);
      }
      catch (TransportException ex)
      {
         Kit.handleProgramException(ex);
      }

      // The localized default label comes first. getAnswerSource and setAnswerSource compare
      // against the same resource string, and isEmpty treats index 0 as no limit chosen.
      max_results.addItem(Resources.get("DEFAULT_QUANTITY"));

      // Adds "1" through "10", since the bound 11 is exclusive, giving 16 entries in all once 15
      // to 50 follow.
      for (int i = 1; i < 11; i++)
      {
         max_results.addItem("" + i);
      }

      max_results.addItem("15");
      max_results.addItem("20");
      max_results.addItem("30");
      max_results.addItem("40");
      max_results.addItem("50");

      mMaxResultsPanel.setLayout(new BorderLayout());
      mMaxResultsPanel.add(max_results_label, BorderLayout.WEST);
      mMaxResultsPanel.add(max_results, BorderLayout.EAST);
      mMaxResultsPanel.setVisible(true);

      mRowCountField.setColumns(2);
      // New panels show three rows until setAnswerSource replaces the value.
      mRowCountField.setValue(new Integer(3));
      mRowCountField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e)
            {
            }

            @Override
            public void focusLost(FocusEvent e)
            {
               try
               {
                  // Committing on focus loss makes getValue reflect the typed text. A
                  // ParseException is swallowed, so unparsable input leaves the last committed
                  // value in place.
                  mRowCountField.commitEdit();
               }
               catch (ParseException ex)
               {
               }
            }
         });

      JPanel rows_displayed_panel = new JPanel();
      rows_displayed_panel.setLayout(new BorderLayout());
      rows_displayed_panel.add(rows_displayed_label, BorderLayout.WEST);
      rows_displayed_panel.add(mRowCountField, BorderLayout.EAST);

      JPanel lowest_panel = new JPanel();
      lowest_panel.add(rows_displayed_panel);
      lowest_panel.add(mMaxResultsPanel);

      JScrollPane desc_scrollpane = new JScrollPane(mTableDescriptionArea);
      WScrollPane sql_scrollpane = new WScrollPane(mSqlPane);
      WScrollPane iml_scrollpane = new WScrollPane(mImlPane);

      GridBagLayout gridbag = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();
      // The single constraints object is reused for every row. GridBagLayout copies it on
      // setConstraints, so each section must reset the fill, weights and gridwidth it depends on
      // before the next call.
      this.setLayout(gridbag);

      // query type
      constraints.anchor = GridBagConstraints.NORTHEAST;
      constraints.gridy = 0;
      constraints.gridwidth = 1;
      constraints.weightx = 0;
      constraints.weighty = 0;
      gridbag.setConstraints(query_type_label, constraints);
      add(query_type_label);
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.weightx = 1;
      constraints.gridx = 1;
      gridbag.setConstraints(mDatasourceComboBox, constraints);
      add(mDatasourceComboBox);

      // table title
      constraints.anchor = GridBagConstraints.NORTHEAST;
      constraints.gridx = 0;
      constraints.gridy++;
      constraints.weightx = 0.0;
      constraints.weighty = 0.0;
      gridbag.setConstraints(table_title_label, constraints);
      add(table_title_label);

      constraints.gridx = 1;
      constraints.weightx = 1.0;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      gridbag.setConstraints(mTableTitleField, constraints);
      add(mTableTitleField);

      // table description
      constraints.anchor = GridBagConstraints.NORTHEAST;
      constraints.gridx = 0;
      constraints.weightx = 0.0;
      constraints.gridy++;
      constraints.fill = GridBagConstraints.NONE;
      gridbag.setConstraints(table_description_label, constraints);
      add(table_description_label);

      constraints.gridx = 1;
      constraints.weightx = 1.0;
      // Row weights decide how extra height is split: description 0.5, SQL pane 1.0, IML pane 1.0.
      // Out of 2.5 that gives 20%, 40% and 40%.
      constraints.weighty = 0.5;
      constraints.fill = GridBagConstraints.BOTH;
      gridbag.setConstraints(desc_scrollpane, constraints);
      add(desc_scrollpane);

      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.gridx = 0;
      constraints.gridwidth = 2;

      // mSql label
      constraints.fill = GridBagConstraints.NONE;
      constraints.gridx = 0;
      constraints.gridy++;
      constraints.weighty = 0.0;
      // The label spans both columns so the SQL pane below can also take the full width.
      constraints.gridwidth = 2;
      constraints.weightx = 0.0;
      gridbag.setConstraints(sql_label, constraints);
      add(sql_label);

      // mSql field
      constraints.fill = GridBagConstraints.BOTH;
      constraints.weightx = 1.0;
      constraints.weighty = 1.0;
      constraints.gridy++;
      gridbag.setConstraints(sql_scrollpane, constraints);
      add(sql_scrollpane);

      // mIml label
      constraints.fill = GridBagConstraints.NONE;
      constraints.gridx = 0;
      constraints.gridy++;
      constraints.weighty = 0.0;
      constraints.gridwidth = 2;
      constraints.weightx = 0.0;
      gridbag.setConstraints(iml_label, constraints);
      add(iml_label);

      // mIml field
      constraints.fill = GridBagConstraints.BOTH;
      constraints.weightx = 1.0;
      constraints.weighty = 1.0;
      constraints.gridy++;
      gridbag.setConstraints(iml_scrollpane, constraints);
      add(iml_scrollpane);

      // dynamic ranking checkbox
      JPanel dynamicRankingPanel = new JPanel();
      dynamicRankingPanel.add(dynamic_ranking_label);
      dynamicRankingPanel.add(dynamicRanking);
      constraints.fill = GridBagConstraints.NONE;
      constraints.gridx = 0;
      constraints.gridy++;
      constraints.weighty = 0.0;
      constraints.gridwidth = 2;
      constraints.weightx = 0.0;
      gridbag.setConstraints(dynamicRankingPanel, constraints);
      add(dynamicRankingPanel);

      // row count and result limit
      constraints.fill = GridBagConstraints.NONE;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.gridwidth = 2;
      constraints.gridy++;
      constraints.weighty = 0.0;
      gridbag.setConstraints(lowest_panel, constraints);
      add(lowest_panel);

   }

   @Override
   public AnswerSource getAnswerSource()
   {
      
      // With the default entry selected the limit stays Integer.MIN_VALUE; otherwise the item text
      // is parsed, e.g. "15" becomes 15.
      int max_results_int = Integer.MIN_VALUE;
      if (!max_results.getSelectedItem().equals(Resources.get("DEFAULT_QUANTITY")))
      {
         max_results_int = Integer.parseInt((String) max_results.getSelectedItem());
      }
      // Uses the last committed value, so text still being typed is only included once focus has
      // left the field.
      int rows_displayed_int = ((Number) mRowCountField.getValue()).intValue();

      SchemaItem selectedDatasource = (SchemaItem) mDatasourceComboBox.getSelectedItem();
      // Passes a null schema name when nothing is selected, for example when the schema failed to
      // load and the combo box is empty.
      String schemaName = selectedDatasource != null ? selectedDatasource.getSchema() : null;

      // All text is trimmed before storage. The selected table name becomes the value that
      // setAnswerSource later reads back through getQueryType.
      return new DatabaseAnswerSource(mSqlPane.getText().trim(), mImlPane.getText().trim(),
            mTableTitleField.getText().trim(), mTableDescriptionArea.getText().trim(),
            schemaName, max_results_int,
            rows_displayed_int, dynamicRanking.isSelected());
   }

   /**
    * Returns the same trimmed IML text that getAnswerSource stores.
    */
   public String getIML()
   {
      return mImlPane.getText().trim();
   }

   public String getSQL()
   {
      // Trimmed like the SQL passed to DatabaseAnswerSource.
      return mSqlPane.getText().trim();
   }

   @Override
   public void setAnswerSource(AnswerSource pAnswerSource)
   {
      // The cast requires a DatabaseAnswerSource; any other AnswerSource type throws
      // ClassCastException.
      DatabaseAnswerSource das = (DatabaseAnswerSource) pAnswerSource;
      
      
      dynamicRanking.setSelected(das.getUseRanking());
      mSqlPane.setText(das.getSQL());
      mImlPane.setText(das.getIML());
      mTableTitleField.setText(das.getTableTitle());
      mTableDescriptionArea.setText(das.getTableDescription());
      // A stored limit of -1 selects the default entry. Other values select the item with matching
      // text, e.g. 20 selects "20"; a number with no such item, like 12, leaves the current
      // selection unchanged.
      if (das.getMaxResults() == -1)
      {
         max_results.setSelectedItem(Resources.get("DEFAULT_QUANTITY"));
      }
      else
      {
         max_results.setSelectedItem("" + das.getMaxResults());
      }
      // The table is selected only when the schema knows it. A new SchemaItem matches the existing
      // combo entry because SchemaItem.equals compares table names only.
      if(mSchema.contains(das.getQueryType()))
      {
         String descr = mSchema.getTranslation(das.getQueryType());      
         mDatasourceComboBox.setSelectedItem(new SchemaItem(das.getQueryType(), descr));
      }
      mRowCountField.setValue(new Integer(das.getRowsDisplayed()));
   }

   @Override
   public boolean isEmpty()
   {
      // Texts are compared untrimmed, so whitespace counts as content. An index of 0 or -1 counts
      // as unset, which also holds when the first table is selected. The row count and ranking
      // checkbox are not considered.
      if (mSqlPane.getText().equals("") && mImlPane.getText().equals("")
            && mTableTitleField.getText().equals("") && mTableDescriptionArea.getText().equals("")
            && max_results.getSelectedIndex() <= 0 && mDatasourceComboBox.getSelectedIndex() <= 0)
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   @Override
   public boolean isHealthy(StringBuffer pMsgBuffer)
   {
      boolean healthy = true;
      // Both checks run and append their messages, so one call can report a missing query and a
      // missing data source together.
      if (mSqlPane.getText().trim().equals(""))
      {
         pMsgBuffer.append(Resources.get("DBSOURCE_NO_SQL_QUERY_MSG"));
         healthy = false;
      }
      if (mDatasourceComboBox.getSelectedItem() == null)
      {
         pMsgBuffer.append(Resources.get("DBSOURCE_NO_DATASOURCE_MSG"));
         healthy = false;
      }
      return healthy;
   }

   /**
    * Combo box entry pairing a table name with its display text; the name is what gets stored and
    * compared.
    */
   private class SchemaItem
   {
      private String mSchema;
      private String mDescr;

      SchemaItem(String pSchema, String pDescr)
      {
         mSchema = pSchema;
         mDescr = pDescr;
      }

      public String getSchema()
      {
         return mSchema;
      }

      public String getDescription()
      {
         return mDescr;
      }
      
      @Override
      public String toString()
      {
         // Shows the description when it is non-empty, otherwise the name; e.g. ("orders", "")
         // displays "orders".
         return mDescr != null && mDescr.length() > 0 ? mDescr : mSchema;
      } 
      
      @Override
      public boolean equals(Object pObject)
      {
         SchemaItem si = (SchemaItem) pObject;
         return si.mSchema.equals(mSchema);
      }
   }
}
