/*
 * Offers three fixed levels as ChoiceItem entries, with values 1000, 100 and 10 and labels taken
 * from Resources. Each is displayed by the item's toString.
 */
package com.renrevia.workbench.language.search;

import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.ChoiceItem;

import java.util.ArrayList;
import java.util.List;

public class LevelPicker extends GroupPicker {

    /**
     * These static labels are resolved when the class loads, so they are already set when the
     * inherited constructor calls getObjects.
     */
    private static final String HIGH_CONCEPT = Resources.get("HIGH_CONCEPT");
    private static final String MEDIUM_CONCEPT = Resources.get("MEDIUM_CONCEPT");
    private static final String LOW_CONCEPT = Resources.get("LOW_CONCEPT");

    public LevelPicker() throws Exception {
    }

    public List getObjects() throws Exception {
        List conceptLevelList = new ArrayList();

        conceptLevelList.add(new ChoiceItem(1000, HIGH_CONCEPT));
        conceptLevelList.add(new ChoiceItem(100, MEDIUM_CONCEPT));
        conceptLevelList.add(new ChoiceItem(10, LOW_CONCEPT));
        return conceptLevelList;
    }

    public String getDisplayString(Object pObject) {
        ChoiceItem ci = (ChoiceItem) pObject;
        return ci.toString();
    }
}
