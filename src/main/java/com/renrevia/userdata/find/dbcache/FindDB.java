/*
 * Mirrors user data objects into an HSQLDB database so that finds can run as SQL. Scalar attribute
 * values become columns of FIND_OBJECTS, which are added on first use. Each collection attribute
 * gets its own id/value table, one per attribute name and type. FIND_PATHS records which store
 * directories have been loaded, so load(File, ...) skips them later. The sets _paths, _tables and
 * _columns shadow that schema in memory and are filled by init() from the constructor, so toSQL
 * and queryObjects consult them instead of asking the database. toSQL turns a find expression into
 * a where fragment, or null when the database cannot answer it.
 */
package com.renrevia.userdata.find.dbcache;

import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.find.AndFindExpression;
import com.renrevia.userdata.find.AtomicFindExpression;
import com.renrevia.userdata.find.AttributeType;
import com.renrevia.userdata.find.CompoundFindExpression;
import com.renrevia.userdata.find.FindExpression;
import com.renrevia.userdata.find.NotFindExpression;
import com.renrevia.userdata.find.Operator;
import com.renrevia.userdata.find.OrFindExpression;
import com.renrevia.userdata.find.UserDataAttribute;
import com.renrevia.util.sql.parser.SQLStatement;

import gnu.trove.THashSet;

