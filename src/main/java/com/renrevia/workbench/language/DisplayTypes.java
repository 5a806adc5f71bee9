/*
 * Maps each dictionary object type between a small integer code and its slash-separated type name,
 * and from the code to a localized panel title, an icon and a menu accelerator. getTypeCode and
 * getTypeName are inverses for the sixteen codes 1 to 16, while GENERAL (100) has only a title.
 * DictionaryUtilities.getDomainDataService(int) reads these codes, sending CONCEPT and CLUSTER to
 * the ontology data service and every other code to the domain data service. The class holds no
 * state and all its methods are static.
 */
package com.renrevia.workbench.language;

import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;

import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
* Contains constants and utility methods related to the way objects of
* various types are grouped and displayed in the application.
*
*
*/
public class DisplayTypes
{
	/**
	 * Each code must stay distinct, because getTypeName, getTitle and getIcon switch on them and
	 * duplicate case labels would not compile.
	 */
	public static final int RULE                   = 1;
	public static final int ALIASLIST              = 2;
	public static final int DOMAINLIST             = 3;
	public static final int INTENT                 = 4;
	public static final int GENERIC_ANSWER         = 5;
	public static final int ANSWER                 = 6;
	public static final int IM_ANSWER              = 7;
	public static final int PW_ANSWER              = 8;
	public static final int TEMPLATE               = 9;
	public static final int HIERARCHY              = 10;
	public static final int PROFILE                = 11;
	public static final int CONCEPT                = 12;
	public static final int CLUSTER                = 13;
	public static final int EXCEPTION_LIST         = 14;
	public static final int SPELLCHECK_LIST        = 15;
	public static final int SUBJECT_MAP            = 16;
 	/**
 	 * GENERAL stands for all types: getTitle gives the ALL_TYPES text, but getTypeName and getIcon
 	 * return null for it and getTypeCode never returns it.
 	 */
 	public static final int GENERAL                = 100;

	/**
	 * GENERAL appears here but not in TOOLBAR_OBJECTS; this list carries GENERIC_ANSWER, while the
	 * toolbar list carries ANSWER instead.
	 */
	public static final int[] SEARCHABLE_OBJECTS = {GENERAL, ALIASLIST,
	EXCEPTION_LIST, CLUSTER, CONCEPT, RULE, INTENT, HIERARCHY, GENERIC_ANSWER, SPELLCHECK_LIST, PROFILE};

	public static final int[] TOOLBAR_OBJECTS = {RULE, CONCEPT, CLUSTER,
	ALIASLIST, EXCEPTION_LIST, SPELLCHECK_LIST, HIERARCHY, INTENT, ANSWER, PROFILE};



   	/**
	* Returns the numeric object type code associated with a
	* specified object type name string.
	*
	*/
	public static int getTypeCode (String pTypeName)
	{
		// Matching is exact and case-sensitive on the full name, so "RULE/ANSWER" gives 5
		// (GENERIC_ANSWER) while "RULE/ANSWER/IM" gives 7; a null name throws NullPointerException
		// from equals.
		if (pTypeName.equals("RULE")) { return RULE; }
		if (pTypeName.equals("ALIAS_LIST")) { return ALIASLIST; }
		if (pTypeName.equals("CLUSTER")) { return CLUSTER; }
		if (pTypeName.equals("CONCEPT")) { return CONCEPT; }
		if (pTypeName.equals("EXCEPTION_LIST/STEM")) { return EXCEPTION_LIST; }
		if (pTypeName.equals("RULE/INTENT")) { return INTENT; }
		if (pTypeName.equals("RULE/ANSWER")) { return GENERIC_ANSWER; }
		if (pTypeName.equals("RULE/ANSWER/TEMPLATE")) { return ANSWER; }
		if (pTypeName.equals("RULE/ANSWER/IM")) { return IM_ANSWER; }
		if (pTypeName.equals("RULE/ANSWER/PROCESS_WIZARD")) { return PW_ANSWER; }
		if (pTypeName.equals("TEMPLATE")) { return TEMPLATE; }
		if (pTypeName.equals("HIERARCHY")) { return HIERARCHY; }
		if (pTypeName.equals("PROFILE")) { return PROFILE; }
		if (pTypeName.equals("DOMAIN_LIST")) { return DOMAINLIST; }
		if (pTypeName.equals("SPELLCHECK_LIST")) { return SPELLCHECK_LIST; }
		if (pTypeName.equals("SUBJECT_MAP")) { return SUBJECT_MAP; }
		// Unknown names fall through to 0, a value no constant uses, so callers can test for 0 to
		// detect an unrecognized type.
		return 0;
	}



   	/**
	* Returns the object type name string associated with a
	* specified numeric object type code.
	*
	*/
	public static String getTypeName (int pType)
	{
		switch (pType)
		{
			case RULE :			return "RULE";
  			case ALIASLIST : 	return "ALIAS_LIST";
  			case DOMAINLIST : 	return "DOMAIN_LIST";
  			case INTENT : 		return "RULE/INTENT";
  			case GENERIC_ANSWER : return "RULE/ANSWER";
  			case ANSWER : 		return "RULE/ANSWER/TEMPLATE";
  			case IM_ANSWER :	return "RULE/ANSWER/IM";
  			case PW_ANSWER : 	return "RULE/ANSWER/PROCESS_WIZARD";
  			case TEMPLATE : 	return "TEMPLATE";
  			case HIERARCHY : 	return "HIERARCHY";
  			case PROFILE : 		return "PROFILE";
  			case CONCEPT : 		return "CONCEPT";
  			case CLUSTER : 		return "CLUSTER";
  			case EXCEPTION_LIST : 	return "EXCEPTION_LIST/STEM";
  			case SPELLCHECK_LIST :  return "SPELLCHECK_LIST";
			case SUBJECT_MAP : return "SUBJECT_MAP";
  		}
		// Reached for 0, GENERAL and any other unlisted code, so callers get null rather than a
		// type name.
		return null;
	}



