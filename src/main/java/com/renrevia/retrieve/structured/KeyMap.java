/*
 * Maps integer ids to a table's key values, with subclasses supplying the lookup and storage.
 * Static loadKeyMap and saveKeyMap keep each map as a gzipped text file named by FILE_NAME under
 * the revision entry "structured/<table>". The file's first line names the subclass, SEQUENTIAL or
 * NON_SEQUENTIAL, and the subclass reads or writes everything after it. Saving opens a new
 * revision and marks it complete or failed, switching the execution mode when the current one may
 * not modify the revision manager.
 */
package com.renrevia.retrieve.structured;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.infra.RenreviaException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.revision.RevisionNotAvailableException;
import com.renrevia.util.sql.parser.SQLStatement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public abstract class KeyMap
{
	static
	{
		new String("$Id: KeyMap.java 42649 2012-06-18 16:26:55Z dev@builder.example $");
	}

    public static String FILE_NAME = "keymap";
    private static String SEQUENTIAL = "SEQUENTIAL";
    private static String NON_SEQUENTIAL = "NON_SEQUENTIAL";

    /**
     * Gives the revision-manager path for a table, e.g. "orders" gives "structured/orders".
     */
    private static String getKeyMapFile(String table)
	{
        return "structured/" + table;
    }
    
    /**
     * Returns null instead of throwing when the revision is unavailable (after logging an event)
     * or the file is absent. Otherwise the open reader is handed to the subclass constructor,
     * which must read all it needs before the finally block closes it.
     */
    public static KeyMap loadKeyMap(String table) throws StructuredException
	{
        BufferedReader r = null;

		try
		{
			ArchExecution ctx = ArchExecution.context();

			RevisionManager rm = ctx.revisionManager();

			File dir = null;

			try
			{
				dir = rm.get(getKeyMapFile(table));
			}
			catch (RevisionNotAvailableException ex)
			{
				Execution.context().log().event(1,
					"STRUCTURED_DATA_NOT_AVAILABLE", table);

				return null;
			}

			File file = new File(dir, FILE_NAME);

			if (!file.exists())
			{
				return null;
			}

			r = new BufferedReader(new InputStreamReader(new GZIPInputStream(
				new FileInputStream(file))));

			// An empty file yields null here, so equals throws, and the catch below wraps that as
			// a StructuredException.
			String keymapType = r.readLine();


			if (keymapType.equals(SEQUENTIAL))
			{
				return new SequentialKeyMap(r);
			}
			else if (keymapType.equals(NON_SEQUENTIAL))
			{
				return new NonSequentialKeyMap(r);
			}
			else
			{
				// Thrown inside the try, so the catch below wraps it in a further
				// StructuredException.
				throw new StructuredException("UNKNOWN_KEYMAP_TYPE");
			}
		}
		catch (Exception e)
		{
			throw new StructuredException(e);
		}
		finally
		{
			try
			{
				if (r != null)
				{
					r.close();
				}
			}
			catch (IOException e)
			{
				throw new StructuredException(e);
			}
		}
    }

    public static void saveKeyMap(KeyMap keymap) throws StructuredException
	{
		ExecutionMode priorMode = null;

		ArchExecution context = ArchExecution.context();
		
		try
		{
			// priorMode stays null unless the mode is actually switched, and the outer finally
			// uses that to decide whether to restore it.
			if (!context.isOperationAllowed(
				ExecutionOperation.MODIFY_REVISION_MANAGER))
			{
				priorMode = context.setExecutionMode(ExecutionMode.KEYMAP);
			}

			RevisionManager rm = context.revisionManager();

			PrintWriter pw = null;

			try
			{
				String comment = "Saving KeyMap " + keymap.table;

				// Opens the revision that markComplete or markFailed later closes. The entry
				// directory is created within it.
				rm.createRevision(comment);

				File revisionDirectory = rm.create("structured-data",
					getKeyMapFile(keymap.table), comment, true);

				File file = new File(revisionDirectory, FILE_NAME);

				pw = new PrintWriter(new OutputStreamWriter(
					new GZIPOutputStream(new FileOutputStream(file))));

				if (keymap instanceof SequentialKeyMap)
				{
					pw.println(SEQUENTIAL);
				}
				else if (keymap instanceof NonSequentialKeyMap)
				{
					pw.println(NON_SEQUENTIAL);
				}

				keymap.write(pw);

				// Closing first finishes the gzip stream. PrintWriter hides write errors, so
				// checkError after close is the only way a failed write becomes an IOException.
				pw.close();

				if (pw.checkError())
				{
					throw new IOException("Keymap write failed");
				}

				rm.markComplete("Keymap saved");
			}
			catch (IOException e)
			{
				// Only IOExceptions mark the revision failed. Other exceptions skip straight to
				// the outer catch.
				rm.markFailed("Keymap save failed", e);

				throw new StructuredException(e);
			}
			finally
			{
				if (pw != null)
				{
					pw.flush();
					pw.close();
				}
			}
		}
		catch (Exception e)
		{
			throw new StructuredException(e);
		}
		finally
		{
			// Restores the caller's mode even when saving failed.
			if (priorMode != null)
			{
				try
				{
					context.setExecutionMode(priorMode);
				}
				catch (Exception e1)
				{
					throw new StructuredException(e1);
				}
			}
		}
    }
    
    /**
     * Table name, also used in the revision comment and the file path.
     */
    protected String table;
    protected ArrayList keys;
    protected Set numericKeys;
    /**
     * Set only through setCollectionID; its use is left to subclasses.
     */
    protected int collectionID;

    public KeyMap()
	{
    }
    
    public KeyMap(String s, ArrayList k, Set n)
	{
        table = s;
        keys = k;
        numericKeys = n;
    }
    
    public abstract void addKeys(int collectionId, ArrayList newKeys);
    public abstract String getKey(int id);
    public abstract String[] getKeys(int id);
    public abstract int getId(Object k);
    public abstract int getId(ArrayList k);
    public abstract void remove(int id);
    public abstract void forEach(KeyMapProcedure procedure) throws StructuredException;
    protected abstract void write(PrintWriter pw) throws IOException;
    
    public void setCollectionID(int i)
	{
        collectionID = i;
    }

    public ArrayList getKeys()
	{
        return keys;
    }

    public Set getNumericKeys()
	{
        return numericKeys;
    }

    public String getTable()
	{
        return table;
    }

    // Multi-valued primary keys are joined with "||".
    public static String getCombinedKey(ArrayList keys){
        // A single key is returned as its own string, so a one-column key never contains the
        // separator.
        if (keys.size() == 1)
		{
            return keys.get(0).toString();
        }

        return SQLStatement.makeList (keys, "||");
    }

    /**
     * Reverses getCombinedKey, e.g. "a||7" gives ["a", "7"]. split drops trailing empty strings,
     * so "a||" gives just ["a"].
     */
    public String[] getUncombinedKey(String key)
	{
		// split() takes a regex, so the separator is escaped
		return key.split("\\|\\|");
    }

    public String toString()
	{
        return "KeyMap:" + table;
    }

    /**
     * Callback for forEach, which receives each id with its key string and may stop iteration by
     * throwing RenreviaException.
     */
    public interface KeyMapProcedure
	{
        public void execute(int index, String key) throws RenreviaException;
    }
}
