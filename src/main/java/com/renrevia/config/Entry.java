package com.renrevia.config;

import java.io.Serializable;

//
// public class Entry
//
// -- this class encapsulates a configuration entry, i.e. an entry in a
//    non-atomic ConfigType (either a MapType or ListType). It is characterized
//    by its name, a name to print, default value, administrative properties,
//    and its actual data type (class Type or one of its subtypes).
//
// -- this class is immutable thus is intended to be used by multiple threads
//    concurrently. all metadata kept as private member variables are accessed
//    through public 'getters' and no 'setter' methods exist.
//

public class Entry implements Serializable{

    private static final long serialVersionUID =8100;


    //
    // SCCS info
    //

    static {
        new String("$Id: Entry.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
    }


    //
    // -- public constants
    //

    public final static int      NODE = 0;
    /**
     * The kind constants say how an entry is addressed: NODE is atomic, while MAP and LIST hold
     * child items reached through item().
     */
    public final static int      MAP  = 1;
    public final static int      LIST = 2;


    //
    // -- private member variables
    //

    private String name;                        // item name
    /**
     * Null falls back to name in printName().
     */
    private String printName;                   // name to print on an renrevia.pattern
    private String defaultValue;                // default value
    /**
     * Stored but not interpreted anywhere in this class.
     */
    private String useAsName;                   // starting or ending keyname
    private boolean uniqueAttr;                 // must have unique values for this entry
    private Type type;                          // the value
    private String refkey;                      // reference to another config
    private int kind;                           // Type kind: NODE, MAP or LIST
    private boolean required;                   // required entry
    private boolean administrable;              // eligible for display to administrator
    private boolean quickstart;                 // display on installation screen
    private boolean inlineEdit;                 // administrable, but ok to edit using inline answers
    private boolean advanced;                   // is an advanced option not displayed in non-advanced consoles
    private String adminRole;                   // name of the role this element's information is associated with


    //
    // -- constructors
    //

    public Entry (Type type) {
        this.type = type;
    }

    /**
     * Parameter order differs from field declaration order: advanced comes before quickstart and
     * inlineEdit. key is stored as refkey.
     */
    public Entry (String name, String printName, String defaultValue,
                  String useAsName, boolean uniqueAttr, Type type,
                  String key, int kind,
                  boolean required, boolean administrable, boolean advanced,
                  boolean quickstart, boolean inlineEdit,
                  String adminRole) {

        this.name              = name;
        this.printName         = printName;
        this.defaultValue      = defaultValue;
        this.useAsName         = useAsName;
        this.uniqueAttr        = uniqueAttr;
        this.type              = type;
        this.refkey            = key;
        this.kind              = kind;
        this.required          = required;
        this.administrable     = administrable;
        this.advanced          = advanced;
        this.quickstart        = quickstart;
        this.inlineEdit        = inlineEdit;
        this.adminRole         = adminRole;
    }


    //
    // -- public methods
    //

    public Entry item() {
        // return a representation of this current object as an item entry

        if (kind == NODE) {
            // An atomic entry has no items, and Key.metadata treats this null as a missing key
            // component.
            return null;
        } else {
            // The item copies every attribute of the container but has kind NODE, so calling
            // item() on the result returns null.
            return new Entry(name, printName, defaultValue,
                             useAsName, uniqueAttr, type, refkey, NODE,
                             required, administrable, advanced, quickstart, inlineEdit, adminRole);
        }
    }


    //
    // -- getters for all private member variables
    //

    public String name()         {return name;}
    public String printName()    {return printName != null ? printName : name;}
    public String defaultValue() {return defaultValue;}
    public String useAsName()    {return useAsName;}
    public boolean uniqueAttr()    {return uniqueAttr;}
    public Type type()           {return type;}
    public int kind()            {return kind;}
    public boolean required()    {return required;}
    public boolean administrable() {return administrable;}
    public boolean advanced()      {return advanced;}
    public boolean quickstart()    {return quickstart;}
    public boolean inlineEdit()    {return inlineEdit;}
    public String refKey()       {return refkey;}
    public String adminRole()    {return adminRole;}


    //
    // -- dump this metadata entry on standard output
    //

    public void dump(String indent) {

        // A null indent starts at column 0; otherwise each nested level adds four spaces.
        if (indent == null) {
            indent = "";
        } else {
            indent = indent + "    ";
        }

        System.out.println(indent + "Entry: name = " + name + " kind = " + kind + " required = " + required +
                           " administrable = " + administrable + " adminRole = " + adminRole);

        // Nested types print with the same indent that was already deepened for this entry.
        if (type != null) {
            // display this entry's data type
            type.dump(indent);
        }

    }

}
