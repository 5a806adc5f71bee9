package com.renrevia.content.common;

import java.net.URL;

/**
 * Abstraction of a URLCheck object.
 */
public interface URLCheck
{
    
    /**
     * Check if the data in question is valid
     */
    public boolean checkURL(URL url, CrawlRuleStatus ruleStatus);
    
    /**
     * Check if the data in question is valid
     */
    public boolean checkString(String s, CrawlRuleStatus ruleStatus);
}
