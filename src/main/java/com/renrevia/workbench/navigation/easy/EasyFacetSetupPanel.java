/*
 * Builds a Swing form that takes a facet through up to three questions in order (show it on the
 * web, generate its hierarchy automatically, take content from a database table), and then shows
 * one of four option panels that fit the answers. Two pieces of shared state drive everything:
 * mUiFacet, the facet being edited, whose "Set" flags record which questions have been answered,
 * and mSettings, a FacetSettings rebuilt for each facet. Each inner panel is an inner class that
 * reads and writes these outer fields directly. Each answer handler updates both objects and then
 * calls validateControls, which recomputes which panels are visible. setUiFacet must supply a
 * facet before any answer button is used, because the handlers dereference mUiFacet without
 * checking it.
 */
package com.renrevia.workbench.navigation.easy;

import com.renrevia.infra.Execution;
import com.renrevia.navigate.Facet;
import com.renrevia.retrieve.structured.Schema;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.navigation.FacetPanel;
import com.renrevia.workbench.navigation.NavigationFrame;
import com.renrevia.workbench.navigation.UiFacet;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * The outer panel is also the FocusListener for the two numeric fields in WebOptionsPanel, so
 * leaving either field commits its text just as pressing Enter would.
 */
public class EasyFacetSetupPanel extends JPanel implements FocusListener {

	private static final long			serialVersionUID					= 8100L;

	/**
	 * Holds the most recently constructed panel. Each constructor call overwrites it, and
	 * getInstance returns null until the first construction.
	 */
	private static EasyFacetSetupPanel	sEasyFacetSetupPanel;

	public static final int				STRUCTURED_CLASSIFIERS				= 0;
	public static final int				UNSTRUCTURED_CLASSIFIERS			= 1;
	public static final int				OTHER_CLASSIFIERS					= 2;

	/**
	 * Filter codes passed to getTableColumnNames. ALL_TYPES keeps every column, while DATE_TYPE
	 * and NUMERIC_TYPE keep only columns whose reported type falls in the matching group.
	 */
	public static final int				ALL_TYPES							= 0;
	public static final int				DATE_TYPE							= 1;
	public static final int				NUMERIC_TYPE						= 2;

	private FacetPanel					mFacetPanel;
	/**
	 * Replaced with a new FacetSettings each time setUiFacet receives a facet. The inner handlers
	 * read this field when an event fires, so they always write into the settings of the current
	 * facet.
	 */
	private FacetSettings				mSettings;
	private UiFacet						mUiFacet;

	/**
	 * Inserted into the question and button texts of ShowOnWebPanel. Field initializers run before
	 * the constructor body, so the value is already set when that panel is built.
	 */
	private String						mNodeTypeName						= "taxonomy";
	private ShowOnWebPanel				mShowOnWebPanel;
	private AutoGeneratePanel			mAutoGeneratePanel;
	private UseDatabasePanel			mUseDatabasePanel;
	private DatabasePanel				mDatabasePanel;

	private AutoDatabaseOptionsPanel	mAutoDatabaseOptionsPanel;
	private AutoDocumentOptionsPanel	mAutoDocumentOptionsPanel;
	private ManualDatabaseOptionsPanel	mManualDatabaseOptionsPanel;
	private ManualDocumentOptionsPanel	mManualDocumentOptionsPanel;

	/**
	 * Computed in the constructor before any child panel exists, because WebOptionsPanel,
	 * DatabasePanel and the four options panels read it while they are being built.
	 */
	private Color						mChildBgColor;

	public static EasyFacetSetupPanel getInstance() {
		return sEasyFacetSetupPanel;
	}

	public EasyFacetSetupPanel( FacetPanel pFacetPanel ) {
		// Registered before any child is created, so a call to getInstance made during child
		// construction returns this panel.
		EasyFacetSetupPanel.sEasyFacetSetupPanel = this;

		mFacetPanel = pFacetPanel;

		// Created before the child panels because WebOptionsPanel and UseDatabasePanel read
		// mSettings in their constructors. At this point the settings are built from the
		// FacetPanel alone, since no facet has been set yet.
		mSettings = new FacetSettings( pFacetPanel );

		// Determine child background color.
		Color bgColor = getBackground();
		// Each channel is darkened by 20. If the result would be negative (the channel was below
		// 20), it is replaced by 128 instead of being clamped. Example: a background of (238, 238,
		// 238) gives (218, 218, 218), while a channel of 10 becomes 128.
		int red = bgColor.getRed() - 20;
		int green = bgColor.getGreen() - 20;
		int blue = bgColor.getBlue() - 20;
		if ( red < 0 ) {
			red = 128;
		}
		if ( green < 0 ) {
			green = 128;
		}
		if ( blue < 0 ) {
			blue = 128;
		}
		mChildBgColor = new Color( red, green, blue );

		mShowOnWebPanel = new ShowOnWebPanel();
		// UseDatabasePanel's constructor creates mDatabasePanel. setUiFacet and validateControls
		// both use that field, so neither may run before this line.
		mAutoGeneratePanel = new AutoGeneratePanel();
		mUseDatabasePanel = new UseDatabasePanel();

		mAutoDatabaseOptionsPanel = new AutoDatabaseOptionsPanel( this, mChildBgColor );
		mAutoDocumentOptionsPanel = new AutoDocumentOptionsPanel( this, mChildBgColor );
		mManualDatabaseOptionsPanel = new ManualDatabaseOptionsPanel( this, mChildBgColor );
		mManualDocumentOptionsPanel = new ManualDocumentOptionsPanel( this, mChildBgColor );

		// The children are stacked in a single column. gridy moves down one row per child, and
		// every row except the first gets a 10-pixel top inset.
		GridBagLayout gridBag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();

		setLayout( gridBag );

		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.insets = new Insets( 0, 15, 0, 5 );
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.NONE;
		gridBag.setConstraints( mShowOnWebPanel, constraints );
		add( mShowOnWebPanel );

		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.insets = new Insets( 10, 15, 0, 5 );
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.NONE;
		gridBag.setConstraints( mAutoGeneratePanel, constraints );
		add( mAutoGeneratePanel );

		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.insets = new Insets( 10, 15, 0, 5 );
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.NONE;
		gridBag.setConstraints( mUseDatabasePanel, constraints );
		add( mUseDatabasePanel );

		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy++;
		// A weightx of 1 on this one row gives column 0 the spare width. Because fill is NONE, the
		// component still keeps its preferred size and stays anchored to the north-west.
		constraints.weightx = 1;
		constraints.weighty = 0;
		constraints.insets = new Insets( 10, 15, 0, 5 );
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.NONE;
		gridBag.setConstraints( mAutoDatabaseOptionsPanel, constraints );
		add( mAutoDatabaseOptionsPanel );

		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.insets = new Insets( 10, 15, 0, 5 );
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.NONE;
		gridBag.setConstraints( mAutoDocumentOptionsPanel, constraints );
		add( mAutoDocumentOptionsPanel );

		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.insets = new Insets( 10, 15, 0, 5 );
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.NONE;
		gridBag.setConstraints( mManualDatabaseOptionsPanel, constraints );
		add( mManualDatabaseOptionsPanel );

		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.insets = new Insets( 10, 15, 0, 5 );
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.NONE;
		gridBag.setConstraints( mManualDocumentOptionsPanel, constraints );
		add( mManualDocumentOptionsPanel );

		// Every other row has weighty 0, so this filler, with fill BOTH, absorbs all the spare
		// height. That keeps the question panels packed against the top edge.
		JPanel fillerPanel = new JPanel();
		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.weightx = 1;
		constraints.weighty = 5;
		constraints.anchor = GridBagConstraints.SOUTHWEST;
		constraints.fill = GridBagConstraints.BOTH;
		gridBag.setConstraints( fillerPanel, constraints );
		add( fillerPanel );
	}

