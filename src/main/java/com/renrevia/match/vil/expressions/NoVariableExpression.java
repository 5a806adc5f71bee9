package com.renrevia.match.vil.expressions;

import com.renrevia.match.vil.VILData;
import com.renrevia.match.vil.VILException;
import com.renrevia.match.vil.VILExpression;

public class NoVariableExpression extends VILExpression {
	
	// default name
	private static final String _DEFAULT_NAME = "novar";
	private static final String _ACTION = "action";
	private static final String _DROP = "drop";
	
	private final static String[] _VALIDKEYS = {
		_ACTION
	};
	
	// Set of required keys for this expression, all other keys will throw an error if missing
	private final static String[] _REQUIREDKEYS = {
		_ACTION
	};

	// The default setting is set to the action.  If no rules that call this expression can be matched to the canonical representation,
	// then we either will replace the input key words with this action or drop the input key words.
	private final static String[][] _DEFAULTS = {
		{ _ACTION, "" }
	};

	
	protected String[] getValidKeys() {
		return _VALIDKEYS;
	}

	protected String[] getRequiredKeys() {
		return _REQUIREDKEYS;
	}
	
	protected String[][] getDefaultSettings() {
		return _DEFAULTS;
	}
	
    /**
     * Returns true so that this expression runs even when the range is empty, which is the only
     * case it acts on.
     */
    public boolean handlesEmptyInput() {
        return true;
    }

	public NoVariableExpression() {
		super(_DEFAULT_NAME);

	}

	/**
		When the data is empty, either aborts (action "drop") or adds the action as the value.
	 */
	protected void evaluateSelf(VILData data, boolean onlyAdditive) throws VILException {		
		try {
			// Non-empty data passes through untouched.
			if (data.isEmpty()) {
				String action = this.getArgument(_ACTION);
				
				// The comparison ignores case, so "DROP" also aborts. With the default empty
				// action, an empty string is added as the value.
				if(action.equalsIgnoreCase(_DROP)) {
	                data.setAborted(true);
	            } else {
	            	// The value is added with index -1, so it is tied to no sentence token.
	            	data.addValue(0, action, -1);	
	            }
			}
		} catch(Exception e) {
			System.out.println(6);
			throw new VILException("ERROREVALUATINGEXPRESSION1", getName(), e);
		}
	}


}
