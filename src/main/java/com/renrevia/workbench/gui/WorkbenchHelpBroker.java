/*
 * Help broker that uses the plain 12-point font and stores itself in a static field, so
 * getInstance returns the most recently constructed broker, or null before one exists.
 */
package com.renrevia.workbench.gui;

import com.renrevia.workbench.Kit;

import java.awt.Component;

import javax.help.DefaultHelpBroker;
import javax.help.HelpSet;

public class WorkbenchHelpBroker extends DefaultHelpBroker {
    
    static WorkbenchHelpBroker s_helpBroker = null;
    
    public WorkbenchHelpBroker(HelpSet hs) {
        super(hs);
        setFont(Kit.PLAIN_FONT_12);
        s_helpBroker = this;
    }
    
    /**
     * Binds the component to the help ID in this broker's help set, both for help requests and for
     * the help key.
     */
    public void enableHelp(Component comp, String id) {
        HelpSet hs = getHelpSet();
        enableHelp(comp, id, hs);
        enableHelpKey(comp, id, hs);
    }
    
    public static WorkbenchHelpBroker getInstance() {
        return s_helpBroker;
    }
}
