/*
 * Shows unstructured search results from log entries in a three-column Swing view: a ranked result
 * list, the search components that matched the selected result along with its scoring statistics,
 * and HTML renderings of the matched index text and its excerpt. setView takes RESPONSE_GOT_RESULT
 * entries, which add ResultWrapper rows sorted by descending score, and SCORED_RESULT entries,
 * whose argument arrays are cached by document id and range for later lookup. Selecting a result
 * calls ResultWrapper.setData, which builds and caches that result's SCWrapper list, fills the
 * statistics table and excerpt, and selects the first component if there is one. Selecting a
 * component calls SCWrapper.setData, which shows that component's range in red within the result
 * text. A stored preference decides whether components that did not add to the score are listed,
 * and clear resets every panel.
 */
package com.renrevia.workbench.language.testdrive;

import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogEntry;
import com.renrevia.match.ScoredRange;
import com.renrevia.match.SimpleRange;
import com.renrevia.response.UnstructuredResult;
import com.renrevia.retrieve.index.IndexUtils;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Launcher;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.TabListRenderer;
import com.renrevia.workbench.gui.TablePanel;
import com.renrevia.workbench.gui.WLabel;

import gnu.trove.THashMap;
import gnu.trove.TIntIntHashMap;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.prefs.Preferences;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ResultsLogView extends LogView
{

	/** The serialVersionUID. */
	private static final long					serialVersionUID	= 8100L;

	/**
	 * User preferences node for the Launcher package; the "markUnusedSCs" key is written by the
	 * checkbox and read whenever a result's component list is built.
	 */
	private                Preferences mPrefs              = Preferences.userNodeForPackage(Launcher.class);

	/**
	 * Result rows as ResultWrapper objects, kept in descending score order by setView.
	 */
	private                DefaultListModel mResults           = new DefaultListModel();
	private                JList            mResultsList       = new JList(mResults);
	/**
	 * Replaced by a fresh list in clear, so code always reads the field instead of holding the
	 * list; each new instance needs setSCList to get its renderer and listeners.
	 */
	private                JList            mSearchCompList    = new JList();
	/**
	 * Kept for the life of the view; clear swaps the new component list into its viewport.
	 */
	private                JScrollPane      mSCListScrollPane  = new JScrollPane(mSearchCompList);
	/**
	 * Row labels of the statistics table; row 0 shows the rule name set by ResultWrapper.setData,
	 * and the other rows are filled through mStatsMapping.
	 */
	private                WLabel[]         mStatsLabels       = new WLabel[] {
				new WLabel("From rule:"),
				new WLabel("Collection name:"),
				new WLabel("ID:"),
				new WLabel("Document type:"),
				new WLabel("Scope type:"),
				new WLabel("Range:"),
				new WLabel("Overall score:"),
				new WLabel("Raw Search score:"),
				new WLabel("Raw Relevance score:"),
				new WLabel("Raw Recency score:"),
				new WLabel("Raw Proximity score:"),
				new WLabel("Raw Document ranking:"),
				new WLabel("Search score:"),
				new WLabel("Relevance score:"),
				new WLabel("Recency score:"),
				new WLabel("Proximity score:")
		};
	// Maps an argument index of a SCORED_RESULT entry to the row of the stats table
	private                TIntIntHashMap   mStatsMapping      = new TIntIntHashMap();
	/**
	 * Value labels parallel to mStatsLabels, so the value at index n sits beside the label at
	 * index n.
	 */
	private                JLabel[]         mStatsValues       = new JLabel[mStatsLabels.length];
	private                JEditorPane      mIndexResultPane   = new JEditorPane();
	// Key is "<document id>||<range>", value is the arguments of the SCORED_RESULT entry
	private                THashMap         mResultDataMap     = new THashMap();
	private                JEditorPane      mExcerptResultPane = new JEditorPane();
	/**
	 * The scroll panes outlive the editor panes, which clear replaces and puts back into these
	 * viewports.
	 */
	private                JScrollPane      mExcerptScrollPane = new JScrollPane(mExcerptResultPane);
	private                JScrollPane      mIndexScrollPane   = new JScrollPane(mIndexResultPane);

public ResultsLogView()
{
	super(new String[] {
			"RESPONSE"}, new String[] { "SCORED_RESULT"}, new String[0]);
	// Fills the argument-to-row table that setResultData relies on.
	setStatsMapping();

	WLabel resultsList_label      = new WLabel("Results: ");
	WLabel excerptResultText_label = new WLabel("Excerpt Result: ");
	WLabel indexResultText_label   = new WLabel("Index Result: ");
	WLabel scList_label           = new WLabel(Resources.get("SEARCHCOMPONENTS") + ": ");

	WLabel score_label = new WLabel("Related Information: ");

	// Both panes render HTML, since SCWrapper.setData marks the component range with a font tag
	// and the excerpt text is set as markup.
	mIndexResultPane.setContentType("text/html");
	mExcerptResultPane.setContentType("text/html");

	mIndexResultPane.setFont(Kit.PLAIN_FONT_12);
	mExcerptResultPane.setFont(Kit.PLAIN_FONT_12);

	JScrollPane resultsList_scrollpane = new JScrollPane(mResultsList);

	// Values start empty and are filled for each selected result.
	for(int i = 0; i < mStatsValues.length; i++ )
	{
		mStatsValues[i] = new JLabel();
	}

	TablePanel stats                = new TablePanel(mStatsLabels, mStatsValues);
	JScrollPane score_panel_scrollpane = new JScrollPane(stats);

	score_panel_scrollpane.setBorder(null);
	resultsList_scrollpane.setBorder(null);
	mResultsList.setBorder(null);

	mResultsList.setCellRenderer(new TabListRenderer());

	mResultsList.setOpaque(false);
	// Selecting a result row fills the component list, statistics and excerpt through
	// ResultWrapper.setData.
	mResultsList.addListSelectionListener(new ListSelectionListener()
	{
		public void valueChanged(ListSelectionEvent e)
		{
			if (mResultsList.getSelectedIndex() != -1)
			{
				((ResultWrapper) mResultsList.getSelectedValue()).setData();
			}
		}
	});

	// Wires the renderer and listeners onto the initial component list.
	setSCList();

	// Starts from the stored preference so the filter survives restarts.
	JCheckBox markUnused = new JCheckBox("", mPrefs.getBoolean("markUnusedSCs", false));

	markUnused.addItemListener(new ItemListener()
	{
		public void itemStateChanged(ItemEvent e)
		{
			mPrefs.putBoolean("markUnusedSCs", e.getStateChange() == ItemEvent.SELECTED);

			// Dropping every cached component model makes the next setData rebuild it under the
			// new filter; the selected row is then refreshed at once so the change shows without
			// reselecting.
			for (int i = 0; i < mResults.size(); i++ )
			{
				ResultWrapper rw = (ResultWrapper) mResults.get(i);

				rw.mScs = null;
			}

			if (mResultsList.getSelectedIndex() != -1)
			{
				((ResultWrapper) mResultsList.getSelectedValue()).setData();
			}
		}
	});

	JPanel markUnusedP = new JPanel();

	markUnusedP.add(scList_label);
	markUnusedP.add(new WLabel("(show unused"));
	markUnusedP.add(markUnused);
	markUnusedP.add(new WLabel(")"));

	// Column 0 holds the result list, column 1 the checkbox panel, component list and statistics
	// table, and column 2 the index and excerpt panes.
	GridBagConstraints constraints = new GridBagConstraints();
	GridBagLayout      gridbag     = new GridBagLayout();

	setLayout(gridbag);

	constraints.insets      = new Insets(10, 5, 0, 5);
	constraints.gridx       = 0;
	constraints.gridy       = 0;
	constraints.gridheight  = 1;
	constraints.gridwidth   = 1;
	constraints.weightx     = 0.0;
	constraints.weighty     = 0.0;
	constraints.anchor      = GridBagConstraints.NORTHWEST;
	gridbag.setConstraints(resultsList_label, constraints);
	add(resultsList_label);
	constraints.insets      = new Insets(0, 5, 5, 5);
	constraints.gridy++ ;
	// The result list spans three rows and takes vertical slack in column 0.
	constraints.gridheight  = 3;
	constraints.weighty     = 1.0;
	constraints.anchor      = GridBagConstraints.NORTHWEST;
	constraints.fill        = GridBagConstraints.BOTH;
	gridbag.setConstraints(resultsList_scrollpane, constraints);
	add(resultsList_scrollpane);
	constraints.insets      = new Insets(2, 0, 0, 5);
	constraints.gridx++ ;
	constraints.gridy       = 0;
	constraints.gridheight  = 1;
	constraints.weightx     = 0.0;
	constraints.weighty     = 0.0;
	constraints.fill        = GridBagConstraints.NONE;
	gridbag.setConstraints(markUnusedP, constraints);
	add(markUnusedP);
	constraints.insets      = new Insets(0, 0, 5, 0);
	constraints.gridy++ ;
	constraints.weightx     = 0.0;
	// Against the statistics table's 2.5, this 0.5 gives the table five times as much of the extra
	// height in column 1.
	constraints.weighty     = 0.5;
	constraints.fill        = GridBagConstraints.BOTH;
	gridbag.setConstraints(mSCListScrollPane, constraints);
	add(mSCListScrollPane);
	constraints.insets      = new Insets(0, 0, 0, 0);
	constraints.gridy++ ;
	constraints.weightx     = 0.0;
	constraints.weighty     = 0.0;
	constraints.fill        = GridBagConstraints.NONE;
	gridbag.setConstraints(score_label, constraints);
	add(score_label);
	constraints.insets      = new Insets(0, 0, 5, 0);
	constraints.gridy++ ;
	constraints.weightx     = 0.0;
	constraints.weighty     = 2.5;
	constraints.anchor      = GridBagConstraints.NORTHWEST;
	constraints.fill        = GridBagConstraints.BOTH;
	gridbag.setConstraints(score_panel_scrollpane, constraints);
	add(score_panel_scrollpane);
	constraints.insets      = new Insets(10, 0, 0, 5);
	constraints.gridx++ ;
	constraints.gridy       = 0;
	constraints.weightx     = 0.0;
	constraints.weighty     = 0.0;
	constraints.fill        = GridBagConstraints.NONE;
	gridbag.setConstraints(indexResultText_label, constraints);
	add(indexResultText_label);
	constraints.insets      = new Insets(0, 0, 5, 5);
	constraints.gridy++ ;
	// Only the two text panes have weightx 1.0, so column 2 takes all extra width.
	constraints.weightx     = 1.0;
	constraints.weighty     = 1.0;
	constraints.fill        = GridBagConstraints.BOTH;
	gridbag.setConstraints(mIndexScrollPane, constraints);
	add(mIndexScrollPane);
	constraints.insets      = new Insets(0, 0, 0, 5);
	constraints.gridy++ ;
	constraints.weightx     = 0.0;
	constraints.weighty     = 0.0;
	constraints.fill        = GridBagConstraints.NONE;
	gridbag.setConstraints(excerptResultText_label, constraints);
	add(excerptResultText_label);
	constraints.insets      = new Insets(0, 0, 5, 5);
	constraints.gridy++ ;
	constraints.weightx     = 1.0;
	constraints.weighty     = 1.0;
	constraints.fill        = GridBagConstraints.BOTH;
	gridbag.setConstraints(mExcerptScrollPane, constraints);
	add(mExcerptScrollPane);
}

/**
 * Maps a SCORED_RESULT argument index to a statistics row: argument 1, the document id read by
 * setView, goes to row 2 "ID:", argument 4, the range, to row 5 "Range:", and argument 11 to row 7
 * "Raw Search score:". Row 0 is never a target, leaving it for the rule name.
 */
private void setStatsMapping()
{
	mStatsMapping.put(0, 1);
	mStatsMapping.put(1, 2);
	mStatsMapping.put(2, 3);
	mStatsMapping.put(3, 4);
	mStatsMapping.put(4, 5);
	mStatsMapping.put(5, 6);
	mStatsMapping.put(6, 12);
	mStatsMapping.put(7, 13);
	mStatsMapping.put(8, 14);
	mStatsMapping.put(9, 11);
	mStatsMapping.put(10, 10);
	mStatsMapping.put(11, 7);
	mStatsMapping.put(12, 8);
	mStatsMapping.put(13, 9);
	mStatsMapping.put(14, 15);
}

/**
 * Fills the table from the cached SCORED_RESULT arguments under the given key; an unknown key
 * blanks every row, including row 0, which the caller sets afterwards.
 */
private void setResultData(String id)
{
	Object[] data = (Object[]) mResultDataMap.get(id);

	if (data == null)
	{
		for (int i = 0; i < mStatsValues.length; i++ )
		{
			mStatsValues[i].setText("");
		}

		return;
	}

	for (int i = 0; i < data.length; i++ )
	{
		int pos = mStatsMapping.get(i);

		if ((pos != -1) && (data[i] != null))
		{
			String statValue = data[i].toString();

			if (data[i] instanceof Double)
			{
				// Doubles longer than six characters are cut to six: 0.123456789 becomes "0.1234",
				// and 1.2345678E-5 becomes "1.2345" plus "E-5" so the magnitude is kept. The
				// tooltip gets the same shortened text.
				if (statValue.length() > 6)
				{
					String valueTo4Places = statValue.substring(0, 6);

					// Keep the exponent of values in scientific notation
					int expIndex = statValue.indexOf('E');

					if (expIndex > 0)
					{
						statValue = valueTo4Places + statValue.substring(expIndex);
					}
					else
					{
						statValue = valueTo4Places;
					}
				}
			}

			mStatsValues[pos].setText(statValue);
			mStatsValues[pos].setToolTipText(statValue);
		}
	}
}

/**
 * Result entries become sorted list rows on the event thread, while SCORED_RESULT entries only
 * feed the statistics cache.
 */
protected void setView(LogEntry pLogEntry)
{
	final LogEntry logEntry = pLogEntry;

	if (logEntry.getMessageID().equals("RESPONSE_GOT_RESULT"))
	{
		// Changes to mResults are deferred to the event thread, as they drive a Swing list.
		SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					Object[] args   = logEntry.getArgs();
					ScoringResult    result = (ScoringResult) args[0];

					// ResultWrapper.equals accepts a raw ScoringResult and matches unique id,
					// start and end, so a result logged twice is added once.
					for (int i = 0; i < mResults.size(); i++ )
					{
						if (mResults.get(i).equals(result))
						{
							return;
						}
					}

					UnstructuredResult excerpt = (UnstructuredResult) args[1];
					String       ruleID  = (String) args[2];
					String       ruleName = "";

					// A failed rule lookup is reported through Kit, and both it and a null rule
					// leave the name empty.
					try
					{
						ActionRule rule = (ActionRule) Execution.context().domainDataService().get("RULE", ruleID);

						if (rule != null)
						{
							ruleName = rule.getName();
						}
					}
					catch (Exception ex)
					{
						Kit.handleProgramException(ex);
					}

					int pos;

					// Keep the list sorted by descending score, shifting the positions of lower results
					for (pos = mResults.size() - 1; pos >= 0; pos-- )
					{
						ResultWrapper w = (ResultWrapper) mResults.get(pos);
						ScoringResult            r = w.mResult;

						// The walk starts at the bottom and stops at the first score that is not
						// lower, so only rows below the insertion point have their 1-based rank
						// raised.
						if (result.getScore() > r.getScore())
						{
							w.mPos++ ;
						}
						else
						{
							break;
						}
					}

					// With scores 0.9 and 0.5 at ranks 1 and 2, a new 0.7 raises the 0.5 row to
					// rank 3, stops at 0.9 with pos 0, and goes in at index 1 with rank 2; an
					// equal score stops the loop, so ties go below existing rows.
					mResults.add(pos + 1, new ResultWrapper(result, excerpt, pos + 2, ruleName));
				}
			});
	}
	else if (logEntry.getMessageID().equals("SCORED_RESULT"))
	{
		// Argument 1 holds the document id as an Integer and argument 4 the range string; the
		// whole array is kept so setResultData can map every index. This branch runs on the
		// calling thread.
		Object[] args  = logEntry.getArgs();
		int docid = ((Integer) args[1]).intValue();
		String       range = (String) args[4];

		mResultDataMap.put(docid + "||" + range, args);
	}
}

