/*
 * Reuses the grant-section machinery of its superclass for named facets. Callers register a facet
 * against an offset range through addFacet, which finds or creates the section with exactly those
 * bounds. Consolidation, gap filling and sorting from GrantSectionManager then turn the sections
 * into non-overlapping result ranges. Gap filling here never adds the PUBLIC security facet, so
 * uncovered gaps stay facetless and are dropped. The main method is a console driver that builds
 * one of five fixed layouts, runs that pipeline and prints input and result sections to standard
 * error.
 */
package com.renrevia.retrieve.indexer;

public class FacetSectionManager extends GrantSectionManager
{
    static
    {
        // The string built here is discarded; the block runs once when the class is initialized
        // and changes no state.
        new String("$Id: FacetSectionManager.java 42649 2012-06-18 16:26:55Z developer@mail.example $"); //$NON-NLS-1$
    }

    /**
     * The implicit super() call first creates the empty section lists and sets taxonomyName to the
     * grant default; this constructor then replaces only the name.
     */
    public FacetSectionManager(String taxonomyName)
    {
        this.taxonomyName = taxonomyName;
    }

    /**
     * Adds a facet to the section with the given boundaries, creating that section if it does not exist yet.
     */
    public GrantSection addFacet(int beginOffset, int endOffset, String facetName)
    {
        // getSection matches begin and end exactly, so [10,80] and [10,81] become two separate
        // sections; the returned section is the live object in grantSections, so the facet is seen
        // by later consolidation.
        GrantSection rc = getSection(beginOffset, endOffset);
        rc.addFacet(facetName);

        return rc;
    }

    /**
     * @see com.renrevia.retrieve.indexer.GrantSectionManager#do_fillGaps(int, boolean)
     */
    @Override
    public void do_fillGaps(int max, boolean addPublicGrantFacet)
    {
        // addPublicGrantFacet is ignored and false is always passed, so the whole range starts
        // facetless and facetless pieces are removed; with only [10,80] present and max 100, the
        // gaps [0,9] and [81,100] are dropped.
        fillGaps(false, max);
    }

    public static void main(String[] args) throws Exception
    {
        FacetSectionManager mgr = new FacetSectionManager("test");
        int id = 0;

        if (args.length > 0)
        {
            // The optional first argument selects the layout; a non-number makes parseInt throw
            // NumberFormatException, and any value other than 0 to 3 picks the last layout.
            id = Integer.parseInt(args[0]);
        }

        System.out.println("testing case " + id); //$NON-NLS-1$
        if (id == 0)
        {
            GrantSection s1;
            GrantSection s2;
            GrantSection s3;
            GrantSection s4;
            GrantSection s5;
            GrantSection s6;

            s1 = new GrantSection(3, 100);
            s1.addFacet("s1");

            s2 = new GrantSection(10, 80);
            s2.addFacet("s23_1"); //$NON-NLS-1$
            s2.addFacet("s23_2"); //$NON-NLS-1$

            s3 = new GrantSection(10, 80);
            s2.addFacet("s23_1"); //$NON-NLS-1$
            s2.addFacet("s23_2"); //$NON-NLS-1$

            s4 = new GrantSection(20, 60);
            s4.addFacet("s4"); //$NON-NLS-1$
            s4.addFacet("s4"); //$NON-NLS-1$

            s5 = new GrantSection(20, 40);
            s5.addFacet("s5"); //$NON-NLS-1$
            s5.addFacet("s5"); //$NON-NLS-1$

            s6 = new GrantSection(90, 100);
            s6.addFacet("s1"); //$NON-NLS-1$
            s6.addFacet("s6"); //$NON-NLS-1$

            mgr.addGrantSection(s1);
            mgr.addGrantSection(s2);
            mgr.addGrantSection(s3);
            mgr.addGrantSection(s4);
            mgr.addGrantSection(s5);
            mgr.addGrantSection(s6);
            // Consolidation merges s3 into s2 and drops it before gaps are filled; two sections
            // with equal bounds would otherwise each be found inside the other and the recursion
            // would not end.
            mgr.consolidateSectionWithSameBoundaries();
            mgr.do_fillGaps(100, false);
        }
        else if (id == 1)
        {
            GrantSection s1;
            GrantSection s2;
            GrantSection s3;

            s1 = new GrantSection(0, 95);
            s1.addFacet("s1"); //$NON-NLS-1$
            s1.addFacet("s2"); //$NON-NLS-1$
            s1.addFacet("s3"); //$NON-NLS-1$

            s2 = new GrantSection(10, 80);
            s2.addFacet("s1"); //$NON-NLS-1$

            s3 = new GrantSection(81, 90);
            s3.addFacet("s2"); //$NON-NLS-1$

            mgr.addGrantSection(s1);
            mgr.addGrantSection(s2);
            mgr.addGrantSection(s3);
            mgr.consolidateSectionWithSameBoundaries();
            mgr.do_fillGaps(100, false);
        }
        else if (id == 2)
        {
            GrantSection s2;
            GrantSection s3;

            s2 = new GrantSection(10, 80);
            s2.addFacet("s1"); //$NON-NLS-1$

            s3 = new GrantSection(82, 90);
            s3.addFacet("s2"); //$NON-NLS-1$

            mgr.addGrantSection(s2);
            mgr.addGrantSection(s3);
            mgr.consolidateSectionWithSameBoundaries();
            mgr.do_fillGaps(100, false);
        }
        else if (id == 3)
        {
            GrantSection s1;
            GrantSection s2;
            GrantSection s3;

            s1 = new GrantSection(0, 95);
            s1.addFacet("s1"); //$NON-NLS-1$
            s1.addFacet("s2"); //$NON-NLS-1$
            s1.addFacet("s3"); //$NON-NLS-1$

            s2 = new GrantSection(10, 80);
            s2.addFacet("s1"); //$NON-NLS-1$

            s3 = new GrantSection(82, 90);
            s3.addFacet("s2"); //$NON-NLS-1$

            mgr.addGrantSection(s1);
            mgr.addGrantSection(s2);
            mgr.addGrantSection(s3);
            mgr.consolidateSectionWithSameBoundaries();
            mgr.do_fillGaps(100, false);
        }
        else
        {
            // maxOffset equals the end offset of the largest section
            GrantSection s1;
            GrantSection s2;
            GrantSection s3;
            GrantSection s4;

            s1 = new GrantSection(0, 2232);
            s1.addFacet("s1"); //$NON-NLS-1$

            s2 = new GrantSection(2051, 2051);
            s2.addFacet("s2"); //$NON-NLS-1$

            s3 = new GrantSection(2052, 2231);
            s3.addFacet("s3"); //$NON-NLS-1$

            s4 = new GrantSection(2232, 2232);
            s4.addFacet("s3"); //$NON-NLS-1$

            mgr.addGrantSection(s1);
            mgr.addGrantSection(s2);
            mgr.addGrantSection(s3);
            mgr.addGrantSection(s4);
            mgr.consolidateSectionWithSameBoundaries();
            mgr.do_fillGaps(2232, false);
        }

        // Gap filling adds results in recursion order, with inner sections before the gaps to
        // their left, so sorting by begin then end is needed before the dump shows them in offset
        // order.
        mgr.sortResults();

        System.err.println("Original"); //$NON-NLS-1$
        mgr.dump();

        System.err.println("Final"); //$NON-NLS-1$
        mgr.dumpResults();
    }
}
