package com.renrevia.content;

import com.renrevia.infra.Execution;
import com.renrevia.util.IQEnum;
import com.renrevia.util.junit.RenreviaTestCase;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class DocumentFilterItem
   extends IQEnum
   implements IContentLogConstants, IContentConfigConstants {
   private static final long serialVersionUID = 8100;
   /**
    * Used when the execution config gives no DATE_FORMAT_KEY format. It accepts values such as
    * "2003/03/31 22:00:00 PST".
    */
   private static final SimpleDateFormat defaultTimestampFormat = new SimpleDateFormat(
      "yyyy/MM/dd HH:mm:ss z");

   static {
      String s = "$Id: DocumentFilterItem.java 42649 2012-06-18 16:26:55Z svn.user@vendor.example $";
   }

   protected Method getAccessMethod;
   protected Class returnType; // this is the method returnType

   public DocumentFilterItem() {
   }

   /**
    * Registers a filter item bound to a public no-argument Document method. Its return type must
    * be primitive or Comparable; otherwise BAD_METHOD_NAME is raised.
    */
   public static DocumentFilterItem add(String name, String methodName) throws
      ContentStoreException {
      DocumentFilterItem rc = null;
      try {
         Method m = Document.class.getMethod(methodName, (Class[]) null);
         Class rct = m.getReturnType();

         // make sure return type is a Comparable...
         if (rct.isPrimitive() ||
             Comparable.class.isAssignableFrom(rct)) {
            // The enum entry is created before the method and type are set, so they are filled in
            // on the returned instance.
            rc = (DocumentFilterItem) add(DocumentFilterItem.class, name);
            rc.getAccessMethod = m;
            rc.returnType = rct;
         } else {
            throw new ContentStoreException("BAD_METHOD_NAME", new Object[] {
                                            name, methodName});
         }
      } catch (NoSuchMethodException ex) {
         throw new ContentStoreException("BAD_METHOD_NAME", new Object[] {
                                         name, methodName}, ex);
      }

      return rc;
   }

   /**
    * Invokes the access method on the given document and returns its value.
    *
    * @param doc Document
    * @return Comparable
    */
   public Comparable getValue(Document doc) throws ContentStoreException {
      Comparable rc = null;
      try {
         // Reflection boxes a primitive result, so the cast to Comparable holds for the primitive
         // return types accepted by add().
         rc = (Comparable) getAccessMethod.invoke(doc, (Object[]) null);
      } catch (IllegalAccessException ex) {
         throw new ContentStoreException("BAD_METHOD_EXECUTION", new Object[] {
                                         getAccessMethod.getName(), doc}, ex);
      } catch (InvocationTargetException ex) {
         throw new ContentStoreException("BAD_METHOD_EXECUTION", new Object[] {
                                         getAccessMethod.getName(), doc}, ex);
      }

      return rc;
   }

   /**
    * This method takes a comparison value and returns a new value of
    * type returnType suitable for comparison. String values are used as
    * is, or compiled to a Pattern for regex comparators; Long, Integer,
    * Double, Float and Timestamp values are parsed from the given string.
    * If the conversion fails or the type is not supported, a
    * ContentStoreException is thrown.
    * @param ci ComparatorItem
    * @param o Object
    * @return Object
    */
   public Object buildComparisonValue(ComparatorItem ci,
                                      Object o) throws ContentStoreException {
      Object rc = null;
      try {
         // The branch is chosen by the access method's return type, not by the type of o. o must
         // be a String in every branch, or the cast fails and is reported as BAD_COMPARABLE_TYPE.
         if (String.class.isAssignableFrom(returnType)) {
            rc = (String) o;

            // if comparator is 'regex', then compile the expression and
            // return the compiled value. This will allow '=~' comparison
            // operators to use the pre-compiled value for comparisons and
            // speed up matching.
            if (ci.isRegexComparator()) {
               rc = Pattern.compile( (String) rc);
            }
         }
         else if (Long.class.isAssignableFrom(returnType) ||
                  long.class.isAssignableFrom(returnType)) {
            rc = new Long( (String) o);
         }
         else if (Integer.class.isAssignableFrom(returnType) ||
                  int.class.isAssignableFrom(returnType)) {
            rc = new Integer( (String) o);
         }
         else if (Double.class.isAssignableFrom(returnType) ||
                  double.class.isAssignableFrom(returnType)) {
            rc = new Double( (String) o);
         }
         else if (Float.class.isAssignableFrom(returnType) ||
                  float.class.isAssignableFrom(returnType)) {
            rc = new Float( (String) o);
         }
         else if (Timestamp.class.isAssignableFrom(returnType)) {
            // A format set in the execution config takes precedence over the default.
            SimpleDateFormat sdf = (SimpleDateFormat) Execution.context().config().get(DATE_FORMAT_KEY);
            if (sdf == null) {
               sdf = defaultTimestampFormat;
            }
            Date d = sdf.parse( (String) o);
            rc = new Timestamp(d.getTime());
         }
      }
      catch (Exception ex) {
         throw new ContentStoreException(
            "BAD_COMPARABLE_TYPE", new Object[] {
            this, o}
            , ex);
      }

      // Reached when the return type is accepted by add() but has no branch here, for example
      // boolean.
      if (rc == null) {
         throw new ContentStoreException(
            "BAD_COMPARABLE_TYPE", new Object[] {
            this, o}
            , null);
      }

      return rc;
   }

   // unit tests
   public static class Test
      extends RenreviaTestCase {
      public Test(String name) {
         super(name);
      }

      public static void main(String[] args) throws Exception {
         Test t = new Test("command line");
         t.testDocumentFilterItem();
         System.out.println("ok");
      }

      public void testDocumentFilterItem() throws Exception {
         DocumentFilterItem a = DocumentFilterItem.add("Size (KB)", "getDocSizeK");

         DocumentFilterItem b = DocumentFilterItem.add("Language", "getLanguage");
         DocumentFilterItem c = DocumentFilterItem.add("ModificationTime",
            "getLastModificationTime");

         Document doc = new Document(new CollectionInfo("test"), 0);

         // Relies on the values that a newly built Document reports for these methods.
         assertTrue(((Integer) a.getValue(doc)).intValue() == 16);
         assertTrue(((String) b.getValue(doc)).equals("us"));

         Object o = a.buildComparisonValue(ComparatorItem.Test.getEQ(), "10");
         assertTrue(o.getClass().getName().equals("java.lang.Integer"));

         o = b.buildComparisonValue(ComparatorItem.Test.getM(), "adf");
         assertTrue(o.getClass().getName().equals("java.util.regex.Pattern"));

         o = c.buildComparisonValue(ComparatorItem.Test.getLTE(),
                                    "2003/03/31 22:00:00 PST");
         assertTrue(o.getClass().getName().equals("java.sql.Timestamp"));

      }
   }
}
