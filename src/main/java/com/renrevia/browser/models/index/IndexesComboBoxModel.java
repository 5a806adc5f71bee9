/*
 * Fills a combo box with collection names. Both public update methods clear the selection and
 * items, then add every unstructured collection name from the execution context's data store,
 * printing any failure to standard error. Each returns the model itself, so a call can be chained
 * onto construction.
 */
package com.renrevia.browser.models.index;

import com.renrevia.infra.Execution;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexFactory;
import com.renrevia.retrieve.index.IndexService;

import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

public class IndexesComboBoxModel extends DefaultComboBoxModel
{
    private static final long serialVersionUID = 8100L;

    public IndexesComboBoxModel()
    {
    }

    public IndexesComboBoxModel(IndexService service)
    {
        this();
        update(service);
    }

    /**
     * Takes the index service from the execution context and hands it on.
     */
    public IndexesComboBoxModel update()
    {
        try
        {
            IndexService service = Execution.context().index();
            update(service);
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
        return this;
    }

    public IndexesComboBoxModel update(IndexService service)
    {
        try
        {
            setSelectedItem(null);
            removeAllElements();

            List    collectionNames = Execution.context().getUDS().getAllUnstructuredCollectionNames();
            for (Iterator i = collectionNames.iterator(); i.hasNext();)
            {
                addElement(i.next());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
        return this;
    }

    /**
     * Appends a factory's collection names in list order without clearing existing items first.
     */
    private void update(IndexFactory fact) throws IndexException
    {
        List    indexNames = fact.getAllCollectionNames();

        for (int n=0; n < indexNames.size(); n++)
        {
            String  name  = (String)indexNames.get(n);
            addElement(name);
        }
    }
}
