package com.renrevia.workbench.dialog;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.XMLDomainDataObject;
import com.renrevia.util.xml.XMLUtil;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JOptionPane;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
* The SharedField represents a shareable field in the Process Wiz project. <br>
* A Shared field can be used across different process wiz projects   
*  
*/

public class SharedField extends XMLDomainDataObject implements Comparable, ILogConstants
{
	/** The folder name under which all shared fields reside */
	public static final String SHARED_FIELDS_DIR_NAME = "SHAREDFIELD/";
	
	/**
	 * Domain data type under which shared fields are stored and listed; saveAs also uses it as the
	 * folder name in the file path.
	 */
	public static final String TYPE = "SHAREDFIELD";
	
	/**
	 * Key of the stored value that holds the field's XML, written by save() and parsed by
	 * loadSharedField(SharedField).
	 */
	public static final String XML_DATA = "XML_DATA";
		
	/**
	 * Resolved once on first use and reused; later changes to the base folder are not picked up.
	 */
	private static File sSharedFieldsDir = null;
	/**
	 * Cache of all shared fields, filled on first getFieldsSet() call. Setting it back to null, as
	 * delete() and saveAs() do, forces a reload from the repository on the next call.
	 */
	private static SortedSet sSharedFieldsSet = null;
	
	private String mId;  
	private String mVersion;
	private String mLabel;
	private String mDescription;
	private String mFilePath;
	private Field mField;
	
	/**
	 * Get the path of the base folder of the domain data service
	 * 
	 * @return
	 * 			Path of the base folder of the domain data service
	 */
	public static String getRelativeDirPath() {
		// Stays null if the service lookup fails, so callers get the text "null" in any path built
		// from it.
		String relativePath = null;
		
		try {
			relativePath = Execution.context().domainDataService().getBaseDir().getPath();
		} catch (Exception e) {
			Kit.handleProgramException(e);
		}
		
		return relativePath;
	}
	
	/**
	 * Get the relative path of the folder where all the shared fields reside
	 * 
	 * @return
	 * 			Relative path of the folder where all the shared fields reside
	 */
	public static String getRelativeSharedFieldsPath() {
		// With a base folder "data", this yields "data/SHAREDFIELD/" (the constant already ends in
		// a slash).
		return getRelativeDirPath() + "/" + SHARED_FIELDS_DIR_NAME;
	}
	
	/**
	 * Get the folder where all shared fields reside 
	 * 
	 * @return The folder where all shared fields reside
	 */
	public synchronized static File getSharedFieldsDir() {
		// Create the shared fields directory if it doesn't exist
		if (sSharedFieldsDir == null) {
			String relativeFieldsPath = getRelativeSharedFieldsPath();
			sSharedFieldsDir = Execution.context().getDataFile(relativeFieldsPath);
		}
		
		// Checked on every call, not only the first, so a folder removed while running is created
		// again.
		if (!sSharedFieldsDir.exists()) {
			try {
				// mkdirs() returns false rather than throwing on failure, so the failure is only
				// reported and the missing folder is still returned.
				if (!sSharedFieldsDir.mkdirs()) {
					System.err.println("SharedField.getSharedFieldsDir() " +
						"FAILED TO CREATE DIRECTORY; path = " +
						sSharedFieldsDir.getPath());
				}
			} catch (Exception ex) {
				Kit.handleProgramException(ex);
			}
		}
		return sSharedFieldsDir;
	}
	
