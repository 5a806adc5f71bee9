/*
 * Base class for ontology user-data objects that stores OntologyAttribute values in a sparse map
 * omitting default values. It lazily interns the name into an id and the attribute values into an
 * id array indexed by attribute id. equivalentTo compares attributes with defaults filled in,
 * compares uuid-list attributes as sets and compares IML text with parsed expressions. The
 * superclass-typed merge runs the subclass merge and then merges attributes and id. The local text
 * format is a count line followed by one "name<TAB>value" line per stored attribute.
 */
package com.renrevia.dictionary.ontology.userdata;

import com.renrevia.dictionary.ontology.OntologyAttribute;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyStrings;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.SimpleDomainDataObject;
import com.renrevia.userdata.find.UserDataAttribute;
import com.renrevia.userdata.impl.MergeException;
import com.renrevia.userdata.impl.MergeUtils;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public abstract class OntologyDataEntity extends SimpleDomainDataObject {
  private static final String __ident = "$Revision: 1.3.2.8 $";

  /**
   * -1 means not yet computed; getId then interns the name with the subclass's entity type.
   */
  private int _id = -1;

  private Map _attributes;
  /**
   * Interned value ids indexed by attribute id; null means stale, and every path that changes the
   * attribute map resets it.
   */
  protected int[] _attributeIDs;

  protected OntologyDataEntity(String name, String type) {
    this("", name, type);
  }

  protected OntologyDataEntity(String uuid, String name, String type) {
    this(uuid, name, type, null);
  }

  protected OntologyDataEntity(String uuid, String name, String type, Domain domain) {
    super(uuid, name, type, domain);
    _attributes = new THashMap();
  }

  protected abstract int getEntityType();

  public void setId(int id) {
    _id = id;
  }

  public int getId() throws OntologyException {
    if (_id == -1) {
      _id = OntologyStrings.put(getName(), getEntityType());
    }
    return _id;
  }

  public boolean equivalentTo(UserDataObject obj) {
    if (!super.equivalentTo(obj)) {
      return false;
    }
    OntologyDataEntity other = (OntologyDataEntity)obj;
    Map thisAttr = _attributes;
    Map thatAttr = other._attributes;
    // The union of keys means an attribute set on only one side is compared against the default on
    // the other.
    Set allAttr = new HashSet();
    allAttr.addAll(thisAttr.keySet());
    allAttr.addAll(thatAttr.keySet());
    Iterator iter = allAttr.iterator();
    while (iter.hasNext()) {
      OntologyAttribute attr = (OntologyAttribute)iter.next();
      Object thisAttrVal = thisAttr.get(attr);
      Object thatAttrVal = thatAttr.get(attr);
      if (thisAttrVal == null) {
        thisAttrVal = attr.getDefault();
      }
      if (thatAttrVal == null) {
        thatAttrVal = attr.getDefault();
      }
      // These attributes hold ';'-separated uuid strings and are compared ignoring order.
      if (attr == OntologyAttribute.SYNSETS || attr == OntologyAttribute.CLUSTERS) {
        String thisAttrValue = (String)thisAttrVal;
        String thatAttrValue = (String)thatAttrVal;
        if (!equivalentUuidLists(thisAttrValue, thatAttrValue)) {
          return false;
        }
      } else {
        if (!MergeUtils.equals(thisAttrVal, thatAttrVal)) {
          // Handles only a raw string on this side against a parsed expression on the other: the
          // string is parsed and the two are compared by their string forms.
          if (thisAttrVal instanceof String && thatAttrVal instanceof IMLExpression) {
            try {
              IMLExpression e1 = IMLExpression.fromString((String)thisAttrVal);
              IMLExpression e2 = (IMLExpression)thatAttrVal;
              // A match moves on to compare the remaining attributes.
              if (!e1.toString().equals(e2.toString())) {
                return false;
              }
              continue;
            } catch (Exception e) {
              // A parse failure counts as not equivalent.
              return false;
            }
          }
          return false;
        }
      }
    }
    return true;
  }

  private boolean equivalentUuidLists(String str1, String str2) {
    // The length check runs before the set comparison, so "a;a" against "a" (lengths 3 and 1) is
    // unequal even though both give the set {a}.
    if (str1.length() != str2.length()) {
      return false;
    }
    Set s1 = new TreeSet();
    StringTokenizer st = new StringTokenizer(str1, ";");
    while (st.hasMoreTokens()) {
      s1.add(st.nextToken());
    }
    Set s2 = new TreeSet();
    st = new StringTokenizer(str2, ";");
    while (st.hasMoreTokens()) {
      s2.add(st.nextToken());
    }
    return s1.equals(s2);
  }

  protected abstract void merge(OntologyDataEntity l, OntologyDataEntity s, OntologyDataEntity b) throws MergeException;

  protected void merge(SimpleDomainDataObject localO, SimpleDomainDataObject latestO, SimpleDomainDataObject baseO) throws MergeException {
    OntologyDataEntity l = (OntologyDataEntity)localO;
    OntologyDataEntity s = (OntologyDataEntity)latestO;
    OntologyDataEntity b = (OntologyDataEntity)baseO;
    // The subclass merges its own state first; the id cache is then cleared because the attribute
    // map is replaced.
    merge(l, s, b);
    _attributeIDs = null;
    _attributes = MergeUtils.merge(l._attributes, s._attributes, b._attributes);
    _id = MergeUtils.merge(l._id, s._id, b._id);
  }

  public void setAttribute(OntologyAttribute attr, Object value) {
    _attributeIDs = null;
    // Storing the default counts as removal, which keeps the map sparse and means saveLocalData
    // writes only non-default values.
    if (value == null || value.equals(attr.getDefault())) {
      _attributes.remove(attr);
    } else {
      _attributes.put(attr, value);
    }
  }

  public Object getAttributeValue(UserDataAttribute attr) throws UserDataException {
    if (attr instanceof OntologyAttribute) {
      Object value = _attributes.get(attr);
      if (value == null) {
        return attr.getDefault();
      }
      return value;
    }
    return super.getAttributeValue(attr);
  }
  
  public Set getAvailableAttributes() {
    Set attrs = new THashSet();
    attrs.addAll(super.getAvailableAttributes());
    for (int i = 0; i < OntologyAttribute.ATTRIBUTES.length; i++) {
      attrs.add(OntologyAttribute.ATTRIBUTES[i]);
    }
    return attrs;
  }

  public int[] getAttributeIDs() throws OntologyException {
    assureAttributeIds();
    return _attributeIDs;
  }

  public int getAttributeID(int i) throws OntologyException {
    assureAttributeIds();
    return _attributeIDs[i];
  }

  public void setAttributeIDs(int[] ids) {
    _attributeIDs = ids;
  }

  protected void assureAttributeIds() throws OntologyException {
    if (_attributeIDs == null) {
      // Sized to the runtime attributes; attributes whose id falls outside are skipped, and slots
      // for unset attributes stay 0.
      _attributeIDs = new int[OntologyAttribute.RUNTIME_ATTRIBUTES.length];
      Iterator iter = _attributes.keySet().iterator();
      while (iter.hasNext()) {
        OntologyAttribute attr = (OntologyAttribute)iter.next();
        if (attr.getId() <= _attributeIDs.length-1) {
          try {
            // Each value is turned into its string form and interned as an attribute-type string.
            _attributeIDs[attr.getId()] = OntologyStrings.put(attr.valueToString(getAttributeValue(attr)), OntologyAttribute.ATTR_TYPE);
          } catch (UserDataException e) {
            throw new OntologyException(e);
          }
        }
      }
    }
  }

  public void copy(OntologyDataEntity copy) {
    super.copy(copy);
    // Copies the map itself, but the values are shared with the original.
    copy._attributes = new THashMap(_attributes);
  }

  //-------------------------------------------------------------------------
  public void loadLocalData(BufferedReader r, UserDataStore store) throws UserDataException {
    try {
      _id = -1;
      _attributes.clear();
      _attributeIDs = null;
      // The first line gives the attribute count, matching what saveLocalData writes.
      int numAttr = Integer.parseInt(r.readLine());
      for (int i = 0; i < numAttr; i++) {
        String line = r.readLine();
        // Splits at the first tab, so a value may itself contain tabs.
        int tabdex = line.indexOf('\t');
        OntologyAttribute oa = OntologyAttribute.get(line.substring(0, tabdex));
        String value = line.substring(tabdex+1);
        // IML values are kept as raw strings, which is the case equivalentTo handles when
        // comparing a String with an IMLExpression.
        if (oa != OntologyAttribute.IML) {
          setAttribute(oa, oa.valueFromString(value));
        } else {
          setAttribute(oa, value);
        }
      }
    } catch (IOException e) {
      throw new UserDataException(e);
    }
  }

  public void saveLocalData(PrintWriter w, UserDataStore store) throws UserDataException {
    w.print(_attributes.size());
    w.print('\n');
    Iterator iter = _attributes.keySet().iterator();
    while (iter.hasNext()) {
      OntologyAttribute oa = (OntologyAttribute)iter.next();
      w.print(oa.toString() + '\t' + oa.valueToString(_attributes.get(oa)) + '\n');
    }
  }
}
