/*
 * Turns a configuration map of optional UI settings into a UIConfig. Each flag found in the map
 * overrides the UIConfig default, and absent keys keep the defaults. Any cast or lookup failure is
 * rethrown as a ConfigControllerException that carries the input value.
 */
package com.renrevia.request;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * UIConfigController class
 *
 * This is the implementation class for UIConfigController.  It allows the
 * Config spring setters (setters) to construct the RP UI Setting
 * Object called UIConfig
 *
 * @see UIConfig
 */
public class UIConfigController
implements Controller, ILogConstants, IConfigConstants
{
    static private final String cvsid = "$Id: UIConfigController.java 42649 2012-06-18 16:26:55Z dev.author@mail.example $";

    /**
     * The Config spring setter returns the UIConfig Obeject set by this class
     * @param     value  HashMap of RP UI Setting deifnations
     *
     * @exception ConfigControllerException
     *
     * @see UIConfig
     */
    public Object get(Object value)
    throws ConfigControllerException
    {
        // A null value yields a UIConfig with all defaults and no HTML config set; its
        // getHTMLConfig then creates one lazily.
        UIConfig rc = new UIConfig();
        try {
            if (value != null) {
              // A value that is not a Map, or an entry of the wrong type, fails these casts with a
              // ClassCastException that is caught below.
              Map values = (Map) value;
              Boolean htmlHighlighting                  = (Boolean)values.get("performHTMLHighlighting");
              Boolean pdfHighlighting                   = (Boolean)values.get("performPDFHighlighting");
              Boolean clickThru                         = (Boolean)values.get("performClickThruTracking");
              Boolean searchWithin                      = (Boolean)values.get("performSearchWithin");
              Boolean defaultHighlight                  = (Boolean)values.get("performDefaultQuestionHighlighting");
              HTMLHighlightConfig htmlConf              = (HTMLHighlightConfig)values.get("htmlHighlighting");
              Map pdfConf                               = (Map)values.get("pdfHighlighting");

              // A fresh HTMLHighlightConfig is needed so the search-within and default-highlight
              // flags below can be mirrored onto it.
              if(htmlConf == null)
              {
                  htmlConf = new HTMLHighlightConfig();
              }

              // The key read here is performSearchWithin, not performSearchWithinDocument; the
              // flag is copied to both rc and htmlConf so both hold the same value.
              if(searchWithin != null)
              {
                  rc.setPerformSearchWithinDocument(searchWithin.booleanValue());
                  htmlConf.setPerformSearchWithinDocument(searchWithin.booleanValue());
              }

              if(defaultHighlight != null)
              {
                  rc.setPerformDefaultQuestionHighlighting(defaultHighlight.booleanValue());
                  htmlConf.setDefaultQuestionHighlight(defaultHighlight.booleanValue());
              }

              if (htmlHighlighting != null) {
                rc.setPerformHTMLHighlighting(htmlHighlighting.booleanValue());
              }

              if (pdfHighlighting != null) {
                rc.setPerformPDFHighlighting(pdfHighlighting.booleanValue());
              }

              if (clickThru != null) {
                rc.setPerformClickThruTracking(clickThru.booleanValue());
              }

              if (htmlConf != null) {
                rc.setHTMLConfig(htmlConf);
              }

              // Only the disabledUserAgents entry of the pdfHighlighting map is read; a missing
              // entry leaves the pattern null, and doesUserAgentSupportPDFHighlighting then
              // returns true.
              if (pdfConf != null) {
                rc.setDisabledUserAgents((Pattern)pdfConf.get("disabledUserAgents"));
              }
            }
            return rc;
        }
        catch (Exception ex) {
            // Wraps any failure, including a ClassCastException from a mistyped map or value,
            // together with the original input.
            throw new ConfigControllerException(value, ex);
        }
    }
}
