/*
 * Stores a user data object's state in one map of values keyed by string, offers typed accessors
 * over it, and turns the map to and from XML. Subclasses copy their own fields into the map in
 * saveLocalObjects, which toXML(dataStore) calls before writing. They rebuild those fields in
 * createLocalObjects, which fromXML calls after the parsed map replaces the old one. Each element
 * carries a type attribute naming a list, set, map, collection or the leaf's lowercased class
 * name, and reading maps that name back to a value. XMLMerger does a three-way merge of those maps
 * through MergeUtils, with a hook for keys merged by hand.
 */
package com.renrevia.userdata.impl;

import com.renrevia.userdata.Merger;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.find.AttributeType;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.XMLUtil;

import gnu.trove.THashMap;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
*
* This class serves as a base class for several UserDataObjects, it allows them to be saved as XML.
*
* The class keeps its values in Maps/Collections because these are easy to convert to/from XML.
*
**/

public abstract class XMLUserDataObject implements UserDataObject, Serializable {
   private static final long serialVersionUID = 8100L;
   /**
    * Message key passed to UserDataException when a value's class or an element's type attribute
    * has no XML mapping; PARSE_ERROR is used for any failure while reading.
    */
   private static final String BAD_DATATYPE = "USER_DATA_XML_UNKNOWN_DATA_TYPE";
   private static final String PARSE_ERROR = "USER_DATA_XML_PARSE_ERROR";

   /**
    * Use these special values to check up getIntValue(),
    * getLongValue() and getDoubleValue() results.
    **/
   public static final int UNSET_INT_VALUE = Integer.MIN_VALUE;
   public static final long UNSET_LONG_VALUE = Long.MIN_VALUE;
   /**
    * Double.MIN_VALUE is the smallest positive double, not the most negative one; setDoubleValue
    * treats exactly this value as unset.
    */
   public static final double UNSET_DOUBLE_VALUE = Double.MIN_VALUE;

   /**
    * All persisted state: keys are the strings given to the accessors, and values are Strings,
    * Numbers, Booleans, Dates or nested lists, sets and maps of these; a null value is stored but
    * skipped by toXML.
    */
   private Map _values;

   public XMLUserDataObject() {
      _values = new THashMap();
   }

   protected Map getValues() {
      // Returns a new top-level map, so callers can add or remove keys without touching this
      // object, but nested collections are still shared with it.
      return new THashMap(_values);
   }

   protected Set getKeys() {
      // Unlike getValues, returns the map's live key view, so removing a key through it removes
      // the value here.
      return _values.keySet();
   }

   protected abstract void createLocalObjects(UserDataStore dataStore)
      throws UserDataException;

   protected abstract void saveLocalObjects(UserDataStore dataStore)
      throws UserDataException;

   protected void copy(XMLUserDataObject other) {
      // Replaces other's map with a deep copy of this one; other's previous values are discarded
      // and this object is not changed.
      other._values = (Map) deepCopy(this._values);
   }

   /**
    * Rebuilds maps as HashMap, sets as HashSet and lists as ArrayList, recursing into their
    * elements; any other object, including Dates and collections that are neither list nor set, is
    * shared, not copied.
    */
   private Object deepCopy(Object o) {
      if (o instanceof Map) {
         Map map = new HashMap();
         for (Iterator i = ((Map) o).keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            map.put(key, deepCopy(((Map) o).get(key)));
         }
         return map;
      } else if (o instanceof Set) {
         Set set = new HashSet();
         for (Iterator i = ((Set) o).iterator(); i.hasNext();) {
            set.add(deepCopy(i.next()));
         }
         return set;
      } else if (o instanceof List) {
         List list = new ArrayList();
         for (int i = 0; i < ((List) o).size(); i++) {
            list.add(deepCopy(((List) o).get(i)));
         }
         return list;
      } else {
         // primitives and Strings fall into this category.
         return o;
      }
   }

