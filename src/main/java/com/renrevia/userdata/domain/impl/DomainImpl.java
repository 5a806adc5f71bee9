/*
 * Represents a named domain of type DOMAIN with one extra field, its layer, which defaults to
 * "COMPANY". The layer is its only local data: it is saved and loaded as a single line, merged
 * three ways from local, latest and base, and exposed as the LAYER attribute. Equality and hashing
 * use only the name, while equivalentTo compares both name and layer.
 */
package com.renrevia.userdata.domain.impl;

import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.SimpleDomainDataObject;
import com.renrevia.userdata.find.UserDataAttribute;
import com.renrevia.userdata.impl.MergeException;
import com.renrevia.userdata.impl.MergeUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

class DomainImpl extends SimpleDomainDataObject implements Domain {
	private static final String __ident = "$Revision: 1.2.2.8 $";
	private static final long serialVersionUID = 8100L;

	private String _layer = "COMPANY";

	DomainImpl() {
		// Uses an empty name, an empty uuid and the "COMPANY" layer.
		this("");
	}
	
	DomainImpl(String name) {
		this("", name, "COMPANY");
	}
	
	DomainImpl(String uuid, String name, String layer) {
	  super(uuid, name, "DOMAIN", null);
  	_layer = layer;
  }
	
	public UserDataObject copy() {
		// Copies uuid, name and layer here, then lets the superclass copy its own state into the
		// new object.
		DomainImpl d = new DomainImpl(getUuid(), getName(), _layer);
		super.copy(d);
		return d;
	}

	public void loadLocalData(BufferedReader reader, UserDataStore data) throws UserDataException {
		try {
		  // Reads exactly one line, the counterpart of saveLocalData; at end of stream readLine
		  // returns null, so the layer becomes null.
		  _layer = reader.readLine();
		} catch (IOException e) {
			throw new UserDataException(e);
		}
	}

  public void saveLocalData(PrintWriter writer, UserDataStore data) {
  	writer.print(_layer + '\n');
  }
  
	protected void merge(SimpleDomainDataObject local, SimpleDomainDataObject latest, SimpleDomainDataObject base) throws MergeException {
		Domain lc = (Domain)local;
		Domain lt = (Domain)latest;
		Domain b = (Domain)base;

    // MergeUtils picks the layer value from the local, latest and base versions.
    _layer = MergeUtils.merge(lc.getLayer(), lt.getLayer(), b.getLayer());		
	}

	public String toString() {
		return getName();
	}

  public boolean equals(Object o) {
  	// Compares names only, so two domains with the same name but different layers are equal and
  	// share a hash code.
  	if (!(o instanceof DomainImpl)) {
	  	return false;
  	}
  	return getName().equals(((Domain)o).getName());
  }

  public int hashCode() {
  	return getName().hashCode();
  }
  
  
  public String getLayer() {
  	return _layer;
  }
  
  public void setLayer(String layer) {
  	_layer = layer;
  }

  public Object getAttributeValue(UserDataAttribute attribute) throws UserDataException {
		if (attribute.equals(LAYER)) {
			return _layer;
		}
		return super.getAttributeValue(attribute);
	}

	public Set getAvailableAttributes() {
		Set attributes = new HashSet(super.getAvailableAttributes());
		attributes.add(LAYER);
		return attributes;
	}

	/** Compares this domain object with another object to determine the equality of this domain object with the given object.
	 * 
	 *  @param o object to be compared
	 */
	public boolean equivalentTo(UserDataObject o){
		// Any object other than a DomainImpl fails this cast with a ClassCastException.
		DomainImpl simple = (DomainImpl)o;
		return (   getName().equals(simple.getName())
				&& getLayer().equals(simple.getLayer())
			  );
	}
}