import java.io.File;
import java.io.FileFilter;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FindDB extends HSQLDB {

	/**
	 * Subdirectory of the base directory that holds the database; the constructor appends it to
	 * baseDir.
	 */
	public static final String FIND = "_FIND";
	
	private static final String ATTR = "ATTR_"; // be careful not to collide w/
												// attribute names...
	private static final String DB = "findDB";
	/**
	 * With ATTR, collection tables are named FIND_ATTR_<name>_<type>, so every table this class
	 * creates matches the FIND_% pattern init() searches for.
	 */
	private static final String PREFIX = "FIND_";
	private static final String PATH_TABLE = "FIND_PATHS";
	private static final String OBJECT_TABLE = "FIND_OBJECTS";

	Set _paths;
	Set _tables;
	Set _columns;

	static {
		new String("$Id: FindDB.java 42649 2012-06-18 16:26:55Z dev@host.example $");
	}

	/**
	 * Opens the database under baseDir/_FIND and then builds or reads the schema; any failure in
	 * init() surfaces as a UserDataException.
	 */
	public FindDB(File baseDir) throws UserDataException {
		super(baseDir + "/" + FIND, DB);
		try {
			init();
		} catch (Exception e) {
			throw new UserDataException(e);
		}
	}

	public void save() throws UserDataException {
		try {
			execute("CHECKPOINT");
		} catch (SQLException e) {
			throw new UserDataException(e);
		}
	}

	/**
	 * wheres is extended in place: each attribute that has an existing collection table adds that
	 * table to FROM plus a join term, so table T gives FIND_OBJECTS.id=T.id. Attributes stored as
	 * FIND_OBJECTS columns add nothing, because their values are already on the object row.
	 */
	public void queryObjects(List fields, List attributes, List wheres, SQLProcedure proc) throws UserDataException {
		try {
			// put together real where statement
			List tables = new ArrayList();
			for (int i = 0; i < attributes.size(); i++) {
				UserDataAttribute attr = (UserDataAttribute) attributes.get(i);
				String table = getAttributeTable(attr);
				if (_tables.contains(table)) {
					tables.add(table);
					wheres.add("FIND_OBJECTS.id=" + table + ".id");
				}
			}
			tables.add("FIND_OBJECTS");

			query("SELECT " + SQLStatement.makeList(fields, ",") + "   FROM " + SQLStatement.makeList(tables, ",")
					+ "   WHERE " + SQLStatement.makeList(wheres, " AND "), proc);

		} catch (SQLException e) {
			throw new UserDataException(e);
		}
	}

	// load all the objects in a directory and its subdirectories
	public boolean load(File dir, UserDataStore store) throws UserDataException {
		try {
			if (store.ignoredFile(dir.getName()))
				return false;

			boolean loaded = false;
			String path = dir.getAbsolutePath();
			path = path.replaceAll("\\\\", "/");
			path = path.substring(store.getBaseDir().getAbsolutePath().length());
			// The base directory itself yields an empty path and is only descended, never loaded.
			if (path.length() > 0) {
				path = path.substring(1) + "/*";

				if (!_paths.contains(path)) {
					loaded = true;
					Iterator i = store.loadAll(path);
					while (i.hasNext())
						load((UserDataObject) i.next(), store);

					addPath(path);
				}
			}

			File dirs[] = dir.listFiles(DIR_FILTER);
			if (dirs != null)
				for (int i = 0; i < dirs.length; i++)
					loaded = loaded || load(dirs[i], store);

			return loaded;
		} catch (UserDataException e) {
			// Rethrown as is so it isn't wrapped a second time below.
			throw e;
		} catch (Exception e) {
			throw new UserDataException(e);
		}
	}

	// load an object into the db
	public synchronized void load(UserDataObject o, UserDataStore store) throws Exception {
		// first handle standard fields
		List names = new ArrayList();
		List values = new ArrayList();

		// Two passes: non-null scalar values go into one FIND_OBJECTS row next to the path, adding
		// missing columns first. Collection values are stored afterwards under the identity HSQLDB
		// generated for that row. Method synchronization keeps the insert and getID from
		// interleaving with another load.
		names.add("path");
		values.add(store.getPath(o));

		List attributes = new ArrayList(o.getAvailableAttributes());
		Collections.sort(attributes); // give consistent column naming

		for (int i = 0; i < attributes.size(); i++) {
			UserDataAttribute attribute = (UserDataAttribute) attributes.get(i);

			if (attribute.getType() instanceof AttributeType.COLLECTION)
				continue;

			Object value = o.getAttributeValue(attribute);
			if (value != null) {
				Object dbValue = attribute.dbValue(value);
				String colName = getAttributeColumnName(attribute);
				assureAttributeColumn(attribute, colName);
				names.add(colName);
				values.add(dbValue);
			}
		}

		// The column list depends on which attributes are non-null, so HSQLDB.insert caches one
		// prepared statement per distinct list.
		insert(OBJECT_TABLE, names, values);

		// get id generated for the object
		int id = getID();

		// then handle collection fields
		for (int i = 0; i < attributes.size(); i++) {
			UserDataAttribute attribute = (UserDataAttribute) attributes.get(i);

			if (!(attribute.getType() instanceof AttributeType.COLLECTION))
				continue;

			Object value = o.getAttributeValue(attribute);
			if (value != null)
				addAttribute(id, attribute, value);
		}
	}

	/**
	 * Deletes the object row, then rows with this id in each existing collection table for o's
	 * attributes.
	 */
	public void removeObject(int id, UserDataObject o) throws UserDataException {
		try {
			execute("DELETE FROM FIND_OBJECTS WHERE id=" + id);
			removeAttributes(id, o);
		} catch (SQLException e) {
			throw new UserDataException(e);
		}
	}

	// see if all the tables and fields this expression uses are available
	public String toSQL(FindExpression expr) {
		return (String) expr.visit(_toSQL);
	}

	/**
	 * For NOT, data is the child's SQL string; for AND and OR, it is a list of the children's
	 * strings. Any null child makes the whole result null, so a subtree the database cannot fully
	 * answer yields no SQL.
	 */
	FindExpression.Visitor _toSQL = new FindExpression.Visitor() {
		public Object execute(FindExpression expr, Object data) {
			if (expr instanceof AtomicFindExpression) {
				AtomicFindExpression atom = (AtomicFindExpression) expr;
				UserDataAttribute attr = atom.getAttribute();
				Operator attrOp = atom.getOperator();
				String op = attrOp.toSQL();
				if (op == null) // OP not in DB
					return null;
				Object value = null;
				// For Date with <, > or >=, the operator's test value is compared; other operators
				// use getValue.
				if (attr.getName().equals("Date") && (op.equals("<") || op.equals(">") || op.equals(">="))) {
					value = atom.getOperatorTestValue();
				} else {
					value = atom.getValue();
				}
				Object dbValue = attrOp.dbValue(value);
				if (dbValue != null) {
					dbValue = attr.dbValue(dbValue, true); // convert it if we can
				}

				// Returning null here makes every enclosing AND or OR null too.
				if (value instanceof Collection || dbValue == null)
					// handle later (unique rqmt later)
					return null; // don't process collections in the SQL where
				// clause
				if (_tables.contains(getAttributeTable(attr))) { // here if it's a collection
					return getAttributeTable(attr) + ".value " + op + " " + dbValue;
				} else {
					String col = getAttributeColumnName(attr);
					if (!_columns.contains(col))
						return null; // column doesn't exist
					return col + ' ' + op + ' ' + dbValue;
				}
			} else {
				if (data == null)
					return null;

				if (expr instanceof NotFindExpression) {
					return "NOT " + data; // single not expression is passed on to children
				} else if (expr instanceof CompoundFindExpression) {
					if (((List) data).contains(null))
						return null;
					String sep = null;
					if (expr instanceof AndFindExpression)
						sep = " AND ";
					else if (expr instanceof OrFindExpression)
						sep = " OR ";
					else
						return null;

					return SQLStatement.makeList((List) data, sep);
				}
			}
			return null; // don't know how to handle
		}
	};

	/**
	 * The name goes into _columns before the ALTER, so another thread skips it. The thread that
	 * loses the race gets "Column already exists", which is ignored.
	 */
	private void assureAttributeColumn(UserDataAttribute attribute, String name) throws UserDataException {
		if (!_columns.contains(name)) {
			String dbType = attribute.dbType();
			_columns.add(name);
			try {
				execute("ALTER TABLE FIND_OBJECTS ADD " + name + ' ' + dbType);
			} catch (SQLException e) {
				if (e.getMessage().indexOf("Column already exists") == -1)
					throw new UserDataException(e); // exception thrown due to another thread that added this column
													// between the two lines above.
			}
		}
	}

	private void removeAttributes(int id, UserDataObject o) throws UserDataException {
		try {
			Iterator i = o.getAvailableAttributes().iterator();

			while (i.hasNext()) {
				UserDataAttribute attribute = (UserDataAttribute) i.next();
				String table = getAttributeTable(attribute);
				if (_tables.contains(table))
					execute("DELETE FROM " + table + " WHERE id=" + id);
			}
		} catch (Exception e) {
			throw new UserDataException(e);
		}
	}

	/**
	 * Upper-cases name and type, e.g. name Size with a type rendered as int gives SIZE_INT.
	 */
	private String getAttributeColumnName(UserDataAttribute attribute) {
		return ((attribute.getName() + "_" + attribute.getType()).toUpperCase());
	}

	/**
	 * Reused by every addAttribute call, which is reached only from the synchronized load.
	 */
	List _attrFields = Arrays.asList(new String[] { "id", "value" });
	List _attrValues = new ArrayList();

	private static final FileFilter DIR_FILTER = new FileFilter() {
		public boolean accept(File file) {
			return file.isDirectory();
		}
	};

	/**
	 * Creates the id/value table and an index on id on first use. A null dbType means the
	 * attribute is not stored and nothing is written. Each element of a collection becomes its own
	 * row, so id 7 with values [a, b] gives (7,a) and (7,b).
	 */
	private void addAttribute(int id, UserDataAttribute attribute, Object value) throws UserDataException {
		try {
			if (value == null)
				return; // nothing to do here

			String table = getAttributeTable(attribute);

			if (!_tables.contains(table)) {
				Statement stmt = _connection.createStatement();
				String dbType = attribute.dbType();
				if (dbType == null) { // attribute type is not stored in the DB
					stmt.close();
					return;
				}

				addTable(table, "id int, value " + dbType);
				_tables.add(table);

				// The id index serves the joins in queryObjects and the deletes in
				// removeAttributes.
				stmt.execute("CREATE INDEX " + table + "_IDX ON " + table + "(id)");
				stmt.close();
			}

			Object dbValue = attribute.dbValue(value);

			_attrValues.clear();
			_attrValues.add(new Integer(id));
			_attrValues.add(dbValue);

			if (attribute.getType() instanceof AttributeType.COLLECTION) {
				Iterator i = ((Collection) dbValue).iterator();
				while (i.hasNext()) {
					_attrValues.set(1, i.next());
					insert(table, _attrFields, _attrValues);
				}
			} else
				insert(table, _attrFields, _attrValues);

		} catch (UserDataException e) {
			throw e;
		} catch (Exception e) {
			throw new UserDataException(e);
		}
	}

	private String getAttributeTable(UserDataAttribute attribute) {
		return PREFIX + ATTR + attribute.getName() + '_' + attribute.getType();
	}

	/**
	 * Recorded both in memory and in FIND_PATHS, so init() restores it after a restart.
	 */
	private void addPath(String path) throws Exception {
		_paths.add(path);
		insert(PATH_TABLE, "path", path);
	}

	/**
	 * No FIND_% tables means a new database: both base tables are created and the sets start
	 * empty. Otherwise the object columns and loaded paths are read back.
	 */
	private void init() throws Exception {
		_paths = new THashSet();

		_tables = getTables(PREFIX + "%");
		if (_tables.size() == 0) {
			addTable(OBJECT_TABLE, "id INTEGER IDENTITY, path VARCHAR(255)");
			addTable(PATH_TABLE, "path VARCHAR(255)");

			_tables.add(OBJECT_TABLE);
			_tables.add(PATH_TABLE);

			_columns = new THashSet();
		} else {
			_columns = getColumns(OBJECT_TABLE);
			query("SELECT path FROM " + PATH_TABLE, new GetOneFieldProcedure(_paths)); // get the list of paths we've
																						// loaded
		}
	}
}
