package com.renrevia.content.im;

import com.renrevia.content.CrawlerException;
import com.renrevia.infra.Execution;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationException;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuildingException;
import com.renrevia.util.xml.NodePreprocessor;
import com.renrevia.util.xml.NodeProcessor;

import java.util.List;
import java.util.Map;

/**
 * Builds an IM repository definition (objects, channels, locales and discussion boards) from the
 * parsed repository XML.
 */
class IMRepositoryXMLProcessor implements NodePreprocessor, NodeProcessor, IIMLogConstants {
	static {
		/** Check in version. */
		final String cvsversion = new String("$Id: IMRepositoryXMLProcessor.java 60671 2014-05-02 07:01:35Z jdoe@mail.example $");
	}

	/** The repository element tag used by the XML parser */
	public static final String REPOSITORY_TAG = "REPOSITORY";

	/** The display value element tag used by the XML parser */
	public static final String DISPLAY_VALUE_TAG = "DISPLAY_NAME";

	/** The guid element tag used by the XML parser */
	public static final String GUID_TAG = "GUID";

	/** The reference key element tag used by the XML parser */
	public static final String REF_KEY_TAG = "REF_KEY";

	/** The views element tag used by the XML parser */
	public static final String VIEWS_TAG = "VIEWS";

	/** The view element tag used by the XML parser */
	public static final String VIEW_TAG = "VIEW";

	/** The object id element tag used by the XML parser */
	public static final String OBJECT_ID_TAG = "OBJECT_ID";

	/** The channels element tag used by the XML parser */
	public static final String CHANNELS_TAG = "CHANNELS";

	/** The channel element tag used by the XML parser */
	public static final String CHANNEL_TAG = "CHANNEL";

	/** The channel schema element tag used by the XML parser */
	public static final String SCHEMA_TAG = "CHANNEL_SCHEMA";

	/** The attribute element tag used by the XML parser */
	public static final String ATTRIBUTE_TAG = "ATTRIBUTE";

	/** The name element tag used by the XML parser */
	public static final String NAME_TAG = "NAME";

	/** The full text searchable element tag used by the XML parser */
	public static final String FULL_TEXT_SEARCHABLE_TAG = "INDEXABLE";

	/** The attribute searchable element tag used by the XML parser */
	public static final String ATTRIBUTE_SEARCHABLE_TAG = "SEARCHABLE";

	/** The part-of-MRI element tag used by the XML parser */
	public static final String PART_OF_MRI_TAG = "IS_MASTER_IDENTIFIER";

	/** The XPATH element tag used by the XML parser */
	public static final String XPATH_TAG = "XPATH";

	/** The TYPE element tag used by the XML parser */
	public static final String TYPE_TAG = "TYPE";

	/** The locales element tag used by the XML parser */
	public static final String LOCALES_TAG = "LOCALES";

	/** The locale element tag used by the XML parser */
	public static final String LOCALE_TAG = "LOCALE";

	/** The code element tag used by the XML parser */
	public static final String CODE_TAG = "CODE";

	/** The "is default" flag element tag used by the XML parser */
	public static final String IS_DEFAULT_TAG = "IS_DEFAULT";

	/** The security roles element tag used by the XML parser */
	public static final String SECURITY_ROLES_TAG = "SECURITY_ROLES";

	/** The security role element tag used by the XML parser */
	public static final String SECURITY_ROLE_TAG = "SECURITY_ROLE";

	/** The categories element tag used by the XML parser */
	public static final String CATEGORIES_TAG = "CATEGORIES";

	/** The category element tag used by the XML parser */
	public static final String CATEGORY_TAG = "CATEGORY";

	/** The usergroups element tag used by the XML parser */
	public static final String USERGROUPS_TAG = "USERGROUPS";

	/** The usergroup element tag used by the XML parser */
	public static final String USERGROUP_TAG = "USER_GROUP";

	/** The editor groups element tag used by the XML parser */
	public static final String EDITORGROUPS_TAG = "EDITORGROUPS";

	/** The Editor group element tag used by the XML parser */
	public static final String EDITORGROUP_TAG = "EDITOR_GROUP";

	/**
	 * The reference key element tag used within the DISCUSSION_BOARD tag.
	 */
	public static final String DISCUSSION_REF_KEY_TAG = "REFERENCE_KEY";

	/**
	 * The display value element tag used within the DISCUSSION_BOARD tag.
	 */
	public static final String DISCUSSION_DISPLAY_VALUE_TAG = "NAME";

	/** The discussion boards tag. */
	public static final String DISCUSSION_BOARDS_TAG = "DISCUSSION_BOARDS";

