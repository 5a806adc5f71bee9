/*
 * Builds an OpenClassItemConfig from a named configuration entry, filling in defaults for the
 * optional flags and requiring a normalizer. The main method loads every item under the
 * nlp.openclass-item key, prints each one's settings, and then runs every command-line argument
 * through each item's normalizer.
 */
package com.renrevia.nlp.openclass;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.IncompleteConfigurationException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.nlp.INLPConfigConstants;
import com.renrevia.nlp.INLPLogConstants;

import java.util.Map;

public class OpenClassItemConfigController extends AggregateIdAwareController 
	implements INLPConfigConstants, INLPLogConstants {

	static {
		String _id = "$Id: OpenClassItemConfigController.java 42649 2012-06-18 16:26:55Z builder@vendor.example $";
	}

	public OpenClassItemConfigController() {
	}

	/**
	 * The value must be a Map whose "normalizer" entry is already a NormalizerInvocation object,
	 * not its raw settings; a missing normalizer is an error. Missing "enabled" or
	 * "createInstances" entries default to false. Any failure, including a cast error from a
	 * wrongly typed entry, is rethrown as ConfigControllerException with the original value.
	 */
	public Object get(String name, Object value) throws ConfigControllerException {
		OpenClassItemConfig rc = null;
		try {
			if (value == null) {
				throw new IncompleteConfigurationException("NULL_VALUE");
			}
			Map values = (Map) value;
			Boolean bEnabled = (Boolean) values.get("enabled");
			Boolean bCreateInstances = (Boolean) values.get("createInstances");
			NormalizerInvocation normalizer = (NormalizerInvocation) values.get("normalizer");

			if( normalizer == null )
				throw new IncompleteConfigurationException( "NO_NORMALIZER" );

			rc = new OpenClassItemConfig( name, bEnabled != null ? bEnabled.booleanValue() : false,
																		bCreateInstances != null ? bCreateInstances.booleanValue() : false,
																		normalizer);

		} catch (Exception ex) {
			throw new ConfigControllerException(value, ex);
		}

		return rc;
	}
  
  /**
   * The configuration under this key is cast to a Map whose values must all be
   * OpenClassItemConfig; arguments are normalized only after every item has been printed.
   */
  public static void main( String[] args ) throws Exception {
    Map m = (Map)Execution.context().config().get( new Key("nlp.openclass-item") );
    OpenClassItemConfig[] items = (OpenClassItemConfig[])m.values().toArray( new OpenClassItemConfig[0] );
    for (int k=0; k<items.length; k++) {
      System.out.println( "OpenClassItemConfig(" + items[k].getName() + ") enabled: " + items[k].isEnabled() + 
                          "createInstances: " + items[k].createInstances() + " normalizer: " + items[k].getNormalizer() );
    }
    for (int i=0; i<args.length; i++) {
      System.out.println( "normalizing <" + args[i] + ">" );
      for (int k=0; k<items.length; k++) {
        System.out.println( items[k].getName() + ": <" + items[k].normalize(args[i])+">" );
      }
    }
  }
}