   /**
    * Loads the object from the given XML reader.
    * @param reader how to read the object.
    * @param dataStore the user data store this object is in.
    * @throws UserDataException if it encounters a problem.
    */
   public void load(Reader reader, UserDataStore dataStore)
      throws UserDataException
   {
      fromXML(reader, dataStore);
   }

   /**
    * Saves the object as XML to the given writer.
    * @param writer how to write the object.
    * @param dataStore the user data store this object is in.
    * @throws UserDataException if it encounters a problem.
    */
   public void save(Writer writer, UserDataStore dataStore)
      throws UserDataException
   {
      PrintWriter pw = new PrintWriter(writer);
      // Writes the document followed by one newline; closing the PrintWriter also closes the
      // caller's writer.
      pw.print(toXML(dataStore) + '\n');
      pw.flush();
      pw.close();
   }

   /**
    * Loads the object from the given UTF-8 encoded XML stream.
    * @param inputStream the object bytes.
    * @param dataStore the user data store this object is in.
    * @throws UserDataException if any errors are encountered during the load.
    */
   public void loadTransient(InputStream inputStream, UserDataStore dataStore)
      throws UserDataException {
      try {
         // Any exception, including a UserDataException from parsing, is wrapped in a new
         // UserDataException with it as cause.
         load(new InputStreamReader(inputStream, "UTF-8"), dataStore);
      } catch (Exception e) {
         throw new UserDataException(e);
      }
   }

