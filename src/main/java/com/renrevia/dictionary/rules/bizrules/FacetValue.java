/*
 * Holds a business-rule value that is a single facet or a collection of facets, looked up in the
 * facet container of the current execution context's navigation. setValue(String) resolves a facet
 * name, or the facets in effect for "selected". evaluate tests a named facet against a collection
 * with one of three operators. resetDynamicValue re-reads the in-effect facets so a "selected"
 * rule follows the current navigation state.
 */
package com.renrevia.dictionary.rules.bizrules;

import com.renrevia.infra.Execution;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.impl.FacetContainerImpl;

import java.text.Format;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Compares a facet against a collection of facets.
 */
public class FacetValue extends ComparableValue
{
    private static final long serialVersionUID = 8100L;

    @Override
    public String getType() {
        return "FACET_VALUE";
    }
    
    /**
     * OPERATORS and OPERATOR_TRANSLATIONS are parallel arrays whose indices match the IS, ANCESTOR
     * and DESCENDANT constants used by evaluate.
     */
    private static final String[] OPERATORS =
        {"is", "ancestor", "descendant"};
    private static final String[] OPERATOR_TRANSLATIONS =
        {"is", "ancestor of", "descendant of"}; 
    private static final int IS = 0;
    private static final int ANCESTOR = 1;
    private static final int DESCENDANT = 2;

    public void setValue(Object value) {
        _value = value;
    }
    
    protected static final String SELECTED = "selected";

    /**
     * Resolves the facet by name, or the facets currently in effect for {@link #SELECTED}.
     */
    public void setValue(String value) throws BizRuleException {
        try {
            FacetContainer fc = Execution.context().navigation().getFacetContainer();
            if (value.equals(SELECTED)) {
                _value = fc.getInEffect();
                
            } else {
                _value = fc.getFacet(value);
            }
        } catch (NavigationException e) {
            // Navigation failures are wrapped so callers only need to handle BizRuleException.
            throw new BizRuleException("Error setting value", e);
        }   
    }
    
    protected void validateOperator(String operator) throws BizRuleException {
        if (findOperator(operator) == -1)
            throw new BizRuleException("Unknown Business Rule Operator: " + operator);    
    }

    @Override
    public String[] getValidOperators() {
        return OPERATORS;
    }

    @Override
    public String[] getValidOperatorTranslations() {
        return OPERATOR_TRANSLATIONS;
    }
    
    /**
     * Case-sensitive linear search returning the operator's index, or -1 when unknown; for example
     * "descendant" gives 2 and "Descendant" gives -1.
     */
    public int findOperator(String op) {
        for (int i = 0; i < OPERATORS.length; i++) {
            if (OPERATORS[i].equals(op)) return i;
        }
        return -1;
    }

    public Object getDefaultValue() {
        // An empty list, so an unset value acts as an empty facet collection.
        return new ArrayList(0);
    }

    @Override
    public Format getFormat() {
        return null;
    }
    @Override
    public String getPrefix() {
        return "facet";
    }

    /**
     * Any null entry makes the rule false before the operator is looked up.
     */
    public boolean evaluate(String operator, List values) throws BizRuleException {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) == null) return false;
        }
        
        int op = findOperator(operator);
        
        // values[0] must be a FacetValue holding a Collection and values[1] a StringValue holding
        // a facet name, or a ClassCastException follows.
        Collection collection = (Collection)((FacetValue)values.get(0)).getValue();
        String facetStr = (String)((StringValue)values.get(1)).getValue();
        Facet facet = null; 
        try {
            FacetContainer fc = Execution.context().navigation().getFacetContainer();
            facet = fc.getFacet(facetStr);
        }
        catch (NavigationException e) {
            throw new BizRuleException("Error getting facet " + facetStr, e);
        }           
        if (facet == null) return false;    
        // The collection is the subject, so ANCESTOR uses isDecendantOf on the facet and
        // DESCENDANT uses isAncestorOf.
        switch (op) {
            case IS : return collection.contains(facet);
            case ANCESTOR : return FacetContainerImpl.isDecendantOf(facet, collection);
            case DESCENDANT : return FacetContainerImpl.isAncestorOf(facet, collection);            
        }
        // Reached only for an unknown operator (-1).
        return false;
    }
    
    public void resetDynamicValue() throws BizRuleException {
        String symbolicValue = getSymbolicValue();
        // A substring test, so any symbolic value containing "selected" is refreshed.
        if (symbolicValue != null && symbolicValue.indexOf(SELECTED) != -1) {
            setValue(SELECTED);
        }}

}
