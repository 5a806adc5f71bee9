package com.renrevia.response;

import com.renrevia.request.RequestContext;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for a single answer. Every instance gets a process-wide id when it is constructed.
 */
public abstract class Result implements Comparable, Serializable, Cloneable {
    static {
        new String("$Id: Result.java 42649 2012-06-18 16:26:55Z developer@scm.example $");
    }

    private static int _idGenerator = 0;
    private static Object _idLock = new Object();

    protected double _score;
    protected String _resultType;
    protected String _sectionName;
    protected int _id;
    protected String _rule = null;

    public Result() {
        super();
        _score = 0.0;
        _resultType = "";
        _sectionName = "standard";
        // Result ids are generated under a lock so that they stay unique across threads
        synchronized (_idLock) {
            // Ids are unique only within this process. setId can later replace them with encoded
            // purpose and position ids.
            _id = _idGenerator++;
        }
    }

    /**
     * get the result type
     */
    abstract public String getResultType();

    /**
     * Clone method -- can be overridden by subclasses
     * 
     * @return Clone of Result
     */
    public Object clone() {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            // should never happen since it does implement it
            e.printStackTrace();
            // On failure this returns the same instance, so the caller would share state with the
            // original.
            return this;
        }
    }

    /**
     * Generate the GIML describing this particular result.
     */
    abstract public Element generateGIML(RequestContext s);

    /**
     * Get the human readable version of this result. null indicates that this result is not directly human readable
     */
    public String getResultText() {
        return null;
    }

    public void addRelatedResult(Result result) {
    }

    public String getRule() {
        return _rule;
    }

    public void setRule(String rule) {
        _rule = rule;
    }

    /**
     * Ask the result to describe and log information about itself.
     */
    abstract public void logAnswerInfo(String answerPurpose);

    /**
     * get the list of results that are related to the result whose score is being tracked.
     */
    public List getRelatedResults() {
        return null;
    }

    public double getScore() {
        return _score;
    }

    public String getSectionName() {
        return _sectionName;
    }

    public void setSectionName(String v) {
        _sectionName = v;
    }

    public void setScore(double v) {
        _score = v;
    }

    /**
     * Compares two result objects and returns the result of the comparison as specified in <tt>java.lang.Comparable</tt>
     * 
     * @return Returns a negative integer, zero, or a positive integer if this object is less than, equal to, or greater than the specified object
     */
    public int compareTo(Object o) {
        if (o == null)
            throw new NullPointerException();

        Result compare = (Result) o;

        // If they are both the same object, then return same
        if (this == compare)
            return 0;

        // Same score also means same
        if (_score == compare._score)
            return 0;

        // This score less than compared score
        if (_score < compare._score)
            return -1;

        // Return that this score was greater than compared score
        return 1;
    }

    /**
     * Sets the section name on a collection of result objects
     */
    public static void setSectionName(Collection res, String sectionName) {
        // A null collection is ignored.
        if (res == null)
            return;

        for (Iterator i = res.iterator(); i.hasNext();) {
            Result r = (Result) i.next();
            r.setSectionName(sectionName);
        }
    }

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        _id = id;
    }

    public boolean equalsId(int id) {
        return _id == id;
    }

}