	/**
	 * Each question is shown only after the previous one has been answered. Exactly one of the
	 * four options panels is visible, chosen by auto-generate yes or no and database yes or no,
	 * and a database panel appears only once a table is selected. All four options panels stay
	 * hidden until the database question has been answered. mUiFacet must not be null here.
	 */
	private void validateControls() {
		// Refreshes the enabled state of the auto-generate No button from the facet's parent
		// before that panel can become visible.
		validateAutoGenerate();
		mAutoGeneratePanel.setVisible( mUiFacet.showOnWebSet() );

		mUseDatabasePanel.setVisible( mUiFacet.autoGenerateSet() );

		if ( mUiFacet.useDatabaseSet() ) {
			// The facet's own flag or the settings flag counts as yes when either is true. For
			// example, a facet reporting autoGenerate false with settings reporting true still
			// takes the auto branch.
			if ( mUiFacet.autoGenerate() || mSettings.autoGenerate() ) {
				mManualDatabaseOptionsPanel.setVisible( false );
				mManualDocumentOptionsPanel.setVisible( false );
				if ( mUiFacet.useDatabase() || mSettings.useDatabase() ) {
					mAutoDocumentOptionsPanel.setVisible( false );
					// The auto database panel needs a table to work with. It stays hidden until
					// DatabasePanel reports a non-empty selection, and a later combo change runs
					// this method again.
					if ( mUseDatabasePanel.isTableSelected() ) {
						mAutoDatabaseOptionsPanel.setVisible( true );
						mAutoDatabaseOptionsPanel.setSettings( mSettings );
						// Bounds are in this panel's coordinates. scrollRectToVisible passes the
						// request up to any enclosing scroll pane so the newly shown panel scrolls
						// into view.
						scrollRectToVisible( mAutoDatabaseOptionsPanel.getBounds() );
					} else {
						mAutoDatabaseOptionsPanel.setVisible( false );
					}
				} else {
					// Document content needs no table, so this panel appears as soon as question 3
					// is answered No.
					mAutoDocumentOptionsPanel.setSettings( mSettings );
					mAutoDatabaseOptionsPanel.setVisible( false );
					mAutoDocumentOptionsPanel.setVisible( true );
					scrollRectToVisible( mAutoDocumentOptionsPanel.getBounds() );
				}
			} else {
				mAutoDatabaseOptionsPanel.setVisible( false );
				mAutoDocumentOptionsPanel.setVisible( false );
				if ( mUiFacet.useDatabase() || mSettings.useDatabase() ) {
					mManualDocumentOptionsPanel.setVisible( false );
					// Follows the same table rule as the auto branch: the manual database panel
					// appears only after a table has been chosen.
					if ( mUseDatabasePanel.isTableSelected() ) {
						mManualDatabaseOptionsPanel.setVisible( true );
						mManualDatabaseOptionsPanel.setSettings( mSettings );
						scrollRectToVisible( mManualDatabaseOptionsPanel.getBounds() );
					} else {
						mManualDatabaseOptionsPanel.setVisible( false );
					}
				} else {
					mManualDocumentOptionsPanel.setSettings( mSettings );
					mManualDatabaseOptionsPanel.setVisible( false );
					mManualDocumentOptionsPanel.setVisible( true );
					scrollRectToVisible( mManualDocumentOptionsPanel.getBounds() );
				}
			}
		} else {
			mAutoDatabaseOptionsPanel.setVisible( false );
			mAutoDocumentOptionsPanel.setVisible( false );
			mManualDatabaseOptionsPanel.setVisible( false );
			mManualDocumentOptionsPanel.setVisible( false );
		}
	}

	private void validateAutoGenerate() {
		// The No option is enabled only when the facet's parent is itself a Facet. A top-level
		// facet, whose parent is null or of another type, gets No disabled along with the
		// explanatory message. This does nothing when there is no facet or question 1 is
		// unanswered.
		if ( ( mUiFacet != null ) && ( mUiFacet.showOnWebSet() ) ) {
			Facet nodeToStore = mUiFacet.getFacet();
			Object parent = nodeToStore.getParent();
			if ( ( parent != null ) && ( parent instanceof Facet ) ) {
				mAutoGeneratePanel.enableNo();
			} else {
				mAutoGeneratePanel.disableNo();
			}
		}
	}

	public void setUiFacet( UiFacet pUiFacet ) {
		// A null facet is stored, but the old settings and controls are left as they were.
		mUiFacet = pUiFacet;
		if ( mUiFacet != null ) {
			mSettings = new FacetSettings( mFacetPanel, mUiFacet );
			// Clears every answer from the previously shown facet first. The steps below then
			// restore the answers only as far as the facet's Set flags show they were given.
			mShowOnWebPanel.mShowOnWebGroup.clearSelection();
			mShowOnWebPanel.mWebOptionsPanel.setVisible( false );
			mAutoGeneratePanel.mAutoGenerateGroup.clearSelection();
			mUseDatabasePanel.mUseDatabaseGroup.clearSelection();
			mDatabasePanel.setVisible( false );
			if ( mUiFacet.showOnWebSet() ) {
				// Uses the freshly built mSettings, so the web options panel shows this facet's
				// values.
				mShowOnWebPanel.setShowOnWeb( mSettings.showOnWeb() );

				validateAutoGenerate();
				if ( mUiFacet.autoGenerateSet() ) {
					boolean autoGenerate = mUiFacet.autoGenerate() || mSettings.autoGenerate();
					mAutoGeneratePanel.setAutoGenerate( autoGenerate );

					if ( mUiFacet.useDatabaseSet() ) {
						boolean useDatabase = mUiFacet.useDatabase() || mSettings.useDatabase();

						// Carry the facet's database flag over into the settings.
						if ( mUiFacet.useDatabase() && !mSettings.useDatabase() ) {
							mSettings.setUseDatabase( true );
						}

						// setUseDatabase also passes the stored table name to DatabasePanel. For a
						// non-null name, that call runs tableChanged and validateControls before
						// this method continues.
						mUseDatabasePanel.setUseDatabase( useDatabase );

						// Loads only the options panel that matches the two answers.
						// validateControls then decides which panel is visible and loads the
						// settings into it again.
						if ( autoGenerate ) {
							if ( useDatabase ) {
								mAutoDatabaseOptionsPanel.setSettings( mSettings );
							} else {
								mAutoDocumentOptionsPanel.setSettings( mSettings );
							}
						} else {
							if ( useDatabase ) {
								mManualDatabaseOptionsPanel.setSettings( mSettings );
							} else {
								mManualDocumentOptionsPanel.setSettings( mSettings );
							}
						}

					}
				}
			}

			// Runs even when question 1 is unanswered. In that case every later question and
			// options panel is hidden.
			validateControls();
		}
	}

