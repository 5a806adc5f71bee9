package com.renrevia.content.custom;

import com.renrevia.content.IContentLogConstants;

/**
 * This interface is used by all classes that want
 * to make use of log messages. Except for addition of log
 * constants unique to this class, all constants should come from this
 * interface.
 *  
 * 
 */
   
public interface ILogConstants extends IContentLogConstants
{
	/**
	 * Message key used when the configuration map names no class.
	 */
	String NO_CLASS = "NO_CLASS";
}
