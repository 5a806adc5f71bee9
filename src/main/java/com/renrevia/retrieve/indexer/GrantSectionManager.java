/*
 * Turns a document's possibly nested grant sections into a flat, non-overlapping list of result
 * sections. Sections collect in grantSections; consolidateSectionWithSameBoundaries merges
 * duplicates with equal bounds and drops inverted ones. fillGaps then walks the range 0..max
 * recursively, cutting each section around the first section nested in it and emitting pieces that
 * carry the enclosing section's facets, and sortResults orders them before save writes each to the
 * forward index. Gap filling relies on consolidation having run, since it assumes no two sections
 * share bounds.
 */
package com.renrevia.retrieve.indexer;

import com.renrevia.retrieve.newIndex.DynamicForwardIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Collects the grant sections of a document, merges sections with identical boundaries and
 * fills the gaps between them, so that the offset range up to the maximum is split into result
 * sections that carry the facets of the innermost section containing them.
 */
public class GrantSectionManager 
{
    public static final String GRANT_FACET_NAME = "grant";
    public final static String PUBLIC_SECURITY_GRANT_FACET_NAME = "PUBLIC";
    public final static String PUBLIC_SECURITY_GRANT = "CMS_SECURITY.grant.PUBLIC";
    /**
     * The concatenation gives the facet name put on the whole-range root section when
     * addPublicGrantFacet is true.
     */
    final public static String PUBLIC_SECURITY_GRANT_FACET = "facet_" + PUBLIC_SECURITY_GRANT;

    /**
     * The default constructor sets it to GRANT_FACET_NAME; FacetSectionManager overwrites it with
     * its own name.
     */
    protected String taxonomyName;

	static { new String( "$Id: GrantSectionManager.java 42649 2012-06-18 16:26:55Z developer@mail.example $" ); }

	/**
	 * Input sections in insertion order; consolidation rebuilds this list with only the surviving
	 * sections.
	 */
	protected List grantSections;
	/**
	 * Output pieces appended by fillGaps; no method of this class clears it, so repeated gap
	 * filling on one manager adds to the earlier results.
	 */
	protected List resultGrantSections;

    public GrantSectionManager()
    {
    	this.grantSections = new ArrayList();
    	this.resultGrantSections = new ArrayList();
        this.taxonomyName = GRANT_FACET_NAME;
    }
 
    
    public void addGrantSection( GrantSection granSection )
    {
        this.grantSections.add( granSection );
    }
    public void addResultGrantSection( GrantSection granSection )
    {
        this.resultGrantSections.add( granSection );
    }   

    
    public void removeGrantSection( GrantSection granSection )
    {
        this.grantSections.remove( granSection );
    }   
    
    
    /**
     * A linear search for a section with exactly these bounds; it returns the first match or
     * appends a new empty section, so repeated calls with the same bounds share one object.
     */
    protected GrantSection getSection( int beginOffset, int endOffset )
    {

        GrantSection rc = null;
        for( int i=0; i<grantSections.size(); i++)
        {
            GrantSection section;
            
            section = (GrantSection) grantSections.get(i);
            if( section.beginOffset == beginOffset && section.endOffset == endOffset )
            {
                rc = section;
                break;
            }
        }
        if( rc == null )
        {
            rc = new GrantSection( beginOffset, endOffset );
            grantSections.add( rc );
        }
        return rc;
    }
    
    public void consolidateSectionWithSameBoundaries()
    {
        Iterator iter = grantSections.iterator();
        // An array snapshot lets flags be set while every section is scanned against all the
        // others; the list is rebuilt from it afterwards.
        GrantSection[] sections = new GrantSection[grantSections.size()];
        int j=0;
        while( iter.hasNext() )
        {
            sections[j] = (GrantSection) iter.next();
            j++;
        }
        
        for( int i=0; i<sections.length; i++)
        {
            GrantSection section = sections[i];
            // An inverted range such as [50,40] is dropped rather than merged.
            if (section.beginOffset > section.endOffset)
            {
                section.removedOrMergerAsDuplicate = true;
            }
            else if( !section.removedOrMergerAsDuplicate )
            {
                // The first section with given bounds absorbs the facets of every later one and
                // survives; s2 [10,80] takes s3's facets and s3 is flagged, so the loop skips s3
                // when it gets there.
                mergeOrRemoveDuplicates( section, sections );
            }
        }
        
        grantSections.clear();
        // Survivors keep their original relative order.
        for( int i=0; i<sections.length; i++)
        {
            GrantSection section = sections[i];
            if( !section.removedOrMergerAsDuplicate )
            {
                grantSections.add( section );
            }
        }            
    }
    
