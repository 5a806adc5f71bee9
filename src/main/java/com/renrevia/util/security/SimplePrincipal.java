package com.renrevia.util.security;

import com.renrevia.infra.RenreviaSecurityException;

import java.io.Serializable;
import java.security.Principal;

public class SimplePrincipal
    implements Principal, Serializable
{
    private static final long serialVersionUID = 8100L;

    private String name;

    public SimplePrincipal(String name) throws RenreviaSecurityException
    {
        // The name is trimmed before it is checked and stored. A null name, or one that is blank
        // after trimming, is rejected.
        if ((name == null) || (name= name.trim()).length() == 0)
        {
            throw new RenreviaSecurityException("NO_PRINCIPAL_NAME");
        }
        this.name = name;
    }

    /*
     * @see java.security.Principal#getName()
     */

    public String getName()
    {
        return name;
    }

    /*
    * @see java.lang.Object#toString()
    */

    public String toString()
    {
        return super.toString() + "(" + name + ")";
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */

    public boolean equals(Object comp)
    {
        boolean rc = false;
        if (comp instanceof SimplePrincipal)
        {
            // Two principals are equal when their trimmed names are equal. hashCode is derived
            // from the name as well, so equal principals hash alike.
            if (name.equals(((SimplePrincipal)comp).getName()))
            {
                rc = true;
            }
        }
        return rc;
    }

    /*
     * @see java.lang.Object#hashCode()
     */

    public int hashCode()
    {
        return name.hashCode();
    }

}
