package com.renrevia.content.javahttp;

import java.util.List;

/**
 * each Form field
 * It keeps name name-value pairs that comes
 * as tags between the FORM tags, like
 * <FORM>
 *	<INPUT NAME="name1" .... VALUE="value1">
 *  <INPUT NAME="name2" .... VALUE="value12">
 *	..
 *	</FORM>
 *	This form has as action the URL 'action-url'
 * .. 
 */
public class FormField implements IConfigConstants {

	public String actionUrl;
	/**
	 * Holds the name-value pairs posted to actionUrl; the list is stored by reference, not copied.
	 */
	public List nameValues;

	static {
		String RCSID = "$Id: FormField.java 42649 2012-06-18 16:26:55Z dev2@corp.example $";
	}
	
	/**
	 * Constructor
	 */
	public FormField (String actionUrl, List nameValues) {
		this.actionUrl = actionUrl;
		this.nameValues = nameValues;
	}
	
	//
	// Getters & Setters
	//
	public String getActionUrl() {return(actionUrl);}
	public void setActionUrl(String actionUrl){this.actionUrl=actionUrl;}
	
	public void setNameValues(List nameValues) {this.nameValues = nameValues;}
	public List getNameValues() {return nameValues;}
	
}
