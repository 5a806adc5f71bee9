package com.renrevia.prep.crm;

import com.renrevia.prep.IIQXMLConstants;

/**
 * Names used in the IQ-XML made from CRM records (Siebel service requests); the CRM crawler takes
 * the IQ-XML tag and parameter names through this interface, as the CMS converter does through
 * ICMSXMLConstants.
 */
public interface ICRMXMLConstants extends IIQXMLConstants {
}
