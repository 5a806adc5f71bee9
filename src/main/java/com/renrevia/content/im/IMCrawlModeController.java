/*
 * Turns a configured crawl-mode name into an IMCrawlMode, rejecting a null value or an
 * unrecognized name.
 */
package com.renrevia.content.im;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

/**
 * <CODE>IMCrawlModeController</CODE> maps application presentation tier
 * Strings for crawl modes.
 *
 * @see IMCrawlMode
 */
public class IMCrawlModeController extends AggregateIdAwareController implements
        Controller,
        IIMLogConstants,
        IIMConfigConstants {

    static {
        String strDummy = new String("$Id: IMCrawlModeController.java 42649 2012-06-18 16:26:55Z dev.one@corp.example $");
    }

    /**
     * The mode is decoded from name, not value; value is only checked for null and handed to the
     * wrapping exception. Any failure, including both IncompleteConfigurationException cases
     * thrown here, is caught and rethrown as ConfigControllerException, so callers see one
     * exception type.
     */
    public Object get(String name, Object value) throws ConfigControllerException {
        IMCrawlMode rc = null;
        try {
            if (value == null) {
                throw new IncompleteConfigurationException("NULL_VALUE");
            }
            rc = IMCrawlMode.decode(name);
            if (rc == null) {
                throw new IncompleteConfigurationException("BAD_CRAWL_MODE", new Object[]{name});
            }
        } catch (Exception ex) {
            throw new ConfigControllerException(value, ex);
        }
        return rc;
    }
}
