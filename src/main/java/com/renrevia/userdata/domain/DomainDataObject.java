package com.renrevia.userdata.domain;

import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.impl.UUIDUserDataObject;

import java.util.Date;

/** 
 * Domain data object interface.
 */
public interface DomainDataObject
    extends UserDataObject, UUIDUserDataObject
{

        /**
         * Save domain Data Object 
         * @throws UserDataException
         */
        public void save()
            throws UserDataException;
    /**
     * Remove domain Data Object base on the uuid from system.
     */
    public void remove()
        throws UserDataException;

    /**
     * Reset a domain Data Object with the provided name and domain.
     *
     * @param name Name.
     * @param dom Domain.
     */
    public void reset(final String name,
		      final Domain dom);

    /**
     * Get the uuid.
     *
     * @return The uuid.
     */
    @Override
    public String getUuid();

    /**
     * Get the name.
     *
     * @return The name.
     */
    public String getName();

    /**
     * Set the name.
     *
     * @param name The name.
     */
    public void setName(final String name);

    /**
     * Get the type.
     *
     * @return The type.
     */
    public String getType();

    /**
     * Set the type.
     *
     * @param type The type.
     */
    public void setType(final String type);

    /**
     * Get the domain.
     *
     * @return The domain.
     */
    public Domain getDomain();

    /**
     * Set the domain.
     *
     * @param dom The domain.
     */
    public void setDomain(final Domain dom);

    /**
     * Whether we are enabled.
     *
     * @return True if enabled.
     */
    public boolean isEnabled();

    /**
     * Set whether we are enabled.
     *
     * @param val The value.
     */
    public void setEnabled(final boolean val);

    /**
     * Get the author.
     *
     * @return The author.
     */
    public String getAuthor();

    /**
     * Set the author.
     *
     * @param auth The author.
     */
    public void setAuthor(final String auth);

    /**
     * Get the date.
     *
     * @return The date.
     */
    public Date getDate();

    /**
     * Set the date.
     *
     * @param dt The date.
     */
    public void setDate(final Date dt);

    /**
     * Get the notes.
     *
     * @return The notes.
     */
    public String getNotes();

    /**
     * Set the notes.
     *
     * @param notes The notes.
     */
    public void setNotes(final String notes);

    /**
     * Get the description.
     *
     * @return The description.
     */
    public String getDescription();

    /**
     * Set the description.
     *
     * @param desc The description.
     */
    public void setDescription(final String desc);
    
    /**
     * Get the update type (e.g. CREATED, MODIFIED, DELETED or UNCHANGED) of
     * this DomainDataObject.  This method can be used to determine what type
     * of conflict has occured to induce a VCConflictException on a commit.  
     *
     * @return The type that specifies the nature of the update.
     */
    public int getSVNUpdateType();

    /**
     * Set the update type (e.g. CREATED, MODIFIED, DELETED or UNCHANGED) of
     * this DomainDataObject.
     * 
     * @param type The type that specifies the nature of the update.
     */
    public void setSVNUpdateType(int type);
}
