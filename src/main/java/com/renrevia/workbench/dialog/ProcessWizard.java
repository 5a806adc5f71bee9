package com.renrevia.workbench.dialog;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.imws.IMWSClient;
import com.renrevia.imws.IMWSException;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.XMLDomainDataObject;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.xml.XMLUtil;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.LEKSKit;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class represents a Process Wizard.
 */
public class ProcessWizard extends XMLDomainDataObject implements ILogConstants
{
	/**
	 * The domain data object type for PROCESSWIZARD
	 */
	public static final String TYPE = "PROCESSWIZARD";

	/**
	 * The name of the UserDataOject key for storing the XML data in this Process Wizard.
	 */
	public static final String XML_DATA = "XML_DATA";

	/**
	 * The prefix which identifies a location within an InfoManager document
	 * for getting reference data for this Process Wizard.
	 */
	public static final String IM_REFERENCE_PREFIX = "IM=";

	/**
	 * The current Process Wizard schema version for Process Wizards created by the Process
	 * Wizard Editor.
	 */
	public static final String VERSION_NO = "1.1";


	/**
	 * The name of the directory where Wizards are stored.
	 */
	public static final String WIZARDS_DIR_NAME = "PROCESSWIZARD/";

	/**
	 * The id of the first step in a Wizard.
	 */
	public static final String FIRST_STEP_ID = "1A";

	/**
	 * The default label for a new Step.
	 */
	public static final String NEW_STEP_LABEL = Resources.get("PROCESS_WIZARD_NEW_STEP_LABEL");

	/**
	 * The id for the default step in every Wizard.
	 */
	public static final String DEFAULT_STEP_ID = Resources.get("PROCESS_WIZARD_DEFAULT_STEP_ID");

	/**
	 * The default label for the "default step".
	 */
	private static final String DEFAULT_STEP_LABEL = Resources.get("PROCESS_WIZARD_DEFAULT_STEP_LABEL");

	/**
	 * The default message for the field on the the "default step".
	 */
	private static final String DEFAULT_STEP_MESSAGE = Resources.get("PROCESS_WIZARD_DEFAULT_STEP_MESSAGE");

	/**
	 * The local directory where wizards are stored.
	 */
  private static File sWizardsDir;

	/**
	 * Status returned by saveIfDirty() indicating the local wizard is not dirty.
	 */
	public static final int WIZARD_NOT_DIRTY = 0;

	/**
	 * Status returned by saveIfDirty() indicating the local wizard has been saved.
	 */
	public static final int WIZARD_SAVED = 1;

	/**
	 * Status returned by saveIfDirty() indicating the local wizard has not been saved.
	 */
	public static final int WIZARD_SAVE_CANCELLED = 2;

	/**
	 * Status returned by saveIfDirty() indicating the local wizard is new and has not been saved.
	 */
	public static final int WIZARD_SAVE_NEW_CANCELLED = 3;

	/**
	 * Status returned by saveIfDirty() indicating the wizard is invalid or the save was not confirmed.
	 */
	public static final int WIZARD_SAVE_FAILED = 4;

	/**
	 * The identifier for this Wizard.
	 */
  private String mId;

	/**
	 * The Wizard schema version of the loaded Wizard.
	 */
	private String mVersion;

	/**
	 * The descriptive label for this Wizard.
	 */
	private String mLabel;

	/**
	 * A description of the purpose of this Wizard.
	 */
	private String mDescription;

	/**
	 * The list of orphan Steps in this Wizard.  An orphan step is one that is not referenced in any
	 * Transitions in this or any other step.
	 */
	private List mOrphanStepList;

	/**
	 * The list of Steps in this Wizard.  This does not include orphans.
	 */
	private List mStepList;

	/**
	 * The Id of the first Step in this Wizard - always uses an intern() property.
	 */
	private String mFirstStepId;

	/**
	 * The label of the default step.
	 */
	private String mDefaultStepLabel;

	/**
	 * The field message of the default step.
	 */
	private String mDefaultStepMsg;

	/**
	 * The file path of this Wizard.  If null, this indicates a new Wizard has not been saved.
	 */
	private String mFilePath;

	/**
	 * Flag set any time anything changes in the Wizard, indicating that the Wizard is dirty.
	 */
	private boolean mDirty = false;

	/**
	 * Flag set when the ProcessWizard is new, indicating that it has not yet been saved.
	 */
	private boolean mNewWizard = true;

	/**
	 * A map of all the steps in mStepList keyed by their id's.
	 */
	private Map mStepMap;


	public static void main(String[] pArgs) throws Exception
	{
		String[]  ids = new String[10];
    ids[0] = "1";
		ids[1] = "AOL90Upgrade";
		ids[2] = "aol_wizard_01";
		ids[3] = "bad";
		ids[4] = "BellCanada2";
		ids[5] = "1";
		ids[6] = "AOL90Upgrade";
		ids[7] = "aol_wizard_01";
		ids[8] = "bad";
		ids[9] = "BellCanada2";

		for(int i = 0; i < 10; i++)
		{
			System.out.println("obtaining " + ids[i]);
			System.out.println(getWizard(ids[i]));
		}
	}


  public static String getRelativeDirPath()
	{
		String relativePath = null;
		try
		{
			relativePath = Execution.context().domainDataService().getBaseDir().getPath();
		}
		catch(Exception ex)
		{
			Kit.handleProgramException(ex);
		}
		return relativePath;
	}


	public static String getRelativeWizardsPath()
	{
		return getRelativeDirPath() + "/" + WIZARDS_DIR_NAME;
	}


	/**
	 * Static api to return the directory where wizards are stored.  If the directory
	 * does not exist, it is copied there from the samples collection, or created empty
	 * when no samples are available.
	 */
  public static synchronized File getWizardsDir()
	{
		if(sWizardsDir == null)
		{
  		// Resolved once and cached for the life of the process; the method is synchronized so the
  		// copy or create step runs only once.
  		sWizardsDir = Execution.context().getDataFile(getRelativeWizardsPath());
			if(!sWizardsDir.exists())
			{
  			File sampleWizardsDir = getSampleWizardsDir();
				if(sampleWizardsDir != null)
				{
  				try
		      {
    	  		// When the copy fails, the error is reported and the directory may remain missing
    	  		// or incomplete. A later call will not try again because the value is already
    	  		// cached.
    	  		FileUtils.copyDirectory(sampleWizardsDir, sWizardsDir);
		      }
					catch(Exception ex)
					{
          	Kit.handleProgramException(ex);
		      }
				}
				else
				{
					sWizardsDir.mkdirs();
				}
			}
		}
		return sWizardsDir;
	}


	/**
	 * Returns a File reference to the WIZARDS_DIR_NAME folder in the samples folder of
	 * the installation directory, or null if it can't be determined.
	 */
  public static synchronized File getSampleWizardsDir()
	{
		File sampleWizardsDir = null;
		String renreviaDirPath = System.getProperty("com.renrevia.infra.installDirectory");
		if(renreviaDirPath != null)
		{
			File renreviaDir = new File(renreviaDirPath);
  		// The samples folder is looked for beside the install directory, in its parent, not inside
  		// it.
  		File installDir = renreviaDir.getParentFile();
			// Throws a NullPointerException when the install path has no parent.
			if(installDir.isDirectory())
			{
  			sampleWizardsDir = new File(installDir, "samples" + File.separator + WIZARDS_DIR_NAME);
				if(!sampleWizardsDir.isDirectory())
				{
  				sampleWizardsDir = null;
				}
			}
		}
		return sampleWizardsDir;
	}


	/**
	 * Returns a Set containing an IdCard for every stored Process Wizard.
	 * Only those wizards that can be parsed will be in the set.
	 */
	public static Set getIdCardSet()
	{
		Set idCardSet = new TreeSet();
		ProcessWizard wizard = null;
		try
		{
  		DomainDataService dds = Execution.context().domainDataService();
			Iterator ai = dds.getAll(ProcessWizard.TYPE);
			if(ai != null)
			{
				while(ai.hasNext())
				{
  				DomainDataObject ddo = (DomainDataObject)ai.next();
					// The path is rebuilt from the service base directory because the copy does
					// not carry it.
					String filePath = dds.getBaseDir().getPath() + '/' + dds.getPath(ddo);
					wizard = (ProcessWizard)ddo.copy();
					if(wizard != null)
					{
						wizard.setFilePath(filePath);
						try
						{
				  		wizard = loadWizard(wizard);
						}
						catch(Exception ex)
						{
							Kit.handleProgramException(ex);
							wizard = null;
						}
						if(wizard != null)
						{
				  		String wizardId = wizard.getId();
			     		WizardIdCard idCard = new WizardIdCard(wizardId, wizard.getLabel());
		       		idCardSet.add(idCard);
						}
					}
				}
			}
		}
		catch(Exception e)
    {
    	Kit.handleProgramException(e);
    }
		return idCardSet;
	}


