/*
 * Turns a public static method, given by class and method name, into a document filter item whose
 * value for a document is what that method returns. add finds the method by reflection, checks it,
 * registers an instance through DocumentFilterItem.add and stores the method on it. getValue then
 * calls that method with the document and the item's name.
 */
package com.renrevia.content;

import com.renrevia.util.junit.RenreviaTestCase;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ExternalDocumentFilterItem extends DocumentFilterItem implements
	IContentLogConstants, IContentConfigConstants
{
    static {
        String tmp = "$Id: ExternalDocumentFilterItem.java 42649 2012-06-18 16:26:55Z dev@vcs.example $";
    }
    
    private static final long serialVersionUID = 8100L;
    
    protected Class	clazz;
    
    public static DocumentFilterItem add(String name, String className, String methodName)
	throws ContentStoreException
    {
	Method		m = null;
	int		mod;
	Class		rct;
	ExternalDocumentFilterItem rc = null;
	
	try{
	    Class clazz	= Class.forName(className);
	    m	= clazz.getMethod(methodName, new Class[] {Document.class, String.class});
	    mod	= m.getModifiers();
	    
	    // getValue invokes the method with a null target, which only works for a static method.
	    if((mod & Modifier.STATIC) == 0){
		throw new ContentStoreException("BAD_STATIC_METHOD", new Object[] { name, className, methodName });
	    }
	    
	    rct = m.getReturnType();
	    // Primitive results pass because Method.invoke boxes them, for example int to Integer,
	    // which is Comparable.
	    if(rct.isPrimitive() ||
	       Comparable.class.isAssignableFrom(rct)
	       ){
		/*
		 * do nothing
		 */
	    } else {
		throw new ContentStoreException("BAD_STATIC_METHOD_NAME", new Object[] { name, className, methodName });
	    }
	    
	    rc	= (ExternalDocumentFilterItem) DocumentFilterItem.add(ExternalDocumentFilterItem.class, name);
	    rc.getAccessMethod	= m;
	    rc.returnType	= rct;
	    rc.clazz	= clazz;
	    return rc;
	    
	} catch (ClassNotFoundException e){
	    throw new ContentStoreException("BAD_CLASS_NAME", new Object[] { name, className }, e);
	} catch (NoSuchMethodException e){
	    // Also thrown when the method exists but its parameters are not exactly (Document,
	    // String).
	    throw new ContentStoreException(BAD_METHOD_NAME, new Object[] { name, methodName }, e);
	}
    }
    
    public Comparable getValue(Document doc)
	throws ContentStoreException
    {
	Comparable rc	= null;
	
	try{
	    // Exceptions thrown by the method itself arrive wrapped in InvocationTargetException.
	    rc	= (Comparable) getAccessMethod.invoke(null, new Object[] { doc, name });
	} catch (IllegalAccessException e){
	    throw new ContentStoreException(BAD_METHOD_EXECUTION, new Object[] { getAccessMethod.getName(), doc }, e);
	} catch (InvocationTargetException e){
	    throw new ContentStoreException(BAD_METHOD_EXECUTION, new Object[] { getAccessMethod.getName(), doc }, e);
	}
	
	return rc;
    }
    
    public static class Test extends RenreviaTestCase
    {
	public Test(String name)
	{
	    super(name);
	}
	
	public static void main(String args[])
	    throws Exception
	{
	    Test t	= new Test("command line");
	    
	    t.testDocumentFilterItem();
	    System.out.println("ok");
	}
	
	/**
	 * Ignores attr; the signature only has to match what add looks for.
	 */
	public static int getDocumentSize(Document doc, String attr)
	{
	    return doc.getDocSizeK();
	}
	
	public void testDocumentFilterItem()
	    throws Exception
	{
	    DocumentFilterItem item;
	    
	    // The $ form is the binary name Class.forName needs for a nested class.
	    item	= ExternalDocumentFilterItem.add("External Size (KB)",
							 "com.renrevia.content.ExternalDocumentFilterItem$Test",
							 "getDocumentSize"
							 );
	    Document doc = new Document(new CollectionInfo("test"),0);
	    // getDocumentSize returns int, so the value comes back boxed as Integer.
	    assertTrue(((Integer) item.getValue(doc)).intValue() == 16);
	    item.buildComparisonValue(ComparatorItem.Test.getEQ(),"10");
	}
    }
}
