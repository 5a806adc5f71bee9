/*
 * Registers prototype objects and their storage strategies under path prefixes, and resolves a
 * path to the most specific registered prefix. add keeps the list sorted by descending segment
 * depth, then descending length, and lookup returns the index of the first prefix that matches, so
 * deeper and longer patterns win. A prototype's ID is its current list position, so adding a
 * pattern can shift IDs obtained earlier. Dependencies between prototypes are kept in a separate
 * GroupMap.
 */
package com.renrevia.userdata.impl;

import com.renrevia.userdata.StorageStrategy;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.util.GroupMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class manages all the prototypes available the data store.
 */
public class UserDataPrototypeManager {

    private static final String __ident = "$Revision: 1.3.2.2 $";

    /**
     * List of prototypes
     */
    List _prototypes;

    /**
     * GroupMap of dependencies
     */
    GroupMap _dependencies;

    /**
     * Set of prototype paths
     */
    Set _pathSet;


    /**
     * Constructor
     */
    public UserDataPrototypeManager()
    {
        _prototypes = new ArrayList();
        _dependencies = new GroupMap();
        _pathSet = new HashSet();
    }

    /**
     * The list and dependency map are new containers, but the Prototype entries and prototype
     * objects in them are shared with this manager.
     */
    public UserDataPrototypeManager copy()
    {
        UserDataPrototypeManager pm = new UserDataPrototypeManager();
        pm._prototypes = new ArrayList(_prototypes);
        pm._dependencies = new GroupMap();
        pm._dependencies.putAll(_dependencies);
        return pm;
    }

    /**
     * @return the number of prototypes managed
     */
    public int size()
    {
        return _prototypes.size();
    }

    public boolean contains(String path)
    {
        return (getPrototypeID(path) != -1);
    }

    /**
     * @return the id of the prototype for then given path, -1 if absent
     */
    public int getPrototypeID(String path)
    {
        // Linear scan in sorted order: with patterns "a/" and "a/b/", the path "a/b/c.xml" matches
        // "a/b/" (depth 2) before "a/" (depth 1). The match is a plain prefix test, so "ab" would
        // also match "abc".
        for (int i = 0; i < _prototypes.size(); i++)
        {
            Prototype p = (Prototype) _prototypes.get(i);

            if (path.startsWith(p._path))
                return i;
        }
        return -1;
    }

    /**
     * @return the prototype for then given path
     */
    public UserDataObject getPrototype(String path)
    {
        // An unmatched path gives ID -1 and thus a null prototype.
        return getPrototype(getPrototypeID(path));
    }

    /**
     * @return the prototype, specified by the given id
     */
    public UserDataObject getPrototype(int id)
    {
        if (id == -1)
            return null;
        return ((Prototype) _prototypes.get(id))._prototype;
    }

    /**
     * @return the path, specified by the given id
     */
    public String getPath(int id)
    {
        if (id == -1)
            return null;
        return ((Prototype) _prototypes.get(id))._path;
    }

    public StorageStrategy getStorageStrategy(String path)
    {
        return getStorageStrategy(getPrototypeID(path));
    }

    public StorageStrategy getStorageStrategy(int id)
    {
        if (id == -1)
            return null;
        return ((Prototype) _prototypes.get(id))._strategy;
    }

    /**
     * Add a prototype
     */
    public void add(String pathPattern, UserDataObject prototype, StorageStrategy strategy) throws UserDataException {
        // A pattern that is already registered is ignored, so the first prototype and strategy
        // registered for it are kept.
        if (!_pathSet.contains(pathPattern)) {
            Prototype p = new Prototype(prototype, pathPattern, strategy);
            _prototypes.add(p);
            // Re-sorting after every add keeps lookup order correct but renumbers the IDs of
            // entries that move.
            Collections.sort(_prototypes);
            _pathSet.add(pathPattern);
        }
    }

    public void addDependency(UserDataObject prototype, UserDataObject dependency)
    {
        _dependencies.put(prototype, dependency);
    }

    public Collection getDependencies(UserDataObject prototype)
    {
        return (Collection) _dependencies.get(prototype);
    }

    public List getPaths()
    {
        ArrayList paths = new ArrayList();
        for (int i = 0; i < _prototypes.size(); i++)
        {
            paths.add(((Prototype)_prototypes.get(i))._path);
        }
        return paths;
    }

    public void print()
    {
        for (int i = 0; i < _prototypes.size(); i++)
        {
            Prototype p = (Prototype) _prototypes.get(i);
            System.out.println(i + ": " + p._path + " " + p._prototype);
        }

    }

    /**
     * This wrapper includes a path, or path pattern, along with its
     * immutable prototype.
     */
    private class Prototype implements Comparable
    {
        UserDataObject _prototype;
        String _path;
        int _depth;
        StorageStrategy _strategy;

        Prototype(UserDataObject prototype, String path, StorageStrategy strategy)
        {
            _prototype = prototype;
            _path = path;
            _strategy = strategy;
            // String.split drops trailing empty strings, so "a/b/" and "a/b" both have depth 2.
            _depth = path.split("/").length;
        }

        public int compareTo(Object obj)
        {
            Prototype p = (Prototype) obj;
            // Sorts descending: "a/b/c" (depth 3) comes before "a/bb" (depth 2); at equal depth
            // the longer path comes first.
            if (p._depth != _depth)
                return p._depth - _depth;

            return p._path.length() - _path.length();
        }
    }
}
