package com.renrevia.dictionary.intents.impl;

import com.renrevia.dictionary.intents.Field;
import com.renrevia.dictionary.intents.IMAnswer;
import com.renrevia.dictionary.intents.IntentException;
import com.renrevia.dictionary.intents.Template;
import com.renrevia.imws.IMWSClient;
import com.renrevia.imws.IMWSException;
import com.renrevia.infra.Execution;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.Node;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A template answer whose content is a record of the IM content manager: IM_ID names the record,
 * IM_LAST_MODIFIED the modification time of the copy last loaded. Loading sets each field of the
 * template from the record field of the same name in capitals (the names the Workbench writes,
 * AnswerFrame.saveContent), in the answer's language.
 */
public class IMDictionaryAnswer extends TemplateDictionaryAnswer implements IMAnswer
{
	public static final String IM_ID = "IM_ID";
	public static final String IM_LAST_MODIFIED = "IM_LAST_MODIFIED";

	public IMDictionaryAnswer() throws IntentException
	{
		super(IMAnswer.TYPE);
	}

	/**
	 * A copy of the same type (the prototype of the domain data service is copied for new answers),
	 * with the IM values and the content elements of this answer.
	 */
	public UserDataObject copy() throws UserDataException
	{
		IMDictionaryAnswer answer = new IMDictionaryAnswer();
		copy(answer);
		if (getContentElements() != null)
		{
			// The per-language maps are copied too, so the copy's edits leave this answer alone.
			Map elements = new HashMap();
			for (Iterator i = getContentElements().keySet().iterator(); i.hasNext(); )
			{
				Object langId = i.next();
				Map langMap = (Map) getContentElements().get(langId);
				elements.put(langId, langMap == null ? null : new HashMap(langMap));
			}
			answer.setContentElements(elements);
		}
		return answer;
	}

	public String getIMId()
	{
		return (String) getValue(IM_ID);
	}

	public void setIMId(String id)
	{
		// A null ID removes the entry instead of storing null.
		if (id == null)
			unsetValue(IM_ID);
		else
			setValue(IM_ID, id);
	}

	public Date getIMLastModified()
	{
		// Stored as a Long of milliseconds, the form setIMLastModified writes.
		Long millis = (Long) getValue(IM_LAST_MODIFIED);
		return millis == null ? null : new Date(millis.longValue());
	}

	public void setIMLastModified(Date date)
	{
		if (date == null)
			unsetValue(IM_LAST_MODIFIED);
		else
			setValue(IM_LAST_MODIFIED, Long.valueOf(date.getTime()));
	}

	public void loadFromIM() throws IntentException, IMWSException
	{
		loadFromIM(IMWSClient.getSharedInstance());
	}

	public void loadFromIM(IMWSClient client) throws IntentException, IMWSException
	{
		Template template = getTemplate();
		// Without a template there are no fields to fill, so nothing is fetched.
		if (template == null)
			throw new IntentException("NO_TEMPLATE");
		Language language = getLanguage();
		// The answer's language, else the execution context's; a name such as "en-US" goes to the
		// server as "en_US".
		String langName = language == null ? Execution.context().language().getName() : language.getName();
		Node record = client.getContent(getIMId(), langName.replace('-', '_'));
		Map data = client.getContentData(record);
		Map langMap = new HashMap();
		List fields = template.getFields();
		for (int i = 0; i < fields.size(); i++)
		{
			Field field = (Field) fields.get(i);
			// Record keys are the field IDs in upper case, e.g. field "summary" reads "SUMMARY";
			// fields missing from the record get no content element.
			String value = (String) data.get(field.getID().toUpperCase());
			if (value != null)
				langMap.put(field.getID(), newContentElement(field.getType(), value, false));
		}
		// Replaces the elements of this one language, keyed by the name with its hyphen kept.
		setContentElements(langName, langMap);
		// Set last, so the time changes only after the content loaded without an exception.
		setIMLastModified(client.getLastModified(record));
	}
}