	/** The discussion board tag. */
	public static final String DISCUSSION_BOARD_TAG = "DISCUSSION_BOARD";

	/** The forums element tag used by the XML parser */
	public static final String DISCUSSION_FORUMS_TAG = "FORUMS";

	/** The forum element tag used by the XML parser */
	public static final String DISCUSSION_FORUM_TAG = "FORUM";

	/** The forum id element tag used by the XML parser */
	public static final String DISCUSSION_FORUM_ID_TAG = "RECORDID";

	/**
	 * Epoch time when discussions entity starts (in milliseconds) tag
	 */
	public static final String DISCUSSION_START_TIME_MILLIS_TAG = "STARTDATE_MILLIS";

	/**
	 * Epoch time when discussions entity ends (in milliseconds) tag
	 */
	public static final String DISCUSSION_END_TIME_MILLIS_TAG = "ENDDATE_MILLIS";

	/**
	 * GUID for the discussions entity
	 */
	public static final String DISCUSSION_GUID_TAG = "GUID";

	/** The language used for channel definitions */
	protected Language language;

	/** Whether to process elements for the object definition */
	protected boolean processObject = false;

	/** Whether to process elements for channel definitions */
	protected boolean processChannels = false;

	/** Whether to process elements for field definitions */
	protected boolean processField = false;

	/** Whether to process elements for locale definitions */
	protected boolean processLocale = false;

	/** Whether to process discussion related elements */
	protected boolean processDiscussions = false;

	/** Whether to process elements for board definitions */
	protected boolean processBoard = false;

	/** Whether to process elements for board view mappings */
	protected boolean processBoardView = false;

	/** Whether to process elements for forum definitions */
	protected boolean processForum = false;

	/** Whether to process elements for forum category mappings */
	protected boolean processForumCategory = false;

	/** Whether to process elements for forum user group mappings */
	protected boolean processForumUserGroup = false;

	/** The current tag to process objects for. */
	protected String objectTag = null;

	/** The repository reference key. */
	protected String repositoryRefKey = null;

	/** The repository display value. */
	protected String repositoryDisplayValue = null;

	/** The current repository object id. */
	protected String repositoryObjectId = null;

	/** The current reference key. */
	protected String objectRefKey = null;

	/** The current display value. */
	protected String objectDisplayValue = null;

	/** The current object id. */
	protected String objectId = null;

	/** The current code. */
	protected String localeCode = null;

	/** Whether the current locale is the default. */
	protected String isDefaultLocale = null;

	/** The current reference key for parsed definition elements */
	protected String definitionRefKey;

	/** The current display value for parsed definition elements */
	protected String definitionDisplayValue;

	/** The current channel definition. */
	protected IMChannelDefinition channelDef;

	/** The current board definition. */
	protected IMDiscussionBoardDefinition boardDef;

	/** The current forum definition. */
	protected IMDiscussionForumDefinition forumDef;

	/** The repository definition. */
	protected IMRepositoryDefinition reposDef = null;

	/** The XPath of the current channel field being processed. */
	protected String fieldXPath;

	/** The display value of the current channel field being processed. */
	protected String fieldDisplayValue;

	/** The type of the current channel field being processed. */
	protected IMFieldType fieldType;

	/** Whether the current field is part of the MRI. */
	protected boolean partOfMRI;

	/** Whether the current field is part of full text search. */
	protected boolean fullSearchable;

	/** Whether the current field is attribute searchable. */
	protected boolean attributeSearchable;

	/**
	 * Creates new XML processor with given language specification.
	 * 
	 * @param language locale specification.
	 */
	public IMRepositoryXMLProcessor(Language language) {
		this.language = language;
	}

