/*
 * Offers a copy of each PROFILE object from the current execution context's domain data service,
 * displayed by the object's toString.
 */
package com.renrevia.workbench.language.search;

import com.renrevia.dictionary.rules.userdata.Profile;
import com.renrevia.infra.Execution;
import com.renrevia.workbench.Kit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProfilePicker extends GroupPicker {

    public ProfilePicker() throws Exception {
    }

    public List getObjects() throws Exception {
        List profileList = new ArrayList();
        try {
            Iterator pi = Execution.context().domainDataService().getAll("PROFILE");
            while (pi.hasNext()) {
                profileList.add(((Profile) pi.next()).copy());
            }
        }
        catch (Exception ex) {
            Kit.handleProgramException(ex);
        }

        return profileList;
    }

    public String getDisplayString(Object pObj) {
        return pObj.toString();
    }

}
