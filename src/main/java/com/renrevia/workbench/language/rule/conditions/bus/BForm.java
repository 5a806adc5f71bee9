/*
 * Supplies the criteria choices for business-rule condition lines, read from the running
 * preferences. getCriteria keeps the preferences whose purpose is BusinessCondition or
 * ContentRestriction. It maps each one's data type class to a value class through the
 * bizrules.datatype config map and builds a Criterion with a new instance of that class.
 * fillCriteria, the ConditionForm hook, passes the chosen list item by item to addCriterion, using
 * the settable subset when the form was built with pSettableOnly.
 */
package com.renrevia.workbench.language.rule.conditions.bus;

import com.renrevia.config.Key;
import com.renrevia.dictionary.rules.bizrules.ComparableValue;
import com.renrevia.infra.Execution;
import com.renrevia.preference.Preference;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.language.rule.conditions.ConditionForm;
import com.renrevia.workbench.language.rule.conditions.Criterion;
import com.renrevia.workbench.util.Debug;
import com.renrevia.workbench.util.StringKit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JOptionPane;

public class BForm extends ConditionForm {

    private static ArrayList sAllCriteria   = null;
    private static ArrayList sSettableCriteria = null;


    /**
     * Load the business rule criteria from the preferences
     *
     * @param pSettableOnly If true, get settable criteria only;
     *                      otherwise, get all.
     */
    public static ArrayList getCriteria(boolean pSettableOnly) throws Exception {
        Debug.pl("Getting Business Rule Preferences from Config: ");
        // Both static lists are rebuilt on every call, so each form reads the preferences again,
        // and the returned list is the shared static one, replaced by the next call.
        sAllCriteria = new ArrayList();
        sSettableCriteria = new ArrayList();
        Collection c = Execution.context().preferences().getPreferences();
        Map biztypes = (Map) Execution.context().config().get(new Key("bizrules.datatype"));
        for (Iterator i = c.iterator(); i.hasNext();) {
            Preference pref = (Preference) i.next();
            String name = pref.getName();
            String type = pref.getPurpose();
            if (null != type && (type.equals("BusinessCondition") || type.equals("ContentRestriction"))) {
                String datatype = pref.getDataTypeClass();
                // A data type missing from the map leaves clStr null; that preference is skipped
                // and an error dialog names it, once for each such preference.
                String clStr = (String) biztypes.get(datatype);
                if (clStr != null) { 
                    // Uses the value class's no-argument constructor; a class that cannot be found
                    // or built throws out of getCriteria. A modifiable preference puts this same
                    // Criterion object in both lists.
                    Criterion bc = new Criterion(name, (ComparableValue) Class.forName(clStr).newInstance());
                    sAllCriteria.add(bc);
                    if (pref.isModifiable()) {
                        Debug.pl("    Loaded modifiable business rule preference = " + name + ", class = " + clStr);
                        sSettableCriteria.add(bc);
                    } else {
                        Debug.pl("    Loaded unmodifiable business rule preference = " + name + ", class = " + clStr);
                    }
                } else {
                    JOptionPane.showMessageDialog(
                            null,
                            Resources.get("BC_BAD_DATATYPE", new String[] { name, datatype }),
                            Resources.get("BC_BAD_CONFIG_ENTRY_TITLE"),
                            JOptionPane.ERROR_MESSAGE
                    );
                }
            } else {
                Debug.pl("    Ignored non-business rule preference = " + name + ", type = " + type);
            }
        }
        // Sorted ignoring case, so the combo order does not follow the order of the preferences.
        StringKit.sortIgnoringCase(sAllCriteria);
        StringKit.sortIgnoringCase(sSettableCriteria);
        return (pSettableOnly ? sSettableCriteria : sAllCriteria);
    }


    public BForm(boolean pSettableOnly) throws Exception {
        super(pSettableOnly);
    }

    /**
     * Fill the criterion combo list
     */
    @Override
    public void fillCriteria()  throws Exception {
        ArrayList list = getCriteria(mSettableOnly);
        // Items are added in the sorted order getCriteria produced.
        for (int i = 0; i < list.size(); i++) addCriterion(list.get(i));
    }
   
}
