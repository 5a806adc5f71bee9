/*
 * Holds one inclusive offset range together with a set of facet names. The manager classes read
 * and set its package-private fields directly, copy it with new bounds to cut result pieces, merge
 * the facet sets of duplicates into it, and finally write one index block per facet.
 */
package com.renrevia.retrieve.indexer;

import com.renrevia.retrieve.newIndex.DynamicForwardIndex;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class GrantSection 
{

    static { new String( "$Id: GrantSection.java 42649 2012-06-18 16:26:55Z developer@mail.example $" ); }
    int beginOffset;
    int endOffset;
    /**
     * A HashSet, so adding a name already present, like s4 twice, keeps a single entry; iteration
     * order is unspecified.
     */
    Set facets; // facets are always Strings
    /**
     * Set by GrantSectionManager consolidation for inverted ranges and for sections merged into an
     * earlier duplicate; nothing here resets it.
     */
    boolean removedOrMergerAsDuplicate = false;

    public GrantSection( int beginOffset, int endOffset )
    {
        this.beginOffset = beginOffset;
        this.endOffset = endOffset;
        this.facets = new HashSet();
    }
    
    /**
     * Fills a fresh set with the other section's facet names, so later additions to either section
     * do not show up in the other.
     */
    public GrantSection(GrantSection otherGrantSection, int beginOffset, int endOffset)
    {
        this.beginOffset = beginOffset;
        this.endOffset = endOffset;
        this.facets = new HashSet();
        Iterator iter = otherGrantSection.facets.iterator();
        while( iter.hasNext() )
        {
            String facet = (String) iter.next();
            this.addFacet(facet);
        }
    }

    public void addFacet( String facet )
    {
        this.facets.add( facet );
    }

    public boolean hasFacets()
    {
        return facets.size() > 0;
    }

    public void mergeWith( GrantSection otherGrantSection )
    {
        Iterator iter = otherGrantSection.facets.iterator();
        while( iter.hasNext() )
        {
            String facet = (String) iter.next();
            this.addFacet( facet );
        }
    }

    public void dump()
    {
        System.err.println( this );
    }

    public void save( DynamicForwardIndex fi )
    {
        Iterator iter = facets.iterator();
        while( iter.hasNext() )
        {
            String facet = (String)iter.next();
            // Every block written for this section has the same bounds; a section without facets
            // writes nothing.
            fi.writeBlock( facet, beginOffset, endOffset );
        }
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        Iterator iter = facets.iterator();

        sb.append(beginOffset);
        sb.append(", "+endOffset);
        while( iter.hasNext() )
        {
            sb.append(", "+iter.next());
        }

        return sb.toString();
    }
}
