/*
 * Builds a one-row status strip with GridBagLayout: two bold labels with lowered bevel borders, a
 * selection label that starts as "No Selection" and a process label that starts as " Ready".
 */
package com.renrevia.browser.base;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

/**
 * Manages the status area.
 */

public class BrowserStatusBar extends JPanel {

    private static final long serialVersionUID = 8100L;

    /**
     * Constructs a new status bar.
     */

    public BrowserStatusBar() {

        initComponents();
    }

    /**
     * Creates the GUI.
     */

    private void initComponents() {//GEN-BEGIN:initComponents
        selection = new JLabel();
        process = new JLabel();

        setLayout(new GridBagLayout());

        selection.setFont(new Font("Dialog", Font.BOLD, 11));
        selection.setText("No Selection");
        selection.setBorder(new BevelBorder(BevelBorder.LOWERED, null, Color.lightGray, null, Color.lightGray));
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        // Together with the 0.7 weight below, extra width is split 30/70; for example, 100 spare
        // pixels give 30 to the selection label and 70 to the process label.
        gridBagConstraints1.weightx = 0.3;
        add(selection, gridBagConstraints1);

        process.setFont(new Font("Dialog", Font.BOLD, 11));
        process.setText(" Ready");
        process.setBorder(new BevelBorder(BevelBorder.LOWERED, null, Color.lightGray, null, Color.lightGray));
        // A fresh constraints object keeps the first label's settings from leaking in; gridx 1 and
        // gridy 0 place this label to the right on the same row.
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        // A 4-pixel left inset leaves a gap between the two labels.
        gridBagConstraints1.insets = new Insets(0, 4, 0, 0);
        gridBagConstraints1.weightx = 0.7;
        add(process, gridBagConstraints1);

    }//GEN-END:initComponents

    private JLabel selection;
    private JLabel process;
}
