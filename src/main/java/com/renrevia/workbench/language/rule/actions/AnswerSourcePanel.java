/*
 * Declares the editor panel for one answer source and a factory that picks the concrete panel for
 * a source type. AnswerPartPanel reads and fills the shown panel through getAnswerSource and
 * setAnswerSource and delegates its isEmpty and isHealthy checks to it.
 */
package com.renrevia.workbench.language.rule.actions;

import com.renrevia.dictionary.rules.userdata.AnswerSource;
import com.renrevia.workbench.language.rule.ActionFrame;

import javax.swing.JPanel;

public abstract class AnswerSourcePanel extends JPanel 
{

	/**
	 * Abstract class for answer source panels
	 */
	
	public static AnswerSourcePanel createAnswerSourcePanel(int pSourceTypeIndex,
			ActionFrame pActionFrame) 
	{
		// Takes an index into AnswerSource.SOURCE_TYPES, as stored in the method-list items of
		// AnswerPartPanel; a type with no branch below, such as PREFERENCE_ANSWERSOURCE, yields
		// null.
		String sourceType = AnswerSource.SOURCE_TYPES[pSourceTypeIndex];
		if (sourceType == "DATABASE_ANSWERSOURCE") 
		{
			return new DatabaseSourcePanel(pActionFrame);
		} else if (sourceType == "CUSTOM_TEXT_ANSWERSOURCE") {
			return new CustomTextSourcePanel(pActionFrame);
		} else if (sourceType == "URL_ANSWERSOURCE") {
			return new UrlSourcePanel(pActionFrame);
		} else if (sourceType == "EXACT_ANSWER_ANSWERSOURCE") {
			return new ExactAnswerSourcePanel(pActionFrame);
		} else if (sourceType == "DOCUMENTS_ANSWERSOURCE") {
			return new DocumentsSourcePanel(pActionFrame);
		} else if (sourceType == "GLOSSARY_ANSWERSOURCE") {
			return new GlossarySourcePanel(pActionFrame);
		} else if (sourceType == "PROCESS_WIZARD_ANSWERSOURCE") {
			return new ProcessWizardSourcePanel(pActionFrame);
		} else if (sourceType == "PLUGIN_ANSWERSOURCE") {
			return new PluginSourcePanel(pActionFrame);
		}
		return null;
	}

	//
	// METHODS
	//
	
	public abstract AnswerSource getAnswerSource();
	public abstract void setAnswerSource(AnswerSource pAnswerSource);
	public abstract boolean isEmpty();
	public abstract boolean isHealthy(StringBuffer pMsgBuffer);
}
