/*
 * Wraps subclass lookups of results by position with a per-position cache in a map that Java
 * serialization skips. getResult and getResults fill that cache from getUnstructuredResult and
 * getUnstructuredResults and hand back clones, so callers never change the stored objects.
 * clearCachedData drops the whole cache, so later calls fetch again.
 */
package com.renrevia.retrieve.index;

import com.renrevia.infra.RenreviaException;
import com.renrevia.response.FilteredResultList;
import com.renrevia.response.Result;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.List;

public abstract class UnstructuredResultList implements com.renrevia.response.ResultList
{
    protected String _purpose;
    protected String _rule;
    protected String _customTitle;
    
    private transient TIntObjectHashMap _cache;

    public final com.renrevia.response.ResultList filter(TIntHashSet ids ){
        return new FilteredResultList(ids, this);
    }

    public String getCustomTitle()
    {
        return _customTitle;
    }

    public void setCustomTitle( String argCustomTitle )
    {
        _customTitle = argCustomTitle;
    }

    public String getPurpose()
    {
        return _purpose;
    }

    public void setPurpose( String argPurpose )
    {
        _purpose = argPurpose;
    }

    public String getRule()
    {
        return _rule;
    }

    public void setRule( String argRule )
    {
        _rule = argRule;
    }

    protected abstract Result getUnstructuredResult( int pos ) throws RenreviaException;

    protected abstract List getUnstructuredResults( TIntArrayList posList ) throws RenreviaException;

    public void clearCachedData()
    {
        _cache = null;
    }

    public final Result getResult( int pos ) throws RenreviaException
    {
        // containsKey is checked instead of relying on get, so a position cached with a null
        // result returns null without another fetch.
        if (_cache != null && _cache.containsKey( pos ))
        {
            Result cached = (Result) _cache.get( pos );
            return cached == null ? null : (Result) cached.clone();
        }
        else
        {
            Result r = getUnstructuredResult( pos );
            if (_cache == null)
            {
                _cache = new TIntObjectHashMap();
            }
            _cache.put( pos, r );
            return (Result) r.clone();
        }
    }

    public final List getResults( TIntArrayList posList ) throws RenreviaException
    {
        // Positions are deduplicated and cached ones skipped, so each missing position is fetched
        // once in a single subclass call. The subclass must return results in the order of
        // trimmedPosList, because they are consumed sequentially below.
        TIntArrayList trimmedPosList = new TIntArrayList();
        
        // Only fetch the positions that are not cached yet.
        if (_cache != null && _cache.size() != 0)
        {
            for (int i = 0; i < posList.size(); i++)
            {
                if (!_cache.containsKey( posList.get( i ) ) && !trimmedPosList.contains( posList.get( i ) ))
                    trimmedPosList.add( posList.get( i ) );
            }
        }
        else
        {
            for (int i = 0; i < posList.size(); i++)
            {
                if (!trimmedPosList.contains( posList.get( i ) ))
                    trimmedPosList.add( posList.get( i ) );
            }
        }

        List results = getUnstructuredResults( trimmedPosList );
        
        if (_cache == null)
            _cache = new TIntObjectHashMap();

        ArrayList newResults = new ArrayList();
        int resultsPos = 0;
        // Walks the original list, taking a cached result or the next fetched one. Duplicates work
        // because the first occurrence is cached before the second is reached: for [4, 2, 4] with
        // 2 cached, only [4] is fetched, and both 4s get clones of it.
        for (int i = 0; i < posList.size(); i++)
        {
            int pos = posList.get( i );
            Result result = null;
            if (_cache.containsKey( pos ))
                result = (Result) _cache.get( pos );
            else
            {
                result = (Result) results.get( resultsPos++ );
                _cache.put( pos, result );
            }

            if (result != null)
                newResults.add( result.clone() );
            else
                newResults.add( null );
        }

        return newResults;
    }
    
    public abstract ScoringResult getScoringResult(int pos) throws IndexException;
    
    public int getActualResultCount(int pos)
    {
        // Each position counts as a single result unless a subclass overrides this.
        return 1;
    }

}