/**
 * Swing parts are reset on the event thread, while the statistics cache is emptied at once on the
 * calling thread.
 */
public void clear()
{
	SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				for (int i = 0; i < mStatsValues.length; i++ )
				{
					mStatsValues[i].setText("");
				}

				for (int i = 0; i < mResults.getSize(); i++ )
				{
					ResultWrapper r = (ResultWrapper) mResults.getElementAt(i);

					// Each row's cached component model is emptied before the rows are dropped.
					if (r.mScs != null)
					{
						r.mScs.clear();
					}
				}

				mResults.clear();

				mIndexResultPane.setText("");
				mExcerptResultPane.setText("");

				// The fresh list needs setSCList again, and the new editor panes need their HTML
				// content type set below.
				mSearchCompList = new JList();

				setSCList();

				mSCListScrollPane.setViewportView(mSearchCompList);

				mExcerptResultPane = new JEditorPane();
				mIndexResultPane   = new JEditorPane();

				mExcerptScrollPane.setViewportView(mExcerptResultPane);
				mIndexScrollPane.setViewportView(mIndexResultPane);

				mIndexResultPane.setContentType("text/html");
				mExcerptResultPane.setContentType("text/html");
			}
		});

	mResultDataMap.clear();
}

/**
 * Adds listeners rather than replacing them, so calling it twice on the same list would fire each
 * handler twice; the shown calls only pass new lists.
 */
