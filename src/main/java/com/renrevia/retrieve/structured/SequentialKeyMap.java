/*
 * Maps string keys to ids derived from their position in a list. The key at zero-based index i
 * belongs to the id encoded from the collection id and document number i + 1. So getKey and
 * getKeys subtract one from the document number, and forEach adds one. A reverse map from key to
 * encoded position serves getId; it is filled when reading saved text and patched by remove. write
 * saves only the keys in order, so reloading assigns the same positions.
 */
package com.renrevia.retrieve.structured;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.infra.RenreviaException;

import gnu.trove.THashSet;
import gnu.trove.TObjectIntHashMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class SequentialKeyMap extends KeyMap
{

    static
    {
        new String("$Id: SequentialKeyMap.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
    }

    private ArrayList data;
    private TObjectIntHashMap reverseMap;

    public SequentialKeyMap(String table, ArrayList keys, Set numericKeys)
    {
        super(table, keys, numericKeys);
        data = new ArrayList();
        reverseMap = new TObjectIntHashMap();
    }

    protected SequentialKeyMap(BufferedReader reader)
        throws StructuredException
    {
        data = new ArrayList();
        reverseMap = new TObjectIntHashMap();
        try
        {
            table = reader.readLine();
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
                int uid;
                do
                {
                    if((line = reader.readLine()) == null)
                        break label2;
                    // The reverse value is encoded from the zero-based position before the key is
                    // appended, so the first key line read gets position zero.
                    uid = ContentStoreHelper.encodeUniqueId(collectionID, data.size());
                    reverseMap.put(line, uid);
                    data.add(line);
                } while(true);
            }
        }
        catch(IOException e)
        {
            throw new StructuredException(e);
        }
    }

    public void addKeys(ArrayList keys)
    {
        // Appends one entry at the next position. A single key is stored as its toString, and
        // several keys as the combined key.
        if(keys.size() == 1)
            data.add(keys.get(0).toString());
        else
            data.add(getCombinedKey(keys));
    }

    public void addKeys(String keys)
    {
        data.add(keys);
    }

    public void addKeys(int id, ArrayList keys)
    {
        // The new key's id comes from its position in the list, not from the id argument.
        addKeys(keys);
    }

    public String getKey(int id)
    {
        // For example, document number 3 reads list index 2. A document number of zero, or one
        // beyond the list size, throws IndexOutOfBoundsException.
        int index = ContentStoreHelper.getUniqueIdDocument(id) - 1;
        return (String)data.get(index);
    }

    public String[] getKeys(int id)
    {
        int index = ContentStoreHelper.getUniqueIdDocument(id) - 1;
        return getUncombinedKey((String)data.get(index));
    }

    public int getId(Object key)
    {
        String keyString = key.toString();
        // Unknown keys give zero. A known key gives its stored value, encoded from the zero-based
        // position, plus one.
        if(!reverseMap.containsKey(keyString))
            return 0;
        else
            return reverseMap.get(keyString) + 1;
    }

    public int getId(ArrayList keys)
    {
        String key = getCombinedKey(keys);
        if(!reverseMap.containsKey(key))
            return 0;
        else
            return reverseMap.get(key) + 1;
    }

    public void remove(int id)
    {
        // Removing an entry shifts every later key down one position, so their ids change. For
        // keys [a, b, c], removing document 2 leaves [a, c], and c's reverse entry is re-encoded
        // at index 1. Keys missing from the reverse map are not added.
        reverseMap.remove(getKey(id));
        int index = ContentStoreHelper.getUniqueIdDocument(id) - 1;
        data.remove(index);
        for(int i = index; i < data.size(); i++)
        {
            String shifted = (String)data.get(i);
            if(reverseMap.containsKey(shifted))
                reverseMap.put(shifted, ContentStoreHelper.encodeUniqueId(collectionID, i));
        }
    }

    public void forEach(KeyMap.KeyMapProcedure procedure)
        throws StructuredException
    {
        try
        {
            for(int i = 0; i < data.size(); i++)
                procedure.execute(ContentStoreHelper.encodeUniqueId(collectionID, i + 1), (String)data.get(i));

        }
        catch(RenreviaException e)
        {
            throw new StructuredException(e);
        }
    }

    protected void write(PrintWriter writer)
        throws IOException
    {
        // No id lines are written here; the keys alone, in list order, fix the ids on reload.
        writer.println(table);
        writer.println(collectionID);
        writer.println(keys.size());
        for(int i = 0; i < keys.size(); i++)
            writer.println(keys.get(i));

        writer.println(numericKeys.size());
        Iterator numericKeyIterator = numericKeys.iterator();
        while(numericKeyIterator.hasNext())
            writer.println(numericKeyIterator.next());
        for(int idx = 0; idx < data.size(); idx++)
            writer.println(data.get(idx));

    }
}
