package com.renrevia.userdata.find;

import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLParseException;
import com.renrevia.userdata.impl.UUIDUserDataObject;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An AttributeType defines the type of an attribute in a UserDataObject.
 * <p/>
 * <p>Each type has a specific set of Operators that can be applied to an attribute
 * of this type.
 *
 * @see UserDataObject
 */
public abstract class AttributeType implements Serializable {
    private static final String __ident = "$Revision: 1.3.2.6 $";

    /**
     * The name of the attribute type.
     */

    String _name;


    /**
     * This returns an array of all valid operations on this attribute
     * type.
     *
     * @return array of operators that are valid for this type.
     */
    public abstract Operator[] getAllowedOperators();

    /**
     * The private constructor limits subclasses to those nested in this class, so the set of types
     * is fixed here.
     */
    private AttributeType(String name) {
        _name = name;
    }

    public String dbType() {
        return null;
    }

    public Object dbValue(Object o, boolean condition) {
        return o;
    }

    /**
     * Types that do not override this cannot be read from a string; OBJECT and UUID_OBJECT throw
     * here.
     */
    public Object valueFromString(String string) {
        throw new UnsupportedOperationException();
    }

    public String valueToString(Object val) {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        return _name;
    }

    /**
     * Equality and hashing use only the name, so two COLLECTION instances are equal whatever their
     * sub-types, since both are named "SET".
     */
    public boolean equals(Object o) {
        if (o instanceof AttributeType) {
            AttributeType t = (AttributeType) o;
            return _name.equals(t._name);
        }
        return false;
    }

    public int hashCode() {
        return _name.hashCode();
    }

    /**
     * String attributes allow String operators:
     * EQUALS, LIKE, STARTS_WITH, ENDS_WITH.
     */
    public static final AttributeType STRING = new AttributeType("String") {
        Operator[] _ops = new Operator[]{Operator.EQUALS, Operator.LIKE, Operator.STARTS_WITH, Operator.ENDS_WITH};

        public Operator[] getAllowedOperators() {
            return _ops;
        }

        public Object valueFromString(String string) {
            return string;
        }

        public String valueToString(Object val) {
            return (String) val;
        }

        public String dbType() {
            return "VARCHAR_IGNORECASE";
        }


        // With condition true the value becomes a quoted SQL literal with single quotes doubled,
        // for example O'Neil becomes 'O''Neil'; otherwise the raw value is returned.
        public Object dbValue(Object o, boolean condition) {
            if (condition) {
                return '\'' + escape((String) o) + '\'';
            }
            return o;
        }
    };


    /**
     * String attributes allow the EQUALS operator
     */
    public static final AttributeType EQ_STRING = new AttributeType("EQString") {
        public Operator[] getAllowedOperators() {
            return new Operator[]{Operator.EQUALS};
        }

        public Object valueFromString(String string) {
            return string;
        }

        public String valueToString(Object val) {
            return (String) val;
        }

        public String dbType() {
            return "VARCHAR_IGNORECASE";
        }


    };

    /**
     * Boolean attributes allow the EQUALS operator
     */
    public static final AttributeType BOOLEAN = new AttributeType("Boolean") {
        public Operator[] getAllowedOperators() {
            return new Operator[]{Operator.EQUALS};
        }

        public Object valueFromString(String string) {
            return Boolean.valueOf(string);
        }

        public String valueToString(Object val) {
            return val.toString();
        }

        public String dbType() {
            return "BOOLEAN";
        }


    };

    /**
     * Integer attributes allow the EQUALS operator
     */
    public static final AttributeType INTEGER = new AttributeType("Integer") {
        public Operator[] getAllowedOperators() {
            return new Operator[]{Operator.EQUALS};
        }

        public Object valueFromString(String string) {
            return new Integer(string);
        }

        public String valueToString(Object val) {
            return val.toString();
        }

        public String dbType() {
            return "INT";
        }


    };

    public static final class DATE_TYPE extends AttributeType {

        /**
         * SimpleDateFormat is not thread safe, so each use of these shared static instances
         * locks on the instance.
         */
        private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM d yyyy, h:mma", Locale.US);
        private static final SimpleDateFormat COND_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);


         DATE_TYPE() {
            super("Date");
        }

        public String formatDate(Date d) {
            if (d != null) {
                synchronized (DATE_FORMAT) {
                    return DATE_FORMAT.format(d);
                }
            } else {
                return "";
            }
        }

        /**
         * An unparsable string quietly yields the current time rather than an error.
         */
        public Date parseDate(String s) {
            Date date = new Date();
            try {
                synchronized (DATE_FORMAT) {
                    date = DATE_FORMAT.parse(s);
                }
            } catch (Exception e) {
                date = new Date();
            }
            return date;
        }

        public Operator[] getAllowedOperators() {
            return new Operator[]{Operator.EQUALS};
        }