public void setSCList()
{
	mSearchCompList.setCellRenderer(new SCListRenderer());
	mSearchCompList.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				if (mSearchCompList.getSelectedIndex() != -1)
				{
					((SCWrapper) mSearchCompList.getSelectedValue()).setData();
				}
			}
		});

	mSearchCompList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// A double-click opens SearchComponentDialog for the clicked row; Direct IML rows
				// have no search component and open nothing.
				if (e.getClickCount() == 2)
				{
					int index = mSearchCompList.locationToIndex(e.getPoint());

					if (index != -1)
					{
						SCWrapper sc = (SCWrapper) mSearchCompList.getModel().getElementAt(index);

						if (sc.mSearchComp != null)
						{
							new SearchComponentDialog(sc.mSearchComp, sc.mRule);
						}
					}
				}
			}
		});
}
public String toString() {
	return "Unstructured Results";
}

/**
 * One component row per matched ScoredRange, labelled with the quoted rule name and raw score.
 */
class SCWrapper
{
	private   ScoredRange mRange;
	private   SearchComponent        mSearchComp;
	private   ActionRule             mRule;
	private   String            mString;
	private   boolean           mDirectIML = false;

	/**
	 * The rule lookup may throw; exceptions reach the caller, where ResultWrapper.setData's catch
	 * reports them.
	 */
	SCWrapper(SearchComponent pSearchComp)
		throws Exception
	{
		mSearchComp = pSearchComp;

		if (mSearchComp != null)
		{
			mRule   = (ActionRule) Execution.context().domainDataService().get("RULE", mSearchComp.getRuleID());
			mString = "'" + mRule.getName() + "'";
		}
		else
		{
			mString    = "Direct IML Range";
			mDirectIML = true;
		}
	}

