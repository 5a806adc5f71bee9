package com.renrevia.infra.trnsp;

import java.io.Serializable;

/**
 * 
 * A serializable marker for configuration objects.
 */
public interface Configuration
	extends Serializable
{
}