	/**
	 * Returns null when no table is selected.
	 */
	public String getSelectedTableName() {
		return mDatabasePanel.getSelectedTableName();
	}

	/**
	 * May return null instead of an empty set when no table is selected, no column matches, or the
	 * lookup fails.
	 */
	public Set getTableColumnNames( int pDataType ) {
		return mDatabasePanel.getTableColumnNames( pDataType );
	}

	protected void setIsDirty() {
		// Marks the owning FacetPanel as modified. No caller in this class passes false.
		mFacetPanel.setIsDirty( true );
	}

	public FacetSettings getSettings() {
		return mSettings;
	}

	/**
	 * stopEditing runs before the result is read. The returned facet comes from the current
	 * FacetSettings, not the mUiFacet field, and the result is null when setUiFacet has not
	 * supplied a facet.
	 */
	public UiFacet getUiFacet() {
		mAutoDatabaseOptionsPanel.stopEditing();
		return ( mUiFacet != null ) ? mSettings.getUiFacet() : null;
	}

	public void refresh() {
		// Forces a new layout after panels have been shown or hidden, then repaints.
		invalidate();
		validate();
		repaint();
	}

	@Override
	public void focusGained( FocusEvent pEvent ) {
	}

	@Override
	public void focusLost( FocusEvent pEvent ) {
		// postActionEvent delivers the same ActionEvent that Enter would. WebOptionsPanel then
		// parses the text and either stores it or shows a warning and restores the previous value.
		Object source = pEvent.getSource();
		if ( source instanceof JTextField ) {
			JTextField field = (JTextField)source;
			field.postActionEvent();
		}
	}

	/**
	 * Orders objects by the natural String ordering of their toString text, which is
	 * case-sensitive. A null argument throws NullPointerException.
	 */
	class toStringComparator implements Comparator {
		@Override
		public int compare( Object o1, Object o2 ) {
			String obj1Name = o1.toString();
			String obj2Name = o2.toString();
			return obj1Name.compareTo( obj2Name );
		}
	}

	/**
	 * Question 1. The web options box sits between the Yes and No buttons and is shown only while
	 * Yes is chosen.
	 */
	class ShowOnWebPanel extends JPanel implements ActionListener {

		private static final long	serialVersionUID	= 8100L;

		private WebOptionsPanel		mWebOptionsPanel;

		private ButtonGroup			mShowOnWebGroup;
		private JRadioButton		mShowOnWebYesButton;
		private JRadioButton		mShowOnWebNoButton;

		public ShowOnWebPanel() {
			mWebOptionsPanel = new WebOptionsPanel();
			mWebOptionsPanel.setVisible( false );

			JLabel showOnWebQuestion = new JLabel( "1) Do you want this " + mNodeTypeName +
					" displayed in the Web Interface for User Navigation?" );

			// Both labels are built once, so later changes to mNodeTypeName do not alter them.
			mShowOnWebYesButton = new JRadioButton( " Yes -- " + mNodeTypeName + " will be displayed for user navigation " );
			mShowOnWebNoButton = new JRadioButton( " No  -- " + mNodeTypeName + " will only be used by language rules " );

			mShowOnWebGroup = new ButtonGroup();
			mShowOnWebGroup.add( mShowOnWebYesButton );
			mShowOnWebGroup.add( mShowOnWebNoButton );

			mShowOnWebYesButton.addActionListener( this );
			mShowOnWebNoButton.addActionListener( this );

			GridBagLayout hpGridBag = new GridBagLayout();
			GridBagConstraints hpConstraints = new GridBagConstraints();

			setLayout( hpGridBag );

			hpConstraints.gridwidth = 1;
			hpConstraints.gridx = 0;
			hpConstraints.gridy = 0;
			hpConstraints.weightx = 0;
			hpConstraints.weighty = 0;
			hpConstraints.insets = new Insets( 0, 0, 5, 0 );
			hpConstraints.anchor = GridBagConstraints.NORTHWEST;
			hpConstraints.fill = GridBagConstraints.NONE;
			hpGridBag.setConstraints( showOnWebQuestion, hpConstraints );
			add( showOnWebQuestion );

			hpConstraints.gridwidth = 1;
			hpConstraints.gridx = 0;
			hpConstraints.gridy++;
			hpConstraints.weightx = 0;
			hpConstraints.weighty = 0;
			hpConstraints.insets = new Insets( 0, 10, 0, 0 );
			hpConstraints.anchor = GridBagConstraints.WEST;
			hpConstraints.fill = GridBagConstraints.NONE;
			hpGridBag.setConstraints( mShowOnWebYesButton, hpConstraints );
			add( mShowOnWebYesButton );

			hpConstraints.gridwidth = 1;
			hpConstraints.gridx = 0;
			hpConstraints.gridy++;
			hpConstraints.weightx = 0;
			hpConstraints.weighty = 0;
			hpConstraints.insets = new Insets( 0, 30, 0, 5 );
			hpConstraints.anchor = GridBagConstraints.NORTHWEST;
			hpConstraints.fill = GridBagConstraints.NONE;
			hpGridBag.setConstraints( mWebOptionsPanel, hpConstraints );
			add( mWebOptionsPanel );

			hpConstraints.gridwidth = 1;
			hpConstraints.gridx = 0;
			hpConstraints.gridy++;
			hpConstraints.weightx = 0;
			hpConstraints.weighty = 0;
			hpConstraints.insets = new Insets( 0, 10, 0, 0 );
			hpConstraints.anchor = GridBagConstraints.WEST;
			hpConstraints.fill = GridBagConstraints.NONE;
			hpGridBag.setConstraints( mShowOnWebNoButton, hpConstraints );
			add( mShowOnWebNoButton );
		}

		protected void setShowOnWeb( boolean pShowOnWeb ) {
			// The selection is set from code with this panel detached as listener, so only user
			// clicks reach actionPerformed.
			mShowOnWebYesButton.removeActionListener( this );
			mShowOnWebYesButton.setSelected( pShowOnWeb );
			mShowOnWebYesButton.addActionListener( this );

			mShowOnWebNoButton.removeActionListener( this );
			mShowOnWebNoButton.setSelected( !pShowOnWeb );
			mShowOnWebNoButton.addActionListener( this );

			// Loads the values from the current settings into the web options panel before it
			// becomes visible.
			mWebOptionsPanel.setSettings( mSettings );
			mWebOptionsPanel.setVisible( pShowOnWeb );
		}

		@Override
		public void actionPerformed( ActionEvent pEvent ) {
			Object source = pEvent.getSource();
			// Either button marks question 1 as answered on the facet, which lets validateControls
			// reveal question 2.
			if ( source == mShowOnWebYesButton ) {
				mSettings.setShowOnWeb( true );
				mUiFacet.setShowOnWebSet( true );
				mWebOptionsPanel.setVisible( true );
				validateControls();
			} else if ( source == mShowOnWebNoButton ) {
				mSettings.setShowOnWeb( false );
				mUiFacet.setShowOnWebSet( true );
				mWebOptionsPanel.setVisible( false );
				validateControls();
			}
			// Runs for any event source. It re-syncs both radio buttons and the options box with
			// what the settings now hold.
			setShowOnWeb( mSettings.showOnWeb() );
		}
	}