	/**
	 * The label from the delegated constructor is replaced by the score form only when a rule was
	 * found, so Direct IML rows keep their fixed label.
	 */
	SCWrapper(ScoredRange pScoredRange)
		throws Exception
	{
		this(pScoredRange.getSearchComponent());
		mRange = pScoredRange;

		if (mRule != null)
		{
			mString = "'" + mRule.getName() + "': " + mRange.getRawScore();
		}
	}

	/**
	 * A wrapper without a range counts as a contributor.
	 */
	public boolean isScoringContributor()
	{
		return (mRange == null) ? true : mRange.isScoringContributor();
	}

	/**
	 * Builds the index pane HTML for the selected result with this component's range highlighted.
	 */
	public void setData()
	{
		try
		{
			if (mSearchCompList.getSelectedIndex() == -1)
			{
				return;
			}

			ResultWrapper rw = (ResultWrapper) mResultsList.getSelectedValue();

			if (rw == null)
			{
				return;
			}

			ScoringResult fullRange = rw.mResult;
			int                 id        = fullRange.getUniqueID();
			int                 fullStart = fullRange.start();
			int                 fullEnd   = fullRange.end();

			// Caps the shown span at 1000 positions: a result from 100 to 1500 is shown only from
			// 100 to 1100.
			if ((fullEnd - fullStart) > 1000)
			{
				fullEnd = fullStart + 1000;
			}

			int    scStart      = fullStart;
			int    scEnd        = fullEnd;
			String tempIndexText = null;

			if (mRange != null)
			{
				scStart = mRange.start();
				scEnd   = mRange.end();

				// A component range wholly outside the shown span gives plain text with no
				// highlight.
				if ((scStart > fullEnd) || (scEnd < fullStart))
				{
					tempIndexText = IndexUtils.reconstituteSentence(id, fullStart, fullEnd);
				}
				else
				{
					// Clipping keeps the highlight inside the span: a component from 1050 to 1200
					// within 100 to 1100 becomes 1050 to 1100.
					if (scEnd > fullEnd)
					{
						scEnd = fullEnd;
					}

					if (scStart < fullStart)
					{
						scStart = fullStart;
					}
				}
			}

			// The flanks use scStart - 1 and scEnd + 1, so ends are treated as inclusive; the
			// example above gives text 100 to 1049 then red 1050 to 1100, with no tail since scEnd
			// equals fullEnd. Without a range the whole span is red.
			if (tempIndexText == null)
			{
				StringBuffer text = new StringBuffer();

				if (scStart > fullStart)
				{
					text.append(IndexUtils.reconstituteSentence(id, fullStart, scStart - 1));
				}

				text.append("<font color=red>");
				text.append(IndexUtils.reconstituteSentence(id, scStart, scEnd));
				text.append("</font>");

				if (scEnd < fullEnd)
				{
					text.append(IndexUtils.reconstituteSentence(id, scEnd + 1, fullEnd));
				}

				tempIndexText = text.toString();
			}

			// The 1000-character limit applies to the generated HTML, markup included.
			if (tempIndexText.length() > 1000)
			{
				tempIndexText = tempIndexText.substring(0, 1000) + "...";
			}

			final String indexText = tempIndexText;

			SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						mIndexResultPane.setText(indexText);
					}
				});
		}
		catch (Exception e)
		{
			Kit.handleProgramException(e);
		}
	}

	/**
	 * Used by mScs.contains to drop repeats: labels and ranges must both match, and since the
	 * label includes the raw score, one rule with different scores stays as separate rows.
	 */
	public boolean equals(Object o)
	{
		boolean isEqual = false;

		if (o instanceof SCWrapper)
		{
			SCWrapper scw = (SCWrapper) o;

			isEqual = scw.mString.equals(mString) && scw.mRange.equals(mRange);
		}

		return isEqual;
	}

	public String toString()
	{
		return mString;
	}
}

