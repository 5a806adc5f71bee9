package com.renrevia.test.runtime;

import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Allows the user to view tests with failed comparisons, and to see the 
 * original and new test results.  The user can optionally choose to 
 * accept the new result. 
 */
public class TestView extends JFrame {
	private static final long serialVersionUID = 8100L;
	JComboBox _tests = new JComboBox();
	DefaultListModel _steps = new DefaultListModel();
	public TestView(String file) throws Exception {
		super("Test View");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		NodeBuilder nb = new NodeBuilder();
		// The file is the XML report that Test writes, with one test element per replayed trace.
		Node node = (Node) nb.process(new FileReader(file));
		List tests = node.children("test");
		
		
		// setup the test combo box...
		_tests.setRenderer(new StepRenderer());
		_tests.setBackground(Color.white);
		// The listener is registered before the items are added, so adding the first test selects
		// it and fills the step list.
		_tests.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				RTest test = (RTest) _tests.getSelectedItem();
				List steps = test.getSteps();
				_steps.clear();
				for(int i = 0; i < steps.size(); i++) {
					_steps.addElement(new Step((Node) steps.get(i)));
				}
			}});
		for(int i = 0; i < tests.size(); i++) _tests.addItem(new RTest((Node) tests.get(i)));
		
		// setup the buttons below the list...
		JPanel buttons = new JPanel(); // button panel on the south..
		// Final so the anonymous listeners below can refer to them.
		final JButton viewOld = new MyButton("View Original"), viewNew = new MyButton("View New"), accept = new MyButton("Accept");
		buttons.setBackground(Color.white);
		buttons.add(viewOld); buttons.add(viewNew); buttons.add(accept);
		
		// setup the step list...
		final JList stepList = new JList(_steps);
		stepList.setCellRenderer(new StepRenderer());

		// setup the panel with the combo box on the north section...
		JPanel testP = new JPanel(); // panel with the test combo 
		testP.setBackground(Color.white);
		testP.add(_tests);

		// setup the layout.. tests on the north, steps on the center, buttons on the south
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(testP, BorderLayout.NORTH);
		getContentPane().add(stepList, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		
		viewOld.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				// With no step selected the cast gives null and the call throws; the stack trace
				// is printed and nothing else happens.
				try { ((Step) stepList.getSelectedValue()).showOriginal(); }
				catch(Exception ex) { ex.printStackTrace(); }
			}});
		viewNew.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				try { ((Step) stepList.getSelectedValue()).showNew(); }
				catch(Exception ex) { ex.printStackTrace(); }
			}});
		accept.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				RTest rtest = (RTest) _tests.getSelectedItem();
				String name = rtest.toString();
				// Suggests the test's own response trace, so saving replaces the expected results
				// used by the next replay.
				chooser.setSelectedFile(new File(Trace.getResponseTrace(name))); 
				int returnVal = chooser.showSaveDialog(TestView.this);
				if(returnVal == JFileChooser.APPROVE_OPTION) {
					try { rtest.accept(chooser.getSelectedFile()); } 
					catch(IOException ex) { ex.printStackTrace(); }
				}
			}});
		stepList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) { 
				Step step = (Step) stepList.getSelectedValue();
				if(step != null)  {
					boolean failed = step.failed();
					// A passed step has no new response stored, so viewing new is allowed only for
					// failed steps.
					viewNew.setEnabled(failed);
				}
			}
		});
	}
	
	public static void main(String args[]) throws Exception { 
		TestView view = new TestView(args[0]);
		view.pack();
		view.setVisible(true);
	}
}
