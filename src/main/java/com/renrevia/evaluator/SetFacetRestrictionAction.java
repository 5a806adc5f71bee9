package com.renrevia.evaluator;

import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.impl.NavigationUtil;
import com.renrevia.nlp.Sentence;
import com.renrevia.request.RequestContext;

import java.util.List;

/**
 * Restricts the search by facet, combining with any facet restriction already on the request.
 */
public class SetFacetRestrictionAction extends Action implements AffectsResultsHandler
    {
        String _restriction = null;

        /**
         * Create an action that will restrict the search for this call.
         * <p>The restriction will only be set if the condition passed in
         * evaluates to true. This condition is also optional.
         *
         * @param restriction The restriction being set.
         * @param condition The condition statement
         */
        public SetFacetRestrictionAction(String restriction, Condition condition)
            {
                super(condition);

                _restriction = restriction;
            }

        /**
         * Returns null because affects other purposes
         */
        public String getPurpose()
            {
                return null;
            }

        /**
         * Not Used
         */
        public void logAnalyticsInfo()
            {}

        /**
         * Sets the facet restriction on the
         * request context
         * @param results The result list
         * @param context The request context
         */
        public boolean performOperation(List results, RequestContext context, Sentence sentence)
            {
                String current = context.getRestrictedFacets();
                // An empty current restriction counts as none, so the new restriction simply
                // replaces it.
                if (current != null && !current.equals(""))
                    {
                        try
                            {
                                // If integration throws, the stack trace is printed and the
                                // existing restriction is kept unchanged; the new one is then
                                // lost.
                                current = NavigationUtil.integrateRestrictions(current, _restriction);
                            }
                        catch (NavigationException e)
                            {
                                e.printStackTrace();
                            }
                    }
                else
                    {
                        current = _restriction;
                    }
                    
                // Always returns true, even when integration failed.
                context.setRestrictedFacets(current);
                
                return true;
            }

        /**
         * @see Object#toString()
         */
        public String toString()
            {
                return "SetFacetsAction{" + "facets = " + _restriction + "}";
            }
    }