	/**
	 * Handles the start of an element.
	 * 
	 * @param elementName element name
	 * @param attributes element attributes
	 * @exception Exception
	 */
	public void preprocessNode(String elementName, Map attributes) throws Exception {
		// if not processing discussion board related elements
		if (!processDiscussions) {
			// if processing view elements, place objects in the OBJECTS collection
			// with type view
			if (elementName.equals(VIEWS_TAG)) {
				// The repository definition is built lazily on the first section tag, so the
				// repository REF_KEY and DISPLAY_NAME must appear earlier in the document;
				// otherwise this throws NO_REPOSITORY_REF_KEY or NO_REPOSITORY_DISPLAY_VALUE.
				createRepositoryDefinition();
				processObject = true;
				objectTag = VIEW_TAG;
			} else if (elementName.equals(CATEGORIES_TAG)) {
				createRepositoryDefinition();
				processObject = true;
				objectTag = CATEGORY_TAG;
			} else if (elementName.equals(CHANNELS_TAG)) {
				createRepositoryDefinition();
				processChannels = true;
			} else if (elementName.equals(USERGROUPS_TAG)) {
				createRepositoryDefinition();
				processObject = true;
				objectTag = USERGROUP_TAG;
			} else if (elementName.equals(EDITORGROUPS_TAG)) {
				createRepositoryDefinition();
				processObject = true;
				objectTag = EDITORGROUP_TAG;
			} else if (elementName.equals(DISCUSSION_BOARDS_TAG)) {
				createRepositoryDefinition();
				processDiscussions = true;
			} else if (elementName.equals(VIEW_TAG)) {
				resetObject();
			} else if (elementName.equals(CATEGORY_TAG)) {
				resetObject();
			} else if (elementName.equals(USERGROUP_TAG)) {
				resetObject();
			} else if (elementName.equals(SCHEMA_TAG)) {
				// A channel definition is created when CHANNEL_SCHEMA opens, so the channel's ref
				// key and display value must already have been read from elements that close
				// before the schema starts.
				createChannelDefinition();
			} else if (elementName.equals(ATTRIBUTE_TAG)) {
				// Whether to process elements for field definitions
				processField = true;
			}
		} else if (!elementName.equals(DISCUSSION_BOARDS_TAG)) {
			// determine which discussion board elements to process
			if (elementName.equals(DISCUSSION_BOARD_TAG)) {
				// Clears any ref key or display value left from a previous board so the new board
				// cannot inherit them.
				resetDefinition();
				processBoard = true;
			}
			// if processing elements for board, define board
			else if (elementName.equals(DISCUSSION_FORUMS_TAG)) {
				// The board is defined when FORUMS opens, using the ref key and display value read
				// so far; the definition values are then cleared so the forums can collect their
				// own.
				createBoardDefinition();
				resetDefinition();
			}
			// determine which discussion forum elements to process
			else if (elementName.equals(DISCUSSION_FORUM_TAG)) {
				// Whether to process elements for forum definitions
				processForum = true;
			} else if (processForum) {
				// While inside a FORUM, CATEGORY and USER_GROUP start mapping sub-objects; every
				// other opening tag is a chance to create the forum as soon as its ref key and
				// display value are both known.
				if (elementName.equals(CATEGORY_TAG)) {
					// Whether to process elements for forum category mappings
					processForumCategory = true;
				} else if (elementName.equals(USERGROUP_TAG)) {
					// Whether to process elements for forum user group mappings
					processForumUserGroup = true;
				} else {
					// try to define the forum using parsed data
					preprocessForum(elementName, attributes);
				}
			}
			// determine which view IDs to add to the current board
			else if (processBoard && elementName.equals(VIEW_TAG)) {
				// Only views inside a board are routed to processObject; views outside a board are
				// handled by the non-discussion branch.
				processBoardView = true;
			}
		}
		// Whether to process elements for locale definitions
		if (elementName.equals(LOCALES_TAG)) {
			createRepositoryDefinition();
			processLocale = true;
		} else if (elementName.equals(LOCALE_TAG)) {
			resetLocale();
		}
	}

	/**
	 * Creates the forum definition once its reference key and display value have been parsed.
	 * 
	 * @throws Exception
	 */
	public void preprocessForum(String elementName, Map attributes) throws Exception {
		// if the forum definition has not been created, try to create it
		if ((forumDef == null) && (definitionDisplayValue != null) && (definitionRefKey != null)) {
			// Creation is attempted early so that child elements such as RECORDID have a forum to
			// write to; if the key or name is still missing, creation is deferred.
			createForumDefinition();
		}
	}