   /**
    * Saves the object as UTF-8 encoded XML to the given stream.
    * @param outputStream where the object bytes are written.
    * @param dataStore the user data store this object is in.
    * @throws UserDataException if any errors are encountered during the save.
    */
   public void saveTransient(OutputStream outputStream, UserDataStore dataStore)
      throws UserDataException {
      try {
         // Unlike loadTransient, the wrapping exception keeps only the failure's message, not the
         // exception itself.
         save(new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8")), dataStore);
      } catch (Exception e) {
         throw new UserDataException(e.getMessage());
      }
   }

   /**
    * Inner, not static, class, so each instance belongs to an enclosing object; being nested, it
    * can read and replace the private value maps of all three inputs and of the result.
    */
   public class XMLMerger implements Merger {
      protected XMLMerger() {
      }

      /**
       * Hook for subclasses: returns finished values for keys they merge themselves. This default
       * claims no keys, so everything goes through MergeUtils.
       */
      public Map specialMerge(XMLUserDataObject local, XMLUserDataObject latest, XMLUserDataObject base)
         throws UserDataException
      {
         return new THashMap();
      }

      public UserDataObject merge(UserDataStore dataStore, UserDataObject local, UserDataObject latest, UserDataObject base)
         throws UserDataException {
         // The result starts as a fresh object from the store at local's path; its map is
         // overwritten below.
         XMLUserDataObject merged = (XMLUserDataObject) dataStore.create(dataStore.getPath(local));

         try {
            XMLUserDataObject lc = (XMLUserDataObject) local;
            XMLUserDataObject lt = (XMLUserDataObject) latest;
            XMLUserDataObject b = (XMLUserDataObject) base;

            // Copies are taken because the special keys are removed next, and the inputs must keep
            // their values.
            Map lcMap = new THashMap(lc._values);
            Map ltMap = new THashMap(lt._values);
            Map bMap = new THashMap(b._values);

            Map special = specialMerge(lc, lt, b);
            // Keys claimed by specialMerge are dropped from all three maps so MergeUtils never
            // sees them, then restored from special after the merge; e.g. if special holds k, the
            // merged k is always special's value.
            for (Iterator i = special.keySet().iterator(); i.hasNext();) {
               Object o = i.next();
               lcMap.remove(o);
               ltMap.remove(o);
               bMap.remove(o);
            }

            merged._values = MergeUtils.merge(lcMap, ltMap, bMap);
            merged._values.putAll(special);
            // Subclass fields of the result are rebuilt only after its map is complete.
            merged.createLocalObjects(dataStore);
         } catch (MergeException e) {
            // When MergeUtils throws MergeException, the caller gets null rather than a partial
            // object.
            return null;
         }
         return merged;
      }
   }

   public Merger getMerger() {
      // A new merger bound to this instance on each call.
      return new XMLMerger();
   }

   public boolean equivalentTo(UserDataObject other)
      throws UserDataException {
      // Compares the top-level maps with equals, so nested values match only if their own equals
      // agree; other must be an XMLUserDataObject or the cast throws.
      return this._values.equals(((XMLUserDataObject) other)._values);
   }

   public boolean equivalentToDeep(UserDataObject other)
      throws UserDataException {
      return true;
   }

   /****************************
    * set/get value accessors
    ****************************/

   protected void setValue(String key, Object value) {
      this._values.put(key, value);
   }

   protected void unsetValue(String key) {
      this._values.remove(key);
   }

   /**
    * False both when the key is missing and when it maps to null.
    */
   protected boolean isValueSet(String key) {
      return getValue(key) != null;
   }

   protected Object getValue(String key) {
      return this._values.get(key);
   }

   protected String getStringValue(String key) {
      // Typed getters cast the stored object, so they throw ClassCastException if the key holds
      // another type; numbers read from XML come back as the class named in their type attribute,
      // e.g. a value written as long is a Long.
      return (String) getValue(key);
   }

   protected Date getDateValue(String key) {
      return (Date) getValue(key);
   }

   protected boolean getBooleanValue(String key) {
      Boolean value = (Boolean) getValue(key);
      // An unset key reads as false, the same as a stored false.
      return (value == null ? false : value.booleanValue());
   }

   protected double getDoubleValue(String key) {
      Double value = (Double) getValue(key);
      // Unset numbers read as the UNSET markers, so callers must compare against them rather than
      // zero.
      return (value == null ? UNSET_DOUBLE_VALUE : value.doubleValue());
   }

   protected int getIntValue(String key) {
      Integer value = (Integer) getValue(key);
      return (value == null ? UNSET_INT_VALUE : value.intValue());
   }

   protected long getLongValue(String key) {
      Long value = (Long) getValue(key);
      return (value == null ? UNSET_LONG_VALUE : value.longValue());
   }

   protected void setBooleanValue(String key, boolean value) {
      // Autoboxed to a Boolean; unlike the numeric setters there is no unset marker, so false is
      // stored as a value.
      this._values.put(key, value);
   }

   protected void setDoubleValue(String key, double value) {
      // Storing the marker removes the key, so getDoubleValue returns the marker again;
      // setIntValue does the same with UNSET_INT_VALUE.
      if (value == UNSET_DOUBLE_VALUE) {
         this._values.remove(key);
      } else {
         this._values.put(key, new Double(value));
      }
   }

   protected void setIntValue(String key, int value) {
      if (value != UNSET_INT_VALUE) {
         this._values.put(key, new Integer(value));
      } else {
         unsetValue(key);
      }
   }

   protected void addItem(String key, Object value) {
      // First use creates an ArrayList, so duplicates are kept; addSetItem differs only in
      // creating a HashSet. A key already holding a non-collection makes the cast throw.
      Collection c = (Collection) getValue(key);
      if (c == null) {
         c = new ArrayList();
         setValue(key, c);
      }
      c.add(value);
   }

   protected void addSetItem(String key, Object value) {
      Collection c = (Collection) getValue(key);
      if (c == null) {
         c = new HashSet();
         setValue(key, c);
      }
      c.add(value);
   }

   protected void deleteItem(String key, Object value) {
      Collection c = (Collection) getValue(key);
      // Does nothing if the key is unset; for a list only the first equal element is removed.
      if (c != null) {
         c.remove(value);
      }
   }

   protected Object getMapItem(String key, String subkey) {
      Map map = (Map) getValue(key);
      return (map == null ? null : map.get(subkey));
   }

   protected void putMapItem(String key, String subkey, Object value) {
      // The nested map is created on first put; getMapItem and removeMapItem treat a missing map
      // as empty.
      Map map = (Map) getValue(key);
      if (map == null) {
         map = new HashMap();
         setValue(key, map);
      }
      map.put(subkey, value);
   }

   protected void removeMapItem(String key, String subkey) {
      Map map = (Map) getValue(key);
      if (map != null) {
         map.remove(subkey);
      }
   }

   protected boolean hasItem(String key, Object value) {
      Collection c = (Collection) getValue(key);
      return c == null ? false : c.contains(value);
   }

   /************************
    * XML Methods
    ************************/
   public String toXML(UserDataStore dataStore)
      throws UserDataException {
      // Lets the subclass push its fields into the map first; toXML() without a store skips this
      // and writes the map as it stands.
      saveLocalObjects(dataStore);
      StringBuffer xml = new StringBuffer();
      xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
      xml.append("<!--\n");
      xml.append("    DO NOT MODIFY THIS FILE, IT IS GENERATED PROGRAMATICALLY!\n");
      xml.append("-->\n");
      toXML(xml, "UserDataObject", _values, 0);

      return xml.toString();
   }

   public String toXML()
      throws UserDataException {
      StringBuffer xml = new StringBuffer();
      xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
      xml.append("<!--\n");
      xml.append("    DO NOT MODIFY THIS FILE, IT IS GENERATED PROGRAMATICALLY!\n");
      xml.append("-->\n");
      toXML(xml, "UserDataObject", _values, 0);

      return xml.toString();
   }

   /**
    * Writes value as an element named label, recursing into containers with depth+1; a null value
    * writes nothing, which is why the map reader allows a key without a value. For {"a"->"b"} at
    * depth 0, the key and value lines are indented three spaces and the closing map tag sits on
    * its own line.
    */
   private void toXML(StringBuffer xml, String label, Object value, int depth)
      throws UserDataException {
      if (value == null) return;

      String type = null;
      // Container checks run before the class-name rule, with List and Set checked before Map and
      // Collection. For leaves the name after the last dot is lowercased, e.g. class
      // java.lang.Integer gives integer, which fromXML reads back.
      if (value instanceof List) type = "list";
      else if (value instanceof Set) type = "set";
      else if (value instanceof Map) type = "map";
      else if (value instanceof Collection) type = "collection";
      else {
         type = value.getClass().toString();
         int pos = type.lastIndexOf('.');
         if (pos >= -1) type = type.substring(pos + 1).toLowerCase();
      }

      indent(xml, depth);
      xml.append('<').append(label).append(" type=\"").append(type).append("\">");

      // Leaves end on the same line as their opening tag; only containers set this flag, which
      // puts the closing tag on its own indented line.
      boolean needsFinalIndent = false;
      if (value instanceof String) {
         // Only string text is escaped; numbers and booleans use toString, and dates use the
         // shared DATE format that fromXML parses.
         xml.append(XMLUtil.escapeXML((String) value));
      } else if (value instanceof Number || value instanceof Boolean) {
         xml.append(value.toString());
      } else if (value instanceof Date) {
         xml.append(AttributeType.DATE.formatDate((Date)value));
      } else if (value instanceof Collection) {
         needsFinalIndent = true;
         Collection collection = (Collection) value;
         for (Iterator it = collection.iterator(); it.hasNext();) {
            toXML(xml, "value", it.next(), depth + 1);
         }
      } else if (value instanceof Map) {
         needsFinalIndent = true;
         Map map = (Map) value;
         for (Iterator it = map.keySet().iterator(); it.hasNext();) {
            Object key = it.next();
            Object mapvalue = map.get(key);
            toXML(xml, "key", key, depth + 1);
            // An XML_DATA value is appended unescaped inside a value of type xml, so it must
            // already be markup; the reader takes its first child element.
            if (!key.equals("XML_DATA")) {
               toXML(xml, "value", mapvalue, depth + 1);
            }
            else {
               if (key.equals("CORRECT_DATA")) {
                  xml.append("\n   <value type=\"string\">");
                  xml.append(mapvalue);
                  xml.append("   </value>");
               }
               else {
                  xml.append("\n   <value type=\"xml\">");
                  xml.append(mapvalue);
                  xml.append("   </value>");
               }
            }
         }
      } else {
         // Any other leaf class stops the whole write with BAD_DATATYPE.
         throw new UserDataException(BAD_DATATYPE, value.getClass());
      }

      if (needsFinalIndent) indent(xml, depth);
      xml.append("</").append(label).append('>');
   }

   private void indent(StringBuffer xml, int depth) {
      xml.append("\n");
      for (int i = 0; i < depth; i++) {
         xml.append("   ");
      }
   }


   public void fromXML(Reader xml, UserDataStore dataStore)
      throws UserDataException {
      try {
         NodeBuilder nb = new NodeBuilder();
         // The parsed root must be a map element, and the new map replaces all previous values
         // before createLocalObjects runs; any failure, including one from that hook, is printed
         // and rethrown as PARSE_ERROR.
         Node root = (Node) nb.process(xml);
         _values = (Map) fromXML(root);
         createLocalObjects(dataStore);
      } catch (Exception e) {
         e.printStackTrace();
         throw new UserDataException(PARSE_ERROR, e);
      }
   }


   private static Object fromXML(Node node)
      throws UserDataException {
      // The type attribute is compared in lower case, so Integer and integer both parse; numeric
      // and boolean text is trimmed first, and unparsable numeric text throws
      // NumberFormatException.
      String type = node.getAttribute("type").toLowerCase();
      if (type.equals("string")) {
         // An empty string is written as an element without text, which reads as null here.
         String text = node.getText();
         return text == null ? "" : text.trim();
      } else if (type.equals("xml"))  {
         List c=node.getChildren();
         if (c!=null && c.size()>0){
            Node n=(Node)c.get(0);
            // Returns the first child element as text from toString(true); other children are
            // ignored, and no children gives an empty string.
            return n.toString(true);
         }
         return "";
      } else if( type.equals("double")) {
         return new Double(node.getText().trim()).doubleValue();
      } else if (type.equals("float")) {
         return new Float(node.getText().trim()).floatValue();
      } else if (type.equals("long")) {
         return new Long(node.getText().trim()).longValue();
      } else if (type.equals("integer")) {
         return new Integer(node.getText().trim()).intValue();
      } else if (type.equals("boolean")) {
         return Boolean.valueOf(node.getText().trim()).booleanValue();
      } else if (type.equals("date")){
         return AttributeType.DATE.parseDate(node.getText().trim());
      } else if (type.endsWith("list") || type.endsWith("set") || type.endsWith("collection")) {
         List children = node.getChildren();
         int len = children.size();
         Collection collection = null;
         if (type.endsWith("set")) {
            collection = new HashSet(len);
         } else {
            collection = new ArrayList(len);
         }

         for (Iterator i = children.iterator(); i.hasNext();) {
            collection.add(fromXML((Node) i.next()));
         }
         return collection;
      } else if (type.endsWith("map")) {
         List children = node.getChildren();
         //Converts the List to a map
         int len = children.size();
         // Children alternate key and value, hence about half the count as entries. A value is
         // consumed only if the next child is named value; e.g. children key a, key b, value c
         // give {a=null, b=c}, restoring a null that toXML skipped.
         Map map = new HashMap(len / 2 + 1);
         //Its important to define this value, since we can have maps without a value
         //associated with the key
         for (int i = 0; i < len; i++) {
            Object key = fromXML((Node) children.get(i));
            Object value = null;

            if (i < len - 1) {
               Node valueNode = (Node) children.get(i + 1);
               if (valueNode.getName().equalsIgnoreCase("value")) {
                  // CORRECT_DATA values are kept as the element's raw text, neither converted nor
                  // trimmed.
                  if (key.equals("CORRECT_DATA"))
                     value = valueNode.getText();
                  else
                     value = fromXML(valueNode);
                  i++;
               }
            }

            map.put(key, value);
         }

         return map;
      }

      // Reached for any type name not handled above, such as a leaf class with no reader.
      throw new UserDataException(BAD_DATATYPE, type);
   }
}
