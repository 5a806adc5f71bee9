/*
 * Renders a fixed set of sample Swing components under a chosen look and feel or Metal theme
 * without switching the rest of the application. initComponents builds the samples once in the
 * constructor. preview and previewMetalTheme briefly install the requested L&F in UIManager, call
 * updateComponentTreeUI on this panel so each sample takes its UI delegates from it, and then
 * reinstall the previous L&F. Because the delegates stay with the components, the panel keeps the
 * previewed look after the global setting is put back.
 */
package com.renrevia.swingx.prefs;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;
import javax.swing.table.DefaultTableModel;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import sun.awt.AppContext;

/**
 * This panel is used to get a preview of how a Look and Feel (or
 * MetalTheme) will look.
 * 
 */
public class LookAndFeelPreviewPanel extends JPanel
{

	private static final long serialVersionUID = 8100L;

	/** Creates new form LookAndFeelPreviewPanel */
	public LookAndFeelPreviewPanel()
	{
		initComponents();
	}

	/**
	 * Return the theme that's currently installed.
	 */
	public MetalTheme getCurrentTheme()
	{
		// Reads the Metal theme stored in the current AppContext under the key
		// "currentMetalTheme"; the result is null when no value is stored under that key.
		return (MetalTheme) AppContext.getAppContext().get(
				"currentMetalTheme");
	}

	/**
	 * Class name of the L&F most recently previewed; null until preview or previewMetalTheme runs.
	 */
	String laf = null;
	/**
	 * Metal theme tied to the last preview: for preview, the theme current at that moment; for
	 * previewMetalTheme, the previewed theme. Null until either runs.
	 */
	MetalTheme theme = null;

