/*
 * Refills a combo box with the factories configured under index.factory. update clears the
 * selection and items, then adds each value of that map in its iteration order. A failure is
 * printed to standard error, and the items added before it stay.
 */
package com.renrevia.browser.models.index;

import com.renrevia.config.Key;
import com.renrevia.infra.Execution;

import java.util.Iterator;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;

public class IndexFactoriesComboBoxModel extends DefaultComboBoxModel
{
    private static final long serialVersionUID = 8100L;
    private static final Key factoryKey = new Key("index.factory");

    public void update()
    {
        try
        {
            setSelectedItem(null);
            removeAllElements();

            Map factories = (Map)Execution.context().config().get(factoryKey);
            for (Iterator i = factories.values().iterator(); i.hasNext();)
            {
                addElement(i.next());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
    }
}
