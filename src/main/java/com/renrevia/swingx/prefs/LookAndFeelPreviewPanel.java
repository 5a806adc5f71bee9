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
		// The Metal theme is read from the current AppContext under the key "currentMetalTheme",
		// so the result can be null when no theme has been stored there yet. The cast fails if
		// some other type is stored under that key.
		return (MetalTheme) AppContext.getAppContext().get(
				"currentMetalTheme");
	}

	String laf = null;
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
		// The installed L&F is captured before switching so it can be reinstalled once this panel
		// has picked up the new UI delegates. Only this panel's tree is updated, so the rest of
		// the application keeps its look.
		LookAndFeel currentLAF = UIManager.getLookAndFeel();

		// Change the L&F
		try
		{
			// A bad class name leaves the previous L&F installed, and the panel is then refreshed
			// with the look it already had. The failure is only printed, never passed to the
			// caller.
			UIManager.setLookAndFeel(laf);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// This must run while the previewed L&F is installed. Delegates are created from the
		// UIManager at this moment, so running it after the restore would show the old look.
		SwingUtilities.updateComponentTreeUI(this);
		invalidate();
		repaint();

		// Restore the old L&F
		try
		{
			// The saved instance is reinstalled rather than its class name, so its state is kept.
			// The theme captured earlier is not reinstalled here.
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
			UIManager.setLookAndFeel(new MetalLookAndFeel());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		SwingUtilities.updateComponentTreeUI(this);
		invalidate();
		repaint();

		// Restore the old theme and L&F
		try
		{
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
		jScrollPane1 = new JScrollPane();
		jTree1 = new JTree();
		jScrollPane2 = new JScrollPane();
		jTable1 = new JTable();
		jComboBox1 = new JComboBox();
		jComboBox2 = new JComboBox();
		jTabbedPane1 = new JTabbedPane();
		jPanel1 = new JPanel();
		jSeparator1 = new JSeparator();
		jPanel3 = new JPanel();
		jProgressBar1 = new JProgressBar();
		jSlider1 = new JSlider();
		jPanel2 = new JPanel();
		jButton3 = new JButton();
		jScrollPane3 = new JScrollPane();
		jList1 = new JList();
		jPanel4 = new JPanel();
		jInternalFrame1 = new JInternalFrame();
		jInternalFrame2 = new JInternalFrame();
		jToolBar1 = new JToolBar();
		jButton1 = new JButton();
		jButton2 = new JButton();
		jTextArea1 = new JTextArea();
		jRadioButton1 = new JRadioButton();
		jCheckBox1 = new JCheckBox();
		jPanel5 = new JPanel();
		jPanel6 = new JPanel();

		// Every child is placed at fixed pixel coordinates, x, y, width, height, relative to the
		// 8-pixel empty border. A width or height of -1 means the child's preferred size is used.
		// For example, the tabbed pane's area starts at x 330 and spans 150 pixels, ending at x
		// 480.
		setLayout(new AbsoluteLayout());

		setBorder(new EmptyBorder(new Insets(8, 8, 8, 8)));
		jScrollPane1
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		jScrollPane1.setViewportView(jTree1);

		add(jScrollPane1,
				new AbsoluteConstraints(10, 10, 150, 90));

		jScrollPane2
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		jScrollPane2
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		// Ten rows are created, and the last six are null-filled, so the table is taller than its
		// 90-pixel viewport. With auto-resize off, both scrollbars then have content to show in
		// the preview.
		jTable1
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
		jTable1.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
		jScrollPane2.setViewportView(jTable1);

		add(jScrollPane2, new AbsoluteConstraints(
				170, 10, 150, 90));

		jComboBox1.setModel(new DefaultComboBoxModel(new String[] { "One",
				"Two" }));
		add(jComboBox1,
				new AbsoluteConstraints(170, 110, 70, 20));

		jComboBox2.setEditable(true);
		jComboBox2.setModel(new DefaultComboBoxModel(new String[] { "Three",
				"Four" }));
		add(jComboBox2,
				new AbsoluteConstraints(250, 110, 70, 20));

		jPanel1.setLayout(new AbsoluteLayout());

		jPanel1.add(jSeparator1, new AbsoluteConstraints(0,
				70, 150, 10));

		jPanel3.setBorder(new TitledBorder("Title Border"));
		jPanel1.add(jPanel3, new AbsoluteConstraints(10, 80,
				130, 40));

		jProgressBar1.setValue(50);
		jPanel1.add(jProgressBar1, new AbsoluteConstraints(10,
				40, 130, -1));

		jSlider1.setMajorTickSpacing(20);
		jSlider1.setMinorTickSpacing(10);
		jSlider1.setPaintTicks(true);
		jPanel1.add(jSlider1,
				new AbsoluteConstraints(10, 0, 130, 30));

		jTabbedPane1.addTab("tab1", jPanel1);

		jPanel2.setLayout(new AbsoluteLayout());

		jButton3.setText("jButton3");
		jPanel2.add(jButton3, new AbsoluteConstraints(10, 10,
				-1, -1));

		jScrollPane3
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		jList1.setModel(new javax.swing.AbstractListModel()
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
		jList1.setMaximumSize(new Dimension(200, 200));
		jList1.setMinimumSize(new Dimension(10, 10));
		// The preferred height of 20 is smaller than five rows of text, so the scroll pane's
		// vertical scrollbar takes part in the preview.
		jList1.setPreferredSize(new Dimension(10, 20));
		jScrollPane3.setViewportView(jList1);

		jPanel2.add(jScrollPane3, new AbsoluteConstraints(10,
				40, 80, 40));

		jTabbedPane1.addTab("tab2", jPanel2);

		jPanel4.setLayout(new AbsoluteLayout());

		jInternalFrame1.setClosable(true);
		jInternalFrame1.setMaximizable(true);
		jInternalFrame1.setResizable(true);
		jInternalFrame1.setTitle("A");
		// Internal frames are hidden by default, so without setVisible(true) they would not appear
		// in the preview.
		jInternalFrame1.setVisible(true);
		jPanel4.add(jInternalFrame1, new AbsoluteConstraints(
				10, 10, 130, 50));

		jInternalFrame2.setTitle("B");
		jInternalFrame2.setVisible(true);
		jPanel4.add(jInternalFrame2, new AbsoluteConstraints(
				10, 63, 130, 50));

		jTabbedPane1.addTab("tab3", jPanel4);

		add(jTabbedPane1, new AbsoluteConstraints(330, 10,
				150, 150));

		jToolBar1.setRollover(true);
		jButton1.setText("Toolbar");
		jToolBar1.add(jButton1);

		jButton2.setText("jButton2");
		jToolBar1.add(jButton2);

		add(jToolBar1,
				new AbsoluteConstraints(10, 130, 150, 30));

		jTextArea1.setText("Text entry");
		jTextArea1.setBorder(new EtchedBorder());
		add(jTextArea1, new AbsoluteConstraints(
				170, 140, 150, -1));

		jRadioButton1.setText("Radio");
		jRadioButton1.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jRadioButton1ActionPerformed(evt);
			}
		});

		add(jRadioButton1,
				new AbsoluteConstraints(10, 110, 70, -1));

		jCheckBox1.setText("Check");
		add(jCheckBox1,
				new AbsoluteConstraints(80, 110, 80, -1));

		add(jPanel5,
				new AbsoluteConstraints(480, 110, -1, -1));

		add(jPanel6,
				new AbsoluteConstraints(420, 160, -1, -1));

	}

	private void jRadioButton1ActionPerformed(java.awt.event.ActionEvent evt)
	{
	}

	private JPanel jPanel6;
	private JPanel jPanel5;
	private JPanel jPanel4;
	private JPanel jPanel3;
	private JPanel jPanel2;
	private JButton jButton3;
	private JPanel jPanel1;
	private JButton jButton2;
	private JSeparator jSeparator1;
	private JButton jButton1;
	private JScrollPane jScrollPane3;
	private JScrollPane jScrollPane2;
	private JScrollPane jScrollPane1;
	private JTable jTable1;
	private JComboBox jComboBox2;
	private JComboBox jComboBox1;
	private JSlider jSlider1;
	private JCheckBox jCheckBox1;
	private JProgressBar jProgressBar1;
	private JTabbedPane jTabbedPane1;
	private JRadioButton jRadioButton1;
	private JTextArea jTextArea1;
	private JInternalFrame jInternalFrame2;
	private JInternalFrame jInternalFrame1;
	private JList jList1;
	private JTree jTree1;
	private JToolBar jToolBar1;
}
