/*
 * Holds one cookie as an XML node named "cookie": the name goes in a "name" attribute, the value
 * in the node text, and the domain and path in attributes when given. The constructors also keep
 * key, value, domain and path in fields, and each getter reads the matching attribute or text only
 * while its field is still null. toXMLNode builds a separate "cookies" node that carries only key,
 * value and an optional index, and toXML renders that node as a string.
 */
package com.renrevia.request;

import com.renrevia.util.xml.Node;

public class CookieWrapper extends Node implements INameConstants  
{	
	private static final long serialVersionUID = 8100L;
    private static final String cvsId = "$Id: CookieWrapper.java 42649 2012-06-18 16:26:55Z dev.user@company.example $";

	protected String key;
	protected String value;
	protected String domain;
	protected String path;
    protected boolean isNew = false;
	/**
	 * -1 means no index was set, and toXMLNode then leaves out the index attribute.
	 */
	protected int index = -1;

	public CookieWrapper(String name_, String value_,
						 String domain_)
	{
        super("cookie");
		 
		putAttribute("name", name_);
		// extract any whitespace
	    if ((domain_ != null) && (domain_ = domain_.trim()).length() > 0)
		    putAttribute("domain", domain_);

		setText(value_);

		key = name_;
		value = value_;
		domain = domain_;
		
	    if (value_ == null)
	        value_ = "";
	    if (domain_ == null)
	        domain_ = "";
	}

	public CookieWrapper(String name_, String value_,
						 String domain_, String path_)
	{
		this(name_, value_, domain_);

	    if (path_ != null)
	    {
	        putAttribute("path", path_);
	        path = path_;    
	    }
	}

    public void setNew()
    {
        isNew = true;
    }
    
    public boolean isNew()
    {
        return isNew;
    }
    
	public String getKey()
	{
		if (key == null)
			key = getAttribute("name");
		
		return key;
	}

	public String getValue()
	{
		if (value == null)
			value = getText();
		
		return value;
	}

	public String getDomain()
	{
		if (domain == null)
			domain = getAttribute("domain");
		
		return domain;
	}

	public String getPath()
	{
		if (path == null)
			path = getAttribute("path");
	
		return path;
	}
	
	public int getIndex() {
		return index;
	}
	public void setIndex(int i) {
		index = i;
	}
	
	@Override
	public String toString()
	{
		// For example, domain "example.com", path "/", name "sid" and value "42" give "[Domain:
		// (example.com, /) sid=42]"; a null path drops the ", /" part.
		return "[Domain: (" + getDomain() + ((getPath() != null) ? (", " + getPath()) : "") + ") " + getKey() + "=" + getValue() + "]";
	}

    /**
     * Convert object to an XML String
     * @return String value of the XML representation of object
     */
    public String toXML()
    {
    	return toXMLNode().toString();
    }
    
    /**
     * Converts object to a Node tree.
     * @return Node root node which represents the object
     */
    public Node toXMLNode() {    	
    	Node cookieNode = new Node("cookies");
    	
    	if (getIndex() != -1) {
    		cookieNode.putAttribute("index", String.valueOf(index));
    	}
    	
    	Node keyNode = new Node("key", getKey());
    	Node valueNode = new Node("value", getValue());
    	    	
    	cookieNode.addChild(keyNode);
    	cookieNode.addChild(valueNode);
    	
    	return cookieNode;
    }
}
