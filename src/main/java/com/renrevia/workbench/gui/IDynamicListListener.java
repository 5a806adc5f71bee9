package com.renrevia.workbench.gui;

/**
 * List item movement listener interface
 */
public interface IDynamicListListener {
	/**
	 * Reports that the element at pIndex in pList moved by delta.
	 */
	public void listElementMoved(DynamicList pList, int pIndex, int delta);
}
