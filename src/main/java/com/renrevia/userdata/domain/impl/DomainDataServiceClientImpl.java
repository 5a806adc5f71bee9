/*
 * Resolves domain-data objects of one type across an ordered domain list, where an object in a
 * higher-index domain overrides one with the same name in a lower-index domain. Lookups run either
 * through findAll, which makes one query and keeps the highest list position per name, or through
 * DomainListIterator, which queries each domain from last to first and drops names already seen.
 * getAll, getByName and getByID build on these and can store copies in three caches keyed by type
 * string. The constructor registers the instance as a change listener, so saved and removed clear
 * cache entries whose keys contain the changed object's type. A per-type hook can post-process
 * getAll results before they are cached.
 */
package com.renrevia.userdata.domain.impl;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.ILogConstants;
import com.renrevia.nlp.LanguageAnalysisException;
import com.renrevia.nlp.util.MultiWordExclusionList;
import com.renrevia.spellcheck.SpellCheckList;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainAttributes;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.DomainDataServiceClient;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.userdata.find.FindExpression;
import com.renrevia.userdata.find.FindFactory;
import com.renrevia.userdata.find.Operator;
import com.renrevia.util.i18n.Language;

import gnu.trove.THashMap;
import gnu.trove.THashSet;
import gnu.trove.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * DomainDataServiceClientImpl provides the ability to fetch DomainObjects
 * through domain list. The underlying concept is that any particular
 * application object can be overridden by another application object.
 * The order in which objects can be overridden is the domain list.
 */