	/**
	 * Editor for the web display options, which are written straight into mSettings as each
	 * control changes.
	 */
	class WebOptionsPanel extends JPanel implements ActionListener {

		private static final long	serialVersionUID	= 8100L;
		private JCheckBox			mShowAtStartCheckBox;
		private JTextField			mFacetsBeforeMoreField;
		private JTextField			mInitialLevelsField;
		private JComboBox			mAnswerFacetsComboBox;

		public WebOptionsPanel() {
			// The initial values come from the constructor-time settings. setSettings overwrites
			// them when a facet is loaded.
			mShowAtStartCheckBox = new JCheckBox( "Show taxonomy before a question is asked." );
			mFacetsBeforeMoreField = new JTextField( 3 );
			mInitialLevelsField = new JTextField( 3 );
			mAnswerFacetsComboBox = new JComboBox();

			setBackground( mChildBgColor );

			JLabel webNavigationAreaLabel = new JLabel( " Navigation Area" );

			JLabel webAnswersAreaLabel = new JLabel( " Answers Area" );

			JLabel maxFacetsLabel = new JLabel( "Maximum number of subfacets displayed before 'more...' link: " );
			JLabel displayLevelsLabel = new JLabel( "Number of facet tree levels to initially display: " );

			mShowAtStartCheckBox.setSelected( mSettings.showAtStart() );
			mShowAtStartCheckBox.setBackground( mChildBgColor );
			mShowAtStartCheckBox.addActionListener( this );

			mFacetsBeforeMoreField.setHorizontalAlignment( SwingConstants.RIGHT );
			mFacetsBeforeMoreField.setText( String.valueOf( mSettings.getFacetsBeforeMore() ) );
			// The outer panel's focusLost turns leaving the field into an action event, so the
			// value is committed without pressing Enter.
			mFacetsBeforeMoreField.addFocusListener( EasyFacetSetupPanel.this );
			mFacetsBeforeMoreField.addActionListener( this );

			mInitialLevelsField.setHorizontalAlignment( SwingConstants.RIGHT );
			mInitialLevelsField.setText( String.valueOf( mSettings.getInitialLevels() ) );
			mInitialLevelsField.addFocusListener( EasyFacetSetupPanel.this );
			mInitialLevelsField.addActionListener( this );

			// The item indexes 0 to 2 are the stored answer option. setSettings selects by that
			// index and actionPerformed stores the selected index, so reordering these items
			// changes what existing settings mean. An option outside -1 to 2 makes
			// setSelectedIndex throw IllegalArgumentException.
			mAnswerFacetsComboBox.addItem( "no facets" );
			mAnswerFacetsComboBox.addItem( "only the first matching facet" );
			mAnswerFacetsComboBox.addItem( "all matching facets" );
			mAnswerFacetsComboBox.addActionListener( this );

			JPanel answerFacetsPanel = new JPanel();
			answerFacetsPanel.setBackground( mChildBgColor );
			answerFacetsPanel.setLayout( new FlowLayout() );
			answerFacetsPanel.add( new JLabel( "List" ) );
			answerFacetsPanel.add( mAnswerFacetsComboBox );
			answerFacetsPanel.add( new JLabel( "after each answer." ) );

			// Stays hidden until question 1 is answered Yes.
			setVisible( false );
			setBorder( BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), "Web Interface Settings",
					TitledBorder.CENTER, TitledBorder.TOP ) );

			GridBagLayout wopGridBag = new GridBagLayout();
			GridBagConstraints wopConstraints = new GridBagConstraints();

			setLayout( wopGridBag );

			wopConstraints.gridwidth = 2;
			wopConstraints.gridx = 0;
			wopConstraints.gridy = 0;
			wopConstraints.weightx = 0;
			wopConstraints.weighty = 0;
			wopConstraints.insets = new Insets( 0, 0, 5, 0 );
			wopConstraints.anchor = GridBagConstraints.NORTHWEST;
			wopConstraints.fill = GridBagConstraints.NONE;
			wopGridBag.setConstraints( webNavigationAreaLabel, wopConstraints );
			add( webNavigationAreaLabel );

			wopConstraints.gridwidth = 2;
			wopConstraints.gridx = 0;
			wopConstraints.gridy++;
			wopConstraints.weightx = 0;
			wopConstraints.weighty = 0;
			wopConstraints.insets = new Insets( 0, 20, 0, 0 );
			wopConstraints.anchor = GridBagConstraints.NORTHWEST;
			wopConstraints.fill = GridBagConstraints.NONE;
			wopGridBag.setConstraints( mShowAtStartCheckBox, wopConstraints );
			add( mShowAtStartCheckBox );

			wopConstraints.gridwidth = 1; // Do not make last column on next row for TextField.
			wopConstraints.gridx = 0;
			wopConstraints.gridy++;
			wopConstraints.weightx = 0;
			wopConstraints.weighty = 0;
			wopConstraints.insets = new Insets( 0, 22 + 1, 0, 0 );
			wopConstraints.anchor = GridBagConstraints.NORTHWEST;
			wopConstraints.fill = GridBagConstraints.NONE;
			wopGridBag.setConstraints( maxFacetsLabel, wopConstraints );
			add( maxFacetsLabel );

			wopConstraints.gridwidth = 1;
			wopConstraints.gridx = 1;
			wopConstraints.weightx = 0;
			wopConstraints.weighty = 0;
			wopConstraints.insets = new Insets( 0, 0, 0, 5 );
			wopConstraints.anchor = GridBagConstraints.NORTHWEST;
			wopConstraints.fill = GridBagConstraints.NONE;
			wopGridBag.setConstraints( mFacetsBeforeMoreField, wopConstraints );
			add( mFacetsBeforeMoreField );

			wopConstraints.gridwidth = 1; // Do not make last column on next row for TextField.
			wopConstraints.gridx = 0;
			wopConstraints.gridy++;
			wopConstraints.weightx = 0;
			wopConstraints.weighty = 0;
			wopConstraints.insets = new Insets( 0, 22 + 1, 0, 0 );
			wopConstraints.anchor = GridBagConstraints.NORTHWEST;
			wopConstraints.fill = GridBagConstraints.NONE;
			wopGridBag.setConstraints( displayLevelsLabel, wopConstraints );
			add( displayLevelsLabel );

			wopConstraints.gridwidth = 1;
			wopConstraints.gridx = 1;
			wopConstraints.weightx = 0;
			wopConstraints.weighty = 0;
			wopConstraints.insets = new Insets( 0, 0, 0, 5 );
			wopConstraints.anchor = GridBagConstraints.NORTHWEST;
			wopConstraints.fill = GridBagConstraints.NONE;
			wopGridBag.setConstraints( mInitialLevelsField, wopConstraints );
			add( mInitialLevelsField );