	/**
	 * Handles the end of an element.
	 * 
	 * @param elementName element name
	 * @param attributes element attributes
	 * @param children content objects
	 * @return always null.
	 * @exception Exception
	 */
	public Object processNode(String elementName, Map attributes, List children) throws Exception {
		// if not processing discussion board related elements
		if (!processDiscussions) {
			// End-of-element handling mirrors preprocessNode: the order of these checks matters,
			// because a closing VIEW or CATEGORY must reach addObject before the generic
			// processObject branch would swallow it.
			if (elementName.equals(VIEWS_TAG)) {
				processObject = false;
			} else if (elementName.equals(CATEGORIES_TAG)) {
				processObject = false;
			} else if (elementName.equals(USERGROUPS_TAG)) {
				processObject = false;
			} else if (elementName.equals(EDITORGROUPS_TAG)) {
				processObject = false;
			} else if (elementName.equals(CHANNEL_TAG)) {
				addChannel();
			} else if (elementName.equals(CHANNELS_TAG)) {
				processChannels = false;
			} else if ((objectTag != null) && elementName.equals(objectTag)) {
				// objectTag keeps its last value after a section closes, so a later element with
				// the same name still triggers addObject.
				addObject();
			} else if (processObject) {
				processObject(elementName, attributes, children);
			} else if (elementName.equals(ATTRIBUTE_TAG)) {
				addField();
				processField = false;
			} else if (processField) {
				processField(elementName, attributes, children);
			} else if (processChannels) {
				processChannel(elementName, attributes, children);
			} else if (elementName.equals(REF_KEY_TAG)) {
				// A REF_KEY outside any section belongs to the repository itself.
				repositoryRefKey = NodeBuilder.getNodeText(children, REF_KEY_TAG);
				boolean isFacetDotCompatible = false;
				try {
					// The facet-compatibility flag is looked up on every ref key read; if the
					// lookup fails the flag stays false and the key is encoded, so a missing
					// parameter means encoding rather than the raw key.
					isFacetDotCompatible = Execution.context().navigation().getParameters().isFacetDotCompatibleWith812();
				} catch (NavigationException e) {
					Execution.context().log().event(LOG_ERROR, "FacetDotCompatibleWith812_NOT_FOUND", e);
				}
				// Only ref keys are passed through Facet.encodeName; display values and object ids
				// are stored as read.
				if (!isFacetDotCompatible)
					repositoryRefKey = Facet.encodeName(repositoryRefKey);
			} else if (elementName.equals(DISPLAY_VALUE_TAG)) {
				repositoryDisplayValue = NodeBuilder.getNodeText(children, DISPLAY_VALUE_TAG);
			} else if (elementName.equals(OBJECT_ID_TAG)) {
				repositoryObjectId = NodeBuilder.getNodeText(children, OBJECT_ID_TAG);
			}
		}
		// process discussion board related elements
		else if (elementName.equals(DISCUSSION_FORUM_TAG)) {
			// Closing a FORUM stores it and clears all forum mapping flags so the next forum
			// starts clean.
			addForum();
			processForum = false;
			processForumUserGroup = false;
			processForumCategory = false;
		} else if (elementName.equals(DISCUSSION_BOARD_TAG)) {
			addBoard();
			processForum = false;
			processBoard = false;
		} else if (elementName.equals(DISCUSSION_BOARDS_TAG)) {
			processForum = false;
			processBoard = false;
			// Leaving DISCUSSION_BOARDS returns control to the non-discussion branch for the rest
			// of the document.
			processDiscussions = false;
		} else if (processForum) {
			processForum(elementName, attributes, children);
		} else if (processBoard) {
			processBoard(elementName, attributes, children);
		}
		// process locale related elements
		if (elementName.equals(LOCALE_TAG)) {
			// Locale closing is handled independently of the branch above, so locales are
			// recognised inside and outside discussion sections.
			addLocale();
		} else if (elementName.equals(LOCALES_TAG)) {
			processLocale = false;
		} else if (processLocale) {
			processLocale(elementName, attributes, children);
		}
		return (null);
	}

	/**
	 * Provides post-processing for channel elements.
	 * 
	 * @param elementName element name
	 * @param attributes element attributes
	 * @param children content objects
	 * @exception Exception
	 */
	public Object processChannel(String elementName, Map attributes, List children) throws Exception {
		// The return value is ignored; a channel only records its ref key and display value.
		if (!processDefinition(elementName, attributes, children)) {
			// only the reference key and display value of a channel are used
		}
		return (null);
	}

	/**
	 * Provides post-processing for locale elements.
	 * 
	 * @param elementName element name
	 * @param attributes element attributes
	 * @param children content objects
	 * @exception Exception
	 */
	public Object processLocale(String elementName, Map attributes, List children) throws Exception {
		if (!processDefinition(elementName, attributes, children)) {
			if (elementName.equals(CODE_TAG)) {
				localeCode = NodeBuilder.getNodeText(children, elementName);
			} else if (elementName.equals(IS_DEFAULT_TAG)) {
				isDefaultLocale = NodeBuilder.getNodeText(children, elementName);
			}
		}
		return (null);
	}

	/**
	 * Provides post-processing for discussion board elements.
	 * 
	 * @param elementName element name
	 * @param attributes element attributes
	 * @param children content objects
	 * @exception Exception
	 */
	public Object processBoard(String elementName, Map attributes, List children) throws Exception {
		if (!processDefinition(elementName, attributes, children)) {
			// A closing VIEW inside a board adds the last object id read, then stops collecting
			// view data.
			if (elementName.equals(VIEW_TAG)) {
				addBoardView();
				processBoardView = false;
			} else if (processBoardView) {
				processObject(elementName, attributes, children);
			}
		}
		return (null);
	}

