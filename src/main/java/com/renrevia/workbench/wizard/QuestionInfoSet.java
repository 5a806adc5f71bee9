/*
 * Lets a set of questions travel through AWT data transfer, such as the clipboard or drag and
 * drop, under a single custom flavor. Serializable default handling writes the set's contents, and
 * getTransferData hands back the set itself.
 */
package com.renrevia.workbench.wizard;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;

public class QuestionInfoSet extends HashSet implements Transferable, Serializable
{
	/**
	 * A flavor built from a class and a name carries the Java serialized-object MIME type for this
	 * class.
	 */
	public static final DataFlavor QUESTIONINFOSET_FLAVOR =
	  new DataFlavor(QuestionInfoSet.class, "Questions");   
	
	/**
	 * The same array is returned to every caller of getTransferDataFlavors.
	 */
	static DataFlavor[] flavors = { QUESTIONINFOSET_FLAVOR };

	public boolean isDataFlavorSupported(DataFlavor df)
	{
		return(df.equals(QUESTIONINFOSET_FLAVOR));
	}

	public Object getTransferData(DataFlavor df)
	  throws UnsupportedFlavorException, IOException
	{
		// Only the custom flavor is accepted; any other flavor raises UnsupportedFlavorException.
		if(df.equals(QUESTIONINFOSET_FLAVOR))
			return(this);
		else
			throw new UnsupportedFlavorException(df);
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		return(flavors);
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
	}	
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
	}	
}