	/**
	 * Static API to load a Process Wizard from the specified File that contains XML data.
	 * @param pWizardFile The File from which the Process Wizard will be loaded.
	 * @return The loaded Process Wizard, or null if the file does not describe a wizard.
	 * @throws IOException if the wizard XML data can not be read.
	 */
	public static ProcessWizard loadWizard(File pWizardFile)
			throws IOException, ProcessWizException
	{
    ProcessWizard wizard = null;
		try
		{
			String charsetName = CharacterEncoding.UTF_8().getName();
			// This reader is never closed.
			InputStreamReader inputReader = new InputStreamReader(new FileInputStream(pWizardFile), charsetName);
	  	Document document = XMLUtil.readXML(inputReader);
			if(document != null)
			{
  			Element rootElement = document.getDocumentElement();
				if(rootElement.getNodeName().equals("wizard"))
				{
    			String wizardId = rootElement.getAttribute("id");
    			String version = rootElement.getAttribute("version");
    			String description = rootElement.getAttribute("description");
    			String wizardLabel = rootElement.getAttribute("label");
    			String firstStep = rootElement.getAttribute("first_step");
					String defaultStepLabel = null;
					String defaultStepMsg = null;
		  		List stepsList = null;
		  		// getElementsByTagName searches all descendants, so any "step" element nested
		  		// deeper is loaded as well.
		  		NodeList stepElements = rootElement.getElementsByTagName("step");
		  		int stepCount = stepElements.getLength();
		  		for(int i = 0; i < stepCount; i++)
					{
      			Element stepElement = (Element)stepElements.item(i);
      			Step step = loadStep(stepElement);
		      	if(step != null)
						{
        			if(stepsList == null)
								stepsList = new ArrayList();
        			stepsList.add(step);

							// The step that has DEFAULT_STEP_ID supplies the default label; its
							// message is taken only when it has exactly one field.
							if(step.getId().equals(DEFAULT_STEP_ID))
							{
								defaultStepLabel = step.getLabel();
   							List defaultStepFieldsList = step.getFieldsList();
								if((defaultStepFieldsList != null) && (defaultStepFieldsList.size() == 1))
								{
									Field defaultMsgField = (Field)defaultStepFieldsList.get(0);
									defaultStepMsg = defaultMsgField.getDescription();
           			}
							}
		      	}
					}
					//-- step elements
    			wizardLabel = XMLUtil.unescapeXML(wizardLabel);
    			description = XMLUtil.unescapeXML(description);
					if((wizardId != null) && (wizardLabel != null) && (firstStep != null))
					{
  					wizard = new ProcessWizard(wizardId, version, wizardLabel, description, stepsList,
																			 			 firstStep, defaultStepLabel, defaultStepMsg);
		  			wizard.setFilePath(pWizardFile.getPath());

						//-- mark wizards of an older schema version dirty
						wizard.setDirty((version.compareTo(VERSION_NO) < 0));
					}
    		}
			}
		}
		catch(SAXException ex)
		{
			throw new ProcessWizException("PROCESS_WIZARD_SERVER_UNABLE_TO_PARSE_XML",
																	  new Object[]{pWizardFile.getPath()}, ex);
		}
	  return wizard;
	}


	/**
	 * The file name is the wizard id plus ".xml" in the local wizards directory. This is separate
	 * from the path used by save.
	 */
	public static String getWizardFilePath(String pId)
	{
		return getWizardsDir().getPath() + File.separator + pId + ".xml";
	}


	/**
	 * Static API to load the stored Process Wizard with the specified id.
	 * @param pId The id of the Process Wizard to load.
	 * @return The Process Wizard with the specified id, or null if none was found.
	 */
	public static ProcessWizard getWizard(String pId)
			throws IOException, ProcessWizException
	{
    ProcessWizard result = null;
		try
		{
  		DomainDataService dds = Execution.context().domainDataService();
			Iterator ai = dds.getAll(ProcessWizard.TYPE);
			if(ai != null)
			{
				while(ai.hasNext())
				{
  				DomainDataObject ddo = (DomainDataObject)ai.next();
					String filePath = dds.getBaseDir().getPath() + '/' + dds.getPath(ddo);
					ProcessWizard wizard = (ProcessWizard)ddo.copy();
					if(wizard != null)
					{
						wizard.setFilePath(filePath);
						try
						{
				  		wizard = loadWizard(wizard);
						}
						catch(Exception ex)
						{
							Kit.handleProgramException(ex);
							wizard = null;
						}
						// loadWizard returns null for a stored object with no id, label or first
						// step; such an object, like one that cannot be parsed, is skipped.
						if((wizard != null) && pId.equals(wizard.getId()))
					    result = wizard;
					}
				}
			}
		}
		catch(Exception e)
    {
    	Kit.handleProgramException(e);
    }
	  return result;
	}


	/**
	 * Returns the expanded XML form, with its header, for the wizard with the given id, or null
	 * when the id is null or no wizard is found.
	 */
	public static String getWizardAsString(String pId, Language pLanguage)
			throws IOException, ProcessWizException
	{
		String wizardString = null;
		if(pId != null)
		{
			ProcessWizard wizard = getWizard(pId);
			if(wizard != null)
			{
  			StringWriter stringWriter = new StringWriter();
  			ProcessWizard.writeWizard(wizard, stringWriter, "", true, true, pLanguage);
    		wizardString = stringWriter.toString();
			}
		}
		return wizardString;
	}

	/**
	 * Static API to load a Process Wizard from the XML data stored in the specified wizard.
	 */
	public static ProcessWizard loadWizard(ProcessWizard wizard)
			throws IOException, ProcessWizException
	{
		// The stored data has no declaration, so a UTF-8 header is added to match the bytes
		// encoded below.
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		sb.append(wizard.getXMLData());

		ByteArrayInputStream bis = null;
		InputStreamReader inputReader = null;
		try
		{
			// The encoding name comes from the same constant as the header added above, so the
			// declared and actual encoding always agree.
			String charsetName = CharacterEncoding.UTF_8().getName();
			bis = new ByteArrayInputStream(sb.toString().getBytes(charsetName));
	  	Document document = XMLUtil.readXML(bis);
			if(document != null)
			{
  			Element rootElement = document.getDocumentElement();
				if(rootElement.getNodeName().equals("wizard"))
				{
    			String wizardId = rootElement.getAttribute("id");
    			String version = rootElement.getAttribute("version");
    			String description = rootElement.getAttribute("description");
    			String wizardLabel = rootElement.getAttribute("label");
    			String firstStep = rootElement.getAttribute("first_step");
					String defaultStepLabel = null;
					String defaultStepMsg = null;
		  		List stepsList = null;
		  		NodeList stepElements = rootElement.getElementsByTagName("step");
		  		int stepCount = stepElements.getLength();
		  		for(int i = 0; i < stepCount; i++)
					{
      			Element stepElement = (Element)stepElements.item(i);
      			Step step = loadStep(stepElement);
		      	if(step != null)
						{
        			if(stepsList == null)
								stepsList = new ArrayList();
        			stepsList.add(step);

							if(step.getId().equals(DEFAULT_STEP_ID))
							{
								defaultStepLabel = step.getLabel();
   							List defaultStepFieldsList = step.getFieldsList();
								if((defaultStepFieldsList != null) && (defaultStepFieldsList.size() == 1))
								{
									Field defaultMsgField = (Field)defaultStepFieldsList.get(0);
									defaultStepMsg = defaultMsgField.getDescription();
           			}
							}
		      	}
					}
					//-- step elements
    			wizardLabel = XMLUtil.unescapeXML(wizardLabel);
    			description = XMLUtil.unescapeXML(description);
					// getAttribute gives an empty string, not null, for a missing attribute, so
					// this test passes even when the attributes are absent.
					if((wizardId != null) && (wizardLabel != null) && (firstStep != null))
					{
  					setProcessWizard(wizard, wizardId, version, wizardLabel, description, stepsList,
																			 firstStep, defaultStepLabel, defaultStepMsg);

						//-- mark wizards of an older schema version dirty
						wizard.setDirty((version.compareTo(VERSION_NO) < 0));
					}
					else
					{
						// Every path to null ends here; callers such as getIdCardSet drop the
						// entry.
						wizard = null;
					}
    		}
			}
		}
		catch(SAXException ex)
		{
			throw new ProcessWizException("PROCESS_WIZARD_SERVER_UNABLE_TO_PARSE_XML",
																	  new Object[]{wizard.getFilePath()}, ex);
		}
		finally
		{
  		try
	  	{
        if(bis != null)
          bis.close();
        if(inputReader != null)
	        inputReader.close();
      }
    	catch(Exception ex2)
    	{
    		//-- log the exception and move on.  This probably won't happen.
    		if(DictionaryManager.getInstance() != null)
					Kit.handleProgramException(ex2);
  			else
    			Execution.context().log().event(1, "PROCESS_WIZARD_SERVER_ACCESS_VIOLATION", ex2);
    	}
		}

	  return wizard;
	}


	/**
	 * Static api to load a single Step from a step Element node.
	 */
	private static Step loadStep(Element pStepElement)
	{
		Step step = null;
  	if(pStepElement != null)
		{
    	String stepId = pStepElement.getAttribute("id");
    	String stepUuid = pStepElement.getAttribute("uuid");
    	String stepLabel = pStepElement.getAttribute("label");
			List fieldsList = null;
			List transitionsList = null;

			// As with steps, nested sections are found at any depth. A later section of the same
			// type replaces the earlier list.
			NodeList sectionElements = pStepElement.getElementsByTagName("section");
      int sectionCount = sectionElements.getLength();
			for(int i = 0; i < sectionCount; i++)
	  	{
      	Element sectionElement = (Element)sectionElements.item(i);
				String sectionType = sectionElement.getAttribute("type");
    		if(sectionType.equals("fields"))
	      {
      		fieldsList = loadFields(sectionElement);
      	}
      	else if(sectionType.equals("transitions"))
      	{
 					transitionsList = loadTransitions(sectionElement);
				}
			}

			//-- When a step doesn't have a UUID, assign a new one.
			if((stepUuid == null) || (stepUuid.length() == 0))
			{
				stepUuid = Execution.context().uuids().getUUID().toString();
			}

    	stepLabel = XMLUtil.unescapeXML(stepLabel);
			step = new Step(stepId, stepUuid, stepLabel, fieldsList, transitionsList);
		}
		return step;
	}


	private static List loadFields(Element pFieldsSectionElement)
	{
		List fieldsList = null;
  	if(pFieldsSectionElement != null)
		{
	  	NodeList fieldElements = pFieldsSectionElement.getElementsByTagName("field");
  		int fieldCount = fieldElements.getLength();
  		for(int i = 0; i < fieldCount; i++)
			{
      	Element fieldElement = (Element)fieldElements.item(i);
        Field field = loadField(fieldElement);
				if(field != null)
				{
					if(fieldsList == null)
						fieldsList = new ArrayList();
        	fieldsList.add(field);
				}
			}
		}
		return fieldsList;
	}