	/**
	 * Processes a forum elements.
	 * 
	 * @param elementName element name
	 * @param attributes element attributes
	 * @param children content objects
	 * @exception Exception
	 */
	public Object processForum(String elementName, Map attributes, List children) throws Exception {
		if (!processDefinition(elementName, attributes, children)) {
			// Any non-definition element inside a forum requires the forum to exist; this throws
			// if the ref key, display value or enclosing board is missing.
			assureForumDefinition();
			// determine which discussion forum elements are given
			if (elementName.equals(DISCUSSION_FORUM_ID_TAG)) {
				forumDef.setId(NodeBuilder.getNodeText(children, elementName));
			} else if (elementName.equals(CATEGORY_TAG)) {
				addForumCategory();
				processForumCategory = false;
			} else if (elementName.equals(USERGROUP_TAG)) {
				addForumUserGroup();
				processForumUserGroup = false;
			} else if (processForumCategory) {
				processObject(elementName, attributes, children);
			} else if (processForumUserGroup) {
				processObject(elementName, attributes, children);
			}
			// determine which discussion forum elements are given
			else if (elementName.equals(DISCUSSION_GUID_TAG)) {
				// GUID and RECORDID both set the forum id; whichever closes last wins.
				forumDef.setId(NodeBuilder.getNodeText(children, elementName));
			} else if (elementName.equals(DISCUSSION_START_TIME_MILLIS_TAG)) {
				String tmp = NodeBuilder.getNodeText(children, elementName, false);
				// Text is read with the third argument false, and a null result leaves the start
				// time unset.
				if (tmp != null) {
					try {
						long l = Long.parseLong(tmp);
						// Negative times are logged but still stored, e.g. -5 is recorded then set
						// as the start time.
						if (l < 0) {
							IMLogEvents.recordImForumIllegalStartTime(reposDef.getRefKey(), boardDef.getRefKey(), forumDef.getRefKey(), l);
						}
						forumDef.setStartTimeMillis(l);
					} catch (NumberFormatException ex) {
						IMLogEvents.recordImForumIllegalStartTimeString(reposDef.getRefKey(), boardDef.getRefKey(), forumDef.getRefKey(), tmp);
					}
				}
			} else if (elementName.equals(DISCUSSION_END_TIME_MILLIS_TAG)) {
				String tmp = NodeBuilder.getNodeText(children, elementName, false);
				if (tmp != null) {
					try {
						long l = Long.parseLong(tmp);
						// Same rule as the start time: a negative value is logged and still
						// stored.
						if (l < 0) {
							IMLogEvents.recordImForumIllegalEndTime(reposDef.getRefKey(), boardDef.getRefKey(), forumDef.getRefKey(), l);
						}
						forumDef.setEndTimeMillis(l);
					} catch (NumberFormatException ex) {
						IMLogEvents.recordImForumIllegalEndTimeString(reposDef.getRefKey(), boardDef.getRefKey(), forumDef.getRefKey(), tmp);
					}
				}
			}
		}
		return (null);
	}

	/**
	 * Verifies that a definition for the current forum has been instantiated.
	 * 
	 */
	protected void assureForumDefinition() throws Exception {
		// if there is no forum definition defined, creates one using the stored display value and
		// ref key
		if (forumDef == null) {
			createForumDefinition();
		}
	}

	/**
	 * Processes the standard ref key and display value elements.
	 * 
	 * @param elementName element name
	 * @param attributes element attributes
	 * @param children content objects
	 * @return whether the element was a ref key or display value element.
	 * @exception Exception
	 */
	protected boolean processDefinition(String elementName, Map attributes, List children) throws Exception {
		boolean rc = false;
		// get the data for the current element
		if (elementName.equals(REF_KEY_TAG) || elementName.equals(DISCUSSION_REF_KEY_TAG)) {
			// Ref keys for channels, boards, forums and locales all share definitionRefKey, so
			// each add or reset method must clear it before the next definition begins.
			definitionRefKey = NodeBuilder.getNodeText(children, elementName);
			boolean isFacetDotCompatible = false;
			try {
				isFacetDotCompatible = Execution.context().navigation().getParameters().isFacetDotCompatibleWith812();
			} catch (NavigationException e) {
				Execution.context().log().event(LOG_ERROR, "FacetDotCompatibleWith812_NOT_FOUND", e);
			}
			if (!isFacetDotCompatible)
				definitionRefKey = Facet.encodeName(definitionRefKey);
			// rc tells callers this element was consumed, so they skip their own handling of it.
			rc = true;
		} else if (elementName.equals(DISPLAY_VALUE_TAG) || elementName.equals(DISCUSSION_DISPLAY_VALUE_TAG)) {
			definitionDisplayValue = NodeBuilder.getNodeText(children, elementName);
			rc = true;
		}
		return (rc);
	}

