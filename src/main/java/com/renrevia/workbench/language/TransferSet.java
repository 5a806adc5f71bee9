/*
 * A HashSet that can be put on a clipboard or dragged, offering itself under a single custom
 * flavor built from its own class. A receiver asking for that flavor gets a shallow clone, which
 * is also kept in the shared static field.
 */
package com.renrevia.workbench.language;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;

public class TransferSet extends HashSet implements Transferable,Serializable{

	/**
	 * Shared by every instance; it is null until the first successful getTransferData call and is
	 * replaced on each later one.
	 */
	static public TransferSet set = null;
	public final static DataFlavor TRANSFERSET_FLAVOR = new DataFlavor(TransferSet.class, "TransferSet Flavor");
	static DataFlavor flavors[] = {TRANSFERSET_FLAVOR};

	public boolean isDataFlavorSupported(DataFlavor df){
		return df.equals(TRANSFERSET_FLAVOR);
	}

	public Object getTransferData(DataFlavor df) throws UnsupportedFlavorException,IOException{
		if(df.equals(TRANSFERSET_FLAVOR)){
			set = (TransferSet)clone();
			return set;
		}
		else{
			throw new UnsupportedFlavorException(df);
		}
	}

	public DataFlavor[] getTransferDataFlavors(){
		return flavors;
	}

	/**
	 * Writes only this subclass's fields, of which there are none; HashSet's own serialization
	 * still writes the elements.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException{
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
		in.defaultReadObject();
	}
}
