/*
 * Keeps an ordered list of domain UUID strings and an optional language as a named user-data
 * object of type DOMAIN_LIST. Domains are held only by id; getDomain, getDomains and
 * getConceptDomains look them up again on each call through the DomainDataService passed in.
 * saveLocalData writes the language name, the count and then one id per line, and loadLocalData
 * reads the lines back in that same order. merge builds this object's fields from local, latest
 * and base copies, one field at a time, through MergeUtils.
 */
package com.renrevia.userdata.domain.impl;

import com.renrevia.infra.Execution;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.userdata.domain.SimpleDomainDataObject;
import com.renrevia.userdata.impl.MergeException;
import com.renrevia.userdata.impl.MergeUtils;
import com.renrevia.util.i18n.Language;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

class DomainListImpl extends SimpleDomainDataObject implements DomainList {

	static private final String __ident = "$Revision: 1.2.2.5 $";

	/**
	 * Domain UUID strings in insertion order, with duplicates kept; after setDomainIDs this is the
	 * caller's own list, so changes on either side are shared.
	 */
	private List _domains;
	/**
	 * Null means no language and is saved as an empty line.
	 */
	private Language _language;

	DomainListImpl() {
		this("");
	}

	DomainListImpl(String name) {
		// Empty uuid, no ids and no language, so the list starts empty.
		this("", name, null, null);
	}

	DomainListImpl(String uuid, String name, List domains, Language language) {
		super(uuid, name, "DOMAIN_LIST", null);
		_language = language;
		if (domains != null) {
			// Copies the given list so later changes to the caller's list do not reach this
			// object.
			_domains = new ArrayList(domains);
		}
		else {
			_domains = new ArrayList();
		}
	}

	public int size() {
		return _domains.size();
	}

	public String getDomainID(int i) {
		// An index outside 0 to size()-1 throws IndexOutOfBoundsException from the list.
		return (String) _domains.get(i);
	}

	public Domain getDomain(int i, DomainDataService dds)
			throws UserDataException {
		// Looks the stored id up under the type key DOMAIN on every call, with nothing cached
		// here; the callers below allow for a null result.
		return (Domain) dds.get("DOMAIN", getDomainID(i));
	}

	public List getDomains(DomainDataService dds) throws UserDataException {
		List domains = new ArrayList();
		// Ids that resolve to null are dropped, so the result can be shorter than size() and its
		// index i need not match getDomainID(i).
		for (int i = 0; i < size(); i++) {
			Domain domain = getDomain(i, dds);
			if (domain != null) {
				domains.add(domain);
			}
		}
		return domains;
	}

	public List getConceptDomains(DomainDataService dds)
			throws UserDataException {
		List domains = new ArrayList();
		for (int i = 0; i < size(); i++) {
			Domain domain = getDomain(i, dds);
			// Keeps only domains whose layer equals CONCEPT exactly; equals is called on
			// getLayer(), so the layer must not be null.
			if ((domain != null) && domain.getLayer().equals("CONCEPT"))
				domains.add(domain);
		}
		return domains;
	}

	public void setDomains(List domains) {
		// Clears before refilling, so passing null leaves the list empty; only each domain's uuid
		// is kept.
		_domains.clear();
		if (domains != null) {
			for (int i = 0; i < domains.size(); i++) {
				_domains.add(((Domain) domains.get(i)).getUuid());
			}
		}
	}

	public void add(Domain d) {
		// Only the uuid is stored, so adding the same domain twice gives two entries.
		_domains.add(d.getUuid());
	}

	public Language getLanguage() {
		return _language;
	}

	public void setLanguage(Language language) {
		_language = language;
	}

	public String toString() {
		return getName();
	}

	public List getDomainIDs() {
		// Returns the backing list itself, so edits made through it change this object.
		return _domains;
	}

	public void setDomainIDs(List domainIDs) {
		_domains = domainIDs;
	}

	protected void merge(SimpleDomainDataObject local,
			SimpleDomainDataObject latest, SimpleDomainDataObject base)
			throws MergeException {
		DomainListImpl lc = (DomainListImpl) local;
		DomainListImpl lt = (DomainListImpl) latest;
		DomainListImpl b = (DomainListImpl) base;
		// A three-way merge of the id lists, then of the languages; if the language merge throws
		// MergeException, _domains has already been replaced.
		_domains = MergeUtils.merge(lc._domains, lt._domains,
				b._domains);
		_language = MergeUtils.merge(lc._language, lt._language,
				b._language);
	}

	public UserDataObject copy() {
		// The constructor copies _domains, so the copy gets its own id list, while the Language
		// reference is shared.
		DomainListImpl d = new DomainListImpl(getUuid(), getName(), _domains,
				_language);
		super.copy(d);
		return d;
	}

	/** notifies the data manager after saving **/
	public void save() throws UserDataException {
		super.save();
		try {
			// Runs only after super.save() returns, and any exception from this lookup chain or
			// from removed is wrapped so callers see only UserDataException.
			Execution.context().ontology().getDataManager().removed(this);
		} catch (Exception ex) {
			throw new UserDataException(ex);
		}
	}

	public void saveLocalData(PrintWriter writer, UserDataStore data) {
		// With language L and ids a and b the output lines are L, 2, a, b; a null language becomes
		// an empty first line, which loadLocalData reads back as null.
		if (_language == null) {
			writer.print('\n');
		} else {
			writer.print(_language.getName() + '\n');
		}
		writer.print(_domains.size());
		writer.print('\n');
		for (int i = 0; i < _domains.size(); i++) {
			writer.print(_domains.get(i));
			writer.print('\n');
		}
	}

	public void loadLocalData(BufferedReader reader, UserDataStore data)
			throws UserDataException {
		try {
			String lang = reader.readLine();
			if ((lang == null) || lang.equals(""))
				_language = null;
			else
				_language = Language.decode(lang);
			// Clearing first means a load replaces the ids already held and does not append to
			// them.
			_domains.clear();
			// The count line must parse as an int; a missing or non-numeric line makes
			// Integer.parseInt throw NumberFormatException, which is not caught here.
			int size = Integer.parseInt(reader.readLine());
			for (int i = 0; i < size; i++) {
				_domains.add(reader.readLine());
			}
		} catch (IOException e) {
			throw new UserDataException(e);
		}
	}

	public boolean equivalentTo(UserDataObject o) {
		DomainListImpl dl = (DomainListImpl) o;
		// Compares the language with a null check and the name with equals, and compares the ids
		// in order, so the same ids in another order are not equivalent; o must be a
		// DomainListImpl or the cast fails.
		return (getLanguage() == null ? dl.getLanguage() == null
				: getLanguage().equals(dl.getLanguage()))
				&& getName().equals(dl.getName())
				&& getDomainIDs().equals(dl.getDomainIDs());
	}

}
