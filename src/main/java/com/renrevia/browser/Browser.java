package com.renrevia.browser;

import com.renrevia.browser.base.BrowserFrame;
import com.renrevia.browser.base.BrowserTreeNode;
import com.renrevia.browser.base.BrowserTreeNodeFinder;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Instance;
import com.renrevia.swingx.SwingUtils;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.TreePath;

/**
 * The Service Browser: one per process. {@link #main(String[])} boots the instance in this
 * process, then opens the browser frame whose tree shows the services, the runtime and the
 * system of the instance.
 */
public class Browser {

	/**
	 * One browser per process; made on first call of getInstance.
	 */
	private static Browser sInstance;

	private BrowserFrame frame;

	/** the folder the last file was saved in */
	private File lastDirectory;

	private Browser() {
	}

	/**
	 * Synchronized so that two threads asking at once get the same instance.
	 */
	public static synchronized Browser getInstance() {
		if (sInstance == null)
			sInstance = new Browser();
		return sInstance;
	}

	/**
	 * The browser's frame, built on first use.
	 */
	public synchronized BrowserFrame getFrame() {
		// Built and initialized under the lock, so no caller ever gets a frame before initialize
		// has run.
		if (frame == null) {
			frame = new BrowserFrame();
			frame.initialize();
		}
		return frame;
	}

	/**
	 * Opens the frame.
	 */
	public void start() {
		// the tree's nodes reach the services through the execution context of the event thread
		ArchExecution.assureContext();
		BrowserFrame f = getFrame();
		f.setSize(1000, 720);
		SwingUtils.centerOnScreen(f);
		f.setVisible(true);
	}

	/**
	 * Shows the node in the detail area, selecting it in the tree.
	 *
	 * @return the panel showing the node
	 */
	public JPanel display(BrowserTreeNode node) {
		BrowserFrame f = getFrame();
		TreePath path = new TreePath(node.getPath());
		f.getBrowserPanel().getTree().setSelectionPath(path);
		f.getBrowserPanel().getTree().scrollPathToVisible(path);
		return f.getBrowserPanel().display(node);
	}

	/**
	 * Looks through the tree for the first node the finder matches.
	 *
	 * @return the path to that node, or null
	 */
	public TreePath find(BrowserTreeNodeFinder finder) {
		return getFrame().getBrowserPanel().find(finder);
	}

	/**
	 * Asks for a file to save into; a file that exists is only returned if the user agrees to
	 * replace it.
	 *
	 * @return the chosen file, or null when the user cancelled
	 */
	public File chooseSaveFile(Component parent) {
		// A null lastDirectory, before the first save, opens the chooser in the user's default
		// folder.
		JFileChooser chooser = new JFileChooser(lastDirectory);
		if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
			return null;
		File file = chooser.getSelectedFile();
		if (file == null)
			return null;
		// The folder is remembered even when the user then declines to replace the file.
		lastDirectory = file.getParentFile();
		if (file.exists()) {
			int answer = JOptionPane.showConfirmDialog(parent, "The file " + file.getName()
					+ " exists. Replace it?", "Save", JOptionPane.YES_NO_OPTION);
			if (answer != JOptionPane.YES_OPTION)
				return null;
		}
		return file;
	}

	/**
	 * Closes the frame and ends the process.
	 */
	public void shutdown() {
		// The frame is null if it was never built; the process still ends.
		if (frame != null) {
			frame.setVisible(false);
			frame.dispose();
		}
		System.exit(0);
	}

	public static void main(String[] args) throws Exception {
		// boots the instance in this process: the tree reads its services
		Instance.getInstance();
		String look = BrowserPrefs.Look.getLookAndFeel();
		try {
			// With no saved preference, the cross-platform look is used. A saved class that cannot
			// be loaded falls back to it too.
			UIManager.setLookAndFeel(look != null ? look : UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Exception e) {
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		}
		// start runs on the event thread, where the execution context the tree's nodes use is set
		// up. invokeAndWait keeps main from returning before the frame is shown.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				getInstance().start();
			}
		});
	}
}
