package com.renrevia.util;

import com.renrevia.util.regex.BoolRegex;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.XMLUtil;

import gnu.trove.THashMap;
import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntIterator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** A utility class for keeping information on Properties/Settings in the 
 *  application.  It supports storing the name, description, and default
 *  values of each Setting, as well as the current value of the Setting.
 *  Because of limitations of Java Bean conventions, some of the settings
 *  are not JavaBean properties (such as defaults and such).
 */

public class Setting implements Cloneable, Serializable
{
   private static final long serialVersionUID = 8100L;
   private static String BAD_XML_TYPE = "UNKNOWN_SETTING_DATA_TYPE";

   
   /** Object used to validate setting values.  The cause of the last
    *  failed validation is kept in <code>error</code>.
    */
   public static abstract class Validator
   {
      /**
       * Implementations record the cause of a failure in error; it is not cleared on success, so
       * it keeps the last failure.
       */
      public abstract boolean isValid(Object o);
      public Object error;
   }
   
   /**
    * An implementation of the Validator interface for Strings
    * that should be valid Java regular expressions.
    */
   public static final class RegexpValidator extends Validator
   {
      /**
       * Determine if the object is actually a valid Java regular expression.
       * 
       * @param o the value to validate.
       * @return validation result.
       */
      public boolean isValid(Object o)
      {
         try {
            // A non-String value fails the cast, and that ClassCastException is recorded as the
            // error and reported as invalid.
            Pattern.compile((String) o);
            return true;
         } catch (Exception e) {
            this.error = e;
            return false;
         }
      }
   }

   /**
    * An implementation of the Validator interface for Strings
    * that should be valid BoolRegex expressions
    */
   public static final class BoolRegexpValidator extends Validator
   {
      /**
       * Determine if the object is actually a valid BoolRegex
       * expression
       * 
       * @param o the value to validate
       * @return validation result
       */
      public boolean isValid(Object o)
      {
         try {
           // Same rule as RegexpValidator: any exception, including a failed cast, marks the value
           // invalid.
           BoolRegex.fromString((String)o, false);
           return true;
         }
         catch (Exception e) {
           this.error = e;
           return false;
         }
      }
   }

   /** The ID field should uniquely represent the setting when string properties
    *  are used.
    */
   protected String id;
   /** The name of the setting */
   protected String name;
   /** A verbose description of the setting semantics.  For non-advanced
    *  settings, this should be translatable.*/
   protected String description;
   /** The current value for the setting. */
   protected Object value;
   /** A flag to indicate whether the setting is considered advanced. */
   protected boolean advanced;
   /** A flag to indicate whether the setting is considered editable. */
   protected boolean editable;
   
   /** The set of allowed values for this Setting. */
   protected List listValues;
   protected boolean multiSelect;
   /** The Java class for the Setting */
   protected Class type;
   /** The default value for this setting. */
   protected Object defaultValue;
   /** The minimum acceptable value for this setting.  This is used
    *  for numeric settings. */
   protected double min;
   /** The maximum acceptable value for this setting. */
   protected double max;
   /**
    * Ordering uses id only, but equals is not overridden, so two entries with equal ids compare as
    * 0 yet are not equal.
    */
   public static class IdDisplayValue implements Comparable {
     public String id;
     public String displayValue; 

     public IdDisplayValue(String id, String displayValue)
     {
        this.id           = id;
        this.displayValue = displayValue;  
     }
     
     public String toString() {return displayValue;}
     
     // compare ids
     public int compareTo(Object pObject) {
       IdDisplayValue idDisplayValue = (IdDisplayValue)pObject;
       return (id.compareTo(idDisplayValue.id));
     }
     
     
   }
    
   /** A flag indicating whether the setting should be hidden within the GUI */
   protected boolean hidden;
   /** The position for grouping settings within tab pages */
   protected int layoutPosition = -1;
   /** Indicates whether entries in list values are order-dependent */
   protected boolean orderDependent = true;
   /** Whether entering the empty list as a value is allowed */
   protected boolean emptyEntryOK = false;
   /** A validator for values of this setting */
   protected Validator validator;
   
   
   