	/**
	 * Preview how a specified L&F will look.
	 * 
	 * @param laf
	 *            Specifies the name of the LookAndFeel class.
	 */
	public void preview(String laf)
	{
		this.laf = laf;

		// Save the current L&F and theme
		theme = getCurrentTheme();
		// Kept as the instance rather than its class name, so the same installed L&F object is put
		// back afterwards.
		LookAndFeel currentLAF = UIManager.getLookAndFeel();

		// Change the L&F
		try
		{
			// The string form loads and instantiates the class by name. If that fails, the trace
			// is printed and the panel is updated with the unchanged L&F, so it shows the current
			// look.
			UIManager.setLookAndFeel(laf);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Must run while the requested L&F is installed, because updateComponentTreeUI makes each
		// component in this panel fetch new UI delegates from UIManager. Restoring first would
		// leave the preview in the old look.
		SwingUtilities.updateComponentTreeUI(this);
		// New delegates can change preferred sizes, so the layout is marked stale; repaint then
		// schedules the redraw.
		invalidate();
		repaint();

		// Restore the old L&F
		try
		{
			// Only the global setting is reverted. The delegates installed in this panel above are
			// kept, so the panel keeps the previewed look while components created afterwards use
			// the old L&F.
			UIManager.setLookAndFeel(currentLAF);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Preview a MetalTheme.
	 * 
	 * @param theme
	 *            The MetalTheme to preview
	 */
	public void previewMetalTheme(MetalTheme theme)
	{
		// The laf field records the Metal class name for callers of this panel. Metal is
		// installed with the theme while the tree is updated, then the previous L&F and theme
		// are restored.
		laf = "javax.swing.plaf.metal.MetalLookAndFeel";
		this.theme = theme;

		// Save the current L&F and Metal theme
		MetalTheme oldTheme = MetalLookAndFeel.getCurrentTheme();
		LookAndFeel currentLAF = UIManager.getLookAndFeel();

		try
		{
			// The theme is set for the whole application only while this panel is updated.
			MetalLookAndFeel.setCurrentTheme(theme);
			// The theme is set first because a new MetalLookAndFeel reads the current theme when
			// it is installed and fills its UI defaults with that theme's colors and fonts.
			UIManager.setLookAndFeel(new MetalLookAndFeel());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// As in preview, the tree update has to happen while Metal with the new theme is
		// installed.
		SwingUtilities.updateComponentTreeUI(this);
		invalidate();
		repaint();

		// Restore the old theme and L&F
		try
		{
			// The old theme goes back before the old L&F. If the old L&F is a Metal instance,
			// reinstalling it then rebuilds its defaults from the old theme rather than the
			// previewed one.
			MetalLookAndFeel.setCurrentTheme(oldTheme);
			UIManager.setLookAndFeel(currentLAF);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents()
	{
		treeScroller = new JScrollPane();
		sampleTree = new JTree();
		tableScroller = new JScrollPane();
		sampleTable = new JTable();
		sampleComboBox = new JComboBox();
		editableComboBox = new JComboBox();
		sampleTabs = new JTabbedPane();
		firstTab = new JPanel();
		sampleSeparator = new JSeparator();
		titledBorderPanel = new JPanel();
		sampleProgressBar = new JProgressBar();
		sampleSlider = new JSlider();
		secondTab = new JPanel();
		sampleButton = new JButton();
		listScroller = new JScrollPane();
		sampleList = new JList();
		thirdTab = new JPanel();
		internalFrameA = new JInternalFrame();
		internalFrameB = new JInternalFrame();
		sampleToolBar = new JToolBar();
		toolbarButton = new JButton();
		secondToolbarButton = new JButton();
		sampleTextArea = new JTextArea();
		sampleRadioButton = new JRadioButton();
		sampleCheckBox = new JCheckBox();
		rightSpacer = new JPanel();
		bottomSpacer = new JPanel();

		// AbsoluteLayout places each child at the x, y, width and height given in its
		// AbsoluteConstraints; a width or height of -1 means the child's preferred size.
		setLayout(new AbsoluteLayout());

		setBorder(new EmptyBorder(new Insets(8, 8, 8, 8)));
		// Scroll bars are forced on, so they are drawn even when the content fits.
		treeScroller
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		treeScroller.setViewportView(sampleTree);

		add(treeScroller,
				new AbsoluteConstraints(10, 10, 150, 90));

		tableScroller
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		tableScroller
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		// Four filled rows plus six null rows give ten rows, more than the 90-pixel-high viewport
		// can show, so the vertical scroll bar has something to scroll.
		sampleTable
				.setModel(new DefaultTableModel(
						new Object[][] {
								{ "Foo",
										"The quick brown frog jumped over the lazy green dog" },
								{ "Bar",
										"Razorback frogs confound olympic gymnasts!" },
								{ "Baz", "I have nothing intelligent to say" },
								{ "Quux", "De nada." }, { null, null },
								{ null, null }, { null, null }, { null, null },
								{ null, null }, { null, null } },
						new String[] { "Key", "Value" }));
		// With auto-resize off, the two columns keep their default width of 75 pixels each, 150 in
		// total. That is wider than the viewport left beside the vertical scroll bar, so the
		// horizontal bar can scroll.
		sampleTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
		tableScroller.setViewportView(sampleTable);

		add(tableScroller, new AbsoluteConstraints(
				170, 10, 150, 90));

		sampleComboBox.setModel(new DefaultComboBoxModel(new String[] { "One",
				"Two" }));
		add(sampleComboBox,
				new AbsoluteConstraints(170, 110, 70, 20));

		// The editable box shows a text field, unlike the box beside it, so both combo box styles
		// appear.
		editableComboBox.setEditable(true);
		editableComboBox.setModel(new DefaultComboBoxModel(new String[] { "Three",
				"Four" }));
		add(editableComboBox,
				new AbsoluteConstraints(250, 110, 70, 20));

		firstTab.setLayout(new AbsoluteLayout());

		firstTab.add(sampleSeparator, new AbsoluteConstraints(0,
				70, 150, 10));

		titledBorderPanel.setBorder(new TitledBorder("Title Border"));
		firstTab.add(titledBorderPanel, new AbsoluteConstraints(10, 80,
				130, 40));

		sampleProgressBar.setValue(50);
		// A height of -1 uses the progress bar's preferred height; with the default range 0 to
		// 100, the value 50 fills half the bar.
		firstTab.add(sampleProgressBar, new AbsoluteConstraints(10,
				40, 130, -1));

		// With the default range 0 to 100, major ticks fall at 0, 20, 40, 60, 80 and 100, and
		// minor ticks every 10. Without setPaintTicks neither kind is drawn.
		sampleSlider.setMajorTickSpacing(20);
		sampleSlider.setMinorTickSpacing(10);
		sampleSlider.setPaintTicks(true);
		firstTab.add(sampleSlider,
				new AbsoluteConstraints(10, 0, 130, 30));

		sampleTabs.addTab("tab1", firstTab);

		secondTab.setLayout(new AbsoluteLayout());

		sampleButton.setText("jButton3");
		secondTab.add(sampleButton, new AbsoluteConstraints(10, 10,
				-1, -1));

		listScroller
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		// Fixed five-item model: getElementAt expects i from 0 to 4 and throws
		// ArrayIndexOutOfBoundsException otherwise.
		sampleList.setModel(new javax.swing.AbstractListModel()
		{

			private static final long serialVersionUID = 8100L;
			String[] strings =
			{ "List Item 1", "List Item 2", "List Item 3", "Four", "FourFive" };

			@Override
			public int getSize()
			{
				return strings.length;
			}

			@Override
			public Object getElementAt(int i)
			{
				return strings[i];
			}
		});
		sampleList.setMaximumSize(new Dimension(200, 200));
		sampleList.setMinimumSize(new Dimension(10, 10));
		sampleList.setPreferredSize(new Dimension(10, 20));
		listScroller.setViewportView(sampleList);

		secondTab.add(listScroller, new AbsoluteConstraints(10,
				40, 80, 40));

		sampleTabs.addTab("tab2", secondTab);

		thirdTab.setLayout(new AbsoluteLayout());

		internalFrameA.setClosable(true);
		internalFrameA.setMaximizable(true);
		internalFrameA.setResizable(true);
		internalFrameA.setTitle("A");
		// A JInternalFrame starts hidden, so setVisible(true) is needed for either frame to
		// appear. B has no close, maximize or resize flags, so its title bar shows fewer controls
		// than A's.
		internalFrameA.setVisible(true);
		thirdTab.add(internalFrameA, new AbsoluteConstraints(
				10, 10, 130, 50));

		internalFrameB.setTitle("B");
		internalFrameB.setVisible(true);
		// B starts at y 63, three pixels below A's bottom edge at 10 + 50.
		thirdTab.add(internalFrameB, new AbsoluteConstraints(
				10, 63, 130, 50));

		sampleTabs.addTab("tab3", thirdTab);

		add(sampleTabs, new AbsoluteConstraints(330, 10,
				150, 150));

		// Rollover lets the L&F draw the toolbar buttons differently while the pointer is over
		// them.
		sampleToolBar.setRollover(true);
		toolbarButton.setText("Toolbar");
		sampleToolBar.add(toolbarButton);

		secondToolbarButton.setText("jButton2");
		sampleToolBar.add(secondToolbarButton);

		add(sampleToolBar,
				new AbsoluteConstraints(10, 130, 150, 30));

		sampleTextArea.setText("Text entry");
		sampleTextArea.setBorder(new EtchedBorder());
		add(sampleTextArea, new AbsoluteConstraints(
				170, 140, 150, -1));

		sampleRadioButton.setText("Radio");
		sampleRadioButton.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				sampleRadioButtonActionPerformed(evt);
			}
		});

		add(sampleRadioButton,
				new AbsoluteConstraints(10, 110, 70, -1));

		sampleCheckBox.setText("Check");
		add(sampleCheckBox,
				new AbsoluteConstraints(80, 110, 80, -1));

		// An empty JPanel under its default FlowLayout prefers 10 by 10 pixels. This spacer at x
		// 480 therefore stretches the panel's preferred width to 490, just past the tab pane's
		// right edge at 330 + 150.
		add(rightSpacer,
				new AbsoluteConstraints(480, 110, -1, -1));

		// In the same way, this spacer at y 160 extends the preferred height to 170, below the tab
		// pane and toolbar, which both end at y 160.
		add(bottomSpacer,
				new AbsoluteConstraints(420, 160, -1, -1));

	}

	private void sampleRadioButtonActionPerformed(java.awt.event.ActionEvent evt)
	{
	}

	private JPanel bottomSpacer;
	private JPanel rightSpacer;
	private JPanel thirdTab;
	private JPanel titledBorderPanel;
	private JPanel secondTab;
	private JButton sampleButton;
	private JPanel firstTab;
	private JButton secondToolbarButton;
	private JSeparator sampleSeparator;
	private JButton toolbarButton;
	private JScrollPane listScroller;
	private JScrollPane tableScroller;
	private JScrollPane treeScroller;
	private JTable sampleTable;
	private JComboBox editableComboBox;
	private JComboBox sampleComboBox;
	private JSlider sampleSlider;
	private JCheckBox sampleCheckBox;
	private JProgressBar sampleProgressBar;
	private JTabbedPane sampleTabs;
	private JRadioButton sampleRadioButton;
	private JTextArea sampleTextArea;
	private JInternalFrame internalFrameB;
	private JInternalFrame internalFrameA;
	private JList sampleList;
	private JTree sampleTree;
	private JToolBar sampleToolBar;
}
