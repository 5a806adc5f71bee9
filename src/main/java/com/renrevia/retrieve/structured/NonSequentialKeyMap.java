/*
 * Keeps a two-way mapping between integer record ids and string keys for one table, where ids are
 * given by the caller rather than derived from insertion order. A forward id-to-key map and a
 * reverse key-to-id map are kept side by side. addKeys, remove and the constructors update both,
 * and lookups read whichever direction they need. The map can be copied from any other KeyMap
 * through its forEach, or restored from text produced by write. That text holds the table name,
 * collection id, key field names and numeric key names, then alternating id and key lines.
 */
package com.renrevia.retrieve.structured;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.infra.RenreviaException;

import gnu.trove.THashSet;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TObjectIntHashMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class NonSequentialKeyMap extends KeyMap
{

    static
    {
        new String("$Id: NonSequentialKeyMap.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
    }

    /**
     * This is the key-to-id index. When two ids share a key, the last one stored wins here, while
     * the forward map keeps both entries.
     */
    private TObjectIntHashMap reverseMap;
    private TIntObjectHashMap map;

    /**
     * Copies an existing key map. The table, key field list and numeric key set are shared by
     * reference with the source, while the id-key pairs are copied into fresh maps by visiting
     * every entry.
     */
    public NonSequentialKeyMap(KeyMap keyMap)
        throws StructuredException
    {
        this.reverseMap = new TObjectIntHashMap();
        this.map = new TIntObjectHashMap();
        table = keyMap.table;
        keys = keyMap.keys;
        numericKeys = keyMap.numericKeys;
        collectionID = keyMap.collectionID;
        keyMap.forEach(new KeyMap.KeyMapProcedure() {

            public void execute(int id, String key)
            {
                map.put(id, key);
                reverseMap.put(key, id);
            }

        }
);
    }

    public NonSequentialKeyMap(String table, ArrayList keys, Set numericKeys)
    {
        super(table, keys, numericKeys);
        reverseMap = new TObjectIntHashMap();
        map = new TIntObjectHashMap();
    }

    protected NonSequentialKeyMap(BufferedReader reader)
        throws StructuredException
    {
        reverseMap = new TObjectIntHashMap();
        map = new TIntObjectHashMap();
        try
        {
            table = reader.readLine();
            // A malformed number raises NumberFormatException, which escapes unwrapped; only
            // IOException is turned into a StructuredException.
            collectionID = Integer.parseInt(reader.readLine());
            int count = Integer.parseInt(reader.readLine());
            keys = new ArrayList();
            for(int i = 0; i < count; i++)
                keys.add(reader.readLine());

            count = Integer.parseInt(reader.readLine());
            numericKeys = new THashSet();
            for(int i = 0; i < count; i++)
                numericKeys.add(reader.readLine());

            label2:
            {
                String line = null;
                do
                {
                    // Pairs of lines follow until end of input. The document number is re-encoded
                    // with this map's collection id, reversing what write emits, and the next line
                    // is its key.
                    if((line = reader.readLine()) == null)
                        break label2;
                    int uid = Integer.parseInt(line);
                    uid = ContentStoreHelper.encodeUniqueId(collectionID, uid);
                    String key = reader.readLine();
                    map.put(uid, key);
                    reverseMap.put(key, uid);
                } while(true);
            }
        }
        catch(IOException e)
        {
            throw new StructuredException(e);
        }
    }

    /**
     * Both the forward and reverse maps are updated here, so getId finds keys added this way.
     */
    public void addKeys(int id, ArrayList keys)
    {
        // A single key is stored as its toString, so getId(Object) on that same element finds it.
        // Several keys are joined with getCombinedKey, which is the form getId(ArrayList) looks
        // up.
        String key;
        if(keys.size() == 1)
            key = keys.get(0).toString();
        else
            key = getCombinedKey(keys);
        map.put(id, key);
        reverseMap.put(key, id);
    }

    public String getKey(int i)
    {
        return (String)map.get(i);
    }

    public String[] getKeys(int i)
    {
        return getUncombinedKey((String)map.get(i));
    }

    public int getId(Object key)
    {
        String keyString = key.toString();
        // Zero is returned for an unknown key, so a stored id of zero cannot be told apart from a
        // miss.
        if(!reverseMap.containsKey(keyString))
            return 0;
        else
            return reverseMap.get(keyString);
    }

    public int getId(ArrayList keys)
    {
        String key = getCombinedKey(keys);
        if(!reverseMap.containsKey(key))
            return 0;
        else
            return reverseMap.get(key);
    }

    public void remove(int i)
    {
        // The key is looked up first so that both directions can be cleared. If another id shares
        // the same key, the single reverse entry for that key disappears as well.
        String key = getKey(i);
        reverseMap.remove(key);
        map.remove(i);
    }

    public void forEach(KeyMap.KeyMapProcedure procedure)
        throws StructuredException
    {
        // Ids are visited in the hash map's internal order, not sorted. A RenreviaException from
        // the procedure stops the walk and is rethrown wrapped.
        int keys[] = map.keys();
        try
        {
            for(int i = 0; i < keys.length; i++)
                procedure.execute(keys[i], (String)map.get(keys[i]));

        }
        catch(RenreviaException e)
        {
            throw new StructuredException(e);
        }
    }

    protected void write(PrintWriter writer)
        throws IOException
    {
        writer.println(table);
        writer.println(collectionID);
        writer.println(keys.size());
        for(int i = 0; i < keys.size(); i++)
            writer.println(keys.get(i));

        writer.println(numericKeys.size());
        Iterator numericKeyIterator = numericKeys.iterator();
        while(numericKeyIterator.hasNext())
            writer.println(numericKeyIterator.next());
        // Only the document part of each encoded id is written. The reading constructor rebuilds
        // the full id from the collection id saved above.
        int ids[] = map.keys();
        for(int idx = 0; idx < ids.length; idx++)
        {
            writer.println(ContentStoreHelper.getUniqueIdDocument(ids[idx]));
            writer.println(map.get(ids[idx]));
        }

    }
}
