package com.renrevia.retrieve.index;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.ContentSourceType;
import com.renrevia.content.DocumentType;
import com.renrevia.match.Range;
import com.renrevia.util.i18n.Language;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

/**
 * Represents a result generated after a query run by a call to searchIndex
 */
public interface ScoringResult extends Range
{

    /**
     * Returns the scope type (document, section, sentence etc) associated with the above score
     *
     * @return ScopeType - the scope type associated with this result.
     */
    public ScopeType getScopeType();

    /**
     *
     * @return int - the Integer associated with the scope id
     */
    public int getScopeID();

    /**
     * Returns the unique id of this result.
     */
    public int getUniqueID();

    /**
     * Return the collectionId this match belongs to.
     *
     * @return int of collection id
     */
    public int getCollectionID();

    /**
     * Return the name of the collection this match belongs to.
     *
     * @return collection name
     */
    public String getCollectionName();

    public int getDocumentID();

    /**
     * Returns this match's DocumentType
     */
    public DocumentType getDocumentType();


    /**
     * Returns this match's ContentSourceType
     */
    public ContentSourceType getContentSourceType();


    /**
     * Returns this match's Language
     */

    public Language getLanguage();

    /**
     * Returns this match's CharacterEncoding
     */
    public CharacterEncoding getCharacterEncoding();

    /**
     *
     * Returns this match' Timestamp
     */
    public Timestamp getTimestamp();


    /** Return the score of this match */
    public double getScore();

    /**
     * Returns the raw integer score of this match. This score is an integer representation of the actual double score, but
     * represents the same ordering of matches.
     *
     * @return the raw integer score of this match
     */
    public int getRawScore();


    /**
     * Returns the implicit matches of this result.
     *
     * @return Collection of SimpleExtractionKeyPhrases
     */
    public Collection getImplicitMatches();

    /**
     * Return that actual search components used for this result. These really represents "what the user was looking for".
     *
     * @return always returns a List of SCS
     */
    public Collection getSearchComponents();

    /**
     * Return that actual raw matches for this ScoringResult. Any one match represents a requested search component matching. It
     * really represents "what the user might be looking for".
     *
     * @return always returns a List of MLs
     */
    public Collection getRawMatches();

    /**
     * Returns the additional results of this match.
     *
     * @return List of additional results
     */
    public List getAdditionalResults();

    /** Log back to the table the answer retrieved information */
    public void logAnswerInfo();


    public String getCustomTitle();

    public void setCustomTitle(String customTitle);
}
