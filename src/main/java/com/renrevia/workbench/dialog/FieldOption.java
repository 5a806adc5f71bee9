package com.renrevia.workbench.dialog;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A single choice of a form field, with a submitted value, display text and a default flag.
 * Field.setType can clear the default flag when a checkbox field changes type.
 */
public class FieldOption
    implements Cloneable, Serializable, Transferable
{
    public static final DataFlavor FIELD_OPTION_FLAVOR =
            new DataFlavor(FieldOption.class, "FieldOption");

    /**
     * This array is returned to every caller of getTransferDataFlavors without a copy, so writing
     * into it changes the result for all options.
     */
    private static final DataFlavor [] sFlavors = {FIELD_OPTION_FLAVOR} ;

    /** Option value. */
    private String mValue;

    /** Option display text. */
    private String mDisplay;

    /** Default option indicator. */
    private boolean mDefault;

    /**
     * Creates a new FieldOption object.
     *
     * @param pValue   - Option value.
     * @param pDisplay - Option display text.
     * @param pDefault - True if default option, otherwise false.
     */
    public FieldOption( final String pValue,
                        final String pDisplay,
                        final boolean pDefault )
    {
        mValue = pValue;
        mDisplay = pDisplay;
        // Nothing here stops several options in one list from being default. Only Field.setType
        // reduces them, and only when leaving checkbox.
        mDefault = pDefault;
    }

    /**
     * Get the option value.
     *
     * @return Option value.
     */
    public String getValue ()
    {
        return mValue;
    }

    /**
     * Get the option display text.
     *
     * @return Option display text.
     */
    public String getDisplay ()
    {
        return mDisplay;
    }

    /**
     * Get the default option indicator.
     *
     * @return True if the default option, otherwise false.
     */
    public boolean isDefault ()
    {
        return mDefault;
    }

    /**
     * Set the option value.
     *
     * @param pValue - Option value.
     */
    public void setValue (final String pValue)
    {
        mValue = pValue;
    }

    /**
     * Set the option display text.
     *
     * @param pDisplay - Option display text.
     */
    public void setDisplay (final String pDisplay)
    {
        mDisplay = pDisplay;
    }

    /**
     * Set the default option indicator.
     *
     * @param pDefault - True if default option, otherwise false.
     */
    public void setDefault (final boolean pDefault)
    {
        mDefault = pDefault;
    }

    /**
     * Override the default toString() implementation to provide a
     * useful display for this class.
     *
     * @return Display string.
     */
    public String toString ()
    {
        // Only the display text is shown, so a list widget shows the label, never the value. A
        // null display text yields null here.
        return mDisplay;
    }

    /**
     * Override of Object.clone() method to provide a deep copy of
     * this object.
     *
     * @return - A deep copy of this object.
     */
    public Object clone ()
    {
        // Strings are immutable, so copying the references gives an independent option. The clone
        // carries the same default flag, and a later setDefault on one does not touch the other.
        return new FieldOption(mValue, mDisplay, mDefault);
    }

    /**
     * Private serialization hook; uses default serialization.
     *
     * @param pOut - Object output stream.
     *
     * @exception IOException - Occurs if an I/O error is encountered.
     */
    private void writeObject (final ObjectOutputStream pOut)
            throws IOException
    {
        pOut.defaultWriteObject();
    }

    /**
     * Private serialization hook; uses default deserialization.
     *
     * @param pIn - Object input stream.
     *
     * @exception IOException - Occurs if an I/O error is encountered.
     * @exception ClassNotFoundException - Occurs if class could not be loaded.
     */
    private void readObject (final ObjectInputStream pIn)
            throws IOException, ClassNotFoundException
    {
        pIn.defaultReadObject();
    }

  /**
   * Method required by the Transferable interface.
   *
   * @param pDataFlavor - Flavor to be checked.
   *
   * @return True if the flavor can be imported, otherwise false.
   */
    public boolean isDataFlavorSupported (final DataFlavor pDataFlavor)
    {
        // The check is equality with the single supported flavor. A null argument throws rather
        // than returning false.
        return pDataFlavor.equals(FieldOption.FIELD_OPTION_FLAVOR);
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
  public Object getTransferData (final DataFlavor pDataFlavor)
      throws UnsupportedFlavorException, IOException
  {
      if ( pDataFlavor.equals(FIELD_OPTION_FLAVOR) )
      {
          // The live option is handed over, not a copy. Edits made by the receiver therefore show
          // up in the list it came from.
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
  public DataFlavor[] getTransferDataFlavors ()
  {
      return sFlavors;
  }
}
