/*
 * Lets a component receive an IndexService through a setter.
 */
package com.renrevia.retrieve.index;

public interface IndexServiceConsumer {
  public void setIndexService ( final IndexService service );
}