/**
 * One result row holding its rank, rule name, excerpt and a lazily built component model.
 */
class ResultWrapper
{
	private   DefaultListModel mScs        = null;
	private   ScoringResult    mResult     = null;
	private   UnstructuredResult     mExcerpt    = null;
	private   int              mPos        = 0;
	private   String           mRuleName   = null;

ResultWrapper(ScoringResult pResult, UnstructuredResult pExcerpt, int pPos, String pRuleName)
{
	super();
	mResult   = pResult;
	mExcerpt  = pExcerpt;
	mPos      = pPos;
	mRuleName = pRuleName;
}

/**
 * The argument must be a ScoringResult or a ResultWrapper; setView's duplicate check passes the
 * raw ScoringResult.
 */
public boolean equals(Object o)
{
	ScoringResult sr = null;

	if (o instanceof ScoringResult)
	{
		sr = (ScoringResult) o;
	}
	else
	{
		sr = ((ResultWrapper) o).mResult;
	}

	return(mResult.getUniqueID() == sr.getUniqueID()) && (mResult.start() == sr.start()) && (mResult.end() == sr.end());
}

/**
 * The row text is the 1-based rank.
 */
public String toString()
{
	return "" + mPos;
}

/**
 * Highlight code "1" gives blue, "2" bold blue, "3" red, and any other value black.
 */
private String getColorizedText(String pHighlight, String pText)
{
	String color = "black";

	if (pHighlight.equals("1"))
	{
		color = "blue";
	}
	else if (pHighlight.equals("2"))
	{
		color = "blue";
	}
	else if (pHighlight.equals("3"))
	{
		color = "red";
	}

	String html = "<font color=" + color + ">" + pText + "</font>";

	if (pHighlight.equals("2"))
	{
		html = "<b>" + html + "</b>";
	}

	return html;
}

/**
 * Runs when this row is selected or refreshed by the checkbox; the component model is reused until
 * the checkbox or clear discards it.
 */
public void setData()
{
	if (mResultsList.getSelectedIndex() == -1)
	{
		return;
	}

	try
	{
		if (mScs == null)
		{
			mScs = new DefaultListModel();

			boolean markUnusedSCs = mPrefs.getBoolean("markUnusedSCs", false);

			if (mResult.getRawMatches() != null)
			{
				Iterator i = mResult.getRawMatches().iterator();

				while (i.hasNext())
				{
					ScoredRange sr = (ScoredRange) i.next();
					SCWrapper        scw = new SCWrapper(sr);

					// Keeps contributors and Direct IML ranges, plus others when "show unused" is
					// on; contains drops wrappers equal to one already added, across raw and
					// implicit matches.
					if (((scw.isScoringContributor()) || scw.mDirectIML || markUnusedSCs) && !mScs.contains(scw))
					{
						mScs.addElement(scw);
					}
				}
			}

			if (mResult.getImplicitMatches() != null)
			{
				Iterator i = mResult.getImplicitMatches().iterator();

				while (i.hasNext())
				{
					ScoredRange sr = (ScoredRange) i.next();
					SCWrapper        scw = new SCWrapper(sr);

					if (((scw.isScoringContributor()) || scw.mDirectIML || markUnusedSCs) && !mScs.contains(scw))
					{
						mScs.addElement(scw);
					}
				}
			}
		}

		mSearchCompList.setModel(mScs);

		// Selecting the first row fires the component list's listener, which calls
		// SCWrapper.setData and fills the index pane.
		if (mScs.getSize() > 0)
		{
			mSearchCompList.setSelectedIndex(0);
		}

		SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					if (mResult != null)
					{
						setResultData(mResult.getUniqueID() + "||" + new SimpleRange(mResult.start(), mResult.end()));
						mStatsValues[0].setText(mRuleName);
						mStatsValues[0].setToolTipText(mRuleName);
					}
				}
			});

		// instanceof is false for null, so a missing excerpt leaves the pane unchanged.
		if (mExcerpt instanceof UnstructuredResult)
		{
			SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						mExcerptResultPane.setText(mExcerpt.getResultText());
					}
				});
		}
	}
	catch (Exception E)
	{
		Kit.handleProgramException(E);
	}
}}

/**
 * Greys out component rows that did not add to the result's score.
 */
class SCListRenderer extends DefaultListCellRenderer
{

	/** The serialVersionUID. */
	private static final long serialVersionUID = 8100L;

	public Component getListCellRendererComponent(JList pList, Object pValue, int pIndex, boolean pSelected, boolean pHasFocus)
	{
		JLabel     comp = (JLabel) super.getListCellRendererComponent(pList, pValue, pIndex, pSelected, pHasFocus);
		SCWrapper  sc   = (SCWrapper) pValue;

		if (pSelected)
		{
			comp.setForeground(pList.getSelectionForeground());
			comp.setBackground(pList.getSelectionBackground());
		}
		else
		{
			// Non-contributors are drawn in gray so they stand apart when "show unused" lists
			// them.
			if (sc.isScoringContributor())
			{
				comp.setForeground(Color.black);
			}
			else
			{
				comp.setForeground(Color.gray);
			}

			comp.setBackground(null);
		}

		return comp;
	}
}}
