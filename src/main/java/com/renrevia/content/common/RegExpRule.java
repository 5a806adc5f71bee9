package com.renrevia.content.common;

import com.renrevia.log.ILogConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Describes a single regular expression rule. Abstraction of a regular
 * expression rule with features for toggling it on or off.
 */
public class RegExpRule implements ILogConstants
{
/** Whether or not this rule is allow/disallow strings that match it */
    private boolean allow = true;
/** Whether or not this rule is process/not processed strings than match it */
    private boolean processAllowed = true;
/** Text of the regular expression */
    private String patternString = "";
/** Pattern formed from the above string */
    private Pattern expression = null;
    
    private boolean isGlobalRule = false;
    
    public void setGlobal(boolean value)
    {
        this.isGlobalRule = value;
    }
    
    public boolean isGlobalRule()
    {
        return this.isGlobalRule;
    }

    public boolean getAllow()
    {
        return allow;
    }
    
    public void setAllow(boolean allow)
    {
        this.allow = allow;
    }
    
    public boolean getProcessAllowed()
    {
        // A rule that disallows never allows processing, whatever processAllowed holds.
        return processAllowed && allow; 
    }
    
    public void setProcessAllowed(boolean processAllowed)
    {
        this.processAllowed = processAllowed;
    }
    
    public String getPattern()
    {
        return patternString;
    }
    
    public void setPattern(String pattern) throws PatternSyntaxException 
    {
        this.patternString = pattern;
        // Matching ignores case. A bad pattern throws here, after patternString has already been
        // replaced, so the two can disagree.
        expression = Pattern.compile(patternString,Pattern.CASE_INSENSITIVE);
    }
    
    /**
     * Throws if no pattern has been set, since expression starts null.
     */
    public boolean match(String s)
    {
        Matcher m = expression.matcher(s);
        // find is used, so the pattern need only match part of the string, not the whole of it.
        boolean itMatches = m.find();
        return itMatches;
    }
    
    public String toString()
    {
    	return "Regex Rule: [" + this.patternString + "]  allow: " + this.allow;
    }
}
