package com.renrevia.userdata.domain;

import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.find.UserDataAttribute;
import com.renrevia.userdata.impl.MergeException;
import com.renrevia.userdata.impl.MergeUtils;
import com.renrevia.userdata.impl.SimpleUserDataObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/**
 * Abstract base class for all domain objects.  Defines attributes that are common
 * for all domain objects such as: name, uuid, type, domain.
 */

public abstract class SimpleDomainDataObject extends SimpleUserDataObject
	implements DomainDataObject, Serializable
{
	////////////////////////////////////////////////////////////////////////////////
	///////////////////////////// CONSTANTS ////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	
	private static final long serialVersionUID = 8100L;
	
	static 
	{
		String versionId = new String("$Id:$");
	}
	
	////////////////////////////////////////////////////////////////////////////////
	///////////////////////////// MEMBER DATA //////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////

	private String _uuid = null;
	private String _name = null;
	private String _type = null;
	private Domain _domain = null;
	private boolean _enabled = true;	// default true
    private String _author = null;
    private String _notes = null;
    private String _description = null;
    private Date _date = null;
    private int _svnUpdateType = -1;
	
    ////////////////////////////////////////////////////////////////////////////////
	///////////////////////////// CONSTRUCTORS /////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
    
    /**
	 * Class constructor.
	 */
    protected SimpleDomainDataObject(String uuid, String name, String type, Domain domain) 
    {
		_uuid = uuid;
		_name = name;
		_type = type;
		_domain = domain;
    }
    
    /**
	 * Class constructor.
	 */
    public SimpleDomainDataObject(String name, String type, Domain domain) {

        this(DomainAttributes.generateUUID(), name, type, domain);
    }

    
    ////////////////////////////////////////////////////////////////////////////////
	///////////////////////////// METHODS //////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	
    /**
     * Object equality is based only on UUID, nothing else.
     *  
     */
    public boolean equals(Object o)
    {
		// Equality uses only the uuid, so two objects with different names but the same uuid are
		// equal. A null _uuid makes equals and hashCode throw.
		if(o instanceof DomainDataObject) 
			return _uuid.equals(((DomainDataObject)o).getUuid());
		else
			return false;
    }

	public int hashCode() {

		return _uuid.hashCode();
	}
    
	public Set getAvailableAttributes()
	{
		return DomainAttributes.ATTRIBUTES;
	}
	
	public Object getAttributeValue(UserDataAttribute attribute) throws UserDataException
	{
		if ( attribute == DomainAttributes.ID )
			return _uuid;
		if ( attribute == DomainAttributes.NAME )
			return _name;
		if ( attribute == DomainAttributes.TYPE )
			return _type;
		if ( attribute == DomainAttributes.DOMAIN )
			return _domain;
		if ( attribute == DomainAttributes.ENABLED )
			return _enabled;
		if ( attribute == DomainAttributes.AUTHOR)
			return _author;
		if ( attribute == DomainAttributes.NOTES)
			return _notes;
		if ( attribute == DomainAttributes.DESCRIPTION)
			return _description;
		if ( attribute == DomainAttributes.LAST_MODIFIED)
			return _date;
		return null;
	}
	
	/**
	 * Subclasses write their own lines after the common header lines that save(PrintWriter,
	 * UserDataStore) writes, and load reads them back in the same order.
	 */
	protected abstract void saveLocalData(PrintWriter pw, UserDataStore data)
		throws UserDataException;

	protected abstract void loadLocalData(BufferedReader reader, UserDataStore data)
		throws UserDataException;

	public boolean equivalentTo(UserDataObject o)
	{
		// Equivalence compares only name, enabled flag and domain. The cast below throws
		// ClassCastException when o is not a SimpleDomainDataObject.
		if ( o == null || _name == null )
			return false;
		else
		{
			SimpleDomainDataObject simple = (SimpleDomainDataObject) o;
			
			boolean domainDiff = 
				(_domain == null && simple.getDomain() != null) ||
				(_domain != null && !_domain.equals(simple.getDomain()));
			
			boolean equivalence =
				_name.equals(simple.getName()) &&
				_enabled == simple.isEnabled() &&
				!domainDiff;
			return equivalence;
		}
	}

	public boolean equivalentToDeep(UserDataObject o) throws UserDataException
	{
		return true;
	}
	
	/**
	 * Copies the common fields into target, but not _svnUpdateType.
	 */
	public void copy(SimpleDomainDataObject target)
	{
		target._uuid = _uuid;
		target._name = _name;
		target._type = _type;
		target._domain = _domain;
		target._enabled = _enabled;
        target._author = _author;
        target._notes = _notes;
        target._description = _description;
        target._date = _date;
	}

	/**
	 * Carry out the merge of the UserDataObject's internal data values.  For
	 * this object type, this involves merging the specific data values.
	 * 
	 * @param local	local UserDataObject
	 * @param latest latest UserDataObject
	 * @param base base UserDataObject
	 * @exception MergeException if problem occurs merging values
	 */
	protected abstract void merge(
		SimpleDomainDataObject local, SimpleDomainDataObject latest, SimpleDomainDataObject base)
		throws MergeException;

	/**
	 * Incorporates changes from local and latest into this UserDataObject.  Merge
	 * is done at attribute level; the later of the two modification dates is kept.
	 * 
	 * @param local	local UserDataObject
	 * @param latest latest UserDataObject
	 * @param base base UserDataObject
	 */
	protected void merge(
			SimpleUserDataObject local, SimpleUserDataObject latest, SimpleUserDataObject base)
		throws MergeException
		{
			
			SimpleDomainDataObject lc = (SimpleDomainDataObject) local;
			SimpleDomainDataObject lt = (SimpleDomainDataObject) latest;
			SimpleDomainDataObject b = (SimpleDomainDataObject) base;
			
			// The subclass merge runs first, then the common fields are merged attribute by
			// attribute with base as the common ancestor.
			merge(lc, lt, b);
			
			_uuid = MergeUtils.merge(lc._uuid, lt._uuid, b._uuid);
			_name = MergeUtils.merge(lc._name, lt._name, b._name);
			_type = MergeUtils.merge(lc._type, lt._type, b._type);	
			_domain = MergeUtils.merge(lc._domain, lt._domain, b._domain);
			_enabled = MergeUtils.merge(lc._enabled, lt._enabled, b._enabled);
			_author = MergeUtils.merge(lc._author, lt._author, b._author);
			_notes = MergeUtils.merge(lc._notes, lt._notes, b._notes);
			_description = MergeUtils.merge(lc._description, lt._description, b._description);
			// The later of the two dates wins, with latest kept on a tie. Both dates must be
			// non-null or this throws.
			_date = (lc.getDate().after(lt.getDate())) ? lc.getDate() : lt.getDate();
		}   
	
	/**
	 * Saves this object through its domain data service.
	 * 
	 * @exception UserDataException if the object cannot be saved
	 */
	public void save() throws UserDataException {

		DomainDataService dds = DomainDataServiceUtils.getDomainDataService(this);
		dds.save(this);
	}
    
	/**
	 * Saves this object through its domain data service.
	 * 
	 * @param ignoreWrkFileCheck whether to skip the working file check
	 * @exception UserDataException if the object cannot be saved
	 */
	public void save(boolean ignoreWrkFileCheck) throws UserDataException {

		DomainDataService dds = DomainDataServiceUtils.getDomainDataService(this);
		dds.save(this, ignoreWrkFileCheck);
	}
    
	/**
	 * Deletes this object through its domain data service.
	 * 
	 * @exception UserDataException if the object cannot be removed
	 */
	public void remove() throws UserDataException {

		DomainDataService dds = DomainDataServiceUtils.getDomainDataService(this);
		dds.remove(this);
	}
    
	/**
	 * Re-initializes state to a newly constructed state.
	 */
	public final void reset(String name, Domain domain) 
	{
		_name = name;
		_domain = domain;
		_uuid = DomainAttributes.generateUUID();
	}

    /**
     * Writes the contents of this object's data to the given
     * <code>PrintWriter</code>.
     * 
     * @param pw A PrintWriter.
     * @param data UserDataStore to save details into
     * @throws UserDataException
     */
    public final void save(PrintWriter pw, UserDataStore data)
		throws UserDataException 
	{
    	// A leading "*" on the uuid line marks a disabled object. load strips it, so a uuid that
    	// begins with "*" would not survive a save and load.
    	if (isEnabled() == false) 
	    	{
	    		pw.print("*");
	    	}

	    // The line order here (uuid, name, domain uuid, author, date, notes, description) must
	    // match the reads in load exactly, because the format has no keys.
	    pw.print(getUuid() + '\n');
	    pw.print(getName() + '\n');
	    
	    // A null domain is written as an empty line, and load treats an empty line as "no domain".
	    if(getDomain() != null)
	    	pw.print(getDomain().getUuid() + '\n');
	    else
	    	pw.print("\n");

	    // A null author is written as the text "null", and load reads it back as that string, not
	    // as null.
	    pw.print(getAuthor() + '\n');
	    
	    // A missing date is replaced by the current time, so every saved record has a parseable
	    // date line.
	    Date d = getDate();
	    if(d == null)
	    	d = new Date();
	    pw.print(DomainAttributes.LAST_MODIFIED.valueToString(d) + '\n');
	    
	    // Notes and description have embedded newlines escaped so each takes exactly one line. A
	    // null value is written as an empty line and comes back as "" rather than null.
	    pw.print( (getNotes() == null)
	    		? "\n"
	    		: (escapeNewLines(getNotes()) + '\n'));
	    pw.print( (getDescription() == null)
	    		? "\n"
	    		: (escapeNewLines(getDescription()) + '\n'));
	    
	    saveLocalData(pw, data);
    }
    
    /**
     * Returns this object to the state held in the provided
     * <code>BufferedReader</code>.
     * 
     * @param reader A BufferedReader
     * @param data UserDataStore to load data from
     * @throws UserDataException
     */
    public final void load(BufferedReader reader, UserDataStore data)
    	throws UserDataException
	{
        try 
		{    	
        	// readLine returns null at end of stream, so a truncated record fails here or at the
        	// later reads with a NullPointerException rather than an IOException. An empty first
        	// line makes charAt(0) throw.
        	String uuid = reader.readLine();
        	if (uuid.charAt(0) == '*') 
        	{
        		setEnabled(false);
        		uuid = uuid.substring(1);
        	} else {
        		setEnabled(true);
        	}

        	setUuid(uuid);

        	setName(reader.readLine());

        	String domainID = reader.readLine();
        	// A non-empty domain line must resolve through the domain client. If no domain is
        	// found, loading fails instead of leaving the domain null.
        	if (!domainID.equals("")) 
        	{
        		DomainDataService dds = (DomainDataService) data;
        		Domain d = (Domain) dds.getDomainClient().getByID(
        			"DOMAIN", domainID, true);
                
        		if (d == null) 
        		{
        			throw new UserDataException(
        				"Problem loading domain object id=" + domainID);
        		}
                
        		// The object keeps its own copy of the loaded domain rather than the instance
        		// returned by the client.
        		setDomain( (Domain) d.copy());
        	}
            
        	setAuthor(reader.readLine());
        	
        	setDate( (Date) DomainAttributes.LAST_MODIFIED.valueFromString(
        		reader.readLine()));
        	
        	setNotes(unescapeNewLines(reader.readLine()));
        	setDescription(unescapeNewLines(reader.readLine()));
		} 
        catch (IOException e) 
		{
			throw new UserDataException(e);
		}
		// Subclass data is read after the common lines. It runs outside the try block, so subclass
		// reads must wrap their own IO errors.
		loadLocalData(reader, data);
    }
    
	/**
	 * Prevent inserts of newline within a string by replacing newline characters
	 * with &lt;newline&gt;
	 * 
	 * @param s string to escape
	 * @return operation result
	 */
	public static String escapeNewLines(String s) 
	{
		// replaceAll treats the first argument as a regex, and "\n" has no special characters.
		// Text that already contains "<newline>" becomes a real newline after a round trip, for
		// example "a<newline>b" comes back as "a\nb".
		return s.replaceAll("\n", "<newline>");
	}

	/**
	 * Sets newline into a string by replacing &lt;newline&gt; entries with
	 * newline characters.
	 * 
	 * @param s string to unescape
	 * @return operation result
	 */
	public static String unescapeNewLines(String s) 
	{
		return s.replaceAll("<newline>", "\n");
	}
    
    public String getUuid() {
    
        return _uuid;
    }
    
    
    protected void setUuid(String argUuid) {

        _uuid = argUuid;
    } 
    
	public String getName() {

		return _name;
	}

	public void setName(String argName) {

		_name = argName;
	}

	public String getType() {

		return _type;
	}

	public void setType(String argType) {

		_type = argType;
	}

	public Domain getDomain() {

		return _domain;
	}

	public void setDomain(Domain argDomain) {

		_domain = argDomain;
	}

	public boolean isEnabled() {

		return _enabled;
	}

	public void setEnabled(boolean argEnabled) {

		_enabled = argEnabled;
	}

	public String getAuthor() 
	{
		return _author;
	}

	public void setAuthor(String argAuthor) 
	{
		_author = argAuthor;
	}
	
	public String getNotes()
	{
		return _notes;
	}
	
	public void setNotes(String argNotes)
	{
		_notes = argNotes;
	}
	
	public String getDescription() 
	{
		return _description;
	}
	
	public void setDescription(String argDesc) 
	{
		_description = argDesc;
	}
	
	public Date getDate() {

		return _date;
	}
	
	public void setDate(Date argDate) {

		_date = argDate;
	}
	
	public int getSVNUpdateType() {
		
		return _svnUpdateType;
	}
	
	public void setSVNUpdateType(int svnUpdateType) {
		
		_svnUpdateType = svnUpdateType;
	}
	
	public static final void main(String[] args)
	{
		System.out.println("'" + escapeNewLines("") + "'");
		System.out.println("'" + unescapeNewLines(escapeNewLines("")) + "'");
	}
}
