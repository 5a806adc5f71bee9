package com.renrevia.workbench.gui;

/**
 * DNDComponentInterface is the interface to provide the behavor of adding and removing an element
 * using DND(drag & drop)
 *
 */
public interface DNDComponentInterface{

	/**
	 * This method is to add an element when the user performs a DND.
	 * 
	 * @param pElement - Object containing the element to add
	 *
	 */
	void addElement(Object pElement);
	/**
	 * This method is to remove an element when the user performs a DND.
	 * 
	 *
	 */
	void removeElement();
}