    public void dump()
    {
        Iterator iter = grantSections.iterator(); 
        while( iter.hasNext() )
        {
            GrantSection section = (GrantSection) iter.next();
            section.dump();
        }        
    }
    
    public void dumpResults()
    {
        Iterator iter = resultGrantSections.iterator(); 
        while( iter.hasNext() )
        {
            GrantSection section = (GrantSection) iter.next();
            section.dump();
        }        
    }

    private void mergeOrRemoveDuplicates( GrantSection section, GrantSection[] allSections )
    {
        for( int i=0; i<allSections.length; i++)
        {
            GrantSection a_section = allSections[i];
            // Skipping flagged sections keeps an absorbed duplicate or an inverted range from
            // being merged again.
            if( a_section == section || a_section.removedOrMergerAsDuplicate )
            {
                continue;
            }
            
            if( a_section.beginOffset == section.beginOffset && a_section.endOffset == 
                section.endOffset )
            {
                section.mergeWith( a_section );
                a_section.removedOrMergerAsDuplicate = true;
            }      
        }
    }

    /**
     * @param max the last offset to cover
     * @param addPublicGrantFacet when true, add PUBLIC security facet in cases where no other facet exists
     */
    public void do_fillGaps( int max, boolean addPublicGrantFacet )
    {
        // Only reorders the arguments for the protected fillGaps; FacetSectionManager overrides
        // this method to always pass false.
        fillGaps( addPublicGrantFacet, max );
    }
    
    protected void fillGaps( boolean addPublicGrantFacet, int max )
    {
        Iterator iter = grantSections.iterator();
        GrantSection[] sections = new GrantSection[grantSections.size()];
        int j=0;
        while( iter.hasNext() )
        {
            sections[j] = (GrantSection) iter.next();
            j++;
        }
        // The root spans 0..max inclusive, so offsets outside every grant section fall into gaps
        // cut from it and inherit its facets: the PUBLIC facet when requested, otherwise none.
        GrantSection maxRangeSection = new GrantSection(0, max); 
        if (addPublicGrantFacet)
        {
        	// Document level facet
        	maxRangeSection.addFacet(PUBLIC_SECURITY_GRANT_FACET);
        }
        // min and max equal the root's bounds; each recursive call likewise passes the bounds of
        // its current section.
        fillGaps( sections, maxRangeSection, null, 0, max );
        // Without the public facet, gap pieces cut from the root have no facets and are removed
        // here; with sections [10,80] and [82,90] and max 100, [0,9], [81,81] and [91,100] are
        // dropped.
        if (!addPublicGrantFacet)
        {
            // remove all sections without facets
            ListIterator lit = this.resultGrantSections.listIterator();
            while (lit.hasNext())
            {
            	GrantSection section = (GrantSection) lit.next();
            	if (!section.hasFacets())
            	{
            		lit.remove();
            	}
            }
        }
    }

    /**
     * Among sections lying wholly within [min, max], other than exclude, picks the one with the
     * smallest begin offset and takes the longest on a tie, so inside [10,80] the section [20,60]
     * wins over [20,40] in any order. A section that straddles min or max is never chosen, and
     * null means nothing is nested.
     */
    private GrantSection findFirstContainedSection( GrantSection[] sections, GrantSection exclude, int min, int max )
    {
        int minStart = Integer.MAX_VALUE;
        int maxLength = -1;
        GrantSection containedSection = null;
        for( int i=0; i<sections.length; i++)
        {
            GrantSection a_section = sections[i];
            if( a_section == exclude || a_section.beginOffset < min || a_section.endOffset > max )
            {
                continue;
            }
            
            if( a_section.beginOffset < minStart )
            {
                minStart = a_section.beginOffset;
                maxLength = a_section.endOffset - a_section.beginOffset;
                containedSection = a_section;
            }
            else if( a_section.beginOffset <= minStart && a_section.endOffset-a_section.beginOffset > maxLength)
            {
                minStart = a_section.beginOffset;
                maxLength = a_section.endOffset - a_section.beginOffset;
                containedSection = a_section;                
            }
        }
         
        return containedSection;
    }

    
    /**
     * Emits copies carrying currentSection's facets for the parts not covered by nested sections:
     * it descends into the first nested section, adds the gap to its left, then treats the part to
     * its right as a new section. For a root [0,100] holding [0,95], which holds [10,80] and
     * [81,90], results arrive as [10,80], [0,9], [81,90], [91,95], [96,100].
     */
    private void fillGaps( GrantSection[] sections,
                           GrantSection currentSection,
                           GrantSection containerSection, 
                           int min,
                           int max )
    {
        GrantSection containedSection = findFirstContainedSection( sections, currentSection, currentSection.beginOffset, currentSection.endOffset );
        if( containedSection != null )
        {
            // Recurse into the contained section first
            fillGaps( sections, containedSection, currentSection, containedSection.beginOffset, containedSection.endOffset );            
        }
        if (containedSection == null)
        {
        	// Nothing is nested, so the whole current section becomes one result with its own
        	// facets.
        	addResultGrantSection( new GrantSection(currentSection,
							        							currentSection.beginOffset,
							        							currentSection.endOffset ));
        }
        else if( min != containedSection.beginOffset )
        {
            // Left side
        	addResultGrantSection( new GrantSection(currentSection,
        														 min,
        														 containedSection.beginOffset-1) );
        }
        // The rest is a new object absent from sections, so every section inside it is a
        // candidate; end + 1 cannot overflow because end is below max.
        if( containedSection != null && containedSection.endOffset < max )
        {
        	GrantSection rest = new GrantSection(currentSection,
									              containedSection.endOffset+1,
									              max); 
            fillGaps( sections, rest, containerSection, rest.beginOffset, rest.endOffset );
        }
    }

