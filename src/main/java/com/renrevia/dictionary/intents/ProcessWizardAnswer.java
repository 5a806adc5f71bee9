/*
 * Answer type that maps each process intent name to a process wizard name, set one at a time or as
 * a whole map.
 */
package com.renrevia.dictionary.intents;

import java.util.Map;

public interface ProcessWizardAnswer extends GenericAnswer {

    public static final String TYPE = "RULE/ANSWER/PROCESS_WIZARD";

    public void setProcessWizard(String processIntent, String processWizardName);

    public void setProcessWizards(Map map);

    public String getProcessWizard(String processIntent);

    public Map getProcessWizards();

}
