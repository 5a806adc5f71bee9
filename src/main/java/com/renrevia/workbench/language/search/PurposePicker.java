/*
 * Offers one ChoiceItem per purpose code returned by AnswerPart.getPurposeTypes, pairing each code
 * with its label from getPurposeTypeLabel. The inherited setMenu then sorts these items, and both
 * the menu and the field show each item's toString.
 */
package com.renrevia.workbench.language.search;

import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.workbench.gui.ChoiceItem;

import java.util.ArrayList;
import java.util.List;

public class PurposePicker extends GroupPicker {

    public PurposePicker() throws Exception {
    }

    @Override
    public List getObjects() throws Exception {
        List purposeList = new ArrayList();

        int[] purposes = AnswerPart.getPurposeTypes();


        for (int i = 0; i < purposes.length; i++) {
            int purpose = purposes[i];
            String label = AnswerPart.getPurposeTypeLabel(purpose);
            ChoiceItem item = new ChoiceItem(purpose, label);
            purposeList.add(item);
        }

        return purposeList;
    }

    @Override
    public String getDisplayString(Object pObject) {
        ChoiceItem ci = (ChoiceItem) pObject;
    return ci.toString();
    }
}
