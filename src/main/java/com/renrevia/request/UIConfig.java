package com.renrevia.request;

import com.renrevia.infra.Execution;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used to store various RP UI Settings
 * @see UIConfigController
 */
public class UIConfig
implements IConfigConstants
{
    static private final String cvsid = "$Id: UIConfig.java 42649 2012-06-18 16:26:55Z dev.author@mail.example $";

    protected boolean performHTMLHighlighting                = true;
    protected boolean performPDFHighlighting                 = true;
    protected boolean performClickThruTracking               = false;
    protected boolean performSearchWithinDocument            = false;
    protected boolean performDefaultQuestionHighlighting     = false;
    protected HTMLHighlightConfig htmlConfig                 = null;
    /**
     * When this is null, no user agent disables PDF highlighting.
     */
    protected Pattern disabledUserAgents                     = null;

    /**
     * Set the base URL for all document URLs used for click thru processing
     *
     * @param   baseURL
     */
    public void setBaseURL(String baseURL)
    {
        // do nothing!
    }
    /**
     * Get the base URL for all document URLs used for click thru processing
     *
     */
    public String getBaseURL()
    {
        // do nothing!
        return null;
    }

    /**
     * Set the configuration object for HTML highlighting
     *
     * @param   htmlConfig
     */
    public void setHTMLConfig(HTMLHighlightConfig htmlConfig)
    {
        this.htmlConfig = htmlConfig;
    }

    /**
     * Get the configuration object for HTML highlighting
     *
     */
    public HTMLHighlightConfig getHTMLConfig()
    {
        // The config is created on first use. Both flags are then pushed into it on every call,
        // but only when true. A false flag leaves whatever value the config already holds.
        if(htmlConfig == null)
        {
            htmlConfig = new HTMLHighlightConfig();
        }
        if(performSearchWithinDocument)
        {
            htmlConfig.setPerformSearchWithinDocument(true);
        }
        if(performDefaultQuestionHighlighting)
        {
            htmlConfig.setDefaultQuestionHighlight(performDefaultQuestionHighlighting);
        }
        return htmlConfig;
    }

    /**
     * Set the flag to perform default question highlighting
     *
     * @param   performDefaultQuestionHighlighting
     */
    public void setPerformDefaultQuestionHighlighting(boolean performDefaultQuestionHighlighting)
    {
        this.performDefaultQuestionHighlighting = performDefaultQuestionHighlighting;
    }

    /**
     * Set the flag to perform search within document
     *
     * @param   performSearchWithinDocument
     */
    public void setPerformSearchWithinDocument(boolean performSearchWithinDocument)
    {
        this.performSearchWithinDocument = performSearchWithinDocument;
    }

    /**
     * Set the flag to enable/disable HTML Highlighting
     *
     * @param   performHTMLHighlighting
     */
    public void setPerformHTMLHighlighting(boolean performHTMLHighlighting)
    {
        this.performHTMLHighlighting = performHTMLHighlighting;
    }

    /**
     * Set the flag to enable/disable PDF Highlighting
     *
     * @param   performPDFHighlighting
     */
    public void setPerformPDFHighlighting(boolean performPDFHighlighting)
    {
        this.performPDFHighlighting = performPDFHighlighting;
    }

    /**
     * Get the flag to perform default question highlighting
     */
    public boolean performDefaultQuestionHighlighting() {
      return performDefaultQuestionHighlighting;
    }

    /**
     * Get the flag to perform search within document
     */
    public boolean performSearchWithinDocument() {
      return performSearchWithinDocument;
    }

    /**
     * Get the flag to enable/disable HTML Highlighting
     */
    public boolean performHTMLHighlighting()
    {
        return performHTMLHighlighting;
    }

    /**
     * Get the flag to enable/disable PDF Highlighting
     */
    public boolean performPDFHighlighting()
    {
        return performPDFHighlighting;
    }

    /**
     * Get the flag to enable/disable HTML/PDF Highlighting or search within document
     */
    public boolean performHighlighting()
    {
        // Click-thru tracking and default question highlighting do not count toward this result.
        return (performHTMLHighlighting || performPDFHighlighting || performSearchWithinDocument);
    }

    /**
     * Set the flag to enable/disable click thru processing
     *
     * @param   performClickThruTracking
     */
    public void setPerformClickThruTracking(boolean performClickThruTracking)
    {
        this.performClickThruTracking = performClickThruTracking;
    }

    /**
     * Get the flag to enable/disable click thru processing
     */
    public boolean performClickThruTracking()
    {
        return performClickThruTracking;
    }

    /**
     * Get the regex-pattern list of user agents where PDF Highlighting is disabled
     */
    public java.util.regex.Pattern getDisabledUserAgents()
    {
        return disabledUserAgents;
    }

    /**
     * Set the regex-pattern list of user agents where PDF Highlighting is disabled
     */
    public void setDisabledUserAgents(java.util.regex.Pattern disabledUserAgents)
    {
        this.disabledUserAgents = disabledUserAgents;
    }

    /**
     * Determine if the current user agent supports/display PDF Highlighting - return TRUE
     * if not found in the disabledUserAgents List.
     */

    public boolean doesUserAgentSupportPDFHighlighting()
    {
        boolean disableHighlight = false ;
        // With no request context or no pattern, PDF highlighting is reported as supported.
        RequestContext rc = Execution.context().getRequestContext() ;

        if ( rc!=null && disabledUserAgents!=null )
        {
            String userAgentHeader = rc.getUserAgentRequestHeader("user-agent") ;
            // A request without a user-agent header is also treated as supporting PDF
            // highlighting.
            if (userAgentHeader!=null)
            {
                Matcher m = disabledUserAgents.matcher(userAgentHeader) ;
                // find() matches anywhere in the header. For example, a pattern "MSIE 6" disables
                // a header "Mozilla/4.0 (compatible; MSIE 6.0)" without needing ".*" around it.
                disableHighlight = m.find() ;
            }
        }
        return !disableHighlight ;
    }
}
