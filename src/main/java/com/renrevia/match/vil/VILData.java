package com.renrevia.match.vil;

import com.renrevia.nlp.Sentence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** Holds the VIL values for the tokens of a sentence.
 *
 * In a sentence with n tokens, VILData will have n VILDatum.  Each VILDatum
 * covers a token.
 */

public class VILData
{
// ------------------------
// Private data.
// ------------------------

private List _datum = null;

/**
 * Each datum holds the values of one token, with ID and end ID marking the token range the value
 * covers.
 */
private Sentence _sentence = null;

/**
 * In additive mode only datums whose current value has failed may be overwritten, and reads fall
 * back to the last good value.
 */
private boolean _onlyAdditive = false;
private boolean _aborted = false;

// ------------------------
// Construction and taking the data from a sentence.
// ------------------------

public VILData ()
{
    _datum = new ArrayList ();
}

/**
 * Start and end are inclusive token indexes; the datum at position k gets ID start + k.
 */
public VILData (Sentence sentence, int start, int end) throws VILException
{
    readSentenceIntoData (sentence, start, end);
}

public VILData (Sentence sentence) throws VILException
{
    this (sentence, false);
}

public VILData (Sentence sentence, boolean empty) throws VILException
{
    if (sentence != null) {
        int tokenCount = sentence.size ();

        if ((tokenCount == 0) || empty) {
            _datum = new ArrayList ();
            _sentence = sentence;
        } else readSentenceIntoData (sentence, 0, tokenCount - 1);
    }
}

private void readSentenceIntoData (Sentence sentence, int start, int end) 
   throws VILException
{
    if (sentence == null) return;

    int tokenCount = sentence.size ();

    // End may equal tokenCount, which is one past the last token, so sentence.token (end) is asked
    // for an index past the end.
    if ((start < 0) || (end < 0) || (start > end) || (end > tokenCount))
       throw new VILException (new IndexOutOfBoundsException
           ("Start = " + start + " End = " + end + " TokenCount = " + tokenCount));

    _sentence = sentence;

    // Here _datum stays null, unlike the other constructors; size () treats null as 0.
    if (tokenCount == 0) _datum = null;
    else {
       _datum = new ArrayList (end - start + 1);
       String token;
       for (int i = start; i <= end; i++) {
          token = sentence.token (i);
          addValue (token, i);                }}
}


// ------------------------
// Predicates / Tests
// ------------------------

/** Is this set of VIL data empty? */

public boolean isEmpty ()
{
    int len = size ();
    for (int i = 0; i < len; i++) {
        List value = getValue (i);
        // Data counts as empty when every position is null, obsolete or an empty list, not only
        // when there are no datums.
        if ((value != null) && (value.size () > 0)) return false; }
    return true;
}

// ------------------------
// Getters
// ------------------------

/** What is the size of our VILData? */

public int size ()
{
    return _datum == null ? 0 : _datum.size ();
}

/** Has this VILData been aborted? */

public boolean isAborted()
{
    return (_aborted);
}

/** Are we only allowed to changed unused data? */

public boolean isOnlyAdditive ()
{
    return _onlyAdditive;
}

/** Get our Sentence information */

public Sentence getSentence ()
{
    return _sentence;
}

// ------------------------
// Setters
// ------------------------

/** Set whether or not this VILData is only additive (may add a segment/value
   * but not change existing ones). */

public void setOnlyAdditive (boolean onlyAdditive)
{
    _onlyAdditive = onlyAdditive;
}

/** Set whether or not this VILData has been aborted */

public void setAborted (boolean thebool)
{
     _aborted = thebool;
}

public void setSentence (Sentence sentence) 
{
    _sentence = sentence;
}

/** Remove all of the VILData */

public void removeAll ()
{
    _datum = new ArrayList ();
}

public void remove (int i)
{
    _datum.remove (i);
}



/** Get ID of VILDatum at location */

public int getID (int i)
{
    return ((VILDatum )_datum.get (i)).getID ();
}

/** Set value on VILDatum in this collection */

private void internalSetValue (int index, List value, int id, int endid,boolean setID) throws VILException
{
    if ((index < 0) || (index >= _datum.size ())) 
       return;

    VILDatum datum = (VILDatum )_datum.get (index);

    // Clearing a datum that already has a null current value is always allowed, even when it is
    // obsolete or in additive mode.
    if (((value == null) && (datum.getCurrentValue () == null)) || datum.allowedToSet (_onlyAdditive)) {
       if (setID) {
       datum.setID (id); datum.setEndID (endid);
       /* Invalidate the other elements engulfed by the range id..endid */
       int vid;
	   VILDatum vil_datum;
	   int len = size ();
       // Every datum whose ID lies in (id, endid] is marked obsolete, because its token is now
       // covered by this value. For example id 2 and endid 4 hide the datums with IDs 3 and 4. The
       // loop stops at the first ID past endid, so it relies on IDs rising along the list.
       for (int i = 0; i < len; i++) {
	      vil_datum = (VILDatum) _datum.get (i);
	      vid = vil_datum.getID ();
          if ((vid > id) && (vid <= endid)) vil_datum.setObsolete (true);
          if (vid > endid) break;}
          }
       datum.setValue (value);}
    else throw new VILException ("CANNOTSETVALUE");
}

public void setValue (int index, List value,int id, int endid) throws VILException{
    internalSetValue (index, value, id, endid,true);
}
public void setValue (int index, List value, int id) throws VILException{
    internalSetValue (index, value, id, id,true);
}
public void setValue (int index, List value) throws VILException{
    internalSetValue (index, value, -1, -1,false);
}

/** Set value on VILDatum in this collection */
public void setValue (int index, String value, int id,int endid) throws VILException
{
    setValue (index, createValue (value), id, endid);
}
public void setValue (int index, String value,int id) throws VILException
{
	setValue(index,value,id,id);
}
public void setValue (int index, String value) throws VILException
{
    internalSetValue (index, createValue (value), -1, -1,false);
}

public void setValue (String value, int id) throws VILException
{
	setValue(value,id,id);
}

public void setValue (String value, int id,int endid) throws VILException
{
    int index = getIndexWithID (id);
    if (index < 0)
       throw new VILException ("UNABLETOSETVALUE_NOVALUEWITHIDFOUND1",  Integer.toString(id));

    setValue (index, value, id, endid);
 }

/** Get the index of whichever VILDatum has the specified ID, 
    or -1 if nothing is found */

public int getIndexWithID (int id)
{
    VILDatum datum;
    int len = size ();
    for (int i = 0; i < len; i++) {
        datum = (VILDatum )_datum.get (i);
        if (datum.getID () == id)
            return i;}
    return -1;
}

/** Get value of VILDatum where index = initial word */

public List getValue (int index)
{
    if ((index < 0) || (index >= _datum.size ())) return null;

    // Short-circuit return null if the VILDatum is
    // marked obsolete
    VILDatum datum = (VILDatum )_datum.get (index);
    // An obsolete datum reads as null in both modes, so permutations skip the tokens it covers.
    if (datum.isObsolete ()) return null;

    // Additive mode falls back to the last good value when the current one has failed.
    if (!_onlyAdditive) return datum.getCurrentValue ();
    else                return datum.getValue ();
}

public int getEndID (int index)
{
	VILDatum datum = (VILDatum )_datum.get (index);
    return  datum.getEndID ();
}


/** Takes the VILDatum at index 0, gets it as a List, and returns its first element.
 * If the List is null, then it returns null. */

public String getFirstStringValue ()
{
    List listValue = getValue (0);
    if (listValue == null) return null;
    // Only the first element of the list is returned; any further values are ignored.
    return (String )listValue.get (0);
}

/** Get currently set value of VILDatum where index = initial word. */

public List getCurrentValue (int index)
{
    if ((index < 0) || (index >= _datum.size ())) return null;
    VILDatum datum = (VILDatum )_datum.get (index);
    return datum.getCurrentValue ();
}

public boolean allowedToSet (int index)
{
   VILDatum datum = (VILDatum )_datum.get (index);
   return datum.allowedToSet (_onlyAdditive);
}


// ------------------------
// Adding to this collection
// ------------------------

/** Add a List value at the end of this collection */

public void addValue (List value, int id)
{
	VILDatum datum = new VILDatum (value, id);
    _datum.add (datum);
}

/** Set the value at start to the sentence text covering tokens start..end */

public void addValue (int start, int end) throws VILException {
	// Tokens are joined with the sentence's own separators, so the text matches the source text.
	// The result is stored at index start with range start..end, which marks the datums
	// start+1..end obsolete.
	StringBuffer sb = new StringBuffer ();
	for (int i = start; i <= end; i++) {
	    sb.append (_sentence.token (i));
		if (i != end) sb.append (_sentence.separator (i));
	}
	setValue (start, sb.toString (), start, end);
}

/** Add a List value at the location index this collection */

public void addValue (int i, List value, int id)
{
	VILDatum datum = new VILDatum (value, id);
    _datum.add (i, datum);
}

public void addValue (String value, int id) 
{
    addValue (createValue (value), id);
}

public void addValue (int i, String value, int id)
{
    addValue (i, createValue (value), id);
}


public void addAll (Collection c)
{
    // Each element must be a String; every value is added with ID -1.
    for (Iterator it = c.iterator (); it.hasNext ();)
        addValue((String )it.next (), -1);
}

/** Wrap value in a single-element list.  Returns null if value is null. Does not add. */

public static List createValue (String value)
{
    if (value == null) return null;

    List list = new ArrayList (1);
    list.add (value);
    return list;
}


public void remove (int start, int end) throws VILException
{
    for (int i = start; i <= end; i++)
        setValue (i, (List )null);
}

public void setToNull (int start, int end) throws VILException
{	
	for (int i = start; i <= end; i++)
         setValue (i, (List )null);
}

// ------------------------
// Copy
// ------------------------

/** Make and return a copy of this VILData */

public VILData copy ()
{
    VILData copy = new VILData ();
    copy.setSentence (getSentence ());
    copy.setOnlyAdditive (isOnlyAdditive ());
    copy.setAborted(isAborted());

    int len = size ();
    for (int i = 0; i < len; i++) {
        VILDatum datum = (VILDatum )_datum.get (i);
        copy._datum.add (datum.copy ());}
    return copy;
}

// ------------------------
// Class VILDatum --- the parts of which we're composed
// ------------------------

class VILDatum
{
// ------------------------
// Private data
// ------------------------

private int _id = -1;
private int _endid = -1;

private boolean _obsolete = false;

protected List _lastGoodValue;
protected List _currentValue;

// ------------------------
// Construction
// ------------------------

public VILDatum (List value,int id)
{
     this(value,id,id);
}

public VILDatum (List value, int id,int endid)
{
    _lastGoodValue = value;
    _currentValue = value;
    _id = id;
    _endid = endid;
}

// ------------------------
// Predicates/Tests
// ------------------------

public boolean failed ()
{
   return _currentValue == null;
}

public boolean isObsolete ()
{
   return _obsolete;
}

public void setObsolete (boolean val)
{
   _obsolete = val;
}

public boolean allowedToSet (boolean onlyAdditive)
{
   return !isObsolete () && (!onlyAdditive || failed ());
}

// ------------------------
// Setters/Getters
// ------------------------

public void setID (int id)
{
	_id = id;
}

public int getID ()
{
    return _id;
}

public void setEndID (int id)
{
	_endid = id;
}

public int getEndID ()
{
    return _endid;
}

public void setValue (List value)
{
    // A null or empty list marks the datum as failed. The previous good value is kept so that
    // additive reads can still return it.
    if ((value == null) || (value.size () <= 0))
        _currentValue = null;
    else {
        // The last good value moves forward only when the current value is non-null, so a failure
        // never erases it.
        if (_currentValue != null) _lastGoodValue = _currentValue;
        _currentValue = value;}
}

public List getValue ()
{
    if (_currentValue != null) return _currentValue;
    return _lastGoodValue;
}

public List getCurrentValue ()
{
    return _currentValue;
}

// ------------------------
// Copy
// ------------------------

public VILDatum copy ()
{
    // The value lists are copied so that changes to the copy's lists do not reach this datum; the
    // list elements themselves are shared.
    VILDatum copy = new VILDatum (null, -1);
    if (_lastGoodValue == null) copy._lastGoodValue = null;
    else copy._lastGoodValue = new ArrayList (_lastGoodValue);
    if (_currentValue  == null) copy._currentValue = null;
    else copy._currentValue = new ArrayList (_currentValue);
    copy._id = _id;
    copy._endid = _endid;
    copy._obsolete = _obsolete;
    return copy;
}

// ------------------------
// To string, etc.
// ------------------------

public String toDebuggingString ()
{
    StringBuffer buf = new StringBuffer ();
    buf.append ("( USED: ");
    buf.append (!isObsolete ());
    buf.append (" ID: ");
    buf.append (getID ());
    buf.append(" ENDID: ");
    buf.append (getEndID ());
    buf.append (" CURRENT VALUE: ");
    buf.append (getCurrentValue ());
    buf.append (" LAST VALUE: ");
    buf.append (_lastGoodValue);
    buf.append (")");
    return buf.toString ();
}

public String toString ()
{
    List values = getCurrentValue ();
    if (values == null) return "";
    StringBuffer buf = new StringBuffer ();
    int len = values.size ();
    for (int i = 0; i < len; i++) {
        if (i > 0) buf.append (' ');
        buf.append (values.get (i)); }
    return buf.toString ();
}

}

// ------------------------
// To string, etc.
// ------------------------

public String toDebuggingString ()
{
    StringBuffer buf = new StringBuffer ();
    buf.append ("[");
    VILDatum datum;
    int len = _datum.size ();
    for (int i = 0; i < len; i++) {
        datum = (VILDatum )_datum.get (i);
        buf.append ("\n   ");
        buf.append (datum.toDebuggingString ());}
    buf.append ("\n]");
    return buf.toString ();
}

public String toString ()
{
    StringBuffer buf = new StringBuffer ();
    int len = _datum.size ();
    for (int i = 0; i < len; i++) {
        if (i > 0) buf.append (' ');
        VILDatum datum = (VILDatum )_datum.get (i);
        buf.append (datum.toString ());}
    return buf.toString ();
}

}
