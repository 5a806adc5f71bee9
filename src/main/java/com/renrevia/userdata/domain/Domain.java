package com.renrevia.userdata.domain;

import com.renrevia.userdata.find.AttributeType;
import com.renrevia.userdata.find.UserDataAttribute;

/**
 * Domain object interface.
 */
public interface Domain
    extends DomainDataObject
{
    /** Type */
    public static final String TYPE = "DOMAIN";

    /** Domain layers */
    public static final String BASE = "BASE";
    /**
     * Layer names are stored as plain strings in the LAYER attribute. Changing a constant here
     * stops it matching objects already saved with the old value.
     */
    public static final String INDUSTRY = "INDUSTRY";
    public static final String COMPANY = "COMPANY";
    public static final String CONCEPT = "CONCEPT";

    /** Layer */
    public static final UserDataAttribute LAYER =
	new UserDataAttribute("LAYER", "Layer (base, industry, company, or concept)", AttributeType.STRING);

    /**
     * Get the layer of this domain.
     *
     * @return The layer.
     */
    public String getLayer();

    /**
     * Set the layer.
     *
     * @param lyr The layer.
     */
    public void setLayer(final String lyr);
}
