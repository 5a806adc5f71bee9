package com.renrevia.log;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * <code>LocaleController</code> is used to generate java.util.Locale object from a set of provided paramters
 * 
 */
public class LocaleController implements Controller, ILogConstants {
	static {
		new String("$Id: LocaleController.java 42649 2012-06-18 16:26:55Z build.user@corp.example $");
	}
	
    private HashMap map = null;
    
    /**
     * The method constructs a java.util.Locale as per the following parameters:
     * <code>
     *<listing>
     *  <varname>log</varname>
     *   <default>com.renrevia.log.LocaleController()</default>
     *    <param content="language">en</param>
     *    <param content="country">US</param>
     *  </varname>
     *</listing>
     *</code>
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object get(Object value) throws ConfigControllerException {
        // The map is created lazily but nothing is cached in it; a new Locale is returned on every
        // call.
        if (map == null) {
            map = new HashMap();
        }
        
        Map m = (Map) value;
        
        String language = (String) m.get("language");
        // The language parameter is required; without it a NullPointerException names the setting.
        if (language == null) {
            throw new NullPointerException("user[locale].language");
        }
        
        String key = language;
        String country = (String) m.get("country");
        if (country != null) {
            key += '_' + country;
        }else{
            country = "";
        }
        
        Locale locale = new Locale(language, country);
        
        return locale;
    }
}
