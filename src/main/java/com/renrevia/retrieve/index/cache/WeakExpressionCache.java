/*
 * Caches parsed expressions under the expression text followed directly by the language name, so
 * text "a b" with language name "en" uses key "a ben". Entries live in a synchronized
 * WeakExpressionCacheHashMap and are held only while their key strings stay strongly reachable.
 * Serialization writes a plain HashMap copy, readObject rebuilds the weak synchronized map from
 * it, and load reads a whole cache object back from a file.
 */
package com.renrevia.retrieve.index.cache;

import com.renrevia.match.expression.IMLExpression;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class WeakExpressionCache extends CacheBase implements ExpressionCache 
{
	private static final long serialVersionUID = 8100L;

	static 
	{ 
		new String("$Id: WeakExpressionCache.java 42649 2012-06-18 16:26:55Z developer@vendor.example $");
	}
	
	Map map;

	public WeakExpressionCache() 
	{
		init();
	}

	private void init() 
	{
		map = Collections.synchronizedMap(new WeakExpressionCacheHashMap());
	}
	
	public synchronized void clear() 
	{   
        map.clear();
	}
	
	public synchronized int size() 
	{
		return map.size();
	}

	public synchronized boolean contains(String expression, Language language) 
	{
		return map.containsKey(expression+language.getName());
	}
	
	public synchronized IMLExpression get(String expression, Language language) 
	{	
		return (IMLExpression)map.get(expression+language.getName());
	}

	public synchronized void put(String expression, Language language, IMLExpression parsedForm) throws IndexException
    {	
		map.put(expression+language.getName(),parsedForm);
	}
	
	// Persistence methods
	
	private synchronized void writeObject(ObjectOutputStream out) throws IOException 
	{
		// A plain HashMap copy puts strong entries into the stream; synchronization keeps the
		// accessors out while copying.
		Map tmp = new HashMap();
		tmp.putAll(map);
		out.writeObject(tmp);
	}
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		Map tmp = (Map)in.readObject();
		
		// writeObject never stores the map field itself, so the weak synchronized map is recreated
		// here before the saved entries are added.
		map = Collections.synchronizedMap(new WeakExpressionCacheHashMap());
		
		map.putAll(tmp);
	}

	public static WeakExpressionCache load(File file) throws IndexException 
	{
		try 
		{
			// Runtime exceptions pass through unchanged; checked ones from reading are wrapped in
			// IndexException.
			return (WeakExpressionCache)FileUtils.readObject(file);
		}
		catch (RuntimeException re) { throw re; } 
		catch (Exception e) { throw new IndexException(e); }
		
	}	
}
