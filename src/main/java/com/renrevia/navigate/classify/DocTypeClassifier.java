/*
 * Selects documents by document type: a multiselect setting holds the wanted type names, and
 * matches looks up each document's type through the unstructured data service and accepts the
 * document when its type name equals any listed name. The collection scan and the range building
 * come from the parent classify, so this class only supplies the per-document test and the setting
 * defaults.
 */
package com.renrevia.navigate.classify;

import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.NavigationException;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.newIndex.CollectionDataStoreFinder;
import com.renrevia.retrieve.newIndex.ExtraDocData;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;
import com.renrevia.util.Setting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DocTypeClassifier extends DocumentMetaDataClassifier {

    static {
	new String ("$Id: DocTypeClassifier.java 61689 2014-06-12 06:20:52Z dev.two@mail.example $");
    }

    private static final long serialVersionUID = 8100L;
    public static final String TYPE_LABEL = "DOC_TYPES";
    private static Map defaultSettings;

    static {
	// The choices are the sorted names from getTypes and the default is an empty list, so until
	// types are chosen no document matches.
	Setting types = createSetting(TYPE_LABEL, getTypes(), null, new ArrayList());
	types.setIsMultiselect( true );	
	defaultSettings = createDefaultSettings(new Setting[] { types });
    }

    protected Map getDefaultSettings() {
	return defaultSettings;
    }

    public DocTypeClassifier() {
    }

    /**
     * Selects the decoded type together with every type it is associated with, by storing that
     * list as the wanted types.
     */
    public DocTypeClassifier(String type ) throws NavigationException {
	// Decode the Document Type
	DocumentType documentType = DocumentType.decode( type );
	List associatedDocument = null;
	// get all doc types for this documentType
	associatedDocument = documentType.getDocumentTypesAssociated();
	setSetting( TYPE_LABEL, associatedDocument );
    }

    protected String getID() { 
	return "DOCTYPE"; 
    }

    protected boolean matches(int id, ExtraDocData edd)
	throws NavigationException {
	try {
	    boolean result = false;
	    CollectionDataStoreFinder cdsf = Execution.context().getUDS().getCDSFinder(id);
	    String type = cdsf.getDocType().getName();
	    // A null list leaves result false, so no document matches.
	    List types = getListSetting( TYPE_LABEL );
	    if (types != null) {
		Iterator iter = types.iterator();
		while (iter.hasNext()) {
		    String targetType = (String) iter.next();
		    result = targetType.equals(type);
		    if (result) {
			break;
		    }
		}
	    }
	    return result;
	}
	catch (UnstructuredDataException e) {
	    throw new NavigationException(e);
	}
    }

    public MatchLite classify(String type) throws RenreviaException {
	return super.classify(type);
    }

    /**
     * Collects the name of every DocumentType instance and sorts them alphabetically to fill the
     * setting's choice list.
     */
    public static ArrayList getTypes()
    {
        List typeSet = DocumentType.getInstances();
        ArrayList types = new ArrayList(typeSet.size());
        Iterator i = typeSet.iterator();
        while(i.hasNext()) 
        {
            String type = ((DocumentType) i.next()).getName();
            types.add( type );
        }
        Collections.sort(types);
        return types;
    }
}