	/**
	 * Get the shared field from the repository for the given field id. Null
	 * is returned if the field id is not found.
	 * 
	 * @param pId 
	 * 				Field id of the shared field
	 * 
	 * @return
	 * 				Shared Field that corresponds to the given field id 
	 * @throws IOException
	 * @throws ProcessWizException
	 */
	public static SharedField getField(String pId) throws IOException, ProcessWizException {
		// Stays null when no stored field has the id or when loading fails, since errors are
		// handled here rather than thrown.
		SharedField result = null;
        try {
            DomainDataService dds = Execution.context().domainDataService();
            Iterator ai = dds.getAll(TYPE);
            if (ai != null) {
                while (ai.hasNext()) {
                    DomainDataObject ddo = (DomainDataObject) ai.next();
                    // Path is the service base folder joined with the object's relative path, for
                    // example "base" + '/' + "SHAREDFIELD/abc".
                    String filePath = dds.getBaseDir().getPath() + '/' + dds.getPath(ddo);
                    // Works on a copy so that loading the XML into it leaves the repository object
                    // untouched.
                    SharedField field = (SharedField) ddo.copy();
                    if (field != null) {
                        field.setFilePath(filePath);
                        field = loadSharedField(field);
                        // Every stored field is parsed until a match is found, so lookup cost
                        // grows with the number of shared fields.
                        if (pId.equals(field.getId())) {
                            result = field;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Kit.handleProgramException(e);
        }
        return result;
    }
	
	/**
	 * Get the set of all shared fields, loading it from the repository
	 * on first use.
	 * 
	 * @return
	 * 				Sorted set of all shared fields
	 */
	public static SortedSet getFieldsSet() {
		// Filled only once; callers see the same set until something resets the cache to null.
		if (sSharedFieldsSet == null) {
			TreeSet fieldsSet = new TreeSet();
	            try {
	                DomainDataService dds = Execution.context().domainDataService();
	                Iterator ai = dds.getAll(TYPE);
	                if (ai != null) {
	                    while (ai.hasNext()) {
	                        DomainDataObject ddo = (DomainDataObject) ai.next();
	                        String filePath = dds.getBaseDir().getPath() + '/' + dds.getPath(ddo);
	                        SharedField sharedField = (SharedField) ddo.copy();
	                        if(sharedField != null) {
	                           sharedField.setFilePath(filePath);
	                           sharedField = loadSharedField(sharedField);
	                           if (sharedField != null) {
	                              // TreeSet orders by id; a second field with an id already
	                              // present is not added.
	                              fieldsSet.add(sharedField);
	                           }
	                        }
	                    }
	                }
	            } catch (Exception e) {
	                Kit.handleProgramException(e);
	            }
	            // Assigned even after an error, so a partial or empty set is cached until the next
	            // reset.
	            sSharedFieldsSet = fieldsSet;	        
		}
		return sSharedFieldsSet;
	}

	/**
	 * Indicates whether or not a shared field exists with a given id.
	 * 
	 * @param pFieldId
	 * 				Shared Field id
	 * 
	 * @return
	 * 				true if a shared field with the specified id
	 * 				exists; false otherwise.
	 */
	public static boolean isSharedFieldIdUsed(String pFieldId) {
		boolean isUsed = false;
		
		if (pFieldId != null) {
			// May trigger a full load of all shared fields on first use.
			SortedSet sharedFieldsSet = getFieldsSet();
			if (sharedFieldsSet != null) {
				//loop through each field and compare ids
				Iterator i = sharedFieldsSet.iterator();
				while (i.hasNext()) {
					SharedField sharedField = (SharedField) i.next();
					if (pFieldId.equals(sharedField.getId())) {
						isUsed = true;
						break;
					}
				}
			}
		}
		
		return isUsed;
	}
	
	/**
	 * Load a SharedField from the specified XML file.
	 * 
	 * @param pFieldFile
	 * 				File containing a SharedField definition in XML format.
	 * @return 
	 * 				A SharedField corresponding to the XML described in the
	 * 				file or null if the file does not describe a shared field.
	 * @throws IOException
	 * @throws ProcessWizException 
	 */
	public static SharedField loadSharedField(File pFieldFile) throws IOException, ProcessWizException {
		SharedField sharedField = null;
		try {
			String charsetName = CharacterEncoding.UTF_8().getName();
			InputStreamReader inputReader = new InputStreamReader(new FileInputStream(pFieldFile), charsetName);
			// The file is read as UTF-8 regardless of any encoding the XML declaration names.
			Document document = XMLUtil.readXML(inputReader);
			
			if (document != null) {
				Map swParams = new HashMap();
				Element rootElement = document.getDocumentElement();
				
				// Any other root element yields null rather than an error.
				if( rootElement.getNodeName().equals("sharedField") ) {
					// DOM getAttribute returns an empty string, not null, for an absent attribute.
					String fieldId = rootElement.getAttribute("id");
					String fieldVersion = rootElement.getAttribute("version");
					String description = rootElement.getAttribute("description");
					String fieldLabel = rootElement.getAttribute("label");
					
					//we should only ever have one field element under the shared field
					NodeList fieldElements = rootElement.getElementsByTagName("field");
					int fieldCount = fieldElements.getLength();
					
					if (fieldCount > 0) {
						// Only the first "field" element is used; getElementsByTagName also
						// matches nested ones in document order.
						Element fieldElement = (Element) fieldElements.item(0);
						Field field = ProcessWizard.loadField(fieldElement);
						
						// Un-escape all of the attribute values so that the code below will work correctly
						fieldLabel = XMLUtil.unescapeXML(fieldLabel);
						description = XMLUtil.unescapeXML(description);
						
						// A field element that fails to load leaves the result null.
						if ((fieldId != null) && (fieldLabel != null) && (field != null)) {
							sharedField = new SharedField(fieldId, fieldLabel, description, field);
							sharedField.setFilePath(pFieldFile.getPath());
							// A freshly loaded field has no unsaved changes
							sharedField.setDirty(false);
						}
					}
				}
			}
			// Parse failures surface as ProcessWizException carrying the file path; I/O errors
			// propagate as IOException.
			return sharedField;
		} catch (SAXException ex) {
			throw new ProcessWizException("PROCESS_WIZARD_SERVER_UNABLE_TO_PARSE_XML",
				new Object[] { pFieldFile.getPath() }, ex);
		}
    }
	
	/**
	 * Fill the given SharedField from its stored XML data.
	 * 
	 * @param sharedField
	 * 				SharedField whose XML data is parsed.
	 * @return
	 * 				The given SharedField.
	 * @throws IOException
	 * @throws ProcessWizException
	 */
	public static SharedField loadSharedField(SharedField sharedField) throws IOException, ProcessWizException {
        // Stored XML is written without a header (save() passes false), so the declaration is
        // added back before parsing.
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		sb.append(sharedField.getXMLData());
    	ByteArrayInputStream bis = null;
    	InputStreamReader inputReader = null;
		try {
			String charsetName = CharacterEncoding.UTF_8().getName();
			// Bytes are produced in UTF-8 to match the declaration prepended above.
			bis = new ByteArrayInputStream(sb.toString().getBytes(charsetName));
			inputReader = new InputStreamReader(bis, charsetName);
			Document document = XMLUtil.readXML(inputReader);
			
			if (document != null) {
				Map swParams = new HashMap();
				Element rootElement = document.getDocumentElement();
				
				// On any mismatch below, the given object is returned unchanged rather than null.
				if( rootElement.getNodeName().equals("sharedField") ) {
					String fieldId = rootElement.getAttribute("id");
					String fieldVersion = rootElement.getAttribute("version");
					String description = rootElement.getAttribute("description");
					String fieldLabel = rootElement.getAttribute("label");
					
					//we should only ever have one field element under the shared field
					NodeList fieldElements = rootElement.getElementsByTagName("field");
					int fieldCount = fieldElements.getLength();
					
					if (fieldCount > 0) {
						Element fieldElement = (Element) fieldElements.item(0);
						Field field = ProcessWizard.loadField(fieldElement);
						
						// Un-escape all of the attribute values so that the code below will work correctly
						fieldLabel = XMLUtil.unescapeXML(fieldLabel);
						description = XMLUtil.unescapeXML(description);
						
						if ((fieldId != null) && (fieldLabel != null) && (field != null)) {
							// Fills the existing object in place instead of creating a new one,
							// keeping its uuid and other repository data.
							setSharedField(sharedField, fieldId, fieldLabel, description, field);
							// A freshly loaded field has no unsaved changes
							sharedField.setDirty(false);
						}
					}
				}
			}
			// Always the same object that was passed in, whether or not parsing filled it.
			return sharedField;
		} catch (SAXException ex) {
			// The reported path is whatever was set on the object before the call, possibly null.
			throw new ProcessWizException("PROCESS_WIZARD_SERVER_UNABLE_TO_PARSE_XML",
				new Object[] { sharedField.getFilePath() }, ex);
		}
    }
	
	/**
	 * Load a List of FieldOptions from a given Element. If no options
	 * are found, loadFieldOptions returns null.
	 * 
	 * @param pFieldElement
	 * 				Element from which to load FieldOptions.
	 * @return
	 * 				A List containing one or more FieldOptions 
	 * 				or null if no options are found.
	 */
	private static List loadFieldOptions(Element pFieldElement) {
		List optionList = null;
		
		if (pFieldElement != null) {
			final String optionTag = "option";
			NodeList optionElements = pFieldElement.getElementsByTagName(optionTag);
			int optionCount = optionElements.getLength();
			
			// Each option becomes one entry, in document order; an element with no options leaves
			// the list null rather than empty.
			for (int i = 0; i < optionCount; i++) {
				Element optionElement = (Element) optionElements.item(i);
				String value = optionElement.getAttribute("value");
				String selected = optionElement.getAttribute("selected");
				// Only the exact text "true" marks an option as the default.
				boolean isDefault = selected != null && selected.equals("true");
				// The option's display text comes from its first text child only.
				String display = getNodeText(optionElement);
				
				if (optionList == null) {
					optionList = new ArrayList();
				}
				optionList.add(new FieldOption(value, display, isDefault));
			}
		}
		
		return optionList;
	}

	/**
	 * Load a List of FieldMapEntries from a given Element. If no options
	 * are found, loadSearchFieldMap returns null.
	 * 
	 * @param pFieldElement
	 * 				Element from which to load FieldMapEntries.
	 * @return
	 * 				A List containing one or more FieldMapEntries
	 * 				or null if no map entries are found.
	 */
	private static List loadSearchFieldMap(Element pFieldElement) {
		List optionList = null;
		
		if (pFieldElement != null) {
			final String optionTag = "map";
			NodeList optionElements = pFieldElement.getElementsByTagName(optionTag);
			int optionCount = optionElements.getLength();
			
			// Each "map" element gives one field/variable pair; an absent attribute becomes an
			// empty string.
			for (int i = 0; i < optionCount; i++) {
				Element optionElement = (Element) optionElements.item(i);
				String fieldName = optionElement.getAttribute("field");
				String variableName = optionElement.getAttribute("variable");
				
				if (optionList == null) {
					optionList = new ArrayList();
				}
				optionList.add(new FieldMapEntry(fieldName, variableName));
			}
		}
		
		return optionList;
	}
    
    /**
     * Gets the text value for the first TEXT_NODE under a given node. 
     *
     * @param pNode
     *				Node for which to get the text value.
     * 
     * @return
     *				The text value for the node's first text node or
	 *				empty String if no text node exists.
     */
	private static String getNodeText(Node pNode) {
		// Returned when the node is null or has no direct text child.
		final String emptyString = "";
		
		if (pNode != null) {
			NodeList nodeList = pNode.getChildNodes();
			
			if (nodeList != null) {
				int nodeCount = nodeList.getLength();
				
				for (int i = 0; i < nodeCount; i++) {
					Node childNode = nodeList.item(i);
					
					// Just return the first TEXT_NODE since we don't support multiple text nodes
					if (childNode.getNodeType() == Node.TEXT_NODE) {
						// Later text nodes, for example text split by a comment or CDATA, are
						// ignored.
						return ((CharacterData) childNode).getData();
					}
				}
			}
		}
		
		return emptyString;
	}
    
    /**
     * Write SharedField data to a given Writer. The data is written using 
     * an XML representation for the member variables associated with the
     * SharedField object.
     *   
     * @param pSharedField
     * 				SharedField to write to XML.
     * @param pOut
     * 				A Writer to which the XML data will be written.   
	 * @param pTab
	 * 				A String to use for tabs in output text. This will be added in
	 *				front of all lines written to the output Writer.
     * @param pIncludeHeader
	 * 				Indicate whether or not to write the output file
	 *				header. 
     * @throws IOException
     * @throws ProcessWizException 
     */
    public static void writeSharedField(SharedField pSharedField, Writer pOut, String pTab, boolean pIncludeHeader) 
			throws IOException, ProcessWizException {
        if (pSharedField != null) {
            if (pIncludeHeader) {
            	// The tab prefix is written before the header line as well.
            	pOut.write(pTab + "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
            }
            // Version is always written as "1.0"; the version read from a file is not carried
            // through.
            pOut.write(pTab + "<sharedField" +
				" id=\"" + pSharedField.getId() + "\"" +
                " version=\"" + "1.0" + "\"" +
                " label=\"" + XMLUtil.escapeXML(pSharedField.getLabel()) + "\"" +
                " description=\"" + XMLUtil.escapeXML(pSharedField.getDescription()) + "\">\n");

			// Child content is indented four spaces deeper than the enclosing element.
			final String childTab = pTab + "    ";
			
			Field field = pSharedField.getField();
			// The header flag is false because the field is nested inside the sharedField element.
			ProcessWizard.writeField(field, pOut, childTab, false, null);
			
			pOut.write(pTab + "</sharedField>\n");
        }
    }
	
	/**
	 * Sets fields directly, without going through setLabel/setDescription, so no dirty
	 * notifications fire while loading.
	 */
	private static void setSharedField(SharedField sharedField, String pId, String pLabel, String pDescription, Field pField) {
		sharedField.mId = pId;
        sharedField.mLabel = pLabel;
        // An absent description falls back to the label, matching the constructor.
        sharedField.mDescription = (pDescription != null) ? pDescription : pLabel;
        sharedField.mField = pField;
        
        // Mark the field as not new so that delete() asks before removing it
        sharedField.mNewField = false;
        
		// Keeps the repository name, type and description in step with the shared field values.
		XMLDomainDataObject o = (XMLDomainDataObject)sharedField;
		
        o.setName(pLabel);
		o.setType(SharedField.TYPE);
        o.setDescription(sharedField.mDescription);
		sharedField.mDirty = false;
	}

	private boolean mDirty = false;
	/**
	 * True until the field is saved or loaded; while true, delete() removes it without asking.
	 */
	private boolean mNewField = true;
	
	public SharedField() {
		mId = null;
        mLabel = "";
        mDescription = "";
        mField = null;
        mFilePath = null;
	}
	
	public SharedField(String pId, String pLabel, String pDescription, Field pField) {
		mId = pId;
        mLabel = pLabel;
        mDescription = (pDescription != null) ? pDescription : pLabel;
        mField = pField;
        mFilePath = null;
        // Each new field gets a fresh uuid here; the no-argument constructor leaves it to the
        // caller.
        super.setUuid(Execution.context().uuids().getUUID().toString());
        super.setName(pLabel);
        super.setType(SharedField.TYPE);
        super.setDescription(mDescription);
	}
	
	/**
     * Get the id of the shared field
     * 
     * @return
     * 			Id of the shared field
     */
    public String getId() {
        return mId;
    }
    
	/**
     * Get the label of the shared field
     * 
     * @return
     * 		Label of the shared field
     */
    public String getLabel() {
        return mLabel;
    }

	/**
     * Get the description of the shared field
     * 
     * @return
     * 			Shared field description
     */
    @Override
    public String getDescription() {
        return mDescription;
    }

	/**
     * Get the shared field
     * 
     * @return
     * 			Shared field
     */
    public Field getField() {
        return mField;
    }

	/**
	 * Get the field file path
	 * 
	 * @return
	 * 			Field file path
	 */
	public String getFilePath() {
		return mFilePath;
	}	     

	/**
	 * Indicates whether or not the field data needs to be written 
	 * to the file system. mDirty is set to true when a user 
	 * modifies one of the shared field properties.
	 * 
	 * @return
	 * 			true if the shared field needs to be written to the file
	 *			system; false otherwise. 
	 */
	public boolean isDirty() {
		return mDirty;
	}     
	
	/**
	 * Overrides the {@link Object#toString()} method to provide a 
	 * String representation for a SharedField. The string 
	 * has the following format:
     *
	 *		#LABEL
	 * where LABEL is the user-defined label for the field.
     *
	 * @return
	 *			Field display label text
	 */
	@Override
	public String toString() {
		// For example, a label "Region" displays as "#Region".
		return ( "#" + mLabel );
	}
	
	/**
	 * Set the id of the shared field
	 * 
	 * @param pId
	 * 			Id of the shared field
	 */
	public void setId(String pId) {
		mId = pId;
	}
    
    /**
	 * Set the shared field label
	 * 
	 * @param pLabel
	 * 			Shared field label	
	 */
    public void setLabel(String pLabel) {
    	mLabel = pLabel;
    	// Marking dirty also refreshes the inspector actions; see setDirty.
    	setDirty(true);
        super.setName(pLabel);
    }
	
	/**
	 * Set the field description
	 * 
	 * @param pDescription
	 * 			Field description
	 */
    @Override
    public void setDescription(String pDescription) {
    	mDescription = pDescription;
    	setDirty(true);
        super.setDescription(pDescription);
    }
	
	/**
     * Set the field for the shared field object.
     * 
     * @param pField,
     * 			Field to set
     */
    public void setField(Field pField) {
    	// Unlike the label and description setters, this does not mark the field dirty.
    	mField = pField;
    }
    
	/**
	 * Set the file path of the shared field
	 * 
	 * @param pFilePath
	 * 			Field file path
	 */
	public void setFilePath(String pFilePath) {
		mFilePath = pFilePath;
	}	     

	/**
	 * Set whether or not the field data needs to be written 
	 * to the file system. mDirty is set to true when a user 
	 * modifies one of the shared field properties.
	 * 
	 * @param pDirty
	 * 			true if the shared field needs to be written to the file system; false otherwise
	 */
	public void setDirty(boolean pDirty) {
		mDirty = pDirty;
		// The inspector is refreshed only after the shared field set has been loaded at least
		// once.
		if (SharedField.sSharedFieldsSet != null) {
			ProcessWizardEditor editor = ProcessWizardEditor.getInstance();
			if (editor != null) {
				SharedFieldsInspector inspector = SharedFieldsInspector.getInstance();
				if (inspector != null) {
					inspector.validateActions(); 
				}
			}
		}
	}     
	
	/*
	 * Implement the interface method compareTo
	 */
	@Override
	public int compareTo(Object pField) {
		// Ids decide ordering and equality inside the cached TreeSet.
		return getId().compareTo(((SharedField) pField).getId());
	}

	/**
	 *
	 * @return
	 *			UserDataObject
	 * @see com.renrevia.userdata.UserDataObject#copy()
	 */
	@Override
	public UserDataObject copy() {
		// mField is shared with the copy, not duplicated; saveAs clones it before changing
		// anything.
		SharedField field = new SharedField();
		copy(field);
		field.mId = mId;
		field.mVersion = mVersion;
		field.mLabel = mLabel;
		field.mDescription = mDescription;
		field.mFilePath = mFilePath;
		field.mField = mField;
		// mNewField is not copied, so the copy starts as new until something clears it.
		field.mDirty = mDirty;
		return field;
	}
	
	/**
	 * Migrate the user data object to the runtime db
	 * 
	 * @param pUuid
	 * 			Unique Id for the object
	 */
	public void migrate(String pUuid) {
		setName(getLabel());
		// Reuses the given uuid so the object keeps its identity when moved; otherwise a fresh one
		// is drawn.
		if (pUuid != null) {
			setUuid(pUuid);
		} else {
			setUuid(Execution.context().uuids().getUUID().toString());
		}
		setAuthor(Execution.context().getUser().getLoginId());
		setDate(new Date());
		setEnabled(true);
		// Saving rewrites the XML data and notifies the fields table, as in save().
		save();
	}

	// XML_DATA
	private String getXMLData() {
		return getStringValue(XML_DATA);
	}
	
    private void setXMLData(String xml) {
        setValue(XML_DATA, xml);
    }
    
	/**
	 * Delete the shared field from the repository
	 * 
	 * @return 
	 * 			true if the field was deleted; false otherwise
	 */
	public boolean delete(Window pWindow) {
		boolean fieldDeleted = false;
		
		// A field never saved has nothing in the repository, so it is treated as deleted without a
		// prompt.
		if (!mNewField) {
			int selectedOption = JOptionPane.showConfirmDialog(
	            pWindow,
	            Resources.get("OPTIONPANE_DELETE_SHARED_FIELD_MESSAGE",
	                new String[] { mLabel }),
	            Resources.get("OPTIONPANE_DELETE_SHARED_FIELD_TITLE"),
	            JOptionPane.YES_NO_OPTION,
	            JOptionPane.WARNING_MESSAGE);
	
		if (selectedOption == JOptionPane.YES_OPTION) {		
	            try {
	                remove();
	            } catch (Exception ex) {
	                Kit.handleProgramException(ex);
	            }
	    		// Counted as deleted even when remove() reports an error.
	    		fieldDeleted = true;
				
				// Now let's let everyone know that the set of shared fields has changed
				StepFieldsTable stepFieldsTable = StepFieldsTable.getInstance();
				if (stepFieldsTable != null) {
					stepFieldsTable.resetFieldTypes();
				}
			}
		} else {
			fieldDeleted = true;
		}
		
		// Now that the field has been deleted, reset the set of all fields
		if (fieldDeleted) {
			// Forces the next getFieldsSet() call to reload from the repository.
			sSharedFieldsSet = null;
		}
		
		return fieldDeleted;
	}

	/**
	 * Save As
	 * 
	 * @return 
	 * 			The new shared field
	 */
	public SharedField saveAs(String pNewId) {
		SharedField newField = null;
		
		try {
            DomainDataService dds = Execution.context().domainDataService();
            newField = (SharedField) copy();
	        // The new uuid is also the last part of the file path built below.
	        String uuid = Execution.context().uuids().getUUID().toString();
	        newField.setUuid(uuid);
	        
	        // NOTE: We need to clone the field so that we get a copy that we can change
	        // instead of having references to values that are in the master copy of the
	        // saved field itself.
			setSharedField(newField, pNewId, pNewId, mDescription, (Field) getField().clone());
	        // For a uuid "abc" this gives "base/SHAREDFIELD/abc".
	        String filePath = dds.getBaseDir().getPath() + '/' + TYPE + '/' + uuid;
	        newField.setFilePath(filePath);
	        newField.save();
		    // Now that the field has been saved, reset the set of all fields
			sSharedFieldsSet = null;
        } catch (Exception e) {
            Kit.handleProgramException(e);
        }
		
		// Null if anything failed before the copy was made.
		return newField;
	}
	
	/*
	 * Save/write the field data to the file system
	 */
	@Override
	public void save() {
		try {
			final String tab = "";
			StringWriter stringWriter = new StringWriter();
			// No header is written; loadSharedField(SharedField) adds it back when parsing.
			writeSharedField(this, stringWriter, tab, false);
			setXMLData(stringWriter.toString());
			super.save();
		    // From now on delete() will ask before removing this field.
		    mNewField = false;
			
			// Now let's let everyone know that the set of shared fields has changed
			StepFieldsTable stepFieldsTable = StepFieldsTable.getInstance();
			if (stepFieldsTable != null) {
				stepFieldsTable.resetFieldTypes();
			}
			
			// Cleared last, after the save succeeded, so a failed save leaves the field dirty.
			setDirty(false);
		} catch (Exception ex) {
			Kit.handleProgramException(ex);
		}
	}
	
	/**
	 * Prompts the user to save the field if it has been modified.  
	 * This method is called before the field is "modified" in some 
	 * way, i.e., prior to being changed, opened or closed.
	 * 
	 * @param pAction
	 * 			An action to format as part of the user prompt, such as	
	 * 			"close"
	 * @return
	 * 			true if the save was cancelled; false otherwise.
	 */
	protected boolean saveIfDirty(String pAction, Window pWindow) {
		boolean saveCancelled = false;
		
		if (isDirty()) {
			int selectedOption = JOptionPane.showConfirmDialog(
				pWindow,
				Resources.get("OPTIONPANE_PROMPT_SAVE_SHARED_FIELD_MESSAGE",
					new String[] { mLabel, pAction }),
				Resources.get("OPTIONPANE_PROMPT_SAVE_SHARED_FIELD_TITLE"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE);
			if (selectedOption == JOptionPane.YES_OPTION) {
				save();
			} else {
				// A null file path means the field was never stored, so there is nothing to roll
				// back to.
				if (mFilePath == null) {
					// If the field is new and should not be saved
					// then just delete it and cancel the save
					saveCancelled = true;
					// Returning true tells the caller to abandon the pending action.
					delete(pWindow);
				} else {
					try {
						// If the field is not new and is not saved,
						// then roll back the changes
                        SharedField savedField = getField(this.getId());
                        this.setLabel(savedField.getLabel());
                        this.setDescription(savedField.getDescription());
                        this.setField(savedField.getField());
						setFilePath(savedField.getFilePath());
						setDirty(false);
					} catch (Exception ex) {
						Kit.handleProgramException(ex);
					}
				}
			}
		}
		
		// Stays false when the user saves or rolls back, letting the pending action continue.
		return saveCancelled;
	}

}
