/*
 * Edits a set of percentage weights, one formatted box per label that a subclass supplies, and
 * draws them as a pie chart. A change to any box copies the new number into the shared chart array
 * and redraws the pie; each labelled box also recomputes the read-only total and remainder, and
 * the chart shows only while the sum formats as exactly 100. isHealthy applies the same sum test
 * when the weights are validated, and setWeights loads fractions and scales them to percentages. A
 * delete button removes this panel from its owning ActionFrame after the user confirms.
 */
package com.renrevia.workbench.language.rule.actions;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.graph.PieChartPanel;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.rule.ActionFrame;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The constructor calls getLabels, so a subclass must return its labels without relying on its own
 * instance fields, which are not yet initialised at that point. There are four chart slots, so
 * more than four labels would overflow mChartValues when a box changes.
 */
public abstract class WeightsPanel extends JPanel {

    /**
     * Allows at most eight fraction digits and no grouping. The boxes and isHundred share this
     * format, so the sum test is judged on the same text the boxes display.
     */
    private static DecimalFormat sDecimalFormat = new DecimalFormat("###.########");
    private static Dimension sBoxSize = new Dimension(80,20);
    private static Font sBoxFont = Kit.BOLD_FONT_12;

    protected ActionFrame mRuleFrame;
    /**
     * Holds the percentages in box order for the pie. It starts as {100,0,0,0}, matching the box
     * defaults set in the constructor.
     */
    protected double[] mChartValues = new double[4];
    protected PieChartPanel mPiechart;
    protected JLabel mErrorMsg = new JLabel(Resources.get("RW_TOTAL_MUST_BE_100_MSG"));
    /**
     * Holds BoxHolder objects in label order, and the totalling listeners walk it on every change.
     */
    protected ArrayList mBoxArray = new ArrayList();
    protected BoxHolder mTotal;
    protected BoxHolder mRemainder;

    public abstract String[] getLabels();

    public WeightsPanel(ActionFrame pRuleFrame) {
        int i;

        mPiechart = new PieChartPanel();

        mChartValues[0] = 100;

        mRuleFrame = pRuleFrame;

        mErrorMsg.setFont(Kit.BOLD_FONT_12);
        mErrorMsg.setForeground(Color.red);
        mErrorMsg.setVisible(false);


        WLabel total_label = new WLabel(Resources.get("RW_TOTAL_LABEL") + ": ");
        WLabel remainder_label = new WLabel(Resources.get("RW_REMAINDER_LABEL") + ": ");

        // Built without a colour and with pDoSum false, so these two boxes get no totaller and
        // setting them cannot start another round of totalling.
        mTotal = new BoxHolder("",null,false);
        mRemainder = new BoxHolder("",null,false);

        mTotal.field.setBorder(null);
        mTotal.field.setOpaque(false);
        mTotal.field.setEditable(false);

        mRemainder.field.setBorder(null);
        mRemainder.field.setOpaque(false);
        mRemainder.field.setEditable(false);

        PropertyChangeListener piechart_changer;

        for(i = 0; i < getLabels().length; i++) {

            final BoxHolder box;
            final int index = i;

            // Box i takes chart colour i, so its background matches its pie slice.
            box = new BoxHolder(getLabels()[i],mPiechart.chart.colors[i],true);
            // The box is not in mBoxArray yet, so the totaller fired by this value sums only the
            // earlier boxes. With box 0 at 100 and the others at 0, the total becomes 100 once the
            // second box is set; with a single label it stays at 0 and the error shows.
            if(i == 0) {
                box.field.setValue(new Double(100));
            } else {
                box.field.setValue(new Double(0));
            }

            // The listener reads mChartValues through the outer panel on each change, so it writes
            // into whatever array setWeights last installed. A Long covers whole numbers parsed
            // from typed text, and an empty box (null) leaves the chart alone.
            piechart_changer = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if(box.field.getValue() != null) {
                        if(box.field.getValue() instanceof Double) {
                            mChartValues[index] = ((Double)box.field.getValue()).doubleValue();
                        } else if(box.field.getValue() instanceof Long) {
                            mChartValues[index] = ((Long)box.field.getValue()).longValue();
                        }
                        mPiechart.reset();
                    }
                }
            };
            // The listener is registered after the default is set, so that default does not pass
            // through it; mChartValues already holds the matching numbers.
            box.field.addPropertyChangeListener("value",piechart_changer);

