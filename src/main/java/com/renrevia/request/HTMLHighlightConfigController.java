/*
 * Builds an HTMLHighlightConfig from a configuration object that is expected to be a Map from the
 * IConfigConstants keys to values. Each key is optional: a missing or null entry leaves that field
 * at its default, so a null value yields a config made entirely of defaults. Any failure while
 * reading, such as a value of the wrong type causing ClassCastException, is wrapped in a
 * ConfigControllerException together with the supplied value.
 */
package com.renrevia.request;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.content.javahttp.ProxySupport;

import java.util.List;
import java.util.Map;

public class HTMLHighlightConfigController implements Controller, ILogConstants,
        IConfigConstants {
    static {
        new String( "$Id: HTMLHighlightConfigController.java 42649 2012-06-18 16:26:55Z build.user@vendor.example $" );
    }
    
    @Override
    public Object get( Object value )
            throws ConfigControllerException {
        // Starts from a fresh instance so every field that is not overridden keeps its default.
        HTMLHighlightConfig rc = new HTMLHighlightConfig( );
        
        try {
            //Null if there was no config setup.  Set it up so that we have something
            //sensible.
            if( value != null ) {
                // A value that is not a Map fails this cast and is reported through the catch
                // block below.
                Map values = (Map) value;
                
                //Attempt to get the members from the supplied map.
                String sentenceStyle = (String)values.get(SENTENCE_STYLE);
                String titleStyle = (String)values.get(TITLE_STYLE);
                
                Boolean spanTags = (Boolean)values.get(SHOULD_SPAN_TAGS);
                Boolean twoPass = (Boolean)values.get(SHOULD_PERFORM_TWO_PASS);
                Boolean highlightTitles = (Boolean)values.get(HIGHLIGHT_TITLES);
                
                Integer fuzzyMatchCharCount = (Integer)values.get(FUZZY_MATCH_CHAR_COUNT);
                
                List cookieList = (List)values.get(COOKIE_LIST);
                
                Boolean honorAnchor = (Boolean)values.get(HONOR_ANCHOR);
                Boolean checkReplace = (Boolean)values.get(CHECK_REPLACE);
                Boolean automaticallyFollowRedirects = (Boolean)values.get(AUTOMATICALLY_FOLLOW_REDIRECTS);
                Integer cookiePolicy = (Integer)values.get(COOKIE_POLICY);
                ProxySupport proxySupport = (ProxySupport)values.get(PROXY_SUPPORT);
                Integer timeoutSetting = (Integer)values.get(TIMEOUT_SETTING);
                
                List allowedContentSourceTypes = (List)values.get( CONTENT_SOURCE );
                
                
                // Appends into the new instance's empty cookie list, so the config ends up with
                // exactly the configured cookies.
                if (cookieList!=null){
                    rc.setCookieList(cookieList);
                }
                
                // The setters pad style values with spaces, so the raw configured text is not
                // stored as is.
                if( sentenceStyle != null ) {
                    rc.setSentenceStyle( sentenceStyle );
                }
                
                if( titleStyle!= null ) {
                    rc.setTitleStyle( titleStyle );
                }
                
                if( spanTags != null ) {
                    rc.setShouldSpanTags( spanTags.booleanValue( ) );
                }
                
                if( twoPass != null ) {
                    rc.setShouldPerformTwoPass( twoPass.booleanValue( ) );
                }
                
                if( fuzzyMatchCharCount != null ) {
                    int tmp = fuzzyMatchCharCount.intValue( );
                    // Negative counts are ignored and the default of 5 stays: -1 leaves 5, while 0
                    // is accepted and stored.
                    if ( tmp >= 0 ) {
                        rc.setFuzzyMatchCharCount( tmp );
                    }
                }
                
                if( highlightTitles != null ) {
                    rc.setHighlightTitles( highlightTitles.booleanValue( ) );
                }
                
                if( honorAnchor != null ) {
                    rc.setHonorAnchor( honorAnchor.booleanValue( ) );
                }
                
                if( checkReplace != null ) {
                    rc.setCheckReplace( checkReplace.booleanValue( ) );
                }
                
                if( automaticallyFollowRedirects != null ) {
                    rc.setAutomaticallyFollowRedirects( automaticallyFollowRedirects.booleanValue( ) );
                }
                
                // Only a non-null policy overrides the default of 1.
                if( cookiePolicy != null ) {
                    rc.setCookiePolicy( cookiePolicy.intValue( ) );
                }
                
                if( proxySupport != null ) {
                    rc.setProxy( proxySupport );
                }
                
                if( timeoutSetting != null ) {
                    rc.setTimeoutSetting( timeoutSetting.intValue( ) );
                }
                
                // An empty list is treated like a missing one. The content source set then stays
                // empty, so no content source type is highlighted.
                if( ( allowedContentSourceTypes != null ) && ( allowedContentSourceTypes.size( ) > 0 ) ) {
                    rc.setHighlightContentSourceTypes( allowedContentSourceTypes );
                }
            }
        }
        catch( Exception ex ) {
            // Wraps every exception, runtime ones included, so callers see one checked exception
            // type carrying the value that failed.
            throw( new ConfigControllerException( value, ex ) );
        }
        
        return( rc );
    }
}
