/*
 * Wraps a Domain, together with the DomainListEntryFrame it came from, for Swing data transfer
 * under one flavor whose representation class is this wrapper. getTransferData returns the wrapper
 * itself, so a receiver can reach both the domain and the source frame.
 */
package com.renrevia.workbench.language.list;

import com.renrevia.userdata.domain.Domain;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Transferable wrapper for Domain objects.
 *
 */
public class DomainTransferable implements Transferable {

	public static final DataFlavor DOMAIN_TRANSFERABLE_FLAVOR = 
			new DataFlavor(DomainTransferable.class, "Domain");

	private static final DataFlavor[] sFlavors = { DOMAIN_TRANSFERABLE_FLAVOR };

	private Domain mDomain;
	private DomainListEntryFrame mParent;

	public DomainTransferable(Domain pDomain, DomainListEntryFrame pParent) {
		mDomain = pDomain;
		mParent = pParent;
	}

	public Domain getDomain() { return mDomain; }

	public DomainListEntryFrame getParent() { return mParent; }

	public String toString() {
		return mDomain.getName();
	}

	// ==================== Transferable Methods ====================
	public boolean isDataFlavorSupported(DataFlavor pDataFlavor) {
		// Only this class's own flavor is accepted; any other flavor also makes getTransferData
		// throw.
		return pDataFlavor.equals( DOMAIN_TRANSFERABLE_FLAVOR );
	}

	public Object getTransferData(DataFlavor df) throws UnsupportedFlavorException, IOException {
		if( df.equals( DOMAIN_TRANSFERABLE_FLAVOR ) )
			return this;
		else
			throw new UnsupportedFlavorException(df);
	}

	public DataFlavor[] getTransferDataFlavors() { return sFlavors; }

	// === Object Methods ===
	public boolean equals( Object pObject ) {
		if( !(pObject instanceof DomainTransferable) )
			return false;
		DomainTransferable other_dt = (DomainTransferable)pObject;		
		// Equality compares only the wrapped domains, so wrappers of equal domains from different
		// parent frames count as equal.
		return other_dt.getDomain().equals(this.getDomain());
	}

}// end of DomainTransferable class
