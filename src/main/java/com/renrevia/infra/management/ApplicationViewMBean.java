/*
 * Read-only management attributes describing one deployed application.
 */
package com.renrevia.infra.management;

import java.io.Serializable;

public interface ApplicationViewMBean extends Serializable
{

   public abstract String getName();

   public abstract int getRevision();

   public abstract String getUUID();

}
