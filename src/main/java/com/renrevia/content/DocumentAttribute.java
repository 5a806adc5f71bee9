/*
 * Named attribute attached to a Document, with a flag telling whether it is permanent. Ordering,
 * equality and hashing all use the name only, so two attributes with the same name but different
 * permanence count as equal. Such an attribute also equals a plain String holding its name,
 * because compareTo accepts either type.
 */
package com.renrevia.content;

import java.io.Serializable;

public class DocumentAttribute
   implements Serializable {
   private static final long serialVersionUID = 8100;

   static {
      String s = "$Id: DocumentAttribute.java 42649 2012-06-18 16:26:55Z svn.user@vendor.example $";
   }

   protected String name;
   protected boolean permanent;

   public DocumentAttribute(String name, boolean permanent) {
      this.name = name;
      this.permanent = permanent;
   }

   /**
    * Create an "impermanent" <code>Document</code> attribute.
    */
   public DocumentAttribute(String name) {
      this(name, false);//permanent should be false by default
   }

   public String getName() {
      return name;
   }

   public boolean isPermanent() {
      return permanent;
   }

   // compares by name against another attribute or a String
   public int compareTo(Object o) {
      // Integer.MAX_VALUE is left as the result for null or any other type, so such objects never
      // compare equal. For names "abc" and "abd", String.compareTo gives -1.
      int rc = Integer.MAX_VALUE;

      if (o instanceof DocumentAttribute) {
         DocumentAttribute da = (DocumentAttribute) o;
         rc = name.compareTo(da.name);
      } else if (o instanceof String) {
         String s = (String) o;
         rc = name.compareTo(s);
      }

      return rc;
   }

   // for HashMap
   public boolean equals(Object o) {
      boolean rc = false;
      // True for another attribute with the same name, or for a String equal to the name. The
      // permanent flag plays no part.
      rc = (compareTo(o) == 0);
      return rc;
   }

   public int hashCode() {
      // Uses the name's own String hash, so attributes equal by name hash alike; main prints 0 for
      // the difference from "abc".hashCode().
      return name.hashCode();
   }

   public String toString() {
      return name;
   }

   // for unit testing
   public static void main(String[] args) {
      DocumentAttribute da = new DocumentAttribute("abc");
      System.out.println("da.compareTo = " + da.compareTo("abc"));
      System.out.println("da.equals = " + da.equals("abc"));
      System.out.println("da.hashCode = " + (da.hashCode() - "abc".hashCode()));
   }
}
