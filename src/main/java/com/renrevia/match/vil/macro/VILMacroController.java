/*
 * Builds a VILMacro from a configuration parameter map, reading its strategy and target entries.
 * When no strategy is given, every such macro shares the single SimpleMacroStrategy instance,
 * which has no fields and keeps no state.
 */
package com.renrevia.match.vil.macro;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

import java.util.Map;

public class VILMacroController implements Controller 
{
	private static final VILMacroStrategy SIMPLE_STRATEGY = new SimpleMacroStrategy();
	
	private static final String STRATEGY = "strategy";
	
	private static final String TARGET = "target";
	
	public VILMacroController()
    {

	}

	@Override
	public final Object get(Object object) throws ConfigControllerException
    {
		Map params = (Map) object;
		
		VILMacroStrategy strategy = (VILMacroStrategy) params.get(STRATEGY);
		String target = (String) params.get(TARGET);

		if (strategy == null) 
        {
			strategy = SIMPLE_STRATEGY;
		}
		return new VILMacro(strategy, target);
	}
}
