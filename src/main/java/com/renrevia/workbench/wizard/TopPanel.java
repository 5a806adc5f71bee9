/*
 * Builds the main workbench panel: a tree of folders on the left and, on the right, a folder
 * title, a purpose and pass-criteria bar, two tab panes and a progress/launch strip. Selecting a
 * node goes through setNode, which hides every body view and then shows only the one for the
 * node's type: Question Set (3), Test Profile (2) or a blank default panel. Tab contents are built
 * lazily the first time their tab is shown, and are then handed the current node. The pass counts
 * and purpose chosen here are read back by other panels through the getters, and changes to them
 * enable Rescore.
 */
package com.renrevia.workbench.wizard;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.LaunchPanel;
import com.renrevia.workbench.gui.ProgressPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This panel contains the CWB tree panel and the tabbed panels for the Question Sets, Test Profiles and Test Runs.
 *
 */

public class TopPanel extends JPanel implements ActionListener
{
	/**
	 * Shared instance returned by getInstance; the constructor also assigns it, so it always holds
	 * the most recently built panel.
	 */
	private static TopPanel sTopPanel = null;

	/**
	 * Fallbacks used when the preferences hold no saved value, and by the getters if a combo box
	 * does not exist yet.
	 */
	private static final String DEFAULT_PURPOSE = "ANSWER";
	private static final int DEFAULT_PASS_GOOD_COUNT = 1;
	private static final int DEFAULT_PASS_BAD_COUNT = 1;
	private static final int DEFAULT_PASS_TOP_COUNT = 3;

	/**
	 * Tab indexes within mQuestionSetTabPane; TEST_PROFILES_TAB indexes mTestProfileTabPane, a
	 * different pane, which is why it can also be 0.
	 */
	public static final int QUESTIONS_TAB = 0;
	public static final int TEST_RUNS_TAB = 1;
	public static final int TEST_PROFILES_TAB = 0;

	/**
	 * User preferences node, keyed by the Wizard class's package, that keeps the three pass counts
	 * between sessions.
	 */
	private Preferences mPrefs = null;
	/**
	 * Node whose data the right side shows; tab listeners, Rescore and purpose changes all refresh
	 * from this field.
	 */
	private CWBTreeNode mNode = null;
    private JLabel mFolderNameLabel = null;
	private JSplitPane mHorizontalSplitPane = null;
	private CWBTreePanel mTreePanel = null;
	private JTabbedPane mQuestionSetTabPane = null;
	private JTabbedPane mTestProfileTabPane = null;
	private ProgressPanel mProgressPanel = null;
	private LaunchPanel mLaunchPanel = null;
	private QuestionsPanel mQuestionsPanel = null;
    private TestRunsPanel mTestRunsPanel = null;
    private TestProfilesPanel mTestProfilesPanel = null;
    private JPanel mDefaultBodyPanel = null;
    private JPanel mPassCriteriaPanel = null;
    private JComboBox mPurposeComboBox = null;
    private JComboBox mPassGoodComboBox = null;
    private JComboBox mPassBadComboBox = null;
    private JComboBox mPassTopComboBox = null;
    private JButton mRescoreButton = null;

	/**
	 * Lazily creates the panel on first call; later calls return the same object.
	 */
	public static TopPanel getInstance ()
	{
		if (sTopPanel == null)
		{
			sTopPanel = new TopPanel ();
		}
		return sTopPanel;
	}