	/**
	 * Creates a channel definition using the stored display value and ref key.
	 * 
	 */
	public void createChannelDefinition() throws Exception {
		// Trimmed values are written back, so the stored key and display value never carry
		// surrounding whitespace.
		if ((definitionRefKey == null) || (definitionRefKey = definitionRefKey.trim()).length() == 0)
			throw (new NodeBuildingException("NO_CHANNEL_REF_KEY"));
		if ((definitionDisplayValue == null) || (definitionDisplayValue = definitionDisplayValue.trim()).length() == 0)
			throw (new NodeBuildingException("NO_CHANNEL_DISPLAY_VALUE"));
		// create the channel definition
		this.channelDef = new IMChannelDefinition(reposDef, definitionRefKey, definitionDisplayValue, this.language);
	}

	/**
	 * Stores the current channel that has been parsed.
	 * 
	 * @exception Exception
	 */
	public void addChannel() throws Exception {
		// A CHANNEL without a CHANNEL_SCHEMA has no definition and is silently skipped, but its
		// values are still cleared.
		if (channelDef != null) {
			reposDef.addChannelDefinition(channelDef.getRefKey(), channelDef);
		}
		// reset channel definition elements
		definitionRefKey = null;
		definitionDisplayValue = null;
		channelDef = null;
	}

	/**
	 * Creates a board definition using the stored display value and ref key.
	 * 
	 */
	public void createBoardDefinition() throws Exception {
		if ((definitionRefKey == null) || (definitionRefKey = definitionRefKey.trim()).length() == 0)
			throw (new NodeBuildingException("NO_BOARD_REF_KEY"));
		if ((definitionDisplayValue == null) || (definitionDisplayValue = definitionDisplayValue.trim()).length() == 0)
			throw (new NodeBuildingException("NO_BOARD_DISPLAY_VALUE"));
		// create the board definition
		this.boardDef = new IMDiscussionBoardDefinition(reposDef, definitionRefKey, definitionDisplayValue);
	}

	/**
	 * Creates a forum definition using the stored display value and ref key.
	 * 
	 */
	public void createForumDefinition() throws Exception {
		if ((definitionRefKey == null) || (definitionRefKey = definitionRefKey.trim()).length() == 0)
			throw (new NodeBuildingException("NO_FORUM_REF_KEY"));
		if ((definitionDisplayValue == null) || (definitionDisplayValue = definitionDisplayValue.trim()).length() == 0)
			throw (new NodeBuildingException("NO_FORUM_DISPLAY_VALUE"));
		// a forum needs an enclosing board
		if (boardDef == null)
			throw new NodeBuildingException("NO_DISCUSSION_BOARD");
		this.forumDef = new IMDiscussionForumDefinition(reposDef, boardDef, definitionRefKey, definitionDisplayValue);
	}

	/**
	 * Stores the current board that has been parsed.
	 * 
	 * @exception Exception
	 */
	public void addBoard() throws Exception {
		if (boardDef != null) {
			reposDef.addDiscussionBoardDefinition(boardDef.getRefKey(), boardDef);
		}
		// reset board definition elements
		definitionRefKey = null;
		definitionDisplayValue = null;
		boardDef = null;
	}

	/**
	 * Stores the current locale that has been parsed.
	 * 
	 * @exception Exception
	 */
	public void addLocale() throws Exception {
		if (localeCode != null) {
			// Only the exact text "Y" marks the default locale; any other value, including "y",
			// leaves the default unchanged.
			reposDef.addLocaleMapping(localeCode, Language.decode(localeCode));
			if ("Y".equals(isDefaultLocale))
				reposDef.setDefaultLocale(Language.decode(localeCode));
		}
		// reset locale definition elements
		definitionRefKey = null;
		definitionDisplayValue = null;
		localeCode = null;
		isDefaultLocale = null;
	}

	/**
	 * Adds a view to the current board.
	 * 
	 * @exception Exception
	 */
	public void addBoardView() throws Exception {
		// objectId is not cleared here, so a VIEW without an OBJECT_ID reuses the id from the
		// previous object.
		if (objectId != null) {
			boardDef.addViewId(objectId);
		}
	}

