package com.renrevia.workbench.language.search;

import com.renrevia.dictionary.intents.Answer;
import com.renrevia.dictionary.intents.GenericAnswer;
import com.renrevia.dictionary.intents.Translatable;
import com.renrevia.dictionary.ontology.OntologyAttribute;
import com.renrevia.dictionary.ontology.OntologyRelation;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.dictionary.rules.userdata.AliasList;
import com.renrevia.dictionary.rules.userdata.Profile;
import com.renrevia.infra.Execution;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainAttributes;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.userdata.domain.NameFindExpression;
import com.renrevia.userdata.find.AndFindExpression;
import com.renrevia.userdata.find.FindExpression;
import com.renrevia.userdata.find.FindFactory;
import com.renrevia.userdata.find.Operator;
import com.renrevia.userdata.find.UserDataAttribute;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.StatusTask;
import com.renrevia.workbench.gui.CutAndPasteField;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.gui.WorkbenchHelpBroker;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.DictionaryUtilities;
import com.renrevia.workbench.language.DisplayTypes;
import com.renrevia.workbench.language.DomainDataObjectFrame;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.Validate;

import gnu.trove.TIntObjectHashMap;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public class SearchFrame extends JInternalFrame {
    // The default width, in pixels, of a search window
    private static final int FRAME_WIDTH = 475;

    private static SearchFrame sSearchFrame = null;

    private JButton mFindButton = new JButton( Resources.get( "FIND_BUTTON_LABEL" ) );
    private JButton mClearButton = new JButton( Resources.get( "BUTTON_CLEAR" ) );
    private JCheckBox mDomainListCB = new JCheckBox( Resources.get( "FIND_RESTRICT_TO_DOMAINLIST" ) );

    // Labels to be displayed
    private WLabel type_blurb = new WLabel( Resources.get( "FIND_RADIO_BUTTON_PROMPT" ) );
    private WLabel general_blurb = new WLabel( Resources.get( "FIND_CRITERION_PROMPT" ) );

    private WLabel general_banner = new WLabel( Resources.get( "FIND_GENERAL_HEADER" ) + ':' );
    private WLabel aliaslist_banner = new WLabel( Resources.get( "FIND_ALIASLIST_HEADER" ) + ':' );
    private WLabel answer_banner = new WLabel( Resources.get( "FIND_ANSWER_HEADER" ) + ':' );
    private WLabel cluster_banner = new WLabel( Resources.get( "FIND_CLUSTER_HEADER" ) + ':' );
    private WLabel concept_banner = new WLabel( Resources.get( "FIND_CONCEPT_HEADER" ) + ':' );
    private WLabel exception_list_banner = new WLabel( Resources.get( "FIND_EXCEPTION_LIST_HEADER" ) + ':' );
    private WLabel hierarchy_banner = new WLabel( Resources.get( "FIND_HIERARCHY_HEADER" ) + ':' );
    private WLabel intent_banner = new WLabel( Resources.get( "FIND_INTENT_HEADER" ) + ':' );
    private WLabel profile_banner = new WLabel( Resources.get( "FIND_PROFILE_HEADER" ) + ':' );
    private WLabel rule_banner = new WLabel( Resources.get( "FIND_RULE_HEADER" ) + ':' );
    private WLabel spellcheck_list_banner = new WLabel( Resources.get( "FIND_SPELLCHECK_LIST_HEADER" ) + ':' );
    private WLabel template_banner = new WLabel( Resources.get( "FIND_TEMPLATE_HEADER" ) + ':' );

    private JPanel mRadioButtonPanel = new JPanel();

    // A list of all created radio buttons--used to know which are selected
    private ArrayList mTypeButtonList = new ArrayList();
    // The button group that controls the radio buttons.
    ButtonGroup mTypeButtonGroup = new ButtonGroup();

    // Long list of components
    JPanel mMainPanel = new JPanel();
    GridBagLayout mGridBag = new GridBagLayout();
    GridBagConstraints mConstraints = new GridBagConstraints();


    // Maps search types to their banner labels
    TIntObjectHashMap mTypeBannerMap = new TIntObjectHashMap();
    // Maps search types to their search criteria
    TIntObjectHashMap mTypeSCMap = createTypeHash();


    public SearchFrame() throws Exception {

        super( Resources.get( "FIND_FRAME_TITLE" ), true, true, false, true );

        this.setFrameIcon( GUIKit.icon( "FIND_SMALL" ) );

        mMainPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );

        // Map each search type to its banner; 100 is the general type
        mTypeBannerMap.put( DisplayTypes.GENERAL, general_banner );
        // The keys must match the type codes used in createTypeHash and SEARCHABLE_OBJECTS.
        // showType and addCriteria cast the banner without a null check.
        mTypeBannerMap.put( DisplayTypes.CLUSTER, cluster_banner );
        mTypeBannerMap.put( DisplayTypes.CONCEPT, concept_banner );
        mTypeBannerMap.put( DisplayTypes.ALIASLIST, aliaslist_banner );
        mTypeBannerMap.put( DisplayTypes.GENERIC_ANSWER, answer_banner );
        mTypeBannerMap.put( DisplayTypes.EXCEPTION_LIST, exception_list_banner );
        mTypeBannerMap.put( DisplayTypes.HIERARCHY, hierarchy_banner );
        mTypeBannerMap.put( DisplayTypes.INTENT, intent_banner );
        mTypeBannerMap.put( DisplayTypes.PROFILE, profile_banner );
        mTypeBannerMap.put( DisplayTypes.RULE, rule_banner );
        mTypeBannerMap.put( DisplayTypes.SPELLCHECK_LIST, spellcheck_list_banner );
        mTypeBannerMap.put( DisplayTypes.TEMPLATE, template_banner );

        /* Turn on Help for this frame */
        WorkbenchHelpBroker helpBroker = WorkbenchHelpBroker.getInstance();
        if( helpBroker != null ) {
            helpBroker.enableHelp( this, "O1232" );
        }

        // The gridbag and constraints needed to layout the find and clear buttons
        GridBagLayout bpGridBag = new GridBagLayout();
        GridBagConstraints bpConstraints = new GridBagConstraints();
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout( bpGridBag );
        // Add buttons to panel

        bpConstraints.gridx = 0;
        bpConstraints.gridy = 0;

        bpConstraints.anchor = GridBagConstraints.WEST;
        bpConstraints.fill = GridBagConstraints.NONE;
        bpGridBag.setConstraints( mDomainListCB, bpConstraints );
        buttonPanel.add( mDomainListCB );
        JLabel spacer1 = new JLabel( "      " );
        bpConstraints.gridx++;
        bpConstraints.anchor = GridBagConstraints.NORTH;
        bpConstraints.fill = GridBagConstraints.HORIZONTAL;
        bpGridBag.setConstraints( spacer1, bpConstraints );
        buttonPanel.add( spacer1 );
        bpConstraints.gridx++;
        bpConstraints.weightx = 1.0;
        bpConstraints.anchor = GridBagConstraints.EAST;
        bpConstraints.fill = GridBagConstraints.NONE;
        bpGridBag.setConstraints( mClearButton, bpConstraints );
        buttonPanel.add( mClearButton );
        JLabel spacer2 = new JLabel( "      " );
        bpConstraints.gridx++;
        bpConstraints.weightx = 0.0;
        bpConstraints.anchor = GridBagConstraints.NORTH;
        bpConstraints.fill = GridBagConstraints.NONE;
        bpGridBag.setConstraints( spacer2, bpConstraints );
        buttonPanel.add( spacer2 );


        bpConstraints.gridx++;
        bpConstraints.anchor = GridBagConstraints.EAST;
        bpConstraints.fill = GridBagConstraints.NONE;
        bpGridBag.setConstraints( mFindButton, bpConstraints );
        buttonPanel.add( mFindButton );

        // Create the action listener to clear the search options
        mClearButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                // Clearing covers every type's criteria, including the hidden ones, so no hidden
                // value can affect the next search.
                for( int i = 0; i < DisplayTypes.SEARCHABLE_OBJECTS.length; i++ ) {
                    int type = DisplayTypes.SEARCHABLE_OBJECTS[i];
                    SearchCriterion[] criterionArray = (SearchCriterion[])mTypeSCMap.get( type );
                    for( int j = 0; j < criterionArray.length; j++ )
                        criterionArray[j].clear();
                }
            }
        } );

        // Action listener for searching 
        ActionListener startSearch = new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                // The search runs as a StatusTask, which the user can cancel. runSearch checks for
                // cancellation through checkStatus.
                StatusTask task =
                    new StatusTask( LEKSKit.STATUS, false ) {
                        public void task() throws Exception {
                            requestSearch();
                        }
                    };
                task.go();
            }
        };
        mFindButton.addActionListener( startSearch );
        mFindButton.setToolTipText( Resources.get( "FIND_BUTTON_TOOLTIP" ) );

        // Go through the Map of search criteria and for each of the text entry components
        // add an ActionListener to start a new search on <return>.
        // This is done last so that the Listener will be called after all others.
        for( int i = 0; i < DisplayTypes.SEARCHABLE_OBJECTS.length; i++ ) {
            int type = DisplayTypes.SEARCHABLE_OBJECTS[i];
            SearchCriterion[] criterionArray = (SearchCriterion[])mTypeSCMap.get( type );
            for( int j = 0; j < criterionArray.length; j++ ) {
                SearchCriterion sc = criterionArray[j];
                // Only text-field data holders start a search on Enter. Pickers and other
                // components do not.
                if( sc.getDataHolder() instanceof CutAndPasteField ) {
                    CutAndPasteField text_field = (CutAndPasteField)sc.getDataHolder();
                    text_field.addActionListener( startSearch );
                }
            }
        }

        addInternalFrameListener( new InternalFrameListener() {
            public void internalFrameActivated( InternalFrameEvent e ) {
                try {
                    // A veto is ignored, leaving the frame in whatever state it was in.
                    setMaximum( false ); // Force the frame to unmaximize, even if
                    // a maximized frame is being deselected
                } catch( java.beans.PropertyVetoException pve ) {
                }
            }

            public void internalFrameClosed( InternalFrameEvent e ) {
            }

            public void internalFrameClosing( InternalFrameEvent e ) {
            }

            public void internalFrameDeactivated( InternalFrameEvent e ) {
            }

            public void internalFrameDeiconified( InternalFrameEvent e ) {
            }

            public void internalFrameIconified( InternalFrameEvent e ) {
            }

            public void internalFrameOpened( InternalFrameEvent e ) {
            }

        } ); // end internalFrameListener code

        setDefaultCloseOperation( JInternalFrame.DISPOSE_ON_CLOSE );

        Insets insets = new Insets( 0, 0, 0, 1 );

        createRadioButtons();

        general_banner.setFont( Kit.BOLD_FONT_12 );

        rule_banner.setFont( Kit.BOLD_FONT_12 );
        rule_banner.setIcon( DisplayTypes.getIcon( DisplayTypes.RULE, false ) );
        concept_banner.setFont( Kit.BOLD_FONT_12 );
        concept_banner.setIcon( DisplayTypes.getIcon( DisplayTypes.CONCEPT, false ) );
        cluster_banner.setFont( Kit.BOLD_FONT_12 );
        cluster_banner.setIcon( DisplayTypes.getIcon( DisplayTypes.CLUSTER, false ) );
        aliaslist_banner.setFont( Kit.BOLD_FONT_12 );
        aliaslist_banner.setIcon( DisplayTypes.getIcon( DisplayTypes.ALIASLIST, false ) );
        exception_list_banner.setFont( Kit.BOLD_FONT_12 );
        exception_list_banner.setIcon( DisplayTypes.getIcon( DisplayTypes.EXCEPTION_LIST, false ) );
        spellcheck_list_banner.setFont( Kit.BOLD_FONT_12 );
        spellcheck_list_banner.setIcon( DisplayTypes.getIcon( DisplayTypes.SPELLCHECK_LIST, false ) );
        hierarchy_banner.setFont( Kit.BOLD_FONT_12 );
        hierarchy_banner.setIcon( DisplayTypes.getIcon( DisplayTypes.HIERARCHY, false ) );
        intent_banner.setFont( Kit.BOLD_FONT_12 );
        intent_banner.setIcon( DisplayTypes.getIcon( DisplayTypes.INTENT, false ) );
        answer_banner.setFont( Kit.BOLD_FONT_12 );
        // The answer banner uses icon 6, although its type key is 5.
        answer_banner.setIcon( DisplayTypes.getIcon( DisplayTypes.ANSWER, false ) );
        template_banner.setFont( Kit.BOLD_FONT_12 );
        template_banner.setIcon( DisplayTypes.getIcon( DisplayTypes.TEMPLATE, false ) );
        profile_banner.setFont( Kit.BOLD_FONT_12 );
        profile_banner.setIcon( DisplayTypes.getIcon( DisplayTypes.PROFILE, false ) );

        mMainPanel.setLayout( mGridBag );

        // Create the general rule blurb

        mConstraints.gridx = 0;
        mConstraints.gridy = 0;
        mConstraints.gridwidth = 3;
        mConstraints.insets = new Insets( 2, 5, 2, 5 );
        // Row 0 is skipped, so the layout starts at row 1.
        ++mConstraints.gridy;                               // Second line
        mConstraints.anchor = GridBagConstraints.NORTHWEST;
        mGridBag.setConstraints( type_blurb, mConstraints );
        mMainPanel.add( type_blurb );
        mConstraints.insets = new Insets( 0, 0, 0, 0 );
        ++mConstraints.gridy;                               // Third line
        mConstraints.anchor = GridBagConstraints.CENTER;
        mGridBag.setConstraints( mRadioButtonPanel, mConstraints );
        mMainPanel.add( mRadioButtonPanel );

        mConstraints.insets = new Insets( 2, 5, 2, 5 );
        mConstraints.anchor = GridBagConstraints.NORTHWEST;
        ++mConstraints.gridy;                               // Fourth line
        mGridBag.setConstraints( general_blurb, mConstraints );
        mMainPanel.add( general_blurb );
        mConstraints.insets = new Insets( 0, 0, 0, 0 );

        // Add the criteria for each search type

        addCriteria();

        // Add buttons to panel
        ++mConstraints.gridy;
        mConstraints.gridx = 0;
        mConstraints.gridwidth = 3;
        mConstraints.weightx = 1.0;
        mConstraints.anchor = GridBagConstraints.EAST;
        mConstraints.fill = GridBagConstraints.HORIZONTAL;
        mGridBag.setConstraints( buttonPanel, mConstraints );
        mMainPanel.add( buttonPanel );

        // Add main contents panel
        this.getContentPane().add( mMainPanel );

        this.pack();
        // The height comes from pack, while the width is fixed so that changing type does not
        // resize the frame sideways.
        this.setSize( FRAME_WIDTH, getHeight() );

        try {
            setMaximum( false );
        } // Force the frame to unmaximize
        catch( PropertyVetoException e ) {
        }


        addMouseListener( new MouseAdapter() {

            // Entering or clicking this frame hides any open domain picker frames, although they
            // stay on the desktop.
            public void mouseEntered( MouseEvent e ) {
                closePickers();
            }


            public void mousePressed( MouseEvent e ) {
                closePickers();
            }
        } );


        // Keep the frame from being moved above the top of the desktop
        addComponentListener( new ComponentAdapter() {

            public void componentMoved( ComponentEvent pEvent ) {
                Point location = getLocation();
                // Only the top edge is clamped. Moving left, right or down is not restricted.
                if( location.y < 0 ) {
                    location.y = 0;
                    setLocation( location );
                }
            }
        } );

        // The last SearchFrame built becomes the instance returned by getInstance, even after it
        // is disposed.
        sSearchFrame = this;
    }


    /**
     * Close any open Domain Pickers.
     */
    private void closePickers() {
        JInternalFrame[] openFrames = LEKSKit.DESKTOP.getAllFrames();
        if( openFrames != null ) {
            JInternalFrame frame;
            for( int i = 0; i < openFrames.length; i++ ) {
                frame = openFrames[i];
                if( frame instanceof DomainPicker.DomainFrame ) {
                    frame.setVisible( false );
                }
            }
        }
    }


    /**
     * Create a radio button for each searchable type.
     **/
    private void createRadioButtons() {
        JRadioButton rbutton;

        Insets insets = new Insets( 0, 0, 0, 1 );

        mRadioButtonPanel.setLayout( new GridLayout( 0, 3 ) );

        // Generate radio buttons for the search types and group them
        for( int j = 0; j < DisplayTypes.SEARCHABLE_OBJECTS.length; j++ ) {
            final int type = DisplayTypes.SEARCHABLE_OBJECTS[j];
            rbutton =
                new JRadioButton( DisplayTypes.getTitle( type ) ) {
                    // Always reporting focusable lets the buttons take keyboard focus.
                    public boolean isFocusable() {
                        return true;
                    }
                };
            // The general type starts selected to match the showType(100) call below.
            if( type == DisplayTypes.GENERAL ) {
                rbutton.setSelected( true );
            }
            rbutton.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e ) {
                    showType( type );
                }
            } );
            rbutton.setToolTipText( DisplayTypes.getTitle( type ) );
            rbutton.setMargin( insets );
            mTypeButtonList.add( rbutton );
            mRadioButtonPanel.add( rbutton );
            mTypeButtonGroup.add( rbutton );
        }

        // show the general criteria by default
        showType( DisplayTypes.GENERAL );
    }


    /**
     * Go through the Map of rules and layout each section. First the banner and then the criteria
     * for that type.
     */
    private void addCriteria() {
        for( int i = 0; i < DisplayTypes.SEARCHABLE_OBJECTS.length; i++ ) {
            int type = DisplayTypes.SEARCHABLE_OBJECTS[i];

            WLabel banner = (WLabel)mTypeBannerMap.get( type );

            // Place banner label
            mConstraints.gridx = 0;

            ++mConstraints.gridy;
            mConstraints.gridwidth = 3;
            // Every banner row is given vertical weight, so extra height is spread across the
            // sections.
            mConstraints.weighty = 1.0;
            mConstraints.weightx = 1.0;
            mConstraints.anchor = GridBagConstraints.NORTHWEST;
            mGridBag.setConstraints( banner, mConstraints );
            mMainPanel.add( banner );

            SearchCriterion[] criteriaArray = (SearchCriterion[])mTypeSCMap.get( type );
            for( int j = 0; j < criteriaArray.length; j++ ) {
                SearchCriterion sc = criteriaArray[j];

                ++mConstraints.gridy;
                // Place the label
                WLabel label = sc.getLabel();
                mConstraints.gridx = 0;
                mConstraints.weightx = 0.0;
                mConstraints.gridwidth = 1;
                mConstraints.fill = GridBagConstraints.NONE;
                mConstraints.anchor = GridBagConstraints.EAST;
                mGridBag.setConstraints( label, mConstraints );
                mMainPanel.add( label );

                // Place the choice component
                SearchMethod choiceComponent = sc.getChoiceHolder();
                mConstraints.gridx = 1;
                mConstraints.weightx = 0.0;
                mConstraints.anchor = GridBagConstraints.WEST;
                mConstraints.fill = GridBagConstraints.HORIZONTAL;
                mGridBag.setConstraints( choiceComponent, mConstraints );
                mMainPanel.add( choiceComponent );

                // Place the data component
                JComponent dataComponent = sc.getDataHolder();
                // A criterion without a data component leaves the third column of its row empty.
                if( dataComponent != null ) {
                    mConstraints.gridx = 2;
                    mConstraints.weightx = 1.0;
                    mGridBag.setConstraints( dataComponent, mConstraints );
                    mMainPanel.add( dataComponent );
                }
            }
        }

    }


    /**
     * Go through the map of rules and show each section that applies to <code>pObjType</code>.
     *
     * @param pObjType The object being drawn.
     */
    private void showType( int pObjType ) {

        for( int i = 0; i < DisplayTypes.SEARCHABLE_OBJECTS.length; i++ ) {
            int hashObjType = DisplayTypes.SEARCHABLE_OBJECTS[i];
            // Set visibility of all rules
            boolean visible = ( ( pObjType == hashObjType ) || hashObjType == DisplayTypes.GENERAL );

            WLabel banner = (WLabel)mTypeBannerMap.get( hashObjType );
            banner.setVisible( visible );

            SearchCriterion[] criterionArray = (SearchCriterion[])mTypeSCMap.get( hashObjType );
            for( int j = 0; j < criterionArray.length; j++ )
                criterionArray[j].setVisible( visible );

            // If criteria are empty, then hide the associated banner too.
            if( ( visible ) && ( criterionArray == null || criterionArray.length == 0 ) )
                banner.setVisible( false );
        }

        // The frame is repacked to fit the rows that are now visible, while keeping the fixed
        // width.
        this.pack();
        this.setSize( FRAME_WIDTH, getHeight() );
    }


    /**
     * Method for calling runSearch.
     */
    public synchronized void requestSearch() throws InterruptedException {
        try {
            LEKSKit.STATUS.set( Resources.get( "FIND_STATUS_SEARCHING" ) );

            int searchType = DisplayTypes.GENERAL;
            String searchTypeStr = "";
            // The buttons were added in SEARCHABLE_OBJECTS order, so index i of the button list
            // maps back to the type at the same index.
            for( int i = 0; i < mTypeButtonList.size(); i++ ) {
                JRadioButton rbutton = (JRadioButton)mTypeButtonList.get( i );
                if( rbutton.isSelected() ) {
                    searchType = DisplayTypes.SEARCHABLE_OBJECTS[i];
                    searchTypeStr = rbutton.getText();
                    break;
                }
            }
            // A concept search with no criteria at all is refused here, before any work or results
            // window is started.
            if( searchType == DisplayTypes.CONCEPT && typeHashIsEmpty( searchType, mTypeSCMap ) ) {
                JOptionPane.showMessageDialog( DictionaryManager.getInstance(), Resources.get( "FIND_ALL_NOT_ALLOWED_MSG" ), Resources.get( "FIND_ALL_NOT_ALLOWED_TITLE" ), JOptionPane.INFORMATION_MESSAGE );
                return;
            }
            String windowTitle = Resources.get( "FIND_RESULTS_FRAME_TITLE", new String[]{searchTypeStr} );

            String searchDescription = getSearchDescription( searchType, mTypeSCMap );
            // Add a description of which DomainList we're restricting to
            DomainList domainList = null;
            // getDomainList is assumed to return a list whenever the box is checked. Its name is
            // dereferenced without a null check.
            if( mDomainListCB.isSelected() ) {
                domainList = DictionaryManager.getInstance().getDomainList();
                searchDescription = searchDescription + "; in Domain List '" + domainList.getName() + "'";
            }
            // See if we already have a RosterFrame that will meet our needs...
            if( RosterFrame.showExisting( windowTitle, searchDescription ) ) {
                return;
            }

            List matchRules;

            matchRules = getMatchRules( searchType, mTypeSCMap );


            List foundList = new ArrayList();
            // Refreshing is false here, so an empty concept search still reaches the user through
            // findObjects. The check above normally stops it sooner.
            runSearch( foundList, searchType, matchRules, false, domainList );

            // The results window opens just to the right of this frame, at the same height.
            int frame_x = (int)this.getLocation().getX() + (int)this.getSize().getWidth();
            Point location = new Point( frame_x, (int)this.getLocation().getY() );

            // The following isn't really necessary,
            // but it does provide a slight response in what could be a very long time-to-wait situation.
            // We did all the really expensive work above, but....
            LEKSKit.STATUS.set( Resources.get( "FIND_STATUS_CREATING_LIST" ) );

            RosterFrame.createFrame( location, windowTitle, foundList, searchType, matchRules, searchDescription, domainList );

        } catch( InterruptedException ie ) {
            // If we were interrupted, then don't care....
        } catch( Exception ex ) {
            Kit.handleProgramException( ex );
        } finally {
            // Clear out the status
            LEKSKit.STATUS.clear();
        }
    }


    /**
     * Returns an int that represents the object type that the user wants to search for. Corresponds
     * to search types. The general type is a possible, and default, search type.
     *
     * @return    The SearchType
     */
    public int getSearchType() {
        int searchType = DisplayTypes.GENERAL;
        for( int i = 0; i < mTypeButtonList.size(); i++ ) {
            JRadioButton rbutton = (JRadioButton)mTypeButtonList.get( i );
            if( rbutton.isSelected() ) {
                searchType = DisplayTypes.SEARCHABLE_OBJECTS[i];
                break;
            }
        }
        return searchType;
    }


    /**
     * Removes the specified Profile from the Profile pickers. Called when a Profile is deleted so it
     * can't be searched on.
     *
     * @param pProfile The Profile to remove
     */
    public void removeProfile( Profile pProfile ) {
        if( pProfile != null ) {
            // Profile pickers sit among the answer criteria (type 5), so only that array is
            // searched.
            SearchCriterion[] criterionArray = (SearchCriterion[])mTypeSCMap.get( DisplayTypes.GENERIC_ANSWER );
            for( int j = 0; j < criterionArray.length; j++ ) {
                SearchCriterion criterion = criterionArray[j];

                JComponent dataHolder = criterion.getDataHolder();
                if( dataHolder instanceof ProfilePicker ) {
                    ProfilePicker profilePicker = (ProfilePicker)dataHolder;
                    profilePicker.removeItem( pProfile );
                }
            }
        }
    }


    /**
     * Run a search based on the criteria in the SearchFrame
     *
     * @param pFoundList      A List for any objects that match the criteria
     * @param pSearchableType The objects to find
     * @param pMatchRules     The criteria Map
     * @param pRefreshing     True if search is from a refresh
     * @param pDomainList
     */
    public static void runSearch(
                                 List pFoundList,
                                 int pSearchableType,
                                 List pMatchRules,
                                 boolean pRefreshing,
                                 DomainList pDomainList ) throws Exception {

        Set statusSet = null;

        // First strip out any match rules which pertain to the Status field.
        List matchRules = new ArrayList();

        if( pMatchRules != null ) {
            Iterator i = pMatchRules.iterator();
            while( i.hasNext() ) {

                SearchRule rule = (SearchRule)i.next();

                // Status rules (data type 15) are pulled out here because they cannot become a
                // find expression. They filter the combined results after all types have been
                // searched, using the version control status.
                if( rule.getDataType() == 15 ) { // we've found a status match rule
                    // get the status set if one was specified
                    if( rule.getMatchRule() != 0 ) {
                        Object data = rule.getMatchValue();

                        // Only a Set value is used as the status filter. Any other value leaves
                        // statusSet null and the results are left unfiltered.
                        if( data != null && data instanceof Set ) { // should be true but just to be sure...
                            statusSet = (Set)data;

                        }
                    }
                }
                else { // it's a regular match rule, so save it
                    matchRules.add( rule );
                }
            }
        }

        List foundList = new ArrayList();
        // The loop starts at index 1, so the first entry of SEARCHABLE_OBJECTS is never searched
        // on its own. The general type's criteria reach each concrete type through the match rules
        // instead.
        for( int i = 1; i < DisplayTypes.SEARCHABLE_OBJECTS.length; i++ ) {
            // throws an InterruptedException if user cancelled out
            StatusTask.checkStatus();

            int objectType = DisplayTypes.SEARCHABLE_OBJECTS[i];
            // A general search (100) visits every other searchable type, and a specific search
            // visits only its own type.
            if( ( pSearchableType == objectType ) || ( pSearchableType == DisplayTypes.GENERAL ) ) {

                List foundObjects = findObjects( objectType, matchRules, pRefreshing, pDomainList );

                // Match against pDomainList
                if( pDomainList != null ) {
                    Iterator ii = foundObjects.iterator();
                    while( ii.hasNext() ) {
                        Object foundObj = ii.next();
                        // Include only objects whose domain is in pDomainList
                        if( foundObj instanceof DomainDataObject ) {
                            DomainDataObject ddo = (DomainDataObject)foundObj;
                            if( Validate.isDomainInList( ddo.getDomain(), pDomainList ) ) {
                                foundList.add( ddo );
                            }
                        }
                    }

                }

                else {
                    foundList.addAll( foundObjects );
                }


            }
        }


        // An empty result skips the status filter and adds nothing to pFoundList.
        if( foundList.size() > 0 ) {

            if( statusSet != null ) { // filter search results by object status

                int statusCount = statusSet.size();

                // A status set that is present but empty leaves the results unfiltered.
                if( statusCount > 0 ) {
                    int i = 0;
                    // The array is sized to the whole set. A name that matches none of the
                    // branches below leaves its slot at 0, and 0 is the Modified code. For
                    // example, {"Added", "Unknown"} gives {3, 0}, so Modified items also match.
                    int[] findStatus = new int[statusCount];

                    Iterator iter = statusSet.iterator();

                    while( iter.hasNext() ) {
                        String statusName = (String)iter.next();

                        // The names map to status codes as Added=3, Modified=0, Deleted=2, In
                        // Conflict=1 and Other=7. These codes are compared with the result of
                        // vcStatus below.
                        if( statusName.equals( "Added" ) ) {
                            findStatus[i++] = 3;
                        }
                        else if( statusName.equals( "Modified" ) ) {
                            findStatus[i++] = 0;
                        }
                        else if( statusName.equals( "Deleted" ) ) {
                            findStatus[i++] = 2;
                        }
                        else if( statusName.equals( "In Conflict" ) ) {
                            findStatus[i++] = 1;
                        }
                        else if( statusName.equals( "Other" ) ) {
                            findStatus[i++] = 7;
                        }
                    }

                    List newFoundList = new ArrayList();
                    Iterator iter1 = foundList.iterator();

                    while( iter1.hasNext() ) {
                        // Every result must be a UserDataObject at this point. Any other object
                        // would cause a ClassCastException.
                        UserDataObject foundItem = (UserDataObject)iter1.next();
                        int itemStatus = DictionaryUtilities.getDomainDataService( foundItem ).vcStatus( foundItem );

                        // An item is kept as soon as its status equals any requested code. The
                        // break stops the same item from being added twice.
                        for( int k = 0; k < statusCount; k++ ) { // found item status is one of the desired items
                            if( itemStatus == findStatus[k] ) {
                                newFoundList.add( foundItem );
                                break;
                            }
                        }
                    }

                    foundList = newFoundList;
                }
            }

            // Results are appended to the caller's list rather than replacing it, so the caller
            // should pass an empty list.
            pFoundList.addAll( foundList );
        }
    }


    public static SearchFrame getInstance() {
        return sSearchFrame;
    }

    /**
     * Retrieve all the match rules that apply to an object
     *
     * @param pType  The object that the criteria is being retrieved for
     * @return       A List of all the criteria
     */
    private static ArrayList getMatchRules( int pType, TIntObjectHashMap pTypeMap ) {
        ArrayList matchRules = null;
        if( !typeHashIsEmpty( pType, pTypeMap ) ) {
            matchRules = new ArrayList();

            // get all of the general criteria
            SearchCriterion[] generalCriteria = (SearchCriterion[])pTypeMap.get( DisplayTypes.GENERAL );
            for( int i = 0; i < generalCriteria.length; i++ ) {
                SearchCriterion sc = generalCriteria[i];
                if( !sc.isEmpty() ) {
                    // convert criterion to a SearchRule so values can be directly accessed without parsing
                    SearchRule sr = new SearchRule( 100, sc.getType(), sc.getChoice(), sc.getData(), sc.getAttribute(),
                                                    getSearchDescriptionLine( sc ) );
                    matchRules.add( sr );
                }
            }

            // now get the rules for the specific object type
            SearchCriterion[] typeCriteria = (SearchCriterion[])pTypeMap.get( pType );
            for( int i = 0; i < typeCriteria.length; i++ ) {
                SearchCriterion sc = typeCriteria[i];
                if( !sc.isEmpty() ) {
                    SearchRule sr = new SearchRule( pType, sc.getType(), sc.getChoice(), sc.getData(), sc.getAttribute(),
                                                    getSearchDescriptionLine( sc ) );
                    matchRules.add( sr );
                }
            }
        }// end !isEmpty
        return matchRules;
    }


    /**
     * Find all objects of <code>pType</code> in the Dictionary that match all the criteria in
     * <code>pMatchRules</code>.
     *
     * @param pType           The object that is being searched for.
     * @param pMatchRules
     * @param pRefreshing     Is the search being done from a refresh?
     * @param pDomainList
     *
     * @return A List of <code>pType</code> that match the criteria.
     */
    public static List findObjects(
                                   int pType,
                                   List pMatchRules,
                                   boolean pRefreshing,
                                   DomainList pDomainList ) throws Exception {

        List foundList = null;

        StatusTask.checkStatus();

        // search criteria were provided --> do search
        if( pMatchRules != null && pMatchRules.size() > 0 ) {

            foundList = findDictionaryObjects( pType, pMatchRules, pDomainList ); // note: only non-deleted objects

            List dList = findDeletedDictionaryObjects( pType, pMatchRules, pDomainList ); // add deleted objects to search results

            if( dList != null ) {
                if( foundList == null ) {
                    foundList = new ArrayList();
                }
                foundList.addAll( dList );
            }
        }

        // no criteria were specified --> get all objects, including deleted ones
        else if( pType != DisplayTypes.CONCEPT ) {

            foundList = DictionaryUtilities.getAllObjectsOfType( DisplayTypes.getTypeName( pType ) );

            // Answers (5) are matched without an exact type, so subtypes are included. Every other
            // type requires an exact type match.
            boolean exactType = ( pType != DisplayTypes.GENERIC_ANSWER );

            List dList = DictionaryUtilities.getDomainDataService( pType ).getAllDeleted( DisplayTypes.getTypeName( pType ), exactType );

            if( dList != null ) {
                if( foundList == null ) {
                    foundList = new ArrayList();
                }
                foundList.addAll( dList );
            }
        }
        else if( !pRefreshing ) {
            // An empty search for concepts is not allowed; tell the user unless this is a refresh.
            JOptionPane.showMessageDialog( DictionaryManager.getInstance(), Resources.get( "FIND_NO_CRITERIA_MSG" ), Resources.get( "FIND_NO_CRITERIA_TITLE" ), JOptionPane.INFORMATION_MESSAGE );
        }

        // The result is never null, so callers can iterate it directly.
        return ( foundList != null ) ? foundList : new ArrayList();
    }


    /**
     * Find all non-deleted objects of <code>pType</code> in the Dictionary that match all the
     * criteria in <code>pMatchRules</code>.
     *
     * @param pType
     * @param pMatchRules
     * @param pDomainList
     * @return                 A List of objects that match the criteria.
     * @throws Exception
     */
    public static List findDictionaryObjects( int pType, List pMatchRules, DomainList pDomainList ) throws Exception {

        ArrayList foundList = null;

        if( pMatchRules != null ) {

            List expressionList = new ArrayList();

            Iterator rulesIter = pMatchRules.iterator();

            while( rulesIter.hasNext() ) {

                SearchRule searchRule = (SearchRule)rulesIter.next();
                Object matchValue = searchRule.getMatchValue();


                // A rule with a null value, or with a choice that has no Operator, adds nothing to
                // the query. If every rule is skipped, no query runs and the method returns null.
                if( matchValue != null ) {
                    int matchRule = searchRule.getMatchRule();
                    UserDataAttribute attribute = searchRule.getAttribute();
                    Operator matchOperator = SearchMethod.getOperator( matchRule );
                    if( matchOperator != null ) {

                        FindExpression findExpression = FindFactory.atom( attribute, matchOperator, matchValue );

                        // Format Synonyms value search to find object and not the SYNST
                        if( attribute == OntologyRelation.SYNST || attribute == OntologyAttribute.SYNSET_IML ) {

                            if( pDomainList != null ) { // if searching a domain list, add domain criteria to find statement
                                FindExpression domainExpression = getSynsetDomainExpressionForDomainList( pDomainList );
                                // getSynsetDomainExpressionForDomainList may return null when the
                                // list holds no child concept domains. In that case the
                                // and-expression is built with a null operand.
                                expressionList.add( new NameFindExpression( "SYNSET", FindFactory.and( domainExpression, findExpression ) ) ); // constrain find to synst domains
                            }
                            else {
                                expressionList.add( new NameFindExpression( "SYNSET", findExpression ) );
                            }
                        }
                        else {
                            expressionList.add( findExpression );
                        }
                    }
                }
            }

            if( expressionList.size() > 0 ) {
                // All expressions are combined with AND, so an object must satisfy every criterion
                // to match.
                AndFindExpression andExpression = new AndFindExpression( expressionList );

                boolean exactType = ( pType != DisplayTypes.GENERIC_ANSWER );
                DomainDataService dds = DictionaryUtilities.getDomainDataService( pType );
                Iterator di = dds.find( DisplayTypes.getTypeName( pType ), andExpression, exactType );

                if( di != null ) {
                    while( di.hasNext() ) {
                        UserDataObject dataObject = (UserDataObject)di.next();
                        if( foundList == null ) {
                            foundList = new ArrayList();
                        }
                        // Each match is copied before it is returned, so later edits to a result
                        // do not reach the object the service returned.
                        foundList.add( dataObject.copy() );
                    }
                }
            }
        }
        // This returns null rather than an empty list when nothing matched or no expression was
        // built. findObjects handles that null.
        return foundList;
    }


    public static FindExpression getSynsetDomainExpressionForDomainList( DomainList pDomainList ) {
        // restrict synset matches to the child concept domains in the list
        FindExpression domainExpression = null;

        if( pDomainList != null ) {

            try {
                Set domainSet = new HashSet();

                List domains = pDomainList.getDomains( Execution.context().domainDataService() ); // get list of domains in this list
                if( domains != null ) {
                    Iterator it = domains.iterator();
                    while( it.hasNext() ) {
                        Domain domain = (Domain)it.next();

                        // treat only Concept level domains (layer=CONCEPT) and only child concept domains (domain name contains .)
                        if( domain != null && domain.getLayer().equals( "CONCEPT" ) ) {
                            String domainName = domain.getName();
                            // A position greater than 0 requires a dot that is not the first
                            // character, so only child concept domains are kept. For example,
                            // "a.b" qualifies while "a" and ".b" do not.
                            if( domainName.indexOf( '.' ) > 0 ) {
                                domainSet.add( domain );
                            }
                        }
                    }
                }

                if( domainSet.size() > 0 ) {
                    // The expression is built only when at least one domain qualified. Otherwise
                    // null is returned.
                    domainExpression = FindFactory.atom( DomainAttributes.DOMAIN, Operator.IS_ONE_OF, domainSet );
                }
            }
            catch( Exception ex ) {
                Kit.handleProgramException( ex );
            }

        }
        return domainExpression;
    }


    /**
     * Find all deleted objects of <code>pType</code> in the Dictionary that match all the criteria in
     * <code>pMatchRules</code>.
     *
     * @param pType
     * @param pMatchRules
     * @param pDomainList
     * @return                 A List of deleted objects that match the criteria.
     * @throws Exception
     */
    public static List findDeletedDictionaryObjects( int pType, List pMatchRules, DomainList pDomainList ) throws Exception {

        if( pMatchRules != null ) {

            List expressionList = new ArrayList();

            Iterator rulesIter = pMatchRules.iterator();

            while( rulesIter.hasNext() ) {

                SearchRule searchRule = (SearchRule)rulesIter.next();
                Object matchValue = searchRule.getMatchValue();


                if( matchValue != null ) {
                    int matchRule = searchRule.getMatchRule();
                    UserDataAttribute attribute = searchRule.getAttribute();
                    Operator matchOperator = SearchMethod.getOperator( matchRule );
                    if( matchOperator != null ) {

                        FindExpression findExpression = FindFactory.atom( attribute, matchOperator, matchValue );

                        // Format Synonyms value search to find object and not the SYNST
                        if( attribute == OntologyRelation.SYNST || attribute == OntologyAttribute.SYNSET_IML ) {

                            if( pDomainList != null ) { // if searching a domain list, add domain criteria to find statement
                                FindExpression domainExpression = getSynsetDomainExpressionForDomainList( pDomainList );
                                expressionList.add( new NameFindExpression( "SYNSET", FindFactory.and( domainExpression, findExpression ) ) ); // constrain find to synst domains
                            }
                            else {
                                expressionList.add( new NameFindExpression( "SYNSET", findExpression ) );
                            }
                        }
                        else {
                            expressionList.add( findExpression );
                        }
                    }
                }
            }

            if( expressionList.size() > 0 ) {
                AndFindExpression andExpression = new AndFindExpression( expressionList );

                boolean exactType = ( pType != DisplayTypes.GENERIC_ANSWER );
                DomainDataService dds = DictionaryUtilities.getDomainDataService( pType );
                return dds.findDeleted( DisplayTypes.getTypeName( pType ), andExpression, exactType );
            }
        }
        // Returns null when there are no rules or no usable expression. findObjects checks for
        // this before merging.
        return null;
    }


    /**
     * Open up a new SearchFrame. If one is already open, just bring it to the front of the
     * Dictionary window. This action is completely handled by the SearchFrame.
     */
    public static void createFrame() throws Exception {
        JInternalFrame[] openFrames = LEKSKit.DESKTOP.getAllFrames();
        if( openFrames != null ) {
            JInternalFrame frame;
            for( int i = 0; i < openFrames.length; i++ ) {
                frame = openFrames[i];
                // Only one SearchFrame is shown at a time. An existing one is brought forward
                // instead of creating another.
                if( frame instanceof SearchFrame ) {
                    DomainDataObjectFrame.frontAndCenterFrame( frame );
                    return;
                }
            }
        }
        SearchFrame searchFrame = new SearchFrame();
        // The new frame's position is taken from LEKSKit.tile, starting from the top-left corner
        // of the desktop.
        Point location = LEKSKit.tile( new Point( 0, 0 ) );
        searchFrame.setLocation( location );
        searchFrame.setVisible( true );
        LEKSKit.DESKTOP.add( searchFrame );
        // A veto of unmaximize or selection is ignored, and the frame stays open as it is.
        try {
            searchFrame.setMaximum( false );
            searchFrame.setSelected( true );
        } catch( PropertyVetoException e ) {
        }
    }


    /**
     * Creates the hashtable that contains any search criteria for an object type. The hashtable key
     * is an object type and the hash value is the Criterion array associated with that object type.
     * Each Criterion brings up a labelled menu choice panel and allows the user to enter a search
     * criterion.
     *
     * @return          A Hashtable of Criterion arrays
     * @see             SearchCriterion
     */
    public static TIntObjectHashMap createTypeHash() throws Exception {

        // Object type Domain - general criteria

        SearchCriterion name = new SearchCriterion(
                                                   Resources.get( "NAMEPANEL_NAME" ),
                                                   0,
                                                   DomainAttributes.NAME );

        SearchCriterion description = new SearchCriterion(
                                                          Resources.get( "NAMEPANEL_DESCRIPTION" ),
                                                          0,
                                                          DomainAttributes.DESCRIPTION );

        SearchCriterion notes = new SearchCriterion( Resources.get( "NAMEPANEL_NOTES" ), 0, DomainAttributes.NOTES );

        SearchCriterion author = new SearchCriterion( Resources.get( "AUTHOR" ), 3, DomainAttributes.AUTHOR );

        SearchCriterion date = new SearchCriterion(
                                                   Resources.get( "NAMEPANEL_LASTEDIT" ),
                                                   1,
                                                   DomainAttributes.LAST_MODIFIED );

        SearchCriterion domain = new SearchCriterion(
                                                     Resources.get( "DOMAIN" ),
                                                     2,
                                                     DomainAttributes.DOMAIN );

        SearchCriterion enabled = new SearchCriterion( Resources.get( "ENABLED_LABEL" ), 14, DomainAttributes.ENABLED );
        // Status has no attribute. Its rules are recognised by data type 15 in runSearch and
        // filtered after the search instead of queried.
        SearchCriterion status = new SearchCriterion( Resources.get( "STATUS_LABEL" ), 15, null ); // user data object status

        // Search Criteria for Object type Rule
        SearchCriterion lang_cond = new SearchCriterion( Resources.get( "QUERYMATCHES" ), 0, ActionRule.ATTR_IML );

        SearchCriterion bus_cond = new SearchCriterion( Resources.get( "BUSINESS_CONDITIONS" ), 0, ActionRule.ATTR_BIZ_CONDITION );

        SearchCriterion action_text = new SearchCriterion( Resources.get( "ANSWERPART_TEXT" ), 7, ActionRule.ATTR_ACTION_TEXT );

        SearchCriterion action_type = new SearchCriterion(
                                                          Resources.get( "ACTION_TYPE" ),
                                                          6,
                                                          ActionRule.ATTR_ACTIONS );

        SearchCriterion intent_purpose = new SearchCriterion(
                                                             Resources.get( "ANSWER_PURPOSES" ),
                                                             4,
                                                             ActionRule.ATTR_ACTION_PURPOSE );

        SearchCriterion intent_method = new SearchCriterion(
                                                            Resources.get( "ANSWER_METHODS" ),
                                                            5,
                                                            ActionRule.ATTR_ACTIONS );

        // Object type Concept / Synonyms
        SearchCriterion synonym = new SearchCriterion( Resources.get( "SYNONYM" ), 12, OntologyRelation.SYNST );

        SearchCriterion synsetIML = new SearchCriterion( Resources.get( "SYNSET_IML" ), 0, OntologyAttribute.SYNSET_IML );

        SearchCriterion gloss = new SearchCriterion( Resources.get( "GLOSS" ), 0, OntologyAttribute.GLOSS );

        SearchCriterion concept_score = new SearchCriterion( Resources.get( "SCORE" ), 8, OntologyAttribute.SCORE );

        SearchCriterion indexed = new SearchCriterion( Resources.get( "INDEXED_CONCEPT" ), 14, OntologyAttribute.INDEXED );

        SearchCriterion openclass = new SearchCriterion( Resources.get( "OPENCLASS" ), 14, OntologyAttribute.OPENCLASS );

        SearchCriterion subsumes = new SearchCriterion( Resources.get( "SUBSUMES" ), 14, OntologyAttribute.SUBSUMES );

        // Search criteria for Object type Aliaslist
        SearchCriterion aliaslist_keys = new SearchCriterion(
                                                             Resources.get( "ALIASLIST_KEY_COLUMN_NAME" ),
                                                             12,
                                                             AliasList.KEYS );

        SearchCriterion aliaslist_values = new SearchCriterion(
                                                               Resources.get( "ALIASLIST_VALUE_COLUMN_NAME" ),
                                                               12,
                                                               AliasList.VALUES );

        // Search criteria for Object type Intent
        SearchCriterion lang_cond_2 = new SearchCriterion( Resources.get( "QUERYMATCHES" ), 0, ActionRule.ATTR_IML );

        // Search criteria for Object type Answer
        SearchCriterion language = new SearchCriterion(
                                                       Resources.get( "LANGUAGE_LABEL" ),
                                                       10,
                                                       Translatable.ATTR_LANGUAGE );

        SearchCriterion template = new SearchCriterion(
                                                       Resources.get( "ANS_TEMPLATE_LABEL" ),
                                                       9,
                                                       Answer.ATTR_TEMPLATE );

        SearchCriterion purpose = new SearchCriterion(
                                                      Resources.get( "ANSWER_PURPOSES" ),
                                                      4,
                                                      ActionRule.ATTR_ACTION_PURPOSE );

        SearchCriterion profile = new SearchCriterion(
                                                      Resources.get( "ANS_PROFILE_LABEL" ),
                                                      11,
                                                      GenericAnswer.ATTR_PROFILES );

        // The order of each array sets the order of its rows in the frame and in the search
        // description.
        SearchCriterion[] general_array = {
            name,
            description,
            notes,
            author,
            date,
            domain,
            enabled,
            status};

        SearchCriterion[] rule_array = {
            lang_cond,
            bus_cond,
            action_text,
            action_type,
            intent_purpose,
            intent_method};

        SearchCriterion[] concept_array = {
            synonym,
            synsetIML,
            gloss,
            concept_score,
            indexed,
            openclass,
            subsumes};

        SearchCriterion[] cluster_array = {};

        SearchCriterion[] aliaslist_array = {aliaslist_keys, aliaslist_values};

        SearchCriterion[] exception_list_array = {};

        SearchCriterion[] hierarchy_array = {};

        SearchCriterion[] intent_array = {lang_cond_2};

        SearchCriterion[] answer_array = {language, template, purpose, profile};

        SearchCriterion[] template_array = {};

        SearchCriterion[] spellcheck_list_array = {};

        SearchCriterion[] profile_array = {};

        TIntObjectHashMap type_hash = new TIntObjectHashMap();

        // Every type in SEARCHABLE_OBJECTS needs an entry here and in mTypeBannerMap. The loops
        // cast and index the value without a null check.
        type_hash.put( DisplayTypes.GENERAL, general_array );
        type_hash.put( DisplayTypes.RULE, rule_array );
        type_hash.put( DisplayTypes.CONCEPT, concept_array );
        type_hash.put( DisplayTypes.CLUSTER, cluster_array );
        type_hash.put( DisplayTypes.ALIASLIST, aliaslist_array );
        type_hash.put( DisplayTypes.EXCEPTION_LIST, exception_list_array );
        type_hash.put( DisplayTypes.HIERARCHY, hierarchy_array );
        type_hash.put( DisplayTypes.INTENT, intent_array );
        type_hash.put( DisplayTypes.GENERIC_ANSWER, answer_array );
        type_hash.put( DisplayTypes.TEMPLATE, template_array );
        type_hash.put( DisplayTypes.SPELLCHECK_LIST, spellcheck_list_array );
        type_hash.put( DisplayTypes.PROFILE, profile_array );

        return type_hash;
    }


    /**
     * Is the Criteria Map empty for <code>pSearchType</code>?
     *
     * @param pSearchType The search type.
     * @param pTypeMap
     *
     * @return            True if no search entries for <code>pSearchType</code>.
     */
    public static boolean typeHashIsEmpty( int pSearchType, TIntObjectHashMap pTypeMap ) {
        // check the general criteria first, then the criteria of the specific type
        boolean isEmpty = isCriterionArrayEmpty( (SearchCriterion[])pTypeMap.get( DisplayTypes.GENERAL ) );
        // For the general type only the general criteria are checked.
        if( isEmpty && pSearchType !=
            100 ) {
            isEmpty = isCriterionArrayEmpty( (SearchCriterion[])pTypeMap.get( pSearchType ) );
        }

        return isEmpty;
    }


    /**
     * Is this SearchCriterion[] empty?
     *
     * @param pCriterionArray The array to be examined.
     *
     * @return True if every SearchCriterion in the array is empty.
     */
    private static boolean isCriterionArrayEmpty( SearchCriterion[] pCriterionArray ) {
        // An empty array counts as empty.
        boolean isEmpty = true;
        for( int j = 0; j < pCriterionArray.length; j++ ) {
            SearchCriterion criterion = pCriterionArray[j];

            if( !criterion.isEmpty() ) {
                isEmpty = false;
                break;

            }
        }
        return isEmpty;
    }


    /**
     * Return a String that describes the search. Used in the Roster frame.
     *
     * @param pSearchType The search type.
     * @param pTypeMap
     * @return            A String that describes the criteria in the frame.
     */
    public static String getSearchDescription( int pSearchType, TIntObjectHashMap pTypeMap ) {
        StringBuffer searchDescription = new StringBuffer();
        List criteriaList = new ArrayList();
        appendDescription( criteriaList, searchDescription, (SearchCriterion[])pTypeMap.get( DisplayTypes.GENERAL ) );
        if( pSearchType != DisplayTypes.GENERAL ) {
            // Now add the search criteria for the specific object type
            appendDescription( criteriaList, searchDescription, (SearchCriterion[])pTypeMap.get( pSearchType ) );
        }
        // if nothing was entered in above, make sure the user knew that...
        if( searchDescription.toString().equals( "" ) ) {
            return Resources.get( "FIND_NO_CONSTRAINTS" );
        }
        return searchDescription.toString();

    }


    /**
     * Append any criterion in the SearchCriterion[] to the search description
     */
    private static void appendDescription( List pCriteriaList, StringBuffer pDescriptionBuffer, SearchCriterion[] pCriterionArray ) {
        // The separator depends on whether earlier calls added criteria, so entries from several
        // arrays are joined by " & ".
        boolean first = ( pCriteriaList.size() == 0 );
        for( int j = 0; j < pCriterionArray.length; j++ ) {
            SearchCriterion criterion = pCriterionArray[j];
            // Choice 18 is described even without data. Any other criterion is described only when
            // its data holder is visible and holds data. The contains check stops a criterion from
            // being listed twice.
            if( ( criterion.getChoice() == SearchMethod.NOT_BLANK
                || criterion.getDataHolder().isVisible() && criterion.getData() != null )
                && !pCriteriaList.contains( criterion ) ) {
                pCriteriaList.add( criterion );
                if( !first ) {
                    pDescriptionBuffer.append( " & " );
                }
                else {
                    first = false;
                }
                pDescriptionBuffer.append( getSearchDescriptionLine( criterion ) );
            }
        }
    }


    /**
     * Get the description for a single line--used by search rules too
     * @return The searchDescriptionLine value
     */
    public static String getSearchDescriptionLine( SearchCriterion pSC ) {
        int choice = pSC.getChoice();

        // choices without a data value are shown as label=choice
        if( choice == SearchMethod.NOT_BLANK
            || choice == SearchMethod.YES
            || choice == SearchMethod.NO ) {

            return pSC.getLabelText() + '=' + pSC.getChoiceText();
        }
        else {
            // Other choices are formatted as "label choice: 'data'", with the data in single
            // quotes.
            return pSC.getLabelText() + ' ' + pSC.getChoiceText()
                   + ": '" + pSC.getDataText() + "'";
        }
    }

}// SearchFrame
