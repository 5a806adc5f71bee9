package com.renrevia.content;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;

import java.util.List;
import java.util.Map;

/**
 * Builds a SimpleDocumentFilter from its configuration: the filter's name is the name of its
 * entry, its "conditions" the steps (name, filterItem, comparator, comparisonValue) that a
 * document must all pass.
 */
public class SimpleDocumentFilterController extends AggregateIdAwareController
    implements IContentConfigConstants
{
    @Override
    public Object get(String name, Object value) throws ConfigControllerException
    {
        try
        {
            return new SimpleDocumentFilter(name, (List) ((Map) value).get(CONDITIONS));
        }
        catch (Exception ex)
        {
            throw new ConfigControllerException(value, ex);
        }
    }
}