	/**
	 * Stores the current forum that has been parsed.
	 * 
	 * @exception Exception
	 */
	public void addForum() throws Exception {
		// A forum is stored only when it has an id, ref key and display value; otherwise one of
		// two log events records why it was dropped.
		if ((forumDef != null) && (forumDef.getId() != null) && (forumDef.getRefKey() != null) && (forumDef.getDisplayValue() != null)) {
			reposDef.addDiscussionForumDefinition(forumDef.getRefKey(), forumDef);
			// The forum is registered both in the repository and in its board under the same ref
			// key.
			boardDef.addDiscussionForumDefinition(forumDef.getRefKey(), forumDef);
		} else {
			if (forumDef != null) {
				IMLogEvents.recordImDiscussionIncompleteForumDefinition(boardDef.getRepositoryDefinition().getRefKey(), boardDef.getRefKey(), forumDef.getRefKey(), forumDef.getDisplayValue(), forumDef.getId());
			} else {
				IMLogEvents.recordImDiscussionNullForumDefinition(boardDef.getRepositoryDefinition().getRefKey(), boardDef.getRefKey());
			}
		}
		// reset forum definition elements
		definitionRefKey = null;
		definitionDisplayValue = null;
		forumDef = null;
	}

	/**
	 * Adds a forum category to the current forum.
	 * 
	 * @exception Exception
	 */
	public void addForumCategory() throws Exception {
		// As with board views, objectId from an earlier object stays in place if this category had
		// none.
		if (objectId != null) {
			forumDef.addCategoryId(objectId);
		}
	}

	/**
	 * Adds a forum user group to the forum definition.
	 * 
	 * @exception Exception
	 */
	public void addForumUserGroup() throws Exception {
		if (objectId != null) {
			forumDef.addUserGroupId(objectId);
		}
	}

	/**
	 * Processes a single field element.
	 * 
	 * @param elementName element name
	 * @param attributes element attributes
	 * @param children content objects
	 * @exception Exception
	 */
	public Object processField(String elementName, Map attributes, List children) throws Exception {
		// determine which channel field element is given
		if (elementName.equals(NAME_TAG)) {
			fieldDisplayValue = NodeBuilder.getNodeText(children, elementName);
		} else if (elementName.equals(XPATH_TAG)) {
			fieldXPath = NodeBuilder.getNodeText(children, elementName);
		} else if (elementName.equals(TYPE_TAG)) {
			String tmp = NodeBuilder.getNodeText(children, elementName);
			// An unknown type is logged and falls back to IMFieldType.NODE, so parsing continues.
			fieldType = IMFieldType.decode(tmp);
			if (fieldType == null) {
				Execution.context().log().event(LOG_FATAL, "IM_CRAWLER_UNKNWON_FIELD_TYPE", tmp, fieldXPath);
				fieldType = IMFieldType.NODE;
			}
		} else if (elementName.equals(PART_OF_MRI_TAG)) {
			String tmp = NodeBuilder.getNodeText(children, elementName);
			// Boolean.valueOf yields true only for "true" ignoring case; anything else, including
			// "Y" or null, yields false.
			partOfMRI = Boolean.valueOf(tmp).booleanValue();
		} else if (elementName.equals(FULL_TEXT_SEARCHABLE_TAG)) {
			fullSearchable = Boolean.valueOf(NodeBuilder.getNodeText(children, elementName)).booleanValue();
		} else if (elementName.equals(ATTRIBUTE_SEARCHABLE_TAG)) {
			attributeSearchable = Boolean.valueOf(NodeBuilder.getNodeText(children, elementName)).booleanValue();
		}
		return (null);
	}

	/**
	 * Adds a single field element to the channel definition using parsed data.
	 * 
	 * @exception Exception
	 */
	public void addField() throws Exception {
		// verify that a channel definition exists
		if (channelDef == null)
			throw (new NodeBuildingException("NO_CHANNEL_DEF"));
		// A field must have TYPE, XPATH and NAME; missing any of them aborts the build with an
		// exception.
		if (fieldType == null)
			throw (new NodeBuildingException("NO_FIELD_TYPE"));
		// verify there is a non-empty XPath
		if ((fieldXPath == null) || (fieldXPath = fieldXPath.trim()).length() == 0)
			throw (new NodeBuildingException("NO_FIELD_REF_KEY"));
		// verify there is a non-empty display value
		if ((fieldDisplayValue == null) || (fieldDisplayValue = fieldDisplayValue.trim()).length() == 0)
			throw (new NodeBuildingException("NO_FIELD_DISPLAY_VALUE"));
		// adds field to channel definition
		channelDef.addField(this.fieldXPath, this.fieldDisplayValue, this.partOfMRI, this.fullSearchable, this.attributeSearchable, this.fieldType);
		// reset field data
		fieldXPath = null;
		fieldDisplayValue = null;
		fieldType = null;
		partOfMRI = false;
		fullSearchable = false;
		attributeSearchable = false;
	}

