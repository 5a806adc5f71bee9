/*
 * Offers one ChoiceItem per entry of AnswerSource.SOURCE_TYPES, valued by its array index and
 * labelled by looking the entry up in Resources. For example, the first entry becomes
 * ChoiceItem(0, Resources.get(SOURCE_TYPES[0])), shown by its toString.
 */
package com.renrevia.workbench.language.search;

import com.renrevia.dictionary.rules.userdata.AnswerSource;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.ChoiceItem;

import java.util.ArrayList;
import java.util.List;

public class MethodPicker extends GroupPicker {

    public MethodPicker() throws Exception {
    }

    public List getObjects() throws Exception {
        List method_list = new ArrayList();
        for (int i = 0; i < AnswerSource.SOURCE_TYPES.length; i++) {
            method_list.add(new ChoiceItem(i, Resources.get(AnswerSource.SOURCE_TYPES[i])));
        }
        return method_list;
    }

    public String getDisplayString(Object o) {
        ChoiceItem ci = (ChoiceItem) o;
        return ci.toString();
    }


}