        /**
         * Dates travel as milliseconds since the epoch in decimal, so valueFromString("0") gives
         * the epoch and valueToString reverses it.
         */
        public Object valueFromString(String string) {
            return new Date(Long.parseLong(string));
        }

        public String valueToString(Object val) {
            return String.valueOf(((Date) val).getTime());
        }

        public String dbType() {
            return "TIMESTAMP";
        }

        public Object dbValue(Object o, boolean condition) {
            if (condition) {                
                // In conditions the date is written as a quoted literal of the form 'yyyy-MM-dd
                // HH:mm:ss' in the default time zone; otherwise a Timestamp is returned for
                // binding.
                synchronized (COND_DATE_FORMAT) {
                    return '\'' + COND_DATE_FORMAT.format((Date) o) + '\'';
                }
            }
            return new Timestamp(((Date) o).getTime());
        }

    };


    /**
     * Date Attributes allow the EQUALS operator.
     * <p>The dates are specified as a long integer
     * measuring milliseconds since the Jan. 1, 1970 starting
     * time.
     *
     * @see java.util.Date
     */
    public static final DATE_TYPE DATE = new DATE_TYPE();

    /**
     * Object attributes allow the EQUALS operator.
     */
    public static final AttributeType OBJECT = new AttributeType("Object") {
        public Operator[] getAllowedOperators() {
            return new Operator[]{Operator.EQUALS};
        }

    };


    /**
     * UUID Attributes only allow the EQUALS operator.  Values are UUIDUserDataObjects,
     * stored by their UUID.
     */
    public static final AttributeType UUID_OBJECT = new AttributeType("UUID_OBJECT") {
        public Operator[] getAllowedOperators() {
            return new Operator[]{Operator.EQUALS};
        }

        public String dbType() {
            return "VARCHAR(36)";
        }

        public Object dbValue(Object o, boolean condition) {
            // The value must be a UUIDUserDataObject; only its UUID string is stored.
            String uuid = ((UUIDUserDataObject) o).getUuid();
            if (condition) {
                return '\'' + escape(uuid) + '\'';
            }
            return uuid;
        }

    };
    
    /**
     * Internal Matching Language (IML) attribute  only allow the EQUALS operator.
     * Values of an attribute of this type are expected to be 
     * instances of {@link IMLExpression}.
     */
    public static final AttributeType IML = new AttributeType("IML") {
    	Operator[] _ops = new Operator[]{Operator.EQUALS};
    	
        public Operator[] getAllowedOperators() {
            return _ops;
        }

		public Object valueFromString(String string) {
			try {
				return IMLExpression.fromString(string);
			} catch (IMLParseException e) {
				throw new RenreviaRuntimeException(e);
			}
		}

		public String valueToString(Object val) {
			String value = null;
			if(val != null && val instanceof IMLExpression) {
				value = ((IMLExpression) val).getStringRepresentation();
			}
			// Falls back to toString for values that are not IMLExpressions or that give a null
			// representation; a null val throws a NullPointerException here.
			return value != null ? value : val.toString();
		}    	

        public String dbType() {
            return "VARCHAR";
        }

        public Object dbValue(Object o, boolean condition) {
            // Any value is stored by its toString form, so IML expressions become text before
            // quoting.
            o = o.toString();
            if (condition) {
                return '\'' + escape((String) o) + '\'';
            }
            return o;
        }

    };
    

    /**
     * Collections of objects can be stored as attributes.  Querying for
     * them is typically using some sub-type:  finding a collection of strings that contains a particular string
     * would use the STRING sub-type.
     * <p>The operators for the subtype are modified:  they are turned into collection operators
     * that test if some element of the collection matches the operators.
     */
    public static class COLLECTION extends AttributeType {

        AttributeType _subType;
        Operator[] _ops;

        public COLLECTION(AttributeType subType) {
            super("SET");
            _subType = subType;
            Operator[] subOps = _subType.getAllowedOperators();
            // Index 0 holds EQUALS for the whole collection, and each following slot wraps the
            // sub-type operator at the previous index. For STRING's four operators this gives five
            // entries.
            _ops = new Operator[subOps.length + 1];
            _ops[0] = Operator.EQUALS;
            for (int i = 1; i < _ops.length; i++) {
                _ops[i] = new Operator.COLLECTION_CONTAINS(subOps[i - 1]);
            }
        }

        public Operator[] getAllowedOperators() {
            return _ops;
        }


        public Object dbValue(Object o, boolean condition) {
            // Collections never produce a database value.
            return null;
        }
    }

    /**
     * Collection type for attributes that are collections of
     * Strings.
     */
    public static final COLLECTION STRING_COLLECTION = new COLLECTION(STRING);


    /**
     * Collection type for attributes that are collections of
     * Integers.
     */
    public static final COLLECTION INTEGER_COLLECTION = new COLLECTION(INTEGER);

    /**
     * Doubling single quotes keeps a value inside a single-quoted SQL literal.
     */
    private static String escape(String str) {
        return str.replaceAll("'", "''");
    }

}
