package com.renrevia.workbench.dialog;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Field class represent a HTML page form field and is used by the
 * WorkBench.
 */
public class Field
    implements Cloneable, Serializable, Transferable
{
    // Static Variables and Constants //
    private static final long serialVersionUID = 8100L;

    /**
     * Field names carrying this prefix are field-value names. This class never applies the prefix
     * itself.
     */
    public static final String NAME_PREFIX = "_fv_";
    public static final String FIELD_TYPE_TEXT     = "text";
    public static final String FIELD_TYPE_HTML     = "html";
    public static final String FIELD_TYPE_RADIO    = "radio";
    public static final String FIELD_TYPE_SEARCH   = "search";
    public static final String FIELD_TYPE_SELECT   = "select";
    public static final String FIELD_TYPE_CHECKBOX = "checkbox";

    public static final DataFlavor FIELD_FLAVOR =
            new DataFlavor(Field.class, "Field");

    /**
     * getTransferDataFlavors hands out this shared array, so a caller that writes to it changes
     * the result for every Field.
     */
    private static final DataFlavor [] sFlavors = { FIELD_FLAVOR } ;

    // Instance Variables //
    private String mId;
    private String mType;
    private String mDescription;
    private List   mOptionsList;
    private boolean mIsSharedType;

    /**
     * Creates a new Field object.
     * 
     * @param pId - Field ID.
     * @param pType - Field type.
     * @param pIsSharedType - True if field is a shared field, otherwise false.
     * @param pDescription - Field description.
     * @param pOptionsList - Field options.
     */
    public Field( final String pId,
                  final String pType,
                  final boolean pIsSharedType,
                  final String pDescription,
                  final List pOptionsList )
    {
        mId = pId;
        mType = pType;
        mIsSharedType = pIsSharedType;
        mDescription = pDescription;
        // The list is stored, not copied, so later changes through the caller's reference show up
        // in this field.
        mOptionsList = pOptionsList;
    }

    /**
     * Get the field ID.
     *
     * @return Field ID.
     */
    public String getId ()
    {
        return mId;
    }

    /**
     * Get the field type.
     *
     * @return Field type.
     */
    public String getType ()
    {
        return mType;
    }

    /**
     * Get the field description.
     *
     * @return Field description.
     */
    public String getDescription ()
    {
        return mDescription;
    }

    /**
     * Get the field options list.
     *
     * @return Field options list.
     */
    public List getOptionsList ()
    {
        List optionsList = null;

        // For a shared field, mType names the shared definition, and options come from that
        // definition instead of mOptionsList. Null is returned when it is missing or its lookup
        // throws.
        if ( isSharedType() )
        {
            try
            {
                final SharedField sharedField =
                        SharedField.getField(mType);

                if ( sharedField != null )
                {
                    final Field field = sharedField.getField();

                    if ( field != null )
                    {
                        optionsList = field.getOptionsList();
                    }
                }
            }
            catch (final Exception ex)
            {
                System.err.println( "ERROR: Shared Field '" +
                        mType + "' NOT FOUND!" );
            }
        }
        else
        if ( ! mType.equals(FIELD_TYPE_SEARCH) )
        {
            optionsList = mOptionsList;
        }

        return optionsList;
    }

    /**
     * Get the field base type. If the base type is a shared field
     * then it is resolved to it's primitive type.
     *
     * @return Field base type.
     */
    public String getBaseType ()
    {
        String baseType = mType;

        // A shared field resolves through its shared definition to that field's type. When the
        // lookup fails, the shared type name itself is returned.
        if ( isSharedType() )
        {
            try
            {
                final SharedField sharedField =
                        SharedField.getField( mType );

                if ( sharedField != null )
                {
                    final Field field = sharedField.getField();

                    if ( field != null )
                    {
                        // The base type of 'this' field becomes the base
                        // type of the shared field.
                        //
                        baseType = field.getType();
                    }
                }
            }
            catch (final Exception ex)
            {
                System.err.println( "ERROR: Shared Field '" +
                        mType + "' NOT FOUND!" );
            }
        }

        return baseType;
    }

    /**
     * Get the field map list.  If the field is not a search field,
     * then null is returned.
     *
     * @return Field map list.
     */
    public List getFieldMapList ()
    {
        // The field map and the options share one slot, so the meaning of mOptionsList depends on
        // the type. This throws when mType is null.
        return ( mType.equals(FIELD_TYPE_SEARCH) ? mOptionsList : null );
    }

    /**
     * Get shared type indicator.
     *
     * @return True if field is a shared field, otherwise false.
     */
    public boolean isSharedType ()
    {
        return mIsSharedType;
    }

    /**
     * Set the field ID.
     *
     * @param pId - Field ID.
     */
    public void setId (final String pId)
    {
        mId = pId;
    }

    /**
     * Set the field type.
     *
     * @param pType - Field type.
     */
    public void setType (final String pType)
    {
        // Type strings are compared by value, so an equal String is not a change, and any
        // "checkbox" string matches the FIELD_TYPE_CHECKBOX type.
        if ( (mType == null) ? (pType != null) : !mType.equals(pType) )
        {
            // Leaving checkbox, where several options may be default, keeps only the first default
            // option in list order and clears the rest. For defaults at positions 1 and 3,
            // position 3 loses its flag. These options are shared with callers and are changed in
            // place.
            if ( FIELD_TYPE_CHECKBOX.equals(mType) )
            {
                if ( mOptionsList != null )
                {
                    boolean defaultFound = false;

                    for ( Iterator i = mOptionsList.iterator(); i.hasNext(); )
                    {
                        final FieldOption option = (FieldOption)i.next();

                        if ( option.isDefault() )
                        {
                            if ( defaultFound )
                            {
                                option.setDefault(false);
                            }
                            else
                            {
                                defaultFound = true;
                            }
                        }
                    }
                }

            }

            mType = pType;
        }
    }

    /**
     * Set the shared type indicator.
     *
     * @param pIsSharedType - True if field is a shared field, otherwise false.
     */
    public void setIsSharedType (final boolean pIsSharedType)
    {
        mIsSharedType = pIsSharedType;
    }

    /**
     * Set the field description.
     *
     * @param pDescription - Field description.
     */
    public void setDescription (final String pDescription)
    {
        mDescription = pDescription;
    }

    /**
     * Set the field options list.
     *
     * @param pOptionsList - Field options list.
     */
    public void setOptionsList (final List pOptionsList)
    {
        mOptionsList = pOptionsList;
    }

    /**
     * Set the field map list.
     *
     * @param pFieldMapList - Field map list.
     */
    public void setFieldMapList (final List pFieldMapList)
    {
        // This writes the same slot as setOptionsList, so one call replaces whatever the other
        // stored.
        mOptionsList = pFieldMapList;
    }

    /**
     * Override of Object.clone() method to provide a deep copy of
     * this object.
     *
     * @return - A deep copy of this object.
     */
    public Object clone ()
    {
        ArrayList optionsList = null;

        // An empty list clones to null rather than to an empty list, so callers of a clone must
        // handle null.
        if ( (mOptionsList != null) && (mOptionsList.size() > 0) )
        {
            optionsList = new ArrayList(mOptionsList.size());

            for ( Iterator i = mOptionsList.iterator(); i.hasNext(); )
            {
                final FieldOption option = (FieldOption)i.next();

                // Each element is cast to FieldOption, so a field map holding other element types
                // fails here with a ClassCastException.
                optionsList.add(option.clone());
            }
        }

        return new Field( mId, mType, mIsSharedType, mDescription, optionsList );
    }

    /**
     * Private serialization hook; uses default serialization.
     *
     * @param pOut - Object output stream.
     * @exception IOException - Occurs if an I/O error is encountered.
     */
    private void writeObject (ObjectOutputStream pOut)
        throws IOException
    {
        pOut.defaultWriteObject();
    }

    /**
     * Private serialization hook; uses default deserialization.
     *
     * @param pIn - Object input stream.
     * @exception IOException - Occurs if an I/O error is encountered.
     * @exception ClassNotFoundException - Occurs if class could not be loaded.
     */
    private void readObject (ObjectInputStream pIn)
        throws IOException, ClassNotFoundException
    {
        pIn.defaultReadObject();
    }

  /**
   * Method required by the Transferable interface.
   *
   * @param pDataFlavor - Flavor to be checked.
   * @return True if the flavor can be imported, otherwise false.
   */
    public boolean isDataFlavorSupported (final DataFlavor pDataFlavor)
    {
        // A null flavor throws a NullPointerException here instead of returning false.
        return pDataFlavor.equals(FIELD_FLAVOR);
    }

    /**
     * Method required by the Transferable interface.
     *
     * @param pDataFlavor - Flavor to resolve transfered data to.
     *
     * @return The object of the transfered data converted
     *         to the specified flavor.
     *
     * @exception UnsupportedFlavorException - Occurs if the specified
     *             flavor is not supported by this method.
     * @exception IOException - Occurs if the data cannot be read.
     */
  public Object getTransferData (DataFlavor pDataFlavor)
      throws UnsupportedFlavorException, IOException
  {
      if ( pDataFlavor.equals(FIELD_FLAVOR) )
          {
          // The transfer hands over this live instance, not a copy, so a drop target that edits it
          // also edits the source.
          return this;
          }
      else
          {
          throw new UnsupportedFlavorException(pDataFlavor);
          }
  }

  /**
   * Method required by the Transferable interface.
   *
   * @return DataFlavor array containing the supported
   *  data flavors of the transfer.
   */
  public DataFlavor[] getTransferDataFlavors()
  {
      return sFlavors;
  }
}
