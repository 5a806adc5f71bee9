package com.renrevia.userdata.find;

import com.renrevia.util.HashUtil;

import java.io.Serializable;

/**
 * A named, typed user data attribute; value conversion and database mapping delegate to its
 * AttributeType.
 */
public class UserDataAttribute
  implements Comparable, Serializable {

  static {
    new String(
      "$Id: UserDataAttribute.java 42649 2012-06-18 16:26:55Z developer@corp.example $");
  }

  private String _name;
  private String _description;
  private AttributeType _type;
  private Object _default;

  public UserDataAttribute(String name, String description, AttributeType type) {
    this(name, description, type, null);
  }

  public UserDataAttribute(String name, String description, AttributeType type, Object defaultValue) {
    _name = name;
    _description = description;
    _type = type;
    _default = defaultValue;
  }

  public Object valueFromString(String string) {
    return _type.valueFromString(string);
  }

  public String valueToString(Object val) {
    return _type.valueToString(val);
  }

  public String dbType() {
    return _type.dbType();
  }

  /**
   * Same as dbValue(o, false).
   */
  public Object dbValue(Object o) {
    return _type.dbValue(o, false);
  }

  public Object dbValue(Object o, boolean condition) {
    return _type.dbValue(o, condition);
  }

  /**
   * Getter for name.
   * @return name
   */
  public final String getName() {
    return _name;
  }

  /**
   * Setter for name.
   * @param argName the name to set
   */
  public final void setName(String argName) {
    this._name = argName;
  }

  /**
   * Getter for description.
   * @return description
   */
  public final String getDescription() {
    return _description;
  }

  /**
   * Setter for description.
   * @param argDescription the description to set
   */
  public final void setDescription(String argDescription) {
    this._description = argDescription;
  }

  /**
   * Getter for type.
   * @return type
   */
  public final AttributeType getType() {
    return _type;
  }

  /**
   * Setter for type.
   * @param argType the type to set
   */
  public final void setType(AttributeType argType) {
    this._type = argType;
  }

  /**
   * Getter for default.
   * @return default
   */
  public final Object getDefault() {
    return _default;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object o) {
    if (o instanceof UserDataAttribute) {
      UserDataAttribute a = (UserDataAttribute) o;

      return _name.equals(a.getName())
           && _type.equals(a.getType());
    }

    return false;
  }

  public int hashCode() {
    // Combines the same two fields equals compares, keeping hash and equality consistent.
    return HashUtil.combine(_type.hashCode(), _name.hashCode());
  }

  /**
   * Orders by name alone, so attributes with the same name and different types compare as 0 while
   * not being equal; sorted sets would treat them as duplicates.
   */
  public int compareTo(Object o) {
    return _name.compareTo(((UserDataAttribute) o)._name);
  }

  public String toString() {
    return getName();
  }
}
