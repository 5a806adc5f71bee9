package com.renrevia.content.javahttp;

import com.renrevia.config.models.XMLSerializable;
import com.renrevia.util.xml.Node;

import java.io.Serializable;

/**
 *
 * This class implements a regular expression rule.
 */
public class RegexRule implements IConfigConstants, Serializable , XMLSerializable {
   static {
       new String("$Id: RegexRule.java 42649 2012-06-18 16:26:55Z dev.one@corp.example $");
   }

   private static final long serialVersionUID = 8100L;

   /** Does this RegexRule represent a global URL rule. */
   public boolean genericRule = false;

   /** The regular expression rule */
   public String pattern;

   /** Should allow the URL */
   public boolean allow;
   
   /**
    * -1 means no index was set; toXMLNode writes the index attribute only when it is not -1.
    */
   public int index = -1;
   /**
    * Returns whether this is a global rule. A GlobalRule is one which applies
    * to all configured collections.
    */
   public boolean isGlobalRule() {
      return genericRule;
   }

   public void setGlobal(boolean value) {
      genericRule = value;
   }
   /**
    * Accessor method to determine if pattern should allow the URL
    * indicated by the given url string.
    */
   public boolean isAllowPattern() {
      return allow;
   }

   /**
    * Accessor method to determine if pattern should be reject the URL
    * indicated by the given url string.
    */
   public boolean isRejectPattern() {
      return !allow;
   }

   /**
    * Returns the pattern represented by this RegexRule.
    */
   public String getPattern() {
      return pattern;
   }
   
   /**
    * Sets the pattern represented by this RegexRule.
    */
   public void setPattern(String pattern) {
      this.pattern = pattern;
   }
   
   /**
    * Returns the index represented by this RegexRule.
    */
   public int getIndex() {
      return index;
   }
   
   /**
    * set the index for the rule.
    */
   public void setIndex(int i) {
      index = i;
   }
   
   /** 
   * This class implements a regular expression rule.
   *
   * @param pattern   the regular expression pattern
   * @param allow     should we explicitly allow URLs
   */
   public RegexRule(String pattern, boolean allow) {
      this.pattern = pattern;
      this.allow = allow;
   }

   /***
    * Make this object safe to use multithreaded
    **/
   public RegexRule deepClone() {
      // The copy does not carry the index, so a cloned rule serializes without its index
      // attribute.
      RegexRule rule = new RegexRule(pattern, allow);
      rule.genericRule = genericRule;

      return rule;
   }

    public String toXML() {
        return toXMLNode().toString();
    }

    public Node toXMLNode() {
        // The element names written here (pattern, allow, genericRule) are the same keys
        // RegexRuleController reads back.
        Node urlCheckNode = new Node("url-checks");
        if(getIndex() != -1){
            urlCheckNode.putAttribute("index", String.valueOf(index));
        }
        Node patternNode = new Node("pattern");
        patternNode.setText(getPattern());
        Node allowNode = new Node("allow");
        allowNode.setText(String.valueOf(allow));
        urlCheckNode.addChild(patternNode);
        urlCheckNode.addChild(allowNode);
        //set the genericRule node only if the rule applies to all collections
        if(genericRule) {
            Node genericRuleNode = new Node("genericRule");
            genericRuleNode.setText(String.valueOf(genericRule));
            urlCheckNode.addChild(genericRuleNode);
        }
        return urlCheckNode;
    }
}