public class DomainDataServiceClientImpl
    implements DomainDataServiceClient, ILogConstants
{
    private static final String __ident = "$Revision: 1.2.2.8 $";

    // Constants for hooks and caches
    private static final String  DOMAIN_LIST_ERR   = "USERDATA_DOMAIN_LIST_ERROR";
    /**
     * Indexes into _cache; DOMAIN_LIST also serves as the hook type, the only valid index into
     * _hooks because just one hook map is created.
     */
    private static final int     DOMAIN_LIST       = 0;
    private static final int     NAME              = 1;
    private static final int     UUID              = 2;

    /**
     * One map per hook type, from object type string to Hook.
     */
    private Map []               _hooks;
    private DomainDataService    _domainData;
    /**
     * Three levels of lookup: cache index, then a type key, then an id mapped to the stored
     * object. For NAME the type key is type plus domain list name, and for DOMAIN_LIST the id is
     * the domain list name.
     */
    private Map []               _cache;

    @Override
    public void setHook(String type, int hookType, Hook hook)
    {
        // hookType must be 0 (DOMAIN_LIST), and a later call for the same type replaces the
        // earlier hook.
        _hooks[hookType].put(type, hook);
    }

    private Hook getHook(String type, int hookType)
    {
        return (Hook)_hooks[hookType].get(type);
    }

    /**
     * Registering as a change listener makes saved and removed events on the service reach
     * clearCache.
     */
    public DomainDataServiceClientImpl(DomainDataService domainData)
    {
        // Create caches:
        _domainData = domainData;
        _cache = new THashMap[3];
        _domainData.addChangeListener(this);

        for (int i = 0; i < _cache.length; i++)
        {
            _cache[i] = new THashMap();
        }

        // Create hooks:
        _hooks = new THashMap[1];
        for (int i = 0; i < _hooks.length; i++)
        {
            _hooks[i] = new THashMap();
        }
    }

    @Override
    public DomainDataService getDomainDataService()
    {
        return _domainData;
    }

    @Override
    public Iterator getAll(String type, String domainList, boolean cache)
        throws UserDataException
    {
        // The name is resolved through the context's domain data service, not through _domainData.
        return getAll(type,
                      Execution.context().domainDataService().
                      getDomainListByName(domainList),cache);
    }

    @Override
    public Iterator getAll(String type, DomainList domainList, boolean cache)
        throws UserDataException
    {
        // A cache hit returns an iterator over the stored collection itself, without copying and
        // without running the hook again.
        if (inCache(type, domainList.getName(), DOMAIN_LIST))
        {
            Collection c = (Collection)getFromCache(type, domainList.getName(), DOMAIN_LIST);
            return c.iterator();
        }

        Iterator i = getAll(type, domainList);
        Hook hook = getHook(type, DOMAIN_LIST);
        // With no caching and no hook, the lazy DomainListIterator is returned directly, yielding
        // the service's own objects uncopied.
        if (!cache && hook == null) return i;

        Collection c = new ArrayList();
        while (i.hasNext())
        {
            // Copies are taken so that the hook and the cache work on objects independent of the
            // service's.
            c.add(((DomainDataObject)i.next()).copy());
        }

        if (hook != null) c = (Collection)hook.process(c, domainList);
        // The collection is cached after the hook runs, so later hits see the processed result.
        if (cache) cache(type, domainList.getName(), DOMAIN_LIST, c);

        return c.iterator();
    }

    @Override
    public Iterator findAll(String type, String domainList, FindExpression expr)
        throws UserDataException
    {
        return findAll(type,
                       Execution.context().domainDataService().
                       getDomainListByName(domainList),expr);
    }

    @Override
    public Iterator findAll(String type, DomainList domainList, FindExpression expr)
        throws UserDataException
    {
        // Maps each domain UUID to its list index; if a UUID appears twice, put keeps the later
        // index.
        TObjectIntHashMap domains = new TObjectIntHashMap();
        for (int i = 0; i < domainList.size(); i++)
        {
            domains.put(domainList.getDomainID(i), i);
        }

        TObjectIntHashMap positions = new TObjectIntHashMap();
        THashMap results = new THashMap();

        Iterator i = _domainData.find(type, expr, false);
        while (i.hasNext())
        {
            DomainDataObject d = (DomainDataObject)i.next();
            if (!d.isEnabled()) continue;

            // Objects from domains outside the list are not eligible
            if (!domains.containsKey(d.getDomain().getUuid())) continue;

            String  name = d.getName();
            int domainPos = domains.get(d.getDomain().getUuid());
            // A value of -1 means no candidate yet, so any in-list position beats it. Example:
            // name "x" found in domains at positions 2 and 0, in either order, ends with position
            // 2 kept. On equal positions the first object seen stays, because the test is strict.
            int bestPosSoFar = positions.containsKey(name) ? positions.get(name) : -1;
            if (domainPos > bestPosSoFar)
            {
                DomainDataObject dd = (DomainDataObject)d.copy();
                results.put(name, dd);
                positions.put(name, domainPos);
            }
        }

        // The objects come from a hash map, so their order is unspecified.
        return results.values().iterator();
    }

    @Override
    public DomainDataObject getByName(String type, String name, String domainList, boolean cache)
        throws UserDataException
    {
        // The type key concatenates type and list name, e.g. "RULE" and "main" give "RULEmain". A
        // hit returns a fresh copy, so callers never share the cached object.
        if (inCache(type+domainList, name, NAME))
        {
            if(Execution.context().log().severity() >= 4)
            {
                Execution.context().log().event(4,"Found item in cache for '"+type+domainList+"', performing deep copy");
            }
            return (DomainDataObject)((DomainDataObject)getFromCache(type+domainList, name, NAME)).copy();
        }

        FindExpression expr = FindFactory.atom(DomainAttributes.NAME, Operator.EQUALS, name);
        DomainDataObject value = null;
        // findAll keeps one object per exact name, so the first element, if any, is the overriding
        // object for this name.
        Iterator<DomainDataObject> allIter = findAll(type, domainList, expr);
        if(Execution.context().log().severity() >= 4)
        {
        	Execution.context().log().event(4,"Iterator for all objects matching name '"+name+"' retrieved");
        }
       
        if(allIter.hasNext()){
        	value = (DomainDataObject)allIter.next().copy();
        	if(Execution.context().log().severity() >= 4)
            {
        		Execution.context().log().event(4,"Copied found DomainDataObject from cache '"+value.getDomain().getName()+
        				"/"+value.getType()+"/"+value.getName()+"'");	
            }
        }
        if(Execution.context().log().severity() >= 4)
        {
        	Execution.context().log().event(4, "DomainDataObject", value);
        	Execution.context().log().event(4, "Cache Enabled", Boolean.valueOf(cache));
        }
        
        // Null results are not cached, so a missing name is queried again on every call.
        if(value != null && cache) {
        	if(Execution.context().log().severity() >= 4)
            {
        		Execution.context().log().event(4,"Adding entry to cache with key '"+type+domainList+"'");
            }
        	cache(type+domainList, name, NAME, value);
        }
        return value;
    }

    @Override
    public DomainDataObject getByID(String type, String uuid, boolean cache)
        throws UserDataException
    {
        // A null uuid returns null before the cache is consulted.
        if (uuid == null) return null;

        if (inCache(type, uuid, UUID))
        {
            return (DomainDataObject)((DomainDataObject)getFromCache(type, uuid, UUID)).copy();
        }

        DomainDataObject o = _domainData.get(type, uuid);
        // Disabled objects are treated as absent and are not cached.
        if (o != null && !o.isEnabled()) o = null;

        if (o != null && cache)
        {
            // The cache stores a copy while the caller gets the original, so later changes by the
            // caller do not reach the cache.
            cache(type, uuid, UUID, o.copy());
        }

        return o;
    }

    // Change listener callbacks

    @Override
    public void saved(UserDataObject o)
    {
        // Both save and removal invalidate cache entries for the object's type.
        clearCache(o);
    }

    @Override
    public void removed(UserDataObject o)
    {
        clearCache(o);
    }

    @Override
    public void registered(String path, UserDataObject o)
    {
    }

    // Cache related methods:

    private Map getCacheType(String type, int cache)
    {
        // Creates the per-type map lazily, so even inCache leaves an empty map behind for a new
        // type.
        Map m = (Map)_cache[cache].get(type);
        if (m == null)
        {
            m = new THashMap();
            _cache[cache].put(type, m);
        }
        return m;
    }

    private boolean inCache(String type, String id, int cache)
    {
        return getCacheType(type, cache).containsKey(id);
    }

    private Object getFromCache(String type, String id, int cache)
    {
        return getCacheType(type, cache).get(id);
    }

    private void cache(String type, String id, int cache, Object o)
    {
        getCacheType(type, cache).put(id, o);
    }

    public void clearCache(UserDataObject udo)
    {
        // Normalises the type before matching: any type containing "RULE" becomes "RULE", and
        // types containing "PROFILE" or "HIERARCHY" also remove rule entries. Example: a saved
        // "USER_PROFILE" removes, in all three caches, every key containing "PROFILE" or "RULE",
        // such as the NAME key "RULEmain".
        if (udo instanceof DomainDataObject)
        {
            DomainDataObject o = (DomainDataObject)udo;

            // The entire domain list and name caches are cleared when a domain list
            // changes:
            if (o instanceof DomainList)
            {
                _cache[DOMAIN_LIST].clear();
                _cache[NAME].clear();
            }

            String type = o.getType();
            if (type.indexOf("RULE") != -1) type = "RULE";
            String addOnType = null;
            if (type.indexOf("PROFILE") != -1) { type = "PROFILE"; addOnType = "RULE"; }
            if (type.indexOf("HIERARCHY") != -1) { type = "HIERARCHY"; addOnType = "RULE"; }

            for (int i = 0; i < _cache.length; i++)
            {
                Map    m    = _cache[i];
                // Keys are collected first and removed afterwards, so the map is not changed while
                // its key set is being iterated.
                List   a      = new ArrayList();
                Iterator iter = m.keySet().iterator();
                while (iter.hasNext())
                {
                    String key = (String)iter.next();
                    if (key.indexOf(type) != -1)
                    {
                        a.add(key);
                    }

                    // Also clear rule entries when a profile or hierarchy
                    // changes:
                    if (addOnType != null && key.indexOf(addOnType) != -1)
                    {
                        a.add(key);
                    }
                }

                Iterator iter1 = a.iterator();
                while (iter1.hasNext())
                {
                    String key = (String)iter1.next();
                    _cache[i].remove(key);
                }
            }
        }
        // This check is separate from the DomainDataObject branch above, so an object can trigger
        // both kinds of clearing.
        if (udo instanceof MultiWordExclusionList)
        {
            try
            {
                Language lang = Language.decode(((MultiWordExclusionList)udo).getName());
                // When the list name does not decode to a language, the context's current language
                // is used instead.
                if (lang == null) lang = Execution.context().language();
                Execution.context().languageanalysis().clearCache(lang.getLabel());
            }
            catch (LanguageAnalysisException e)
            {
                // Ignore
            }
        }
        else if (udo instanceof SpellCheckList)
        {
            try
            {
                Language lang = Language.decode(((SpellCheckList)udo).getName());
                // A spell-check list is reloaded only when its name decodes to a language; any
                // exception during the reload is ignored.
                if (lang != null)
                {
                    Execution.context().spellcheck().reload(lang);
                    // Passes the spell-check list prefix to the context service's clearCache.
                    Execution.context().domainDataService().clearCache("SPELLCHECK_LIST/");
                }
            }
            catch (Exception e)
            {
                // Ignore
            }
        }
    }

    @Override
    public void clearCache(String type)
    {
        // Matching is by substring across all three caches, so "RULE" also removes keys such as
        // "RULEmain" or any type key that merely contains it.
        for (int i = 0; i < _cache.length; i++)
        {
            Map    m    = _cache[i];
            List   a      = new ArrayList();
            Iterator iter = m.keySet().iterator();
            while (iter.hasNext())
            {
                String key = (String)iter.next();
                if (key.indexOf(type) != -1)
                {
                    a.add(key);
                }
            }

            Iterator iter1 = a.iterator();
            while (iter1.hasNext())
            {
                String key = (String)iter1.next();
                _cache[i].remove(key);
            }
        }
    }

    // Private implementation:
    // DomainList Iterator:

    private Iterator getAll(String type, DomainList domainList)
        throws UserDataException
    {
        // Lazy: no query runs until hasNext or next is called.
        return new DomainListIterator(type, domainList);
    }

    /**
     * Walks the domains from the last index down to 0, querying each for enabled objects of the
     * type. Each type/name pair is yielded only the first time it is met, so the highest-index
     * domain wins. _ready marks that _next already holds the lookahead for the current step.
     */
    class DomainListIterator implements Iterator
    {
        DomainList _domainList = null;
        Iterator _data = null;
        String _type = null;
        Object _next = null;
        int _nextDomain = 0;
        boolean _ready = false;
        THashSet _seen = null;
        FindExpression _find = null;

        DomainListIterator(String type, DomainList domainList)
            throws UserDataException
        {
            this(type, domainList, null);
        }

        DomainListIterator(String type, DomainList domainList,
                           FindExpression find)
            throws UserDataException
        {
            _domainList = domainList;
            _type = type;
            // Starting at the last index gives that domain first claim on every name.
            _nextDomain = domainList.size() - 1;
            _seen = new THashSet();
            _find = find;
        }

        private void nextDomain()
            throws UserDataException
        {
            try
            {
                // Advances while there is no data yet, or while the current domain is exhausted
                // and domains remain. Once index 0 has been used, the exhausted iterator is kept
                // and findNext ends with _next null. A failed query is logged at severity 0, and
                // iteration continues with whatever _data held.
                while (_data == null || (_nextDomain >= 0 && !_data.hasNext()))
                {
                    Domain d = _domainList.getDomain(_nextDomain, _domainData);
                    _data = _domainData.find(_type, getFindExpr(d), false);
                    _nextDomain--;
                }
            }
            catch(UserDataException e)
            {
                Execution.context().log().event(0, DOMAIN_LIST_ERR, e);
            }
        }

        private FindExpression getFindExpr(Domain d)
            throws UserDataException
        {
            // Every query is limited to the given domain and to enabled objects, with any extra
            // expression ANDed on.
            FindExpression expr = FindFactory.and(
                FindFactory.atom(DomainAttributes.DOMAIN, Operator.EQUALS, d),
                FindFactory.atom(DomainAttributes.ENABLED, Operator.EQUALS, Boolean.TRUE));

            if (_find != null)
            {
                expr = FindFactory.and(expr, _find);
            }

            return expr;
        }

        private void findNext()
            throws UserDataException
        {
            // Repeated hasNext calls reuse the same lookahead instead of advancing.
            if (_ready) return;

            _next = null;
            nextDomain();
            while (_next == null && _data.hasNext())
            {
                DomainDataObject o = (DomainDataObject)_data.next();
                // The lowercased name makes names that differ only in case count as the same
                // object, unlike findAll, which compares names exactly.
                String oId = o.getType() + "/" + o.getName().toLowerCase();
                if (!_seen.contains(oId))
                {
                    _next = o;
                    _seen.add(oId);
                }
                else
                {
                    // Already seen: skip it, moving to the next domain once
                    // the current one is exhausted
                    nextDomain();
                }
            }
            // The flag is set even when nothing was found, so hasNext stays false without another
            // query.
            _ready = true;
        }

        @Override
        public final void remove()
        {
            // Delegates to the query iterator of the current domain.
            _data.remove();
        }

        @Override
        public final Object next()
        {
            // Checked exceptions are wrapped because Iterator methods cannot throw them. Once the
            // iterator is exhausted, next returns null.
            try { findNext(); }
            catch(UserDataException e) { throw new RenreviaRuntimeException(e); }

            _ready = false;
            return _next;
        }

        @Override
        public final boolean hasNext()
        {
            try { findNext(); }
            catch(UserDataException e) { throw new RenreviaRuntimeException(e); }

            return _next != null;
        }
    }
}
