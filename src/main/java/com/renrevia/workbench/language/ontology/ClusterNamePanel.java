/*
 * A NamePanel for cluster frames that only passes its parent frame and true to the base
 * constructor.
 */
package com.renrevia.workbench.language.ontology;

import com.renrevia.workbench.language.DomainDataObjectFrame;
import com.renrevia.workbench.language.NamePanel;

public class ClusterNamePanel extends NamePanel
{
    public ClusterNamePanel (DomainDataObjectFrame pParentFrame) throws Exception
    {
        super (pParentFrame, true);
    }
}
