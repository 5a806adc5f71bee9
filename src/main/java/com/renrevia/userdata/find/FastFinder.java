/*
 * Keeps a SQL-backed index (FindDB) of a UserDataStore's objects in step with the store, and
 * answers searches that combine a path pattern with a FindExpression. The constructor registers
 * this as a change listener and loads every prototype path except those containing "RULE/ANSWER".
 * Those paths are loaded only when postRegistration is called afterwards. saved and removed keep
 * the index current by deleting an object's row, found by its path-derived id, and loading the
 * object again. find turns the path wildcards into a SQL LIKE pattern, lets FindDB select
 * candidate paths, then filters them with Ant path matching.
 */
package com.renrevia.userdata.find;

import com.renrevia.infra.Execution;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataListener;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.domain.DomainAttributes;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.find.dbcache.FindDB;
import com.renrevia.userdata.find.dbcache.GetOneRowAndFieldProcedure;
import com.renrevia.userdata.find.dbcache.SQLProcedure;
import com.renrevia.userdata.impl.UserDataPrototypeManager;

import gnu.trove.THashSet;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.DirectoryScanner;

public class FastFinder implements UserDataListener {
    static {
        String s = new String("$Id: FastFinder.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
    }

    UserDataStore _store;
    FindDB _findDB;
    /**
     * Paths whose load returned true; registered skips these, so each such path is loaded into
     * FindDB at most once.
     */
    Set _loadedSet;

    public FastFinder(UserDataStore store) throws UserDataException {
        _findDB = new FindDB(store.getBaseDir());
        _loadedSet = new HashSet();
        _store = store;
        _store.addChangeListener(this);

        // Answer rules are loaded later, in postRegistration()
        UserDataPrototypeManager prototypes = _store.getPrototypeManager();
        for (int i = 0;  i < prototypes.size();  i++) {
            String path = prototypes.getPath(i);
            if (path.indexOf("RULE/ANSWER") == -1) {
                registered(path, prototypes.getPrototype(i));
            }
        }
    }

    public void postRegistration() throws UserDataException {
        UserDataPrototypeManager prototypes = _store.getPrototypeManager();
        for (int i = 0;  i < prototypes.size();  i++) {
            String path = prototypes.getPath(i);
            if (path.indexOf("RULE/ANSWER") != -1) {
                registered(path, prototypes.getPrototype(i));
            }
        }
    }



    public List find(String path, FindExpression expr) throws UserDataException {
        String sqlPath = path.replaceAll("\\*\\*", "%");
        sqlPath = sqlPath.replaceAll("\\*",  "%");
        sqlPath = sqlPath.replaceAll("\\?",  "_");
        sqlPath = sqlPath.replaceAll("'", "''");
        String findSQL = _findDB.toSQL(expr);
        // A null result from toSQL makes find return null, not an empty list.
        if (findSQL == null) {
            return null;
        }

        // The visitor yields the set of attributes the expression refers to, which queryObjects
        // receives along with both where clauses.
        List attributes = new ArrayList((Set)expr.visit(_getAttributes));
        List wheres = new ArrayList();
        wheres.add(findSQL);
        wheres.add("path LIKE '" + sqlPath + "'");

        List paths = new ArrayList();

        _findDB.queryObjects(Collections.singletonList("path"), attributes, wheres, new GetAllPaths(path, paths));
        return paths;
    }

    // Collects the set of attributes referenced by a find expression
    FindExpression.Visitor _getAttributes = new FindExpression.Visitor() {
            // Runs bottom-up: an atom yields a one-element set holding its attribute, and every
            // other node unions what its children yielded.
            public Object execute(FindExpression expr, Object data) {
                Set set = new THashSet();

                if (expr instanceof AtomicFindExpression) {
                    set.add(((AtomicFindExpression)expr).getAttribute());
                }
                else {
                    // A compound node receives a list of child sets, whose members are merged in.
                    // A not node receives its child's set directly, so its elements are single
                    // attributes and are added one by one.
                    Iterator i = ((Collection)data).iterator();
                    while (i.hasNext()) {
                        Object o = i.next();
                        if (o instanceof Collection) {
                            set.addAll((Collection)o);
                        }
                        else {
                            set.add(o);
                        }
                    }
                }
                return set;
            }
        };

    /**
     * Extends DirectoryScanner to use its matchPath. The pattern and each row path are converted
     * to the platform separator before matching, but the stored '/' form of the path is what gets
     * collected.
     */
    private class GetAllPaths extends DirectoryScanner implements SQLProcedure {
        Collection _c;
        String _pattern;

        GetAllPaths(String pattern, Collection c) {
            _c = c;
            _pattern = File.separatorChar == '/' ? pattern : pattern.replace('/', File.separatorChar);
        }

        public boolean execute(ResultSet rs) throws SQLException {
            String path = rs.getString(1);

            String osPath = File.separatorChar == '/' ? path : path.replace('/', File.separatorChar);
            if (matchPath(_pattern, osPath)) {
                _c.add(path);
            }
            return true;
        }
    }

    public void registered(String path, UserDataObject prototype) throws UserDataException {
        if (!_loadedSet.contains(path)) {
            try {
		long start = System.currentTimeMillis();
                // The path is saved and recorded only when load returns true; a false return
                // leaves it to be tried again on a later registered call.
                if (_findDB.load(new File(_store.getBaseDir(), path), _store)) {
                    _findDB.save();
                    _loadedSet.add(path);
                }
		long end = System.currentTimeMillis();		    

		System.out.println("FindDB Loaded " + path + " in " + (end-start)/1000.0 + " sec");
	    } catch (UserDataException e) {
                throw e;
            } catch (Exception e) {
                throw new UserDataException(e);
            }
        }
    }

    public synchronized void saved(UserDataObject o) throws UserDataException {
        try {
            // The old row is removed before loading, so a changed object does not end up indexed
            // twice. If the object has no row yet, getId returns -1 and removal is skipped.
            removed(o);
            _findDB.load(o, _store);
        } catch (UserDataException e) {
            throw e;
        } catch (Exception e) {
            throw new UserDataException(e);
        }
    }

    public void removed(UserDataObject o) throws UserDataException {
        int id = getId(o);
        if (id != -1) {
            _findDB.removeObject(id, o);
        }
    }

    /**
     * A single procedure shared by all calls keeps the last query's result, which is why getId is
     * synchronized.
     */
    GetOneRowAndFieldProcedure _getId = new GetOneRowAndFieldProcedure();

    public synchronized int getId(UserDataObject o) throws UserDataException {
        try {
            _findDB.queryObjects(Collections.singletonList("id"),
                                 Collections.EMPTY_LIST,
                                 Collections.singletonList("path='" + String.valueOf(_store.getPath(o)).replace("'", "''") + "'"),
                                 _getId);
            if (!_getId.found()) {
                return -1;
            }
            return _getId.getInt();
        }
        catch (Exception e) {
            throw new UserDataException(e);
        }
    }

    public FindDB getFindDB() {
        return _findDB;
    }

    /**
     * Sample run: a name search over the ontology domain data, printing the matched paths and the
     * elapsed seconds.
     */
    public static final void main(String [] args) throws Throwable {
        DomainDataService dds = Execution.context().ontologyDomainDataService();

        FastFinder finder = new FastFinder(dds);

	long start = System.currentTimeMillis();

        List values = finder.find("domain/SYNSET/**", FindFactory.atom(DomainAttributes.NAME, Operator.EQUALS, "dog"));
System.out.println(values);
	long end = System.currentTimeMillis();

	System.out.println(((double)end - start)/1000.0 + "sec");

    }

}
