/*
 * Collects weighted ids in three groups: tokens, concepts, and stems that each carry the set of
 * token ids they expand to. Each group is created on its first add and stays null until then. dump
 * turns the ids into strings through the string table service to build a readable listing.
 */
package com.renrevia.retrieve.index;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableException;
import com.renrevia.stringtable.StringTableService;
import com.renrevia.util.perf.MemoryUtil;

import gnu.trove.TIntDoubleHashMap;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntIterator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WeightedTFIDFContributorSet implements Serializable
{
    private static final long serialVersionUID = 8100L;

    public TIntDoubleHashMap tokens;
    public List stems;
    public TIntDoubleHashMap concepts;

    /**
     * One stem id with its weight and the token ids it expands to.
     */
    public static class StemEntry implements Serializable
    {
        private static final long serialVersionUID = 8100L;
        
        public int stem;
        public double weight;
        public TIntHashSet expansion;
        
        StemEntry( int stem, double weight, TIntHashSet expansion )
        {
            this.stem = stem;
            this.weight = weight;
            this.expansion = expansion;
        }
    }
    
    public void addToken( int token, double weight )
    {
        if (tokens == null) tokens = new TIntDoubleHashMap();
        // A repeated token replaces its earlier weight.
        tokens.put( token, weight );
    }
    
    public void addStem( int stem, double weight, TIntHashSet expansion )
    {
        if (stems == null) stems = new ArrayList(2);
        // Stems are kept in a list, so adding the same stem twice keeps both entries.
        stems.add( new StemEntry( stem, weight, expansion ) );
    }
    
    public void addConcept( int concept, double weight )
    {
        if (concepts == null) concepts = new TIntDoubleHashMap();
        // A repeated concept replaces its earlier weight.
        concepts.put( concept, weight );
    }
    
    public String dump( String prefix )
    {
        StringTableService sts = null;

        StringBuffer sb = new StringBuffer();
        try
        {
            // If the string table service cannot be obtained, the error is logged and an empty
            // string is returned.
            sts = ArchExecution.context().stringtable();
        }
        catch (StringTableException e)
        {
            Execution.context().log().event( 2, "DEBUG_MESSAGE", "Unhandled, ignored "+Execution.context().log().getLogStore().getStoreUtils().getExceptionAsString(e));
            return sb.toString();
        }

        // Headings and entries are appended without line breaks; only each stem line ends with a
        // newline.
        sb.append( prefix+"TFIDF Contributor Set" );
        sb.append( prefix+"---------------------" );
        if (tokens != null)
        {
            sb.append( prefix+"  Tokens ("+tokens.size()+")" );
            // Keys come out in hash-map order, and an id whose string lookup fails is left out
            // without notice.
            int[] keys = tokens.keys();
            for (int i=0; i<keys.length; i++)
            {
                int id = keys[i];
                
                try
                {
                    sb.append( prefix+"      " +sts.get( id, StringTable.TableType.TOKEN )+", "+MemoryUtil.format(tokens.get( id )) );
                }
                catch (StringTableException ste) {}
            }
        }
        else
        {
            sb.append( prefix+"  No tokens" );
        }
        if (concepts != null)
        {
            sb.append( prefix+"  Concepts ("+concepts.size()+")" );
            int[] keys = concepts.keys();
            for (int i=0; i<keys.length; i++)
            {
                int id = keys[i];
                try
                {
                    sb.append( prefix+"      " +sts.get( id, StringTable.TableType.CONCEPT )+", "+MemoryUtil.format(concepts.get( id )) );
                }
                catch (StringTableException ste) {}
            }
        }
        else
        {
            sb.append( prefix+"  No concepts" );
        }
        if (stems != null)
        {
            sb.append( prefix+"  Stems ("+stems.size()+")" );
            Iterator i = stems.iterator();
            while (i.hasNext())
            {
                StemEntry entry = (StemEntry) i.next();
                try
                {
                    // If the stem's own lookup fails, its name and weight are dropped, but its
                    // expansion tokens are still written.
                    sb.append( prefix+"      " +sts.get( entry.stem, StringTable.TableType.TOKEN )+", "+MemoryUtil.format(entry.weight)+" --> " );
                }
                catch (StringTableException ste) {}
                TIntIterator it = entry.expansion.iterator();
                while (it.hasNext())
                {
                    int token = it.next();
                    try
                    {
                        sb.append(sts.get( token, StringTable.TableType.TOKEN ) );
                    }
                    catch (StringTableException ste) {}
                    if (it.hasNext()) sb.append( ", " );
                }
                sb.append( "\n" );
            }
        }
        else
        {
            sb.append( prefix+"  No stems" );
        }
        
        return sb.toString();
    }
    
}