    public void save( DynamicForwardIndex fi, int maxOffset, boolean addPublicGrantFacet )
    {
        // Order matters: consolidation removes equal-bound duplicates that would otherwise each be
        // found inside the other and recurse without end, and sorting puts the results in offset
        // order before they are written.
        consolidateSectionWithSameBoundaries();
        do_fillGaps( maxOffset, addPublicGrantFacet );
        sortResults();
        Iterator iter = resultGrantSections.iterator();
        while( iter.hasNext() )
        {
        	GrantSection section = (GrantSection) iter.next();
            section.save( fi );
        }
    }
    
    public void sortResults()
    {
        // Now sort the results
        Collections.sort( resultGrantSections,
                          new Comparator() {
	                           @Override
	                           public int compare( Object o1, Object o2 )
	                           {
	                               GrantSection gs1 = (GrantSection) o1;
	                               GrantSection gs2 = (GrantSection) o2;
	                               // Orders by begin, then end; [20,40] comes before [41,60], and
	                               // [3,9] before [3,100].
	                               int rc = gs1.beginOffset - gs2.beginOffset;
	                               if( rc == 0 )
	                               {
	                                   rc = gs1.endOffset - gs2.endOffset;
	                               }
	                               return rc;
	                           }
                          } );
    }

    public static void main( String[] args ) throws Exception
    {
        GrantSectionManager mgr = new GrantSectionManager();
        int id = 0;
        
        // The optional first argument picks one of five fixed layouts, and any value other than 0
        // to 3 selects the last; the input and result sections are then printed to standard error.
        if( args.length > 0 )
        	{
        	    id = Integer.parseInt( args[0] );
        	}
        
        System.out.println( "testing case "+id ); //$NON-NLS-1$
        if( id == 0 )
        	{
        	    GrantSection s1;
        	    GrantSection s2;
        	    GrantSection s3;
        	    GrantSection s4;
        	    GrantSection s5;
        	    GrantSection s6;
        	    
        	    s1 = new GrantSection( 3, 100 );
        	    s1.addFacet( "s1" ); //$NON-NLS-1$

        	    s2 = new GrantSection( 10, 80 );
        	    s2.addFacet( "s23_1" ); //$NON-NLS-1$
        	    s2.addFacet( "s23_2" ); //$NON-NLS-1$

        	    s3 = new GrantSection( 10, 80 );
        	    s2.addFacet( "s23_1" ); //$NON-NLS-1$
        	    s2.addFacet( "s23_2" ); //$NON-NLS-1$

        	    s4 = new GrantSection( 20, 60 );
        	    s4.addFacet( "s4" ); //$NON-NLS-1$
        	    s4.addFacet( "s4" ); //$NON-NLS-1$

        	    s5 = new GrantSection( 20, 40 );
        	    s5.addFacet( "s5" ); //$NON-NLS-1$
        	    s5.addFacet( "s5" ); //$NON-NLS-1$

        	    s6 = new GrantSection( 90, 100 );
        	    s6.addFacet( "s1" ); //$NON-NLS-1$
        	    s6.addFacet( "s6" ); //$NON-NLS-1$

        	    mgr.addGrantSection( s1 );
            	mgr.addGrantSection( s2 );
            	mgr.addGrantSection( s3 );
            	mgr.addGrantSection( s4 );
            	mgr.addGrantSection( s5 );
            	mgr.addGrantSection( s6 );
                mgr.consolidateSectionWithSameBoundaries();
                // After sorting, case 0 gives [0,2] PUBLIC, [3,9] s1, [10,19] with s2's two
                // facets, [20,40] s5, [41,60] s4, [61,80] with s2's two facets, [81,89] s1 and
                // [90,100] with s1 and s6.
                mgr.do_fillGaps( 100, true  );
        	}
            else if( id == 1  )
            	{
                	GrantSection s1;
                    GrantSection s2;
                    GrantSection s3;

                	s1 = new GrantSection( 0, 95 );
                	s1.addFacet( "s1" ); //$NON-NLS-1$
                	s1.addFacet( "s2" ); //$NON-NLS-1$
                	s1.addFacet( "s3" ); //$NON-NLS-1$

                	s2 = new GrantSection( 10, 80 );
                	s2.addFacet( "s1" ); //$NON-NLS-1$

                	s3 = new GrantSection( 81, 90 );
                	s3.addFacet( "s2" ); //$NON-NLS-1$

                	mgr.addGrantSection( s1 );
                    mgr.addGrantSection( s2 );
                    mgr.addGrantSection( s3 );
            	    mgr.consolidateSectionWithSameBoundaries();
                    mgr.do_fillGaps( 100, true  );
                }
                else if( id == 2  )
                {
                    GrantSection s2;
                    GrantSection s3;

                    s2 = new GrantSection( 10, 80 );
                    s2.addFacet( "s1" ); //$NON-NLS-1$
                    
                    s3 = new GrantSection( 82, 90 );
                    s3.addFacet( "s2" ); //$NON-NLS-1$

                    mgr.addGrantSection( s2 );
                    mgr.addGrantSection( s3 );
            	    mgr.consolidateSectionWithSameBoundaries();
                    mgr.do_fillGaps( 100, false  );
                }
                else if( id == 3  )
                {
                    GrantSection s1;
                    GrantSection s2;
                    GrantSection s3;
                    
                    s1 = new GrantSection( 0, 95 );
                    s1.addFacet( "s1" ); //$NON-NLS-1$ 
                    s1.addFacet( "s2" ); //$NON-NLS-1$ 
                    s1.addFacet( "s3" ); //$NON-NLS-1$ 

                    s2 = new GrantSection( 10, 80 );
                    s2.addFacet( "s1" ); //$NON-NLS-1$
                    
                    s3 = new GrantSection( 82, 90 );
                    s3.addFacet( "s2" ); //$NON-NLS-1$

                    mgr.addGrantSection( s1 );
                    mgr.addGrantSection( s2 );
                    mgr.addGrantSection( s3 );
            	    mgr.consolidateSectionWithSameBoundaries();
                    mgr.do_fillGaps( 100, false  );
                }                   
                else
                {
                    // maxOffset equals the end offset of the largest section
                    GrantSection s1;
                    GrantSection s2;
                    GrantSection s3;
                    GrantSection s4;


                    s1 = new GrantSection( 0, 2232 );
                    s1.addFacet( "s1" ); //$NON-NLS-1$

                    s2 = new GrantSection( 2051, 2051 );
                    s2.addFacet( "s2" ); //$NON-NLS-1$

                    s3 = new GrantSection( 2052, 2231 );
                    s3.addFacet( "s3" ); //$NON-NLS-1$

                    s4 = new GrantSection( 2232, 2232 );
                    s4.addFacet( "s3" ); //$NON-NLS-1$

                    mgr.addGrantSection( s1 );
                    mgr.addGrantSection( s2 );
                    mgr.addGrantSection( s3 );
                    mgr.addGrantSection( s4 );
            	    mgr.consolidateSectionWithSameBoundaries();
                    // The root [0,2232] and s1 have equal bounds but are different objects, so s1
                    // is found inside the root and cut into [0,2050] s1, [2051,2051] s2,
                    // [2052,2231] s3 and [2232,2232] s3.
                    mgr.do_fillGaps( 2232, false  );
                }

                mgr.sortResults();
                
                System.err.println( "Original" ); //$NON-NLS-1$
                mgr.dump();

                System.err.println( "Final" ); //$NON-NLS-1$
                mgr.dumpResults();
            }
}
