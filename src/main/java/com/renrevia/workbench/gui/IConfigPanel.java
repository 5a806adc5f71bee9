package com.renrevia.workbench.gui;

import javax.swing.JTabbedPane;

/**
 * Interface representing a concrete GUI config panel
 */
public interface IConfigPanel {
	/**
	 * Implemented by each concrete configuration panel.
	 */
	public JTabbedPane getComponentTabPane();
	public void saveConfig();
	public void removeConfigBundle(ConfigBundlePanel pBundle);
	public void refresh();
}
