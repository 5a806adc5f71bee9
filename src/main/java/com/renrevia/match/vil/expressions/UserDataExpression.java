package com.renrevia.match.vil.expressions;

import com.renrevia.infra.Execution;
import com.renrevia.match.vil.VILData;
import com.renrevia.match.vil.VILException;
import com.renrevia.match.vil.VILExpression;
import com.renrevia.nlp.Sentence;
import com.renrevia.preference.PreferenceValue;

/**
 * This VIL expression provides access to user (ie Preference) data.
 * The preference named by the "key" argument (default "Date") replaces the current values.
 * 
 * Examples:
 * a. Use the date preference in a "set" of items
 * <pre>
 * 	&lt;set name="Next Batch Release" col="match"&gt;
 * 		&lt;userdata key="Date"/&gt;
 * ...
 * </pre>
 */
public class UserDataExpression extends VILExpression 
{
    /**
     * With no key argument, the "Date" preference is used.
     */
    private static final String _DEFAULT_NAME = "userdata";
    private static final String _KEY = "key";

    private static final String[] _VALIDKEYS = new String[]{ _KEY };
    private static final String[] _REQUIREDKEYS = null;
    private static final String[][] _DEFAULTS = new String[][]{
    		{_KEY, "Date"}
	};

    @Override
    protected String[] getValidKeys()
    {
        return _VALIDKEYS;
    }

    @Override
    protected String[] getRequiredKeys()
    {
        return _REQUIREDKEYS;
    }

    @Override
    protected String[][] getDefaultSettings()
    {
        return _DEFAULTS;
    }

    public UserDataExpression() 
    {
        super(_DEFAULT_NAME);
    }

	@Override
	protected void evaluateSelf(VILData data,
		                        boolean onlyAdditive) throws VILException 
    {
		try 
        {
        	// map the indicated preference variable onto the given context data.
           String key = getArgument(_KEY);

			Sentence sentence = data.getSentence();

			// Without a sentence the data is left as it was, only a log entry is written.
			if (sentence == null) 
            {
				log(1, "NOSENTENCEFOUND");
				return;
			} 

           String value = null;
           PreferenceValue pv = Execution.context().preferences().getPreferenceValue(key);
           // A missing preference still clears the data and adds a null value.
           if (pv != null)
           {
           	value = pv.getString();
           }
           // All current values are replaced by the single preference value.
           data.removeAll();
           data.addValue(value, -1); 
		} catch (Exception e) 
        {
			throw new VILException("ERROREVALUATINGEXPRESSION1", getName(), e);
		}
	}
}
