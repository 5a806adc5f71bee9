/*
 * Shows the collections held in the content database, loads the documents of the selected ones and
 * draws each collection as a tree built from the paths of its documents' fetch URLs. The first,
 * unfiltered tree build counts documents into the legend items and records duplicates by checksum.
 * After that, the legend items act as filters: checking or clearing them rebuilds every tree,
 * either from the full document list or from the list currently shown. The volatile flag
 * mMappingSelection lets only one load or rebuild run at a time. The finished maps go to the map
 * panel and header panel, and both are written out as JPEG images.
 */
package com.renrevia.contentmap;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.ThreadTask;
import com.renrevia.workbench.gui.ColorDotIcon;
import com.renrevia.workbench.gui.ColorIcon;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.JpegImage;
import com.renrevia.workbench.gui.Palette;
import com.renrevia.workbench.gui.ProgressPanel;
import com.renrevia.workbench.gui.WorkbenchHelpBroker;
import com.renrevia.workbench.language.LEKSKit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as its own viewport listener to keep the header scrolled in step with the map, and is
 * passed to ContentMapPanel as its model.
 */
public class ContentFrame extends JFrame
						  implements ChangeListener, IContentMapModel {
    
	private static final long serialVersionUID = 1L;
	/**
	 * Set only at the end of a successful constructor, and cleared by exit and fatalExit;
	 * createFrame compares against it to tell whether construction worked.
	 */
	private static ContentFrame sContentFrame = null;
    private static Preferences sPrefs = Preferences.userNodeForPackage(ContentFrame.class);
    /**
     * Only the first fatal call that finds a parent window shows the dialog and closes the
     * database; any later call goes straight to System.exit.
     */
    private static boolean sFirstFatalError = true;
    
    /**
     * NO_FILTER builds from the full document list, counting legend totals and marking duplicates;
     * EXPAND_FILTER rebuilds from the full list and drops unselected categories; NARROW_FILTER
     * starts from the current display list, so only documents already shown can remain.
     */
    private static final int NO_FILTER = 0;
    private static final int EXPAND_FILTER = 1;
    private static final int NARROW_FILTER = 2;
        
    /**
     * Shared by the collection list renderer and the collection-type legend items, so the list
     * icons and the legend colours always match.
     */
    public static ColorDotIcon FILE_ICON =
        new ColorDotIcon(Palette.getColor(22));
    public static ColorDotIcon HTTP_ICON =
        new ColorDotIcon(Palette.getColor(21));
    public static ColorDotIcon IM_ICON =
        new ColorDotIcon(Palette.getColor(19));
    public static ColorDotIcon SIEBEL_ICON =
        new ColorDotIcon(Palette.getColor(2));
    public static ColorDotIcon DB_ICON =
        new ColorDotIcon(Palette.getColor(11));
    public static ColorDotIcon UNKNOWN_ICON =
        new ColorDotIcon(Palette.getColor(0));
        
    private JMenuBar mBar;
    private JMenu mFileMenu, mEditMenu, mHelpMenu;
    private JMenuItem mExitItem, mHelpItem, mAboutItem;
    private JMenuItem mAddChildNodeItem, mRenameNodeItem, mDeleteNodeItem;
    private ContentMapPanel mContentMapPanel;
    private ContentMapHeaderPanel mContentMapHeaderPanel;
    private JList mCollectionsList;
    private JPanel mControlPanel;
    private JButton mMapButton;
    private GridBagLayout mGridBag;
    private GridBagConstraints mConstraints;
    private ProgressPanel mProgressPanel = new ProgressPanel();
    
    /**
     * The collections of the current selection, replaced on each setCollections call and searched
     * by getCollectionName.
     */
    private CollectionIdCard[] mCollectionIDs = null;
    /**
     * One MapInfo for each loaded collection whose document list was not null, so it can be
     * shorter than mCollectionIDs.
     */
    private List mMaps = null;
    private int mMapCount = 0;
    private MapsInfo mMapsInfo = null;
    /**
     * Maps a checksum to the latest document seen with it across every collection of one load;
     * rebuilt fresh by loadCollections.
     */
    private HashMap mChecksumHashMap = null;
    /**
     * Maps a checksum to a list holding the first document with that checksum followed by each
     * later one; an entry exists only for checksums seen at least twice.
     */
    private HashMap mDuplicatesHashMap = null;
    private JViewport mHeaderViewport = null;
    private JButton mClearAllButton = null;
    private JButton mSelectAllButton = null;
    private JPanel mMapPanel = null;
    
    private LegendItem mFileItem = null,
					   mHttpItem = null,
                	   mIMItem = null,
                	   mSiebelItem = null,
                	   mDBItem = null,
                	   mUnknownItem = null,
                	   mParentNode1Item = null,
                	   mParentNode2Item = null;
                       
    private LegendItem mDuplicateItem = null,
                	   mFileNotFoundItem = null,
                	   mImageItem = null,
                	   mHTMLItem = null,
                	   mPDFItem = null,
                	   mMsExcelItem = null,
                       mMsWordItem = null,
                	   mMsPPTItem = null,
                	   mNewsItem = null,
                	   mTextItem = null,
                	   mXMLItem = null,
                	   mIQXMLItem = null,
                	   mRTFItem = null,
                	   mNewsHTMLItem = null,
                	   mCMS_HTMLItem = null,
                	   mCMS_XMLItem = null,
                	   mOtherItem = null;
    
    private LegendItem mCrawledItem = null,
                	   mPrepedItem = null,
                	   mIndexedItem = null;
                       
    /**
     * Indexed by document type id from 0 to 13; a type id outside that range gets no count and no
     * type filtering.
     */
    private LegendItem[] mDocTypeItems = null; 	   
    
    /**
     * Holds the document-type and status items, which are reset, relabelled and toggled together;
     * the collection-type items are left out, so their counts survive each load.
     */
    private List mLegendItems = null;
                	   
    /**
     * Written by the event thread and by the loading task's finally block, hence volatile; guards
     * mapSelection, remap and setAllFilters against overlapping each other.
     */
    private volatile boolean mMappingSelection = false;
    
    public static ContentFrame getInstance()
    {
        return(sContentFrame);
    }
    
    /**
     * Reports an unrecoverable error and ends the process with status 0. The dialog parent is the
     * frame when it exists, otherwise the first visible Frame, or the last Frame in the array when
     * none is visible.
     */
    public static void fatalExit(String pErrorMessage)
    {
        System.err.println("\nERROR: " + pErrorMessage + "\n");
        
        Component dialogParent = null;
        
        if (sContentFrame != null) {
            dialogParent = sContentFrame;
        }
        else {
            Frame[] frames = Frame.getFrames();
            
            if (frames != null && frames.length > 0) {
                for (int i = 0; i < frames.length; i++) {
                    dialogParent = frames[i];
                    
                    if (dialogParent.isVisible()) {
                        break;
                    }
                }
            }
        }
        
        if (dialogParent != null) {
            if (sFirstFatalError) {
                JOptionPane.showMessageDialog(
                    dialogParent,
                    "The Content Browser has encountered the following fatal condition and must exit.\n\n" + pErrorMessage,
                    "Content Browser -- Fatal Error",
                    JOptionPane.ERROR_MESSAGE
                );
                
                if (sContentFrame != null) {
                    ContentDB contentDB = ContentDB.getInstance();
                    
                    if (contentDB != null) {
                        contentDB.closeConnection();
                    }
                    
                    sContentFrame.setSizeLocPreferences();
                    sContentFrame.dispose();
                    sContentFrame = null;
                }
            }
            
            sFirstFatalError = false;
        }
         
        System.exit(0);
    }
    
    /**
     * Uses the cross-platform look and feel when the system one is Motif, otherwise the system
     * one, and then builds the frame on the event thread.
     */
    public static void main(String[] pArgs) throws Exception
    {
        int argCount = pArgs.length;
                
        for (int i = 0; i < argCount; i++) {
        }
        
        String system_lf_classname =
            UIManager.getSystemLookAndFeelClassName();
    
        if (system_lf_classname.equals("com.sun.java.swing.plaf.motif.MotifLookAndFeel")) {
           UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } else {
           UIManager.setLookAndFeel(system_lf_classname);
        }
        
        // Since Java 9 the event thread inherits no context, nor do the workers it starts, and it
        // ends when idle without a window: it takes the boot context and builds the frame in one runnable.
        final com.renrevia.infra.ArchExecution bootContext = com.renrevia.infra.ArchExecution.context();
        javax.swing.SwingUtilities.invokeLater(new Runnable() { public void run() { com.renrevia.infra.ArchExecution.setContext(bootContext);
        try {
            createFrame();
        }
        catch (Exception ex) {
        }
        } });
    }
    
    /**
     * Builds the frame once; a constructor that did not register itself as sContentFrame (no
     * database, or a failed build) leaves a frame that is disposed here. Position and size come
     * from the preferences saved by setSizeLocPreferences, read as doubles and truncated, with
     * defaults of 50,50 and 1010x800.
     */
    public static void createFrame() throws Exception
    {
        if (sContentFrame == null) {    
            ContentFrame contentMap = new ContentFrame();
            
            if (sContentFrame != contentMap) {
                contentMap.dispose();
                return;
            }
            
            int x_loc = (int)sPrefs.getDouble("cmap_location_x", 50);
            int y_loc = (int)sPrefs.getDouble("cmap_location_y", 50);
            contentMap.setLocation(x_loc, y_loc);
            
            int x_size = (int)sPrefs.getDouble("cmap_size_x", 1010);
            int y_size = (int)sPrefs.getDouble("cmap_size_y", 800);
            contentMap.setSize(x_size, y_size);
    
            Kit.center(contentMap);
            contentMap.setVisible(true);
            contentMap.toFront();
        }
    }
    
    public ContentFrame() throws Exception
    {
        setTitle("Content Browser");
        
        Image image =
			GUIKit.icon("QUALITY_MONITOR_SMALL").getImage();
            
        setIconImage(image);
		WorkbenchHelpBroker hb = WorkbenchHelpBroker.getInstance();
        if(hb != null)
            hb.enableHelp(this, "O373");
        
        // Closing the window does nothing by itself, so the listener routes it through exit and
        // its confirmation; a cancelled confirmation leaves the frame open.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(
            new WindowAdapter() {
                public void windowClosing(WindowEvent pEvent) {
                    exit();
                }
            }
        );
        
        // Without a database instance no panels are built and sContentFrame stays unset, which
        // createFrame detects.
        if (ContentDB.getInstance() != null) {
            try {
                createMenus();            
                mProgressPanel.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
                
                Container contentPane = getContentPane();
                contentPane.setLayout(new BorderLayout());
                contentPane.add(getControlPanel(), BorderLayout.WEST);
                contentPane.add(getMapPanel(), BorderLayout.CENTER);
                contentPane.add(mProgressPanel, BorderLayout.SOUTH);
                
                // Registered last, so a failure in any earlier build step keeps the frame from
                // becoming the instance.
                sContentFrame = this;
            }
            catch(Exception ex) {
                Kit.handleProgramException(ex);
            }
        }
        else {
            dispose();
        }
    }
    
    /**
     * Builds the left column as a single-column GridBag that shares mConstraints with
     * addLegendItem; each section raises gridy by one, so the order of the add calls is the order
     * on screen.
     */
    private JPanel getControlPanel()
    {
        List collections = DBKit.getCollections();
        // Sorting the raw list requires the collection id cards to be mutually Comparable, or it
        // throws ClassCastException.
        Collections.sort(collections);
        mCollectionsList = new JList(collections.toArray());
        mCollectionsList.setCellRenderer(new IconListCellRenderer());
        
        mGridBag = new GridBagLayout();
        mConstraints = new GridBagConstraints();
        mControlPanel = new JPanel();
        mControlPanel.setLayout(mGridBag);
        
        JLabel collectionsLabel = new JLabel("Collections");
        collectionsLabel.setOpaque(true);
        collectionsLabel.setHorizontalAlignment(JLabel.CENTER);
        collectionsLabel.setBackground(Color.black);
        collectionsLabel.setForeground(Color.white);
        mConstraints.insets = new Insets( 0, 0, 0, 0);
        mConstraints.gridwidth = 1;
        mConstraints.gridx = 0;
        mConstraints.gridy = 0;
        mConstraints.weightx = 0;
        mConstraints.weighty = 0;
        mConstraints.anchor = GridBagConstraints.NORTH;
        mConstraints.fill = GridBagConstraints.HORIZONTAL;
        mGridBag.setConstraints(collectionsLabel, mConstraints);
        mControlPanel.add(collectionsLabel);
        
        JScrollPane collectionsScrollPane = new JScrollPane(mCollectionsList);
        mConstraints.insets = new Insets(0, 10, 0, 0);
        mConstraints.gridy++;
        mConstraints.weightx = 1;
        mConstraints.anchor = GridBagConstraints.WEST;
        mConstraints.fill = GridBagConstraints.HORIZONTAL;
        mGridBag.setConstraints(collectionsScrollPane, mConstraints);
        mControlPanel.add(collectionsScrollPane);
        
        mMapButton = new JButton("Map Selected Collections");
        mMapButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					mapSelection();
				}
			}
		);
        
        mConstraints.insets = new Insets( 2, 0, 0, 0);
        mConstraints.gridy++;
        mConstraints.anchor = GridBagConstraints.NORTH;
        mConstraints.fill = GridBagConstraints.NONE;
        mGridBag.setConstraints(mMapButton, mConstraints);
        mControlPanel.add(mMapButton);
        
        // The legend items must exist before the counting loop below, which increments them.
        createLegendItems();
        
        Iterator i = collections.iterator();
        
        // Counts collections per type; with three web and two file collections, the Web item ends
        // at 3 and File at 2, and any type not matched lands in Unknown.
        while (i.hasNext()) {
            CollectionIdCard idCard = (CollectionIdCard)i.next();
            int collectionType = idCard.getTypeID();
            
            if (collectionType == CollectionIdCard.FILE_TYPE) {
                mFileItem.incrementCount();
            }
            else if (collectionType == CollectionIdCard.HTTP_TYPE) {
                mHttpItem.incrementCount();
            }
            else if (collectionType == CollectionIdCard.IM_TYPE) {
                mIMItem.incrementCount();
            }
            else if (collectionType == CollectionIdCard.SIEBEL_TYPE) {
                mSiebelItem.incrementCount();
            }
            else if (collectionType == CollectionIdCard.DATABASE_TYPE) {
                mDBItem.incrementCount();
            }
            else {
                mUnknownItem.incrementCount();
            }
        }
        
        // Labels are reset only after counting, once the totals are final.
        mFileItem.resetLabel();
        mHttpItem.resetLabel();
        mIMItem.resetLabel();
        mSiebelItem.resetLabel();
        mDBItem.resetLabel();
        mUnknownItem.resetLabel();
        
        JLabel collectionTypeLabel = new JLabel("Collection Type Legend");
        collectionTypeLabel.setOpaque(true);
        collectionTypeLabel.setHorizontalAlignment(JLabel.CENTER);
        collectionTypeLabel.setBackground(Color.black);
        collectionTypeLabel.setForeground(Color.white);
        mConstraints.insets = new Insets( 10, 0, 0, 0);
        mConstraints.gridy++;
        mConstraints.weighty = 0;
        mConstraints.anchor = GridBagConstraints.NORTH;
        mConstraints.fill = GridBagConstraints.HORIZONTAL;
        mGridBag.setConstraints(collectionTypeLabel, mConstraints);
        mControlPanel.add(collectionTypeLabel);
        
        addLegendItem(mFileItem);
        addLegendItem(mHttpItem);
        addLegendItem(mIMItem);
        addLegendItem(mSiebelItem);
        addLegendItem(mDBItem);
        addLegendItem(mUnknownItem);
        
        JLabel docTypeLabel = new JLabel("Document Type Legend");
        docTypeLabel.setOpaque(true);
        docTypeLabel.setHorizontalAlignment(JLabel.CENTER);
        docTypeLabel.setBackground(Color.black);
        docTypeLabel.setForeground(Color.white);
        mConstraints.insets = new Insets( 10, 0, 0, 0);
        mConstraints.gridy++;
        mConstraints.weighty = 0;
        mConstraints.anchor = GridBagConstraints.NORTH;
        mConstraints.fill = GridBagConstraints.HORIZONTAL;
        mGridBag.setConstraints(docTypeLabel, mConstraints);
        mControlPanel.add(docTypeLabel);
        
        addLegendItem(mParentNode1Item);
        addLegendItem(mParentNode2Item);
        addLegendItem(mImageItem);
        addLegendItem(mHTMLItem);
        addLegendItem(mPDFItem);
        addLegendItem(mMsExcelItem);
        addLegendItem(mMsWordItem);
        addLegendItem(mMsPPTItem);
        addLegendItem(mNewsItem);
        addLegendItem(mTextItem);
        addLegendItem(mXMLItem);
        addLegendItem(mIQXMLItem);
        addLegendItem(mRTFItem);
        addLegendItem(mNewsHTMLItem);
        addLegendItem(mCMS_HTMLItem);
        addLegendItem(mCMS_XMLItem);
        addLegendItem(mOtherItem);
        addLegendItem(mFileNotFoundItem);
        addLegendItem(mDuplicateItem);
        
        JLabel docStatusLabel = new JLabel("Document Status Legend");
        docStatusLabel.setOpaque(true);
        docStatusLabel.setHorizontalAlignment(JLabel.CENTER);
        docStatusLabel.setBackground(Color.black);
        docStatusLabel.setForeground(Color.white);
        mConstraints.insets = new Insets( 10, 0, 0, 0);
        mConstraints.gridy++;
        mConstraints.weighty = 0;
        mConstraints.anchor = GridBagConstraints.NORTH;
        mConstraints.fill = GridBagConstraints.HORIZONTAL;
        mGridBag.setConstraints(docStatusLabel, mConstraints);
        mControlPanel.add(docStatusLabel);
        
        addLegendItem(mCrawledItem);
        addLegendItem(mPrepedItem);
        addLegendItem(mIndexedItem);
        
        JPanel buttonPanel = getButtonPanel();
        mConstraints.insets = new Insets(10, 5, 0, 5);
        mConstraints.gridy++;
        mConstraints.weighty = 0;
        mConstraints.anchor = GridBagConstraints.NORTH;
        mConstraints.fill = GridBagConstraints.NONE;
        mGridBag.setConstraints(buttonPanel, mConstraints);
        mControlPanel.add(buttonPanel);
        
        // As the only row with a non-zero weighty, the filler takes all extra vertical height and
        // keeps the sections packed at the top.
        JPanel filler2 = new JPanel();
        mConstraints.gridx = 0;
        mConstraints.gridy++;
        mConstraints.weighty = 0.2;
        mConstraints.anchor = GridBagConstraints.SOUTH;
        mConstraints.fill = GridBagConstraints.BOTH;
        mGridBag.setConstraints(filler2, mConstraints);
        mControlPanel.add(filler2);
        
        return(mControlPanel);
    }
    
    /**
     * Puts the header viewport above the map scroll pane; the header gets weight 0 and a minimum
     * height of MAP_TITLE_HEIGHT, and the scroll pane takes all the remaining space. The header
     * sits outside the scroll pane, so it stays visible when the map scrolls vertically.
     */
    private JPanel getMapPanel()
    {
        mContentMapHeaderPanel = new ContentMapHeaderPanel();
        mContentMapPanel = new ContentMapPanel(this);
        mHeaderViewport = new JViewport();
        mHeaderViewport.setView(mContentMapHeaderPanel);
    
        mHeaderViewport.setMinimumSize(new Dimension(10, MapInfo.MAP_TITLE_HEIGHT));
        
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        
        JPanel mapPanel = new JPanel();
        mapPanel.setLayout(gridBag);
        
        constraints.insets = new Insets( 0, 0, 0, 0);
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        
        gridBag.setConstraints(mHeaderViewport, constraints);
        mapPanel.add(mHeaderViewport);
        
        JScrollPane mapScrollPane = new JScrollPane(mContentMapPanel);
        // keeps the header horizontally in step with the map
        mapScrollPane.getViewport().addChangeListener(this);
        constraints.gridy++;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.anchor = GridBagConstraints.SOUTH;
        constraints.fill = GridBagConstraints.BOTH;
        gridBag.setConstraints(mapScrollPane, constraints);
        mapPanel.add(mapScrollPane);
        
        // Non-null from here on, which writeMapToImageFile checks before rendering.
        mMapPanel = mapPanel;
        
        return(mapPanel);
    }
    
    /**
     * Both buttons start disabled until mapSelection enables Clear All; each handler then flips
     * the pair, so only the opposite action is offered next.
     */
    private JPanel getButtonPanel()
    {
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(gridBag);
        mClearAllButton = new JButton("Clear All");
        mClearAllButton.setEnabled(false);
        mClearAllButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setAllFilters(false);
					mClearAllButton.setEnabled(false);
					mSelectAllButton.setEnabled(true);
                }
            }
        );
        
        mSelectAllButton = new JButton("Select All");
        mSelectAllButton.setEnabled(false);
        mSelectAllButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setAllFilters(true);
					mClearAllButton.setEnabled(true);
					mSelectAllButton.setEnabled(false);
                }
            }
        );
        
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weighty = 0;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.fill = GridBagConstraints.NONE;
        gridBag.setConstraints(mClearAllButton, constraints);
        buttonPanel.add(mClearAllButton);
        constraints.insets = new Insets(0, 5, 0, 0);
        constraints.gridx++;
        gridBag.setConstraints(mSelectAllButton, constraints);
        buttonPanel.add(mSelectAllButton);
        
        return(buttonPanel);
    }
    
    /**
     * Relies on gridx 0 and weightx 1, which getControlPanel set earlier in mConstraints; the left
     * inset of 10 indents items under their heading.
     */
    private void addLegendItem(LegendItem pLegendItem)
    {
        mConstraints.insets = new Insets( 0, 10, 0, 0);
        mConstraints.gridy++;
        mConstraints.anchor = GridBagConstraints.WEST;
        mConstraints.fill = GridBagConstraints.NONE;
        mGridBag.setConstraints(pLegendItem, mConstraints);
        mControlPanel.add(pLegendItem);
    }
    
    /**
     * Makes every legend item and fills the two lookup structures used by the tree build. Image,
     * file-not-found and duplicate items are matched by URL, status code and checksum rather than
     * by type id, and the parent-node items are never counted.
     */
    private void createLegendItems()
    {
        mFileItem = new LegendItem(FILE_ICON, false, "File");
        mHttpItem = new LegendItem(HTTP_ICON, false, "Web");
        mIMItem = new LegendItem(IM_ICON, false, "Information Manager");
        mSiebelItem = new LegendItem(SIEBEL_ICON, false, "Siebel");
        mDBItem = new LegendItem(DB_ICON, false, "Database");
        mUnknownItem = new LegendItem(UNKNOWN_ICON, false, "Unknown");
        mParentNode1Item = new LegendItem(new ColorIcon(Color.gray), false, "Parent Node 1");
        mParentNode2Item = new LegendItem(new ColorIcon(Color.lightGray), false, "Parent Node 2");
        mImageItem = new LegendItem(new ColorIcon(Color.yellow), "Image");
        mHTMLItem = new LegendItem(new ColorIcon(Color.green), "HTML Doc");
        mPDFItem = new LegendItem(new ColorIcon(Palette.getColor(2)), "PDF Doc");
        mMsExcelItem = new LegendItem(new ColorIcon(Palette.getColor(4)), "MS-Excel Doc");
        mMsWordItem = new LegendItem(new ColorIcon(Palette.getColor(3)), "MS-Word Doc");
        mMsPPTItem = new LegendItem(new ColorIcon(Palette.getColor(5)), "PowerPoint Doc");
        mNewsItem = new LegendItem(new ColorIcon(Palette.getColor(6)), "News");
        mTextItem = new LegendItem(new ColorIcon(Palette.getColor(7)), "Text");
        mXMLItem = new LegendItem(new ColorIcon(Palette.getColor(8)), "XML");
        mIQXMLItem = new LegendItem(new ColorIcon(Palette.getColor(9)), "IQXML");
        mRTFItem = new LegendItem(new ColorIcon(Palette.getColor(10)), "RTF");
        mNewsHTMLItem = new LegendItem(new ColorIcon(Palette.getColor(11)), "News-HTML");
        mCMS_HTMLItem = new LegendItem(new ColorIcon(Palette.getColor(13)), "CMS-HTML");
        mCMS_XMLItem = new LegendItem(new ColorIcon(Palette.getColor(12)), "CMS-XML");
        mOtherItem = new LegendItem(new ColorIcon(Palette.getColor(19)), "Other");
        mFileNotFoundItem = new LegendItem(new ColorIcon(Color.red), "File Not Found");
        mDuplicateItem = new LegendItem(new ColorIcon(Palette.getColor(14)), "Duplicate");
        // The crawled item's icon uses the frame background colour.
        mCrawledItem = new LegendItem(new ColorIcon(getBackground()), "Crawled");
        mPrepedItem = new LegendItem(GUIKit.icon("PREPED"), "Preped");
        mIndexedItem = new LegendItem(GUIKit.icon("INDEXED"), "Indexed");
        // indexed by document type id
        mDocTypeItems = new LegendItem[14];
        mDocTypeItems[0] = mOtherItem;
        mDocTypeItems[1] = mHTMLItem;
        mDocTypeItems[2] = mPDFItem;
        // Slots 3 and 4 are assigned out of order, but every slot from 0 to 13 is filled.
        mDocTypeItems[4] = mMsExcelItem;
        mDocTypeItems[3] = mMsWordItem;
        mDocTypeItems[5] = mMsPPTItem;
        mDocTypeItems[6] = mNewsItem;
        mDocTypeItems[7] = mTextItem;
        mDocTypeItems[8] = mXMLItem;
        mDocTypeItems[9] = mIQXMLItem;
        mDocTypeItems[10] = mRTFItem;
        mDocTypeItems[11] = mNewsHTMLItem;
        mDocTypeItems[12] = mCMS_HTMLItem;
        mDocTypeItems[13] = mCMS_XMLItem;
        
        // Listed in on-screen order; only these items are reset, relabelled and toggled together.
        mLegendItems = new ArrayList();
        mLegendItems.add(mParentNode1Item);
        mLegendItems.add(mParentNode2Item);
        mLegendItems.add(mImageItem);
        mLegendItems.add(mHTMLItem);
        mLegendItems.add(mPDFItem);
        mLegendItems.add(mMsExcelItem);
        mLegendItems.add(mMsWordItem);
        mLegendItems.add(mMsPPTItem);
        mLegendItems.add(mNewsItem);
        mLegendItems.add(mTextItem);
        mLegendItems.add(mXMLItem);
        mLegendItems.add(mIQXMLItem);
        mLegendItems.add(mRTFItem);
        mLegendItems.add(mNewsHTMLItem);
        mLegendItems.add(mCMS_HTMLItem);
        mLegendItems.add(mCMS_XMLItem);
        mLegendItems.add(mOtherItem);
        mLegendItems.add(mFileNotFoundItem);
        mLegendItems.add(mDuplicateItem);
        mLegendItems.add(mCrawledItem);
        mLegendItems.add(mPrepedItem);
        mLegendItems.add(mIndexedItem);
    }
    
    /**
     * Builds a menu bar with a single File menu holding Exit, which goes through the same
     * confirmation as closing the window.
     */
    private void createMenus()
    {
        mBar = new JMenuBar();
        mFileMenu = new JMenu(Resources.get("MENU_FILE"));
        mFileMenu.setMnemonic('F');
        mExitItem = new JMenuItem(Resources.get("MENU_EXIT"));
        mExitItem.setMnemonic('E');
        mExitItem.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					exit();
				}
			}
		);
        mFileMenu.add(mExitItem);
        mBar.add(mFileMenu);
        setJMenuBar(mBar);
        validateMenu();
    }
    
	/**
	 * Starts a load of the selected collections unless a load or rebuild is already running. Once
	 * a selection is passed on, the flag stays set until the loading task's finally block clears
	 * it. An empty selection gives a zero-length array, which still runs the task and yields no
	 * maps.
	 */
	private void mapSelection()
    {
        if (mContentMapPanel != null && !mMappingSelection) {
            mMappingSelection = true;
            Object[] selection = mCollectionsList.getSelectedValues();
            if (selection != null) {
                CollectionIdCard[] selectedCollections = new CollectionIdCard[selection.length];
                int j = 0;
                for (int i = 0; i < selection.length; i++) {
                    if (selection[i] instanceof CollectionIdCard) {
                        selectedCollections[j++] = (CollectionIdCard)selection[i];
                    }
                }
                setCollections(selectedCollections);
            }
            mClearAllButton.setEnabled(true);
            mSelectAllButton.setEnabled(false);
            if (selection == null) {
                mMappingSelection = false;
            }
        }
    }
    
    /**
     * Rebuilds every map after a checkbox change: a checked box expands from each map's full
     * document list, and an unchecked one narrows from the list currently shown. For example,
     * unchecking a type held by 2 of 10 shown documents leaves 8 shown. Events whose source is not
     * a JCheckBox only set and clear the flag.
     */
    public void remap(ActionEvent pEvent)
    {
        if (!mMappingSelection && mMaps != null) {
            mMappingSelection = true;
            Object src = pEvent.getSource();
            
            if (src instanceof JCheckBox) {
                JCheckBox checkBox = (JCheckBox)src;
                boolean expandMap = checkBox.isSelected();
                int filter = expandMap ? EXPAND_FILTER : NARROW_FILTER;
                MapInfo map;
                Iterator i = mMaps.iterator();
                
                while (i.hasNext()) {
                    map = (MapInfo)i.next();
                    buildContentTreeForMap(map, filter);
                }
                
                mContentMapPanel.setMaps(mMapsInfo); 
                mContentMapHeaderPanel.setMaps(mMapsInfo); 
                writeMapToImageFile();
                
                // After an expand at least one item is checked, so Clear All becomes useful; after
                // a narrow at least one is unchecked, so Select All does.
                if (expandMap) {
                    mClearAllButton.setEnabled(true);
                }
                else {
                    mSelectAllButton.setEnabled(true);
                }
            }
            
            mMappingSelection = false;
        }
    }
    
    /**
     * Resets the map count, stores the selection and shows a wait cursor, then hands loading,
     * MapsInfo creation, panel updates and image writing to a ThreadTask. A null argument only
     * stores null and leaves the previous maps in place.
     */
    public void setCollections(CollectionIdCard[] pCollectionIDs)
    {
        mMapCount = 0;
        
        mCollectionIDs = pCollectionIDs;
        
        if (mCollectionIDs != null) {
            getContentPane().setCursor(
                Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)
            );
            
            // The finally block clears the guard flag even when loading fails, so later selections
            // are not locked out.
            ThreadTask task = new ThreadTask() {
                public void task() throws Exception {
                    try {
                        loadCollections(mCollectionIDs);
                        
                        mMapsInfo = new MapsInfo(mCollectionIDs, mMaps);
                        
                        mContentMapPanel.setMaps(mMapsInfo); 
                        mContentMapHeaderPanel.setMaps(mMapsInfo); 
                        writeMapToImageFile();
                        getContentPane().setCursor(
                            Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)
                        );
                    }
                    catch(Exception ex) {
                        Kit.handleProgramException(ex);
                    }
                    finally {
                        mMappingSelection = false;
                    }
                }
            };
            
            // Set before go() so the guard is already up when the task starts.
            mMappingSelection = true;
            task.go();
        }
    }
    
    /**
     * Loads each collection in mCollectionIDs, builds its unfiltered tree and reports progress.
     * The progress bar runs from 0 to the collection count; three collections step it 1, 2, 3.
     */
    private void loadCollections(CollectionIdCard[] pCollectionIDs)
    {
        if (mCollectionIDs != null) {
            mMapCount = mCollectionIDs.length;
            mMaps = new ArrayList(mMapCount);
            // Fresh maps mean duplicates are found only among the collections of this selection,
            // including across different collections.
            mChecksumHashMap = new HashMap();
            mDuplicatesHashMap = new HashMap();
            JProgressBar progressBar = mProgressPanel.getProgressBar();
            progressBar.setMaximum(mMapCount);
            progressBar.setValue(0);
            // Counts go back to zero and every item is selected before the unfiltered builds add
            // to them, so the totals cover every loaded collection.
            resetLegendCounts();
            
            for (int i = 0; i < mMapCount; i++) {
                CollectionIdCard idCard = mCollectionIDs[i];
                int collectionID = idCard.getID();
                String collectionName = idCard.getName();
                mProgressPanel.setStatus("Status: Loading collection " + collectionName);
                List docList = DBKit.getDocsForCollection(collectionID);
                
                // A collection with a null document list gets no MapInfo and no doc count, and
                // only advances the progress bar.
                if (docList != null) {
                    idCard.setDocCount(docList.size());
                    // Applied before buildContentTreeForMap, which reads each document's isIndexed
                    // and isPreped values.
                    DBKit.setIndexStatusForCollection(collectionID, docList);
                    MapInfo map = new MapInfo(idCard, docList);
                    buildContentTreeForMap(map, NO_FILTER);
                    mMaps.add(map);
                }
                
                progressBar.setValue(progressBar.getValue()+1);
                mProgressPanel.setStatus("Status: All selected collections loaded");
            }
            
            // Repainted because the doc counts were just set on the id cards the list displays.
            mCollectionsList.repaint();
            resetLegendLabels();
        }
    }
    
    /**
     * Filters a map's documents by the legend items, then builds a tree whose node keys are the
     * URL prefix key followed by path segments, such as key + "/host/dir". The tree's top node,
     * node map, depth and display list replace the map's previous ones. In NO_FILTER mode nothing
     * is skipped, but counts and duplicate marks are recorded.
     */
    private void buildContentTreeForMap(MapInfo pMap, int pFilter)
    {
        boolean noFilter = (pFilter == NO_FILTER);
        // Narrowing starts from what is already shown, so re-selecting an item never brings
        // documents back; only an expand can.
        List docList = (pFilter == NARROW_FILTER) ? pMap.getDisplayList() : pMap.getDocList();
        
        if (docList != null) {
            List displayList = new ArrayList();
            int tokenCount = 0, tokenNo = 0;
            ContentTreeNode treeNode, parentNode, topNode = null;
            HashMap nodeMap = new HashMap();
            // Ends as the largest segment count of any kept path, with a floor of 1.
            int treeDepth = 1;
            boolean duplicate = false;
            Iterator i = docList.iterator();
            
            while (i.hasNext()) {
                ContentDoc document = (ContentDoc)i.next();
                String docURL = document.getFetchURL();
                Long checksum;
                
                // Duplicate detection relies on HashMap.put returning the previous document. For
                // checksums A, B, A, A, the first A is not marked; the list becomes [doc1, doc3]
                // and then [doc1, doc3, doc4], and the Duplicate count is 2.
                if (noFilter) {
                    checksum = document.getChecksum();
                    Object dupObject = mChecksumHashMap.put(checksum, document);
                    duplicate = (dupObject != null);
                    
                    if (duplicate) {
                        document.setIsDuplicate(true);
                        List dupList = (List)mDuplicatesHashMap.get(checksum);
                        
                        if (dupList == null) {
                            dupList = new ArrayList();
                            dupList.add(dupObject);
                            mDuplicatesHashMap.put(checksum, dupList);
                        }
                        
                        dupList.add(document);
                        mDuplicateItem.incrementCount();
                    }
                }
                else if (document.isDuplicate() && !mDuplicateItem.isSelected()) {
                    continue;
                }
                
                // The categories are exclusive and checked in order: status 404 first, then an
                // image extension, then the type id. The extension test is case-sensitive, so
                // ".GIF" falls through to the type id.
                if (document.getStatusCode() == 404) {
                    if (noFilter) {
                        mFileNotFoundItem.incrementCount();
                    }
                    else if (!mFileNotFoundItem.isSelected()) {
                        continue;
                    }
                }
                else if (docURL.endsWith(".gif") ||
                         docURL.endsWith(".jpg") ||
                         docURL.endsWith(".jpeg") ||
                         docURL.endsWith(".tif") ||
                         docURL.endsWith(".tiff")) {
                             
                    if (noFilter) {
                        mImageItem.incrementCount();
                    }
                    else if (!mImageItem.isSelected()) {
                        continue;
                    }
                }
                else {
                    int docTypeID = document.getDocTypeID();
                    
                    // A type id outside the array is neither counted nor filtered here, so it
                    // passes on to the status check.
                    if (docTypeID >= 0 && docTypeID < mDocTypeItems.length) {
                        LegendItem docTypeItem = mDocTypeItems[docTypeID];
                        
                        if (noFilter) {
                            docTypeItem.incrementCount();
                        }
                        else if (!document.isDuplicate() && !docTypeItem.isSelected()) {
                            continue;
                        }
                    }
                }
                
                // Indexed wins over preped, and anything else counts as crawled; each document
                // belongs to exactly one status. Clearing all three status items therefore drops
                // every document.
                if (document.isIndexed()) {
                    if (noFilter) {
                        mIndexedItem.incrementCount();
                    }
                    else if (!mIndexedItem.isSelected()) {
                        continue;
                    }
                }
                else if (document.isPreped()) {
                    if (noFilter) {
                        mPrepedItem.incrementCount();
                    }
                    else if (!mPrepedItem.isSelected()) {
                        continue;
                    }
                }
                else if (noFilter) {
                    mCrawledItem.incrementCount();
                }
                else if (!mCrawledItem.isSelected()) {
                    continue;
                }
                
                String docPath, parentKey;
                
                // The prefix decides the parent key that starts every node key of this document,
                // so the same path under different schemes builds separate branches.
                if (docURL.startsWith(MapInfo.FILE_PREFIX)) {
                    docPath = docURL.substring(MapInfo.FILE_PREFIX_LEN);
                    parentKey = MapInfo.FILE_PREFIX_KEY;
                }
                else if (docURL.startsWith(MapInfo.HTTP_PREFIX)) {
                    docPath = docURL.substring(MapInfo.HTTP_PREFIX_LEN);
                    parentKey = MapInfo.HTTP_PREFIX_KEY;
                }
                else if (docURL.startsWith(MapInfo.HTTPS_PREFIX)) {
                    docPath = docURL.substring(MapInfo.HTTPS_PREFIX_LEN);
                    parentKey = MapInfo.HTTPS_PREFIX_KEY;
                }
                else if (docURL.startsWith(MapInfo.IM_PREFIX)) {
                    docPath = docURL.substring(MapInfo.IM_PREFIX_LEN);
                    parentKey = MapInfo.IM_PREFIX_KEY;
                }
                else {
                    docPath = null;
                    parentKey = "";
                    
                    System.err.println("WARNING: Skipped url = " + docURL);
                }
                
                if (docPath != null) {
                    displayList.add(document);
                    parentNode = null;
                    // Drops the query string; a '?' at index 0 is kept. For example, "a/b?x=1"
                    // becomes "a/b".
                    int argIndex = docPath.indexOf('?');
                    if (argIndex > 0) {
                        docPath = docPath.substring(0,argIndex);
                    }
                    boolean noDoc = docPath.endsWith("/");
                    // a trailing slash gets a "#" placeholder token as its leaf
                    if (noDoc) {
                        docPath += "#";
                    }
                    // StringTokenizer skips empty segments, so "a//b" yields the same two tokens
                    // as "a/b". For "h/dir/#" the keys are K/h, K/h/dir and, for the leaf,
                    // K/h/dir/.
                    StringTokenizer st = new StringTokenizer(docPath, "/");
                    tokenCount = st.countTokens();
                    tokenNo = 0;
              
                    if (tokenCount > treeDepth) {
                        treeDepth = tokenCount;
                    }
                    
                    while (st.hasMoreTokens()) {
                        treeNode = null;
                        String pathToken = st.nextToken();
                        StringBuffer sb = new StringBuffer(parentKey);
                        sb.append('/');
                        
                        if (!pathToken.equals("#")) {
                            sb.append(pathToken);
                        }
                        
                        String nodeKey = sb.toString();
                        
                        // The last token becomes a leaf holding the document. Only a
                        // single-segment path stores its leaf in nodeMap, where it replaces any
                        // earlier node with that key.
                        if (++tokenNo == tokenCount) {
                            treeNode = new ContentTreeNode(document);
                            
                            if(tokenNo == 1) {
                                ContentTreeNode oldNode = (ContentTreeNode)nodeMap.get(nodeKey);
                                nodeMap.put(nodeKey, treeNode);
                            }
                        }
                        else {
                            // A missing segment node is created with a count of 1; an existing one
                            // is counted again and becomes the parent. For "h/a/x" then "h/a/y",
                            // K/h and K/h/a each end at 2, with leaves x and y under K/h/a.
                            ContentTreeNode oldNode = (ContentTreeNode)nodeMap.get(nodeKey);
                        
                            if (oldNode == null) {
                                treeNode = new ContentTreeNode(nodeKey);
                                nodeMap.put(nodeKey, treeNode);
                                treeNode.incrementDocCount();
                            }
                            else {
                                // Resetting the user object turns a stored single-segment leaf
                                // into a path node when a longer path later runs through the same
                                // key.
                                oldNode.setUserObject(nodeKey);
                                oldNode.incrementDocCount();
                                parentNode = oldNode;
                            }
                            
                            // The next segment's key is built on this one, so the keys spell out
                            // the whole path.
                            parentKey = nodeKey;
                        }
                        
                        // A node that was reused leaves treeNode null, so it is not attached
                        // twice. A new node with no parent hangs under a top node that has a null
                        // user object and is created on first need. The top node's count grows
                        // once per node attached directly under it, not once per document.
                        if (treeNode != null) {
                            if (parentNode != null) {
                                parentNode.add(treeNode);
                            }
                            else if (topNode == null) {
                                topNode = new ContentTreeNode(null);
                                topNode.add(treeNode);
                                topNode.incrementDocCount();
                            }
                            else {
                                topNode.add(treeNode);
                                topNode.incrementDocCount();
                            }
                            
                            parentNode = treeNode;
                        }
                    }
                }
            }
            
            // The top node stays null when no document survives the filters.
            pMap.setTopNode(topNode);
            pMap.setNodeMap(nodeMap);
            pMap.setTreeDepth(treeDepth);
            pMap.setDisplayList(displayList);
        }
    }
    
    /**
     * Zeroes and selects only the items in mLegendItems; the collection-type counts from
     * getControlPanel are kept.
     */
    private void resetLegendCounts()
    {
        if (mLegendItems != null) {
            LegendItem item;
            Iterator i = mLegendItems.iterator();
            
            while (i.hasNext()) {
                item = (LegendItem)i.next();
                item.setCount(0);
                item.setSelected(true);
            }
        }
    }
    
    private void resetLegendLabels()
    {
        if (mLegendItems != null) {
            LegendItem item;
            Iterator i = mLegendItems.iterator();
            while (i.hasNext()) {
                item = (LegendItem)i.next();
                item.resetLabel();
            }
        }
    }
    
    /**
     * Sets every enabled item, then rebuilds all maps: selecting expands from the full lists, and
     * clearing narrows from the shown lists. With all three status items enabled, clearing leaves
     * every display list empty. Does nothing while another load or rebuild holds the flag.
     */
    private void setAllFilters(boolean pSelected)
    {
        if (mLegendItems != null && !mMappingSelection) {
            mMappingSelection = true;
            LegendItem item;
            Iterator i = mLegendItems.iterator();
            
            while (i.hasNext()) {
                item = (LegendItem)i.next();
                
                if (item.isEnabled()) {
                    item.setSelected(pSelected);
                }
            }
            
            int filter = pSelected ? EXPAND_FILTER : NARROW_FILTER;
            MapInfo map;
            
            if (mMaps != null) {
                Iterator i1 = mMaps.iterator();
                
                while (i1.hasNext()) {
                    map = (MapInfo)i1.next();
                    buildContentTreeForMap(map, filter);
                }
                
                mContentMapPanel.setMaps(mMapsInfo); 
                mContentMapHeaderPanel.setMaps(mMapsInfo); 
            }
            
            mMappingSelection = false;  
        }
    }
                
    public void validateMenu()
    {
    }
    
    public ProgressPanel getProgressPanel()
    {
        return(mProgressPanel);
    }
    
    /**
     * Writes the map and header to JPEG files in the content maps folder (MapsInfo). An IOException
     * is passed to the program's exception handler and does not stop mapping.
     */
    public void writeMapToImageFile()
    {
        // The panels are rendered as they stand, so callers run this after setMaps; nothing is
        // written before getMapPanel has run.
        if (mMapPanel != null) {
            try {
                JpegImage.createJPEG(mContentMapPanel, new File(MapsInfo.getContentMapsDir(), "contentMap.jpg").getPath());
                JpegImage.createJPEG(mContentMapHeaderPanel, new File(MapsInfo.getContentMapsDir(), "contentMapHeader.jpg").getPath());
            }
            catch (IOException ex) {
                Kit.handleProgramException(ex);
            }
        }
    }
    
    /**
     * Saves under the same keys that createFrame reads back at the next start.
     */
    private void setSizeLocPreferences()
    {
        sPrefs.putDouble("cmap_location_x", this.getLocation().getX());
        sPrefs.putDouble("cmap_location_y", this.getLocation().getY());
        sPrefs.putDouble("cmap_size_x", this.getSize().getWidth());
        sPrefs.putDouble("cmap_size_y", this.getSize().getHeight());
    }
    
    /**
     * Acts only after confirmation: closes the database connection, saves window bounds, disposes,
     * clears the instance and exits with status 0.
     */
    private void exit()
    {
        if(LEKSKit.confirmed(this,
    						 "Do you really want to exit the Content Browser",
    						 "Exit Content Browser?"
                )) {
            ContentDB contentDB = ContentDB.getInstance();
            
            if (contentDB != null) {
                contentDB.closeConnection();
            }
            
            setSizeLocPreferences();
            dispose();
            sContentFrame = null;
            System.exit(0);
        }
    }
    
    /**
     * Looks up the name by linear search through the current selection; returns "Unknown" when
     * nothing is loaded or the id is not among the selected collections.
     */
    public String getCollectionName(int pCollectionID)
    {
        String collectionName = "Unknown";
        
        if (mCollectionIDs != null) {
            int idCount = mCollectionIDs.length;
            
            for (int i=0; i < idCount; i++) {
                IdCard idCard = mCollectionIDs[i];
                
                if (idCard.getID() == pCollectionID) {
                    collectionName = idCard.getName();
                    break;
                }
            }
        }
        
        return(collectionName);
    }
    
    /**
     * Returns null for a checksum seen only once. Requires a prior load, because the map is
     * created in loadCollections.
     */
    public List getDuplicates(Long pChecksum)
    {
        return((List)mDuplicatesHashMap.get(pChecksum));
    }
    
    /**
     * Returns the live map itself, keyed by checksum with lists of documents as values, and
     * replaced at the next load.
     */
    public Map getDuplicates()
    {
        return(mDuplicatesHashMap);
    }
    
    /**
     * Copies only the map's horizontal position into the header and leaves the header's vertical
     * position alone; it writes only when the two differ.
     */
    public void stateChanged(ChangeEvent pEvent)
    {
        Object src = pEvent.getSource();
        
        if (src instanceof JViewport) {
            JViewport viewport = (JViewport)src;
            Point hdrPoint = mHeaderViewport.getViewPosition();
            Point mapPoint = viewport.getViewPosition();
            
            if (hdrPoint.x != mapPoint.x) {
                hdrPoint.x = mapPoint.x;
                mHeaderViewport.setViewPosition(hdrPoint);
            }
        }
    }
    
    /**
     * Shows each collection with the icon of its type, using the same type mapping that
     * getControlPanel uses for the legend counts.
     */
    class IconListCellRenderer extends DefaultListCellRenderer
    {
        private static final long serialVersionUID = 1L;
        public IconListCellRenderer()
        {
        }
        
        public Component getListCellRendererComponent(JList pList,
													  Object pValue,
													  int pIndex,
													  boolean pSelected,
													  boolean pHasFocus )
        {
            // Reuses the label that DefaultListCellRenderer configures for text, selection and
            // focus, and changes only its icon.
            JLabel c = (JLabel) super.getListCellRendererComponent(
				pList, pValue, pIndex, pSelected, pHasFocus
            );
            
            if (pValue != null && pValue instanceof CollectionIdCard) {
                CollectionIdCard idCard = (CollectionIdCard)pValue;
                int type = idCard.getTypeID();
                Icon typeIcon = null;
                    
                if (type == CollectionIdCard.FILE_TYPE) {
                    typeIcon = FILE_ICON;
                }
                else if (type == CollectionIdCard.HTTP_TYPE) {
                    typeIcon = HTTP_ICON;
                }
                else if (type == CollectionIdCard.IM_TYPE) {
                    typeIcon = IM_ICON;
                }
                else if (type == CollectionIdCard.SIEBEL_TYPE) {
                    typeIcon = SIEBEL_ICON;
                }
                else if (type == CollectionIdCard.DATABASE_TYPE) {
                    typeIcon = DB_ICON;
                }
                else {
                    typeIcon = UNKNOWN_ICON;
                }
                
                c.setIcon(typeIcon);
            }
            
            return( c );
        }
    }
}
