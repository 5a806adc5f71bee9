/*
 * Keeps a registry of preferences indexed by name, label and purpose, and resolves or stores their
 * values through each preference's ordered list of providers. Values are read either by taking the
 * first provider that answers or by polling every provider for the deepest match. The first
 * default provider doubles as a session cache: session-cached values are written to it, and a
 * found value is copied down to each parent key of a dotted name. Unknown names are created on
 * demand with the default providers, so every lookup by name yields a preference.
 */
package com.renrevia.preference;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.request.Request;
import com.renrevia.request.RequestContext;
import com.renrevia.util.xml.NodeBuilder;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class PreferenceServiceImpl implements PreferenceService {

	 /**
	  * Single-element array holding the configured session provider; updateSubKeys and the
	  * session-cache branch read index 0, so only the map constructor leaves the service usable
	  * for those paths.
	  */
	 protected AbstractProvider[] defaultProviders = null;
	 /**
	  * Providers seen so far, filled from the constructor and from getPreference on registered
	  * preferences.
	  */
	 protected HashSet providers = new HashSet();
	 protected HashMap keyMap = new HashMap();
	 protected HashMap labelMap = new HashMap();
	 /**
	  * Purpose to ArrayList of preferences; duplicates by name stay in the list even though keyMap
	  * keeps only the last.
	  */
	 protected HashMap purposeMap = new HashMap();

    public PreferenceServiceImpl() {
    }

    /**
     * Expects "sessionProvider" and an optional "preferences" map of label to Preference; each
     * label is written into its preference, which is then indexed three ways.
     */
    public PreferenceServiceImpl(Map configValue) {

	Map preferences = (Map)configValue.get("preferences");
	defaultProviders = new AbstractProvider[1];
	defaultProviders[0] = (AbstractProvider)configValue.get("sessionProvider");
	providers.add(defaultProviders[0]);
	
	if(preferences != null && preferences.size() > 0) {
		Iterator it = preferences.keySet().iterator();
		
		while (it.hasNext()) {
			String label = (String)it.next();
			Preference preference = (Preference)preferences.get(label);
			preference.setLabel(label);
			if(! preference.hasProviders()) {
				preference.setProviders(defaultProviders);
			}
			keyMap.put(preference.getName(),preference);
			labelMap.put(label,preference);
			ArrayList tmp = (ArrayList)purposeMap.get(preference.getPurpose());
			if (tmp == null) {
				tmp = new ArrayList();
				purposeMap.put(preference.getPurpose(),tmp);			
			}
			tmp.add(preference);
		}
	}
}

public void addPreference(Preference preference) {
	if(! preference.hasProviders()) {
		preference.setProviders(defaultProviders);
	}
	keyMap.put(preference.getName(),preference);
	labelMap.put(preference.getLabel(),preference);
	ArrayList tmp = (ArrayList)purposeMap.get(preference.getPurpose());
	if (tmp == null) {
		tmp = new ArrayList();
		purposeMap.put(preference.getPurpose(),tmp);			
	}
	tmp.add(preference);
}


/**
 * Registered preferences contribute their providers to the providers set; an unknown key gets a
 * fresh Preference with the default providers, registered by name so later calls find it.
 */
public Preference getPreference(String key) {

	Preference preference;
	preference = findPreference(key);

	if( preference == null) {
		preference = new Preference(key,defaultProviders);
		keyMap.put(key,preference);
	} else {
		AbstractProvider[] ap = preference.getProviders();
		for (int i=0;i<ap.length;++i) {
			providers.add(ap[i]);
		}
	}
	return preference;
}


public Preference getPreferenceByLabel(String label) {
	return (Preference)labelMap.get(label);	
}

public ArrayList getPreferencesByPurpose(String purpose) {
	return (ArrayList)purposeMap.get(purpose);	
}

protected Preference findPreference(String key) {
	return (Preference)keyMap.get(key);	
}

public String getExternalString(String key) {
	
	String rc = null;
	PreferenceValue pv = getPreferenceValue(key);
	
	if (pv != null) {
		rc = pv.getString();
	}

	return rc;
}

public Serializable getExternalCode(String key) {
	
	Serializable rc = null;
	PreferenceValue pv = getPreferenceValue(key);
	
	if (pv != null) {
		rc = pv.getCode();
	}

	return rc;
}

/**
 * Takes the preference from getPreference, so an unknown key is registered as a side effect before
 * its value is looked up.
 */
public PreferenceValue getPreferenceValue(String key) {
	Preference p = getPreference(key);
	return getPreferenceValue(p);
}

/**
 * An unrecognised traversal type is reported and yields null. Parent keys are refreshed only for
 * session-cached preferences that accept partial matches.
 */
public PreferenceValue getPreferenceValue(Preference p){	
	PreferenceValue rc = null;
	// traversal type 0: names first, 1: providers first
	if(p.getTraversalType() == Preference.NAMES_FIRST) {
		rc = getNamesFirst(p);
	} else if(p.getTraversalType() == Preference.PROVIDERS_FIRST) {
		rc = getProvidersFirst(p);
	} else {
		System.err.println("bad traversal type");
	}
	if (rc != null && ! p.requiresExactMatch() && p.getCacheLevel() == Preference.SESSION_CACHE) {
		updateSubKeys(p,rc);
	}
	
	return rc;
}

/**
 * First non-null answer wins and is tagged with the provider that supplied it; later providers are
 * not asked.
 */
protected PreferenceValue getNamesFirst(Preference p) {
	PreferenceValue rc = null;
	AbstractProvider[] providers = p.getProviders();
	
	for (int i=0;i<providers.length;++i) {
		AbstractProvider provider = providers[i];
		rc = provider.get(p,p.getName(),p.getDepth(),(byte)0);
		if (rc != null) {
			rc.setProvider(provider);
			return rc;
		}
	}
	return null;
}

/**
 * Every provider is asked, with the best depth found so far. A result replaces the current one
 * only if none is held yet or its preference is strictly deeper: depths 2, 3, 3 from providers A,
 * B, C keep B's value.
 */
protected PreferenceValue getProvidersFirst(Preference p) {
	byte depth = 0;
	PreferenceValue rc = null;
	PreferenceValue tmp = null;
	
	AbstractProvider[] providers = p.getProviders();

	for (int i=0;i<providers.length;++i) {
		AbstractProvider provider = providers[i];
		tmp = provider.get(p,p.getName(),p.getDepth(),depth);
		if (tmp !=null && (tmp.getPreference().depth > depth || rc == null)) {
			rc = tmp;
			rc.setProvider(provider);
			depth = tmp.getPreference().getDepth();
		}
	}
	return rc;
}


public PreferenceValue setPreferenceValue(String key, String value) {

	return setPreferenceValue(getPreference(key),value);
}

/**
 * The text form comes from code.toString(), so code must not be null.
 */
public PreferenceValue setPreferenceValue(String key, Serializable code) {

	return setPreferenceValue(getPreference(key),code.toString(),code);
}

public PreferenceValue setPreferenceValue(String key, String value, Serializable code) {

	return setPreferenceValue(getPreference(key),value,code);
}

public PreferenceValue setPreferenceValue(Preference preference, String value) {
	PreferenceValue pv = new PreferenceValue(preference,value);
	// Re-registers the preference by name, making a preference built outside the service findable
	// afterwards.
	keyMap.put(preference.getName(),preference);
	setPreferenceValue(pv);
	return pv;
}

public PreferenceValue setPreferenceValue(Preference preference, String value, Serializable code) {

	return setPreferenceValue(new PreferenceValue(preference,value,code));
}

/**
 * The first provider whose set returns true owns the value. A session-cached preference is also
 * written to the default provider, which becomes the owner only when no provider accepted it.
 * Parent keys are then refreshed on every write.
 */
public PreferenceValue setPreferenceValue(PreferenceValue value) {

	Preference p = value.getPreference();
	AbstractProvider[] providers = p.getProviders();
	boolean flag = false;

	if(providers != null) {
		for (int i=0;i<providers.length;++i) {
			AbstractProvider provider = providers[i];
			flag = provider.set(p.getName(),value);
			if(flag) {
				value.setProvider(provider);
				break;
			}
		}
	}

	// cache level 1: also store the value in the default provider
	if(p.getCacheLevel() == Preference.SESSION_CACHE) {
		AbstractProvider provider = defaultProviders[0];
		provider.set(p.getName(),value);
		if(! flag) {
			value.setProvider(provider);
		}
	}	

	updateSubKeys(p,value);
	return value;
}

/**
 * Builds a sample request context and session "0" so providers depending on them can run, then
 * reads, writes and lists preferences and looks up each argument as a label.
 */
public static void main(String[] args) throws Exception {
	
	PreferenceServiceImpl p =(PreferenceServiceImpl)Execution.context().preferences();

	String requestXML = "<message type=\"request\"><params><param name=\"type\">AnswerQuestion</param><param name=\"Question\">rules</param><param name=\"TransactionId\">0</param><param name=\"user-agent.parameters.parameter1\">pv1</param><param name=\"user-agent.headers.header1\">hv1</param><param name=\"user-agent.attributes.attribute1\">av1</param></params></message>";
	NodeBuilder nb = new NodeBuilder(Request.instantiator);
	Request r = (Request)nb.process(new StringReader(requestXML));
	RequestContext rc = new RequestContext(r);	
	ArchExecution.context().setRequestContext(rc);
	SessionAccess.set(new Session("0"));

	System.out.println(p.getPreference("user.name"));
	System.out.println(p.getPreference("user.age"));
	p.setPreferenceValue("user.name","jdoe");
	System.out.println("username = " + p.getExternalString("user.name"));
	Iterator it = p.getPreferenceKeys().iterator();
	while(it.hasNext()) {
		System.out.println("preference key = " + it.next());
	}
	it = p.getPreferences().iterator();
	while(it.hasNext()) {
		System.out.println("preferences = " + it.next());
	}
	for(int i=0; i < args.length ;++i){
		String name = args[i];
		System.out.println("testing " + name);
		Preference pp = (Preference)p.labelMap.get(name);
		System.out.println(pp);
		if (pp != null) {
			System.out.println(p.getPreferenceValue(pp));
		}
	}

}

/**
 * Returns the live values view of keyMap, so later registrations show up in it.
 */
public Collection getPreferences() {
	return keyMap.values();
}

public Collection getPreferenceKeys() {
	return keyMap.keySet();
}
/**
 * Holds nothing that needs releasing.
 */
public void rundown() throws TransportException {

}

/**
 * For a name such as "user.profile.name" at depth 3, the loop visits "user.profile", then "user",
 * storing in the default provider a sub-value that points back at the real preference. It stops
 * early at a parent that already holds an exact value of its own.
 */
protected void updateSubKeys(Preference p,PreferenceValue pv) {
	AbstractProvider provider = defaultProviders[0];

	String tmp = p.getName();

	// walk up the dotted name, caching the value for each parent key until an exact match exists
	for (int depth=p.getDepth()-1;depth>0;--depth) {
		tmp = tmp.substring(0,tmp.lastIndexOf("."));
		PreferenceValue tmpPV = provider.get(p,tmp);
		if (tmpPV != null && tmpPV.isExactMatch()) {
			break;
		}
		Preference tmpP = getPreference(tmp);
		tmpPV = pv.createSubValue(tmpP);
		provider.set(tmp,tmpPV);
	}
}
}
