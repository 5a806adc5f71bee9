package com.renrevia.workbench.gui;

import java.awt.Component;

/**
 * Interface for validating values
 */
public interface IValueValidator {
	/**
	 * Returning false rejects pValue as entered in pComponent.
	 */
	public boolean isValueValid(Component pComponent, String pValue);
}
