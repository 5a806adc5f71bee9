package com.renrevia.content.custom;

import com.renrevia.content.IContentConfigConstants;

/**
 * modified interface from IContentConfigConstants to CustomContentSource specifics
 * 
 */
   
public interface IConfigConstants extends IContentConfigConstants
{
	/**
	 * Key in the custom source's configuration map whose Properties are handed to init.
	 */
	String CONFIG = "config";
}
