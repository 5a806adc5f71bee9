package com.renrevia.workbench.language.search;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;

/**
 * Set of found items that can be handed over as one Transferable for drag-and-drop or copy and
 * paste.
 */
public class FoundItemSet extends HashSet implements Transferable, Serializable
{
	// Field used during clone/paste
	public static FoundItemSet set;

	// DataFlavor to allow clone/paste
	public static final DataFlavor FOUNDITEMSET_FLAVOR = new DataFlavor(FoundItemSet.class, "FoundItemSet Flavor");

	/**
	 * The only flavor offered, so receivers must ask for FOUNDITEMSET_FLAVOR.
	 */
	private static DataFlavor[] flavors = { FOUNDITEMSET_FLAVOR };

	// ***************************************************************************************************
	// TRANSFERABLE METHODS
	// ***************************************************************************************************

	/**
	 * Standard Transferable call used for drag-and-drop. The method returns True if the object supports the DataFlavor
	 * passed.
	 */
	public boolean isDataFlavorSupported(DataFlavor pDF)
	{
		return (pDF.equals(FOUNDITEMSET_FLAVOR));
	}

	/**
	 * Standard transfer method that returns a clone of this set if the flavor is supported, and throws
	 * UnsupportedFlavorException otherwise.
	 */
	public Object getTransferData(DataFlavor pDF) throws UnsupportedFlavorException, IOException
	{
		if (pDF.equals(FOUNDITEMSET_FLAVOR))
		{
			// Returns a shallow clone, so later changes to this set do not alter the data handed
			// out, though the items themselves are shared.
			set = (FoundItemSet) clone();
			return set;
		}
		else
			throw new UnsupportedFlavorException(pDF);
	}

	/**
	 * Returns the full list of data flavors supported by this Transferable.
	 */
	public DataFlavor[] getTransferDataFlavors()
	{
		return flavors;
	}

	/**
	 * Writes the object.
	 */
	private void writeObject(ObjectOutputStream pOut) throws IOException
	{
		pOut.defaultWriteObject();
	}

	/**
	 * Reads the object.
	 */
	private void readObject(ObjectInputStream pIn) throws IOException, ClassNotFoundException
	{
		pIn.defaultReadObject();
	}

}