	public TopPanel ()
	{
        // Set first so code that calls getInstance during the rest of construction gets this
        // object rather than building a second one.
        sTopPanel = this;
		mPrefs = Preferences.userNodeForPackage (Wizard.class);

		// Create the tree for the left pane.
		mTreePanel = new CWBTreePanel ();
		// The 200-pixel preferred width sets the tree's starting share of the split pane.
		mTreePanel.setPreferredSize (new Dimension (200, 1000));

		// Create the body Panel for the right pane.
		mDefaultBodyPanel = new JPanel ();

        // Create the Question Set tab pane.
        mQuestionSetTabPane = new JTabbedPane ();
        // Empty placeholders keep the tab indexes valid until setSelectedTab swaps in the real
        // panels on first use.
        mQuestionSetTabPane.addTab ("Questions", new JPanel ());
        mQuestionSetTabPane.addTab ("Test Runs", new JPanel ());
        mQuestionSetTabPane.addChangeListener
        (
            new ChangeListener ()
            {
                public void stateChanged (ChangeEvent pEvent)
                {
                    try
                    {
                        // Deferred to a later event so the tab switch paints first, with the wait
                        // cursor shown while the tab's data loads.
                        SwingUtilities.invokeLater
                        (
                            new Runnable ()
                            {
                            	public void run ()
                            	{
                            	    Container  window = Wizard.getInstance().getContentPane();
                            	    window.setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));  // Redisplays the cursor.
									setSelectedTab (mNode);
                                    window.setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));  // Redisplays the cursor.
                            	}
                            }
                        );
                    }
                    catch (Exception ex) {}
                }
            }
        );

        // Create the Test Profiles tab pane.
        mTestProfileTabPane = new JTabbedPane ();
        mTestProfileTabPane.addTab ("Test Profiles", new JPanel ());
        mTestProfileTabPane.addChangeListener
        (
            new ChangeListener ()
            {
                public void stateChanged (ChangeEvent pEvent)
                {
                    // Same refresh as the Question Set pane, but run directly without the wait
                    // cursor.
                    setSelectedTab (mNode);
                }
            }
        );

		// Name label.
		mFolderNameLabel = new JLabel (getFolderName());
		mFolderNameLabel.setFont (Kit.BOLD_FONT_14);

        // Purpose Setting and Pass criteria panel.
        mPurposeComboBox = new JComboBox ();
        // With mNode still null this leaves only DEFAULT_PURPOSE in the list.
        reloadPurposeComboBox ();

		// Saved values from earlier sessions; each listener below writes back under the same key.
		int passGoodCount = mPrefs.getInt ("passGoodCount", DEFAULT_PASS_GOOD_COUNT);
		int passBadCount = mPrefs.getInt ("passBadCount", DEFAULT_PASS_BAD_COUNT);
		int passTopCount = mPrefs.getInt ("passTopCount", DEFAULT_PASS_TOP_COUNT);

		// Create the Pass criteria components.
		// Pass criteria: At least [1..10] Good Responses and no more than [0..10] Bad or less in the Top [1..10].
		mPassGoodComboBox = new JComboBox ();
		Integer intCount = null;
		// Good count ranges 1 to 10.
		for (int i = 1; i <= 10; i++)
		{
			intCount = new Integer (i);
			mPassGoodComboBox.addItem (intCount);
		}
		intCount = new Integer (passGoodCount);
		// If the saved value is outside 1..10, the selection is unchanged and the first item (1)
		// stays selected.
		mPassGoodComboBox.setSelectedItem (intCount);
		// Added after the initial selection so loading saved values neither rewrites the
		// preferences nor enables Rescore.
		mPassGoodComboBox.addActionListener
		(
		    new ActionListener ()
		    {
				public void actionPerformed (ActionEvent pEvent)
				{
				    Integer selectedValue = (Integer)mPassGoodComboBox.getSelectedItem ();
				    mPrefs.putInt ("passGoodCount", selectedValue.intValue());
				    mRescoreButton.setEnabled (true);
				}
		    }
		);

		mPassBadComboBox = new JComboBox ();
		// Bad count starts at 0, allowing "no bad answers" as a criterion.
		for (int i = 0; i <= 10; i++)
		{
            intCount = new Integer (i);
			mPassBadComboBox.addItem (intCount);
		}
		intCount = new Integer (passBadCount);
		mPassBadComboBox.setSelectedItem (intCount);
		mPassBadComboBox.addActionListener
		(
		    new ActionListener ()
		    {
				public void actionPerformed (ActionEvent pEvent)
				{
				    Integer selectedValue = (Integer)mPassBadComboBox.getSelectedItem ();
				    mPrefs.putInt ("passBadCount", selectedValue.intValue());
				    mRescoreButton.setEnabled (true);
				}
		    }
		);

		mPassTopComboBox = new JComboBox ();
		// Top count ranges 1 to 10; for example good 1, bad 1, top 3 reads "at least 1 good and no
		// more than 1 bad in the top 3".
		for (int i = 1; i <= 10; i++)
		{
            intCount = new Integer (i);
			mPassTopComboBox.addItem (intCount);
		}
		intCount = new Integer (passTopCount);
		mPassTopComboBox.setSelectedItem (intCount);
		mPassTopComboBox.addActionListener
		(
		    new ActionListener ()
		    {
				public void actionPerformed (ActionEvent pEvent)
				{
				    Integer selectedValue = (Integer)mPassTopComboBox.getSelectedItem ();
				    mPrefs.putInt ("passTopCount", selectedValue.intValue());
				    mRescoreButton.setEnabled (true);
				}
		    }
		);

		Insets buttonMargin = new Insets (0, 2, 0, 2);
		mRescoreButton = new JButton ("Rescore");
		mRescoreButton.setMargin (buttonMargin);
        // Enabled by criteria changes and by gradeChangedForQuestion; setNode turns it off again
        // after each reload.
        mRescoreButton.setEnabled (false); // Initially off show it gets turned on when needed.
        mRescoreButton.setToolTipText ("Rescore the current Question Set");
        mRescoreButton.addActionListener
        (
            new ActionListener ()
            {
                public void actionPerformed (ActionEvent pEvent)
                {
                    // The node is reloaded first so the tab data reflects the new criteria before
                    // the matched runs are rescored.
                    setNode (mNode); // Refresh the tab panel data.
                    MatchedRunsTablePanel.getInstance().rescore();
                }
            }
        );

		// Create the criteria panel
		mPassCriteriaPanel = new JPanel ();
		mPassCriteriaPanel.add (new JLabel ("Purpose"));
		mPassCriteriaPanel.add (mPurposeComboBox);
		mPassCriteriaPanel.add (new JLabel ("      "));
		mPassCriteriaPanel.add (new JLabel ("Pass criteria: At least"));
		mPassCriteriaPanel.add (mPassGoodComboBox);
		mPassCriteriaPanel.add (new JLabel ("Good and no more than"));
		mPassCriteriaPanel.add (mPassBadComboBox);
		mPassCriteriaPanel.add (new JLabel ("Bad answers in Top"));
		mPassCriteriaPanel.add (mPassTopComboBox);
		mPassCriteriaPanel.add (mRescoreButton);
        // Shown only for Question Set nodes, by setNode.
        mPassCriteriaPanel.setVisible (false);

		// Progress and launch panels.
        mProgressPanel = new ProgressPanel ();
        mLaunchPanel = new LaunchPanel ("QUALITY_MONITOR_PERMISSION");

		GridBagLayout gridbag = new GridBagLayout ();
		GridBagConstraints constraints = new GridBagConstraints ();

		// Progress panel added first.
    	JPanel bottomPanel = new JPanel ();
		bottomPanel.setLayout (gridbag);

		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weighty = 0;
		constraints.weightx = 1;
		constraints.insets = new Insets (2, 1, 0, 2);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.WEST;
		// Row 0, column 0 takes all extra width, so the progress bar stretches while the launch
		// panel keeps its preferred size.
		gridbag.setConstraints (mProgressPanel, constraints);
		bottomPanel.add (mProgressPanel);

		// Launch software Panel added second.
		constraints.gridx++;
		constraints.weightx = 0;
		constraints.insets = new Insets (2, 10, 0, 2);
		// Column 1 with weightx 0 pins the launch panel to the right edge.
		constraints.anchor = GridBagConstraints.EAST;
		gridbag.setConstraints (mLaunchPanel, constraints);
		bottomPanel.add (mLaunchPanel);

		// Right side panel for header and criteria controls.
		// Layout the folder name at the top of the right display.
		JPanel rightHeaderPanel = new JPanel ();
		GridBagLayout gridbag3 = new GridBagLayout();
		GridBagConstraints constraints3 = new GridBagConstraints();
		rightHeaderPanel.setLayout (gridbag3);

		constraints3.gridwidth = 1;
		constraints3.gridx = 0;
		constraints3.gridy = 0;
		constraints3.weightx = 1.0;
		constraints3.weighty = 0.0;
		constraints3.fill = GridBagConstraints.HORIZONTAL;
		constraints3.anchor = GridBagConstraints.NORTHWEST;
		gridbag3.setConstraints (mFolderNameLabel, constraints3);
		rightHeaderPanel.add (mFolderNameLabel);

		// Layout the folder criteria just below the folder top right.
		constraints3.gridwidth = 1;
		constraints3.gridx = 0;
		constraints3.gridy++;
		constraints3.weightx = 1.0;
		constraints3.weighty = 0.0;
		constraints3.fill = GridBagConstraints.HORIZONTAL;
		constraints3.anchor = GridBagConstraints.EAST;
		gridbag3.setConstraints (mPassCriteriaPanel, constraints3);
		rightHeaderPanel.add (mPassCriteriaPanel);

        // Right Panel
		JPanel rightPanel = new JPanel ();
		GridBagLayout gridbag2 = new GridBagLayout ();
		GridBagConstraints constraints2 = new GridBagConstraints ();
		rightPanel.setLayout (gridbag2);

        // Right header Panel
		constraints2.insets = new Insets (2, 5, 0, 0);
        constraints2.gridwidth = 1;
        constraints2.gridx = 0;
        constraints2.gridy = 0;
        constraints2.weightx = 1.0;
        constraints2.weighty = 0.0;
        constraints2.fill = GridBagConstraints.HORIZONTAL;
        constraints2.anchor = GridBagConstraints.NORTH;
        gridbag2.setConstraints (rightHeaderPanel, constraints2);
        rightPanel.add (rightHeaderPanel);

        // QuestionSet tab pane - right body panel.
        constraints2.insets = new Insets (0, 0, 0, 0);
        constraints2.gridwidth = 1;
        constraints2.gridx = 0;
        constraints2.gridy++;
        constraints2.weightx = 1.0;
        // Rows 1 to 3 share the extra height; since setNode keeps only one of them visible, and
        // hidden components take no space in GridBagLayout, the visible one fills the body.
        constraints2.weighty = 5.0;
        constraints2.fill = GridBagConstraints.BOTH;
        constraints2.anchor = GridBagConstraints.NORTHWEST;
        gridbag2.setConstraints (mQuestionSetTabPane, constraints2);
		rightPanel.add (mQuestionSetTabPane);

        // Test Profile tab pane - right body panel.
        constraints2.insets = new Insets (0, 0, 0, 0);
        constraints2.gridwidth = 1;
        constraints2.gridx = 0;
        constraints2.gridy++;
        constraints2.weightx = 1.0;
        constraints2.weighty = 5.0;
        constraints2.fill = GridBagConstraints.BOTH;
        constraints2.anchor = GridBagConstraints.NORTHWEST;
        gridbag2.setConstraints (mTestProfileTabPane, constraints2);
		rightPanel.add (mTestProfileTabPane);

		// Right Default Body Panel placed under the tab panes.
		constraints2.insets = new Insets (0, 0, 0, 0);
		constraints2.gridwidth = 1;
		constraints2.gridx = 0;
		constraints2.gridy++;
		constraints2.weightx = 1.0;
		constraints2.weighty = 5.0;
		constraints2.fill = GridBagConstraints.BOTH;
		constraints2.anchor = GridBagConstraints.NORTHWEST;
		gridbag2.setConstraints (mDefaultBodyPanel, constraints2);
		rightPanel.add (mDefaultBodyPanel);

		// Right bottom panel placed under the Default Body Panel.
		constraints2.insets = new Insets (0, 5, 5, 5);
		constraints2.gridwidth = 1;
		constraints2.gridx = 0;
		constraints2.gridy++;
		constraints2.weightx = 1.0;
		// Zero weight keeps the progress strip at its preferred height at the bottom.
		constraints2.weighty = 0.0;	// Very low priority for resizing.
		constraints2.fill = GridBagConstraints.HORIZONTAL;
		constraints2.anchor = GridBagConstraints.SOUTHWEST;
		gridbag2.setConstraints (bottomPanel, constraints2);
		rightPanel.add (bottomPanel);

        // Create the horizontal split pane.
		mHorizontalSplitPane = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT, true, mTreePanel, rightPanel);

		// Initialize this component.
		GridBagLayout gridbag1 = new GridBagLayout ();
		GridBagConstraints constraints1 = new GridBagConstraints ();
		setLayout (gridbag1);
		constraints1.gridwidth = 1;
		constraints1.gridx = 0;
		constraints1.gridy = 0;
		constraints1.weightx = 1.0;
		constraints1.weighty = 1.0;
		constraints1.fill = GridBagConstraints.BOTH;
		constraints1.anchor = GridBagConstraints.NORTH;
		gridbag1.setConstraints (mHorizontalSplitPane, constraints1);
		add (mHorizontalSplitPane);

        // Until a node is chosen only the blank body shows.
        mDefaultBodyPanel.setVisible (true);
		mPassCriteriaPanel.setVisible (false);
        mQuestionSetTabPane.setVisible (false);
	    mTestProfileTabPane.setVisible (false);
	}

	public CWBTreePanel getTreePanel ()
	{
		return mTreePanel;
	}

	public ProgressPanel getProgressPanel ()
	{
		return mProgressPanel;
	}

	public LaunchPanel getLaunchPanel ()
	{
	    return mLaunchPanel;
	}

	public CWBTreeNode getNode ()
	{
		return mNode;
	}

	/**
	 * Called by the tree selection path and as a refresh (Rescore, purpose change), with pNode
	 * equal to mNode; a null node is stored but leaves the display unchanged.
	 */
	public void setNode (CWBTreeNode pNode)
	{
        // Type 2 is a Test Profile node.
        if ((mNode != null) && (mNode.getTypeID() == 2))
        {
            // Prompt the choices to save/discard the Test Profile if data is dirty.
            TestProfilePanel.getInstance().promptToSaveIfDirty();
        }

        // Stored before the update runs; the Runnable below reads this field, not pNode, when it
        // executes.
        mNode = pNode;

		if (mNode != null)
		{
			mProgressPanel.setStatus ("Loading node data...");

			//
			// Take care of all of the GUI modifications here for better performance.
			//

			Runnable doWaitStatus =
				new Runnable ()
				{
					public void run()
					{
						// On the event thread: hide all three body views and the criteria bar,
						// then show only the ones for the node type, so no earlier view is left
						// visible.
						setFolderNameLabel (getFolderName ());
						mDefaultBodyPanel.setVisible (false);
						mPassCriteriaPanel.setVisible (false);
			            mQuestionSetTabPane.setVisible (false);
                        mTestProfileTabPane.setVisible (false);

                        // Type 3 is a Question Set, type 2 a Test Profile; any other type gets the
                        // default body.
                        int folderType = mNode.getTypeID();

                        if (folderType == 3)
                        {
                            // Refreshes the purposes for this Question Set before its tabs load
                            // data.
                            reloadPurposeComboBox ();

                            // Show the criteria panel and tab panels for Question Sets.
                            mPassCriteriaPanel.setVisible (true);
                            mQuestionSetTabPane.setVisible (true);
                            setSelectedTab (mNode);
                        }
                        else if (folderType == 2)
                        {
                            // Show the tab panels for Test Profile.
                            mTestProfileTabPane.setVisible (true);
                            setSelectedTab (mNode);
                        }
                        else
                        {
						    mDefaultBodyPanel.setVisible (true);
                        }

						// Re-lays out after the visibility changes so the chosen view takes the
						// freed space.
						validate ();
		                // Fresh data matches the current criteria, so Rescore is disabled until
		                // something changes.
		                mRescoreButton.setEnabled (false);
						Wizard.getInstance().validateMenu (mNode);
						mProgressPanel.clear();
					}
				};

			// This thread will invoke the Runnable for updating the GUI.
			Thread appThread =
				new Thread ()
				{
					// invokeAndWait throws if called on the event thread, so this separate thread
					// waits for the GUI update and keeps the wait cursor on until it is done.
					public void run()
					{
						try
						{
						    Wizard.getInstance().getContentPane().setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));  // Redisplays the cursor.

							// This causes the Runnable to run synchronously on the EventQueue.
							SwingUtilities.invokeAndWait (doWaitStatus);

						    // Resets the cursor on AWT components.
						    Wizard.getInstance().getContentPane().setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
						}
						catch (Exception ex)
						{
							// Failures are printed and the thread ends; the cursor reset after the
							// failing call is skipped.
							ex.printStackTrace();
						}
					}
				};

			// Start this thread.
			appThread.start ();
		}
	}

    /**
     * Requires mNode to be non-null; returns the selected tab panel for type 3 or 2 and null for
     * other node types.
     */
    public Component getSelectedTabComponent ()
	{
	    Component selectedComponent = null;
	    int typeID = mNode.getTypeID ();
	    if (typeID == 3)
	    {
            selectedComponent = mQuestionSetTabPane.getSelectedComponent ();
	    }
	    else if (typeID == 2)
	    {
	        selectedComponent = mTestProfileTabPane.getSelectedComponent ();
	    }
        return selectedComponent;
    }

	/**
	 * Loads data only into the currently selected tab, creating that tab's panel on first use;
	 * other tabs load when selected, through the change listeners.
	 */
	private void setSelectedTab (CWBTreeNode pNode)
	{
		if (pNode != null)
		{
	        int typeID = pNode.getTypeID ();
	        // Type 3 is a Question Set node, type 2 a Test Profile node.
	        if (typeID == 3)
	        {
			    int selectedIndex = mQuestionSetTabPane.getSelectedIndex ();
			    // A Question Set pane index other than 0 or 1 loads nothing.
			    if (selectedIndex == QUESTIONS_TAB)
			    {
                    if (mQuestionsPanel == null)
                    {
                        mQuestionsPanel = new QuestionsPanel ();
                        // Replaces the placeholder at the same index, so the tab's title and
                        // position are kept.
                        mQuestionSetTabPane.setComponentAt (QUESTIONS_TAB, mQuestionsPanel);
                    }

                    // Get the selected node and set the components under Questions.
                    QuestionTablePanel questionTablePanel = mQuestionsPanel.getQuestionTablePanel();
                    if (questionTablePanel != null)
                    {
                        questionTablePanel.setNode (pNode);
                    }
			    }
			    else if (selectedIndex == TEST_RUNS_TAB)
			    {
                    if (mTestRunsPanel == null)
                    {
                        mTestRunsPanel = new TestRunsPanel ();
                        mQuestionSetTabPane.setComponentAt (TEST_RUNS_TAB, mTestRunsPanel);
                    }

                    // Get the selected node and set the components under Tests Runs
                    TestRunTablePanel testRunTablePanel = mTestRunsPanel.getTestRunTablePanel();
                    if (testRunTablePanel != null)
                    {
                        testRunTablePanel.setNode (pNode);
                    }
			    }
	        }
	        else if (typeID == 2)
	        {
	            int selectedIndex = mTestProfileTabPane.getSelectedIndex ();
	            // The profile pane has only one tab, index 0.
	            if (selectedIndex == TEST_PROFILES_TAB)
	            {
                    if (mTestProfilesPanel == null)
                    {
                        mTestProfilesPanel = new TestProfilesPanel ();
                        mTestProfileTabPane.setComponentAt (TEST_PROFILES_TAB, mTestProfilesPanel);
                    }

                    // Get the selected node and set the components under Test Profiles.
                    TestProfileTablePanel testProfileTablePanel = mTestProfilesPanel.getTestProfileTablePanel();
                    if (testProfileTablePanel != null)
                    {
                        testProfileTablePanel.setNode (pNode);
                    }
	            }
	        }
		}
	}

    /**
     * False until the Questions tab has been opened once, since its panel is created lazily.
     */
    public boolean isQuestionsTabVisible ()
	{
		return (mQuestionsPanel != null) && (mQuestionsPanel.isVisible ());
	}

    public boolean isTestRunsTabVisible ()
	{
		return (mTestRunsPanel != null) && (mTestRunsPanel.isVisible ());
	}

	/**
	 * Builds the header text from the tree's current selection, not from mNode; returns a single
	 * space if there is no tree or selection.
	 */
	public String getFolderName ()
	{
		String folderName = " ";
		if (mTreePanel != null)
		{
			CWBTree tree = mTreePanel.getTree();
			if (tree != null)
			{
				CWBTreeNode currentNode = (CWBTreeNode)tree.getLastSelectedPathComponent();
				if (currentNode != null)
				{
				    // These types, except a type 9 node whose ID is -9, are prefixed with their
				    // type name from DBKit.
				    int typeID = currentNode.getTypeID();
		            if (((typeID == 9) && (currentNode.getID() != -9)) ||
		                 (typeID == 10) ||
		                 (typeID == 3) || 
		                 (typeID == 2))
		            {
		                // Show the folder type and name
		                String typeName = DBKit.getFolderTypeName (typeID);
		                folderName = typeName + ": " + getLabelForNode (currentNode);
		            }
		            else
		            {
		                // Show just the folder name.
						folderName = getLabelForNode (currentNode);
		            }

		            // Replacement for "Questions (nnnn)" to set correct count before parens for Questions Panel display.
					int parIndex = folderName.indexOf (')');
					// Rewrites the first ')' so a label "Greetings (15)" becomes "Greetings (15
					// questions)"; a ')' at index 0 is left alone.
					if (parIndex > 0)
					{
					    folderName = folderName.substring (0, parIndex) + " questions)";
					}
				}
			}
		}
		return folderName;
	}

	/**
	 * Returns the node's text with the count inside its first parentheses replaced by a fresh
	 * database count; a single space if the node or tree panel is null.
	 */
	public String getLabelForNode (CWBTreeNode pNode)
	{
	    String nodeName = " ";
		if ((mTreePanel != null) && (pNode != null))
		{
    	    // Query the DB and get the counts.
            nodeName = pNode.toString ();
		    // The database is queried on every call, even when the label has no parentheses.
		    int count = DBKit.getFolderQuestionCount (pNode.getID());

            // Replace the question count in the label of the display name of the node.
	        int parIndex = nodeName.indexOf ('(');
		    if (parIndex > 0)
		    {
				// Keeps text up to and including '('; for "Greetings (12)" with a count of 15,
				// parIndex 10 becomes 11 and the result is "Greetings (15)".
				nodeName = nodeName.substring (0, ++parIndex) + count + ")";
			}
		}
		return nodeName;
	}

	public void setFolderNameLabel (String pFolderName)
	{
		mFolderNameLabel.setText (pFolderName);
	}

	public String getFolderNameLabel ()
	{
		return mFolderNameLabel.getText();
	}

    public void reloadPurposeComboBox ()
    {
        // Remembers the current choice so it survives the reload; on first call nothing is
        // selected and DEFAULT_PURPOSE is used.
        String selectedPurpose = (String)mPurposeComboBox.getSelectedItem ();
        if (selectedPurpose == null)
        {
            selectedPurpose = DEFAULT_PURPOSE;
        }
        // Detached during the reload so clearing and refilling the list does not call
        // actionPerformed, which would call setNode and reload again.
        mPurposeComboBox.removeActionListener (this);

        mPurposeComboBox.removeAllItems ();
        if (mNode != null)
        {
            int questionSetID = mNode.getID();
            Set purposeSet = DBKit.getQuestionSetPurposes (questionSetID, true);
            // Purposes come from the Question Set whose ID is mNode's ID.
            if ((purposeSet != null) && (purposeSet.size() > 0))
            {
                Iterator i = purposeSet.iterator();
                while (i.hasNext())
                {
                    mPurposeComboBox.addItem (i.next());
                }
            }
        }

        // Add a default ANSWER to the list if there are no purposes.
        if (mPurposeComboBox.getItemCount() == 0)
        {
            mPurposeComboBox.addItem (DEFAULT_PURPOSE);
        }
        // If the remembered purpose is not in the new list, the selection stays on the first
        // entry.
        mPurposeComboBox.setSelectedItem (selectedPurpose);
        if (mPurposeComboBox.getSelectedIndex() < 0)
        {
            mPurposeComboBox.setSelectedIndex (0);
        }
        // Reattached so user choices once again trigger a refresh.
        mPurposeComboBox.addActionListener (this);
    }

    public String getSelectedPurpose ()
    {
        return (String)mPurposeComboBox.getSelectedItem();
    }

	/**
	 * Each pass getter reads the live combo box and uses the default only while the box does not
	 * exist yet.
	 */
	public int getPassGoodCount ()
	{
		int passGoodCount = DEFAULT_PASS_GOOD_COUNT;
		if (mPassGoodComboBox != null)
		{
			Integer goodCount = (Integer)mPassGoodComboBox.getSelectedItem ();
			passGoodCount = goodCount.intValue();
		}
		return passGoodCount;
	}

	public int getPassBadCount ()
	{
		int passBadCount = DEFAULT_PASS_BAD_COUNT;
		if (mPassBadComboBox != null)
		{
			Integer badCount = (Integer)mPassBadComboBox.getSelectedItem ();
			passBadCount = badCount.intValue();
		}
		return passBadCount;
	}

	public int getPassTopCount ()
	{
		int passTopCount = DEFAULT_PASS_TOP_COUNT;
		if (mPassTopComboBox != null)
		{
			Integer topCount = (Integer)mPassTopComboBox.getSelectedItem ();
			passTopCount = topCount.intValue();
		}
		return passTopCount;
	}

    /**
     * Enables Rescore only when the regraded question is in the displayed question table.
     */
    public void gradeChangedForQuestion (int pQuestionID)
    {
        QuestionTablePanel qtp = QuestionTablePanel.getInstance();
        if (qtp.isQuestionDisplayed (pQuestionID))
        {
            mRescoreButton.setEnabled (true);
        }
    }

    /**
     * Reached only from the purpose combo box; a new purpose reloads the current node.
     */
    public void actionPerformed (ActionEvent pEvent)
    {
        Object source = pEvent.getSource();
        if (source == mPurposeComboBox)
        {
            setNode (mNode);  // Refresh the tab panel data.
        }
    }
}