   /**
    * Create a new setting with the specified parameters.
    * 
    * @param id the setting id.
    * @param name the setting name.
    * @param description the description of the setting.
    * @param advanced flag determining whether the setting is an advanced
    *                 setting.
    * @param type the object type of the setting.  Generally, this will be 
    *             one of String, Integer, Float, Boolean, Long, Double,
    *             List, or Properties.
    * @param defaultVal the default value of the setting.
    * @param value the current value of the setting.
    */
   public Setting(String id, String name, String description, boolean advanced,
                  Class type, Object defaultVal, Object value)
   {
      // min and max default to the full double range, so no numeric bound applies until one is
      // set.
      this(name, description, value, advanced, type, defaultVal,
           null, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
      setId(id); 
   }
   
   /**
    * Create a new setting with the specified parameters.
    * 
    * @param name the setting name.
    * @param description the description of the setting.
    * @param value the current value of the setting.
    * @param advanced flag determining whether the setting is an advanced
    *                 setting.
    * @param type the object type of the setting.  Generally, this will be 
    *             one of String, Integer, Float, Boolean, Long, Double,
    *             List, or Properties.
    * @param defaultVal the default value of the setting.
    * @param list The set of allowed values for the setting.
    * @param min the minimum value for a numeric setting.
    * @param max the maximum value for a numeric setting.
    */

   public Setting(String name, String description, Object value, boolean advanced,
                  Class type, Object defaultVal, List list, double min, double max)
   {
      setName(name);
      setDescription(description);
      // The default must be set before the value: setValue converts List entries using the types
      // in the default list, and rejects any List value when there is no List default.
      setDefault(defaultVal);
      // The result of setValue is ignored here, so a list value that fails conversion or
      // validation leaves value null without any error.
      setValue(value);
      setAdvanced(advanced); 
      setType(type);
      setListValues(list);
      setMin(min);
      setMax(max); 	
   }
   

   /**
    * Clone method
    * 
    * @return a copy of the object.
    */
   public Object clone() 
   {
      try {
         // Fields other than listValues, value and defaultValue are shared with the original,
         // including the validator and its last error.
         Setting s = (Setting)super.clone();
         
         //create new list
         if (s.listValues != null) {
             // A fresh list is needed so that replacing cloned entries below does not alter the
             // original's list.
             s.listValues = new ArrayList(s.listValues);
            //clone list values too if they are PubliCloneable
            for (int i=0; i<s.listValues.size(); i++) {
               Object o = s.listValues.get(i);
               if (o instanceof PublicCloneable) {
                  s.listValues.set(i, ((PublicCloneable)o).clone());
               }
            }
         }
         
         //PublicCloneable clone value and default
         if ((s.value != null) && (s.value instanceof PublicCloneable))
            s.value = ((PublicCloneable)s.value).clone();
         if ((s.defaultValue != null) && (s.defaultValue instanceof PublicCloneable))
            s.defaultValue = ((PublicCloneable)s.defaultValue).clone();
         
         return s;
      }
      catch (CloneNotSupportedException e) {
         // Unreachable while Setting implements Cloneable; callers still get null rather than an
         // exception if that ever changes.
         return null;
      }
   }

   /** Returns the value of the ID property. */
   public String getId()
   {
      return id;
   }
   
   /** Returns the value of the name property. */
   public String getName()
   {
      return name;
   }

   /** Returns the value of the description property. */
   public String getDescription()
   {
      return description;
   }

   /** Returns the value of the value property. */
   public Object getValue()
   {
      return value;
   }

   /** Returns the value of the advanced property */
   public boolean getAdvanced()
   {
      return advanced;
   }

   /** Returns the value of the editable property */
   public boolean isEditable()
   {
      return editable;
   }
   
   /**
    * Returns true if the setting is supposed to be treated as a map of
    * settings to multiple values.
    */
   public boolean isMultiselect()
   {
      return multiSelect;
   }
   
   /**
    * Returns the data type for the setting.
    */
   public Class getType()
   {
      return type;
   }

   /** Returns the default value of the setting. */
   public Object getDefault()
   {
      return defaultValue;
   }

   /**
    * Returns the values for the List.  This is used to determine if a List
    * setting has a restricted number of values.  The List should be considered
    * immutable, but the call does not return a copy or clone for efficiency.
    */
   public List getListValues()
   {
      // The list is shared, not copied, so callers mutating it change the allowed values of this
      // setting and of any setting sharing the same list.
      return listValues;
   }
   
   /** Returns the minimum value for the Setting */
   public double getMin()
   {
      return min;
   }
   
   /** Returns the maximum value for the Setting */
   public double getMax()
   {
      return max;
   }
   
   /** Returns <code>true</code> if the Setting should be hidden. */
   public boolean isHidden()
   {
      return hidden;
   }
   
   /**
    * Returns the position for grouping settings.
    */
   public int getLayoutPosition()
   {
      return layoutPosition;
   }
   
   /** Indicates whether the order of entries in lists is important or not */
   public boolean getOrderDependent()
   {
      // The flag only matters for list settings; for any other default it reads as false whatever
      // was set.
      return (defaultValue instanceof List) ? orderDependent : false;
   }
   
   /** Indicates whether the empty list can be used as value. */
   public boolean getEmptyEntryOK()
   {
      // Likewise, the empty-list permission is reported false unless the default is a List.
      return (defaultValue instanceof List) ? emptyEntryOK : false;
   }
   
   /** Sets the ID value.  This method is provided to handle loading of 
     *  properties from a configuration file or database. */
   public void setId(String v)
   {
      this.id = v;
   }
   
   /** Sets the name value.  This method is provided to handle loading of 
     *  properties from a configuration file or database. */
    public void setName(String v)
   {
      this.name = v;
   }

   /** Sets the description value.  This method is provided for bean 
     * compliance. */
    public void setDescription(String v)
   {
      this.description = v;
   }

   /** Sets the advanced status. This method is provided for bean compliance */
    public void setAdvanced(boolean v)
   {
      this.advanced = v;
   }

   /**
    * Sets the editable flag status.
    *  
    * @param v whether to mark the setting as editable or not.
    */
   public void setIsEditable(boolean v)
   {
      this.editable = v;
   }
   
    /** Sets the multiSelect value.  This method is provided for bean 
     * compliance. */
    public void setIsMultiselect(boolean v)
   {
      this.multiSelect = v;
   }
    
   /**
    * Sets the type of the setting.
    * 
    * @param v the type of the setting.
    */
   public void setType(Class v)
   {
      this.type = v;
   }
   
   /**
    * Sets the default value of the setting.  Do not use this to set the
    * value of the setting.  Defaults should be constant, or at least
    * constant with respect to mutation of the setting value.  Otherwise,
    * you can get strange behaviors, for Setting objects shared among
    * multiple property files.
    * 
    * @param v the desired default value.
    */
   public void setDefault(Object v)
   {
      // The default is stored by reference; a clone copies it only when it is PublicCloneable.
      this.defaultValue = v;
   }

   /** Sets the allowed values for the setting.
    * 
    *  @param v the list of values.
    */
   public void setListValues(List v)
   {
      this.listValues = v;
   }
   
   /** Sets the minimum value for the Setting */
   public void setMin(double d)
   {
      this.min = d;
   }
   
   /** Sets the maximum value for the Setting */
   public void setMax(double d)
   {
      this.max = d;
   }
   
   /** Sets the hidden state for this setting */
   public void setIsHidden(boolean b)
   {
      this.hidden = b;
   }   
   
   /** Sets the flag indicating whether entries in List values are order
    *  dependent or not. */
   public void setOrderDependent(boolean b)
   {
      this.orderDependent = b; 
   }
   
   /** Sets the flag indicating whether the empty list is acceptable as
    *  value or not. */
   public void setEmptyEntryOK(boolean b)
   {
      this.emptyEntryOK = b;
   }
   
   /** Sets the validator of the setting values */
   public void setValidator(Validator v)
   {
      this.validator = v;
   }
 
   /** Sets the layout position for grouping */
   public void setLayoutPosition(int i)
   {
      this.layoutPosition = i;
   }
   
   /** Sets the value of the setting.  A List value is copied and its
    *  entries are converted into the type of the entries of the default
    *  list.  The value is then checked by the validator, if any.
    *  If the conversion or the validation fails, the value is not set
    *  and this method returns false.
    * 
    *  @return true if the check succeeded
    */
   public boolean setValue(Object v)
   {
      // When values for settings are supplied via string, they have to be 
      // converted into a suitable data type. If the default is a list,
      // and the user has supplied a list value, we will convert each
      // entry in that list to the types of those in default so operations
      // like intersect, substract, etc work. 
      if (v instanceof List) {
    	 // Work on a copy of the supplied list
    	 v = new ArrayList((List) v);
         // After this operation v has been converted to types of entries in default
    	 if (!convertListEntries((List) v)) {
    	    return false;
    	 }
      }
      
      // Validation sees the converted copy for lists, and the raw object otherwise.
      if ((validator != null) && (!validator.isValid(v))) {
         return false;
      }

      this.value = v;      
      return true;
   }
   
    /**
     * Returns the exception, error, or rejected data that caused
     * the property to be invalid.
     * 
     * @return the problem reported by the validator, or null if there
     * is no validator
     */
   public Object getValidatorError()
   {
      // The error returned is the validator's last failure, which can be from an earlier call that
      // has since been followed by a successful one.
      if (validator == null) return null;
      return validator.error;
   }
   
   /**
    *  Private method used to convert entries in l 
    */
   private boolean convertListEntries(List l)
   {
       Class c = null;
       if (this.defaultValue instanceof List) {
           List defList = (List) this.defaultValue;
           // An empty default list gives no entry type to convert to, so any list is accepted
           // unchanged.
           if (defList.size() == 0) return true; // cannot do type checking w/empty list
           // The first default entry fixes the target type; a null first entry throws
           // NullPointerException here.
           c = defList.get(0).getClass();
           for (int i = 0; i < l.size(); i++) {
    	      Object o = l.get(i);
              // Only String entries of another type are converted; other mismatched types are kept
              // as they are, and a null entry throws NullPointerException.
              if ( o.getClass() != c && 
                   o.getClass() == String.class ) {
                  // try to build the object of type c from the string
                  try {
                     String s = (String) o; 
                     // TODO: this list may need to expand over time as
                     // more primitive data types are added.
                     if (c == java.lang.Integer.class) {
                         // For example, with a default list of Integers, "42" becomes Integer 42,
                         // while "4.2" fails and rejects the whole value.
                         l.set(i, new Integer(s));
                     } else if (c == java.lang.Float.class) {
                         l.set(i, new Float(s));
                     } else if (c == java.lang.Double.class) {
                         l.set(i, new Double(s));
                     } else if (c == java.lang.Boolean.class) {
    	                 // new Boolean(s) never fails: any text other than "true", ignoring case,
    	                 // becomes false.
    	                 l.set(i, new Boolean(s));
                     }
                  } catch (Exception e) {
    			     // Conversion failed; reject the value.
                     return false;
    		      }
              }
           }
           return true;
    	}
       // Any List value is rejected when the default is not itself a List.
       return false;
   }
   
   /**
    * Returns the value for the node as interpreted by its 
    * value setting markup.
    *  
    * @param node the node to interpret.
    * @return the interpreted object.
    * @throws SettingException if the <code>Node</code> does not contain proper
    *                          XML markup to create a valid AuroraSettings
    *                          object.
    */
    public static Object getValueFromXML(Node node) throws SettingException
    {
       // Very simply, this converts the XML into serializable objects.
       String type = node.getAttribute("type");
       // A missing type attribute makes this throw NullPointerException instead of a
       // SettingException.
       if (type.equals("string")) {
          return node.getText();
       }
       else if (type.equals("boolean")) {
          return Boolean.valueOf(node.getText());
       }
       else if (type.equals("integer")) {
          return new Integer(node.getText());
       }
       else if (type.equals("float")) {
          return new Float(node.getText());
       }
       else if (type.equals("double")) {
          return new Double(node.getText());
       }
       else if (type.equals("long")) {
          return new Long(node.getText());
       }
       else if (type.equals("class")) {
          try {
             // Type "class" produces a new instance from the no-argument constructor, matching how
             // toXml writes unknown objects as their class name.
             return Class.forName(node.getText()).newInstance();
          }
          catch (Exception e) {
             throw new SettingException(e);
          }
       }
       else if (type.equals("list")) {
          ArrayList l = new ArrayList();
          Iterator i = node.children("setting").iterator();
          while (i.hasNext()) {
             Node child = (Node)i.next();
             l.add(getValueFromXML(child));
          }
          return l;
       }
       else if (type.equals("ruleset")) {
          Set s = new RuleSet();
          Iterator i = node.children("setting").iterator();
          while (i.hasNext()) {
             Node child = (Node)i.next();
             s.add(getValueFromXML(child));
          }
          return s;
       }
       else if (type.equals("intlist")) {
          TIntArrayList l = new TIntArrayList();
          Iterator i = node.children("setting").iterator();
          while (i.hasNext()) {
             Node child = (Node)i.next();
             // Every child must decode to an Integer; any other type throws ClassCastException,
             // not SettingException.
             l.add(((Integer) getValueFromXML(child)).intValue());
          }
          return l;
       }
       else if (type.equals("intset")) {
          TIntHashSet set = new TIntHashSet();
          Iterator i = node.children("setting").iterator();
          while (i.hasNext()) {
             Node child = (Node)i.next();
             set.add(((Integer) getValueFromXML(child)).intValue());
          }
          return set;
       }
       else if (type.equals("map") || type.equals("langlabels")) {
          Map map = (type.equals("map")) ?
                       (Map) new THashMap() :
                       (Map) new LanguageLabelMap();
          Iterator i = node.children("setting").iterator();
          while (i.hasNext()) {
             Node key = (Node)i.next();
             // Children are read as alternating key and value nodes; an odd number of children
             // throws NoSuchElementException from the iterator.
             Node value = (Node)i.next();
             map.put(getValueFromXML(key), getValueFromXML(value));
          }
          return map;
       }
       else if (type.equals("settingUser")) {
          try {
             return getSettingUserFromXml(node);
          }
          catch (Exception e) {
              throw new SettingException(e);
          }
       }

       // Something is very bad here!
       throw new SettingException("BAD_XML_TYPE", new Object[] {type});
    }
    
    /**
     * Creates an instance of the SettingUser class indicated by the node and
     * initializes it with the settings embedded in the node.
     * 
     * @param node the node to parse.
     * @return the SettingUser instance.
     * @throws SettingException if there is an error in reading the values
     *                          of the settings.
     * @throws IllegalAccessException if the class or its default constructor
     *                                is not accessible
     * @throws InstantiationException if the class is an interface, abstract,
     *                                or is lacking a default constructor
     * @throws ClassNotFoundException if the class is not available in the 
     *                                classpath
     */
    public static SettingUser getSettingUserFromXml(Node node)
       throws ClassNotFoundException, InstantiationException,
              IllegalAccessException, SettingException
    {
       // A missing class child throws NullPointerException if child returns null.
       String className = node.child("class").getText();
       
       // This may trow an exception!
       Class c = Class.forName(className);
       SettingUser settingUser = (SettingUser) c.newInstance();

       // Copy the settings into the property
       setSettings(node, settingUser);

       return settingUser;
    }

    /** Copies the configurations as described in the similarly
     *  formatted XML markup into the specified SettingUser class.
     *  
     *  @param node the XML node to use
     *  @param settingUser an instance of a SettingUser to receive the values
     */
    public static void setSettings(Node node, SettingUser settingUser) throws SettingException
    {
       List settingNodes = node.children("setting");

       for (int i=0; i<settingNodes.size(); i++) {
          Node n = (Node)settingNodes.get(i);
          Object v = Setting.getValueFromXML(n);
          // Each child is applied through the name attribute, while toXmlSettings writes each
          // setting's id into that attribute, so ids and names must agree for a round trip.
          settingUser.setSetting(n.getAttribute("name"), v);
       }
    }
    
    /**
     * Converts an arbitrary object into its XML representation as 
     * defined by its <code>SettingUser</code> implementation.
     * 
     * @param xml the reusable <code>StringBuffer</code> to write the markup
     *            into.
     * @param settingUser the object to convert.
     */
    public static void toXmlSettingUser(StringBuffer xml, SettingUser settingUser)
    {
       // write the class
       xml.append("<class>")
          .append(settingUser.getClass().getName())
          .append("</class>");

       // write the setting entries
       toXmlSettings(xml, settingUser);
    }
    
    /**
     * Converts the settings of a SettingUser object into 
     * its XML representation.
     * 
     * @param xml the reusable <code>StringBuffer</code> to write the markup
     *            into.
     * @param settingUser the object to convert.
     */
    public static void toXmlSettings(StringBuffer xml, SettingUser settingUser)
    {
       // Parse through the settings and write the value for each
       Setting[] settings = settingUser.getSettings();

       for (int i=0; i<settings.length; i++) {
          // Settings whose value is null produce no markup at all, so they are simply absent on
          // reading back.
          toXml(xml, settings[i].getId(), settings[i].getValue());
       }
    }
    
    /**
     * Converts an arbitrary Java object into its XML representation with the
     * specified key.  The key can be null if it the object represents a 
     * collection entry.
     * 
     * @param xml the reusable <code>StringBuffer</code> to write the markup
     *            into.
     * @param key the prepared key for the markup.
     * @param value the value to convert.
     */
    private static void toXml(StringBuffer xml, String key, Object value)
    {
       // Do nothing if the value is null
       if (value == null) return;

       // xlate IdDisplayValue object to id string
       if (value instanceof IdDisplayValue) {
         IdDisplayValue idDispValue = (IdDisplayValue)value;
         // Only the id survives, so reading back gives a plain String, not an IdDisplayValue.
         value = idDispValue.id; 
       } 
       
       if (key != null) {
          // The key is escaped here and escaped again in getStartTag, so characters such as '&'
          // end up double-escaped in the name attribute.
          key = XMLUtil.escapeXML(key);
       }
       
       if (value instanceof String) {
          xml.append(getAtomicXml("string", key, value));
       }
       else if (value instanceof Boolean) {
          xml.append(getAtomicXml("boolean", key, value));
       }
       else if (value instanceof Integer) {
          xml.append(getAtomicXml("integer", key, value));
       }
       else if (value instanceof Float) {
          xml.append(getAtomicXml("float", key, value));
       }
       else if (value instanceof Double) {
          xml.append(getAtomicXml("double", key, value));
       }
       else if (value instanceof Long) {
          xml.append(getAtomicXml("long", key, value));
       }
       else if (value instanceof TIntArrayList) {
          xml.append(getStartTag("intlist", key));
          TIntArrayList l = (TIntArrayList)value;
          for (int i=0; i<l.size(); i++) {
             toXml(xml, null, new Integer(l.get(i)));
          }
          // The tag name is ignored by getEndTag, so this still writes "</setting>" and the markup
          // stays well formed.
          xml.append(getEndTag("intset"));
       }
       else if (value instanceof TIntHashSet) {
          String tag = "intset";
          xml.append(getStartTag(tag, key));
          TIntHashSet l = (TIntHashSet)value;
          TIntIterator i = l.iterator();
          while(i.hasNext()) {
             toXml(xml, null, new Integer(i.next()));
          }
          xml.append(getEndTag(tag));
       }
       else if (value instanceof RuleSet) {
    	   String tag = "ruleset";
    	   xml.append(getStartTag(tag, key));
    	   RuleSet s = (RuleSet)value;
    	   Iterator i = s.iterator();
    	   while(i.hasNext()) {
    		   toXml(xml, null, i.next());
    	   }
    	   xml.append(getEndTag(tag));
       }
       else if (value instanceof List) {
          xml.append(getStartTag("list", key));
          List l = (List)value;
          for (int i=0; i<l.size(); i++) {
             toXml(xml, null, l.get(i));
          }
          xml.append(getEndTag("list"));
       }
       else if (value instanceof Map) {
          String tag = (value instanceof LanguageLabelMap) ?
                       "langlabels" :
                       "map";
          xml.append(getStartTag(tag, key));
          Map m = (Map)value;
          Iterator i = m.keySet().iterator();
          while (i.hasNext()) {
             Object k = i.next();
             Object v = m.get(k);
             // Each entry is written as key then value, matching the pairwise reading in
             // getValueFromXML; an entry with a null key or value is skipped whole to keep that pairing.
             if (k == null || v == null) continue;
             toXml(xml, null, k);
             toXml(xml, null, v);
          }
          xml.append(getEndTag(tag));
       }
       else if (value instanceof SettingUser) {
          xml.append(getStartTag("settingUser", key));
          Setting.toXmlSettingUser(xml, (SettingUser)value);
          xml.append(getEndTag("settingUser"));
       }
       else {
          // Unrecognised objects keep only their class name; reading back creates a fresh default
          // instance, losing their state.
          xml.append(getAtomicXml("class", key, 
                                  value.getClass().getName()));
       }
    }
    
    private static String getAtomicXml(String type, String key, Object value)
    {
       return getStartTag(type, key) +
              XMLUtil.escapeXML(value.toString()) +
              getEndTag(type);
    }
    
    private static String getStartTag(String type, String key)
    {
       if (key == null) {
          return "<setting type=\"" + type + "\">";
       }
       else {
          return "<setting type=\"" + type + 
                 "\" name = \"" + XMLUtil.escapeXML(key) + "\">";
       }
    }
    
    private static String getEndTag(String type)
    {
       // All types close with the same tag, so the type argument has no effect.
       return "</setting>";
    }
    
    /**
     * Compares the id and the value of the settings for equality.
     * 
     * @param o the object to compare.
     * @return comparison results.
     */
    public boolean equals(Object o)
    {
       if (!(o instanceof Setting)) return false;
       
       Setting setting = (Setting) o;

       // A null id on this setting throws NullPointerException; values are compared with equals,
       // with two nulls counting as equal.
       return this.id.equals(setting.id) &&
              ((this.value == null && setting.value == null) ||
               (this.value != null && setting.value != null &&
                this.value.equals(setting.value)));
    }
    
    /**
     * Generates a hashCode of the setting based on its id.
     * 
     * @return the hashcode of the object.
     */
    public int hashCode()
    {
       // Based on id only, consistent with equals since equal settings share an id; a null id
       // throws NullPointerException.
       return id.hashCode();
    }
    
    /**
     * Prints out the Setting as "[name=value]".
     * 
     * @return the formatted string of this setting.
     */ 
    public String toString()
    {
       return "[" + name + "=" + value + "]";
    }
}
