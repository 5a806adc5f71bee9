/*
 * Holds the settings for HTML highlighting and page fetching: inline style strings for title and
 * sentence highlights, matching switches, cookies, redirect, proxy and timeout values, and the set
 * of content source types to highlight. An instance starts with the defaults in its field
 * initializers. HTMLHighlightConfigController fills one in by calling only the setters whose keys
 * appear in the configuration map. Readers then query it through the getters and should-methods,
 * and getCookieString turns the stored cookie list into one string. The fields are mutable and
 * have no locking, so an instance should be fully set up before it is shared.
 */
package com.renrevia.request;

import com.renrevia.content.ContentSourceType;
import com.renrevia.content.javahttp.ProxySupport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class HTMLHighlightConfig implements IConfigConstants {
    static {
        new String("$Id: HTMLHighlightConfig.java 42649 2012-06-18 16:26:55Z build.user@vendor.example $");
    }
    
    /**
     * Style strings are kept with a leading and a trailing space, and the setters add the same
     * padding, so a value has the same form whether it is a default or was set.
     */
    protected String titleStyle = " color:#000000; background:#FFFF00 ";
    protected String sentenceStyle = " color:#000000; background:#00FF00 ";
    protected boolean shouldSpanTags = true;
    protected boolean twoPass = false;
    protected boolean highlightTitles = false;
    /**
     * Stays at 5 unless set. The controller ignores negative counts from configuration, but this
     * setter itself accepts any int.
     */
    protected int fuzzyCharCount = 5;
    //Default to no cookies.
    protected List cookieList = new ArrayList();
    protected boolean honorAnchor = false;
    protected boolean checkReplace = false;
    protected boolean automaticallyFollowRedirect = true;
    protected boolean performSearchWithinDocument = false;
    protected boolean performDefaultQuestionHighlight = false;
    protected int cookiePolicy = 1;
    protected ProxySupport proxy = null;
    protected int timeoutSetting = 10000;
    /**
     * Empty by default, so shouldHighlightContentSourceType returns false for every type until
     * setHighlightContentSourceTypes is called.
     */
    protected HashSet highlightedContentSourceTypes = new HashSet();
    
    /**
     * Appends each element to the existing list rather than replacing it, so two calls keep both
     * lists' cookies, duplicates included. A null argument throws NullPointerException. Elements
     * must be CookieWrapper objects for getCookieString to work.
     */
    public void setCookieList(List cookieList) {
        for(int i =0; i< cookieList.size(); i++){
            this.cookieList.add(cookieList.get(i));
        }
    }
    
    /**
     * Returns the live internal list, so changes a caller makes show up in getCookieString and
     * toString.
     */
    public List getCookieList() {
        return cookieList;
    }
    
    /**
     * @return the cookie policy
     */
    public int getCookiePolicy() {
        return cookiePolicy;
    }
    
    /**
     * override the cookie-policy.
     * @param cookiePolicy the cookie policy
     */
    public void setCookiePolicy(int cookiePolicy) {
        this.cookiePolicy = cookiePolicy;
    }
    
    /**
     * override the timeout setting.  default is 10000
     * @param timeoutSetting the timeout
     */
    public void setTimeoutSetting(int timeoutSetting) {
        this.timeoutSetting = timeoutSetting;
    }
    
    public ProxySupport getProxy() {
        return proxy;
    }
    
    /**
     * override the proxy setting.  off by default
     */
    public void setProxy(ProxySupport proxy) {
        this.proxy = proxy;
    }
    
    public int getTimeoutSetting() {
        return timeoutSetting;
    }

    /**
     * Each cookie is written as a semicolon followed by key=value, so the result starts with a
     * semicolon: cookies a=1 and b=2 give ";a=1;b=2". An element that is not a CookieWrapper
     * throws ClassCastException.
     */
    public String getCookieString(){
        StringBuffer buffer = new StringBuffer();
        for(int i=0;i<cookieList.size();i++){
            CookieWrapper cookie = (CookieWrapper)cookieList.get(i);
            buffer.append(";");
            buffer.append(cookie.getKey());
            buffer.append("=");
            buffer.append(cookie.getValue());
        }
        
        // An empty list yields null rather than an empty string, so callers must check for null
        // before using the result.
        if(cookieList.size()>0){
            return buffer.toString();
        }else{
            return null;
        }
    }

    public void setTitleStyle( String titleStyle ) {
        // Wraps the value in single spaces, so "color:red" is stored as " color:red "; a null
        // argument becomes the text " null ".
        this.titleStyle = " " + titleStyle + " ";
    }
    
    public String getTitleStyle( ) {
        return titleStyle;
    }
    
    public void setSentenceStyle( String sentenceStyle ) {
        this.sentenceStyle = " " + sentenceStyle + " ";
    }
    
    public String getSentenceStyle( ) {
        return sentenceStyle;
    }
    
    public void setShouldSpanTags( boolean spanTags ){
        shouldSpanTags = spanTags;
    }
    
    public boolean shouldSpanTags( ) {
        return shouldSpanTags;
    }
    
    public void setShouldPerformTwoPass( boolean twoPass ) {
        this.twoPass = twoPass;
    }
    
    public boolean shouldPerformTwoPass( ) {
        return twoPass;
    }
    
    public void setFuzzyMatchCharCount( int fuzzyCharCount ) {
        this.fuzzyCharCount = fuzzyCharCount;
    }
    
    public int getFuzzyMatchCharCount( ) {
        return fuzzyCharCount;
    }
    
    public boolean highlightTitles( ) {
        return highlightTitles;
    }
    
    public void setHighlightTitles( boolean highlightTitles ) {
        this.highlightTitles = highlightTitles;
    }
    
    /**
     * Sets whether or not anchors should be honored.
     */
    public void setHonorAnchor( boolean honorAnchor ) {
        this.honorAnchor = honorAnchor;
    }
    
    /**
     * Should anchors be honored?
     *
     * @return A boolean value indicating whether or not anchors should be
     *    honored.
     */
    public boolean shouldHonorAnchor( ) {
        return honorAnchor;
    }
    
    public void setCheckReplace( boolean checkReplace ) {
        this.checkReplace = checkReplace;
    }
    
    public boolean shouldCheckReplace( ) {
        return checkReplace;
    }
    
    public void setAutomaticallyFollowRedirects( boolean automaticallyFollowRedirect ) {
        this.automaticallyFollowRedirect = automaticallyFollowRedirect;
    }
    
    public boolean shouldAutomaticallyFollowRedirect( ) {
        return automaticallyFollowRedirect;
    }
    
    /**
     * Should a search within document be performed?
     *
     * @return A boolean value indicating whether or not a search within
     *    document should be performed.
     */
    public boolean searchWithinDocument( ) {
        return performSearchWithinDocument;
    }
    
    /**
     * Sets whether or not a search within document should be performed.
     */
    public void setPerformSearchWithinDocument( boolean performSearchWithinDocument ) {
        this.performSearchWithinDocument = performSearchWithinDocument;
    }
    
    /**
     * Should the default question highlight be performed?
     *
     * @return A boolean value indicating whether or not default question highlight
     *    match should be searched for.
     */
    public boolean defaultQuestionHighlight() {
        return performDefaultQuestionHighlight;
    }
    
    /**
     * Sets the default question highlight match flag.
     */
    public void setDefaultQuestionHighlight( boolean performDefaultQuestionHighlight ) {
        this.performDefaultQuestionHighlight = performDefaultQuestionHighlight;
    }
    
    /**
     * Replaces the set instead of adding to it, and duplicate entries in the list collapse into
     * one. A null list throws NullPointerException from addAll.
     */
    public void setHighlightContentSourceTypes( List allowedContentSourceTypes ) {
        highlightedContentSourceTypes = new HashSet();
        highlightedContentSourceTypes.addAll( allowedContentSourceTypes );
    }
    
    public boolean shouldHighlightContentSourceType( ContentSourceType csType ) {
        boolean rc = false;
        
        // Membership uses the equals and hashCode of ContentSourceType. A null type is rejected
        // without a lookup.
        if( ( csType != null ) && ( highlightedContentSourceTypes.contains( csType ) ) )
            rc = true;
        
        return rc;
    }
    
    @Override
    public String toString( ) {
        // Writes one name=value pair per line. The proxy, cookie policy and timeout are not
        // included.
        StringBuffer buffer = new StringBuffer( );
        buffer.append( "titleStyle=" + titleStyle + "\n" );
        buffer.append( "sentenceStyle=" + sentenceStyle + "\n" );
        buffer.append( "shouldSpanTags=" + shouldSpanTags + "\n" );
        buffer.append( "twoPass=" + twoPass + "\n" );
        buffer.append( "highilghtTitles=" + highlightTitles + "\n" );
        buffer.append( "fuzzyCharCount=" + fuzzyCharCount + "\n" );
        buffer.append( "cookieList="+cookieList + "\n");
        buffer.append( "honorAnchor=" + honorAnchor + "\n" );
        buffer.append( "checkReplace=" + checkReplace + "\n" );
        buffer.append( "automaticallyFollowRedirect=" + automaticallyFollowRedirect + "\n" );
        buffer.append( "performSearchWithinDocument=" + performSearchWithinDocument + "\n" );
        buffer.append( "performDefaultQuestionHighlight=" + performDefaultQuestionHighlight + "\n" );
        buffer.append( "highlightedContentSourceTypes=" + highlightedContentSourceTypes + "\n" );
        
        return( buffer.toString( ) );
    }
}
