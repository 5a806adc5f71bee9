/*
 * Carries a preference's text value and optional code, the provider that supplied it and, for a
 * value copied to a parent key, the name of the preference it really belongs to. Preference
 * objects are transient and re-resolved lazily by name through the execution context's preference
 * service. Serialization writes a fixed field order that readExternal reads back.
 */
package com.renrevia.preference;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.util.io.IOUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

public class PreferenceValue implements Externalizable,Cloneable {

        static {
                new String("$Id: PreferenceValue.java 42649 2012-06-18 16:26:55Z developer@mail.example $");
        }

	protected AbstractProvider provider;
	protected String value;
	protected Serializable code;
	/**
	 * Not serialized; rebuilt from preferenceName by getPreference.
	 */
	protected transient Preference preference;
	protected String preferenceName;
	protected transient Preference realPreference;
	/**
	 * Null, or equal to preferenceName, when the value belongs to its own key.
	 */
	protected String realPreferenceName;

	public PreferenceValue(Preference preference, String value) {
		this(preference, value,(Serializable)null);
	}
	
	public PreferenceValue(Preference preference, String value, Serializable code) {
		this.preference = preference;
		this.preferenceName = preference.getName();
		this.value = value;
		this.code = code;
	}

	public Preference getPreference() {
		if (this.preference == null) {
			try {
				this.preference =  Execution.context().preferences().getPreference(this.preferenceName);
			} catch (TransportException ex) {
				throw new RenreviaRuntimeException("UNABLE_TO_GET_PREFERENCE",new Object[]{this.preferenceName},ex);
			}
		}
		return this.preference;
	}

	public String getPreferenceName() {
		return this.preferenceName;
	}

	public String getRealPreferenceName() {
		return this.realPreferenceName;
	}

	/**
	 * Falls back to the preference itself when no real name is recorded.
	 */
	public Preference getRealPreference() {
		if (this.realPreferenceName == null) {
			return getPreference();
		}  else if (this.realPreference == null) {
			try {
				this.realPreference =  Execution.context().preferences().getPreference(this.realPreferenceName);
			} catch (TransportException ex) {
				throw new RenreviaRuntimeException("UNABLE_TO_GET_PREFERENCE",new Object[]{this.preferenceName},ex);
			}
			return this.realPreference;
		}
		return this.realPreference;
	}

	protected void setRealPreference(Preference p) {
		this.realPreference = p;
		this.realPreferenceName = (p!= null) ? p.getName(): null;
	}

	public String getString() {
		return this.value;
	}

	public Serializable getCode() {
		return this.code;
	}

	/**
	 * Shows the real name only when it differs from the key name.
	 */
	public String toString() {
		if(this.realPreferenceName == null  ||  this.preferenceName.equals(this.realPreferenceName) ) {				
			return super.toString() + " ( name=\"" + this.preferenceName + "\" ) value=\"" + this.value + "\"";
		} else {
			return super.toString() + " ( name=\"" + this.preferenceName + "\" realName = \"" +
				this.realPreferenceName + "\" ) value=\"" + this.value + "\"";
		}
	}

	protected void setProvider(AbstractProvider provider) {
		this.provider = provider;
	}

	public AbstractProvider getProvider() {
		return this.provider;
	}

	/**
	 * The shallow clone first pins its real preference to the current one and then takes the
	 * parent's name, so copying a "a.b.c" value to "a.b" and then to "a" still records "a.b.c".
	 */
	PreferenceValue createSubValue(Preference subPreference) {

		PreferenceValue rc = this;
		try {
			rc = (PreferenceValue)this.clone();
		} catch (CloneNotSupportedException ex) {
		}
		rc.setRealPreference(rc.getRealPreference());
		rc.preference = subPreference;
		rc.preferenceName = subPreference.getName();
		return rc;
	}
	
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * True both when no real name is set and when it equals the key name.
	 */
	public boolean isExactMatch() {
		
		boolean rc = false;
		if (this.realPreferenceName == null  ||  this.preferenceName.equals(this.realPreferenceName)) {
			rc=true;
		}
		return rc;
	}
	
	
//=================================================
// Externalizable
//=================================================
    
    public PreferenceValue() {
    }
    
    /**
     * Writes the provider, a presence flag before value, code and real name, and preferenceName
     * without a flag, so preferenceName must be set. The transient preferences are not written.
     */
    public void writeDirectExternal(ObjectOutput out) throws IOException {
      out.writeObject(provider);
      if (value != null) {
        out.writeBoolean(true);
        IOUtils.writeStringAsChars(out, value);
      } else
        out.writeBoolean(false);
      if (code != null) {
        out.writeBoolean(true);
        out.writeObject(code);
      } else
        out.writeBoolean(false);
      IOUtils.writeStringAsChars(out, preferenceName);
      if (realPreferenceName != null) {
        out.writeBoolean(true);
        IOUtils.writeStringAsChars(out, realPreferenceName);
      } else
        out.writeBoolean(false);
    }
    
    public void writeExternal(ObjectOutput out) throws IOException {
      writeDirectExternal(out);
    }
    
    public static PreferenceValue readDirectExternal(ObjectInput in) 
    throws IOException, ClassNotFoundException {
      PreferenceValue rc = new PreferenceValue();
      rc.readExternal(in);
      return rc;
    }
    
    /**
     * Must read exactly the order writeDirectExternal writes; preferences are resolved later from
     * the names.
     */
    public void readExternal(ObjectInput in) 
    throws IOException, ClassNotFoundException {
      provider = (com.renrevia.preference.AbstractProvider)in.readObject();
      if (in.readBoolean()) {
        value = IOUtils.readStringFromChars(in);
      }
      if (in.readBoolean()) {
        code = (Serializable)in.readObject();
      }
      preferenceName = IOUtils.readStringFromChars(in);
      if (in.readBoolean()) {
        realPreferenceName = IOUtils.readStringFromChars(in);
      }
    }      
}
