package com.renrevia.workbench.language;

import com.renrevia.userdata.domain.Domain;

/**
 * An interface that can be implemented by panels that manage the naming
 * conventions specific to some type of object.
 */
public interface INamePanel {



    /**
     * Get the name of the object as displayed on the screen.
     *
     * @return A string containing the name text.
     */
    String getName();



    /**
     * Get the description of the object as entered by the user.
     *
     * @return A string containing the description text.
     */
    String getDescription();



    /**
     * Get the notes for the object as entered by the user.
     *
     * @return A string containing the notes text.
     */
    String getNotes();



    /**
     * Get the domain of the object as currently selected by the user.
     *
     * @return A Domain object.
     */
    Domain getDomain();



    /**
     * Is the object enabled as reflected on the screen?
     *
     * @return A flag indicating whether the object is enabled.
     */
    boolean isEnabled();



    /**
     * Given a string containing a candidate name, determine
     * whether or not the name is valid.
     *
     * @param pName A string containing a name.
     *
     * @return A flag indicating whether the given name is valid for
     * an object managed by the implementing class.
     */
    boolean isNameValid(String pName);



    /**
     * Set the value of the name as displayed on the screen.
     *
     * @param pName A string containing the name.
     */
    void setName(String pName);



    /**
     * Set the value of the description as displayed on the screen.
     *
     * @param pDescription A string containing the description.
     */
    void setDescription(String pDescription);



    /**
     * Set the value of the notes as displayed on the screen.
     *
     * @param pNotes A string containing the notes.
     */
    void setNotes(String pNotes);



    /**
     * Set the value of the current domain as shown on the screen.
     *
     * @param pDomain The Domain object to select.
     */
    void setDomain(Domain pDomain);



    /**
     * Set the enabled state of the object shown on the screen.
     *
     * @param pIsEnabled A flag indicating that the object should be enabled.
     */
    void setEnabled(boolean pIsEnabled);



    /**
     * Update the properties of the panel to reflect read-only status of
     * the name text box, or restore the name box to its editable state.
     *
     * @param pReadOnlyName If true, the name box is set to uneditable.
     */
    void setReadOnlyName(boolean pReadOnlyName);



}
