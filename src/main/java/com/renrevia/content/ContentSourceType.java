package com.renrevia.content;

import com.renrevia.config.Key;
import com.renrevia.util.IQEnum;

import java.util.List;

/**
 * Enumeration 
 * Add new content source types statically to the ContentSourceType.
 */
public class ContentSourceType extends IQEnum 
{
  static 
  {
    new String("$Id: ContentSourceType.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
  }

  private static final long serialVersionUID = 8100L;
 
  /**
   * Registers a content source type with its configuration key.
   * @param name the type name
   * @param configKey the configuration key of the type
   * @return the registered type
   */
  public static ContentSourceType add(String name, Key configKey)
  {
    ContentSourceType cst = (ContentSourceType) add(ContentSourceType.class, name);
    cst.configKey = configKey;
    return cst;
  }
  
  /**
   * decodes based on int id
   * @param id the type id
   * @return the matching type
   */
  public static ContentSourceType decode(int id) 
  { 
    return (ContentSourceType) decode(ContentSourceType.class, id); 
  }
  
  /**
   * decodes based on name
   * @param name the type name
   * @return the matching type
   */
  public static ContentSourceType decode(String name) 

  { 
    return (ContentSourceType) decode(ContentSourceType.class, name); 
  }
  
  /**
   * Returns every registered type, including those added by the optional custom class.
   */
  public static List getInstances() { return getInstances(ContentSourceType.class); }
  
  public String toString() {return name; }


  public Key getConfigKey() { return configKey; }

  
  // built-in content source types
  public static transient ContentSourceType HTTP = add("HTTP", new Key("content.http-config"));
  public static transient ContentSourceType FILE = add("FILE", new Key("content.file-config"));
  public static transient ContentSourceType DB = add("DB", new Key("content.db-config"));
  public static transient ContentSourceType SIEBEL = add("SIEBEL", new Key("content.siebel-config"));
  public static transient ContentSourceType IM = add("IM", new Key("content.im-config"));
  public static transient ContentSourceType VIGNETTE = add("VIGNETTE", new Key("content.vignette-config"));
  public static transient ContentSourceType INTERWOVEN = add("INTERWOVEN", new Key("content.interwoven-config"));
  public static transient ContentSourceType CUSTOM = add("CUSTOM", new Key("content.custom-config"));
  public static transient ContentSourceType IM_DISCUSSION = add("IM_DISCUSSION", new Key("content.im-discussion-config"));
	  
  protected Key configKey;  

  /**
   * This block runs after the built-in constants are set, so an optional CustomContentSourceType
   * class can add its own types on top. If the class is missing, only the built-ins exist.
   */
  static
  {
    try
    {
      Class.forName("com.renrevia.content.CustomContentSourceType");
    }
    catch (ClassNotFoundException ex)
    {
      // NO OP
    }
  }
  
  /**
   * Registers names already used by the static constants and prints the registry, as a manual
   * check.
   */
  public static void main(String[] args)
  {
    IQEnum a = add("HTTP", new Key("content.http-config"));
    IQEnum b = add("FILE", new Key("content.file-config"));
    IQEnum d = add("DB", new Key("content.db-config"));
    IQEnum e = add("SIEBEL", new Key("content.siebel-config"));
    IQEnum f = add("IM", new Key("content.im-config"));    
    
    System.out.println("a = " + a.toString());
    System.out.println("b = " + b.toString());
    System.out.println("d = " + d.toString());
    System.out.println("e = " + e.toString());
    System.out.println("f = " + f.toString());  
    System.out.println(getInstances());
  }
}
