/*
 * Maps a row and column to the Component used for that cell.
 */
package com.renrevia.workbench.gui;

import java.awt.Component;

public interface IMixedCellEditorDelegate {
	public Component getComponentForCell(int pRow, int pColumn);
}