			wopConstraints.gridwidth = 2;
			wopConstraints.gridx = 0;
			wopConstraints.gridy++;
			wopConstraints.weightx = 0;
			wopConstraints.weighty = 0;
			wopConstraints.insets = new Insets( 2, 0, 5, 0 );
			wopConstraints.anchor = GridBagConstraints.NORTHWEST;
			wopConstraints.fill = GridBagConstraints.NONE;
			wopGridBag.setConstraints( webAnswersAreaLabel, wopConstraints );
			add( webAnswersAreaLabel );

			wopConstraints.gridwidth = 2;
			wopConstraints.gridx = 0;
			wopConstraints.gridy++;
			wopConstraints.weightx = 0;
			wopConstraints.weighty = 0;
			wopConstraints.insets = new Insets( 0, 20, 0, 0 );
			wopConstraints.anchor = GridBagConstraints.NORTHWEST;
			wopConstraints.fill = GridBagConstraints.NONE;
			wopGridBag.setConstraints( answerFacetsPanel, wopConstraints );
			add( answerFacetsPanel );
		}

		protected void setSettings( FacetSettings pSettings ) {
			// The show-at-start box applies only to a top facet. For other facets it is hidden,
			// and its stored value is left untouched.
			if ( pSettings.isTopFacet() ) {
				mShowAtStartCheckBox.setVisible( true );
				mShowAtStartCheckBox.removeActionListener( this );
				mShowAtStartCheckBox.setSelected( pSettings.showAtStart() );
				mShowAtStartCheckBox.addActionListener( this );
			} else {
				mShowAtStartCheckBox.setVisible( false );
			}

			// Each control is refreshed with this panel detached as listener, so loading settings
			// does not write back into them.
			mFacetsBeforeMoreField.removeActionListener( this );
			mFacetsBeforeMoreField.setText( String.valueOf( pSettings.getFacetsBeforeMore() ) );
			mFacetsBeforeMoreField.addActionListener( this );

			mInitialLevelsField.removeActionListener( this );
			mInitialLevelsField.setText( String.valueOf( pSettings.getInitialLevels() ) );
			mInitialLevelsField.addActionListener( this );

			mAnswerFacetsComboBox.removeActionListener( this );
			mAnswerFacetsComboBox.setSelectedIndex( pSettings.getAnswerOption() );
			mAnswerFacetsComboBox.addActionListener( this );
		}

		@Override
		public void actionPerformed( ActionEvent pEvent ) {
			Object source = pEvent.getSource();
			// Each control writes straight into mSettings. The text fields fire on Enter or
			// through focusLost.
			if ( source == mShowAtStartCheckBox ) {
				mSettings.setShowAtStart( mShowAtStartCheckBox.isSelected() );
			} else if ( source == mFacetsBeforeMoreField ) {
				String textValue = mFacetsBeforeMoreField.getText();
				try {
					// Any text that Integer.parseInt accepts is stored unchanged. For example,
					// "12" stores 12 and "-3" stores -3, while "12a" or blank text shows a warning
					// and restores the stored value.
					int facetsBeforeMore = Integer.parseInt( textValue );
					mSettings.setFacetsBeforeMore( facetsBeforeMore );
				} catch ( NumberFormatException e ) {
					JOptionPane.showMessageDialog( GUIKit.getWindow( mFacetsBeforeMoreField ),
							Resources.get( "OBCP_INVALID_INTEGER_MSG", new String[] { "Maximum Facets", textValue } ),
							Resources.get( "OBCP_INVALID_VALUE_TITLE" ), JOptionPane.WARNING_MESSAGE );
					mFacetsBeforeMoreField.setText( String.valueOf( mSettings.getFacetsBeforeMore() ) );
				}
			} else if ( source == mInitialLevelsField ) {
				String textValue = mInitialLevelsField.getText();
				try {
					int initialLevels = Integer.parseInt( textValue );
					mSettings.setInitialLevels( initialLevels );
				} catch ( NumberFormatException e ) {
					JOptionPane.showMessageDialog(
							GUIKit.getWindow( mInitialLevelsField ),
							Resources.get( "OBCP_INVALID_INTEGER_MSG",
									new String[] { "Initial Display Levels", textValue } ),
							Resources.get( "OBCP_INVALID_VALUE_TITLE" ), JOptionPane.WARNING_MESSAGE );
					mInitialLevelsField.setText( String.valueOf( mSettings.getInitialLevels() ) );
				}
			} else if ( source == mAnswerFacetsComboBox ) {
				// Stores the index of the selected item (0, 1 or 2), not its text.
				mSettings.setAnswerOption( mAnswerFacetsComboBox.getSelectedIndex() );
			}
		}
	}

	/**
	 * Question 2, shown once question 1 has been answered. For a top-level facet the No choice is
	 * locked out.
	 */
	class AutoGeneratePanel extends JPanel implements ActionListener {

		private static final long	serialVersionUID	= 8100L;

		private ButtonGroup			mAutoGenerateGroup;
		private JRadioButton		mAutoGenerateYesButton;
		private JRadioButton		mAutoGenerateNoButton;
		private JLabel				mAutoGenerateNoMessage;

		public AutoGeneratePanel() {
			setVisible( false );

			JLabel autoGenerateQuestion = new JLabel(
					"2) Do you want the system to generate a taxonomy hierarchy for this facet?" );

			mAutoGenerateYesButton = new JRadioButton(
					" Yes -- system will generate taxonomy hierarchy below this facet " );
			mAutoGenerateNoButton = new JRadioButton( " No  -- you will manually assign content to this facet " );
			// Shown only while the No button is disabled.
			mAutoGenerateNoMessage = new JLabel( "( Assignment options are not permitted on top-level facets! )" );

			mAutoGenerateGroup = new ButtonGroup();
			mAutoGenerateGroup.add( mAutoGenerateYesButton );
			mAutoGenerateGroup.add( mAutoGenerateNoButton );

			mAutoGenerateYesButton.addActionListener( this );
			mAutoGenerateNoButton.addActionListener( this );

			GridBagLayout hpGridBag = new GridBagLayout();
			GridBagConstraints hpConstraints = new GridBagConstraints();

			setLayout( hpGridBag );

			hpConstraints.gridwidth = 1;
			hpConstraints.gridx = 0;
			hpConstraints.gridy = 0;
			hpConstraints.weightx = 0;
			hpConstraints.weighty = 0;
			hpConstraints.insets = new Insets( 0, 0, 5, 0 );
			hpConstraints.anchor = GridBagConstraints.NORTHWEST;
			hpConstraints.fill = GridBagConstraints.NONE;
			hpGridBag.setConstraints( autoGenerateQuestion, hpConstraints );
			add( autoGenerateQuestion );

			hpConstraints.gridwidth = 1;
			hpConstraints.gridx = 0;
			hpConstraints.gridy++;
			hpConstraints.weightx = 0;
			hpConstraints.weighty = 0;
			hpConstraints.insets = new Insets( 0, 10, 0, 0 );
			hpConstraints.anchor = GridBagConstraints.WEST;
			hpConstraints.fill = GridBagConstraints.NONE;
			hpGridBag.setConstraints( mAutoGenerateYesButton, hpConstraints );
			add( mAutoGenerateYesButton );

			hpConstraints.gridwidth = 1;
			hpConstraints.gridx = 0;
			hpConstraints.gridy++;
			hpConstraints.weightx = 0;
			hpConstraints.weighty = 0;
			hpConstraints.insets = new Insets( 0, 10, 0, 0 );
			hpConstraints.anchor = GridBagConstraints.WEST;
			hpConstraints.fill = GridBagConstraints.NONE;
			hpGridBag.setConstraints( mAutoGenerateNoButton, hpConstraints );
			add( mAutoGenerateNoButton );

			hpConstraints.gridwidth = 1;
			hpConstraints.gridx = 0;
			hpConstraints.gridy++;
			hpConstraints.weightx = 0;
			hpConstraints.weighty = 0;
			hpConstraints.insets = new Insets( 0, 35, 0, 0 );
			hpConstraints.anchor = GridBagConstraints.WEST;
			hpConstraints.fill = GridBagConstraints.NONE;
			hpGridBag.setConstraints( mAutoGenerateNoMessage, hpConstraints );
			add( mAutoGenerateNoMessage );
		}

		protected void setAutoGenerate( boolean pAutoGenerate ) {
			// noDisabled is true only for a facet whose parent is null or not a Facet. In that
			// case Yes is forced on whatever the argument says. Example: a top facet with
			// pAutoGenerate false ends with Yes selected and No cleared and disabled. A null facet
			// leaves noDisabled false.
			boolean noDisabled = false;
			if ( mUiFacet != null ) {
				Facet facet = mUiFacet.getFacet();
				if ( facet != null ) {
					Object parent = facet.getParent();
					if ( ( parent == null ) || !( parent instanceof Facet ) ) {
						noDisabled = true;
					}
				}
			}

			mAutoGenerateYesButton.removeActionListener( this );
			mAutoGenerateYesButton.setSelected( noDisabled ? true : pAutoGenerate );
			mAutoGenerateYesButton.addActionListener( this );

			mAutoGenerateNoButton.removeActionListener( this );
			mAutoGenerateNoButton.setSelected( noDisabled ? false : !pAutoGenerate );
			mAutoGenerateNoButton.setEnabled( !noDisabled );
			mAutoGenerateNoButton.addActionListener( this );

			mAutoGenerateNoMessage.setVisible( noDisabled );
		}

		/**
		 * Unlike setAutoGenerate, disableNo and enableNo change only the enabled state and the
		 * message, never the selection.
		 */
		protected void disableNo() {
			mAutoGenerateNoButton.setEnabled( false );
			mAutoGenerateNoMessage.setVisible( true );
		}

		protected void enableNo() {
			mAutoGenerateNoButton.setEnabled( true );
			mAutoGenerateNoMessage.setVisible( false );
		}

		@Override
		public void actionPerformed( ActionEvent pEvent ) {
			Object source = pEvent.getSource();
			// Besides marking the question answered, this sets the facet's own autoGenerate flag.
			// validateControls treats either that flag or the settings flag as yes.
			if ( source == mAutoGenerateYesButton ) {
				mSettings.setAutoGenerate( true );
				mUiFacet.setAutoGenerateSet( true );
				mUiFacet.setAutoGenerate( true );
				validateControls();
			} else if ( source == mAutoGenerateNoButton ) {
				mSettings.setAutoGenerate( false );
				mUiFacet.setAutoGenerateSet( true );
				mUiFacet.setAutoGenerate( false );
				validateControls();
			}
		}
	}

	/**
	 * Question 3. Its Yes answer reveals the embedded DatabasePanel, which this constructor
	 * creates and stores in the outer field.
	 */
	class UseDatabasePanel extends JPanel implements ActionListener {

		private static final long	serialVersionUID	= 8100L;

		private ButtonGroup			mUseDatabaseGroup;
		private JRadioButton		mUseDatabaseYesButton;
		private JRadioButton		mUseDatabaseNoButton;

		public UseDatabasePanel() {
			setVisible( false );

			mDatabasePanel = new DatabasePanel();
			// Visibility starts from the constructor-time settings. setUseDatabase and the button
			// handlers reset it later.
			mDatabasePanel.setVisible( mSettings.useDatabase() );

			JLabel showOnWebQuestion = new JLabel( "3) Is the content to be classified in a database?" );

			mUseDatabaseYesButton = new JRadioButton( " Yes -- content is in a database table " );

			mUseDatabaseNoButton = new JRadioButton(
					" No  -- content is in one or more collections or other documents " );

			mUseDatabaseGroup = new ButtonGroup();
			mUseDatabaseGroup.add( mUseDatabaseYesButton );
			mUseDatabaseGroup.add( mUseDatabaseNoButton );

			mUseDatabaseYesButton.addActionListener( this );
			mUseDatabaseNoButton.addActionListener( this );

			GridBagLayout hpGridBag = new GridBagLayout();
			GridBagConstraints hpConstraints = new GridBagConstraints();

			setLayout( hpGridBag );

			hpConstraints.gridwidth = 1;
			hpConstraints.gridx = 0;
			hpConstraints.gridy = 0;
			hpConstraints.weightx = 0;
			hpConstraints.weighty = 0;
			hpConstraints.insets = new Insets( 0, 0, 5, 0 );
			hpConstraints.anchor = GridBagConstraints.NORTHWEST;
			hpConstraints.fill = GridBagConstraints.NONE;
			hpGridBag.setConstraints( showOnWebQuestion, hpConstraints );
			add( showOnWebQuestion );

			hpConstraints.gridwidth = 1;
			hpConstraints.gridx = 0;
			hpConstraints.gridy++;
			hpConstraints.weightx = 0;
			hpConstraints.weighty = 0;
			hpConstraints.insets = new Insets( 0, 10, 0, 0 );
			hpConstraints.anchor = GridBagConstraints.WEST;
			hpConstraints.fill = GridBagConstraints.NONE;
			hpGridBag.setConstraints( mUseDatabaseYesButton, hpConstraints );
			add( mUseDatabaseYesButton );

			hpConstraints.gridwidth = 1;
			hpConstraints.gridx = 0;
			hpConstraints.gridy++;
			hpConstraints.weightx = 0;
			hpConstraints.weighty = 0;
			hpConstraints.insets = new Insets( 0, 30, 0, 5 );
			hpConstraints.anchor = GridBagConstraints.NORTHWEST;
			hpConstraints.fill = GridBagConstraints.NONE;
			hpGridBag.setConstraints( mDatabasePanel, hpConstraints );
			add( mDatabasePanel );

			hpConstraints.gridwidth = 1;
			hpConstraints.gridx = 0;
			hpConstraints.gridy++;
			hpConstraints.weightx = 0;
			hpConstraints.weighty = 0;
			hpConstraints.insets = new Insets( 0, 10, 0, 0 );
			hpConstraints.anchor = GridBagConstraints.WEST;
			hpConstraints.fill = GridBagConstraints.NONE;
			hpGridBag.setConstraints( mUseDatabaseNoButton, hpConstraints );
			add( mUseDatabaseNoButton );
		}

		public boolean isTableSelected() {
			return mDatabasePanel.isTableSelected();
		}

		protected void setUseDatabase( boolean pUseDatabase ) {
			mUseDatabaseYesButton.removeActionListener( this );
			mUseDatabaseYesButton.setSelected( pUseDatabase );
			mUseDatabaseYesButton.addActionListener( this );

			mUseDatabaseNoButton.removeActionListener( this );
			mUseDatabaseNoButton.setSelected( !pUseDatabase );
			mUseDatabaseNoButton.addActionListener( this );

			// The table name is set before visibility changes. For a non-null name,
			// DatabasePanel.setTableName itself runs validateControls.
			mDatabasePanel.setTableName( mSettings.getTableName() );
			mDatabasePanel.setVisible( pUseDatabase );
		}

		@Override
		public void actionPerformed( ActionEvent pEvent ) {
			Object source = pEvent.getSource();
			// Yes also shows the table chooser, but the database options panel waits in
			// validateControls until a table is selected.
			if ( source == mUseDatabaseYesButton ) {
				mSettings.setUseDatabase( true );
				mUiFacet.setUseDatabaseSet( true );
				mUiFacet.setUseDatabase( true );
				mDatabasePanel.setVisible( true );
				validateControls();
			} else if ( source == mUseDatabaseNoButton ) {
				mSettings.setUseDatabase( false );
				mUiFacet.setUseDatabaseSet( true );
				mUiFacet.setUseDatabase( false );
				mDatabasePanel.setVisible( false );
				validateControls();
			}
		}
	}

	/**
	 * Lets the user choose a schema table and supplies the chosen table's column names, optionally
	 * filtered by date or numeric type.
	 */
	class DatabasePanel extends JPanel implements ActionListener {

		private static final long	serialVersionUID	= 8100L;

		private JComboBox			mDatabaseTableComboBox;

		private Schema				mSchema;

		/**
		 * Caches one NavigationDB per table name. Entries are created on first use in the column
		 * lookups and are not removed here.
		 */
		private HashMap				mTableDatabaseMap;

		public DatabasePanel() {
			try {
				// If loading the schema fails, the error goes to Kit.handleProgramException,
				// mSchema stays null, and the combo offers only the empty entry.
				mSchema = Execution.context().structuredData().getSchemas();
			} catch ( Exception ex ) {
				Kit.handleProgramException( ex );
			}

			mTableDatabaseMap = new HashMap();

			setVisible( false );

			setBorder( BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), "Database Content Settings",
					TitledBorder.CENTER, TitledBorder.TOP ) );

			JComboBox databaseTableComboBox = new JComboBox();
			// Index 0 is the blank entry meaning no table. isTableSelected and the null case of
			// setTableName both rely on it being first.
			databaseTableComboBox.addItem( "" );
			if ( mSchema != null ) {
				Set tables = mSchema.getTables();
				if ( tables != null ) {
					Iterator i = tables.iterator();
					while ( i.hasNext() ) {
						// Tables appear in the iteration order of the schema's set.
						databaseTableComboBox.addItem( i.next() );
					}
				}
			}
			mDatabaseTableComboBox = databaseTableComboBox;
			mDatabaseTableComboBox.addActionListener( this );

			JPanel databaseTablePanel = new JPanel();
			databaseTablePanel.setLayout( new FlowLayout() );
			databaseTablePanel.add( new JLabel( "Select the database table to use: " ) );
			databaseTablePanel.add( databaseTableComboBox );

			setBackground( mChildBgColor );
			databaseTablePanel.setBackground( mChildBgColor );

			GridBagLayout gridBag = new GridBagLayout();
			GridBagConstraints constraints = new GridBagConstraints();

			setLayout( gridBag );

			constraints.gridwidth = 2;
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.weightx = 0;
			constraints.weighty = 0;
			constraints.insets = new Insets( 0, 0, 5, 0 );
			constraints.anchor = GridBagConstraints.NORTHWEST;
			constraints.fill = GridBagConstraints.NONE;
			gridBag.setConstraints( databaseTablePanel, constraints );
			add( databaseTablePanel );
		}

		protected void setTableName( String pTableName ) {
			if ( pTableName != null ) {
				// The listener is removed so that selecting an item from code does not trigger
				// actionPerformed again. A null name selects the empty entry.
				mDatabaseTableComboBox.removeActionListener( this );
				// For an uneditable combo, a name that is not in the list leaves the current
				// selection unchanged.
				mDatabaseTableComboBox.setSelectedItem( pTableName );
				mAutoDatabaseOptionsPanel.tableChanged();
				// This can re-enter validateControls while setUiFacet is still in progress.
				validateControls();
				mDatabaseTableComboBox.addActionListener( this );
			} else {
				mDatabaseTableComboBox.removeActionListener( this );
				mDatabaseTableComboBox.setSelectedIndex( 0 );
				mDatabaseTableComboBox.addActionListener( this );
			}
		}

		public boolean isTableSelected() {
			boolean tableIsSelected = false;
			// A table counts as selected only when the selected item is something other than the
			// blank first entry.
			if ( ( mDatabaseTableComboBox != null ) && ( mDatabaseTableComboBox.getItemCount() > 0 ) &&
					!mDatabaseTableComboBox.getSelectedItem().equals( "" ) ) {
				tableIsSelected = true;
			}
			return tableIsSelected;
		}

		public String getSelectedTableName() {
			return isTableSelected() ? (String)mDatabaseTableComboBox.getSelectedItem() : null;
		}

		public Set getTableColumnNames( int pDataType ) {
			Set columnNames = null;
			String selectedTable = getSelectedTableName();
			if ( ( selectedTable != null ) && ( mSchema != null ) ) {
				// Reuses the cached NavigationDB for this table, creating and storing one on the
				// first call.
				NavigationDB tableDB = (NavigationDB)mTableDatabaseMap.get( selectedTable );
				if ( tableDB == null ) {
					tableDB = new NavigationDB( mSchema, selectedTable );
					mTableDatabaseMap.put( selectedTable, tableDB );
				}
				if ( tableDB != null ) {
					try {
						String tableName = mSchema.getDatasourceTable( selectedTable );
						// The always-false condition returns no rows while still describing the
						// table's columns, so no data is read.
						String sqlCommand = "SELECT * FROM " + tableName + " where 1 = 0";
						PreparedStatement ps = tableDB.getPS( sqlCommand );
						// If no statement is available, the result is null.
						if ( ps == null ) {
							return columnNames;
						}
						ps.executeQuery();
						ResultSetMetaData meta = ps.getMetaData();
						if ( meta != null ) {
							int columnCount = meta.getColumnCount();
							// JDBC column indexes start at 1. Names are trimmed before they are
							// added.
							for ( int i = 1; i <= columnCount; i++ ) {
								boolean addColumn = false;
								String columnName = meta.getColumnName( i ).trim();
								// With NUMERIC_TYPE, a column reported as Types.INTEGER is added
								// and one reported as Types.VARCHAR is skipped. With DATE_TYPE,
								// only DATE, TIME and TIMESTAMP columns pass.
								if ( pDataType == ALL_TYPES ) {
									addColumn = true;
								} else {
									int columnType = meta.getColumnType( i );
									if ( pDataType == NUMERIC_TYPE ) {
										switch ( columnType ) {
											case Types.BIGINT:
											case Types.BIT:
											case Types.DECIMAL:
											case Types.DOUBLE:
											case Types.FLOAT:
											case Types.INTEGER:
											case Types.NUMERIC:
											case Types.REAL:
											case Types.SMALLINT:
											case Types.TINYINT:
												addColumn = true;
												break;
										}
									} else if ( pDataType == DATE_TYPE ) {
										switch ( columnType ) {
											case Types.DATE:
											case Types.TIME:
											case Types.TIMESTAMP:
												addColumn = true;
												break;
										}
									}
								}
								if ( addColumn ) {
									// The TreeSet is created lazily. It keeps names sorted and
									// drops duplicates, so the method returns null instead of an
									// empty set when nothing matches.
									if ( columnNames == null ) {
										columnNames = new TreeSet();
									}
									columnNames.add( columnName );
								}
							}
						} else {
							// Without metadata, the user is warned and the catalog-query method is
							// tried instead.
							JOptionPane.showMessageDialog(
									GUIKit.getWindow( mDatabaseTableComboBox ),
									Resources.get( "NAVIGATION_NO_METADATA_MSG", new String[] { tableName,
											selectedTable } ), Resources.get( "NAVIGATION_NO_METADATA_TITLE" ),
									JOptionPane.WARNING_MESSAGE );
							return oldGetTableColumnNames( pDataType );
						}
					} catch ( Exception ex ) {
						String message = ex.getMessage();
						// An exception whose message starts with this code falls back to the
						// catalog query. Any other exception is reported through Kit, and whatever
						// names were gathered before it, possibly null, is returned.
						if ( ( message != null ) && message.startsWith( "ORA-01003" ) ) {
							return oldGetTableColumnNames( pDataType );
						}
						Kit.handleProgramException( ex );
					}
				}
			}
			return columnNames;
		}

		/**
		 * Reads column names from a catalog query chosen by the database kind NavigationDB
		 * reports. Each row's type name is matched as text instead of using JDBC type codes.
		 */
		public Set oldGetTableColumnNames( int pDataType ) {
			Set columnNames = null;
			String selectedTable = getSelectedTableName();
			if ( ( selectedTable != null ) && ( mSchema != null ) ) {
				selectedTable = selectedTable.intern();
				NavigationDB tableDB = (NavigationDB)mTableDatabaseMap.get( selectedTable );
				if ( tableDB == null ) {
					tableDB = new NavigationDB( mSchema, selectedTable );
					mTableDatabaseMap.put( selectedTable, tableDB );
				}
				if ( tableDB != null ) {
					boolean isMSSQL = tableDB.isMSSQL();
					boolean isMySQL = tableDB.isMySQL();
					boolean isOracle = tableDB.isOracle();

					String tableName = mSchema.getDatasourceTable( selectedTable );

					String sqlCommand = null;
					// If none of the three kinds applies, sqlCommand stays null and the method
					// returns null.
					if ( isMSSQL ) {
						sqlCommand = "select column_name, data_type from INFORMATION_SCHEMA.COLUMNS where table_name=?";
					} else if ( isMySQL ) {
						sqlCommand = "show columns from " + tableName;
					} else if ( isOracle ) {
						sqlCommand = "select column_name, data_type from user_tab_columns where table_name=?";
					}

					if ( sqlCommand != null ) {
						try {
							PreparedStatement ps = tableDB.getPS( sqlCommand );
							// The isMySQL branch embeds the table name in the statement text. The
							// other two branches bind it to the single parameter.
							if ( !isMySQL ) {
								ps.setString( 1, tableName );
							}
							ResultSet rs = ps.executeQuery();
							int i = 0;
							while ( rs.next() ) {
								String columnName = null;
								if ( isMSSQL ) {
									String dataType = rs.getString( 2 );
									// This branch compares the type name exactly as returned,
									// without lowercasing, so "numeric" matches but "NUMERIC"
									// would not.
									if ( ( pDataType == ALL_TYPES ) ||
											( ( pDataType == NUMERIC_TYPE ) &&
													( dataType.equals( "numeric" ) || dataType.equals( "decimal" ) || dataType
															.equals( "integer" ) ) ) ||
											( ( pDataType == DATE_TYPE ) && dataType.equals( "datetime" ) ) ) {
										columnName = rs.getString( 1 );
									}
								} else if ( isMySQL ) {
									// Type names are lowercased and matched by prefix for
									// integers. For example, "INT(11)" becomes "int(11)", which
									// starts with "int" and counts as numeric.
									String dataType = rs.getString( 2 ).toLowerCase();
									if ( ( pDataType == ALL_TYPES ) ||
											( ( pDataType == NUMERIC_TYPE ) &&
													( dataType.equals( "numeric" ) || dataType.startsWith( "int" ) ) ) ||
											( ( pDataType == DATE_TYPE ) && dataType.equals( "datetime" ) ) ) {
										columnName = rs.getString( 1 );
									}
								} else if ( isOracle ) {
									// Lowercased prefixes are used here too. For example,
									// "NUMBER(10)" counts as numeric, and "TIMESTAMP(6)" counts as
									// a date.
									String dataType = rs.getString( 2 ).toLowerCase();
									if ( ( pDataType == ALL_TYPES ) ||
											( ( pDataType == NUMERIC_TYPE ) &&
													( dataType.startsWith( "number" ) || dataType.equals( "integer" ) ) ) ||
											( ( pDataType == DATE_TYPE ) &&
													( dataType.startsWith( "date" ) || dataType
															.startsWith( "timestamp" ) ) ) ) {
										columnName = rs.getString( 1 );
									}
								}
								if ( columnName != null ) {
									if ( columnNames == null ) {
										columnNames = new TreeSet();
									}
									columnNames.add( columnName );
								}
								i++;
							}
							if ( rs != null ) {
								rs.close();
							}
						} catch ( Exception ex ) {
							Kit.handleProgramException( ex );
						}
					}
				}
			}
			return columnNames;
		}

		@Override
		public void actionPerformed( ActionEvent pEvent ) {
			Object source = pEvent.getSource();
			if ( source == mDatabaseTableComboBox ) {
				try {
					// The work is queued to run after the current event finishes. The runnable
					// stores the selected table in the settings, notifies the auto database panel,
					// reloads both database options panels and recomputes visibility.
					SwingUtilities.invokeLater( new Runnable() {
						@Override
						public void run() {
							// NavigationFrame.getInstance must return a frame here. The wait
							// cursor is set and reset within this one runnable.
							Container window = NavigationFrame.getInstance().getContentPane();
							window.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
							mSettings.setTableName( (String)mDatabaseTableComboBox.getSelectedItem() );
							mAutoDatabaseOptionsPanel.tableChanged();
							mAutoDatabaseOptionsPanel.setSettings( mSettings );
							mManualDatabaseOptionsPanel.setSettings( mSettings );
							validateControls();
							window.setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
						}
					} );
				} catch ( Exception ex ) {
					ex.printStackTrace();
				}
			}
		}
	}
}