	/**
	 * Processes single object element.
	 * 
	 * @param elementName element name
	 * @param attributes element attributes
	 * @param children content objects
	 * @exception Exception
	 */
	public Object processObject(String elementName, Map attributes, List children) throws Exception {
		if (elementName.equals(REF_KEY_TAG)) {
			objectRefKey = NodeBuilder.getNodeText(children, elementName);
			boolean isFacetDotCompatible = false;
			try {
				isFacetDotCompatible = Execution.context().navigation().getParameters().isFacetDotCompatibleWith812();
			} catch (NavigationException e) {
				Execution.context().log().event(LOG_ERROR, "FacetDotCompatibleWith812_NOT_FOUND", e);
			}
			if (!isFacetDotCompatible)
				objectRefKey = Facet.encodeName(objectRefKey);
		} else if (elementName.equals(DISPLAY_VALUE_TAG)) {
			objectDisplayValue = NodeBuilder.getNodeText(children, elementName);
		} else if (elementName.equals(OBJECT_ID_TAG)) {
			objectId = NodeBuilder.getNodeText(children, elementName);
		}
		return (null);
	}

	/**
	 * Stores the current object that has been parsed.
	 * 
	 * @exception Exception
	 */
	protected void addObject() throws Exception {
		// verify there is a non-empty reference key
		if ((objectRefKey == null) || (objectRefKey = objectRefKey.trim()).length() == 0)
			throw (new NodeBuildingException("NO_OBJECT_REF_KEY"));
		// verify there is a non-empty display value
		if ((objectDisplayValue == null) || (objectDisplayValue = objectDisplayValue.trim()).length() == 0)
			throw (new NodeBuildingException("NO_OBJECT_DISPLAY_VALUE"));
		// Objects need a non-empty ref key, display value and id; any missing value stops the
		// build.
		if ((objectId == null) || (objectId = objectId.trim()).length() == 0)
			throw (new NodeBuildingException("NO_OBJECT_ID"));
		// stores the object in the repository definition
		reposDef.addObject(objectId, objectRefKey, objectDisplayValue, objectTag);
		// reset the current object elements
		resetObject();
	}

	/**
	 * Resets current object elements.
	 * 
	 */
	protected void resetObject() {
		// reset current object elements
		objectRefKey = null;
		objectDisplayValue = null;
		objectId = null;
	}

	/**
	 * Resets current locale elements.
	 * 
	 */
	protected void resetLocale() {
		// reset current locale elements
		localeCode = null;
		isDefaultLocale = null;
	}

	/**
	 * Resets current definition elements.
	 * 
	 */
	protected void resetDefinition() {
		// reset current definition elements
		definitionRefKey = null;
		definitionDisplayValue = null;
	}

	/**
	 * Creates a new repository definition.
	 * 
	 * @exception NodeBuildingException
	 */
	protected void createRepositoryDefinition() throws NodeBuildingException {
		// if no repository definition has been defined, creates one using the stored repository
		// reference key and display value
		if (reposDef == null) {
			// verify there is a non-empty reference key
			if ((repositoryRefKey == null) || (repositoryRefKey = repositoryRefKey.trim()).length() == 0)
				throw (new NodeBuildingException("NO_REPOSITORY_REF_KEY"));
			// verify there is a non-empty display value
			if ((repositoryDisplayValue == null) || (repositoryDisplayValue = repositoryDisplayValue.trim()).length() == 0)
				throw (new NodeBuildingException("NO_REPOSITORY_DISPLAY_VALUE"));
			// create repository definition to hold repository structure
			reposDef = new IMRepositoryDefinition(repositoryRefKey, repositoryDisplayValue);
			// When the repository has its own OBJECT_ID it is also registered as a VIEW object
			// under the repository's key and name.
			if ((repositoryObjectId != null) && ((repositoryObjectId = repositoryObjectId.trim()).length() > 0)) {
				try {
					reposDef.addObject(repositoryObjectId, repositoryRefKey, repositoryDisplayValue, VIEW_TAG);
				} catch (CrawlerException ex) {
					// The crawler failure is wrapped so callers only see NodeBuildingException
					// from this method.
					throw new NodeBuildingException("BAD_OBJECT_DEFINITION", ex);
				}
			}
		}
	}
}
