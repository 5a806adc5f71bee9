package com.renrevia.content;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.List;
import java.util.Map;

/**
 * Configuration controller which creates a DocumentFilter instance.
 */
public class SimpleDocumentFilterController
    extends AggregateIdAwareController
    implements IContentLogConstants, IContentConfigConstants
{
    static
    {
        String rcsid = new String("$Id: SimpleDocumentFilterController.java 42649 2012-06-18 16:26:55Z dev.builder@build.example $");
    }

    /**
     * Returns a SimpleDocumentFilter instance for the given value. The value
     * is a Map whose "condition" entry is a List of conditions, each a Map with:
     * <TABLE>
     * <TR><TD>name</TD><TD>condition name</TD></TR>
     * <TR><TD>filterItem</TD><TD>document filter item</TD></TR>
     * <TR><TD>comparator</TD><TD>comparator item</TD></TR>
     * <TR><TD>comparisonValue</TD><TD>string representation of the comparison value</TD></TR>
     * </TABLE>
     */
    public Object get(String name,Object value)
        throws ConfigControllerException
    {
        SimpleDocumentFilter config = null;

        try{
            // A null value is rejected before any cast so that the error names the missing
            // configuration.
            if(value == null)throw new IncompleteConfigurationException("NULL_VALUE");

            Map values = (Map)value;
            List conditions = (List)values.get("condition");
            // A missing "condition" list is an error here, although the filter constructor itself
            // would accept null and pass everything.
            if(conditions == null)throw new IncompleteConfigurationException("NO_CONDITIONS");
            config = new SimpleDocumentFilter(name,conditions);
        }
        catch(Exception ex)
        {
            // All failures, including ClassCastException for a value of the wrong type, are
            // reported with the offending value.
            throw new ConfigControllerException(value,ex);
        }

        return config;
    }
}
