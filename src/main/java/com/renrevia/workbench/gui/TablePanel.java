/*
 * Lays out label components in a GridBagLayout, with either one list of data components or a grid
 * of rows of them beside the labels. The chosen init sets the layout and adds every component; the
 * no-argument constructor does neither, so init must be called after it. The arrays passed in are
 * kept and handed back by getLabels and getData.
 */
package com.renrevia.workbench.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

public class TablePanel extends JPanel {
    private Component[]        mLabels;
    /**
     * Holds either a Component[] or a Component[][] depending on which init ran, so callers of
     * getData must cast.
     */
    private Object             mData;
    
    public TablePanel() {
        super();
    }
    public TablePanel(Component[]pLabels,Component[]pData) {
        init(pLabels,pData);
    }
    public TablePanel(Component[]pLabels,Component[][]pData) {
        init(pLabels,pData);
    }
    public void init(Component[]pLabels,Component[]pData) {
        mLabels = pLabels;
        mData = pData;
        GridBagLayout gridbag = new GridBagLayout();
        setLayout(gridbag);
        // GridBagLayout.setConstraints stores a copy, so one constraints object can be reused for
        // every component.
        GridBagConstraints label_constraints = new GridBagConstraints();
        label_constraints.gridheight = 1;
        label_constraints.gridwidth = 1;
        label_constraints.weightx = 0.0;
        label_constraints.gridx = 0;
        label_constraints.anchor = GridBagConstraints.NORTHEAST;
        label_constraints.fill = GridBagConstraints.NONE;
        for (int i = 0;i < pLabels.length;i++) {
            Component label = pLabels[i];
            gridbag.setConstraints(label,label_constraints);
            add(label);
        }
        // Data components fill their cells, take all extra width through weightx 1.0, and each
        // ends its row through REMAINDER.
        GridBagConstraints data_constraints = new GridBagConstraints();
        data_constraints.insets = new java.awt.Insets(0,2,2,0);
        data_constraints.gridwidth = GridBagConstraints.REMAINDER;
        data_constraints.weightx = 1.0;
        data_constraints.gridx = GridBagConstraints.RELATIVE;
        data_constraints.anchor = GridBagConstraints.NORTHEAST;
        data_constraints.fill = GridBagConstraints.BOTH;
        for (int i = 0;i < pData.length;i++) {
            Component datum = pData[i];
            gridbag.setConstraints(datum,data_constraints);
            add(datum);
        }
    }
    /**
     * Labels go in column 0, one per row; pData[i][j] goes to row i and column j + 1, so
     * pData[1][2] lands at row 1, column 3. Each data component's background is set to white.
     */
    protected void init(Component[]pLabels,Component[][]pData) {
        mLabels = pLabels;
        mData = pData;
        GridBagLayout gridbag = new GridBagLayout();
        setLayout(gridbag);
        GridBagConstraints label_constraints = new GridBagConstraints();
        label_constraints.gridheight = 1;
        label_constraints.gridwidth = 1;
        label_constraints.weightx = 0.0;
        label_constraints.gridx = 0;
        label_constraints.anchor = GridBagConstraints.NORTHWEST;
        label_constraints.fill = GridBagConstraints.NONE;
        for (int i = 0;i < mLabels.length;i++) {
            Component label = mLabels[i];
            gridbag.setConstraints(label,label_constraints);
            add(label);
        }
        GridBagConstraints data_constraints = new GridBagConstraints();
        data_constraints.insets = new java.awt.Insets(0,2,2,0);
        data_constraints.anchor = GridBagConstraints.NORTHWEST;
        data_constraints.fill = GridBagConstraints.BOTH;
        for (int i = 0;i < pData.length;i++) {
            Component[] inner_data = pData[i];
            for (int j = 0;j < inner_data.length;j++) {
                Component datum = inner_data[j];
                datum.setBackground(Color.white);
                data_constraints.gridy = i;
                data_constraints.gridx = j + 1;
                gridbag.setConstraints(datum,data_constraints);
                add(datum);
            }
        }
    }
    public Component[] getLabels() {
        return mLabels;
    }
    public Object getData() {
        return mData;
    }
}
