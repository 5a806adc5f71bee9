package com.renrevia.dictionary.intents.impl;

import com.renrevia.dictionary.intents.IntentException;
import com.renrevia.dictionary.intents.ProcessWizardAnswer;
import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.dictionary.rules.userdata.PluginAnswerSource;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An intent answer that starts a process wizard: per language name (or "other") the ID of the
 * wizard, stored under PROCESS_WIZARDS. Its answer book is built from that map: one "Process
 * Wizard" plugin part with the wizard of the rule's language.
 */
public class ProcessWizardDictionaryAnswer extends DictionaryAnswer implements ProcessWizardAnswer
{
	public static final String PROCESS_WIZARDS = "PROCESS_WIZARDS";
	private static final String WIZARD_ID = "ID";

	public ProcessWizardDictionaryAnswer() throws IntentException
	{
		super(ProcessWizardAnswer.TYPE);
	}

	public void setProcessWizard(String processIntent, String processWizardName)
	{
		Map map = getProcessWizards();
		// Works on a copy, so the stored map is replaced through setProcessWizards rather than
		// edited in place.
		map = map == null ? new HashMap() : new HashMap(map);
		// A null wizard name removes the entry for that key.
		if (processWizardName == null)
			map.remove(processIntent);
		else
			map.put(processIntent, processWizardName);
		setProcessWizards(map);
	}

	public void setProcessWizards(Map map)
	{
		// Null or empty removes PROCESS_WIZARDS instead of storing an empty map; otherwise a copy
		// is stored.
		if (map == null || map.isEmpty())
			unsetValue(PROCESS_WIZARDS);
		else
			setValue(PROCESS_WIZARDS, new HashMap(map));
	}

	public String getProcessWizard(String processIntent)
	{
		Map map = getProcessWizards();
		return map == null ? null : (String) map.get(processIntent);
	}

	public Map getProcessWizards()
	{
		return (Map) getValue(PROCESS_WIZARDS);
	}

	public List getSimpleAnswerBookEntries()
	{
		// The same entries as getAnswerBookEntries.
		return getAnswerBookEntries();
	}

	/**
	 * The wizard of the rule's language, else of "other"; no entries without either.
	 */
	public List getAnswerBookEntries()
	{
		List parts = new ArrayList();
		// The wizard is looked up by the language name of the rule first.
		String wizard = getProcessWizard(getLanguage().getName());
		if (wizard == null)
			wizard = getProcessWizard(OTHER);
		if (wizard == null)
			return parts;
		PluginAnswerSource source = new PluginAnswerSource(PluginAnswerSource.PROCESS_WIZARD_PLUGIN_NAME);
		source.addParameter(WIZARD_ID, wizard);
		AnswerPart part = new AnswerPart(getPurpose(), source, 0F);
		// Links the part back to this answer.
		part.setRule(this);
		parts.add(part);
		return parts;
	}

	public UserDataObject copy() throws UserDataException
	{
		ProcessWizardDictionaryAnswer answer = new ProcessWizardDictionaryAnswer();
		copy(answer);
		return answer;
	}
}
