package com.renrevia.workbench.wizard;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;

/**
 * TestRunInfoSet is the class for moving sets of test run items.
 */
public class TestRunInfoSet extends HashSet implements Transferable, Serializable
{
    //////////
    // Initialize the Transferables.
    // flavor for only transfers only in this application context
    public static final DataFlavor TEST_RUN_INFO_SET_FLAVOR =
                                         new DataFlavor(TestRunInfoSet.class, "TestRuns");

    // the possible drag/drop flavors for this object
    static DataFlavor[] flavors = {TEST_RUN_INFO_SET_FLAVOR };

    /**
     * This method tests for the supported flavors.
     */
    public boolean isDataFlavorSupported(DataFlavor df)
    {
        // Only this application's own flavor is offered, so the set is handed over as a Java
        // object rather than as text.
        return df.equals(TEST_RUN_INFO_SET_FLAVOR);
    }

    /**
     * This method implements the logic to return the test run info set
     * object if the TEST_RUN_INFO_SET_FLAVOR is requested.  Otherwise, an
     * UnsupportedFlavorException is thrown.
     */
    public Object getTransferData(DataFlavor df) throws UnsupportedFlavorException, IOException
    {
        // The live set itself is returned, not a copy, so the receiver shares it with the drag
        // source.
        if (df.equals(TEST_RUN_INFO_SET_FLAVOR))
            return this;
        else
            throw new UnsupportedFlavorException(df);
    }

    /**
     * Returns the flavors.  It points to the class member.
     *
     * @return the flavors list.
     */
    public DataFlavor [] getTransferDataFlavors()
    {
        // The shared static array is returned directly, so a caller that writes into it changes
        // the flavors for every instance.
        return flavors;
    }

    /**
     * For serialization.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
    }

    /**
     * For serialization.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
    }

} // End class TestRunInfoSet.