            mBoxArray.add(box);
        }

        final String really_delete = Resources.get("RW_CONFIRM_DELETE_PROMPT",new String[]{getName()});

        Action delete_action = new AbstractAction("",GUIKit.icon("REMOVE_ELEMENT")) {
            public void actionPerformed(ActionEvent e) {
                // Any exception from the check, the prompt or the removal goes to the program
                // handler and does not escape the button's event handling.
                try {
                    Kit.assureUser();
                    if(LEKSKit.confirmed(mRuleFrame,really_delete,Resources.get("CONFIRM_DELETE_TITLE"),GUIKit.icon("DELETE_BIG"))) {
                        // The panel is removed first, then the frame adjusts its remaining
                        // actions.
                        mRuleFrame.removeAction(WeightsPanel.this);
                        mRuleFrame.adjustActions();
                    }
                } catch(Exception ex) {
                    Kit.handleProgramException(ex);
                }
            }
        };
        JButton delete_button = new JButton(delete_action);
        delete_button.setToolTipText(Resources.get("RW_DELETE_BUTTON_TOOLTIP"));
        delete_button.setBorder(null);

        mPiechart.init(120,120,mChartValues,getLabels(),getBackground(),false,1);
        mPiechart.showLabels(false);
        JPanel piechart_panel = new JPanel();

        piechart_panel.add(mPiechart);
        piechart_panel.setPreferredSize(mPiechart.getPreferredSize());
        piechart_panel.setMinimumSize(mPiechart.getPreferredSize());

        WLabel intro = new WLabel(Resources.get("RW_DESCRIPTION_HTML"));

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();

        JPanel right_panel = new JPanel();
        right_panel.setLayout(gridbag);

        JPanel blank_panel = new JPanel();

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        // An empty filler in column 0 spans every box row and takes the spare width and height,
        // which pushes the boxes into column 1.
        constraints.gridheight = mBoxArray.size();
        gridbag.setConstraints(blank_panel,constraints);
        right_panel.add(blank_panel);

        constraints.gridheight = 1;
        constraints.gridx++;
        constraints.insets = new Insets(0,5,0,5);
        constraints.weightx = 1;
        constraints.weighty = 0;
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        for(i = 0; i < mBoxArray.size(); i++) {
            BoxHolder box = (BoxHolder)mBoxArray.get(i);
            // gridy is bumped before each box is placed, so the boxes fill rows 1 to n beside the
            // filler.
            constraints.gridy++;
            gridbag.setConstraints(box,constraints);
            right_panel.add(box);
        }

        // The total row sits below the boxes, with the label right-aligned in column 0 and the
        // value left-aligned in column 1; the remainder row repeats this pattern.
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0;
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.anchor = GridBagConstraints.EAST;
        gridbag.setConstraints(total_label,constraints);
        right_panel.add(total_label);
        constraints.weightx = 1;
        constraints.insets = new Insets(0,6,0,0);
        constraints.gridx++;
        constraints.anchor = GridBagConstraints.WEST;
        gridbag.setConstraints(mTotal,constraints);
        right_panel.add(mTotal);

        constraints.weightx = 0;
        constraints.insets = new Insets(0,5,0,5);
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.anchor = GridBagConstraints.EAST;
        gridbag.setConstraints(remainder_label,constraints);
        right_panel.add(remainder_label);
        constraints.weightx = 1;
        constraints.insets = new Insets(0,6,0,0);
        constraints.gridx++;
        constraints.anchor = GridBagConstraints.WEST;
        gridbag.setConstraints(mRemainder,constraints);
        right_panel.add(mRemainder);

        constraints.anchor = GridBagConstraints.CENTER;
        constraints.insets = new Insets(5,0,5,5);
        constraints.gridx = 0;
        constraints.gridy++;
        // The error message spans both columns under the remainder row.
        constraints.gridwidth = 2;
        gridbag.setConstraints(mErrorMsg,constraints);
        right_panel.add(mErrorMsg);

        GridBagLayout panel_layout = new GridBagLayout();
        GridBagConstraints panel_constraints = new GridBagConstraints();

        setLayout(panel_layout);

        // Row 0 holds the delete button at the top right across both columns. Row 1 holds the pie
        // on the left and the box column on the right. Row 2 holds the intro text, which takes all
        // vertical weight.
        panel_constraints.insets = new Insets(0,5,20,5);
        panel_constraints.gridx = 0;
        panel_constraints.gridy = 0;
        panel_constraints.gridwidth = 2;
        panel_constraints.weightx = 0;
        panel_constraints.weighty = 0;
        panel_constraints.anchor = GridBagConstraints.NORTHEAST;
        panel_layout.setConstraints(delete_button,panel_constraints);
        add(delete_button);
        panel_constraints.gridy++;
        panel_constraints.anchor = GridBagConstraints.NORTH;
        panel_constraints.fill = GridBagConstraints.BOTH;
        panel_constraints.gridwidth = 1;
        panel_constraints.weightx = 1;
        panel_constraints.weighty = 0;
        panel_layout.setConstraints(piechart_panel,panel_constraints);
        add(piechart_panel);
        panel_constraints.fill = GridBagConstraints.NONE;
        panel_constraints.gridx++;
        panel_layout.setConstraints(right_panel,panel_constraints);
        add(right_panel);
        panel_constraints.anchor = GridBagConstraints.CENTER;
        panel_constraints.gridx = 0;
        panel_constraints.insets = new Insets(15,5,20,5);
        panel_constraints.gridy++;
        panel_constraints.weightx = 0;
        panel_constraints.weighty = 1;
        panel_constraints.gridwidth = 2;
        panel_layout.setConstraints(intro,panel_constraints);
        add(intro);
    }

    /**
     * This sums every box and passes only when the sum is 100. Null or unparsed values
     * count as zero here. The error text is appended to the caller's buffer only on failure.
     */
    public boolean isHealthy(StringBuffer pMsgBuffer) {
        int i;
        double total_number = 0;
        for(i = 0; i < mBoxArray.size(); i++) {
            BoxHolder box = (BoxHolder)mBoxArray.get(i);

            box.getValue();

            if(box.getValue() instanceof Long) {
                long long_value = ((Long)box.getValue()).longValue();
                total_number += (double)long_value;
            } else if(box.getValue() instanceof Double) {
                double double_value = ((Double)box.getValue()).doubleValue();
                total_number += double_value;
            }
        }
        // Because the test compares formatted text, rounding noise passes: 33.33333333 +
        // 33.33333333 + 33.33333334 is accepted as 100.
        if(!isHundred(total_number)) {
            pMsgBuffer.append(Resources.get("RW_TOTAL_MUST_BE_100_ERR_MSG"));
        }
        return isHundred(total_number);
    }

    /**
     * The total is rounded to eight decimals before the compare. For example, 100.000000004 prints
     * as "100" and passes, 100.00000001 prints as "100.00000001" and fails, and 99.5 prints as
     * "99.5" and fails.
     */
    private static boolean isHundred(double pTotal) {
        return "100".equals(sDecimalFormat.format(pTotal));
    }

    /**
     * The values are fractions, and the boxes show them as percentages, so 0.25 appears as 25. The
     * array must hold at least one entry per box. It is copied, not kept by reference.
     */
    public void setWeights(double[] values) {
        // A new array of values.length is installed, so inputs longer than four entries do not
        // overflow the original four slots.
        mChartValues = new double[values.length];
        for(int i = 0; i < values.length; i++) {
            mChartValues[i] = values[i] * 100;
        }
        for(int i = 0; i < mBoxArray.size(); i++) {
            BoxHolder holder = (BoxHolder)mBoxArray.get(i);
            // Each setValue fires that box's listeners, so the total, the remainder and the
            // chart/error state update box by box, and an intermediate state can show the error
            // until the last box is set.
            holder.setValue(new Double(values[i] * 100));
        }
        // The chart is handed the new array only after every box has been set.
        mPiechart.setValues(mChartValues);
    }

    /**
     * Declared as an inner class so that its totaller can reach the outer panel's boxes, total,
     * remainder, chart and error label. The coloured background acts as the legend swatch for its
     * slice.
     */
    public class BoxHolder extends JPanel {
        public JFormattedTextField field;
        public BoxHolder(String pName, Color pColor, boolean pDoSum) {
            setBackground(pColor);

            field = new JFormattedTextField(sDecimalFormat);
            field.setFont(sBoxFont);
            field.setMinimumSize(sBoxSize);
            field.setPreferredSize(sBoxSize);

            PropertyChangeListener totaller;

            if(pDoSum) {
                // recompute total and remainder whenever a weight changes
                totaller = new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        double total_number = 0;
                        int i;
                        // If any box has no committed value, the total, remainder and visibility
                        // are left as they were, whereas isHealthy counts such a box as zero.
                        boolean skip = false;
                        for(i = 0; i < mBoxArray.size(); i++) {
                            BoxHolder c_holder = (BoxHolder)mBoxArray.get(i);

                            c_holder.getValue();
                            if(c_holder.getValue() == null) {
                                skip = true;
                            } else if(c_holder.getValue() instanceof Long) {
                                long long_value = ((Long)c_holder.getValue()).longValue();
                                total_number += (double)long_value;
                            } else if(c_holder.getValue() instanceof Double) {
                                double double_value = ((Double)c_holder.getValue()).doubleValue();
                                total_number += double_value;
                            }
                        }
                        if(!skip) {
                            mTotal.setValue(new Double(total_number));
                            // The remainder is 100 minus the total: boxes of 60 and 25 give a
                            // total of 85 and a remainder of 15, and a total over 100 gives a
                            // negative remainder.
                            mRemainder.setValue(new Double(100 - total_number));

                            // The pie is shown only while the weights total 100. Otherwise
                            // the total turns red and the error message takes the chart's place.
                            if(isHundred(total_number)) {
                                mTotal.field.setForeground(Color.black);
                                mPiechart.setVisible(true);
                                mErrorMsg.setVisible(false);
                            } else {
                                mTotal.field.setForeground(Color.red);
                                mErrorMsg.setVisible(true);
                                mPiechart.setVisible(false);
                            }
                        }
                    }
                };
                field.addPropertyChangeListener("value",totaller);
            }

            JLabel label = new JLabel(pName);
            label.setFont(Kit.BOLD_FONT_12);
            JLabel percent = new JLabel("%");

            GridBagLayout holder_layout = new GridBagLayout();
            GridBagConstraints holder_constraints = new GridBagConstraints();
            setLayout(holder_layout);

            holder_constraints.insets = new Insets(2,2,2,2);
            holder_constraints.ipadx = 2;
            holder_constraints.gridx = 0;
            holder_constraints.weightx = 0;
            holder_constraints.anchor = GridBagConstraints.WEST;
            holder_layout.setConstraints(field,holder_constraints);
            add(field);
            holder_constraints.gridx++;
            holder_layout.setConstraints(percent,holder_constraints);
            add(percent);
            holder_constraints.weightx = 1;
            holder_constraints.insets = new Insets(0,10,0,0);
            holder_constraints.gridx++;
            holder_layout.setConstraints(label,holder_constraints);
            add(label);
        }

        /**
         * Returns the last committed value, not text still being typed.
         */
        public  Object getValue() {
            return field.getValue();
        }

        /**
         * After the value is stored, commitEdit re-parses the shown text through the shared
         * format, and the resulting change fires the box's listeners. A parse failure is passed to
         * the program handler rather than thrown to the caller.
         */
        public void  setValue(Double pValue) {
            field.setValue(pValue);
            try {
                field.commitEdit();
            } catch(Exception ex) {
                Kit.handleProgramException(ex);
            }
        }

    }


}
