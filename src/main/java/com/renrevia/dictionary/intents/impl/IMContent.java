package com.renrevia.dictionary.intents.impl;

import com.renrevia.dictionary.intents.Type;
import com.renrevia.imws.IMWSClient;
import com.renrevia.imws.IMWSException;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.Node;

/**
 * A content element whose value is read from a document of the knowledge-management (IM) server.
 * The reference is the document ID, optionally followed by '#' and the path of the content field
 * in the document (as IMWSClient.getContentDataText reads it); without a path the whole text of
 * the document content is used.
 */
public class IMContent extends DictionaryContentElement
{
	private static final char PATH_SEPARATOR = '#';

	/** A value set by hand, used when the document cannot be read, else the last value read. */
	private String _value;

	public IMContent(String name, String desc, Type type, String imReference)
	{
		super(name, desc, type, imReference);
	}

	/**
	 * The value last read or set; nothing is fetched here.
	 */
	public String getValue()
	{
		return _value;
	}

	/**
	 * Reads the referenced document in the given language.
	 * @throws IMWSException if the server cannot be reached or has no such document
	 */
	public String getValue(Language language)
		throws IMWSException
	{
		String ref = getIMReference();
		// Without a reference the hand-set value is returned and nothing is fetched.
		if (ref == null)
			return _value;
		// Only the first '#' splits: "doc1#a#b" gives document "doc1" and path "a#b".
		int sep = ref.indexOf(PATH_SEPARATOR);
		String docId = sep == -1 ? ref : ref.substring(0, sep);
		String path = sep == -1 ? null : ref.substring(sep + 1);
		IMWSClient client = IMWSClient.getSharedInstance();
		// A null language is passed to the server as a null language name.
		Node doc = client.getContentForDocId(docId, language == null ? null : language.getName());
		if (doc == null)
			throw new IMWSException("IM document " + docId + " not found");
		String value = path == null ? doc.getText() : client.getContentDataText(doc, path);
		// Cached, so the no-argument getValue returns what was read last.
		_value = value;
		return value;
	}

	public void setValue(String value)
	{
		_value = value;
	}
}
