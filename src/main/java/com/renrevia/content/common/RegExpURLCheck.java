package com.renrevia.content.common;

import com.renrevia.log.ILogConstants;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.PatternSyntaxException;

/**
 * Make a regular expression interpretable object
 */
public class RegExpURLCheck implements URLCheck, ILogConstants
{
// Ordered lists of allow and reject rules    
    private List allowRules = null;
    private List rejectRules = null;

    private boolean defaultResult = false;

    /**
     * Default Constructor
     */
    public RegExpURLCheck()
    {
        allowRules = new ArrayList();
        rejectRules = new ArrayList();
    }

    /**
     * Set the default operation for urls that match no rules
     */
    public void setDefaultResult(boolean defaultResult)
    {
        this.defaultResult = defaultResult;
    }

    /**
     * Get the default operation for urls that match no rules
     */
    public boolean getDefaultResult()
    {
        return defaultResult;
    }
    
    /**
     * Add a single rule.  This rule will be added to the
     * appropriate set of allow/reject rules.
     * @param regExp the regular expression
     * @param allow true/false (allow/reject)
     */
    public void addRule(String regExp, boolean allow) throws PatternSyntaxException
    {
            this.addRule(regExp,allow,false);
    }
    
 

    /**
     * Add a single rule.  This rule will be added to the
     * appropriate set of allow/reject rules.
     * @param regExp the regular expression
     * @param allow true/false (allow/reject)
     * @param isGlobal whether the rule is a global rule
     */
    public void addRule(String regExp, boolean allow, boolean isGlobal)
        throws PatternSyntaxException
    {
        RegExpRule rule = new RegExpRule();
        rule.setPattern(regExp);
        rule.setAllow(allow);
        rule.setGlobal(isGlobal);
        // The rule goes into exactly one list by its allow flag; insertion order is the order
        // rules are tried.
        if (allow)
            allowRules.add(rule);
        else
            rejectRules.add(rule);
            
    }

    /**
    * Check if the data in question is valid
    */

    public synchronized boolean checkString(String s)
    {
        return checkString(s,null);
    }
    
    /**
     * Check if the data in question is valid
     */
     
     public synchronized boolean checkURL(URL u)
     {
         return checkString(u.toString(),null);
     }
    
    public synchronized boolean checkURL(URL u, CrawlRuleStatus ruleStatus)
    {
    	return checkString(u.toString(),ruleStatus);
    }

   /**
    * Check if the data in question is valid
    * @param stringToCheck The String to check
    * @param ruleStatus If non-null, the rule status will be populated with why 
    * the URL was rejected during crawl time, if it was rejected.
    * @return <i>true</i> if the url is valid
    */
    public synchronized boolean checkString(String stringToCheck, CrawlRuleStatus ruleStatus)
    {
        // Order of checks: at least one allow rule must match, then any matching reject rule wins.
        // An empty allow list lets everything through to the reject stage.
        boolean urlAllowed = false;

        // If no allowRules exist, let it go through at this point
        // Otherwise, look thru the allow rules to see if targetURL is allowed
        if (allowRules != null && allowRules.size() != 0)
        {
            boolean foundMatchingAllowedRule = false;
            // Stops at the first matching allow rule; which one matched does not matter.
            for (int i = 0 ; !foundMatchingAllowedRule && i < allowRules.size() ; i ++)
            {
                RegExpRule allowRule = (RegExpRule) allowRules.get(i);
                if (allowRule.match(stringToCheck))
                {
                    foundMatchingAllowedRule = true;
                    urlAllowed = true;
                }
            }
        }else{
        	urlAllowed = true;
        }

        // If the URL is not allowed (didn't match any allow rules,) we can
        // bail right now.
        if (!urlAllowed)
        {
            	if (ruleStatus != null)
            	{
            		ruleStatus.setMessage("no matching allow rules");
            	}
            	return false;
        }


        // If there are any reject rules
        if (rejectRules != null && rejectRules.size() > 0)
        {
			// The first matching reject rule in insertion order decides the message written to
			// ruleStatus.
			for (Iterator it = rejectRules.iterator();it.hasNext();)
			{
				RegExpRule rejectRule = (RegExpRule) it.next();
               	if (rejectRule.match(stringToCheck))
                    {
                    	if (ruleStatus != null)
                    	{
                    		if (rejectRule.isGlobalRule())
                    			ruleStatus.setMessage("Global Rule: "+rejectRule.getPattern());
                    		else
                    			ruleStatus.setMessage("Rule: "+rejectRule.getPattern());
                    	}
			            return false;
                    }
			}
        }
        if (ruleStatus != null)
    	{
    		ruleStatus.setMessage("allowed");
    	}
        return urlAllowed;
    }

    /**
     * Check if the data in question is valid for processing
     */
    public synchronized boolean checkURLForProcessing(URL u)
    {
        // Unlike checkString, reject rules are never consulted and defaultResult is used when
        // nothing matches. Every allow rule is tried, so the last match decides; as only allow
        // rules are scanned, any match yields true.
        boolean urlAllowed = defaultResult;
        String urlStr = u.toString();
        for (int i = 0 ; i < allowRules.size() ; i ++)
        {
            RegExpRule rule = (RegExpRule) allowRules.get(i);
            if (rule.match(urlStr))
                urlAllowed = rule.getAllow();
        }
        return urlAllowed;
    }
}
