/*
 * Shows a modal dialog for editing the lines of one condition, with each line held in a FormHolder
 * row that wraps a BForm and a delete button. The constructor fills the rows from the given
 * ConditionList, or starts with one blank row when the list is null. It then lays out an add
 * button, a scrolling form panel and OK/Cancel buttons. OK calls saveEdits, which reads each row's
 * line in panel order and either hands a new ConditionList to the parent panel or replaces the
 * existing list's lines and asks the parent to revalidate. Cancel only disposes the dialog, so the
 * list is left unchanged.
 */
package com.renrevia.workbench.language.rule.conditions.bus;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.rule.conditions.ConditionLine;
import com.renrevia.workbench.language.rule.conditions.ConditionList;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class BEntryFrame extends JDialog {
    private static final long serialVersionUID = 8100L;

    /**
     * Null when a new condition is being created; this decides whether saveEdits adds a new list
     * to the parent or rewrites this one.
     */
    private ConditionList mConditionList;              // Underlying condition list
    private BusinessCondPanel mConditionsPanel;             // GUI element that created us
    private JPanel mFormPanel = new JPanel();          // Panel containing the forms
    private JScrollPane mScrollPane = null;            // Scroll pane containing the forms

    private GridBagLayout mFormGridBag = new GridBagLayout();               // The form grid bag
    /**
     * Shared by addLine and populate; its gridy only grows, one step per row added, so rows
     * removed by delete leave unused row numbers while later rows keep their added order.
     */
    private GridBagConstraints mFormConstraints = new GridBagConstraints();                     // The form grid bag constraints

    /**
     * Builds the dialog and shows it modally.
     */
    public BEntryFrame(ConditionList pConditionList, BusinessCondPanel pConditionsPanel, Point pPoint) throws Exception {
        super(DictionaryManager.getInstance());

        mConditionList = pConditionList;
        mConditionsPanel = pConditionsPanel;

        setLocation(pPoint);

        setModal(true);
        setResizable(true);

        setTitle(Resources.get("CONDITION_FRAME_TITLE", new String[] { mConditionsPanel.getTypeName() }));

        final JButton ok_button = new JButton(Resources.get("BUTTON_OK"));
        final JButton cancel_button = new JButton(Resources.get("BUTTON_CANCEL"));

        mFormPanel.setLayout(mFormGridBag);
        mFormConstraints.weightx = 1.0d;
        mFormConstraints.anchor = GridBagConstraints.NORTHWEST;
        mFormConstraints.fill = GridBagConstraints.HORIZONTAL;
        mFormConstraints.insets = new Insets(2, 2, 0, 2);
        mFormConstraints.gridx = 0;
        mFormConstraints.gridy = 0;

        cancel_button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                BEntryFrame.this.dispose();
            }
        });

        ok_button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveEdits();
                BEntryFrame.this.dispose();
            }
        });

        // mScrollPane is still null at this point, so addLine skips its scrolling step; the rows
        // must exist before the panel's preferred size is measured below.
        if (mConditionList == null)
            addLine();
        else
            populate();

        final JPanel button_panel = new JPanel();
        button_panel.add(ok_button);
        button_panel.add(cancel_button);

        final GridBagLayout gridbag = new GridBagLayout();
        final GridBagConstraints c = new GridBagConstraints();
        final Container contentPane = getContentPane();
        contentPane.setLayout(gridbag);

        JButton m_add_button = getAddButton();
        c.insets = new Insets(5, 0, 2, 5);
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.NORTHEAST;
        c.weightx = 1.0d;
        c.weighty = 0d;
        gridbag.setConstraints(m_add_button, c);
        contentPane.add(m_add_button);

        mScrollPane = new JScrollPane(mFormPanel);
        Dimension d = mFormPanel.getPreferredSize();
        // Caps the visible form height at 500 while widening for the scroll bar: a form panel
        // preferring 600 by 720 gives a scroll pane of 620 by 500; smaller panels leave the scroll
        // pane's own preferred size.
        if (d.height > 500) {
            // allow space for the scroll bar
            d.width += 20;
            // add scroll bar
            d.height = 500;
            mScrollPane.setPreferredSize(d);
        }

        c.insets = new Insets(0, 5, 0, 5);
        c.gridy++;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1d;
        gridbag.setConstraints(mScrollPane, c);
        contentPane.add(mScrollPane);

        c.insets = new Insets(0, 0, 0, 0);
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.CENTER;
        c.weightx = 1.0d;
        c.weighty = 0d;
        gridbag.setConstraints(button_panel, c);
        contentPane.add(button_panel);

        pack();
        // Because the dialog is modal, this call blocks until OK or Cancel disposes it, and only
        // then does the constructor return.
        setVisible(true);
    }

    /**
     * Builds a fresh button on each call; its handler reports any failure in creating a row
     * through Kit.handleProgramException instead of letting it escape the event handler.
     */
    public JButton getAddButton() {
        JButton add_button = new JButton(Resources.get("CONDITION_ADD_A_LINE"));
        add_button.setMargin(new Insets(0, 2, 0, 2));
        add_button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    addLine();
                } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                }
            }
        });
        return add_button;
    }

    public JPanel getFormPanel() {
        return mFormPanel;
    }

    public void addLine() throws Exception {
        FormHolder f = new FormHolder();
        // Incremented before use, so the first row sits at gridy 1.
        mFormConstraints.gridy++;
        mFormGridBag.setConstraints(f, mFormConstraints);
        mFormPanel.add(f);

        // Repacks so the dialog grows for the new row, then scrolls the viewport to a small
        // rectangle at the panel's bottom edge so the new row shows when the height is capped.
        pack();
        if (mScrollPane != null) {
            mScrollPane.getViewport();
            Dimension d = mFormPanel.getSize();
            mScrollPane.getViewport().scrollRectToVisible(new Rectangle(0, d.height, 20, 20));
        }
    }

    /**
     * Collects the lines of all forms and stores them in the condition.
     */
    public void saveEdits() {
        // The cast below assumes every component of mFormPanel is a FormHolder; lines are
        // collected in component order, which is the order rows were added, less any deleted rows.
        ArrayList v = new ArrayList();
        for (int i = 0; i < mFormPanel.getComponentCount(); i++) {
            FormHolder fh = (FormHolder) mFormPanel.getComponents()[i];
            ConditionLine l = fh.getLine();
            v.add(l);
        }
        if (mConditionList == null) {
            // create new condition for parent
            mConditionsPanel.addCondition(new ConditionList(v));
        } else {
            // replace lines in condition and refresh parent
            mConditionList.setLines(v);
            mConditionsPanel.validateList();
        }
    }


    /**
     * Needs a non-null mConditionList; each row gets its line through setLine in list order, and
     * unlike addLine it neither packs nor scrolls, because the constructor packs afterwards.
     */
    public void populate() throws Exception {
        for (int i = 0; i < mConditionList.size(); i++) {
            ConditionLine l = (ConditionLine) mConditionList.get(i);
            FormHolder f = new FormHolder();
            f.setLine(l);
            mFormConstraints.gridy++;
            mFormGridBag.setConstraints(f, mFormConstraints);
            mFormPanel.add(f);
        }
    }

    /**
     * One row of the form panel; it holds an inner BForm and removes itself from mFormPanel when
     * its delete button is pressed.
     */
    public class FormHolder extends JPanel {
        private static final long serialVersionUID = 8100L;
        private BForm mForm;

        FormHolder() throws Exception {
            // Passing false means BForm.fillCriteria offers the full criteria list rather than
            // only the modifiable ones.
            mForm = new BForm(false);

            JButton delete_button = new JButton(GUIKit.icon("REMOVE_ELEMENT"));
            delete_button.setMargin(new Insets(0, 2, 0, 2));
            delete_button.setBorder(null);
            delete_button.setToolTipText(Resources.get("CONDITION_DELETE_LINE_TOOLTIP"));

            delete_button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The last remaining row cannot be deleted, so once the panel has a row,
                    // deleting never empties it.
                    if (mFormPanel.getComponentCount() > 1) {
                        mFormPanel.remove(FormHolder.this);
                        BEntryFrame.this.pack();
                    }
                }
            });

            final GridBagLayout gridbag = new GridBagLayout();
            final GridBagConstraints c = new GridBagConstraints();
            setLayout(gridbag);

            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0d;
            c.weighty = 1d;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            gridbag.setConstraints(mForm, c);
            add(mForm);

            // The delete button gets weightx 0, so all spare width goes to the form.
            c.gridx++;
            c.gridy = 0;
            c.weightx = 0.0d;
            c.weighty = 1d;
            c.anchor = GridBagConstraints.NORTHEAST;
            c.fill = GridBagConstraints.NONE;
            gridbag.setConstraints(delete_button, c);
            add(delete_button);

            setBorder(null);
        }


        public ConditionLine getLine() {
            return mForm.getLine();
        }

        public void setLine(ConditionLine pLine) {
            mForm.setLine(pLine);
        }
    }

}
