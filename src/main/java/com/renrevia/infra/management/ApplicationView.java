/*
 * Management bean exposing an application's name, revision and UUID, all captured once when it is
 * constructed.
 */
package com.renrevia.infra.management;

import com.renrevia.infra.Application;

public class ApplicationView implements ApplicationViewMBean
{
   static
   {
      new String(
            "$Id: ApplicationView.java 42649 2012-06-18 16:26:55Z dev.team@vendor.example $");
   }

   protected String name;

   protected int revision;

   protected String uuid;

   /**
    * Copies the values at construction, so the getters keep returning them even if the application
    * changes later; the UUID is stored in its string form.
    */
   public ApplicationView(Application app)
   {
      this.name = app.getRawName();
      this.revision = app.getRevision();
      this.uuid = app.getUUID().toString();
   }

   /*
    * (non-Javadoc)
    * @see com.renrevia.infra.management.ApplicationViewMBean#getName()
    */
   public String getName()
   {
      return name;
   }

   /*
    * (non-Javadoc)
    * @see com.renrevia.infra.management.ApplicationViewMBean#getRevision()
    */
   public int getRevision()
   {
      return revision;
   }

   /*
    * (non-Javadoc)
    * @see com.renrevia.infra.management.ApplicationViewMBean#getUUID()
    */
   public String getUUID()
   {
      return uuid;
   }

}