	/**
	 * Loads a single Field from a field Element.
	 */
	public static Field loadField(Element pFieldElement)
	{
		Field field = null;
		if(pFieldElement != null)
		{
    	String fieldType = pFieldElement.getAttribute("type");
    	String fieldId = pFieldElement.getAttribute("id");
    	String fieldIsShared = pFieldElement.getAttribute("isSharedType");
    	String fieldDescription = pFieldElement.getAttribute("description");
			// Search fields store map entries in the options list instead of options.
			List fieldOptionsList = fieldType.equals("search") ? loadSearchFieldMap(pFieldElement)
																												 : loadFieldOptions(pFieldElement);
    	fieldDescription = XMLUtil.unescapeXML(fieldDescription);
			boolean isSharedType = ((fieldIsShared != null) && (fieldIsShared.equals("true")));
			field = new Field(fieldId, fieldType, isSharedType, fieldDescription, fieldOptionsList);
		}
   	return field;
	}


	private static List loadTransitions(Element pTransitionsSectionElement)
	{
		List transitionsList = null;
  	if(pTransitionsSectionElement != null)
		{
	  	NodeList transitionElements = pTransitionsSectionElement.getElementsByTagName("transition");
  		int transitionCount = transitionElements.getLength();
  		for(int i = 0; i < transitionCount; i++)
			{
      	Element transitionElement = (Element)transitionElements.item(i);
      	String stepId = transitionElement.getAttribute("step");
				// getAttribute never returns null, so a transition with no step attribute is kept
				// with an empty target id.
				if(stepId != null)
				{
      		List conditionsList = loadConditions(transitionElement);
					if(transitionsList == null)
						transitionsList = new ArrayList();
        	transitionsList.add(new Transition(stepId, conditionsList));
				}
			}
		}
		return transitionsList;
	}


	private static List loadConditions(Element pTransitionElement)
	{
		List conditionList = null;
  	if(pTransitionElement != null)
		{
	  	NodeList conditionElements = pTransitionElement.getElementsByTagName("condition");
  		int conditionCount = conditionElements.getLength();
  		for(int i = 0; i < conditionCount; i++)
			{
      	Element conditionElement = (Element)conditionElements.item(i);

      	String fieldName = conditionElement.getAttribute("field");
      	String op = conditionElement.getAttribute("op");
      	String value = conditionElement.getAttribute("value");

				if(conditionList == null)
					conditionList = new ArrayList();

        conditionList.add(new Condition(fieldName, op, value));
			}
		}
		return conditionList;
	}


	private static List loadFieldOptions(Element pFieldElement)
	{
		List optionList = null;
  	if(pFieldElement != null)
		{
	  	NodeList optionElements = pFieldElement.getElementsByTagName("option");
  		int optionCount = optionElements.getLength();
  		for(int i = 0; i < optionCount; i++)
			{
      	Element optionElement = (Element)optionElements.item(i);
      	String value = optionElement.getAttribute("value");
      	String selected = optionElement.getAttribute("selected");
				boolean isDefault = ((selected != null) && selected.equals("true"));
      	String display = XMLUtil.unescapeXML(getNodeText(optionElement));

				if(optionList == null)
					optionList = new ArrayList();

        optionList.add(new FieldOption(value, display, isDefault));
			}
		}
		return optionList;
	}


	private static List loadSearchFieldMap(Element pFieldElement)
	{
		List optionList = null;
  	if(pFieldElement != null)
		{
	  	NodeList optionElements = pFieldElement.getElementsByTagName("map");
  		int optionCount = optionElements.getLength();
  		for(int i = 0; i < optionCount; i++)
			{
      	Element optionElement = (Element)optionElements.item(i);
				String fieldName = optionElement.getAttribute("field");
				String variableName = optionElement.getAttribute("variable");

				if(optionList == null)
					optionList = new ArrayList();

				optionList.add(new FieldMapEntry(fieldName, variableName));
			}
		}
		return optionList;
	}


	/**
	 * Returns the data of the first direct text child only. Text after a nested element or entity
	 * break is not included; returns "" when there is none.
	 */
	private static String getNodeText(Node pNode)
	{
		String nodeText = "";
		if(pNode != null)
		{
			NodeList nodeList = pNode.getChildNodes();
			if(nodeList != null)
			{
				int nodeCount = nodeList.getLength();
				for(int i = 0; i < nodeCount; ++i)
				{
					Node childNode = nodeList.item(i);
					if(childNode.getNodeType() == Node.TEXT_NODE)
					{
						// Returns at the first text node; later text siblings are ignored.
						return ((CharacterData)childNode).getData();
					}
				}
			}
		}
		return nodeText;
	}


