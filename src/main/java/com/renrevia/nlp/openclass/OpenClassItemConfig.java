/*
 * Holds one named item's settings: whether it is enabled, whether it creates instances, and the
 * normalizer applied to its text.
 */
package com.renrevia.nlp.openclass;

import java.lang.reflect.InvocationTargetException;

public class OpenClassItemConfig {

	protected String name;

  protected boolean enabled;
  
  protected boolean createInstances;
  
  protected NormalizerInvocation normalizer;
  
	public OpenClassItemConfig( String name, boolean enabled, boolean createInstances, NormalizerInvocation normalizer) {
		this.name = name;
    this.enabled = enabled;
    this.createInstances = createInstances;
		this.normalizer = normalizer;
	}

	public String getName() {
		return name;
	}

  public boolean isEnabled() {
    return enabled;
  }
  
  public boolean createInstances() {
    return createInstances;
  }
  
  public NormalizerInvocation getNormalizer() {
    return normalizer;
  }
  
  /**
   * Returns the input unchanged when no normalizer is set; otherwise returns the normalizer's
   * result, and any exception from the target method propagates as InvocationTargetException.
   */
  public String normalize( String obj ) throws InvocationTargetException {
    String rc = obj;

    if( normalizer != null )
      rc = normalizer.invoke( obj );

    return rc;
  }
}