   	/**
	* Returns the proper title for the language or ontology
	* trees panel associated with a specified numeric object type code.
	*
	*/
	public static String getTitle (int pType)
	{
		switch (pType)
		{
			case RULE : 		return Resources.get("RULE");
  			case ALIASLIST : 	return Resources.get("ALIASLIST");
  			case DOMAINLIST : 	return Resources.get("DOMAIN_LIST");
  			case INTENT : 		return Resources.get("INTENT");
  			// GENERIC_ANSWER and ANSWER share the ANSWER resource key, so both panels show the
  			// same title.
  			case GENERIC_ANSWER : return Resources.get("ANSWER");
  			case ANSWER : 		return Resources.get("ANSWER");
  			case IM_ANSWER : 	return Resources.get("IM_ANSWER");
  			case PW_ANSWER : 	return Resources.get("PW_ANSWER");
  			case TEMPLATE : 	return Resources.get("TEMPLATE");
  			case HIERARCHY : 	return Resources.get("HIERARCHY");
  			case PROFILE : 		return Resources.get("PROFILE");
  			case CONCEPT : 		return Resources.get("CONCEPT");
  			case CLUSTER : 		return Resources.get("CLUSTER");
  			case EXCEPTION_LIST : 	return Resources.get("EXCEPTION_LIST");
  			case SPELLCHECK_LIST : return Resources.get("SPELLCHECK_LIST");
			case SUBJECT_MAP : return Resources.get("SUBJECT_MAP");

			case GENERAL : 		return Resources.get("ALL_TYPES");
  		}
		// Codes without a case, such as 0, return null instead of a title.
		return null;
	}



   	/**
	* Returns the icon associated with a specified numeric object type
	* code. If the big flag is true, the big size icon is returned,
	* otherwise the small size icon is returned.
	*
	*/
	public static ImageIcon getIcon (int pType, boolean pBig)
	{
		String iconName = null;

		switch (pType)
		{
			case RULE :
				iconName = pBig ? "RULE_BIG" : "RULE_SMALL";
				break;
			case ALIASLIST :
				iconName = pBig ? "ALIASLIST_BIG" : "ALIASLIST_SMALL";
				break;
			case DOMAINLIST :
				// DOMAINLIST and SUBJECT_MAP ignore pBig and always use the small domain icon.
				iconName = "DOMAIN_SMALL";
				break;
			case INTENT :
				iconName = pBig ? "INTENT_BIG" : "INTENT_SMALL";
				break;
			case GENERIC_ANSWER :
				iconName = pBig ? "ANSWER_BIG" : "ANSWER_SMALL";
				break;
			case ANSWER :
				iconName = pBig ? "ANSWER_BIG" : "ANSWER_SMALL";
				break;
			case IM_ANSWER :
  				// All four answer codes share the answer icons, so they look alike in trees and
  				// menus.
  				iconName = pBig ? "ANSWER_BIG" : "ANSWER_SMALL";
				break;
			case PW_ANSWER :
  				iconName = pBig ? "ANSWER_BIG" : "ANSWER_SMALL";
				break;
			case TEMPLATE :
				iconName = pBig ? "TEMPLATE_BIG" : "TEMPLATE_SMALL";
				break;
			case HIERARCHY :
				iconName = pBig ? "HIERARCHY_BIG" : "HIERARCHY_SMALL";
				break;
			case PROFILE :
				iconName = pBig ? "PROFILE_BIG" : "PROFILE_SMALL";
				break;
			case CONCEPT :
				iconName = pBig ? "CONCEPT_BIG" : "CONCEPT_SMALL";
				break;
			case CLUSTER :
				iconName = pBig ? "CLUSTER_BIG" : "CLUSTER_SMALL";
				break;
			case EXCEPTION_LIST :
				iconName = pBig ? "EXCEPTION_LIST_BIG" : "EXCEPTION_LIST_SMALL";
				break;
			case SPELLCHECK_LIST :
				iconName = pBig ? "SPELLCHECK_LIST_BIG" : "SPELLCHECK_LIST_SMALL";
				break;
			case SUBJECT_MAP :
				iconName = "DOMAIN_SMALL";
				break;
		}

		// GENERAL and unlisted codes leave iconName null, and null is returned without asking
		// GUIKit for an icon.
		return iconName != null ? GUIKit.icon(iconName) : null;
	}



   	/**
	* Set the accelerator key for a specified object type and menu item.
	*
	*/
	public static void setAccelerator (int pType, JMenuItem pMenuItem)
	{
		KeyStroke key = null;
		int alt   = KeyEvent.ALT_MASK;
		int shift = KeyEvent.SHIFT_MASK;
		int ctrl  = KeyEvent.CTRL_MASK;

		// The char argument widens to int, which selects the key-code overload, so 'R' acts as the
		// R key code with the Alt modifier; only RULE, ALIASLIST and CONCEPT get a key.
		if (pType == RULE) key = KeyStroke.getKeyStroke ('R', alt);
		else if (pType == ALIASLIST) key = KeyStroke.getKeyStroke ('A', alt);
		else if (pType == CONCEPT) key = KeyStroke.getKeyStroke ('C', alt);

		// For any other type key is still null, and setting a null accelerator leaves the menu
		// item with no shortcut, clearing any it had before.
		pMenuItem.setAccelerator(key);
	}



}