	/**
	 * Writes the wizard as XML. With pExpandRefs true, shared fields are inlined, IM= references
	 * are resolved and the isSharedType flags are dropped, giving the form used at runtime. With
	 * it false, the form written can be loaded back by loadWizard.
	 */
	public static void writeWizard(ProcessWizard pWizard, Writer pOut, String pTab, boolean pExpandRefs,
																 boolean pIncludeHeader, Language pLanguage)
			throws IOException, ProcessWizException
	{
		if(pWizard != null)
		{
			String level2Tab = pTab + "    ";
			String level3Tab = level2Tab + "    ";
			String level4Tab = level3Tab + "    ";
      if(pIncludeHeader)
				pOut.write(pTab + "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
			String label = pWizard.getLabel();
			String description = pWizard.getDescription();
			if(pExpandRefs)
			{
				label = resolveIMReference(label, pLanguage);
				description = resolveIMReference(description, pLanguage);
			}
	    // The version attribute always carries VERSION_NO, so saving brings an older wizard up to
	    // the current schema. Ids and the first step id are written without escaping.
	    pOut.write(pTab + "<wizard id=\"" + pWizard.getId() + "\" version=\"" + VERSION_NO +
																      "\" label=\"" + XMLUtil.escapeXML(label) +
																      "\" description=\"" + XMLUtil.escapeXML(description) +
																      "\" first_step=\"" + pWizard.getFirstStepId() +
																      "\" default_step=\"" + DEFAULT_STEP_ID + "\">\n");

			List stepList = pWizard.getStepList();
			if(stepList != null)
			{
   			Iterator i = stepList.iterator();
				while(i.hasNext())
				{
      		Step step = (Step)i.next();
					// The default step is held back here and written once, from the wizard's
					// default label and message, after every other step. Any other fields it has
					// in the step list are not written.
					if(!step.getId().equals(DEFAULT_STEP_ID))	//-- except for default step
     				ProcessWizard.writeStep(step, pWizard, pOut, level2Tab, pExpandRefs, pLanguage);
  			}
			}

			//-- write the default step only at the end after all other steps have been written
			pOut.write(level2Tab + "<step id=\"" + DEFAULT_STEP_ID + "\" label=\"" + XMLUtil.escapeXML(pWizard.getDefaultStepLabel()) + "\">\n");
			pOut.write(level3Tab + "<section type=\"fields\">\n");
			// This line ends without a newline, so the closing section tag follows directly on the
			// same line.
			pOut.write(level4Tab + "<field type=\"html\" description=\"" + XMLUtil.escapeXML(pWizard.getDefaultStepMsg()) + "\"/>");
			pOut.write(  level3Tab + "</section>\n");
			pOut.write(level2Tab + "</step>\n");

			pOut.write(pTab + "</wizard>\n");
		}
	}


	/**
	 * Static api to write a single Step as XML data to the specified writer.
	 */
	public static void writeStep(Step pStep, ProcessWizard pWizard, Writer pOut, String pTab,
															 boolean pExpandRefs, Language pLanguage)
			throws IOException, ProcessWizException
	{
		if(pStep != null)
		{
    	pOut.write(pTab + "<step id=\"" + pStep.getId() + "\" uuid=\"" + pStep.getUuid() + "\" label=\"" + XMLUtil.escapeXML(pStep.getLabel()) + "\">\n");
			String childTab = pTab + "    ";
			String grandchildTab = childTab + "    ";

			List fieldsList = pStep.getFieldsList();
			if((fieldsList != null) && (fieldsList.size() > 0))
			{
      	pOut.write(childTab + "<section type=\"fields\">\n");
				Iterator i = fieldsList.iterator();
				while(i.hasNext())
				{
      		Field field = (Field)i.next();
	  			writeField(field, pOut, grandchildTab, pExpandRefs, pLanguage);
				}
      	pOut.write(childTab + "</section>\n");
			}

			List transitionsList = pStep.getTransitionsList();
			if((transitionsList != null) && (transitionsList.size() > 0))
			{
      	pOut.write(childTab + "<section type=\"transitions\">\n");
				Iterator i = transitionsList.iterator();
				while(i.hasNext())
				{
      		Transition transition = (Transition)i.next();
	  			writeTransition(transition, pWizard, pOut, grandchildTab, pExpandRefs);
				}
      	pOut.write(childTab + "</section>\n");
			}

			pOut.write(pTab + "</step>\n");
		}
	}


	/**
	 * Static api to write a single Field as XML data to the specified writer.
	 */
	public static void writeField(Field pField,	Writer pOut, String pTab,
																boolean pExpandRefs, Language pLanguage)
			throws IOException, ProcessWizException
	{
  	if(pField != null)
		{
			String fieldType = pField.getType();
			Field localField = pField;
			// Only when expanding: the shared definition is cloned so the field id can be changed
			// without altering the shared field itself.
			if(pExpandRefs && pField.isSharedType())
			{
				SharedField sharedField = SharedField.getField(fieldType);
				if(sharedField != null)
				{
					//-- write a copy of the shared field under the id of the referencing field
					localField = (Field)sharedField.getField().clone();
					localField.setId(pField.getId());
					fieldType = localField.getType();
				}
			}
			String fieldId = localField.getId();
			String fieldDescription = localField.getDescription();
			if(fieldDescription == null)
			{
				fieldDescription = "";
			}
			else
			{
				if(pExpandRefs)
				{
					fieldDescription = resolveIMReference(fieldDescription, pLanguage);
				}

				fieldDescription = XMLUtil.escapeXML(fieldDescription);
			}

			// Html and search fields are written without an id, so only their position identifies
			// them.
			if(fieldType.equals("html") || fieldType.equals("search"))		//-- no id for html fields
			{
				if(pExpandRefs)
    			pOut.write(pTab + "<field type=\"" + localField.getType() + "\" description=\"" + fieldDescription + "\"");
				else
					pOut.write(pTab + "<field type=\"" + localField.getType() + "\" isSharedType=\"" + localField.isSharedType() + "\" description=\"" + fieldDescription + "\"");
			}
			else	 //-- other fields
			{
				if(pExpandRefs)
    			pOut.write(pTab + "<field id=\"" + fieldId + "\" type=\"" + localField.getType() + "\" description=\"" + fieldDescription + "\"");
				else
					pOut.write(pTab + "<field id=\"" + fieldId + "\" type=\"" + localField.getType() + "\" isSharedType=\"" + localField.isSharedType() + "\" description=\"" + fieldDescription + "\"");
			}

			// Radio, select and checkbox fields with options end as an open element with option
			// children; without options they close as an empty element.
			if(fieldType.equals("radio") || fieldType.equals("select") || fieldType.equals("checkbox"))
			{
				String childTab = pTab + "    ";

				List optionsList = localField.getOptionsList();
				if((optionsList != null) && (optionsList.size() > 0))
				{
      		pOut.write(">\n");
					Iterator i = optionsList.iterator();
					while(i.hasNext())
					{
    				FieldOption option = (FieldOption)i.next();
						StringBuffer optionBuffer = new StringBuffer();
    				optionBuffer.append(childTab);
						optionBuffer.append("<option value=\"");
    				optionBuffer.append(XMLUtil.escapeXML(option.getValue()));

						// In the expanded form each checkbox option gets an id joined with three
						// underscores, so a field "color" with option "red" becomes "color___red".
						// writeTransition uses the same form for checkbox conditions.
						if(pExpandRefs && fieldType.equals("checkbox"))
						{
							//-- checkbox options get an id made of the field id and the option value
							optionBuffer.append("\" id=\"");
    					optionBuffer.append(fieldId);
							optionBuffer.append("___");
							optionBuffer.append(XMLUtil.escapeXML(option.getValue()));
						}

						if(option.isDefault())
							optionBuffer.append("\" selected=\"true\">");
						else
							optionBuffer.append("\">");
						optionBuffer.append(XMLUtil.escapeXML(option.getDisplay()));
						optionBuffer.append("</option>\n");
    				pOut.write(optionBuffer.toString());
					}
      		pOut.write(pTab + "</field>\n");
				}
				else
				{
					pOut.write("/>\n");
				}
			}
			else if(fieldType.equals("search"))
			{
				String childTab = pTab + "    ";

				List fieldMapList = localField.getFieldMapList();
				if((fieldMapList != null) && (fieldMapList.size() > 0))
				{
      		pOut.write(">\n");
					Iterator i = fieldMapList.iterator();
					while(i.hasNext())
					{
    				Object mapEntry = i.next();
						if(mapEntry instanceof FieldMapEntry)
						{
      				FieldMapEntry fieldMapEntry = (FieldMapEntry)mapEntry;
							String fieldName = fieldMapEntry.getFieldName();
							String variableName = fieldMapEntry.getVariableName();
							// Map entries with a blank field or variable name are left out, so an
							// incomplete map row in the editor is never saved.
							if((fieldName != null) && (fieldName.trim().length() > 0) &&
								 (variableName != null) && (variableName.trim().length() > 0))
							{
    						pOut.write(childTab + "<map field=\"" + fieldName + "\" variable=\"" + variableName + "\"/>\n");
							}
						}
					}
      		pOut.write(pTab + "</field>\n");
				}
				else
				{
	  			pOut.write("/>\n");
				}
			}
			else
			{
	  		pOut.write("/>\n");
			}
		}
	}


	/**
	 * Static api to write a single Transition as XML data to the specified writer.
	 */
	public static void writeTransition(Transition pTransition,
																		 ProcessWizard pWizard,
																		 Writer pOut, String pTab,
																		 boolean pExpandRefs)
			throws IOException, ProcessWizException
	{
		if(pTransition != null)
		{
  		pOut.write(pTab + "<transition step=\"" + pTransition.getStepId() + "\"");
			String childTab = pTab + "    ";

			List conditionsList = pTransition.getConditionsList();
	    if((conditionsList != null) && (conditionsList.size() > 0))
			{
	      pOut.write(">\n");
	      Iterator i = conditionsList.iterator();
	      while(i.hasNext())
	    	{
	      	Condition condition = (Condition)i.next();
	     		StringBuffer conditionBuffer = new StringBuffer();
	     		String conditionFieldId = condition.getFieldName();
	     		String conditionOp = condition.getOp();
	     		String conditionValue = condition.getValue();

					//-- skip incomplete conditions
					if((conditionFieldId != null) && (conditionFieldId.length() > 0) &&
						 (conditionOp != null) && (conditionOp.length() > 0) &&
						 (conditionValue != null) && (conditionValue.length() > 0))
					{
	     			conditionBuffer.append(childTab);
	      		conditionBuffer.append("<condition field=\"");
	      		conditionBuffer.append(conditionFieldId);

						// For checkbox fields the condition field gets the option value appended,
						// for example "2B.color___red", to match the option ids written by
						// writeField.
						if(pExpandRefs)
						{
							//-- conditions on checkbox fields reference the option id
							int dotIndex = conditionFieldId.indexOf('.');
							if(dotIndex > 0)
							{
	        			String stepId = conditionFieldId.substring(0, dotIndex);
	        			String fieldId = conditionFieldId.substring(dotIndex + 1);
        				Step fieldStep = pWizard.getStep(stepId);
								if(fieldStep != null)	//-- step may have been deleted
								{
        					Field conditionField = fieldStep.getField(fieldId);
									if(conditionField != null)	//-- field may have been deleted
									{
  									String fieldType = conditionField.getType();
										if(pExpandRefs && conditionField.isSharedType())
										{
											SharedField sharedField = SharedField.getField(fieldType);
											if(sharedField != null)
											{
  										    fieldType = sharedField.getField().getType();			//-- need the actual field type
											}
										}

										// The type comes from the shared definition when there is
										// one, because the local field's type is the shared
										// field's name.
										if(fieldType.equals("checkbox"))
										{
       		    						conditionBuffer.append("___");
       		    						conditionBuffer.append(XMLUtil.escapeXML(condition.getValue()));
										}
									}
								}
							}
						}

	      		conditionBuffer.append("\" op=\"");
	      		conditionBuffer.append(conditionOp);
	      		conditionBuffer.append("\" value=\"");
	      		conditionBuffer.append(XMLUtil.escapeXML(conditionValue));
	      		conditionBuffer.append("\"/>\n");
	      		pOut.write(conditionBuffer.toString());
					}
	    	}
       pOut.write(pTab + "</transition>\n");
			}
			else
			{
   		 // A transition with no conditions is closed as an empty element. If every condition was
   		 // dropped, the element is left open and is closed by the end tag.
   		 pOut.write("/>\n");
			}
		}
	}


	public static Step getNewStep(String pNewStepId)
	{
		String uuid = Execution.context().uuids().getUUID().toString();
		Field firstField = new Field(null, "html", false, Resources.get("PROCESS_WIZARD_DEFAULT_STEP_DESCRIPTION"), null);
		List fieldsList = new ArrayList();
		fieldsList.add(firstField);
		return new Step(pNewStepId, uuid, NEW_STEP_LABEL, fieldsList, null);
	}


	/**
	 * Lists the anchors found in the html fields of the stored wizard with the given id, using the
	 * shared definitions for shared fields. Returns null when there are no links or loading fails.
	 */
	public static List getLinksInWizard(String pId)
	{
		List linkList = null;
		try
		{
      ProcessWizard wizard = getWizard(pId);
      if(wizard != null)
      {
        List stepList = wizard.getStepList();
        if(stepList != null)
        {
          Iterator i = stepList.iterator();
          while(i.hasNext())
          {
            Step step = (Step)i.next();
            List fieldList = step.getFieldsList();
            if((fieldList != null) && (fieldList.size() > 0))
            {
              Iterator fi = fieldList.iterator();
              while(fi.hasNext())
              {
                Field field = (Field)fi.next();
                String fieldId = field.getId();
                String fieldType = field.getType();
                if(field.isSharedType())
                {
      				    SharedField sharedField = SharedField.getField(fieldType);
      				    if(sharedField != null)
                  {
  				            field = sharedField.getField();
                    fieldType = field.getType();
      				    }
              	}

                if(fieldType.equals("html"))
                {
                  String fieldText = field.getDescription();
                  if((fieldText != null) && (fieldText.length() > 0))
                  {
                    int maxIndex = fieldText.length();
                    int startIndex = 0;
                    while(startIndex < maxIndex)
                    {
                      String href = null;
                      String name = null;
                      // Lowercase "<a " is searched first and uppercase only when none is found,
                      // so in text that mixes both, uppercase anchors are reached only after the
                      // lowercase ones run out.
                      int anchorIndex = fieldText.indexOf("<a ", startIndex);
                      if(anchorIndex < 0)
                        anchorIndex = fieldText.indexOf("<A ", startIndex);
                      if(anchorIndex >= 0)
                      {
                        int hrefIndex = fieldText.indexOf("href=\"", anchorIndex);
                        if(hrefIndex < 0)
                          hrefIndex = fieldText.indexOf("HREF=\"", anchorIndex);
                        // Requires the href to come after the anchor start. An href from an
                        // earlier anchor cannot match because the search begins at anchorIndex.
                        if(hrefIndex > anchorIndex)
                        {
                          // Skips the six characters of href=" to reach the first character of the
                          // link target.
                          startIndex = hrefIndex + 6;
                          int endHrefIndex = fieldText.indexOf('"', startIndex);
                          if(endHrefIndex > startIndex)
                          {
                            href = fieldText.substring(startIndex, endHrefIndex);
                            int startNameIndex = fieldText.indexOf('>', endHrefIndex);
                            if(startNameIndex > endHrefIndex)
                            {
                              //-- links closed with '/>' have no name
                              if(fieldText.charAt(startNameIndex - 1) != '/')
                              {
                                int endNameIndex = fieldText.indexOf('<', startNameIndex);
                                if(endNameIndex > startNameIndex)
                                {
                                  name = fieldText.substring(startNameIndex + 1, endNameIndex);
                                  startIndex = endNameIndex;
                                }
                              }
                            }
                            else
                            {
                              // With no closing '>' after the href, the scan goes on from the
                              // closing quote.
                              startIndex = endHrefIndex;
                            }

                            if(linkList == null)
                              linkList = new ArrayList();
                            linkList.add(new HtmlFieldLink(wizard.getId(), step.getId(), fieldId, name, href));
                          }
                        }
                      }
                      // Stops at the first anchor with no usable href, so later links in the same
                      // text are not listed.
                      if(href == null)
                        break;
                    }
                  }
                }
              }
            }
          }
        }
      }
		}
		catch(Exception ex)
		{
			Kit.handleProgramException(ex);
		}
    return linkList;
  }


	/**
	 * Builds an HTML table of the links for display, or a "no links" page. Returns null when the
	 * wizard is not found.
	 */
	public static String getLinksInWizardHtml(String pId)
	{
		String linkTableHtml = null;
		try
		{
      ProcessWizard wizard = getWizard(pId);
      if(wizard != null)
      {
				StringBuffer buffer = new StringBuffer();
				List linkList = getLinksInWizard(pId);
				if((linkList != null) && (linkList.size() > 0))
	      {
    		  buffer.append("<html><body style=\"background-color:#F2F5FA;\"><center>" +
											    "<table id=\"linkTable\" border=1 cellpadding=3><tbody>");

					buffer.append("<tr><th colspan=3>Links In HTML Fields Within Process Wizard '");
					buffer.append(wizard.getLabel());
  			  buffer.append("'</th></tr>");
					buffer.append("<tr><th>Wizard</th><th>Step</th><th>Link</th></tr>");

					Iterator i = linkList.iterator();
  				while(i.hasNext())
      		{
    			  HtmlFieldLink link = (HtmlFieldLink)i.next();
    			  buffer.append("<tr><td>");
    			  buffer.append(link.getWizard());
    			  buffer.append("</td><td>");
    			  buffer.append(link.getStep());
    			  buffer.append("</td><td><a href=\"");
    			  // Hrefs and link names are inserted into the page as they are, without escaping.
    			  buffer.append(link.getHref());
    			  buffer.append("\">");
    			  buffer.append(link.getName());
    			  buffer.append("</a></td></tr>");
      		}
	      	buffer.append("</tbody></table></center></body></html>");
				}
        else
				{
					buffer.append("<html><body style=\"background-color:#F2F5FA;\"><center>" +
												"<H5>No Links were found in Process Wizard '");
    			buffer.append(wizard.getLabel());
					buffer.append("'</h5></center></body></html>");
 				}

  			linkTableHtml = buffer.toString();
			}
		}
		catch(Exception ex)
		{
			Kit.handleProgramException(ex);
		}
    return linkTableHtml;
  }


	/**
	 * Resolves text of the form IM=docId:path to the referenced content text.
	 * Other text is returned unchanged.
	 */
	protected static String resolveIMReference(String pText, Language pLanguage)
	{
		String resolvedText = pText;
		try
		{
			if(pText != null)
			{
				// Surrounding whitespace is removed before the prefix test, but the untrimmed text
				// is what comes back when no reference is found.
				pText = pText.trim();
				if(pText.startsWith(IM_REFERENCE_PREFIX))
				{
					int docIdIndex = IM_REFERENCE_PREFIX.length();
					int colonIndex = pText.indexOf(':', docIdIndex);
					// A colon is needed after at least one docId character. "IM=:x" or a text with
					// no colon is returned unchanged.
					if(colonIndex > docIdIndex)
					{
						String docID = pText.substring(docIdIndex, colonIndex);
						// Everything after the first colon is the path, so the path may contain
						// further colons. With "IM=D1:a:b" the docId is "D1" and the path is
						// "a:b".
						String path = pText.substring(colonIndex + 1);
  					IMWSClient imws = IMWSClient.getSharedInstance();
						String locale = ((pLanguage != null) ? pLanguage.getName() : null);
						resolvedText = imws.getContentDataText(imws.getContentForDocId(docID, locale), path);
					}
				}
			}
		}
		catch(IMWSException ex)
		{
			// When the content service fails, its error message takes the place of the text, so
			// that message ends up written into the output XML.
			resolvedText = ex.getErrorMessage();
		}
		return resolvedText;
	}


	/**
	 * Checks a wizard against the editor's rules and returns localized messages, or null when
	 * there are none. When pErrorsOnly is true, warnings that should not block a save are left
	 * out.
	 */
	public static List validateWizard(ProcessWizard pWizard, boolean pErrorsOnly)
	{
		List msgList = new ArrayList();
		if(pWizard != null)
		{
			// The old-version warning is left out when only errors are wanted, so an older wizard
			// can still be saved through saveIfDirty.
			if(!pErrorsOnly)
			{
				String version = pWizard.getVersion();
				// Version strings are compared as text, not as numbers; "1.0" sorts before "1.1",
				// but "1.10" would also sort before "1.2".
				if(version.compareTo(VERSION_NO) < 0)
					msgList.add(Resources.get("PW_OLD_VERSION", new String[]{version, VERSION_NO}));
			}

			List stepList = pWizard.getStepList();
      if((stepList == null) || (stepList.size() == 0))
			{
				msgList.add(Resources.get("PW_WIZARD_HAS_NO_STEPS"));
			}
			else
			{
     		Iterator si = stepList.iterator();
     		while(si.hasNext())
		   	{
      		Step step = (Step)si.next();

					//-- a step with a search field may not have transitions
					boolean hasSearchField = false;

					//-- keep track of ambiguous transitions
					boolean hasAmbiguity = false;

					//-- verify that steps have labels
					String label = step.getLabel();
					if((label == null) || (label.trim().length() == 0))
					{
						msgList.add(Resources.get("PW_STEP_HAS_NO_NAME", new String[]{step.getId()}));
					}

					List fieldsList = step.getFieldsList();

					//-- every step other than the default step must have at least one field
					if(!step.getId().equals(DEFAULT_STEP_ID) && ((fieldsList == null) || (fieldsList.size() == 0)))
					{
						msgList.add(Resources.get("PW_STEP_HAS_NO_FIELDS", new String[]{step.getId()}));
					}
					else if(fieldsList != null)
					{
						//-- validate that the fields in the field list have unique names
						List fieldIdList = new ArrayList();
						Iterator fi = fieldsList.iterator();
	         	while(fi.hasNext())
	        	{
      				Field field = (Field)fi.next();
	        		String fieldId = field.getId();
							String fieldType = field.getType();
		        	// Fields with no id, such as html fields, are left out of the uniqueness
		        	// check.
		        	if((fieldId != null) && (fieldId.length() > 0))
		        	{
		        		if(!fieldIdList.contains(fieldId))
		        			fieldIdList.add(fieldId);
		        		else
		        			msgList.add(Resources.get("PW_STEP_HAS_MULTIPLE_FIELDS_WITH_SAME_NAME", new String[]{step.getId(), fieldId}));
		        	}

							List optionsList = null;
							// A shared field is checked through the field it refers to, so its
							// type and options, not those of the local stub, decide the radio and
							// search rules below.
							if(field.isSharedType())
							{
								//-- dereference the shared field
								try
								{
									SharedField sharedField = SharedField.getField(fieldType);
									if(sharedField != null)
									{
										field = sharedField.getField();		//-- wrapped by try/catch
										fieldType = field.getType();
										optionsList = field.getOptionsList();
									}
									else
									{
										msgList.add(Resources.get("PW_STEP_REFERENCES_UNKNOWN_SHARED_FIELD",
																							new String[]{step.getId(), fieldId, fieldType}));
									}
								}
								catch(Exception ex)
								{
									msgList.add(Resources.get("PW_EXCEPTION_WHILE_READING_SHARED_FIELD",
																						new String[]{fieldId, ex.getMessage()}));
								}
							}
							else
							{
								optionsList = field.getOptionsList();	//-- may be null
							}

							if(optionsList != null)
							{
  							//-- verify that fields do not contain duplicate options.
	      				Set optionNameSet = new HashSet();
								Iterator oi = optionsList.iterator();
	    					while(oi.hasNext())
	      			{
									FieldOption option = (FieldOption)oi.next();
									String optionValue = option.getValue();
	        				if(!optionNameSet.add(optionValue))
									{
	        					msgList.add(Resources.get("PW_FIELD_HAS_DUPLICATE_OPTIONS",
																				new String[]{fieldId, optionValue}));
									}
    						}
  						}

							if(fieldType.equals("radio"))
							{
								//-- radio buttons need 2 or more options
								if((optionsList == null) || (optionsList.size() < 2))
								{
	        				msgList.add(Resources.get("PW_FIELD_HAS_TOO_FEW_OPTIONS",
																		new String[]{step.getId(), field.getId()}));
								}
							}
							else if(fieldType.equals("search"))
							{
								// Only one search field is allowed per step; the second and each
								// later one are reported.
								if(hasSearchField)
								{
	       		  		msgList.add(Resources.get("PW_STEP_HAS_MORE_THAN_ONE_SEARCH_FIELD",
																	new String[]{step.getId()}));
								}
								else
								{
  									hasSearchField = true;

										//-- validate that search fields have at least one field map
										//   with each variable used only once.
										List fieldMapList = field.getFieldMapList();
										if((fieldMapList != null) && (fieldMapList.size() > 0))
										{
	      								List setVariablesList = new ArrayList();
                		Iterator i = fieldMapList.iterator();
										while(i.hasNext())
      							{
	        						Object mapEntry = i.next();
        	        	if(mapEntry instanceof FieldMapEntry)
										  {
          	      		FieldMapEntry fieldMapEntry = (FieldMapEntry)mapEntry;
                		  String variableName = fieldMapEntry.getVariableName();
										  // The same variable mapped twice in one search field is
										  // reported once for each repeat.
										  if(!setVariablesList.contains(variableName))
										    {
											  	setVariablesList.add(variableName);
										    }
										    else
										    {
	        							msgList.add(Resources.get("PW_SEARCH_FIELD_SETS_SAME_VARIABLE",
	                                  new String[]{step.getId(), field.getId()}));
										    }
										  }
									  }
									}
									else
									{
  										msgList.add(Resources.get("PW_SEARCH_FIELD_SETS_NO_VARIABLES",
                                new String[]{step.getId(), field.getId()}));
									}
								}
							}
	      		}
					}

					List transitionsList = step.getTransitionsList();
      		if((transitionsList != null) && (transitionsList.size() > 0))
			  	{
    				// A step with a search field is reported as soon as it also has any
    				// transitions.
    				if(hasSearchField)
	      		{
	      			msgList.add(Resources.get("PW_TRANSITIONS_WITH_SEARCH_FIELD", new String[]{step.getId()}));
	      		}

						//-- the condition fields of every transition checked so far
						List transitionFieldLists = new ArrayList();

					 	//-- target step id's already reported as duplicates
						Set duplicateToSteps = new TreeSet();
			     	Iterator ti = transitionsList.iterator();
      			while(ti.hasNext())
			    	{
      				Transition transition = (Transition)ti.next();

							//-- keep track of which fields were used in the transition conditions
							List transitionFieldList = new ArrayList();

							// Each pair of duplicate transitions is seen from both sides, so
							// duplicateToSteps records the target ids already reported and the
							// second sighting is skipped.
							List duplicatesList = transition.getDuplicatesInList(transitionsList);
							if((duplicatesList != null) && (duplicatesList.size() > 0))
							{
								String fromStepId = step.getId();
								String toStepId = transition.getStepId();
								Iterator i = duplicatesList.iterator();
								while(i.hasNext())
								{
									String listStepId = (String)i.next();

									//-- avoid generating the error twice
  							  if(!duplicateToSteps.contains(listStepId))
									{
										if(toStepId.equals(listStepId))
										{
                      //-- two transitions to the same step
	                      msgList.add(Resources.get("PW_CONDITION_DUPLICATE_TRANSITION",
																							new String[]{fromStepId, toStepId}));
										}
										else
      							{
      								msgList.add(Resources.get("PW_TRANSITIONS_WITH_SAME_CONDITION_SAME",
																									new String[]{fromStepId, toStepId, listStepId}));
											// For a same-condition pair, both target ids are
											// recorded so the mirrored pair met later in the loop
											// is not reported a second time.
											duplicateToSteps.add(toStepId);
										}

										duplicateToSteps.add(listStepId);
									}
								}
							}

        			//-- validate that every condition contains a step id that references something
        			List conditionsList = transition.getConditionsList();
      				if((conditionsList != null) && (conditionsList.size() > 0))
       	 			{
								//-- a radio button field may be referenced only once per transition
								List radioButtonFieldsUsed = new ArrayList();

      					Iterator ci = conditionsList.iterator();
      					while(ci.hasNext())
      					{
       	    				Condition condition = (Condition)ci.next();
										String conditionFieldId = condition.getFieldName();
	     							String conditionValue = condition.getValue();
      			    		// The braces after this line form a plain block, not the body of a
      			    		// condition, so every condition is checked whether or not it carries a
      			    		// step prefix.
      			    		int dotIndex = conditionFieldId.indexOf('.');
      			    		{
											//-- keep track of what fields were used in transition, including
											//   those without a step prefix.
											transitionFieldList.add(conditionFieldId);

											//-- conditions need a value and may not be repeated in a transition
											if((conditionValue == null) || (conditionValue.trim().length() == 0))
											{
	       	     					msgList.add(Resources.get("PW_CONDITION_WITH_NO_VALUE", new String[]{step.getId(), transition.getStepId()}));
											}
											else if(condition.getCountInList(conditionsList) > 1)
											{
	       	     	      msgList.add(Resources.get("PW_TRANSITION_HAS_DUPLICATE_CONDITIONS", new String[]{step.getId(), transition.getStepId()}));
											}
   			    				else if(dotIndex > 0)
      			    			{
        							String stepId = conditionFieldId.substring(0, dotIndex);
        							String fieldId = conditionFieldId.substring(dotIndex + 1);
        							Step fieldStep = pWizard.getStep(stepId);
											if(fieldStep != null)
											{
        								Field conditionField = fieldStep.getField(fieldId);
												if(conditionField != null)
              					{
  												String fieldType = conditionField.getType();
													boolean optionFound = false;

													List optionsList = null;
													if(conditionField.isSharedType())
													{
														//-- dereference the shared field
														try
														{
															SharedField sharedField = SharedField.getField(fieldType);
															if(sharedField != null)
															{
																conditionField = sharedField.getField();		//-- wrapped by try/catch
																fieldType = conditionField.getType();
																optionsList = conditionField.getOptionsList();
															}
															else
															{
																msgList.add(Resources.get("PW_TRANSITION_REFS_UNKONWN_SHARED_FIELD",
																													new String[]{step.getId(),
																																			 transition.getStepId(),
																																			 conditionFieldId,
																																			 fieldType}));
															}
														}
														catch(Exception ex)
														{
															msgList.add(Resources.get("PW_EXCEPTION_WHILE_READING_SHARED_FIELD",
																												new String[]{conditionFieldId, ex.getMessage()}));
														}
													}
													else
													{
														optionsList = conditionField.getOptionsList();	//-- may be null
													}

      					          //-- validate that radio, select and checkbox conditions use known option values
                    				if((optionsList != null) && (optionsList.size() > 0))
			                  	{
			                    	Iterator fi = optionsList.iterator();
            					    	while(fi.hasNext())
						              {
    								      FieldOption option = (FieldOption)fi.next();
		          								String optionValue = option.getValue();
				          						if(conditionValue.equals(optionValue))
					      								{
						         								optionFound = true;
						      								break;
					      								}
						              }
		              			  }

        									if(!optionFound && (fieldType.equals("radio") ||
						        											        fieldType.equals("select") ||
								        									        fieldType.equals("checkbox")))
        								  {
												    msgList.add(Resources.get("PW_TRANSITION_REFS_UNKNOWN_FIELD_VALUE",
            						                      	    new String[]{step.getId(), transition.getStepId(), conditionFieldId, conditionValue}));
        									}

        									if(fieldType.equals("radio"))
        									{
        										if(radioButtonFieldsUsed.contains(conditionFieldId))
        										{
														    msgList.add(Resources.get("PW_TRANSITION_REFS_SAME_RADIO_BUTTON_TWICE",
        														                          new String[]{step.getId(), transition.getStepId(), conditionFieldId}));
        										}
        										else
        										{
        											radioButtonFieldsUsed.add(conditionFieldId);
        										}
        									}
              					}
              					else
        							  {
            					  	msgList.add(Resources.get("PW_TRANSITION_REFS_UNKNOWN_FIELD",
        							                new String[]{step.getId(), transition.getStepId(), conditionFieldId}));
              					}
											}
											else
											{
												msgList.add(Resources.get("PW_TRANSITION_REFS_UNKNOWN_STEP",
																									new String[]{step.getId(), transition.getStepId(), stepId}));

      									}
      			    			}
      			    		}
      	    			}

		        		// Ambiguity is reported at most once per step; after the first report
		        		// hasAmbiguity stops all further comparisons for that step.
		        		if(!hasAmbiguity && (transitionFieldList.size() > 0))
		        		{
									//-- disallow wizards with ambiguous transitions by verifying that
									//   transitions contain a field in common with the other transitions
			        	  if(transitionFieldLists.size() > 0)
			        	  {
			        	  	//-- compare this list to the earlier ones
				        	  boolean commonFieldFound = false;
			        	  	Iterator fi = transitionFieldLists.iterator();
			        	  	while(fi.hasNext())
				        	  {
				        	  	List fieldIdList = (List)fi.next();
	    				        Iterator tfi = transitionFieldList.iterator();
			        	  	  while(tfi.hasNext())
				        	    {
				        	    	String fieldID = (String)tfi.next();
	                    if(fieldIdList.contains(fieldID))
												{
	                    	commonFieldFound = true;
	                      break;
	                    }
	                  }

		        	  	  if(!commonFieldFound)
		        	  	  {
	      			        msgList.add(Resources.get("PW_STEP_HAS_AMBIGUOUS_TRANSITIONS",
	                                          new String[]{step.getId()}));

	                    //-- only do it once
	                    hasAmbiguity = true;
	                    // Leaves the loop over earlier lists; the outer loop over transitions goes
	                    // on, but the hasAmbiguity guard keeps out any second report.
	                    break;
		        	  	  }
				        	  }
			        	  }

			        	  //-- collect all the field id's used in this transition to compare to the
			        	  //   id's used in every other transition
			        	  transitionFieldLists.add(transitionFieldList);
			        	}
							}
      			}
      		}
      	}
			}
		}
		// Returns null rather than an empty list when nothing was found, so callers must test for
		// null before asking for the size.
		return msgList.size() > 0 ? msgList : null;
	}


	/**
	 * Fills an existing object from parsed data, the same way the full constructor does but
	 * without giving it a new uuid, so the stored identity is kept. It also clears mFilePath, so
	 * callers must set the path afterwards.
	 */
	private static void setProcessWizard(ProcessWizard wizard, String pId, String pVersion, String pLabel, String pDescription, List pStepList,
																			 String pFirstStepId, String pDefaultStepLabel, String pDefaultStepMsg)
	{
		wizard.mId = pId;
		wizard.mVersion = pVersion;
		wizard.mLabel = pLabel;
		// A missing description falls back to the label.
		wizard.mDescription = (pDescription != null) ? pDescription : pLabel;
		wizard.mOrphanStepList = null;
		wizard.mStepList = pStepList;
		// Interned so the id matches the interned keys of mStepMap; a null first step id throws a
		// NullPointerException.
		wizard.mFirstStepId = pFirstStepId.intern();
		wizard.mFilePath = null;
		wizard.mDefaultStepLabel = (pDefaultStepLabel != null) ? pDefaultStepLabel : DEFAULT_STEP_LABEL;
		wizard.mDefaultStepMsg = (pDefaultStepMsg != null) ? pDefaultStepMsg : DEFAULT_STEP_MESSAGE;
		wizard.mNewWizard = false;

		XMLDomainDataObject domainObject = wizard;
		domainObject.setName(pLabel);
    domainObject.setType(TYPE);
		domainObject.setDescription(wizard.mDescription);

		// Set directly, not through setDirty, so no editor refresh happens while loading.
		wizard.mDirty = false;

		//-- to be backward compatible, a default step will always exist even if it is not defined in the file
		if(pDefaultStepLabel == null)		//-- this will be null whenever a default step is not defined in the wizard
		{
			String uuid = Execution.context().uuids().getUUID().toString();
			Step defaultStep = new Step(DEFAULT_STEP_ID, uuid,
																	DEFAULT_STEP_LABEL, null, null);

			if(wizard.mStepList == null)
				wizard.mStepList = new ArrayList();	//-- only when the wizard has no steps

			wizard.mStepList.add(defaultStep);
		}

		//-- create a lookup map of all steps
		wizard.mStepMap = new HashMap();
		if(wizard.mStepList != null)
		{
    	Iterator i = wizard.mStepList.iterator();
			while(i.hasNext())
			{
  		  Step step = (Step)i.next();
	      // Step ids are interned as keys; getStep and deleteStep intern their argument the same
	      // way.
	      wizard.mStepMap.put(step.getId().intern(), step);
			}
		}
	}


	/**
	 * Collects the shared definitions used by the wizard's steps, once for every referencing
	 * field, so a definition used twice appears twice. Returns null when there are none.
	 */
	public static List getSharedFieldsForWizard(ProcessWizard pWizard)
	{
	  List sharedFieldsList = null;
		if(pWizard != null)
		{
			List stepList = pWizard.getStepList();
      if(stepList != null)
			{
	      Iterator ii = stepList.iterator();
	      while(ii.hasNext())
	      {
	        Step step = (Step)ii.next();
	        List fieldList = step.getFieldsList();
          if(fieldList != null)
					{
	          Iterator iii = fieldList.iterator();
	          while(iii.hasNext())
	          {
	            Field field = (Field)iii.next();
	            if(field.isSharedType())
	            {
			          try
			          {
		              SharedField sharedField = SharedField.getField(field.getType());
		              if(sharedField != null)
		              {
	  		            if(sharedFieldsList == null)
                  {
		                  sharedFieldsList = new ArrayList();
                  }
	    	            sharedFieldsList.add(sharedField);
		              }
		            }
		            catch(Exception ex)
		            {
		        	    Kit.handleProgramException(ex);
		            }
	  	        }
	    	    }
	        }
	      }
			}
    }
  	return sharedFieldsList;
  }


	/**
	 * Creates a new, empty Process Wizard.
	 */
	public ProcessWizard()
	{
		mId = null;
		mVersion = VERSION_NO;
		mLabel = "";
		mDescription = "";
		mOrphanStepList = null;
		mStepList = new ArrayList();
		mFirstStepId = null;
		mFilePath = null;
		mDefaultStepLabel = DEFAULT_STEP_LABEL;
		mDefaultStepMsg = DEFAULT_STEP_MESSAGE;
	}


	/**
	 * Create a new ProcessWizard instance for persistence support.
	 */
	public ProcessWizard(String pId, String pVersion, String pLabel, String pDescription, List pStepList,
																			 String pFirstStepId, String pDefaultStepLabel, String pDefaultStepMsg)
	{
		mId = pId;
		mVersion = pVersion;
		mLabel = pLabel;
		mDescription = (pDescription != null) ? pDescription : pLabel;
		mOrphanStepList = null;
		mStepList = pStepList;
		mFirstStepId = pFirstStepId.intern();
		mFilePath = null;
		mDefaultStepLabel = (pDefaultStepLabel != null) ? pDefaultStepLabel : DEFAULT_STEP_LABEL;
		mDefaultStepMsg = (pDefaultStepMsg != null) ? pDefaultStepMsg : DEFAULT_STEP_MESSAGE;

		//-- generate a new uuid for the data object
		super.setUuid(Execution.context().uuids().getUUID().toString());
		super.setName(pLabel);
    super.setType(TYPE);
		super.setDescription(mDescription);

		//-- to be backward compatible, a default step will always exist even if it is not defined in the file
		if(pDefaultStepLabel == null)		//-- this will be null whenever a default step is not defined in the wizard
		{
			String uuid = Execution.context().uuids().getUUID().toString();
			Step defaultStep = new Step(DEFAULT_STEP_ID, uuid,
																	DEFAULT_STEP_LABEL, null, null);

			if(mStepList == null)
				mStepList = new ArrayList();	//-- only when the wizard has no steps

			mStepList.add(defaultStep);
		}

		//-- create a lookup map of all steps
		mStepMap = new HashMap();
		if(mStepList != null)
		{
    	Iterator i = mStepList.iterator();
			while(i.hasNext())
			{
  		  Step step = (Step)i.next();
	      mStepMap.put(step.getId().intern(), step);
			}
		}
	}


	public String getId()
	{
		return mId;
	}


	public String getVersion()
	{
		return mVersion;
	}


	public String getLabel()
	{
		return mLabel;
	}


	public String getDescription()
	{
		return mDescription;
	}


	public List getOrphanStepList()
	{
		return mOrphanStepList;
	}


	public List getStepList()
	{
		return mStepList;
	}


	public Map getStepMap()
	{
		return mStepMap;
	}


	public String getFirstStepId()
	{
		return mFirstStepId;
	}


	/**
	 * Returns the first step of this Wizard.
	 */
	public Step getFirstStep()
	{
		return getStep(mFirstStepId);
	}


	/**
	 * Returns the id of the default step.
	 */
	public String getDefaultStepId()
	{
 		return DEFAULT_STEP_ID;
	}


	/**
	 * Returns the default step of this Wizard.
	 */
	public Step getDefaultStep()
	{
 		return getStep(DEFAULT_STEP_ID);
	}


	public String getDefaultStepLabel()
	{
		return mDefaultStepLabel;
	}


	public String getDefaultStepMsg()
	{
		return mDefaultStepMsg;
	}


	public String getFilePath()
	{
		return mFilePath;
	}


	public boolean isDirty()
	{
	  return mDirty;
  }


  public String toString()
  {
    return mLabel;
  }


	public WizardIdCard getIdCard()
	{
		return new WizardIdCard(mId, mLabel);
	}


	public void setId(String pId)
	{
  	mId = pId;
	}


	/**
	 * Sets the label of this Wizard, which is also used as its name, and marks it dirty.
	 */
	public void setLabel(String pLabel)
	{
		mLabel = pLabel;
		setDirty(true);

		super.setName(pLabel);
	}


	public void setDescription(String pDescription)
	{
		mDescription = pDescription;
		setDirty(true);

		super.setDescription(pDescription);
	}


	public void setDefaultStepLabel(String pDefaultStepLabel)
	{
		mDefaultStepLabel = pDefaultStepLabel;
		setDirty(true);
	}


	public void setDefaultStepMsg(String pDefaultStepMsg)
	{
		mDefaultStepMsg = pDefaultStepMsg;
		setDirty(true);
	}


	public void setOrphanStepList(List pOrphanStepList)
	{
		mOrphanStepList = pOrphanStepList;
	}


	public void setStepList(List pStepList)
	{
		mStepList = pStepList;
	}


	public void setStepMap(Map pStepMap)
	{
		mStepMap = pStepMap;
	}


	public void setFirstStepId(String pFirstStepId)
	{
		mFirstStepId = pFirstStepId.intern();
		setDirty(true);
	}


	public void setFilePath(String pFilePath)
	{
		mFilePath = pFilePath;
	}


	/**
	 * Every change of the dirty flag refreshes the editor's action states, when an editor exists.
	 */
	public void setDirty(boolean pDirty)
	{
		mDirty = pDirty;

		//-- every time the dirty state changes, validate action states.
		ProcessWizardEditor editor = ProcessWizardEditor.getInstance();
		if(editor != null)
			editor.validateActions();
	}


	public UserDataObject copy()
	{
		// The new object and this one share the same step list, orphan list and step map, so
		// editing steps through either changes both.
		ProcessWizard dst = new ProcessWizard();
		copy(dst);
		dst.mId = mId;
		dst.mVersion = mVersion;
		dst.mLabel = mLabel;
		dst.mDescription = mDescription;
		dst.mOrphanStepList = mOrphanStepList;
		dst.mStepList = mStepList;
		dst.mFirstStepId = mFirstStepId;
		dst.mFilePath = mFilePath;
		dst.mDefaultStepLabel = mDefaultStepLabel;
		dst.mDefaultStepMsg = mDefaultStepMsg;
		dst.mStepMap = mStepMap;
		dst.mDirty = mDirty;

		return dst;
	}


	private String getXMLData()
	{
		return getStringValue(ProcessWizard.XML_DATA);
	}


	private void setXMLData(String xml)
	{
		setValue(ProcessWizard.XML_DATA, xml);
	}


	/**
	 * Returns the Step object with the specified Step id, or null if there is none.
	 */
	public Step getStep(String pStepId)
	{
		Step step = null;
		if(mStepMap != null)
    	step = (Step)mStepMap.get(pStepId.intern());
		return step;
	}


	/**
	 * Returns the Step object with the specified UUID, or null if there is none.
	 */
	public Step getStepByUuid(String pStepUuid)
	{
		Step step = null;
		if((mStepList != null) && (pStepUuid != null))
		{
     	Iterator si = mStepList.iterator();
			while(si.hasNext())
	   	{
	   		Step listStep = (Step)si.next();
        if(pStepUuid.equals(listStep.getUuid()))
				{
					step = listStep;
					break;
				}
			}
		}
    return step;
	}


	/**
	 * Adds a new step to this ProcessWizard with the specified new step Id.
	 */
	public Step addNewStep(String pNewStepId)
	{
  	Step newStep = ProcessWizard.getNewStep(pNewStepId);
		// The list and the map are each created when missing.
		if(mStepList == null)
		{
      mStepList = new ArrayList();
			mStepMap = new HashMap();
		}
		if(mStepMap == null)
			mStepMap = new HashMap();
  	mStepList.add(newStep);
		mStepMap.put(pNewStepId, newStep);
		return newStep;
	}


	/**
	 * Removes a step together with every transition that leads to it and every condition that
	 * names one of its fields. The step is looked up in both the step list and the orphan list.
	 */
	public void deleteStep(String pStepId)
	{
		if(mStepMap != null)
		{
  		Step step = (Step)mStepMap.remove(pStepId.intern());
  		if(step != null)
			{
  			List stepList = null;
  			if((mStepList != null) && mStepList.remove(step))
					stepList = mStepList;
  			else if((mOrphanStepList != null) && mOrphanStepList.remove(step))
					stepList = mOrphanStepList;

				//-- remove all references from  transitions of all the other steps to this step
				Set fromStepsList = step.getFromStepsList();
				if(fromStepsList != null)
				{
  				Iterator i = fromStepsList.iterator();
					while(i.hasNext())
					{
  					Step fromStep = (Step)i.next();
    				List transitionsList = fromStep.getTransitionsList();
	    			if(transitionsList != null)
	    			{
    					List newList = new ArrayList();
		      		Iterator ii = transitionsList.iterator();
		      		while(ii.hasNext())
		    	  	{
    					  Transition transition = (Transition)ii.next();
		     				// The transition list is rebuilt rather than edited in place, so any
		     				// other holder of the old list keeps the old transitions.
		     				if(!transition.getStepId().equals(pStepId))
		        			newList.add(transition);
		      	  }
		      		fromStep.setTransitionsList(newList);
	    			}
					}
				}

				//-- delete all transition conditions that reference fields of the deleted step
				if(stepList != null)
	      {
					// Only conditions in the list the deleted step came from are cleaned.
					// Conditions in the other list are kept.
					String stepPrefix = pStepId + ".";
        	Iterator i = stepList.iterator();
   			  while(i.hasNext())
   			  {
       			Step listStep = (Step)i.next();
	    			List transitionsList = listStep.getTransitionsList();
		    		if(transitionsList != null)
		    		{
  		      	Iterator ii = transitionsList.iterator();
    		    	while(ii.hasNext())
    		  		{
   		  				Transition transition = (Transition)ii.next();
  	    				List conditionsList = transition.getConditionsList();
  	    				if(conditionsList != null)
		    				{
      					  //-- iterate over a copy so conditions can be removed from the original list
    	    				List conditionsCopy = new ArrayList(conditionsList);
		        			Iterator iii = conditionsCopy.iterator();
    			  		  while(iii.hasNext())
    			  		  {
      		        	Condition condition = (Condition)iii.next();
              	    String fieldName = condition.getFieldName();
              	    // The trailing dot stops step "1" from matching fields of step "1A".
              	    if(fieldName.startsWith(stepPrefix))
					     				{
     	        	   conditionsList.remove(condition);
    	     					}
       			  		}
    		  			}
  			    	}
      			}
          }
				}

				//-- if the first step of the wizard was deleted, a new empty first step is added
				if(pStepId.equals(mFirstStepId))
				{
          addNewStep(mFirstStepId);
        }
  		}
  		// Marks the wizard dirty even when the id was not found.
  		setDirty(true);
		}
	}


	/**
	 * Used by the Wizard Editor to delete a wizard from the server.
	 */
	public void delete()
	{
		try
      {
	   		remove();
		}
  		catch(Exception ex)
  		{
  			Kit.handleProgramException(ex);
  		}
	}


	/**
	 * Shows errors, and warnings unless pErrorsOnly is true, in a dialog. Returns false when there
	 * was any message. With pErrorsOnly false, a valid wizard also gets a confirmation dialog.
	 */
	public boolean isValid(Window pWindow, boolean pErrorsOnly)
	{
		boolean isValid = true;
		List errorList = validateWizard(this, pErrorsOnly);
    if((errorList != null) && (errorList.size() > 0))
		{
			isValid = false;

			//-- display the error to the user
			StringBuffer messageBuf = new StringBuffer();
      Iterator i = errorList.iterator();
			while(i.hasNext())
			{
  			messageBuf.append(" - ");
        messageBuf.append((String)i.next());
				messageBuf.append('\n');
			}

			JOptionPane.showMessageDialog(pWindow,
						            			  Resources.get("PROCESS_WIZARD_OPTIONPANE_INVALID_MESSAGE",
																					new String[]{mId, messageBuf.toString()}),
																	Resources.get("PROCESS_WIZARD_OPTIONPANE_INVALID_TITLE"),
																	JOptionPane.WARNING_MESSAGE);
		}
		else if(!pErrorsOnly)	//-- when validate is clicked and it is valid
		{
			JOptionPane.showMessageDialog(pWindow,
																		Resources.get("PROCESS_WIZARD_OPTIONPANE_VALID_MESSAGE",
																									new String[]{mId}),
																		Resources.get("PROCESS_WIZARD_OPTIONPANE_VALID_TITLE"),
																		JOptionPane.WARNING_MESSAGE);
		}

		return isValid;
	}


	/**
	 * Gives the wizard a new id and a new uuid, then saves. mFilePath is kept, so the save reports
	 * the old path when one was set.
	 */
	public void saveAs(String pNewId)
	{
		try
		{
			mId = pNewId;
			super.setUuid(Execution.context().uuids().getUUID().toString());
		}
		catch(Exception e)
		{
			Kit.handleProgramException(e);
		}
		save();
	}


	/**
	 * Saves this process data object to the server.  Errors are reported through Kit.
	 */
	public void save()
	{
		try
		{
  		DomainDataService dds = Execution.context().domainDataService();
  		// A wizard never saved gets the path baseDir/PROCESSWIZARD/uuid; this path is recorded
  		// only after the save succeeds.
  		String filePath = (mFilePath != null) ? mFilePath : dds.getBaseDir().getPath() + '/' + TYPE + '/' + super.getUuid();
    	String tab = "";	//-- no level of indentation for saving
    	StringWriter stringWriter = new StringWriter();
    	// Saved in the unexpanded form, with shared-field flags and IM= references kept, so it can
    	// be loaded and edited again.
    	writeWizard(this, stringWriter, tab, false, false, null);
			setXMLData(stringWriter.toString());
			// The new-wizard flag, path and dirty state change only after the server save returns;
			// if it throws, the wizard stays dirty.
			super.save();
			mNewWizard = false;
			setFilePath(filePath);
			setDirty(false);
		}
		catch(Exception ex)
		{
			Kit.handleProgramException(ex);
		}
	}


	/**
	 * protected api to save a wizard if dirty
	 */
	protected int saveIfDirty(String pAction, Window pWindow)
	{
		int saveStatus = WIZARD_NOT_DIRTY;
  	if(isDirty())
		{
  		int selectedOption = JOptionPane.showConfirmDialog(pWindow,
							        		                             Resources.get("PROCESS_WIZARD_OPTIONPANE_SAVE_MESSAGE",
																		                                          new String[]{mLabel, pAction}),
																    	 		             		  Resources.get("PROCESS_WIZARD_OPTIONPANE_SAVE_TITLE"),
																				                    	  JOptionPane.YES_NO_OPTION,
																				                   	    JOptionPane.WARNING_MESSAGE);
			if(selectedOption == JOptionPane.YES_OPTION)
			{
				//-- the wizard is not saved if there are validation errors
				if(isValid(ProcessWizardEditor.getInstance(), true))
				{
    			save();
					saveStatus = isDirty() ? WIZARD_SAVE_FAILED : WIZARD_SAVED;
				}
				else
				{
  				saveStatus = WIZARD_SAVE_FAILED;
				}
			}
			else if(selectedOption == JOptionPane.NO_OPTION)
			{
				// Declining to save a wizard that was never saved returns a separate code, so the
				// caller can tell it will be lost entirely.
				saveStatus = mNewWizard ? WIZARD_SAVE_NEW_CANCELLED : WIZARD_SAVE_CANCELLED;
			}
			else	//-- dialog was closed
			{
 				// Closing the dialog is treated like a failure, so the caller stops the pending
 				// action.
 				saveStatus = WIZARD_SAVE_FAILED;
			}
		}
		return saveStatus;
	}


	/**
	 * Displays a TestWizardDialog for this Wizard.  If a TestWizardDialog is already
	 * on the desktop, it is restored, given this Wizard and brought to the front instead
	 * of creating a new one.
	 */
	public void test()
	{
		DictionaryManager dm = DictionaryManager.getInstance();
		if(dm != null)
		{
  		int windowState = dm.getExtendedState();
			int deiconifyMask = JFrame.MAXIMIZED_BOTH;
  		// Keeps only the maximized bits and clears the iconified bit, so a minimized window is
  		// restored and a maximized one stays maximized.
  		windowState &= deiconifyMask;
  		dm.setExtendedState(windowState);
  		dm.toFront();

			//-- re-use existing test dialogs on the desktop; otherwise a new one is created.
			boolean onDesktop = false;
			JInternalFrame[] openFrames = LEKSKit.DESKTOP.getAllFrames();
			if(openFrames != null)
			{
  			// Every open test dialog gets this wizard and comes to the front; a new one is created
  			// only when none is open.
  			for(int i = 0; i < openFrames.length; i++)
				{
  				JInternalFrame frame = openFrames[i];
					if(frame instanceof TestWizardDialog)
					{
						onDesktop = true;
  			  	TestWizardDialog testDialog = (TestWizardDialog)frame;
						try
						{
							testDialog.setIcon(false);
						}
						catch(Exception ex)
						{
  						Kit.handleProgramException(ex);
						}
						testDialog.setWizard(this);
						testDialog.toFront();
					}
				}
			}

			if(!onDesktop)
			{
				new TestWizardDialog(this);
			}
		}
	}


	/**
	 * Gives a wizard the data-object fields it needs and saves it. A null uuid gets a new one, and
	 * the author is the current login.
	 */
	public void migrate(String pUuid)
	{
		setName(getLabel());
		if(pUuid != null)
			setUuid(pUuid);
		else
			setUuid(Execution.context().uuids().getUUID().toString());
   	setAuthor(Execution.context().getUser().getLoginId());
   	setDate(new Date());
   	setEnabled(true);
		save();
	}
}
