/*
 * Single-method callback receiving a source object and a List.
 */
package com.renrevia.workbench.gui;

import java.util.List;

public interface IListEditorListener {
	public void listChanged(Object pSource, List pList);
}
