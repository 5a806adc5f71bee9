/*
 * Shows one match as two side-by-side tables: the documents it matched on the left and, for the
 * selected document, its ranges on the right, each with a count beneath it. display installs the
 * match and selects the first row. The selection listener added in postInitComponents then
 * rebuilds the range table from that row's unique ID. clear resets both tables, the heading and
 * the counts, and also drops any stored sentences. initComponents must run before
 * postInitComponents, which attaches the listener and the jump-to-document popup to the tables it
 * creates.
 */
package com.renrevia.browser.index;

import com.renrevia.browser.JumpToDocumentPopup;
import com.renrevia.browser.models.index.IndexEntryTableModel;
import com.renrevia.browser.models.index.RangeSetTableModel;
import com.renrevia.nlp.Sentence;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.RangeSetLite;
import com.renrevia.swingx.JTableEx;
import com.renrevia.swingx.table.TableUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * Displays the documents and ranges of a match.
 */
public class MatchPanel
  extends JPanel
{
  private static final long serialVersionUID = 8100L;

  static
  {
    String id = "$Id: MatchPanel.java 42649 2012-06-18 16:26:55Z builder@vcs.example $";
  }
  
  /**
   * Builds the widgets; postInitComponents then clears the placeholder models and labels and wires
   * the selection listener.
   */
  public MatchPanel()
  {
    initComponents();
    postInitComponents();
  }

  /**
   * Package-visible; set by setSentences and reset to null by every clear(), including the one
   * done by display(null).
   */
  Sentence[] sent = null;
  
  /**
   * Stores the sentences.
   * 
   * @param s the sentences
   */
  public void setSentences(Sentence[] s)
  {
    this.sent = s;
  }
  
  /**
   * A null match clears the panel. Otherwise the documents table gets an IndexEntryTableModel
   * without a sorter, which the listener casts back directly. Row 0 is selected so the first
   * document's ranges appear without a click. For a match with no documents the selection still
   * lands on row 0, the listener's row-count check stops there, and the count reads "0 documents
   * matched."
   */
  public void display(MatchLite data)
  {
    if (data == null)
    {
      clear();
      return;
    }
    
    IndexEntryTableModel model = new IndexEntryTableModel(data);
    rawResultTable.setModel(model);
    
    rawResultTable.getSelectionModel().setSelectionInterval(0, 0);
    rawResultTable.revalidate();
    
    // The heading shows the match's toString text.
    matchLabel.setText(data.toString());
    detailCount.setText("");
    rawCount.setText(model.getRowCount() + " documents matched.");
  }
  
  /**
   * Public, but run by the constructor. clear() first replaces the "Title 1" placeholder models
   * and label texts set by initComponents.
   */
  public void postInitComponents()
  {
    clear();
    
    rawResultTable.getSelectionModel()
      .addListSelectionListener(
        new ListSelectionListener()
        {
          public void valueChanged(ListSelectionEvent e)
          {
            if (e.getValueIsAdjusting()) return;
            
            ListSelectionModel lsm = (ListSelectionModel)e.getSource();
            
            // Only the first selected row counts. -1 means the selection was cleared, so the range
            // table and its count are emptied.
            int index = lsm.getMinSelectionIndex();
            if (index < 0)
            {
              resultDetailTable.clearSelection();
              resultDetailTable.setModel(TableUtils.EMPTY_TABLE_MODEL);
              detailCount.setText("");
              return;
            }

            IndexEntryTableModel model = (IndexEntryTableModel)rawResultTable.getModel();
            // Covers display selecting row 0 of a match that has no documents.
            if (model.getRowCount() == 0) return;
            
            // Column 0 holds the document's unique ID, which selects the range set and is passed
            // on to the range model.
            int uniqueID = (Integer)model.getValueAt(index, 0);
            
            MatchLite entry = model.getEntry();
            
            System.out.println("MatchPanel.valueChanged() -- selected doc " + uniqueID);
            System.out.println("MatchPanel.valueChanged() -- entry: " + entry);
            
            RangeSetLite data = entry.getRangeSetByDocument(uniqueID);
            System.out.println("MatchPanel.valueChanged() -- range set: " + data);
            
            RangeSetTableModel model2 = new RangeSetTableModel(data, uniqueID);
            resultDetailTable.setModel(model2);
            // Column 2 of the range table is given 300 pixels once the new model is installed.
            resultDetailTable.setColumnWidth(2, 300);
            resultDetailTable.invalidate();
            
            // For example, a document with three ranges shows "3 ranges matched."
            detailCount.setText(model2.getRowCount() + " ranges matched.");
          }
        }
      );
    // Adds the jump-to-document popup keyed on column 0. The returned listener is not stored, so
    // nothing here can remove it.
    JumpToDocumentPopup.addMouseListener(this.rawResultTable, 0);
  }

  /**
   * Puts the shared empty model in both tables, blanks all three labels, and discards the sentence
   * array.
   */
  public void clear()
  {
    sent = null;
    
    rawResultTable.setModel(TableUtils.EMPTY_TABLE_MODEL);
    resultDetailTable.setModel(TableUtils.EMPTY_TABLE_MODEL);
    matchLabel.setText("");
    rawCount.setText("");
    detailCount.setText("");
  }
  
  //////////////////////////////////////////////////////////////////////////////
  // GUI Builder component declarations
  //////////////////////////////////////////////////////////////////////////////

  private JPanel resultsGrid;

  private JScrollPane rawResultScroller;

  /**
   * Documents of the match; its selection drives resultDetailTable.
   */
  private JTableEx rawResultTable;

  private JLabel rawResultLabel;

  private JScrollPane resultDetailScroller;

  /**
   * Ranges of the selected document, rebuilt on each selection.
   */
  private JTableEx resultDetailTable;

  private JLabel detailsLabel;

  private JLabel rawCount;

  private JLabel detailCount;

  private JPanel matchHeader;

  private JLabel matchLabel;
  
  //////////////////////////////////////////////////////////////////////////////
  // GUI Builder Code
  //////////////////////////////////////////////////////////////////////////////

  private void initComponents()
  {
    GridBagConstraints gridBagConstraints;

    resultsGrid = new JPanel();
    rawResultScroller = new JScrollPane();
    rawResultTable = new JTableEx();
    rawResultLabel = new JLabel();
    resultDetailScroller = new JScrollPane();
    resultDetailTable = new JTableEx();
    detailsLabel = new JLabel();
    rawCount = new JLabel();
    detailCount = new JLabel();
    matchHeader = new JPanel();
    matchLabel = new JLabel();
    
    setLayout(new BorderLayout());
    
    // A zero minimum size lets an enclosing container shrink the panel completely.
    setMinimumSize(new Dimension(0, 0));
    resultsGrid.setLayout(new GridBagLayout());
    
    rawResultScroller.setFont(new Font("Dialog", Font.PLAIN, 11));
    // Placeholder model, replaced when postInitComponents calls clear().
    rawResultTable.setModel(
      new DefaultTableModel(
        new Object [][]
        {
          {null}
        },
        new String []
        {
          "Title 1"
        }
      )
    );
    rawResultTable.setFont(new Font("Dialog", Font.PLAIN, 11));
    
    rawResultScroller.setViewportView(rawResultTable);
    
    // Both tables sit in grid row 1, documents in column 0 and ranges in column 1, sharing the
    // width equally. Their counts sit beneath them in row 2.
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.NORTH;
    gridBagConstraints.weightx = 0.5;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets(0, 0, 0, 2);
    resultsGrid.add(rawResultScroller, gridBagConstraints);
    
    rawResultLabel.setText("Raw Result");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    resultsGrid.add(rawResultLabel, gridBagConstraints);
    
    resultDetailScroller.setFont(new Font("Dialog", Font.PLAIN, 11));
    resultDetailTable.setModel(
      new DefaultTableModel(
        new Object [][]
        {
          {null}
        },
        new String []
        {
          "Title 1"
        }
      )
    );
    resultDetailTable.setFont(new Font("Dialog", Font.PLAIN, 11));
    
    resultDetailScroller.setViewportView(resultDetailTable);
    
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.NORTH;
    gridBagConstraints.weightx = 0.5;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets(0, 2, 0, 0);
    resultsGrid.add(resultDetailScroller, gridBagConstraints);
    
    detailsLabel.setText("Details");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(0, 2, 0, 0);
    resultsGrid.add(detailsLabel, gridBagConstraints);
    
    rawCount.setFont(new Font("Dialog", Font.PLAIN, 10));
    rawCount.setText("# of documents");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(4, 0, 0, 2);
    resultsGrid.add(rawCount, gridBagConstraints);
    
    detailCount.setFont(new Font("Dialog", Font.PLAIN, 10));
    detailCount.setText("# of offsets");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(4, 2, 0, 0);
    resultsGrid.add(detailCount, gridBagConstraints);
    
    add(resultsGrid, BorderLayout.CENTER);
    
    // Header strip above the grid holding the match label.
    matchHeader.setLayout(new BoxLayout(matchHeader, BoxLayout.X_AXIS));
    
    matchLabel.setForeground(new Color(102, 102, 102));
    matchLabel.setText("Match Type");
    matchHeader.add(matchLabel);
    
    add(matchHeader, BorderLayout.NORTH);
  }

}
