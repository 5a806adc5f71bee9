/*
 * Shows a search component in a non-modal dialog owned by the TestDrive window, using a
 * SearchComponentBox, with a "View Rule" button that opens the given rule in an ActionFrame and a
 * "Close" button that disposes the dialog. The constructor lays out, packs and shows the dialog,
 * so creating an instance is enough to display it.
 */
package com.renrevia.workbench.language.testdrive;

import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.rule.ActionFrame;
import com.renrevia.workbench.language.rule.actions.SearchComponentBox;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

class SearchComponentDialog
    extends JDialog
{
    /**
     * The rule that "View Rule" opens; it is kept so the button listener can reach it.
     */
    ActionRule mRule;

    public SearchComponentDialog(SearchComponent pSearchComponent, ActionRule pRule)
    {
        // The false argument makes the dialog non-modal, so the TestDrive window stays usable
        // while it is open.
        super(TestDrive.getInstance(), "Instantiated Search Component", false);
        mRule = pRule;
        SearchComponentBox scbox = new SearchComponentBox(null);
        scbox.setSearchComponent(pSearchComponent);
        JButton open = new JButton("View Rule");
        JButton close = new JButton("Close");
        JPanel buttons = new JPanel();
        buttons.add(open);
        buttons.add(close);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scbox, "Center");
        getContentPane().add(buttons, "South");

        open.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent pEvent)
            {
                try {
                    // The Dictionary Manager must exist and be visible before
                    // ActionFrame.createFrame is called. Failures in either step are reported
                    // through Kit.handleProgramException.
                    startDictionaryManager();
                    ActionFrame.createFrame(mRule);
                } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                }
            }

        });

        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent pEvent)
            {
                dispose();
            }

        });
        pack();
        show();
    }

    /**
     * Creates the Dictionary Manager frame on first use and then shows it. Later calls only make
     * the existing frame visible.
     */
    void startDictionaryManager()
        throws Exception
    {
        if (DictionaryManager.getInstance() == null)
            DictionaryManager.createFrame();
        DictionaryManager.getInstance().setVisible(true);
    }

}
