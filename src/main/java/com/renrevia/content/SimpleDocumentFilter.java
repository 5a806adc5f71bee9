package com.renrevia.content;

import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.log.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * <p>
 * Executes a list of filter items against a document. Each filter item, or
 * step, is a comparison in which the value of a result (DocumentFilterItem)
 * is compared to a known value (comparisonValue) using a comparator
 * (ComparatorItem).
 * <p>
 * Each condition is a Map holding the entries name, filterItem, comparator
 * and comparisonValue.
 */
public class SimpleDocumentFilter
    extends DocumentFilter
    implements IContentLogConstants, IContentConfigConstants
{
    static
    {
        // The local string is never stored or read; the block only keeps the revision id inside
        // the compiled class.
        String rcsid = new String("$Id: SimpleDocumentFilter.java 42649 2012-06-18 16:26:55Z dev.builder@build.example $");
    }

    // name for each step in this filter
    protected String[] dfin;

    // filter items for each step in this filter
    protected DocumentFilterItem[] dfi;

    // comparators for each step in this filter
    protected ComparatorItem[] ci;

    // comparison values for each step in this filter
    protected Object[] cv;


    // public constructor
    public SimpleDocumentFilter(String name,List conditions)
           throws ContentStoreException
    {
        // set the name for this filter
        this.name = name;

        Map m = null;
        int  i = 0;

        try
        {
            // size() is never negative, so only a null list returns early, leaving all arrays null
            // and making accept() pass every document.
            if(conditions == null || conditions.size() < 0)
            {
                return;
            }

            dfin = new String[conditions.size()];
            dfi = new DocumentFilterItem[conditions.size()];
            ci  = new ComparatorItem[conditions.size()];
            cv  = new Object[conditions.size()];
            Iterator it = conditions.iterator();

            while(it.hasNext())
            {
                m = (Map)it.next();
                dfin[i] = (String)m.get("name");
                dfi[i]  = (DocumentFilterItem)m.get("filterItem");
                ci[i]   = (ComparatorItem)m.get("comparator");
                // The raw config value is converted by the filter item for the given comparator;
                // for a regex comparator the result is a Pattern, which accept() casts.
                cv[i]   = dfi[i].buildComparisonValue(ci[i],m.get("comparisonValue"));
                i++;
            }
        }
        catch(Exception ex)
        {
            // Any malformed condition, such as a missing entry or wrong type, fails the whole
            // filter.
            throw new ContentStoreException("UNKNOWN_ERROR",new Object[]{conditions},ex);
        }
    }


    /**
     * Returns true if the document passes every step of this filter.
     *
     * @param doc the document to check
     * @return boolean value
     * @see com.renrevia.content.DocumentFilter#accept(com.renrevia.content.Document)
     */
    public boolean accept(Document doc)
    {
        // if we stay true boolean value, then the item passed all the filters
        boolean rc = true;

        if(dfi != null)
        {
            for(int i=0;i < dfi.length;i++)
            {
                try
                {
                    // MAX_VALUE marks "no comparison made", for a null value or a regex that did
                    // not match.
                    int compare = Integer.MAX_VALUE;
                    Comparable value = dfi[i].getValue(doc);
                    String compareValueString = cv[i].toString();

                    // if the comparator is based on reg exp. then algorithm and comparisson value are different
                    if(ci[i].isRegexComparator())
                    {
                        Pattern p = (Pattern)cv[i];
                        compareValueString = p.pattern();

                        // The regex is searched anywhere in the value with find(), not matched
                        // against the whole string.
                        if(value!=null &&
                           p.matcher((String)value).find()== true)
                        {
                            compare = 0;
                        }
                    }
                    else
                    {
                        // A null value equals only a null comparison value; otherwise compare
                        // stays MAX_VALUE.
                        if(value != null)
                        {
                            compare = value.compareTo(cv[i]);
                        }
                        else
                            if(cv[i] == null)
                            {
                                compare = 0;
                            }
                    }


                    // evaluate the compare
                    rc = ci[i].evaluate(compare);
                    // An Integer value of 0 passes this step whatever the comparator says.
                    if(value instanceof Integer && value.compareTo(Integer.valueOf(0)) == 0)
                    {
                        rc = true;
                    }
                    // The first failing step rejects the document; both logging branches break, so
                    // later steps are not evaluated.
                    if(!rc)
                    {
                        // document filter rejected document;
                        StringBuffer ruleInfo = new StringBuffer();
                        ruleInfo.append("Doccument filter: " + getName() + " Step: " + dfin[i] + ": rejected");
                        doc.addCrawlRuleInfo(ruleInfo.toString());

                        Log log = Execution.context().log();

                        if(log.shouldLog(4))
                        {
                           // document filter rejected document
                            Execution.context().log().event( 4,
                                "DOCUMENT_FILTER_REJECTED_DETAIL",
                                new Object[]{doc,getName(),dfin[i],value,
                                    ci[i].getOperator(),compareValueString,new Integer(compare)
                                            });
                            break;
                        }
                        else
                        {
                            // document filter rejected document
                             Execution.context().log().event( LOG_EVENT,"DOCUMENT_FILTER_REJECTED",
                                new Object[]{doc,getName(), dfin[i]});
                            break;
                        }
                    }
                }
                catch(ContentStoreException ex)
                {
                    // A step that cannot read its value rejects the document without logging.
                    rc = false;
                    break;
                }
            }
        }

        // Steps are evaluated in configuration order, and all must pass.
        return rc;
    }


    // constructor used only for testing
    private SimpleDocumentFilter(int c)
            throws ContentStoreException
    {
        // test size filter
        dfi    = new DocumentFilterItem[1];
        ci     = new ComparatorItem[1];
        cv     = new Object[1];

        if(c==0)
        {
            dfi[0] = DocumentFilterItem.add("Size","getDocSizeK");
            ci[0]  = ComparatorItem.add("GT",">");
            cv[0]  = dfi[0].buildComparisonValue(ci[0],"15");
        }
        else
        if(c==1)
        {
            // test accept filter
            dfi[0]  = DocumentFilterItem.add("dislayURL","getDisplayURL");
            ci[0]   = ComparatorItem.add("MATCHES","~");
            cv[0]   = dfi[0].buildComparisonValue(ci[0],"http.*");
        }
        else
        if(c==2)
        {
            // test accept filter
            dfi[0]  = DocumentFilterItem.add("dislayURL","getDisplayURL");
            ci[0]   = ComparatorItem.add("MATCHES","~");
            cv[0]   = dfi[0].buildComparisonValue(ci[0],"file.*");
        }
        else
        if(c==3)
        {
            // test reject filter
            dfi[0]  = DocumentFilterItem.add("dislayURL","getDisplayURL");
            ci[0]   = ComparatorItem.add("MATCHES","!~");
            cv[0]   = dfi[0].buildComparisonValue(ci[0],"http.*");
        }
        else
        {
            // test reject filter
            dfi[0]  = DocumentFilterItem.add("dislayURL","getDisplayURL");
            ci[0]   = ComparatorItem.add("MATCHES","!~");
            cv[0]   = dfi[0].buildComparisonValue(ci[0],"file.*");
        }
    }


    public Object[] getCv() {
		return cv;
	}

    /**
     * Utility method used to test this class; high level config stuff is
     * scaffolded around this method.
     */
    public static void main(String args[])
           throws Exception
    {
        Document doc = new Document( new CollectionInfo("test"), 0 );


        // Loads the first configured filter rather than one of the private test filters.
        SimpleDocumentFilter sdf = (SimpleDocumentFilter)Execution.context().config().get(new Key("content.simpleDocumentFilter[]"),"0");


        System.out.println("accept = " + sdf.accept(doc));
    }
}
