/*
 * Keeps a domain object's uuid, name, type, author, notes, description, enabled flag and
 * last-modified date as keyed values in the inherited XMLUserDataObject store, while the Domain
 * reference lives in a separate field. saveLocalObjects writes that domain's uuid into the store,
 * and createLocalObjects resolves it back into a Domain through the data service's runtime client.
 * Equality and hashing use the uuid value. equivalentTo compares all stored values except uuid,
 * author and date. Saving and removal go to the current execution context's domain data service,
 * and merging keeps the later last-modified date.
 */
package com.renrevia.userdata.domain;

import com.renrevia.infra.Execution;
import com.renrevia.userdata.Merger;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.find.UserDataAttribute;
import com.renrevia.userdata.impl.MergeUtils;
import com.renrevia.userdata.impl.XMLUserDataObject;

import gnu.trove.THashMap;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public abstract class XMLDomainDataObject
	extends XMLUserDataObject
	implements DomainDataObject, Serializable
{
	////////////////////////////////////////////////////////////////////////////////
	///////////////////////////// CONSTANTS ////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	
	private static final long serialVersionUID = 8100L;	
	
	////////////////////////////////////////////////////////////////////////////////
	///////////////////////////// MEMBER DATA //////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	
	Domain _domain;
	
    ////////////////////////////////////////////////////////////////////////////////
	///////////////////////////// CONSTRUCTORS /////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////

	protected XMLDomainDataObject()
	{
		super();
	}
	
	/**
	 * The uuid, name and type go into the value store through the setters; the domain is only
	 * assigned to the field and reaches the store when saveLocalObjects runs.
	 */
	protected XMLDomainDataObject(
		String uuid, String name, String type, Domain domain)
	{
		setUuid(uuid);
		setName(name);
		setType(type);
		_domain = domain;
	}

	/**
	 * Class constructor.
	 */
    public XMLDomainDataObject(String name, String type, Domain domain)
	{
		// Every object built through this constructor receives a freshly generated uuid.
		this(DomainAttributes.generateUUID(), name, type, domain);
	}
    
    ////////////////////////////////////////////////////////////////////////////////
	///////////////////////////// METHODS //////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * Copies this object's values and domain into the given object.
	 * @param o target object
	 */
	protected void copy(XMLDomainDataObject o)
	{
		// The domain field is not part of the stored values, so it is set separately; the target
		// ends up sharing the same Domain instance.
		super.copy(o);
		o.setDomain(_domain);
	}

	/**
	 * Object equality is based only on UUID, nothing else.
	 */
	public boolean equals(Object o)
	{
		// Apart from the identity shortcut, objects are equal when their uuids match, even across
		// different DomainDataObject implementations.
		if(o == this) {
			return true;
		}
		if(o instanceof DomainDataObject) {
			return getUuid().equals(((DomainDataObject)o).getUuid());
		}
		else {
			return false;
		}
	}

	public int hashCode()
	{
		// The hash changes once a uuid is set, so an object put into a hash-based collection
		// before setUuid will hash differently afterwards.
		if(getUuid() == null) {
			// UUID has not been set, so pass up
			return super.hashCode();
		}
		return getUuid().hashCode();
	}

	public Set getAvailableAttributes()
	{
		return DomainAttributes.ATTRIBUTES;
	}

	public Object getAttributeValue(UserDataAttribute attribute)
		throws UserDataException
	{
		// Attributes are matched by reference against the DomainAttributes constants; any other
		// attribute yields null.
		if(attribute == DomainAttributes.ID) {
			return getUuid();
		}
		if(attribute == DomainAttributes.NAME)
		{
			return getName();
		}
		if(attribute == DomainAttributes.TYPE)
		{
			return getType();
		}
		if(attribute == DomainAttributes.DOMAIN) {
			return _domain;
		}
		if(attribute == DomainAttributes.ENABLED) {
			return isEnabled();
		}
		if(attribute == DomainAttributes.AUTHOR) {
			return getAuthor();
		}
		if(attribute == DomainAttributes.LAST_MODIFIED) {
			return getDate();
		}
		if(attribute == DomainAttributes.NOTES) {
			return getNotes();
		}
		if(attribute == DomainAttributes.DESCRIPTION) {
			return getDescription();
		}
		return null;
	}

	/**
	 * Decides equivalence by comparing the attribute keys and values of both
	 * objects, ignoring uuid, last-modified date and author.
	 */
	public boolean equivalentTo(UserDataObject o)
		throws UserDataException
	{
		XMLDomainDataObject xml = (XMLDomainDataObject)o;

		DomainDataService dds = Execution.context().domainDataService();
		
		// store local objects as attribute values to enable their comparison
		saveLocalObjects(dds);
		xml.saveLocalObjects(dds);
		
		// Key sets are compared before any key is skipped, so an author present on only one side
		// still makes the objects non-equivalent. Sorting keeps the diagnostic output in a stable
		// order.
		Set keys = new TreeSet(getKeys());
		Set oKeys = new TreeSet(xml.getKeys());
		if(!keys.equals(oKeys)) {
			System.err.println(
				"XMLDomainDataObject.equivalentTo(2) type = " + getType() +
				", name = " + getName() + "\n\t keys = " + keys +
				"\n\toKeys = " + oKeys);
			return false;
		}
		boolean equivalence = true;
		for(Iterator i = keys.iterator(); i.hasNext();) {
			// pick out attribute value from each object for comparison
			String key = (String)i.next();
			if(key.equals(DomainAttributes.ID.getName()) ||
				key.equals(DomainAttributes.LAST_MODIFIED.getName()) ||
				key.equals(DomainAttributes.AUTHOR.getName()))
			{
				// ignore identity and bookkeeping attributes
				continue;
			}
			Object v1 = getValue(key);
			Object v2 = xml.getValue(key);

			// The loop stops at the first value that MergeUtils.equals reports as different.
			if(!MergeUtils.equals(v1, v2))
			{
				System.err.println(
					"XMLDomainDataObject.equivalentTo(1) type = " + getType() +
					", name = " + getName() + ", key = " + key +
					",\n\tv1 = " + v1 +
					",\n\tv2 = " + v2);
				equivalence = false;
				break;
			}
		}
		return equivalence;
	}

	public boolean equivalentToDeep(UserDataObject o)
		throws UserDataException
	{
		return true;
	}
	
	protected void createLocalObjects(UserDataStore data) throws UserDataException
	{
		// The domain uuid comes from the stored DOMAIN value, and data must be a DomainDataService
		// or the cast fails with ClassCastException.
		String uuid = getStringValue(DomainAttributes.DOMAIN.getName());
		DomainDataService dds = (DomainDataService)data;
		_domain = (Domain)dds.getRuntimeClient().getByID("DOMAIN", uuid, true);
	}
	
	protected void saveLocalObjects(UserDataStore data)
	{
		// When there is no domain, any DOMAIN value already stored is left unchanged.
		if(_domain != null) {
			String uuid = _domain.getUuid();
			setValue(DomainAttributes.DOMAIN.getName(), uuid);
		}
	}

	/**
	 * Returns a merger that keeps the later of the two last-modified dates.
	 */
	public Merger getMerger()
	{
		// For LAST_MODIFIED, a local date of 10:00 and a latest date of 11:00 give 11:00. Equal
		// dates pick latest because after returns false. Both dates are read without null checks.
		return new XMLMerger()
		{
			public Map specialMerge(
				XMLUserDataObject local, XMLUserDataObject latest, XMLUserDataObject base)
					throws UserDataException
			{
				Date localDate = ((XMLDomainDataObject)local).getDate();
				Date latestDate = ((XMLDomainDataObject)latest).getDate();
				
				Map map = new THashMap();
				
				map.put(DomainAttributes.LAST_MODIFIED.getName(),
					(localDate.after(latestDate)) ? localDate : latestDate);
				return map;
			}
		};
	}
	
	public void save() throws UserDataException
	{
		// The service comes from the execution context rather than being looked up per object.
		DomainDataService dds = Execution.context().domainDataService();
		dds.save(this);
	}
	
	public void remove() throws UserDataException
	{
		DomainDataService dds = Execution.context().domainDataService();
		dds.remove(this);
	}
	
	/**
	 * The new uuid means the reset object no longer equals the object it was copied from.
	 */
	public final void reset(String name, Domain domain) 
	{
		setName(name);
		setDomain(domain);
		setUuid(DomainAttributes.generateUUID());
	}
	
	public String getName() {

		return getStringValue(DomainAttributes.NAME.getName());
	}
	
	public void setName(String name) {

		setValue(DomainAttributes.NAME.getName(), name);
	}

	public String getType() {

		return getStringValue(DomainAttributes.TYPE.getName());
	}
	
	public void setType(String type) {

		setValue(DomainAttributes.TYPE.getName(), type);
	}
	
	public Date getDate() {

		return getDateValue(DomainAttributes.LAST_MODIFIED.getName());
	}

	public void setDate(Date date) {

		setValue(DomainAttributes.LAST_MODIFIED.getName(), date);
	}

	public String getAuthor() 
	{
		return getStringValue(DomainAttributes.AUTHOR.getName());
	}

	public void setAuthor(String author) 
	{
		// A null or empty author removes the key instead of storing an empty string. Notes and
		// description below follow the same rule.
		if (author != null && author.length() > 0)
			setValue(DomainAttributes.AUTHOR.getName(), author);
		else
			unsetValue(DomainAttributes.AUTHOR.getName());
	}

	public String getNotes()
	{
		return getStringValue(DomainAttributes.NOTES.getName());
	}
	
	public void setNotes(String notes)
	{
		if (notes != null && notes.length() > 0)
			setValue(DomainAttributes.NOTES.getName(), notes);
		else
			unsetValue(DomainAttributes.NOTES.getName());
	}
	
	public String getDescription()
	{
		return getStringValue(DomainAttributes.DESCRIPTION.getName());
	}
	
	public void setDescription(String description) 
	{
		if (description != null && description.length() > 0)
			setValue(DomainAttributes.DESCRIPTION.getName(), description);
		else
			unsetValue(DomainAttributes.DESCRIPTION.getName());
	}
	
	public int getSVNUpdateType() {
		
		// The SVN update type is held on the referenced Domain, so a domain must be set or this
		// throws NullPointerException.
		return _domain.getSVNUpdateType();
	}

	public void setSVNUpdateType(int svnUpdateType) {
		
		_domain.setSVNUpdateType(svnUpdateType);
	}	
	
	public boolean isEnabled() {

		return getBooleanValue(DomainAttributes.ENABLED.getName());
	}

	public void setEnabled(boolean enabled) {

		// A disabled state is represented by the absence of the ENABLED key rather than by a
		// stored false.
		if (enabled) {
			setBooleanValue(DomainAttributes.ENABLED.getName(), enabled);
		} else {
			unsetValue(DomainAttributes.ENABLED.getName());
		}
	}

	public String getUuid() {
    
        return getStringValue(DomainAttributes.ID.getName());
    }
    
    
    public void setUuid(String id) {

        setValue(DomainAttributes.ID.getName(), id);
    }

	public Domain getDomain() {

		return _domain;
	}

	public void setDomain(Domain domain) {

		_domain = domain;
	}

	/**
	 * Gives output such as SUBJECT_MAP<name>.
	 */
	public String toString() {

		return getType() + "<" + getName() + ">";
	}
}
